/*
 * Converts between strings and bytes. encode and both decode overloads go through the named UTF-8
 * charset and turn the checked UnsupportedEncodingException into a RuntimeException, while toBytes
 * narrows each char to one byte.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/* Text to bytes: UTF-8 for bodies, one byte a char for the ASCII request head. */
final class AsciiEncoder {
    static byte[] encode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static String decode(byte[] data) {
        return decode(data, 0, data.length);
    }

    static String decode(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static byte[] toBytes(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps only the low eight bits of each char, so "GET /" gives exactly five
            // bytes.
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }
}
