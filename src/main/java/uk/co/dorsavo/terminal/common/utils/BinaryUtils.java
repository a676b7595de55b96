package uk.co.dorsavo.terminal.common.utils;

import java.util.HexFormat;

/**
 * Class containing conversions between bytes, hex strings and numbers.
 */
public class BinaryUtils {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * @return the bytes as upper-case hex, two digits a byte, e.g. {0x00, 0xA4} gives "00A4"
     */
    public static String encode(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    /**
     * @return the bytes of a hex string such as the ones encode gives
     */
    public static byte[] decode(String hex) {
        return HEX.parseHex(hex);
    }

    /**
     * @return the two hex digits of the byte, e.g. 0x90 gives "90"
     */
    public static String BCDtoString(byte b) {
        return HEX.toHexDigits(b);
    }

    /**
     * @return the number the packed BCD digits spell, e.g. {0x00, 0x01, 0x25} gives 125
     */
    public static int BCDtoInt(byte[] bcd) {
        int result = 0;
        for (byte b : bcd) {
            result = result * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
        }
        return result;
    }

    /**
     * @return the big-endian value of the bytes
     */
    public static long getBytesAsLong(byte[] bytes) {
        long result = 0;
        for (byte b : bytes) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * @return the big-endian short at buffer[offset], buffer[offset+1]
     */
    public static short byteAtoShort(byte[] buffer, int offset) {
        return (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
    }

    /**
     * @return the hex in groups of 8 digits (4 bytes) joined by '-'
     */
    public static String chunk(String hex) {
        return String.join("-", hex.split("(?<=\\G.{8})"));
    }
}
