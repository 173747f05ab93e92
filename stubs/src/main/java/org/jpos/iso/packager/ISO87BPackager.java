// Stand-in for the jPOS library's ISO87BPackager (jPOS is not used here): the ISO 8583:1987 binary
// field table. The encoding (BCD MTI and numerics, binary bitmaps, BCD length prefixes) is done by
// j8583; this class keeps the table and moves fields between ISOMsg and j8583's IsoMessage.
package org.jpos.iso.packager;

import java.util.HashMap;
import java.util.Map;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;

public class ISO87BPackager {
    private static final String ENCODING = "ISO-8859-1";
    private static final IsoType[] TYPES = new IsoType[129];
    private static final int[] LENGTHS = new int[129];

    private static void def(IsoType type, int length, int... fields) {
        for (int f : fields) {
            TYPES[f] = type;
            LENGTHS[f] = length;
        }
    }

    static {
        def(IsoType.LLLVAR, 999, 46, 47, 48, 56, 57, 58, 59, 61, 62, 104, 105, 106, 107, 108, 109, 110, 111,
                112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127);
        def(IsoType.LLLLVAR, 9999, 60, 63);
        def(IsoType.LLVAR, 19, 2);
        def(IsoType.LLVAR, 11, 32, 33, 99, 100);
        def(IsoType.LLVAR, 28, 34, 102, 103);
        def(IsoType.LLVAR, 37, 35);
        def(IsoType.LLLVAR, 104, 36);
        def(IsoType.LLVAR, 25, 44);
        def(IsoType.LLVAR, 76, 45);
        def(IsoType.LLLVAR, 120, 54);
        def(IsoType.LLVAR, 17, 101);
        def(IsoType.LLLBIN, 999, 55);
        def(IsoType.BINARY, 8, 52, 64, 96, 128);
        def(IsoType.BINARY, 1, 65);
        def(IsoType.NUMERIC, 1, 27, 66);
        def(IsoType.NUMERIC, 2, 25, 26, 67);
        def(IsoType.NUMERIC, 3, 19, 20, 21, 22, 23, 24, 68, 69, 70);
        def(IsoType.NUMERIC, 4, 13, 14, 15, 16, 17, 18, 71, 72);
        def(IsoType.NUMERIC, 6, 3, 11, 12, 73);
        def(IsoType.NUMERIC, 8, 8, 9, 10);
        def(IsoType.NUMERIC, 10, 7, 74, 75, 76, 77, 78, 79, 80, 81);
        def(IsoType.NUMERIC, 12, 4, 5, 6, 82, 83, 84, 85);
        def(IsoType.NUMERIC, 16, 53, 86, 87, 88, 89);
        def(IsoType.NUMERIC, 42, 90);
        def(IsoType.ALPHA, 9, 28, 29, 30, 31);
        def(IsoType.ALPHA, 12, 37);
        def(IsoType.ALPHA, 6, 38);
        def(IsoType.ALPHA, 2, 39, 92);
        def(IsoType.ALPHA, 3, 40, 49, 50, 51);
        def(IsoType.ALPHA, 8, 41);
        def(IsoType.ALPHA, 15, 42);
        def(IsoType.ALPHA, 40, 43);
        def(IsoType.ALPHA, 1, 91);
        def(IsoType.ALPHA, 5, 93);
        def(IsoType.ALPHA, 7, 94);
        def(IsoType.ALPHA, 42, 95);
        def(IsoType.ALPHA, 17, 97);
        def(IsoType.ALPHA, 25, 98);
    }

    private static final MessageFactory<IsoMessage> FACTORY = new MessageFactory<>();
    private static final Map<Integer, FieldParseInfo> PARSE_GUIDE = new HashMap<>();

    static {
        FACTORY.setUseBinaryMessages(true);
        FACTORY.setUseBinaryBitmap(true);
        FACTORY.setCharacterEncoding(ENCODING);
        for (int f = 2; f <= 128; f++) {
            PARSE_GUIDE.put(f, FieldParseInfo.getInstance(TYPES[f], LENGTHS[f], ENCODING, true));
        }
    }

    private static boolean isBinary(IsoType type) {
        return type == IsoType.BINARY || type == IsoType.LLLBIN;
    }

    /** MTI, bitmap(s) and fields; the header is not included. */
    public byte[] pack(ISOMsg m) throws ISOException {
        try {
            IsoMessage iso = new IsoMessage();
            iso.setBinaryHeader(true);
            iso.setBinaryFields(true);
            iso.setBinaryBitmap(true);
            iso.setCharacterEncoding(ENCODING);
            iso.setType(Integer.parseInt(m.getMTI(), 16));
            for (int f = 2; f <= 128; f++) {
                if (!m.hasField(f)) {
                    continue;
                }
                Object value = isBinary(TYPES[f]) ? m.getBytes(f) : m.getString(f);
                iso.setValue(f, value, TYPES[f], LENGTHS[f]);
            }
            return iso.writeData();
        } catch (ISOException e) {
            throw e;
        } catch (Exception e) {
            throw new ISOException("pack failed: " + e.getMessage(), e);
        }
    }

    public int unpack(ISOMsg m, byte[] b) throws ISOException {
        try {
            int type = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
            synchronized (FACTORY) {
                if (FACTORY.getMessageTemplate(type) == null) {
                    FACTORY.setParseMap(type, PARSE_GUIDE);
                }
                IsoMessage iso = FACTORY.parseMessage(b, 0);
                m.setMTI(String.format("%04x", iso.getType()));
                for (int f = 2; f <= 128; f++) {
                    if (!iso.hasField(f)) {
                        continue;
                    }
                    Object v = iso.getObjectValue(f);
                    if (v instanceof byte[]) {
                        m.set(f, (byte[]) v);
                    } else if (TYPES[f] == IsoType.NUMERIC) {
                        m.set(f, ISOUtil.padleft(v.toString(), LENGTHS[f], '0')); // j8583 gives a number
                    } else {
                        m.set(f, v.toString());
                    }
                }
            }
            return b.length;
        } catch (ISOException e) {
            throw e;
        } catch (Exception e) {
            throw new ISOException("unpack failed: " + e.getMessage(), e);
        }
    }
}
