/*
 * Maps terminal requests to this acquirer and maps the replies back. toMessage copies the
 * supported fields into a new ISO87BPackager message, puts in the acquirer terminal's TID and MID,
 * and normalises a few fields. fromMessage copies the reply's supported fields, records the
 * acquirer's IDs in metadata and builds the receipt. It then restores the terminal's own IDs and
 * mirrors the request header.
 */
package org.jpos.tcpay.acquirer.fiserv;

import java.util.Map;
import java.util.Objects;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.ISO87BPackager;
import org.jpos.tcpay.acquirer.JposAcquirerTranslator;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.util.AppLogger;

public class JposFiservTranslator implements JposAcquirerTranslator {
    private AppLogger logger = new AppLogger();

    int[] SUPPORTED_FIELDS = new int[]{2, 3, 4, 5, 9, 11, 12, 13, 14, 22, 23, 24, 25,
            35, 37, 38, 39, 41, 42, 44, 49, 54, 55, 60, 62,
            63};

    @Override
    public ISOMsg toMessage(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) {

        try {
            ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
            acqRequest.setPackager(new ISO87BPackager());
            // When PAN (field 2) and expiry (field 14) are both present, track 2 data (field 35)
            // is dropped, so the request carries the keyed card data alone.
            if (acqRequest.hasField(2) && acqRequest.hasField(14)) {
                acqRequest.unset(35);
            }

            acqRequest.setMTI(isoMsg.getMTI());
            acqRequest.setDirection(ISOMsg.OUTGOING);

            if ("000001".equals(isoMsg.getString(3))) {
                acqRequest.set(3, "000000");
            }

            acqRequest.set(41, isoAcquirerTerminal.getTid());
            acqRequest.set(42, isoAcquirerTerminal.getMid());
            if (!acqRequest.hasField(62)) {
                acqRequest.set(62, isoMsg.getString(11));
            }

            return acqRequest;
        } catch (ISOException e) {
            logger.exceptionLog(e);
            // Callers get null instead of an exception when cloning or setting a field fails.
            return null;
        }
    }

    @Override
    public ISOMsg fromMessage(ISOMsg isoMsg, final ISOMsg jposRequest, final ISOMsg acquirerRequest, final Map<String, Object> metadata) throws ISOException {
        ISOMsg jposResponse = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        jposResponse.setPackager(new ISO87BPackager());
        
        // Populate metadata for receipt generation
        if (metadata != null && isoMsg != null) {
            metadata.put("BankTerminalId", isoMsg.getString(41));
            metadata.put("BankMerchantId", isoMsg.getString(42));
        }

        // This runs while fields 41 and 42 still hold the acquirer's values; the terminal's values
        // replace them just after.
        updateCloudReceipt(jposResponse, jposRequest, acquirerRequest, metadata);

        jposResponse.set(41, jposRequest.getString(41));
        jposResponse.set(42, jposRequest.getString(42));
        jposResponse.set(24, jposRequest.getString(24));

        jposResponse.setMTI(jposRequest.getMTI());
        jposResponse.setResponseMTI();

        byte[] srcHeader = jposRequest.getHeader();
        if (Objects.nonNull(srcHeader)) {
            // Assumes a request header of at least five bytes, since a shorter one makes arraycopy
            // throw. Byte 0 is kept and bytes 1-2 trade places with bytes 3-4, so {h0,s1,s2,d1,d2}
            // becomes {h0,d1,d2,s1,s2}.
            byte[] destHeader = new byte[5];
            System.arraycopy(srcHeader, 0, destHeader, 0, 5);
            destHeader[1] = srcHeader[3];   // swap source and destination ids
            destHeader[2] = srcHeader[4];
            destHeader[3] = srcHeader[1];
            destHeader[4] = srcHeader[2];
            jposResponse.setHeader(destHeader);
        }
        return jposResponse;
    }
}
