// Stand-in for the jPOS library's TLVMsg (jPOS is not used here): one BER-TLV element.
package org.jpos.tlv;

public class TLVMsg {
    private final int tag;
    private final byte[] value;

    public TLVMsg(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
