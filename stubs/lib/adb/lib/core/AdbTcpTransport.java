// Stand-in for the ADB client library's TCP transport (package adb.lib.core): hands a connected
// socket on to com.tananaev.adblib.
package adb.lib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class AdbTcpTransport extends AdbBaseTransport {
    private final Socket socket;

    public AdbTcpTransport(Socket socket) {
        this.socket = socket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public synchronized void close() throws IOException {
        socket.close();
    }
}
