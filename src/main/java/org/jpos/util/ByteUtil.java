package org.jpos.util;

public class ByteUtil {

    /** The bytes of a followed by the bytes of b. */
    public static byte[] concatenate(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
