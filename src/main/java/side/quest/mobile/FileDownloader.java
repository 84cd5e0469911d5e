/*
 * Background task that downloads a URL (argument 0) to a local path (argument 1), reporting start,
 * progress, errors and finish to a PushListener. The server's ETag is kept in a sibling ".etag"
 * file and sent back as If-None-Match, so a 304 reply keeps the existing file and skips the body.
 * When a length is known, free external storage is checked before anything is written. Progress
 * callbacks run on the UI thread through publishProgress and read the bytesRead and
 * hasContentLength fields last set by the worker thread.
 */
package side.quest.mobile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader extends AsyncTask<String, Integer, String> {

    private PushListener listener;
    /**
     * Size of the most recent chunk read, not the running total; passed to the listener with each
     * progress update.
     */
    private int bytesRead;
    /**
     * True once a positive length is known from getContentLength or the raw header; tells the
     * listener whether percentages mean anything.
     */
    private boolean hasContentLength;
    private String tag = "DownloadTask";

    public FileDownloader(final Context context, PushListener listener) {
        this.listener = listener;
    }

    /**
     * Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
     * 4,096,000; that must be strictly greater than the length, and an unmounted volume returns
     * false.
     */
    public boolean hasEnoughSpace(long contentLength) {
        if (isStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize > contentLength;
        }
        return false;
    }



    @Override
    protected String doInBackground(String... strings) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // The tag sits beside the target, e.g. a.zip.etag for a.zip.
        String etagFileName = strings[1] + ".etag";
        String etagToUse = null;


        // Creates the parent directory so both the file and its tag can be written there.
        File dir = new File(strings[1]).getParentFile();
        if (!dir.exists())
            dir.mkdirs();

        // A tag is reused only when both the file and its tag exist, so a tag with no file forces
        // a full download.
        if (new File(strings[1]).exists() && new File(etagFileName).exists()) {
            InputStream eTagInputStream = null;

            try
            {
                eTagInputStream = new FileInputStream(etagFileName);
                InputStreamReader inputStreamReader = new InputStreamReader(eTagInputStream);
                // Only the first line is read; an empty or missing line leaves etagToUse null, and
                // read errors are swallowed so the request goes out unconditionally.
                String etag = new BufferedReader(inputStreamReader).readLine();

                if (etag != null && etag.length() > 0) {
                    etagToUse = etag;
                }

            }  catch (Exception ignored) {

            } finally {
                if (eTagInputStream != null)
                {
                    try {
                        eTagInputStream.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        }


        try {
            URL url = new URL(strings[0]);
            connection = (HttpURLConnection) url.openConnection();

            if (etagToUse != null) {
                Log.d(this.tag, "Have an etag for this file");
                // A matching tag lets the server answer 304 with no body.
                connection.setRequestProperty("If-None-Match", etagToUse);
            }

            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file

            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(this.tag, "Server says content hasn't changed, using local copy");
                // Returns before any download; the finally block still closes the connection and
                // calls onFinish.
                return null;
            }

            // Any other status is reported to the listener and returned as text, and nothing is
            // written to the target.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String error = "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
                listener.onError(error);
                return error;
            }

            // Replaces the stored etag before the body is downloaded. A download that then fails
            // removes it, so a partial or old file is never taken for this version.
            String eTag = connection.getHeaderField("etag");

            if (eTag != null && eTag.length() > 0) {
                File eTagOut = new File(etagFileName);
                try {
                    eTagOut.createNewFile();
                    FileOutputStream outputStream = new FileOutputStream(eTagOut);
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream);
                    writer.append(eTag);
                    writer.close();
                    outputStream.flush();
                    outputStream.close();
                    Log.d(this.tag, "Wrote etag");
                } catch (IOException e) {
                    Log.e(this.tag, "Writing etag file failed " + e.toString());
                }

            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            long fileLength = connection.getContentLength();
            // getContentLength returns an int and -1 when the length is unknown, so the raw header
            // is parsed as a long as a fallback.
            this.hasContentLength = fileLength > 0;
            if (!this.hasContentLength) {
                String contentLengthHeader = connection.getHeaderField("content-length");
                if (contentLengthHeader != null) {
                    fileLength = Long.parseLong(contentLengthHeader);
                    this.hasContentLength = fileLength > 0;
                }
            }

            // The space check runs only when a length is known; otherwise the body is streamed
            // unchecked. Too little space throws InterruptedException, so it is reported as
            // "Cancelled." and the tag deleted.
            if (this.hasContentLength) {
                if (!hasEnoughSpace(fileLength)) {

                    if (connection != null)
                        connection.disconnect();

                    throw new InterruptedException();
                }
            }

            input = connection.getInputStream();

            // Opening this stream truncates any existing file at the target path.
            output = new FileOutputStream(strings[1]);

            byte data[] = new byte[4096];
            long total = 0;
            // Reads up to 4096 bytes per pass until read returns -1 at end of stream.
            while ((this.bytesRead = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    // The check comes before the write, so the chunk just read is dropped and the
                    // partial file stays on disk.
                    listener.onError("Download cancelled.");
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();

                    throw new InterruptedException();


                }
                total += this.bytesRead;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));

                output.write(data, 0, this.bytesRead);
            }
        } catch (IOException | IllegalStateException e) {
            // Matches the errno text in the message to report a permission problem apart from
            // other I/O failures.
            if (e.toString().contains("EACCES ")) {
                listener.onError("Permissions error, check app permissions...");
            } else {
                listener.onError("Download failed, please try again...");
            }
            Log.d(this.tag, "Download" + e.toString());
            e.printStackTrace();
            new File(etagFileName).delete();
        } catch (InterruptedException e) {
            listener.onError("Cancelled.");
            new File(etagFileName).delete();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();

            // Runs on every exit from the try block, including the 304 and HTTP-error returns.
            listener.onFinish(null, 0);
        }
        // Success returns null like a 304, so only an HTTP status error yields a non-null result.
        return null;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    public boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Passes the percentage together with the last chunk size the worker read.
        listener.onProgress(progress[0], this.hasContentLength, this.bytesRead);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        listener.start();
    }

    /**
     * The result is ignored; errors reach the listener through onError.
     */
    @Override
    protected void onPostExecute(String result) {
    }
}
