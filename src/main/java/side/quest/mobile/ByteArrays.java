/*
 * Static byte-array helpers: joining arrays end to end in argument order, and encoding an int as
 * four little-endian bytes.
 */
package side.quest.mobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrays {

    public static byte[] concat(byte[]... arrays) {
        int length = 0;
        // The first pass sizes the result exactly, so {1,2} and {3} give a 3-byte array {1,2,3}.
        for (int i = 0; i < arrays.length; i++) {
            length += arrays[i].length;
        }

        byte[] result = new byte[length];

        int pos = 0;
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, pos, arrays[i].length);
            pos += arrays[i].length;
        }
        return result;
    }

    /**
     * Lowest byte first, so 1 becomes {1,0,0,0}.
     */
    public static final byte[] toLittleEndianBytes(final int number) {
        return ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(number)
                .array();

    }

}
