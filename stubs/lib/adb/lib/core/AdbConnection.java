// Stand-in for the ADB client library's connection (package adb.lib.core): a thin adapter over
// com.tananaev.adblib.AdbConnection, which does the handshake, RSA auth and stream multiplexing.
package adb.lib.core;

import java.io.IOException;

public class AdbConnection {
    public final AdbBaseTransport transport;
    private final com.tananaev.adblib.AdbConnection connection;

    private AdbConnection(AdbBaseTransport transport, com.tananaev.adblib.AdbConnection connection) {
        this.transport = transport;
        this.connection = connection;
    }

    public static AdbConnection create(AdbBaseTransport transport, AdbCrypto crypto) throws IOException {
        return new AdbConnection(transport, com.tananaev.adblib.AdbConnection.create(transport, crypto.crypto));
    }

    public void connect() throws IOException, InterruptedException {
        connection.connect();
    }

    /** One open at a time: adblib numbers its streams and waits for their answer unsynchronized. */
    public synchronized AdbStream open(String destination) throws IOException, InterruptedException {
        return new AdbStream(connection.open(destination));
    }

    public int getMaxData() throws IOException, InterruptedException {
        return connection.getMaxData();
    }

    public void close() throws IOException {
        connection.close();
    }
}
