package side.quest.mobile;

import android.util.Base64;

class Base64Encoder implements b.b.a.a_2 {
    @Override
    public String a(byte[] bytes) {
        // NO_WRAP keeps the encoded output on a single line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
