// Stand-in for the ADB client library's base64 interface (package adb.lib.core, not served by any
// registry); the key work is handed on to com.tananaev:adblib.
package adb.lib.core;

public interface AdbBase64 {
    String encodeToString(byte[] data);
}
