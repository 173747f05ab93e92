/*
 * Builds the outgoing ISO 8583 requests sent to an acquirer from incoming terminal messages. Most
 * builders clone a fixed subset of fields and switch to ISO87BPackager. They set the MTI and
 * direction, then overwrite terminal identity fields 19, 24, 41 and 42 from IsoAcquirerTerminal,
 * and usually move field 63 into 53. STAN and batch numbers come from StanBatchNumberService
 * through two populate helpers, and a failure there makes the builder return null. Sale, pre-auth,
 * completion and void then copy the values they chose back into the PosTempTransaction held in the
 * metadata map.
 */
package org.jpos.tcpay.acquirer.ysp;

import com.google.gson.Gson;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.ISO87BPackager;
import org.jpos.tcpay.ApplicationProperties;
import org.jpos.tcpay.data_element.AdditionalData;
import org.jpos.tcpay.db.entity.AcquirerTerminal;
import org.jpos.tcpay.db.entity.PosTempTransaction;
import org.jpos.tcpay.db.repository.impl.AcquirerTerminalBatchRepositoryImpl;
import org.jpos.tcpay.db.repository.impl.AcquirerTerminalStanRepositoryImpl;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.tcpay.service.StanBatchNumberService;
import org.jpos.util.AppLogger;

public class YspRequestManager {
    /**
     * Used only by the two populate helpers, to record the exceptions they catch and turn into a
     * false result.
     */
    private AppLogger logger = new AppLogger();
    /**
     * All STAN and batch allocation goes through this service, built in the constructor with its
     * repository implementations.
     */
    private final StanBatchNumberService stanBatchService;

    public YspRequestManager() {
        this.stanBatchService = new StanBatchNumberService(
                new AcquirerTerminalStanRepositoryImpl(),
                new AcquirerTerminalBatchRepositoryImpl()
        );
    }
    /**
     * Only these fields survive clone. Anything else on the incoming message, such as field 47
     * with the original-transaction JSON, is absent from the copy and must be read from the
     * incoming message.
     */
    int[] SUPPORTED_FIELDS = {
            2, 3, 4, 11, 12, 13, 14, 22, 23, 24, 25, 35, 37, 38, 39, 41, 42, 49, 52, 55, 62, 63,
    };

    /**
     * Uses MTI 0400 and reuses the original STAN from field 47 instead of allocating one, so only
     * the batch number is populated. Field 90 is built from the same parsed data.
     */
    public ISOMsg getReversal(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata ) throws ISOException {
        ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI("0400");
        acqRequest.setDirection(ISOMsg.OUTGOING);
        // Reads the incoming message because field 47 is not cloned. If field 47 is missing, Gson
        // returns null and the next line throws NullPointerException.
        AdditionalData additionalData = getOriginalInfo(isoMsg);
        acqRequest.set(11, additionalData.getOriginalStan());
        acqRequest.set(19, isoAcquirerTerminal.getAcquiringInstCode());
        acqRequest.set(24, isoAcquirerTerminal.getNii());
        acqRequest.set(41, isoAcquirerTerminal.getTid());
        acqRequest.set(42, isoAcquirerTerminal.getMid());
        // Unlike the financial builders, the terminal's field 63 is dropped here, not moved to
        // field 53.
        acqRequest.unset(63);
        acqRequest.set(90, getField90(additionalData));
        // Batch lookup runs after every other field is set. If it throws, the whole request is
        // discarded and the caller receives null.
        if (!populateBatchNumbers(acqRequest, (AcquirerTerminal) metadata.get("ACQ_TERMINAL"))) return null;
        return acqRequest;
    }

    /**
     * Uses MTI 0200 with a fresh STAN and batch, and time and date from the temp transaction.
     * Unlike sale, the temp transaction is not updated afterwards.
     */
    public ISOMsg getRefundMsg(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) throws ISOException {
        ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI("0200");
        acqRequest.setDirection(ISOMsg.OUTGOING);
        // Must run before field 37 is generated, since that reference embeds field 11. If the
        // service returns a null STAN, field 11 keeps the cloned terminal value.
        if (!populateStanAndBatchNumbers(acqRequest, (AcquirerTerminal) metadata.get("ACQ_TERMINAL"))) return null;
        PosTempTransaction tempTransaction = (PosTempTransaction) metadata.get("TEMP_TRANSACTION");
        acqRequest.set(12, tempTransaction.getBTidTime());
        // substring(4) keeps the characters from index 4 on, so an eight-character value leaves
        // four for field 13. A value shorter than four characters throws.
        acqRequest.set(13, tempTransaction.getBTidDate().substring(4));
        acqRequest.set(19, isoAcquirerTerminal.getAcquiringInstCode());
        acqRequest.set(24, isoAcquirerTerminal.getNii());
        acqRequest.set(41, isoAcquirerTerminal.getTid());
        acqRequest.set(42, isoAcquirerTerminal.getMid());
        acqRequest.set(37, generateDE37(acqRequest.getString(11)));
        // Read from the incoming message, so the unset on the next line only removes 63 from the
        // outgoing copy and the value travels in field 53 alone.
        acqRequest.set(53, isoMsg.getString(63));
        acqRequest.unset(63);
        return acqRequest;
    }
    /**
     * Uses MTI 0220 and rebuilds STAN, time, date and field 90 from the original transaction data
     * carried in metadata, not from the incoming message.
     */
    public ISOMsg getVoidMsg(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) throws ISOException {

        ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        // Set message-specific fields
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI("0220");
        acqRequest.setDirection(ISOMsg.OUTGOING);
        // Strips the track 2, reference, approval, PIN and private fields inherited from the
        // clone.
        acqRequest.unset(35);
        acqRequest.unset(37);
        acqRequest.unset(38);
        acqRequest.unset(47);
        acqRequest.unset(52);
        acqRequest.unset(53);
        acqRequest.unset(63);
        acqRequest.set(12, getTime());
        acqRequest.set(13, getDate());
        // Only the batch is allocated, because field 11 is overwritten below with the original
        // STAN.
        if (!populateBatchNumbers(acqRequest, (AcquirerTerminal) metadata.get("ACQ_TERMINAL"))) return null;
        PosTempTransaction tempTransaction = (PosTempTransaction) metadata.get("TEMP_TRANSACTION");

        AdditionalData additionalData = Optional.ofNullable((AdditionalData) metadata.get("JPOS_ORIGINAL_TXN")).orElseGet(()->(AdditionalData) metadata.get("POS_ORIGINAL_TXN"));
        acqRequest.set(11, additionalData.getOriginalStan());
        acqRequest.set(12, additionalData.getOriginalTime());
        acqRequest.set(13, additionalData.getOriginalDate().substring(4));
        acqRequest.set(19, isoAcquirerTerminal.getAcquiringInstCode());
        acqRequest.set(24, isoAcquirerTerminal.getNii());
        acqRequest.set(41, isoAcquirerTerminal.getTid());
        acqRequest.set(42, isoAcquirerTerminal.getMid());
        // The terminal's amount from field 4 is also copied into field 60.
        acqRequest.set(60, isoMsg.getString(4));
        acqRequest.set(90, getField90(additionalData));
        // Field 37 was unset above, so the reference number stored in the temp transaction is
        // null, and the STAN stored is the original one.
        updatePosTempTransaction(tempTransaction, acqRequest);
        return acqRequest;
    }
    /**
     * Each call builds a new Gson and maps the JSON in field 47 onto AdditionalData.
     */
    public AdditionalData getOriginalInfo(ISOMsg isoMsg) {
        Gson gson = new Gson();
        return gson.fromJson(isoMsg.getString(47), AdditionalData.class);

    }
    /**
     * Joins 4-digit MTI, 6-digit STAN, 4 date characters, 6-digit time and the two 11-digit
     * institution codes as zeros, the 42 digits of field 90. leftPad
     * only pads: STAN "42" becomes "000042", but longer values are not truncated. substring(4)
     * drops the first four characters of the original date and throws if it is null or shorter.
     */
    public String getField90(AdditionalData additionalData) {
        return StringUtils.leftPad(additionalData.getOriginalMti(),4,'0')+
                StringUtils.leftPad(additionalData.getOriginalStan(),6,'0')+
                StringUtils.leftPad(additionalData.getOriginalDate().substring(4),4,'0')+
                StringUtils.leftPad(additionalData.getOriginalTime(),6,'0')+"0000000000000000000000";

    }
    /**
     * Keeps the terminal's MTI but forces processing code 330000. Otherwise it follows the same
     * steps as the sale builder.
     */
    public ISOMsg getPreauthMsg(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) throws ISOException {
        ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI(isoMsg.getMTI());
        acqRequest.setDirection(ISOMsg.OUTGOING);
        acqRequest.set(3, "330000");
        if (!populateStanAndBatchNumbers(acqRequest, (AcquirerTerminal) metadata.get("ACQ_TERMINAL"))) return null;
        PosTempTransaction tempTransaction = (PosTempTransaction) metadata.get("TEMP_TRANSACTION");
        acqRequest.set(12, tempTransaction.getBTidTime());
        acqRequest.set(13, tempTransaction.getBTidDate().substring(4));
        acqRequest.set(19, isoAcquirerTerminal.getAcquiringInstCode());
        acqRequest.set(24, isoAcquirerTerminal.getNii());
        acqRequest.set(41, isoAcquirerTerminal.getTid());
        acqRequest.set(42, isoAcquirerTerminal.getMid());
        acqRequest.set(37, generateDE37(acqRequest.getString(11)));
        acqRequest.set(53, isoMsg.getString(63));
        acqRequest.unset(63);

        updatePosTempTransaction(tempTransaction, acqRequest);
        return acqRequest;
    }

    /**
     * Must be called after every field is final, because it snapshots fields 11, 62, 22, 3 and 37
     * from the request. It only mutates the object taken from metadata and does not persist it.
     */
    private void updatePosTempTransaction(PosTempTransaction tempTransaction, ISOMsg acqRequest) {
        tempTransaction.setBTidStan(acqRequest.getString(11));
        tempTransaction.setBTidBatchNo(acqRequest.getString(62));
        tempTransaction.setEntryMode(acqRequest.getString(22));
        tempTransaction.setProcCode(acqRequest.getString(3));
        tempTransaction.setReferenceNo(acqRequest.getString(37));
    }

    /**
     * Keeps the incoming MTI. A processing code of exactly 000001 is rewritten to 000000, and any
     * other code passes through unchanged.
     */
    public ISOMsg getSaleMsg(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata ) throws ISOException {
        ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI(isoMsg.getMTI());
        acqRequest.setDirection(ISOMsg.OUTGOING);
        if ("000001".equals(isoMsg.getString(3))) {
            acqRequest.set(3, "000000");
        }
        if (!populateStanAndBatchNumbers(acqRequest, (AcquirerTerminal) metadata.get("ACQ_TERMINAL"))) return null;
        PosTempTransaction tempTransaction = (PosTempTransaction) metadata.get("TEMP_TRANSACTION");
        acqRequest.set(12, tempTransaction.getBTidTime());
        acqRequest.set(13, tempTransaction.getBTidDate().substring(4));
        acqRequest.set(19, isoAcquirerTerminal.getAcquiringInstCode());
        acqRequest.set(24, isoAcquirerTerminal.getNii());
        acqRequest.set(41, isoAcquirerTerminal.getTid());
        acqRequest.set(42, isoAcquirerTerminal.getMid());
        acqRequest.set(37, generateDE37(acqRequest.getString(11)));
        acqRequest.set(53, isoMsg.getString(63));
        acqRequest.unset(63);
        updatePosTempTransaction(tempTransaction, acqRequest);
        return acqRequest;
    }
    /**
     * Follows the sale steps without the processing-code rewrite.
     */
    public ISOMsg getCompletionMsg(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata ) throws ISOException {
        ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI(isoMsg.getMTI());
        acqRequest.setDirection(ISOMsg.OUTGOING);
        if (!populateStanAndBatchNumbers(acqRequest, (AcquirerTerminal) metadata.get("ACQ_TERMINAL"))) return null;
        PosTempTransaction tempTransaction = (PosTempTransaction) metadata.get("TEMP_TRANSACTION");
        acqRequest.set(12, tempTransaction.getBTidTime());
        acqRequest.set(13, tempTransaction.getBTidDate().substring(4));
        acqRequest.set(19, isoAcquirerTerminal.getAcquiringInstCode());
        acqRequest.set(24, isoAcquirerTerminal.getNii());
        acqRequest.set(41, isoAcquirerTerminal.getTid());
        acqRequest.set(42, isoAcquirerTerminal.getMid());
        acqRequest.set(37, generateDE37(acqRequest.getString(11)));
        acqRequest.set(53, isoMsg.getString(63));
        acqRequest.unset(63);
        updatePosTempTransaction(tempTransaction, acqRequest);
        return acqRequest;
    }
    @SneakyThrows
    public ISOMsg getNetworkMsgEcho(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) {
        ISOMsg acqRequest = new ISOMsg();
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI("0800");
        acqRequest.set(7, isoMsg.getString(7));
        acqRequest.set(11, isoMsg.getString(11));
        acqRequest.set(70, "301");
        return acqRequest;
    }
    @SneakyThrows
    public ISOMsg getNetworkMsgTmk(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) {
        // The key is read from application properties on every call and sent in field 125.
        String tmkKey=new ApplicationProperties().getPropertyFromFile("ysp.tmk.key");
        ISOMsg acqRequest = new ISOMsg();
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI("0800");
        acqRequest.set(3, "991380");
        // Also sets batch field 62, so the terminal's field 62 is carried in field 63 instead.
        if (!populateStanAndBatchNumbers(acqRequest, (AcquirerTerminal) metadata.get("ACQ_TERMINAL"))) return null;
        acqRequest.set(24, isoAcquirerTerminal.getNii());
        acqRequest.set(41, isoAcquirerTerminal.getTid());
        acqRequest.set(42, isoAcquirerTerminal.getMid());
        acqRequest.set(43, "Demo Merchant");
        acqRequest.set(63, isoMsg.getString(62));
        acqRequest.set(125, tmkKey);
        return acqRequest;
    }
    @SneakyThrows
    public ISOMsg getNetworkMsgPinIpek(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) {
        ISOMsg acqRequest = new ISOMsg();
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI("0800");
        acqRequest.set(3, "990280");
        acqRequest.set(7, getDateTime());
        acqRequest.set(11, isoMsg.getString(11));
        acqRequest.set(12, getTime());
        acqRequest.set(41, isoAcquirerTerminal.getTid());
        acqRequest.set(42, isoAcquirerTerminal.getMid());
        acqRequest.set(53, isoMsg.getString(63));
        acqRequest.set(70, "161");
        return acqRequest;
    }

    /**
     * Produces ten digits, month through second in GMT, for field 7.
     */
    private String getDateTime() {
        ZonedDateTime gmtNow = ZonedDateTime.now(ZoneId.of("GMT"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMddHHmmss");
        return gmtNow.format(formatter);
    }
    private String getTime() {
        ZonedDateTime gmtNow = ZonedDateTime.now(ZoneId.of("GMT"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss");
        return gmtNow.format(formatter);
    }
    private String getDate() {
        ZonedDateTime gmtNow = ZonedDateTime.now(ZoneId.of("GMT"));
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
        return gmtNow.format(formatter);
    }

    /**
     * Returns year digit, three-digit day of year, two-digit hour and six-digit STAN. For example,
     * year ending in 7, day 45, hour 9 and STAN "42" give "7"+"045"+"09"+"000042" =
     * "704509000042". leftPad never truncates, so a STAN longer than six characters lengthens the
     * result.
     */
    private String generateDE37FromGMT(String stan, ZonedDateTime gmtDateTime) {
        String year = String.valueOf(gmtDateTime.getYear() % 10); // Last digit of year
        String julianDay = String.format("%03d", gmtDateTime.getDayOfYear()); // 001-366
        String hour = String.format("%02d", gmtDateTime.getHour()); // 00-23
        String paddedStan = StringUtils.leftPad(stan, 6, '0');
        return year + julianDay + hour + paddedStan;
    }

    private String generateDE37(String stan) {
        ZonedDateTime gmtNow = ZonedDateTime.now(ZoneId.of("GMT"));
        return generateDE37FromGMT(stan, gmtNow);
    }
    /**
     * Allocates the STAN first, then the batch. A null from the service leaves that field
     * untouched. If the batch lookup throws after the STAN was set, field 11 keeps the new value
     * but false is still returned. %06d turns 42 into "000042", and values above 999999 keep all
     * their digits.
     */
    private boolean populateStanAndBatchNumbers(ISOMsg request, AcquirerTerminal acquirerTerminal) {
        try {
            Integer nextStan = stanBatchService.getNextStanNumber(acquirerTerminal, request);
            if (nextStan != null) {
                request.set(11, String.format("%06d", nextStan));
            }
            Integer nextBatch = stanBatchService.getBatchNumber(acquirerTerminal, request);
            if (nextBatch != null) {
                request.set(62, String.format("%06d", nextBatch));
            }
            return true;
        } catch (Exception e) {
            logger.exceptionLog(e);
            return false;
        }
    }
    /**
     * Used by reversal and void, which reuse the original STAN and therefore need only a batch
     * number.
     */
    private boolean populateBatchNumbers(ISOMsg request, AcquirerTerminal acquirerTerminal) {
        try {
            Integer nextBatch = stanBatchService.getBatchNumber(acquirerTerminal, request);
            if (nextBatch != null) {
                request.set(62, String.format("%06d", nextBatch));
            }
            return true;
        } catch (Exception e) {
            logger.exceptionLog(e);
            return false;
        }
    }

    /**
     * Builds a standalone network message with the caller's STAN set as given and field 7 from
     * current GMT time, using the same field 70 value as the echo builder.
     */
    @SneakyThrows
    public ISOMsg buildNetworkManagementMessage(String stan) {

        ISOMsg acqRequest = new ISOMsg();
        acqRequest.setPackager(new ISO87BPackager());
        acqRequest.setMTI("0800");
        acqRequest.set(7, getDateTime());
        acqRequest.set(11, stan);
        acqRequest.set(70, "301");

        return acqRequest;
    }
}
