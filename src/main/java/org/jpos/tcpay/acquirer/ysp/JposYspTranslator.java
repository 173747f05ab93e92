/*
 * Maps terminal messages to this acquirer by dispatching on MTI and processing code to a request
 * builder in YspRequestManager. Replies are mapped back into a response that carries the
 * terminal's own identifiers. For non-network replies it records the acquirer request's terminal,
 * merchant, STAN and batch values in metadata and builds the receipt. For terminals reporting
 * version 3.8.1 or higher in field 56, it also adds a JSON field 60 holding bank details and a
 * response message looked up in the database. Reversals are prepared by rewriting the incoming
 * message in place.
 */
package org.jpos.tcpay.acquirer.ysp;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.ISO87BPackager;
import org.jpos.tcpay.PaymentUtil;
import org.jpos.tcpay.acquirer.JposAcquirerTranslator;
import org.jpos.tcpay.data_element.AdditionalData;
import org.jpos.tcpay.data_element.DeviceDetails;
import org.jpos.tcpay.data_element.JposResponseDataElement60;
import org.jpos.tcpay.db.HibernateUtil;
import org.jpos.tcpay.db.entity.AcquirerResponse;
import org.jpos.tcpay.db.repository.AcquirerResponseRepository;
import org.jpos.tcpay.db.repository.AcquirerResponseRepositoryImpl;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.util.AppLogger;

public class JposYspTranslator implements JposAcquirerTranslator {
    private AppLogger logger = new AppLogger();
    /**
     * Each translator instance has one request manager, and the factory caches one translator per
     * name, so this manager is shared by every caller of that name.
     */
    private YspRequestManager yspRequestManager = new YspRequestManager();
    private AcquirerResponseRepository acquirerResponseRepository;

    public JposYspTranslator() {
        // HibernateUtil.getEmf() runs at construction, so any failure there shows up when the
        // factory first builds this translator.
        this.acquirerResponseRepository = new AcquirerResponseRepositoryImpl(HibernateUtil.getEmf());
    }

    /**
     * This list is narrower than the other translators': it includes field 52 but leaves out 5, 9,
     * 44, 54 and 60. As a result, cloned replies never carry an acquirer field 60.
     */
    int[] SUPPORTED_FIELDS = new int[]{2, 3, 4, 11, 12, 13, 14, 22, 23, 24, 25,
            35, 37, 38, 39, 41, 42, 49, 52,
            55, 62, 63};

    @Override
    public ISOMsg toMessage(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) {
        try {
            ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
            acqRequest.setPackager(new ISO87BPackager());
            // For 0800, a missing field 3 selects the echo builder, "810000" the TMK builder and
            // "811000" the PIN IPEK builder. Any other processing code falls through to return
            // null.
            if ("0800".equals(isoMsg.getMTI())) {
                if (!isoMsg.hasField(3)) {
                    return yspRequestManager.getNetworkMsgEcho(isoMsg, isoAcquirerTerminal, metadata);
                } else if ("810000".equals(isoMsg.getString(3))) {
                    return yspRequestManager.getNetworkMsgTmk(isoMsg, isoAcquirerTerminal, metadata);
                } else if ("811000".equals(isoMsg.getString(3))) {
                    return yspRequestManager.getNetworkMsgPinIpek(isoMsg, isoAcquirerTerminal, metadata);
                }
            } else if ("0100".equals(isoMsg.getMTI())) {
                return yspRequestManager.getPreauthMsg(isoMsg, isoAcquirerTerminal, metadata);
            } else if ("0200".equals(isoMsg.getMTI())) {
                // Field 3 must be present for 0200 and 0220, because substring on a missing value
                // throws NullPointerException, which the ISOException handler does not catch. A
                // code starting with "02", such as "020000", goes to the void builder; every other
                // code goes to sale.
                if ("02".equals(isoMsg.getString(3).substring(0, 2))) {
                    return yspRequestManager.getVoidMsg(isoMsg, isoAcquirerTerminal, metadata);
                } else {
                    return yspRequestManager.getSaleMsg(isoMsg, isoAcquirerTerminal, metadata);
                }
            } else if ("0220".equals(isoMsg.getMTI())) {
                // Under 0220, a code starting with "20" selects the refund builder and any other
                // code selects the completion builder.
                if ("20".equals(isoMsg.getString(3).substring(0, 2))) {
                    return yspRequestManager.getRefundMsg(isoMsg, isoAcquirerTerminal, metadata);
                } else {
                    return yspRequestManager.getCompletionMsg(isoMsg, isoAcquirerTerminal, metadata);
                }
            } else if ("0400".equals(isoMsg.getMTI())) {
                return yspRequestManager.getReversal(isoMsg, isoAcquirerTerminal, metadata);
            }
            return null;
        } catch (ISOException e) {
            logger.exceptionLog(e);
            return null;
        }
    }

    @Override
    public ISOMsg fromMessage(ISOMsg isoMsg, final ISOMsg jposRequest, final ISOMsg acquirerRequest, final Map<String, Object> metadata) throws ISOException {
        ISOMsg jposResponse = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        jposResponse.setPackager(new ISO87BPackager());

        // Network-management replies take their processing code, STAN and IDs from the terminal's
        // request, and field 63 takes the reply's field 62.
        if ("0800".equals(jposRequest.getMTI())){
            jposResponse.set(3, jposRequest.getString(3));
            jposResponse.set(11, jposRequest.getString(11));
            jposResponse.set(41, jposRequest.getString(41));
            jposResponse.set(42, jposRequest.getString(42));
            jposResponse.set(63, isoMsg.getString(62));

            jposResponse.unset(53);
            jposResponse.unset(70);
        } else {
            jposResponse.set(3, jposRequest.getString(3));
            jposResponse.set(11, jposRequest.getString(11));
            jposResponse.set(24, jposRequest.getString(24));
            jposResponse.set(25, jposRequest.getString(25));
            jposResponse.set(41, jposRequest.getString(41));
            jposResponse.set(42, jposRequest.getString(42));

            // These values come from the request sent to the acquirer, not from its reply, so
            // acquirerRequest must be non-null whenever metadata is.
            if (metadata != null) {
                metadata.put("BankTerminalId", acquirerRequest.getString(41));
                metadata.put("BankMerchantId", acquirerRequest.getString(42));
                metadata.put("BankStan", acquirerRequest.getString(11));
                metadata.put("BankBatchNumber", acquirerRequest.getString(62));
            }

            // This runs after metadata is filled, so the receipt generator receives the bank STAN
            // and batch number.
            updateCloudReceipt(jposResponse, jposRequest, acquirerRequest, metadata);

            if (shouldPopulateDE60(jposRequest)) {
                JposResponseDataElement60 dataElement60 = populateDataElement60(jposRequest, isoMsg, acquirerRequest);
                // An empty result, or a request below the version gate, leaves field 60 unset.
                if (dataElement60.isNotEmpty()) {
                    Gson gson = new Gson();
                    jposResponse.set(60, gson.toJson(dataElement60));
                } else {
                    jposResponse.unset(60);
                }
            } else {
                jposResponse.unset(60);
            }
        }

        jposResponse.setMTI(jposRequest.getMTI());
        jposResponse.setResponseMTI();

        byte[] srcHeader = jposRequest.getHeader();
        // Mirrors the header with byte 0 kept and bytes 1-2 exchanged with bytes 3-4, so
        // {h,a,b,c,d} becomes {h,c,d,a,b}. A header shorter than five bytes makes arraycopy throw.
        if (Objects.nonNull(srcHeader)) {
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

    /**
     * Populates DataElement60 with bank response data and original request data.
     *
     * @param jposRequest      The original JPOS request
     * @param acquirerResponse The response from acquirer
     * @param acquirerRequest  The request sent to acquirer
     * @return JposResponseDataElement60 object
     */
    private JposResponseDataElement60 populateDataElement60(ISOMsg jposRequest, ISOMsg acquirerResponse, ISOMsg acquirerRequest) {
        JposResponseDataElement60 dataElement60 = new JposResponseDataElement60();

        // Always populate bank transaction details from the acquirer request
        dataElement60.setBankStan(acquirerRequest.getString(11));
        // The reference number (field 37) and, below, the response code (field 39) come from the
        // reply; the other bank fields come from the acquirer request.
        dataElement60.setBankBatchNumber(acquirerRequest.getString(62));
        dataElement60.setBankTxnTime(acquirerRequest.getString(12));
        dataElement60.setBankTxnDate(acquirerRequest.getString(13));
        dataElement60.setBankTerminalId(acquirerRequest.getString(41));
        dataElement60.setBankMerchantId(acquirerRequest.getString(42));

        dataElement60.setBankTxnRefNumber(acquirerResponse.getString(37));

        try {
            if (acquirerResponse.hasField(39)) {
                String responseCode = acquirerResponse.getString(39);
                dataElement60.setBankResponseCode(responseCode);

                // Looks up the message text by the acquirer name "YSP" and the reply's code. If no
                // row matches, the message stays unset and only a log line is written.
                Optional<AcquirerResponse> acquirerResponseOpt =
                        acquirerResponseRepository.findByAcquirerNameAndResponseCode("YSP", responseCode);

                if (acquirerResponseOpt.isPresent()) {
                    dataElement60.setBankResponseMessage(acquirerResponseOpt.get().getResponseMessage());
                } else {
                    logger.log("No response message found in database for YSP response code: " + responseCode);
                }
            }
        } catch (Exception e) {
            // A failing lookup is logged and swallowed, so the element is returned with whatever
            // fields were already set.
            logger.log("Error populating bank response details: " + e.getMessage());
            logger.exceptionLog(e);
        }

        return dataElement60;
    }

    /**
     * Checks if DataElement60 should be populated based on DE56 version.
     * Only populate if version is 3.8.1 or higher.
     *
     * @param jposRequest The original JPOS request
     * @return true if version >= 3.8.1, false otherwise
     */
    private boolean shouldPopulateDE60(ISOMsg jposRequest) {
        try {
            if (!jposRequest.hasField(56)) {
                return false; // No DE56, don't populate DE60
            }
            
            String de56 = jposRequest.getString(56);
            
            // Parse DE56 to extract version
            DeviceDetails deviceDetails = PaymentUtil.parseDeviceDetails(de56);
            
            // Null details, a null version or any exception thrown while parsing all yield false,
            // so DE60 is left out.
            if (deviceDetails == null || deviceDetails.getVersion() == null) {
                return false; // No version found, don't populate DE60
            }
            
            // Parts are compared as numbers, so "3.10.0" passes because 10 is greater than 8, even
            // though comparing the strings character by character would fail it.
            String version = deviceDetails.getVersion();
            
            // Check if version is 3.8.1 or higher
            return isVersionGreaterOrEqual(version, "3.8.1");
            
        } catch (Exception e) {
            logger.log("Error checking version from DE56: " + e.getMessage());
            logger.exceptionLog(e);
            return false; // On error, don't populate DE60
        }
    }

    /**
     * Compares two dot-separated numeric version strings (e.g. "3.8.1").
     * Missing parts count as 0; a non-numeric part makes the check fail.
     *
     * @param version The version to check
     * @param minVersion The minimum version required
     * @return true if version >= minVersion, false otherwise
     */
    private boolean isVersionGreaterOrEqual(String version, String minVersion) {
        try {
            // Both versions are expected to be in the format "3.8.1" (no hash/build info)
            String[] versionParts = version.split("\\.");
            // Example trace of "3.8" against "3.8.1": the first two parts are equal, then the
            // absent third part counts as 0, which is less than 1, so the result is false. By
            // contrast, "3.9" returns true at the second part.
            String[] minVersionParts = minVersion.split("\\.");
            
            // Compare each part numerically
            int maxLength = Math.max(versionParts.length, minVersionParts.length);
            for (int i = 0; i < maxLength; i++) {
                // trim() tolerates spaces around a part. An empty part, as in "3..1", makes
                // parseInt throw NumberFormatException, so the result is false.
                int vPart = i < versionParts.length ? Integer.parseInt(versionParts[i].trim()) : 0;
                int minPart = i < minVersionParts.length ? Integer.parseInt(minVersionParts[i].trim()) : 0;
                
                if (vPart > minPart) {
                    return true;
                } else if (vPart < minPart) {
                    return false;
                }
                // If equal, continue to next part
            }
            
            // Equal versions, such as "3.8.1" against itself, reach this line and pass.
            return true; // All parts equal, version is equal or greater
        } catch (Exception e) {
            logger.log("Error comparing versions: " + version + " vs " + minVersion + ": " + e.getMessage());
            return false; // On error, fail safe and don't populate
        }
    }

    @Override
    public ISOMsg toMessageReversal(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata){
        // Rewrites the incoming message in place and returns the same object, so the caller's
        // message holds the reversal fields afterwards.
        AdditionalData additionalData = yspRequestManager.getOriginalInfo(isoMsg);
        isoMsg.set(90, yspRequestManager.getField90(additionalData));
        // The original STAN and time are left-padded to six digits, so a STAN of "123" becomes
        // "000123". A null value stays null after StringUtils.leftPad.
        isoMsg.set(11, StringUtils.leftPad(additionalData.getOriginalStan(), 6, '0'));
        isoMsg.set(12, StringUtils.leftPad(additionalData.getOriginalTime(), 6, '0'));
        // substring(4) drops the first four characters of the original date, so an eight-character
        // value keeps its last four. getOriginalDate() must be non-null and at least four
        // characters long, or substring throws.
        isoMsg.set(13,StringUtils.leftPad(additionalData.getOriginalDate().substring(4), 4, '0'));
        isoMsg.set(25, "00");
        isoMsg.unset(37);
        isoMsg.unset(63);
        isoMsg.unset(47);
        return isoMsg;
    }
}
