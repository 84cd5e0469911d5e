package side.quest.mobile;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzip manager we do the unzipping in an async task to allow the UI to update using ProgressDialog or what not use the listener provided
 * to match with whatever UI implementation you use.
 */
public class UnzipTask extends AsyncTask<String, Integer, String> {
    private UnzipListener listener;

    public UnzipTask(UnzipListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.start();
    }

    /**
     * Creates the directory, including any missing parent directories.
     */
    private void ensureDirectory(String path) {
        File file = new File(path);

        if (!file.isDirectory()) {
            // The result of mkdirs is not checked. If it fails, the later file open is what fails.
            file.mkdirs();
        }
    }

    /**
     * Only .apk and .obb entries are written. Every outcome ends in onFinish with the paths
     * started so far.
     */
    @Override
    protected String doInBackground(String... args) {
        // Loads a zip file to unzip
        // Args are input and output

        List<String> paths = new ArrayList<>();

        try {
            Log.i("UnzipTask", "Starting to unzip");

            FileInputStream fis = new FileInputStream(args[0]);
            FileOutputStream fo;
            File file;

            ZipInputStream zis = new ZipInputStream(fis);

            // Loop through entries
            ZipEntry entry;
            int read;
            long volume, size;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                Log.v("UnzipTask", "Unzipping " + entryName);

                // Add the directory onto the path
                if (entry.isDirectory()) {
                    // Directory entries only create folders. A file in a subfolder creates its
                    // folder too, as archives need not list folders.
                    String directoryName = args[1] + "/" + entryName;
                    ensureDirectory(directoryName);
                    continue;
                }

                // For "x.tar.APK" the type is "apk". A name made only of dots splits into nothing,
                // which the length check covers.
                String [] filenameSplit = entryName.split("\\.");
                String filenameType = "";

                // Added safe check on extension
                if (filenameSplit.length > 0) {
                    filenameType = filenameSplit[filenameSplit.length - 1].toLowerCase();
                }

                // Ensure that we only extract obb or apk files
                if (!(filenameType.equals("apk") || filenameType.equals("obb"))) {
                    continue;
                }

                // Zip slip protection: the entry must resolve inside the output directory
                file = new File(args[1], entryName);
                // The appended separator stops a sibling such as "/out-evil" from passing as
                // inside "/out".
                if (!file.getCanonicalPath().startsWith(new File(args[1]).getCanonicalPath() + File.separator)) {
                    listener.onError("Unzip error: This zip file may not be safe.");
                    // InterruptedException is the exit path. It is caught below and reported as
                    // "Cancelled".
                    throw new InterruptedException();
                }

                // Add the path to the list of installed paths
                paths.add(file.toString());

                ensureDirectory(file.getParent());
                fo = new FileOutputStream(file);

                volume = 0;         // this increases with every byte read
                size = entry.getSize();
                byte[] buffer = new byte[1024];
                while ((read = zis.read(buffer)) != -1) {

                    // Option to handle cancels
                    if (isCancelled()) {
                        listener.onError("Unzip cancelled.");
                        try {
                            fo.close();
                        } catch (IOException ignored) { }
                        throw new InterruptedException(); // End here
                    }

                    fo.write(buffer, 0, read);

                    // Track transfer
                    volume = volume + read;
                    // For example, 512 of 2048 bytes gives 25. An unknown size (-1) gives 0.
                    int unzipProgress = size > 0 ? (int) (((volume * 100f) / size)) : 0;
                    this.publishProgress(unzipProgress);
                    // The listener gets progress on the worker thread for each buffer read of up
                    // to 1024 bytes, labelled by the file's extension.
                    listener.onProgress(unzipProgress, filenameType.equals("apk") ? "APK file" : "OBB file");

                }
                fo.close();
                zis.closeEntry();

            }

            zis.close();
            Log.i("UnzipTask", "Finished unzip");
            // A null message means the extraction succeeded.
            listener.onFinish(null, paths.toArray(new String[0]));

        } catch (InterruptedException ex) {
            listener.onFinish("Cancelled", paths.toArray(new String[0]));
        } catch (Exception ex) {
            Log.e("UnzipTask", "Unzip Error", ex);
            // Any other failure reports the exception text along with the paths started so far.
            listener.onFinish("Unzip Error: " + ex.toString(), paths.toArray(new String[0]));
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) { }
}
