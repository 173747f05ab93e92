// Stand-in for the jPOS library's ISOMsg (jPOS is not used here): an ISO 8583 message as an MTI, a
// header and numbered fields, packed and unpacked by ISO87BPackager.
package org.jpos.iso;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.jpos.iso.packager.ISO87BPackager;

public class ISOMsg implements Cloneable {
    public static final int INCOMING = 1;
    public static final int OUTGOING = 2;

    private Map<Integer, Object> fields = new TreeMap<>();
    private String mti;
    private byte[] header;
    private ISO87BPackager packager;
    private int direction;

    public void setPackager(ISO87BPackager packager) {
        this.packager = packager;
    }

    public void setMTI(String mti) throws ISOException {
        this.mti = mti;
    }

    public String getMTI() throws ISOException {
        if (mti == null) {
            throw new ISOException("MTI not available");
        }
        return mti;
    }

    /** 0100 becomes 0110, 0200 0210, 0400 0410, 0800 0810: the third digit goes up by one. */
    public void setResponseMTI() throws ISOException {
        String m = getMTI();
        setMTI(m.substring(0, 2) + (char) (m.charAt(2) + 1) + m.substring(3));
    }

    public void set(int fldno, String value) {
        if (value == null) {
            unset(fldno);
        } else {
            fields.put(fldno, value);
        }
    }

    public void set(int fldno, byte[] value) {
        if (value == null) {
            unset(fldno);
        } else {
            fields.put(fldno, value);
        }
    }

    /** The text of a field, a binary one as hex; null when absent. */
    public String getString(int fldno) {
        Object v = fields.get(fldno);
        return v instanceof byte[] ? ISOUtil.hexString((byte[]) v) : (String) v;
    }

    /** The bytes of a field; a text field given to a binary one is read as hex. */
    public byte[] getBytes(int fldno) {
        Object v = fields.get(fldno);
        if (v == null || v instanceof byte[]) {
            return (byte[]) v;
        }
        String s = (String) v;
        return s.matches("([0-9A-Fa-f]{2})*") ? ISOUtil.hex2byte(s) : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public boolean hasField(int fldno) {
        return fields.containsKey(fldno);
    }

    public void unset(int fldno) {
        fields.remove(fldno);
    }

    public void unset(int[] flds) {
        for (int f : flds) {
            unset(f);
        }
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public byte[] getHeader() {
        return header;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public byte[] pack() throws ISOException {
        return (packager != null ? packager : new ISO87BPackager()).pack(this);
    }

    public int unpack(byte[] b) throws ISOException {
        return (packager != null ? packager : new ISO87BPackager()).unpack(this, b);
    }

    @Override
    public Object clone() {
        try {
            ISOMsg m = (ISOMsg) super.clone();
            m.fields = new TreeMap<>();
            fields.forEach((k, v) -> m.fields.put(k, v instanceof byte[] ? ((byte[]) v).clone() : v));
            m.header = header == null ? null : header.clone();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy that keeps only the listed fields (no MTI). */
    public Object clone(int[] flds) {
        ISOMsg m = (ISOMsg) clone();
        m.mti = null;
        m.fields.keySet().retainAll(java.util.Arrays.stream(flds).boxed().collect(java.util.stream.Collectors.toSet()));
        return m;
    }

    public void dump(PrintStream p, String indent) {
        p.println(indent + "<isomsg mti=\"" + mti + "\">");
        fields.forEach((k, v) -> p.println(indent + "  <field id=\"" + k + "\" value=\""
                + (v instanceof byte[] ? ISOUtil.hexString((byte[]) v) : v) + "\"/>"));
        p.println(indent + "</isomsg>");
    }
}
