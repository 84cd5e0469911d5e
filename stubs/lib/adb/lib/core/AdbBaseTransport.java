// Stand-in for the ADB client library's transport (package adb.lib.core): a java.net.Socket, the
// only kind of link com.tananaev.adblib speaks over, which uses its streams, setTcpNoDelay and close.
package adb.lib.core;

import java.net.Socket;

public abstract class AdbBaseTransport extends Socket {
}
