/*
 * Pushes a local file to the connected device over an ADB "sync:" stream on a background thread
 * and reports progress and the outcome through a PushListener. doInBackground takes the local path
 * as args[0] and the remote path as args[1]. It writes a SEND header, streams the file as DATA
 * chunks sized to the connection's maximum payload, then sends DONE and QUIT. Both the
 * not-connected branch and the finally block end by calling the listener's onFinish.
 */
package side.quest.mobile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import adb.lib.core.AdbStream;

public class AdbPushTask extends AsyncTask<String, Integer, String> {
    private String tag = "PushTask";

    private PushListener listener;
    private ADBService service;

    public AdbPushTask(Context context, ADBService service, PushListener listener) {
        this.listener = listener;
        this.service = service;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.start();
    }

    @Override
    protected String doInBackground(String... args) {
        String result = null;
        long fileSize = 0;

        Log.d(tag, args[0]);
        File payloadFile = new File(args[0]);

        // This check runs before the try, so no stream is opened. The branch calls onFinish itself
        // because the finally block below does not cover it.
        if (service.adbConnection == null || !service.isConnected()) {
            listener.onError("Not Connected.");
            listener.onFinish(null, 0);
            return null;
        }

        AdbStream syncStream = null;
        InputStream stream = null;

        try {
            // Open sync stream
            listener.start();
            syncStream = service.adbConnection.open("sync:");

            // Send SEND header with path and file mode
            String path = args[1] + ",33206";
            // The length covers the path's bytes plus ",33206". For example, "/sdcard/a.obb" (13
            // bytes) gives 19.
            int pathLen = path.getBytes().length;
            // The header is the four ASCII bytes "SEND" followed by the path length as a 4-byte
            // little-endian int. The path and the ",33206" suffix then go out as two separate
            // writes, and together they must add up to pathLen.
            byte[] sendHeader = ByteArrays.concat("SEND".getBytes(), ByteArrays.toLittleEndianBytes(pathLen));
            syncStream.write(sendHeader);
            syncStream.write( args[1].getBytes() );
            syncStream.write( ",33206".getBytes() );


            // Each chunk starts with "DATA" followed by the 4 byte chunk length
            byte[] header = "DATA".getBytes();
            // The header is 8 bytes, "DATA" plus the 4-byte length, so file bytes are read in at
            // offset 8.
            int headerSize = 4 + header.length;
            int packetSize = service.adbConnection.getMaxData();
            // Each packet is at most packetSize bytes, so one read carries up to packetSize -
            // 8 payload bytes.
            byte[] packet = new byte[packetSize];
            int read;
            stream = new FileInputStream(payloadFile);

            // The "DATA" tag is copied only once, because each pass overwrites only the length at
            // bytes 4 to 7 and the payload after them.
            System.arraycopy(header, 0, packet, 0, header.length);

            int progress = 0;
            fileSize = payloadFile.length();

            // Transfer bytes from in to out
            long startTime = System.nanoTime();
            long totalRead = 0L;
            // A read of -1 means end of file and ends the loop. Cancelling also breaks out, and
            // the DONE and QUIT steps below still run afterwards.
            while ((read = stream.read(packet, headerSize, packetSize - headerSize)) >= 0) {
                if (isCancelled()) {
                    break;
                }

                byte[] lengthBuffer = ByteArrays.toLittleEndianBytes(read);

                // Guards the fixed 4-byte length slot at offsets 4 to 7 of the packet.
                if(lengthBuffer.length != 4 ) throw new IOException("really though, when is an int not 4 bytes?");

                // Copy size header into packet
                System.arraycopy(lengthBuffer, 0, packet, 4, 4);

                // transfer the data
                syncStream.write(read == packetSize ? packet : Arrays.copyOfRange(packet, 0, read + headerSize));

                totalRead += read;
                // Long arithmetic, multiplying before dividing so the integer result does not sit
                // at 0 until the end; for example, 52428800 of 209715200 bytes gives 25.
                int newProgress = (int) ((100 * totalRead) / fileSize);
                // Reports only when the whole percent changes, so the listener gets at most one
                // call per percent rather than one per chunk.
                if (progress != newProgress) {
                    listener.onProgress(newProgress, true, 0);
                    progress = newProgress;
                }
            }
            long endTime = System.nanoTime();
            double nanoseconds = (endTime - startTime);
            // One byte per nanosecond is 1000 MB/s, so bytes per nanosecond times 1000 gives MB/s.
            Log.d(tag, "Transfer finished (" + ((double)totalRead / nanoseconds) * 1000.0 + " MB/s)");

            // Send DONE with the modification time in seconds, read the reply and send QUIT
            byte[] done = ByteArrays.concat("DONE".getBytes(), ByteArrays.toLittleEndianBytes((int) (System.currentTimeMillis() / 1000)));
            syncStream.write(done);
            // The device's reply bytes become the result handed to onFinish in the finally block.
            // It stays null if any step above throws.
            result = new String(syncStream.read());

            // QUIT carries a zero length and no payload.
            byte[] quit = ByteArrays.concat("QUIT".getBytes(), ByteArrays.toLittleEndianBytes(0));
            syncStream.write(quit);

        } catch (InterruptedException e) {
            e.printStackTrace();
            listener.onError("Cancelled.");
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            listener.onError("Install error are you connected? Please try again...");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            // fileSize is still 0 here if the failure happened before the file length was read.
            listener.onFinish(result, fileSize);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0], true, 0);
    }

    @Override
    protected void onPostExecute(String result) { }
}
