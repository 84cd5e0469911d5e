// Stand-in for the ADB client library's USB transport (package adb.lib.core): a socket over the
// ADB interface's bulk endpoints, so that com.tananaev.adblib can speak ADB over USB. Out goes by
// bulkTransfer on the OUT endpoint, in comes through UsbRequest on the IN endpoint.
package adb.lib.core;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class AdbUsbTransport extends AdbBaseTransport {
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    private final UsbRequest request = new UsbRequest();

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(len, 16384));
            if (!request.queue(buffer) || connection.requestWait() != request) throw new IOException("USB closed");
            buffer.flip();
            int n = buffer.remaining();
            buffer.get(b, off, n);
            return n;
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            byte[] data = off == 0 ? b : java.util.Arrays.copyOfRange(b, off, off + len);
            if (connection.bulkTransfer(out, data, len, 5000) < 0) throw new IOException("USB write failed");
        }
    };

    public AdbUsbTransport(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
            else out = endpoint;
        }
        request.initialize(connection, in);
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Ignores the flag, unlike java.net.Socket, which sets TCP_NODELAY on its socket.
     */
    @Override
    public void setTcpNoDelay(boolean on) {
    }

    /**
     * Does not call Socket.close, so isClosed() keeps returning false afterwards, unlike a closed
     * java.net.Socket.
     */
    @Override
    public synchronized void close() {
        request.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
