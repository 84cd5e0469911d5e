// Stand-in for the ADB client library's stream (package adb.lib.core): a thin adapter over
// com.tananaev.adblib.AdbStream.
package adb.lib.core;

import java.io.IOException;

public class AdbStream {
    private final com.tananaev.adblib.AdbStream stream;

    AdbStream(com.tananaev.adblib.AdbStream stream) {
        this.stream = stream;
    }

    /** Next chunk the device sent, or null once the stream is closed and drained. */
    public byte[] read() throws InterruptedException {
        try {
            return stream.read();
        } catch (IOException closed) {
            return null;
        }
    }

    public void write(byte[] data) throws IOException, InterruptedException {
        stream.write(data);
    }

    public boolean isClosed() {
        return stream.isClosed();
    }
}
