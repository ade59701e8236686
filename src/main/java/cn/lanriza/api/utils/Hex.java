/*
 * Converts between bytes and uppercase hexadecimal text, and formats byte arrays as hex dumps with
 * an ASCII column. All methods are static, and the private constructor throws to stop
 * instantiation.
 */
package cn.lanriza.api.utils;

import java.util.Locale;

/**
 * 16进制转换
 */
public final class Hex {
    private Hex() {
        throw new AssertionError("static class.");
    }

    public static String encode(final String data) {
        // The String is turned into bytes with the platform default charset before encoding.
        return data == null ? "" : encode(data.getBytes());
    }

    public static String encode(final byte[] data) {
        if (data == null || data.length == 0) return "";
        byte[] hex = new byte[data.length * 2];
        byte[] HEX = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first, so 0x3A becomes "3A"; masking with 0xFF keeps a
            // negative byte from shifting in sign bits.
            hex[2 * i] = HEX[(data[i] & 0xFF) >> 4];
            hex[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(hex).toUpperCase(Locale.US);
    }

    public static byte[] decode(String str) {
        if (str == null || str.length() == 0) return new byte[0];
        // An odd trailing character is ignored, since the output holds length/2 bytes.
        byte[] hex = str.getBytes(), bin = new byte[hex.length / 2];
        for (int i = 0; i < bin.length; ++i) {
            // c >> 6 is 0 for '0'-'9' and 1 for letters, so 'B' (0x42) gives 9 + 2 = 11 and '7'
            // gives 7; lowercase letters work the same way.
            bin[i] = (byte) ((((hex[2 * i] >> 6) * 9 + (hex[2 * i] & 0x0F)) << 4)
                    + ((hex[2 * i + 1] >> 6) * 9 + (hex[2 * i + 1] & 0x0F)));
        }
        return bin;
    }

    public static String dump(byte[] content) {
        return dump(content, 0x20);
    }

    public static String dump(byte[] content, int offset, int length) {
        return dump(content, offset, length, 0x20);
    }

    public static String dump(byte[] content, int stepSize) {
        return content == null || content.length == 0 ? "" : dump(content, 0, content.length, stepSize);
    }

    public static String dump(byte[] content, int offset, int length, int stepSize) {
        // Returns empty when offset is past the end, and clamps length to what remains after
        // offset.
        if (content == null || content.length == 0 || content.length < offset) return "";
        if (content.length - offset < length) length = content.length - offset;
        int lengthSize = String.valueOf(length).length();
        // length counts bytes from offset, so the last index is offset + length
        int end = offset + length;
        StringBuilder builder = new StringBuilder("\n");
        for (int i = offset; i < end; i += stepSize) {
            int size = Math.min(stepSize, end - i);
            byte[] bytes = new byte[size];
            System.arraycopy(content, i, bytes, 0, size);
            // Each row shows its start-end indexes, zero-padded to the digit count of length, then
            // the hex, then bytes 0x20 to 126 as characters and others as '.'.
            builder.append(String.format("%0" + lengthSize + "d-%0" + lengthSize + "d ", i, Math.min(i + stepSize, end)))
                    .append(encode(bytes)).append("   ");
            if (size != stepSize) {
                // A short last row is padded by two spaces per missing byte, so 8 of 32 bytes adds
                // 48 and the character column stays aligned.
                builder.append(String.format("%" + (stepSize - size) * 2 + "s", " "));
            }
            for (byte b : bytes) {
                builder.append(b >= 0x20 && b <= 126 ? (char) b : ".");
            }
            builder.append("\n");
        }
        return builder.toString();
    }
}
