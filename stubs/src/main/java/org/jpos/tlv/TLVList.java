// Stand-in for the jPOS library's TLVList (jPOS is not used here): the BER-TLV elements of EMV data
// (field 55), with multi-byte tags and long-form lengths.
package org.jpos.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLVList {
    private final List<TLVMsg> tags = new ArrayList<>();

    public void unpack(byte[] data) {
        int i = 0;
        while (i < data.length) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) { // padding between elements
                i++;
                continue;
            }
            int tag = data[i] & 0xFF;
            if ((tag & 0x1F) == 0x1F) { // the tag goes on while bit 8 of the next byte is set
                do {
                    tag = (tag << 8) | (data[++i] & 0xFF);
                } while ((data[i] & 0x80) != 0);
            }
            i++;
            int len = data[i++] & 0xFF;
            if ((len & 0x80) != 0) { // long form: the low bits count the length bytes
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + len > data.length) {
                throw new IllegalArgumentException("BER-TLV length past the end of the data, tag " + Integer.toHexString(tag));
            }
            tags.add(new TLVMsg(tag, Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
    }

    public TLVMsg find(int tag) {
        return tags.stream().filter(t -> t.getTag() == tag).findFirst().orElse(null);
    }
}
