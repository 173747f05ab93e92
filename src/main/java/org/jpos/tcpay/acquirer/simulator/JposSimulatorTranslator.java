/*
 * Does the same request and response mapping as the Fiserv translator, with one difference.
 * fromMessage skips the metadata and receipt step when the request's processing code is one of the
 * three in UPI_PROCS. The class also holds a pair of helpers that rewrite receipt JSON with
 * shorter keys: compressReceipt parses and serialises the text, and compressJson walks the tree
 * recursively.
 */
package org.jpos.tcpay.acquirer.simulator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.ISO87BPackager;
import org.jpos.tcpay.acquirer.JposAcquirerTranslator;
import org.jpos.tcpay.model.IsoAcquirerTerminal;
import org.jpos.util.AppLogger;

public class JposSimulatorTranslator implements JposAcquirerTranslator {
    private AppLogger logger = new AppLogger();

    int[] SUPPORTED_FIELDS = new int[]{2, 3, 4, 5, 9, 11, 12, 13, 14, 22, 23, 24, 25,
            35, 37, 38, 39, 41, 42, 44, 49, 54, 55, 60, 62,
            63};
    private final List<String> UPI_PROCS = Arrays.asList("990009","990008","990001");

    @Override
    public ISOMsg toMessage(ISOMsg isoMsg, IsoAcquirerTerminal isoAcquirerTerminal, Map<String, Object> metadata) {

        try {
            ISOMsg acqRequest = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
            acqRequest.setPackager(new ISO87BPackager());
            // When PAN (field 2) and expiry (field 14) are both present, track 2 data (field 35)
            // is removed from the outgoing copy.
            if (acqRequest.hasField(2) && acqRequest.hasField(14)) {
                acqRequest.unset(35);
            }

            acqRequest.setMTI(isoMsg.getMTI());
            acqRequest.setDirection(ISOMsg.OUTGOING);

            // Only the exact code "000001" is rewritten; a missing field 3 compares as null and is
            // left alone.
            if ("000001".equals(isoMsg.getString(3))) {
                acqRequest.set(3, "000000");
            }

            acqRequest.set(41, isoAcquirerTerminal.getTid());
            acqRequest.set(42, isoAcquirerTerminal.getMid());
            // A request without field 62 sends its STAN (field 11) in that field instead.
            if (!acqRequest.hasField(62)) {
                acqRequest.set(62, isoMsg.getString(11));
            }

            return acqRequest;
        } catch (ISOException e) {
            logger.exceptionLog(e);
            return null;
        }
    }

    /**
     * Returns the compact JSON text, or the input unchanged if parsing or writing throws. For
     * example, {"text":"A","bold":true} becomes {"txt":"A","b":true}.
     */
    private String compressReceipt(String receipt) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(receipt);

            Map<String, String> keyMapping = new HashMap<>();
            keyMapping.put("lineFeed", "lf");
            keyMapping.put("value", "va");
            keyMapping.put("text", "txt");
            keyMapping.put("font-size", "fs");
            keyMapping.put("align", "al");
            keyMapping.put("bold", "b");
            keyMapping.put("logo-space", "ls");
            keyMapping.put("paper-cut", "pc");
            keyMapping.put("field", "fld");
            keyMapping.put("label", "lb");
            keyMapping.put("logo", "lg");


            JsonNode compressedNode = compressJson(rootNode, keyMapping);
            return objectMapper.writeValueAsString(compressedNode);
        } catch (Exception e) {
            logger.exceptionLog(e);
            return receipt;
        }
    }

    /**
     * Rebuilds objects with each key passed through keyMapping, keeping unmapped keys, and
     * rebuilds arrays element by element. It recurses into every value and returns scalars as the
     * same node.
     */
    private JsonNode compressJson(JsonNode node, Map<String, String> keyMapping) {
        if (node.isObject()) {
            ObjectNode objectNode = (ObjectNode) node;
            ObjectNode compressedNode = objectNode.objectNode();

            objectNode.fields().forEachRemaining(entry -> {
                // If an object holds both a long key and its short form, such as "bold" and "b",
                // both end up as "b". The field that comes later in iteration order overwrites the
                // earlier one.
                String compressedKey = keyMapping.getOrDefault(entry.getKey(), entry.getKey());
                compressedNode.set(compressedKey, compressJson(entry.getValue(), keyMapping));
            });

            return compressedNode;
        } else if (node.isArray()) {
            ArrayNode arrayNode = (ArrayNode) node;
            ArrayNode compressedArray = arrayNode.arrayNode();
            arrayNode.forEach(element -> compressedArray.add(compressJson(element, keyMapping)));
            return compressedArray;
        }
        return node;
    }

    @Override
    public ISOMsg fromMessage(ISOMsg isoMsg, final ISOMsg jposRequest, final ISOMsg acquirerRequest, final Map<String, Object> metadata) throws ISOException {
        ISOMsg jposResponse = (ISOMsg) isoMsg.clone(SUPPORTED_FIELDS);
        jposResponse.setPackager(new ISO87BPackager());

        // A null field 3 matches none of the codes, so such requests still get a receipt. For the
        // listed codes updateCloudReceipt is not called, so field 63 keeps whatever the acquirer
        // reply carried.
        if (!UPI_PROCS.stream().anyMatch(x -> x.equals(jposRequest.getString(3)))) {
            if (metadata != null && isoMsg != null) {
                metadata.put("BankTerminalId", isoMsg.getString(41));
                metadata.put("BankMerchantId", isoMsg.getString(42));
            }
            updateCloudReceipt(jposResponse, jposRequest, acquirerRequest, metadata);
        }

        // Terminal ID, merchant ID and field 24 are copied back from the terminal's request,
        // replacing the acquirer's values.
        jposResponse.set(41, jposRequest.getString(41));
        jposResponse.set(42, jposRequest.getString(42));
        jposResponse.set(24, jposRequest.getString(24));

        jposResponse.setMTI(jposRequest.getMTI());
        jposResponse.setResponseMTI();

        byte[] srcHeader = jposRequest.getHeader();
        if (Objects.nonNull(srcHeader)) {
            // Expects a header of at least five bytes, since a shorter one makes arraycopy throw.
            // Byte 0 is kept and bytes 1-2 are exchanged with bytes 3-4.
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
