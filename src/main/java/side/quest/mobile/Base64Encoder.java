/*
 * Adapts Android's Base64 to the ADB library's encoder interface, with no line breaks in the
 * output.
 */
package side.quest.mobile;

import android.util.Base64;

import adb.lib.core.AdbBase64;

class Base64Encoder implements AdbBase64 {
    @Override
    public String encodeToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
