/*
 * Helpers over an okio Buffer: a digit count for a long, worked out from its bit length and a
 * table of the largest n-digit values; a shared lowercase hex digit table; and reading one line
 * that ends in LF or CR LF.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import okio.Buffer;
import okio._JvmPlatformKt;

public abstract class BufferUtils {
    public static final byte[] HEX_DIGITS = _JvmPlatformKt.asUtf8ToByteArray("0123456789abcdef");
    public static final long[] MAX_DECIMAL_VALUES = {
            -1L,
            9L,
            99L,
            999L,
            9999L,
            99999L,
            999999L,
            9999999L,
            99999999L,
            999999999L,
            9999999999L,
            99999999999L,
            999999999999L,
            9999999999999L,
            99999999999999L,
            999999999999999L,
            9999999999999999L,
            99999999999999999L,
            999999999999999999L,
            Long.MAX_VALUE
    };


    public static final int decimalDigits(long value) {
        return countDecimalDigits(value);
    }

    public static final int countDecimalDigits(long x) {
        // Estimates the digit count from the bit length, then corrects it against the table.
        int result = ((64 - Long.numberOfLeadingZeros(x)) * 10) >>> 5;
        // Entry n of the table is the largest n-digit value, and entry 0 is -1. Example: 100 has
        // bit length 7, 70 >>> 5 = 2, and 100 > 99 gives 3. For 0, the index is 0 and 0 > -1 gives
        // 1.
        return result + (x > MAX_DECIMAL_VALUES[result] ? 1 : 0);
    }

    public static final byte[] getHexDigits() {
        return HEX_DIGITS;
    }

    public static final String readCrLfOrLfLine(Buffer buffer, long indexOfLineFeed) {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        // indexOfLineFeed is the offset of '\n', and a CR right before it is dropped along with
        // it. For "ab\r\n" with index 3, the result is "ab" and 4 bytes are consumed.
        if (indexOfLineFeed > 0 && buffer.getByte(indexOfLineFeed - 1) == (byte) '\r') {
            String result = buffer.readUtf8(indexOfLineFeed - 1);
            buffer.skip(2L);
            return result;
        } else {
            String result2 = buffer.readUtf8(indexOfLineFeed);
            buffer.skip(1L);
            return result2;
        }

    }


}
