/*
 * Turns an ISO 8583 request and response, plus a metadata map of rule and bank values, into a JSON
 * receipt layout for a printer or renderer. generateReceipt works out one transaction type, then
 * asks the header, transaction, amount, status, optional EMV and footer builders for their element
 * lists, in that order. It joins those lists into one array and serialises it with Gson. Each
 * element is a map with a single short key, such as "txt", "dualField", "lg", "ls", "emv" or "pc".
 * Field 55 TLV data is unpacked separately for scheme detection, cardholder verification and the
 * EMV marker. The only shared mutable state is the logo base URL, which is loaded lazily and
 * cached in a static field.
 */
package org.jpos.tcpay.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.tcpay.PaymentUtil;
import org.jpos.tlv.TLVList;
import org.jpos.tlv.TLVMsg;
import org.jpos.util.AppLogger;

/**
 * All members are static, so the class is used without an instance, and every receipt is built by
 * a fresh call to generateReceipt.
 */
public class ReceiptGenerator {
    private static final AppLogger logger = new AppLogger();
    /**
     * The same pretty-printing instance both writes the receipt JSON and parses the JSON string
     * carried in request field 56 for the footer.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null means the URL has not been loaded yet; after the first lookup it holds either the
     * configured value or "", so the properties file is read at most once.
     */
    private static String logoBaseUrl = null;

    // Helper method to load logo base URL from properties
    private static String getLogoBaseUrl() {
        // The file path is relative to the process working directory; an IOException is logged and
        // cached as "" so later calls do not retry the read.
        if (logoBaseUrl == null) {
            try {
                Properties props = new Properties();
                try (java.io.FileInputStream fis = new java.io.FileInputStream("cfg/application.properties")) {
                    props.load(fis);
                }
                // A missing key also yields "", in which case the logo URL becomes just the rules
                // path with nothing in front of it.
                logoBaseUrl = props.getProperty("receipt.logo.baseurl", "");
                logger.log("Loaded receipt logo base URL: " + logoBaseUrl);
            } catch (java.io.IOException e) {
                logger.log("Failed to load receipt logo base URL: " + e.getMessage());
                logoBaseUrl = "";
            }
        }
        return logoBaseUrl;
    }
    
    // Receipt dimensions for text wrapping calculations
    private static final int MAX_LINE_WIDTH = 38; // Characters per line
    
    /**
     * Wraps text to fit within specified width, splitting on word boundaries
     * @param text The text to wrap
     * @param maxWidth Maximum characters per line
     * @return List of wrapped lines
     */
    private static List<String> wrapText(String text, int maxWidth) {
        // Greedy word wrap: words are packed onto a line while they fit with a single space
        // between them; a word longer than the width is cut into fixed-size chunks on lines of
        // their own; null or empty input gives an empty list.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        
        // First split by existing newlines
        String[] paragraphs = text.split("\\r?\\n");
        
        for (String paragraph : paragraphs) {
            // A blank or whitespace-only source line becomes one empty output line rather than
            // being dropped.
            if (paragraph.trim().isEmpty()) {
                lines.add(""); // Preserve empty lines
                continue;
            }
            
            // Split paragraph into words
            String[] words = paragraph.split("\\s+");
            StringBuilder currentLine = new StringBuilder();
            
            for (String word : words) {
                // Check if single word is too long
                if (word.length() > maxWidth) {
                    // Save current line if not empty
                    if (currentLine.length() > 0) {
                        lines.add(currentLine.toString());
                        currentLine = new StringBuilder();
                    }
                    // Break long word
                    for (int i = 0; i < word.length(); i += maxWidth) {
                        int endIndex = Math.min(i + maxWidth, word.length());
                        lines.add(word.substring(i, endIndex));
                    }
                    continue;
                }
                
                // Check if adding word would exceed line width
                if (currentLine.length() == 0) {
                    // First word on line
                    currentLine.append(word);
                } else if (currentLine.length() + 1 + word.length() <= maxWidth) {
                    // Can add to current line with space
                    currentLine.append(" ").append(word);
                } else {
                    // Start new line
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                }
            }
            
            // Add any remaining text
            if (currentLine.length() > 0) {
                lines.add(currentLine.toString());
            }
        }
        
        return lines;
    }
    
    /**
     * Returns the pretty-printed JSON, or null for skipped message types or on any exception.
     * Metadata must be non-null, because the header reads it without a null check, and its values
     * must be Strings where they are cast; otherwise the resulting exception is logged and null is
     * returned.
     */
    public static String generateReceipt(ISOMsg request, ISOMsg response, Map<String, Object> metadata) {
        try {
            // Skip reversal (0400) and echo test (0800) messages
            String mti = request.getMTI();
            // Only MTIs 0400 and 0800 are skipped; a 0420 reversal advice still gets a receipt and
            // is typed as a void by getTransactionType.
            if ("0400".equals(mti) || "0800".equals(mti)) {
                return null; // No receipt for these messages
            }
            
            String responseCode = response.getString(39);
            boolean isSuccessful = PaymentUtil.isPaymentSuccessful(responseCode);
            
            // Create receipt structure
            Map<String, Object> receipt = new HashMap<>();
            Map<String, Object> document = new HashMap<>();
            
            // Get transaction type
            String transactionType = getTransactionType(request);
            document.put("type", transactionType);
            
            // Build receipt elements
            List<Map<String, Object>> elements = new ArrayList<>();
            
            // Header
            elements.addAll(createHeader(request, response, metadata));
            
            // Transaction details
            elements.addAll(createTransactionBlock(request, response, transactionType, metadata));
            
            // Amount
            elements.addAll(createAmountBlock(request));
            
            // Status
            elements.addAll(createStatusBlock(request, response, transactionType));
            
            // EMV section (only for successful transactions)
            if (isSuccessful) {
                elements.addAll(createEmvBlock(request));
            }
            
            // Footer
            elements.addAll(createFooter(request, metadata));
            
            // The resulting shape is {"r": {"type": ..., "e": [...]}}; HashMap does not keep key
            // order inside objects, but the element array keeps list order.
            document.put("e", elements);
            receipt.put("r", document);
            
            return gson.toJson(receipt);
            
        } catch (Exception e) {
            logger.log("Error generating receipt: " + e.getMessage());
            logger.exceptionLog(e);
            return null;
        }
    }
    
    /**
     * Maps MTI and processing code (field 3) to a printed label. For example, MTI 0200 with
     * processing code "020000" has base "02" and original "00", giving "Void-Sale", or "Void-Sale
     * Tip" when field 54 is present.
     */
    private static String getTransactionType(ISOMsg request) {
        try {
            String mti = request.getMTI();
            String procCode = request.getString(3);
            
            // Handle reversal messages first (MTI 0400 or 0420)
            if ("0400".equals(mti) || "0420".equals(mti)) {
                // Reversals are shown as voids, typed by the processing code
                if (procCode != null && procCode.length() >= 2) {
                    String baseType = procCode.substring(0, 2);
                    switch (baseType) {
                        case "00":
                            if (request.hasField(54)) { // additional amounts
                                return "Void-Sale Tip";
                            }
                            return "Void-Sale";
                        case "30":
                            return "Void-Preauth";
                        case "60":
                            return "Void-Completion";
                        default:
                            return "Void";
                    }
                }
                return "Void";
            }
            
            // Pre-auth
            if ("0100".equals(mti)) {
                return "Pre-Auth";
            }
            
            // An 0200 with a missing or short processing code, or with an unlisted base such as
            // "01", falls through to "Sale".
            if ("0200".equals(mti)) {
                // Based on ProcessingCode and Additional Amounts
                if (procCode != null && procCode.length() >= 2) {
                    String baseType = procCode.substring(0, 2);
                    
                    // Normal purchase
                    if ("00".equals(baseType)) {
                        if (request.hasField(54)) { // additional amounts
                            return "Sale-Tip";
                        }
                        return "Sale";
                    }
                    
                    // Void transactions
                    if ("02".equals(baseType)) { // Void
                        // Without at least four digits, or with an unlisted original type, the
                        // label is the generic "Void".
                        if (procCode.length() >= 4) {
                            String originalType = procCode.substring(2, 4);
                            if ("00".equals(originalType)) {
                                if (request.hasField(54)) { // additional amounts
                                    return "Void-Sale Tip";
                                }
                                return "Void-Sale";
                            }
                            if ("30".equals(originalType)) {
                                return "Void-Preauth";
                            }
                            if ("60".equals(originalType)) {
                                return "Void-Completion";
                            }
                        }
                        return "Void";
                    }
                    
                    // Refund
                    if ("20".equals(baseType)) {
                        return "Refund";
                    }
                }
                return "Sale";
            }
            
            // Completions are labelled "Auth-Compl" unless the processing code starts with "20",
            // which marks them as a refund.
            if ("0220".equals(mti)) {
                // Completion
                if (procCode == null || !procCode.startsWith("20")) {
                    return "Auth-Compl";
                }
                // Refund completion
                return "Refund";
            }
            
            // Any other MTI, and any exception such as a failing getMTI, yields "Payment", which
            // getAccountMessage treats as a debit.
            return "Payment"; // Generic fallback
        } catch (Exception e) {
            logger.log("Error getting transaction type: " + e.getMessage());
            return "Payment";
        }
    }
    
    /**
     * Produces {"field": {"label", "value"}}, adding "lineFeed" only when it is positive and "fs"
     * only when a font size is given, so absent options stay out of the JSON.
     */
    private static Map<String, Object> createFieldElement(String label, String value, int lineFeed, String fontSize) {
        Map<String, Object> element = new HashMap<>();
        Map<String, Object> fieldProps = new HashMap<>();
        fieldProps.put("label", label);
        fieldProps.put("value", value);
        if (lineFeed > 0) {
            fieldProps.put("lineFeed", lineFeed);
        }
        if (fontSize != null && !fontSize.isEmpty()) {
            fieldProps.put("fs", fontSize);
        }
        element.put("field", fieldProps);
        return element;
    }
    
    /**
     * The separator carries no options; it serialises as {"ls": {}}.
     */
    private static Map<String, Object> createLineSeparator() {
        Map<String, Object> element = new HashMap<>();
        element.put("ls", new HashMap<>());
        return element;
    }
    
    /**
     * Left and right label/value pairs share one printed line; leftChars and rightChars are the
     * column widths, and callers here pass 18 and 20. Font size, alignment and line feed are added
     * only when non-empty or positive.
     */
    private static Map<String, Object> createDualFieldElement(String leftLabel, String leftValue, 
                                                               String rightLabel, String rightValue,
                                                               int leftChars, int rightChars, 
                                                               String fontSize, String rightAlign,
                                                               int lineFeed) {
        Map<String, Object> element = new HashMap<>();
        Map<String, Object> dualFieldProps = new HashMap<>();
        
        // Add dual field properties
        dualFieldProps.put("leftLabel", leftLabel);
        dualFieldProps.put("leftValue", leftValue);
        dualFieldProps.put("rightLabel", rightLabel);
        dualFieldProps.put("rightValue", rightValue);
        dualFieldProps.put("leftChars", leftChars);
        dualFieldProps.put("rightChars", rightChars);
        
        if (fontSize != null && !fontSize.isEmpty()) {
            dualFieldProps.put("fs", fontSize);
        }
        
        if (rightAlign != null && !rightAlign.isEmpty()) {
            dualFieldProps.put("rightAlign", rightAlign);
        }
        
        if (lineFeed > 0) {
            dualFieldProps.put("lineFeed", lineFeed);
        }
        
        element.put("dualField", dualFieldProps);
        return element;
    }
    
    /**
     * For example, ("TID:", "123", "MID:", "456", 38) gives "TID: 123  MID: 456", whatever the
     * width.
     */
    private static String formatDualFieldLine(String leftLabel, String leftValue, 
                                               String rightLabel, String rightValue, 
                                               int lineWidth) {
        // Format left and right parts
        String leftPart = leftLabel + " " + leftValue;
        String rightPart = rightLabel + " " + rightValue;
        
        // Simple space separator; lineWidth is not applied
        return leftPart + "  " + rightPart; // Double space separator
    }
    
    /**
     * Uses the short keys va (text), al (alignment), fs, b and lf; bold is written as b=1 only
     * when true and is otherwise absent.
     */
    private static Map<String, Object> createTextElement(String value, String align, String fontSize, boolean bold, int lineFeed) {
        Map<String, Object> element = new HashMap<>();
        Map<String, Object> textProps = new HashMap<>();
        textProps.put("va", value);
        textProps.put("al", align);
        if (fontSize != null && !fontSize.isEmpty()) {
            textProps.put("fs", fontSize);
        }
        if (bold) {
            textProps.put("b", 1);
        }
        if (lineFeed > 0) {
            textProps.put("lf", lineFeed);
        }
        element.put("txt", textProps);
        return element;
    }
    
    /**
     * Header order is logo, the wrapped merchant name and address lines centred, a TID/MID line,
     * then a DATE/TIME line.
     */
    private static List<Map<String, Object>> createHeader(ISOMsg request, ISOMsg response, Map<String, Object> metadata) {
        List<Map<String, Object>> header = new ArrayList<>();
        
        // Logo - get URL from rules metadata
        header.add(createLogoElement(metadata));
        
        // Merchant info - get from metadata
        String[] merchantInfo = getMerchantInfo(metadata);
        for (String line : merchantInfo) {
            // Wrap long lines to fit receipt width
            List<String> wrappedLines = wrapText(line, MAX_LINE_WIDTH);
            for (String wrappedLine : wrappedLines) {
                header.add(createTextElement(wrappedLine, "CENTER", null, false, 0));
            }
        }
        
        // TID and MID on same line - use bank's IDs
        String tid = (String) metadata.getOrDefault("BankTerminalId", "");
        String mid = (String) metadata.getOrDefault("BankMerchantId", "");
        header.add(createDualFieldElement("TID:", tid, "MID:", mid, 18, 20, "0.5:0.5", "LEFT", 0));
        
        // Date and Time on same line
        String[] dateTimeParts = getTransactionDateTimeSplit(response);
        header.add(createDualFieldElement("DATE:", dateTimeParts[0], "TIME:", dateTimeParts[1], 18, 20, "0.5:0.5", "LEFT", 0));
        
        return header;
    }
    
    /**
     * Block order is scheme with entry mode, bold transaction type, masked PAN, batch and receipt
     * numbers, then the RRN when the response has one.
     */
    private static List<Map<String, Object>> createTransactionBlock(ISOMsg request, ISOMsg response, String transactionType, Map<String, Object> metadata) {
        List<Map<String, Object>> block = new ArrayList<>();
        
        // Card type and entry mode
        String scheme = getCardScheme(request);
        String entryMode = getEntryMode(request);
        // For example, a chip card with a matching AID prints "VISA (CHIP)".
        String schemeEntryLabel = scheme + " (" + entryMode + ")";
        
        block.add(createTextElement(schemeEntryLabel, "LEFT", null, false, 0));
        
        // Transaction type (bold)
        block.add(createTextElement(transactionType, "LEFT", null, true, 0));
        
        // Masked PAN
        String maskedPAN = getMaskedPAN(request);
        block.add(createTextElement(maskedPAN, "LEFT", null, false, 0));
        
        // Batch no and Receipt no on same line
        // Get batch number from metadata
        String batchNo = (String) metadata.getOrDefault("BankBatchNumber", "");
        // The receipt number prefers the bank STAN from metadata and uses response field 11 only
        // when that key is absent.
        String receiptNo = (String) metadata.getOrDefault("BankStan", response.getString(11));
        block.add(createDualFieldElement("BATCH NO:", batchNo, "RECEIPT NO:", receiptNo, 18, 20, "0.5:0.5", "LEFT", 0));
        
        // RRN
        if (response.hasField(37)) {
            String rrn = response.getString(37);
            block.add(createTextElement("RRN: " + rrn, "LEFT", "0.5:0.5", false, 0));
        }

        return block;
    }
    
    /**
     * Prints the field 4 amount centred, bold, at font size "3:3", with the currency prefix and no
     * space; when field 4 is absent the block is empty.
     */
    private static List<Map<String, Object>> createAmountBlock(ISOMsg request) {
        List<Map<String, Object>> block = new ArrayList<>();
        
        // Amount (large and bold)
        if (request.hasField(4)) {
            // For example, field 4 "000000012345" formats to "123.45" and prints as "AED123.45".
            String amount = formatAmount(request.getString(4));
            block.add(createTextElement("AED" + amount, "CENTER", "3:3", true, 0));
        }
        
        return block;
    }
    
    private static List<Map<String, Object>> createStatusBlock(ISOMsg request, ISOMsg response, String transactionType) {
        List<Map<String, Object>> block = new ArrayList<>();

        // The hasField guard passes "" rather than null to the success check and the account
        // message when field 39 is absent.
        String responseCode = response.hasField(39) ? response.getString(39) : "";
        boolean isSuccessful = PaymentUtil.isPaymentSuccessful(responseCode);

        // Authorization code (if approved)
        if (isSuccessful && response.hasField(38)) {
            String authNo = response.getString(38);
            // The approval code appears only when the response is successful and carries field 38.
            block.add(createTextElement("APPROVAL CODE: " + authNo, "CENTER", null, false, 0));
        }

        // Status message - based on transaction type and success
        String accountMessage = getAccountMessage(transactionType, responseCode);
        block.add(createTextElement(accountMessage, "CENTER", null, false, 0));

        if (isSuccessful) {
            // Appends the cardholder-verification lines after the debit or credit message, so they
            // print below it.
            updateCVMResultBlock(request, response, block);
        }

        return block;
    }

    /**
     * Adds the verification line and, where needed, a signature area; it acts only on response
     * code exactly "00", even when PaymentUtil counts other codes as success.
     */
    private static void updateCVMResultBlock(ISOMsg request, ISOMsg response, List<Map<String, Object>> block) {
        // check response code. if not '00' then return.
        if (!"00".equals(response.getString(39))) {
            return;
        }

        // A PIN block (field 52) means PIN verified; otherwise the CVM result
        // comes from EMV tag 9F34 (CVM Results) or 9F6C (CTQ).
        if(request.hasField(52)) {
            block.add(createTextElement("PIN Verified", "CENTER", null, false, 0));
        } else {
            CvmResult cvmResult = getCvmResultByEmvBlock(request);
            // if cvmResult is null then set it to sign required.
            if(Objects.isNull(cvmResult)) {
                cvmResult = new CvmResult(true, null);
            }

            // The message line, if any, is added before the signature area, so for "SIGNATURE
            // REQUIRED" the text is followed by a separator and then the sign line.
            Optional.ofNullable(cvmResult.getMessage()).ifPresent(x -> block.add(createTextElement(x, "CENTER", null, false, 0)));

            Optional.of(cvmResult.isSign()).filter(x -> x).ifPresent(x -> {
                block.add(createLineSeparator());
                block.add(createTextElement("Sign:_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _ ", "CENTER", null, false, 0));
            });
        }
    }

    /**
     * Declines all print the same decline text; approved types are split into debit and credit
     * wording by their upper-cased label.
     */
    private static String getAccountMessage(String transactionType, String responseCode) {
        // First check if transaction was declined
        if (!PaymentUtil.isPaymentSuccessful(responseCode)) {
            return "DECLINED- Tran not Permitted";
        }
        
        // Determine account message based on transaction type
        switch (transactionType.toUpperCase()) {
            case "SALE":
            case "SALE-TIP":
            case "PRE-AUTH":
            case "AUTH-COMPL":
            case "PAYMENT":
                // Sale type transactions debit the cardholder
                return "PLEASE DEBIT MY ACCOUNT";
                
            case "VOID-SALE":
            case "VOID-SALE TIP":
            case "VOID-PREAUTH":
            case "VOID-COMPLETION":
            case "REFUND":
                // Void and refund transactions credit the cardholder
                return "PLEASE CREDIT MY ACCOUNT";
                
            default:
                // Default to debit
                return "PLEASE DEBIT MY ACCOUNT";
        }
    }
    
    private static List<Map<String, Object>> createAdditionalInfoBlock() {
        return new ArrayList<>();
    }
    
    /**
     * Adds a single {"emv": "local"} marker when field 55 unpacks and contains at least one of
     * tags 84, 95, 9B, 9F27 or 9F26. The tag values collected below only decide whether the marker
     * is added; they are not written to the receipt.
     */
    private static List<Map<String, Object>> createEmvBlock(ISOMsg request) {
        List<Map<String, Object>> block = new ArrayList<>();

        try {
            byte[] emvData = null;
            boolean usingRealData = false;
            
            // Always try to get real EMV data from field 55
            if (request.hasField(55)) {
                emvData = request.getBytes(55);
                usingRealData = true;
                logger.log("Field 55 found - parsing actual EMV data");
            } else {
                logger.log("Field 55 not present - ");

                // No field 55 means an empty block, so the receipt simply has no EMV element.
                return block;
            }
            
            // Parse EMV data using TLVMsg
            TLVList tlvList = new TLVList();
            // Malformed TLV data throws here; the catch below logs it and returns the still-empty
            // block.
            tlvList.unpack(emvData);
            
            // Extract EMV fields
            Map<String, String> emvTags = new HashMap<>();
            
            // Common EMV tags
            TLVMsg aidTag = tlvList.find(0x84); // AID (Application ID)
            if (aidTag != null) {
                // Values are stored as hex strings; a tag that is absent is simply not put in the
                // map.
                emvTags.put("AID", ISOUtil.hexString(aidTag.getValue()));
            }
            
            TLVMsg tvrTag = tlvList.find(0x95); // TVR (Terminal Verification Results)
            if (tvrTag != null) {
                emvTags.put("TVR", ISOUtil.hexString(tvrTag.getValue()));
            }
            
            TLVMsg tsiTag = tlvList.find(0x9B); // TSI (Transaction Status Information)
            if (tsiTag != null) {
                emvTags.put("TSI", ISOUtil.hexString(tsiTag.getValue()));
            }
            
            TLVMsg cidTag = tlvList.find(0x9F27); // CID (Cryptogram Information Data)
            if (cidTag != null) {
                emvTags.put("CID", ISOUtil.hexString(cidTag.getValue()));
            }
            
            TLVMsg acTag = tlvList.find(0x9F26); // AC (Application Cryptogram)
            if (acTag != null) {
                emvTags.put("AC", ISOUtil.hexString(acTag.getValue()));
            }

            // Only add EMV block if we found some EMV tags
            if (!emvTags.isEmpty()) {
                Map<String, Object> emvElement = new HashMap<>();
                emvElement.put("emv", "local"); // no emv field data needs printing.
                block.add(emvElement);

                logger.log("EMV block created with simple marker (using " + (usingRealData ? "real" : "sample") + " data)");
            } else {
                logger.log("No EMV tags found in field 55 data");
            }
            
        } catch (Exception e) {
            logger.log("Error parsing EMV data from field 55: " + e.getMessage());
            logger.exceptionLog(e);
        }

        return block;
    }
    
    /**
     * Footer order is the app version from field 56 JSON, the wrapped rules footer message, the
     * wrapped rules description, then a paper-cut element that is always present.
     */
    private static List<Map<String, Object>> createFooter(ISOMsg request, Map<String, Object> metadata) {
        List<Map<String, Object>> footer = new ArrayList<>();

        // First extract version from field 56
        if (request.hasField(56)) {
            try {
                String field56Json = request.getString(56);
                // A field 56 value that is not JSON, or lacks "Version", is logged and skipped,
                // and the rest of the footer is still built.
                JsonObject json = gson.fromJson(field56Json, JsonObject.class);

                if (json.has("Version")) {
                    String version = json.get("Version").getAsString();
                    // For example, field 56 {"Version":"1.2"} prints "APP VER: V1.2".
                    footer.add(createTextElement("APP VER: V" + version, "CENTER", null, false, 0));
                }
            } catch (Exception e) {
                logger.log("Error parsing field 56 for version: " + e.getMessage());
            }
        }

        // Get footer message and description from rules metadata
        String footerMessage = null;
        String footerDescription = null;

        if (metadata != null) {
            // These casts sit outside any local try, so a non-String value propagates to
            // generateReceipt and the whole receipt becomes null.
            footerMessage = (String) metadata.get("RULES_FOOTER_MESSAGE");
            footerDescription = (String) metadata.get("RULES_FOOTER_DESCRIPTION");
        }

        // Display footer with text wrapping
        if (footerMessage != null && !footerMessage.isEmpty()) {
            // Each wrapped line becomes its own centred text element, so long rules text spans
            // several printed lines of at most 38 characters.
            List<String> wrappedLines = wrapText(footerMessage, MAX_LINE_WIDTH);
            for (String line : wrappedLines) {
                footer.add(createTextElement(line, "CENTER", null, false, 0));
            }
            logger.log("Using footer message from rules: " + footerMessage);
        } else {
            // No default message, leaving empty
            logger.log("Using default footer message");
        }

        // Display footer description with text wrapping
        if (footerDescription != null && !footerDescription.isEmpty()) {
            List<String> wrappedLines = wrapText(footerDescription, MAX_LINE_WIDTH);
            for (String line : wrappedLines) {
                footer.add(createTextElement(line, "CENTER", null, false, 0));
            }
            logger.log("Added footer description from rules: " + footerDescription);
        }

        // Paper cut
        Map<String, Object> paperCut = new HashMap<>();
        paperCut.put("pc", new HashMap<>());
        footer.add(paperCut);

        return footer;
    }
    
    // Helper methods
    
    private static String formatAmount(String isoAmount) {
        // Treats the ISO amount as minor units: "1500" becomes 1500 / 100.0 and prints "15.00";
        // blank or non-numeric input prints "0.00". String.format uses the default locale, which
        // decides the decimal separator.
        if (isoAmount == null || isoAmount.trim().isEmpty()) {
            return "0.00";
        }
        
        try {
            long amount = Long.parseLong(isoAmount.trim());
            double displayAmount = amount / 100.0;
            return String.format("%.2f", displayAmount);
        } catch (NumberFormatException e) {
            logger.log("Error formatting amount: " + isoAmount);
            return "0.00";
        }
    }
    
    /**
     * Classifies the card from the first four digits of field 2 and returns "CARD" when the PAN is
     * missing, shorter than four digits, or matches no prefix rule.
     */
    private static String getCardType(ISOMsg request) {
        String pan = null;
        if (request.hasField(2)) {
            pan = request.getString(2);
        }
        
        if (pan != null && pan.length() >= 4) {
            String panPrefix = pan.substring(0, 4);
            
            // Visa: Starts with 4
            if (panPrefix.startsWith("4")) {
                return "VISA";
            }
            
            // Mastercard: 51-55 or 2221-2720 range  
            int binNumber = 0;
            try {
                binNumber = Integer.parseInt(panPrefix);
            } catch (NumberFormatException e) {
                // Not a number, continue with other checks
            }
            
            // For example, prefix "5412" parses to 5412, which lies in 5100 to 5599.
            if (panPrefix.startsWith("5") && binNumber >= 5100 && binNumber <= 5599) {
                return "MASTERCARD";
            }
            if (panPrefix.startsWith("2") && binNumber >= 2221 && binNumber <= 2720) {
                return "MASTERCARD";
            }
            
            // Amex: 34 or 37
            if (panPrefix.startsWith("34") || panPrefix.startsWith("37")) {
                return "AMEX";
            }
            
            // Rupay: Card numbers start with 60 or 65
            if (panPrefix.startsWith("60") || panPrefix.startsWith("65")) {
                return "RUPAY";
            }
            
            // Discover: any other card starting with 6
            if (panPrefix.startsWith("6")) {
                return "DISCOVER";
            }
        }
        
        return "CARD";
    }
    
    /**
     * Looks up the scheme by the first 10 hex characters of the AID, which is the 5-byte
     * registered provider part; an unlisted or shorter value returns null.
     */
    private static String getSchemeFromAID(String aid) {
        if (aid == null || aid.isEmpty()) {
            return null;
        }
        
        // AID (Application Identifier) mapping to card schemes
        Map<String, String> aidMap = Map.of(
            "A000000003", "VISA",
            "A000000004", "MASTERCARD",
            "A000000025", "AMEX",
            "A000000524", "RUPAY",
            "A000000152", "DISCOVER",
            "A000000065", "JCB",
            "A000000333", "CUP",
            "A000000912", "Jaywan"
        );
        
        // Match on the first 10 characters of the AID
        String upperAid = aid.toUpperCase();
        // For example, "a0000000031010" becomes "A0000000031010" and then "A000000003", which maps
        // to VISA.
        if (upperAid.length() > 10) {
            upperAid = upperAid.substring(0, 10);
        }
        
        return aidMap.get(upperAid);
    }
    
    /**
     * Tries the EMV AID first, then the field 2 PAN prefix, then the PAN part of track 2, and
     * returns "UNKNOWN" when none gives a scheme.
     */
    private static String getCardScheme(ISOMsg request) {
        try {
            // First try to get scheme from EMV AID (highest priority)
            if (request.hasField(55)) {
                try {
                    byte[] emvData = request.getBytes(55);
                    TLVList tlvList = new TLVList();
                    tlvList.unpack(emvData);

                    // Extract AID (tag 0x84)
                    TLVMsg aidTag = tlvList.find(0x84);
                    if (aidTag != null) {
                        String aid = ISOUtil.hexString(aidTag.getValue());
                        String scheme = getSchemeFromAID(aid);
                        if (scheme != null) {
                            logger.log("Card scheme detected from AID: " + scheme);
                            return scheme;
                        }
                    }
                } catch (Exception e) {
                    logger.log("Error parsing EMV AID for scheme detection: " + e.getMessage());
                }
            }
            
            // Second priority: PAN from field 2
            if (request.hasField(2)) {
                // getCardType returns "CARD" for no match, which is the signal to move on to track
                // 2.
                String scheme = getCardType(request); // Use existing PAN-based detection
                if (!"CARD".equals(scheme)) { // If we got a specific scheme
                    logger.log("Card scheme detected from PAN (Field 2): " + scheme);
                    return scheme;
                }
            }
            
            // Third priority: Track 2 data
            if (request.hasField(35)) {
                try {
                    String track2 = request.getString(35);
                    if (track2.contains("=")) {
                        // Track 2 keeps the PAN before the "=" separator; data without "=" is
                        // skipped.
                        String pan = track2.substring(0, track2.indexOf("="));
                        if (pan.length() >= 4) {
                            String panPrefix = pan.substring(0, 4);
                            
                            // Use same logic as getCardType
                            int binNumber = Integer.parseInt(panPrefix);
                            
                            if (panPrefix.startsWith("4")) {
                                logger.log("Card scheme detected from Track 2: VISA");
                                return "VISA";
                            }
                            if ((panPrefix.startsWith("5") && binNumber >= 5100 && binNumber <= 5599) ||
                                (panPrefix.startsWith("2") && binNumber >= 2221 && binNumber <= 2720)) {
                                logger.log("Card scheme detected from Track 2: MASTERCARD");
                                return "MASTERCARD";
                            }
                            if (panPrefix.startsWith("34") || panPrefix.startsWith("37")) {
                                logger.log("Card scheme detected from Track 2: AMEX");
                                return "AMEX";
                            }
                            // The track 2 path has no general "6" rule, so a prefix starting with
                            // 6 other than 60 or 65 ends up as "UNKNOWN".
                            if (panPrefix.startsWith("60") || panPrefix.startsWith("65")) {
                                logger.log("Card scheme detected from Track 2: RUPAY");
                                return "RUPAY";
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log("Error parsing Track 2 for scheme detection: " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            logger.log("Error in getCardScheme: " + e.getMessage());
        }
        
        logger.log("Card scheme detection failed, using default: CARD");
        return "UNKNOWN";
    }
    
    /**
     * Reads 9F34 (CVM Results) in preference to 9F6C (CTQ). Missing field 55, a parse error, or
     * neither tag present all give "sign required" with no message. Through interpretCtqResult the
     * result can also be null.
     */
    private static CvmResult getCvmResultByEmvBlock(ISOMsg request) {
        try {
            // Try to get EMV data from field 55
            if (request.hasField(55)) {
                try {
                    byte[] emvData = request.getBytes(55);
                    TLVList tlvList = new TLVList();
                    tlvList.unpack(emvData);

                    // Extract CVM and CTQ TLV from the unpacked TLV list.
                    TLVMsg cvmTlv = tlvList.find(0x9F34);
                    TLVMsg ctqTlv = tlvList.find(0x9F6C);
                    CvmResult cvmResult = null;

                    if(cvmTlv != null) {
                        // interpretCvmResult reads index 2, so a 9F34 value shorter than three
                        // bytes throws, which the catch turns into the sign-required default.
                        cvmResult = interpretCvmResult(cvmTlv.getValue());
                    } else if(ctqTlv != null) {
                        // fall back to the card transaction qualifiers
                        cvmResult = interpretCtqResult(ctqTlv.getValue());
                    } else {
                        cvmResult = new CvmResult(true, null);
                    }

                    return cvmResult;
                } catch (Exception e) {
                    logger.log("Error parsing EMV AID for scheme detection: " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            logger.log("Error in getCardScheme: " + e.getMessage());
        }
        
        logger.log("Card scheme detection failed, using default: CARD");
        return new CvmResult(true, null);
    }

    /**
     * Maps the CVM Results (9F34) to a receipt message. The method is taken from the
     * lower six bits of byte 1; a result byte (byte 3) of 00 or 02 is treated as success.
     * Anything else yields a signature line without a message.
     * @param cvmResult cvm result.
     * @return cvm result with sign flag and message.
     */
    static CvmResult interpretCvmResult(byte[] cvmResult) {
        final byte EMV_CVM_FAIL = 0x00;
        final byte EMV_CVM_SUCCESS = 0x02;
        final byte mask = 0x3F;
        byte cvmMethod = (byte) (cvmResult[0] & mask);
        // For example, bytes 42 03 02: 0x42 & 0x3F gives method 0x02 and result byte 0x02 counts
        // as success, so the receipt shows "PIN VERIFIED" with no signature line. The mask drops
        // the top two bits of byte 1.
        boolean isSuccess = cvmResult[2] == EMV_CVM_FAIL || cvmResult[2] == EMV_CVM_SUCCESS;

        if(isSuccess) {
            return switch (cvmMethod) {
                case 0x01 -> new CvmResult(false, "OFFLINE PLAIN PIN VERIFIED");
                case 0x02 -> new CvmResult(false, "PIN VERIFIED");
                case 0x03, 0x05 -> new CvmResult(true, "PIN AND SIGN VERIFIED");
                case 0x04 -> new CvmResult(false, "OFFLINE ENC PIN VERIFIED");
                case 0x1E -> new CvmResult(true, "SIGNATURE REQUIRED");
                case 0x1F -> new CvmResult(false, "NO CVM REQUIRED");
                case 0x3F -> new CvmResult(false, "NO CVM VERIFIED");
                default -> new CvmResult(true, null);
            };
        } else {
            return new CvmResult(true, null);
        }
    }

    /**
     * CTQ 9F6C
     * <ul>
     *     <li>byte 1, b8 -> PIN verified</li>
     *     <li>byte 1, b7 -> Signature (paper) required</li>
     *     <li>byte 2, b8 -> Authenticated by device (CDCVM)</li>
     * </ul>
     * @param ctqResult result.
     * @return cvm result, or null if none of these bits is set.
     */
    static CvmResult interpretCtqResult(byte[] ctqResult) {
        // The checks run in order, so a PIN bit wins over a signature bit: a first byte of 0xC0
        // gives "PIN VERIFIED" only. Byte 2 is read only when neither bit of byte 1 is set.
        if((ctqResult[0] & 0x80) > 0) {
            return new CvmResult(false, "PIN VERIFIED");
        } else if((ctqResult[0] & 0x40) > 0) {
            return new CvmResult(true, "SIGNATURE REQUIRED");
        } else if((ctqResult[1] & 0x80) > 0) {
            return new CvmResult(false, "AUTHENTICATED BY DEVICE / CDCVM VERIFIED");
        }

        return null;
    }

    /**
     * Immutable pair built by the CVM interpreters: sign asks for a separator and signature line,
     * and a null message prints no verification text.
     */
    public static class CvmResult {
        private final boolean sign;
        private final String message;

        public CvmResult(boolean sign, String message) {
            this.sign = sign;
            this.message = message;
        }

        public boolean isSign() {
            return sign;
        }

        public String getMessage() {
            return message;
        }
    }
    
    /**
     * Prefers field 2 and otherwise takes the PAN from track 2. The masked PAN keeps the last four
     * digits and replaces each earlier digit with "*", so a 16-digit PAN gives 12 stars and 4
     * digits. A missing or shorter PAN, or any error, prints a fixed 12 stars.
     */
    private static String getMaskedPAN(ISOMsg request) {
        try {
            String pan = null;
            
            // Try to get PAN from field 2
            if (request.hasField(2)) {
                pan = request.getString(2);
            } else if (request.hasField(35)) {
                // Try to extract from Track 2
                String track2 = request.getString(35);
                if (track2.contains("=")) {
                    pan = track2.substring(0, track2.indexOf("="));
                }
            }
            
            if (pan == null || pan.length() < 4) {
                return "************";
            }
            
            // Get last 4 digits
            String lastFour = pan.substring(pan.length() - 4);
            
            // Create mask for remaining digits
            String mask = "*".repeat(pan.length() - 4);
            
            return mask + lastFour;
            
        } catch (Exception e) {
            logger.log("Error getting masked PAN: " + e.getMessage());
            return "************";
        }
    }
    
    private static String getEntryMode(ISOMsg request) {
        try {
            // Get point of service entry mode (Field 22)
            if (!request.hasField(22)) {
                // A missing field 22, a value shorter than two characters, an unlisted code and
                // any exception all print "CONTACT ENTRY".
                return "CONTACT ENTRY"; // Default
            }
            
            String posEntryMode = request.getString(22);
            if (posEntryMode == null || posEntryMode.length() < 2) {
                return "CONTACT ENTRY"; // Default
            }
            
            // The entry mode is in the first 2 digits
            String entryMode = posEntryMode.substring(0, 2);
            
            // Map common entry modes
            return switch (entryMode) {
                case "01" -> "MANUAL";
                case "02" -> "MAGNETIC STRIPE"; // Full track data
                case "05" -> "CHIP"; // Integrated circuit card (EMV)
                case "07" -> "CONTACTLESS"; // Proximity chip
                case "80" -> "FALLBACK"; // Chip to magnetic stripe fallback
                case "90" -> "MAGNETIC STRIPE"; // Full track data
                default -> "CONTACT ENTRY"; // Default for any other code
            };
            
        } catch (Exception e) {
            logger.log("Error getting entry mode: " + e.getMessage());
            return "CONTACT ENTRY"; // Default fallback
        }
    }
    
    /**
     * Returns name and address, or just the name; an address without a name, or null metadata,
     * gets the three-line fallback. Its "" entry prints nothing, because wrapText returns no lines
     * for empty text.
     */
    private static String[] getMerchantInfo(Map<String, Object> metadata) {
        // Extract merchant info from rules metadata
        if (metadata != null) {
            String merchantName = (String) metadata.get("RULES_HEADER_MERCHANT_NAME");
            String merchantAddress = (String) metadata.get("RULES_HEADER_MERCHANT_ADDRESS");
            
            // If rules don't have the data, only use what's available
            if (merchantName != null && merchantAddress != null) {
                return new String[] { merchantName, merchantAddress };
            } else if (merchantName != null) {
                return new String[] { merchantName };
            }
        }
        
        // Return minimal info if no rules data is available
        return new String[] { "Merchant", "", " Dubai" };
    }
    
    /**
     * Field 13 carries only MMdd, so the year comes from the current clock: field 13 "0315" with
     * field 12 "143005" gives "15/03/" plus the current year and "14:30:05". Short fields,
     * non-digits, or an impossible date such as month 13 all fall back to the current date and
     * time.
     */
    private static String[] getTransactionDateTimeSplit(ISOMsg response) {
        try {
            int year = java.time.LocalDateTime.now().getYear();
            
            // Get month and day (MMdd) from field 13
            String field13 = response.getString(13);
            // Get time (hhmmss) from field 12
            String field12 = response.getString(12);
            
            if (field13 == null || field13.length() < 4 || field12 == null || field12.length() < 6) {
                // Use current date/time if ISO fields are invalid.
                java.time.LocalDateTime now = java.time.LocalDateTime.now();
                String date = now.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                String time = now.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
                return new String[] { date, time };
            }
            
            // Parse month and day
            int month = Integer.parseInt(field13.substring(0, 2));
            int day = Integer.parseInt(field13.substring(2, 4));
            
            // Parse time
            int hour = Integer.parseInt(field12.substring(0, 2));
            int minute = Integer.parseInt(field12.substring(2, 4));
            int second = Integer.parseInt(field12.substring(4, 6));
            
            java.time.LocalDateTime transactionDateTime = java.time.LocalDateTime.of(
                year, month, day, hour, minute, second
            );
            
            String date = transactionDateTime.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            String time = transactionDateTime.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
            
            return new String[] { date, time };
            
        } catch (Exception e) {
            logger.log("Error parsing transaction date/time split: " + e.getMessage());
            // Return current date/time as fallback
            java.time.LocalDateTime now = java.time.LocalDateTime.now();
            String date = now.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            String time = now.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
            return new String[] { date, time };
        }
    }
    
    /**
     * Builds {"lg": {"url": ...}}. A rules logo path is appended directly to the cached base URL
     * with no separator added; a missing or empty path, or an empty combined result, uses the
     * built-in default URL.
     */
    private static Map<String, Object> createLogoElement(Map<String, Object> metadata) {
        Map<String, Object> element = new HashMap<>();
        Map<String, Object> logoProps = new HashMap<>();
        
        String logoUrl = null;
        
        // Try to get logo URL from metadata (rules)
        if (metadata != null) {
            String logoPath = (String) metadata.get("RULES_HEADER_LOGO");
            if (logoPath != null && !logoPath.isEmpty()) {
                // Construct full URL from base URL and logo path
                String baseUrl = getLogoBaseUrl();
                logoUrl = baseUrl + logoPath;
                logger.log("Using logo URL from rules: " + logoUrl);
            }
        }
        
        // Use default logo if not found in rules
        if (logoUrl == null || logoUrl.isEmpty()) {
            logoUrl = "https://logos.example/uploads/merchant_logos/474/logo.jpeg";
            logger.log("Using default logo URL: " + logoUrl);
        }
        
        logoProps.put("url", logoUrl);
        element.put("lg", logoProps);
        return element;
    }
    
    private static String getResponseDescription(String responseCode) {
        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // code; unlisted codes give "UNKNOWN".
        return switch (responseCode) {
            case "00" -> "APPROVED";
            case "01" -> "REFER TO CARD ISSUER";
            case "02" -> "REFER TO CARD ISSUER SPECIAL";
            case "03" -> "INVALID MERCHANT";
            case "04" -> "PICK UP CARD";
            case "05" -> "DO NOT HONOR";
            case "06" -> "ERROR";
            case "07" -> "PICK UP CARD SPECIAL";
            case "10" -> "APPROVED FOR PARTIAL AMOUNT";
            case "11" -> "APPROVED VIP";
            case "12" -> "INVALID TRANSACTION";
            case "13" -> "INVALID AMOUNT";
            case "14" -> "INVALID CARD NUMBER";
            case "15" -> "NO SUCH ISSUER";
            case "30" -> "FORMAT ERROR";
            case "41" -> "LOST CARD";
            case "43" -> "STOLEN CARD";
            case "51" -> "INSUFFICIENT FUNDS";
            case "54" -> "EXPIRED CARD";
            case "55" -> "INCORRECT PIN";
            case "57" -> "TRANSACTION NOT PERMITTED";
            case "58" -> "TRANSACTION NOT PERMITTED";
            case "61" -> "EXCEEDS WITHDRAWAL LIMIT";
            case "62" -> "RESTRICTED CARD";
            case "65" -> "EXCEEDS WITHDRAWAL FREQUENCY";
            case "75" -> "ALLOWABLE PIN TRIES EXCEEDED";
            case "76" -> "INVALID PRODUCT CODES";
            case "77" -> "RECONCILE ERROR";
            case "78" -> "TRACE# NOT FOUND";
            case "80" -> "DATE ERROR";
            case "82" -> "CVV VERIFICATION ERROR";
            case "84" -> "INVALID AUTHORIZATION LIFE CYCLE";
            case "86" -> "ATM MALFUNCTION";
            case "88" -> "CRYPTOGRAPHIC ERROR";
            case "89" -> "AUTHENTICATION ERROR";
            case "91" -> "ISSUER OR SWITCH INOPERATIVE";
            case "92" -> "ROUTING ERROR";
            case "93" -> "VIOLATION OF LAW";
            case "94" -> "DUPLICATE TRANSACTION";
            case "96" -> "SYSTEM MALFUNCTION";
            default -> "UNKNOWN";
        };
    }
}
