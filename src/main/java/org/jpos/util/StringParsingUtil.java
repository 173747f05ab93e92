package org.jpos.util;

import org.jpos.iso.ISOUtil;

public class StringParsingUtil {

    /**
     * Two upper-case hex characters a byte with no separator, so callers can slice it by hex
     * offsets (byte n starts at character 2n).
     */
    public static String hexString(byte[] b) {
        return ISOUtil.hexString(b);
    }

    /**
     * Keeps the first six and last four digits and masks the rest with '*'; the result is no
     * longer than the PAN, so it fits a 19-character column. Null or a PAN of ten digits or less
     * comes back as given.
     */
    public static String maskCardNumber(String pan) {
        if (pan == null || pan.length() <= 10) {
            return pan;
        }
        return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }
}
