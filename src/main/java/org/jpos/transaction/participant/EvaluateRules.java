package org.jpos.transaction.participant;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.PaymentUtil;
import org.jpos.tcpay.data_element.DeviceDetails;
import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;
import org.jpos.transaction.TransactionParticipant;
import org.jpos.util.Log;

/**
 * Participant that evaluates payment transaction rules via a configurable
 * HTTP endpoint.
 *
 * Builds a JSON request from ISOMsg/Context fields, POSTs it to the configured
 * endpoint, parses the decision response, enriches the Context, and declines the
 * transaction if the service returns DECLINE.
 *
 * Provider unavailability is handled according to the "fail-mode" property:
 * CLOSED declines the transaction, OPEN (the default) allows it.
 *
 * No request caching — every URL/endpoint is called/executed fresh.
 *
 * <pre><![CDATA[
 *
 * <participant class="org.jpos.transaction.participant.EvaluateRules"
 *              logger="Q2"
 *              realm="evaluate-rules">
 *   <property name="endpoint" value="http://rules-service.example:8080/rules/evaluate"/>
 *   <property name="timeout" value="500"/>
 *   <property name="authorization" value="my-api-key"/>
 * </participant>
 *
 * ]]></pre>
 *
 */
public class EvaluateRules extends Log
        implements TransactionParticipant, Configurable {

    /** Rules-related context keys for downstream participants */
    public static final String RULES_SERVICE_REF_ID        = "RULES_SERVICE_REF_ID";
    public static final String RULES_DECISION              = "RULES_DECISION";
    public static final String RULES_CODE                  = "RULES_CODE";
    public static final String RULES_MESSAGE               = "RULES_MESSAGE";
    public static final String RULES_RULE_ID               = "RULES_RULE_ID";
    public static final String RULES_HEADER_MERCHANT_NAME    = "RULES_HEADER_MERCHANT_NAME";
    public static final String RULES_HEADER_MERCHANT_ADDRESS = "RULES_HEADER_MERCHANT_ADDRESS";
    public static final String RULES_HEADER_LOGO             = "RULES_HEADER_LOGO";
    public static final String RULES_FOOTER_DESCRIPTION      = "RULES_FOOTER_DESCRIPTION";
    public static final String RULES_FOOTER_LOGO             = "RULES_FOOTER_LOGO";
    public static final String RULES_FOOTER_MESSAGE          = "RULES_FOOTER_MESSAGE";
    public static final String RULES_RESPONSE_AMOUNT_VALUE   = "RULES_RESPONSE_AMOUNT_VALUE";
    public static final String RULES_RESPONSE_AMOUNT_CURRENCY = "RULES_RESPONSE_AMOUNT_CURRENCY";
    public static final String RULES_PROVIDER_TIME           = "RULES_PROVIDER_TIME";
    public static final String RULES_MODEL_NAME_ENABLED      = "RULES_MODEL_NAME_ENABLED";

    private static final String DECISION_ALLOW   = "ALLOW";
    private static final String DECISION_DECLINE  = "DECLINE";
    private static final String FAIL_MODE_CLOSED = "CLOSED";

    // Configuration fields
    private String endpoint;
    private String authorization;
    private int    timeout;   // read/connect timeout in ms
    private String failMode;  // "OPEN" (default) or "CLOSED"
    private int    maxRetries; // single retry max

    // --- Configurable ---

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        endpoint      = cfg.get("endpoint", null);
        if (endpoint == null || endpoint.isEmpty())
            throw new ConfigurationException("'endpoint' configuration property is required");

        authorization = cfg.get("authorization", null);

        timeout       = cfg.getInt("timeout", 500);  // default 500ms

        failMode      = cfg.get("fail-mode", "OPEN").toUpperCase();
        maxRetries    = Math.min(cfg.getInt("retry", 1), 1); // at most 1 retry
    }

    // --- TransactionParticipant ---

    @Override
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;

        // Generate unique IDs for this transaction
        String requestId = UUID.randomUUID().toString();
        String idempotencyKey = UUID.randomUUID().toString();

        info("[TXN-" + id + "] Starting rules evaluation - RequestId: " + requestId + ", IdempotencyKey: " + idempotencyKey);
        info("[TXN-" + id + "] Target Endpoint: " + endpoint);

        try {
            // Build the JSON request body from ISOMsg + Context
            JsonObject req = buildRequestBody(ctx);
            String requestBody = req.toString();
            info("[TXN-" + id + "] Request Body: " + requestBody);

            // Call the service with retry (headers are generated once, reused for retries)
            String responseBody = callService(requestBody, requestId, idempotencyKey);

            if (responseBody == null) {
                warn("[TXN-" + id + "] No response from rules service at endpoint: " + endpoint);
                return handleProviderUnavailable(ctx, "No response from rules service");
            }

            info("[TXN-" + id + "] Response Body: " + responseBody);

            // Parse response and enrich context
            return processResponse(ctx, responseBody);

        } catch (ProviderUnavailableException e) {
            error("[TXN-" + id + "] Provider unavailable: " + e.getMessage());
            return handleProviderUnavailable(ctx, e.getMessage());
        } catch (Exception e) {
            error("[TXN-" + id + "] Rules service error", e);
            return handleProviderUnavailable(ctx, "Rules service error: " + e.getMessage());
        }
    }

    // --- Build Request ---

    /**
     * Build the JSON request body from ISOMsg and Context.
     * Fields normalized: mid/tid trimmed, bin as leading 6 characters of pan.
     */
    protected JsonObject buildRequestBody(Context ctx) {
        ISOMsg m = ctx.get(ContextConstants.REQUEST.toString());

        JsonObject req = new JsonObject();

        // merchant_id and terminal_id — from context, else iso42/iso41, trimmed
        String mid = ctx.getString(ContextConstants.MID.toString());
        if (mid == null && m != null) {
            mid = m.getString(42);
        }
        req.addProperty("merchant_id", mid != null ? mid.trim() : "");

        String tid = ctx.getString(ContextConstants.TID.toString());
        if (tid == null && m != null) {
            tid = m.getString(41);
        }
        req.addProperty("terminal_id", tid != null ? tid.trim() : "");

        // mti — from the message type indicator
        String mti = null;
        if (m != null) {
            try {
                mti = m.getMTI();
            } catch (ISOException e) {
                // leave blank
            }
        }
        req.addProperty("mti", mti != null ? mti : "");

        // processing_code — from iso3
        String processingCode = null;
        if (m != null && m.hasField(3)) {
            processingCode = m.getString(3);
        }
        req.addProperty("processing_code", processingCode != null ? processingCode : "");

        // bin — first 6 characters of PAN (iso2)
        String bin = "";
        if (m != null && m.hasField(2)) {
            String pan = m.getString(2);
            if (pan != null && !pan.isEmpty()) {
                // Remove any whitespace before extracting BIN
                pan = pan.trim().replaceAll("\\s+", "");
                bin = pan.length() >= 6 ? pan.substring(0, 6) : pan;
            }
        }
        req.addProperty("bin", bin);

        // amount
        JsonObject amount = new JsonObject();
        Object amountObj = ctx.get(ContextConstants.AMOUNT.toString());
        if (amountObj != null) {
            amount.addProperty("value", amountObj.toString());
        } else if (m != null && m.hasField(4)) {
            amount.addProperty("value", m.getString(4));
        } else {
            amount.addProperty("value", "");
        }
        String currency = (m != null && m.hasField(49)) ? m.getString(49) : "";
        amount.addProperty("currency", currency);
        req.add("amount", amount);

        // device_model — from iso56, omitted if not available
        if (m != null && m.hasField(56)) {
            DeviceDetails deviceDetails = PaymentUtil.parseDeviceDetails(m.getString(56));
            if (Objects.nonNull(deviceDetails) && !StringUtils.isEmpty(deviceDetails.getModel())) {
               req.addProperty("device_model", deviceDetails.getModel());
            }
        }

        // transaction — optional object
        if (m != null) {
            JsonObject transaction = new JsonObject();
            boolean hasInfo = false;

            String txnType = getTransactionType(m);
            if (txnType != null) {
                transaction.addProperty("type", txnType);
                hasInfo = true;
            }
            if (m.hasField(11)) {
                transaction.addProperty("stan", m.getString(11));
                hasInfo = true;
            }
            if (m.hasField(37)) {
                transaction.addProperty("rrn", m.getString(37));
                hasInfo = true;
            }

            Object ts = ctx.get(ContextConstants.TRANSACTION_TIMESTAMP.toString());
            if (ts != null) {
                transaction.addProperty("timestamp", ts.toString());
                hasInfo = true;
            }

            if (hasInfo) {
                req.add("transaction", transaction);
            }
        }

        return req;
    }

    // --- HTTP Calling ---

    /**
     * Call the rules service, retrying on timeout at most once.
     *
     * @param requestBody   JSON request body
     * @param requestId     UUID for X-Request-Id header
     * @param idempotencyKey UUID for Idempotency-Key header
     * @return response body as string, or null if no response stream was available
     */
    protected String callService(String requestBody, String requestId, String idempotencyKey) throws Exception {
        SocketTimeoutException lastTimeout = null;

        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                if (attempt > 0) {
                    info("Retrying rules service call (attempt " + (attempt + 1) + " of " + (maxRetries + 1) + ") - RequestId: " + requestId);
                }
                return doPost(requestBody, requestId, idempotencyKey);
            } catch (ProviderUnavailableException e) {
                // Provider returned a 5xx — don't retry, propagate immediately
                error("Provider unavailable, not retrying: " + e.getMessage());
                throw e;
            } catch (SocketTimeoutException e) {
                warn("Timeout on attempt " + (attempt + 1) + ": " + e.getMessage());
                lastTimeout = e;
                // Will retry if maxRetries allows
            }
        }

        throw new ProviderUnavailableException("Rules service timed out after " + (maxRetries + 1) + " attempt(s)", lastTimeout);
    }

    /**
     * Perform the HTTP POST request.
     */
    protected String doPost(String requestBody, String requestId, String idempotencyKey) throws IOException {
        HttpURLConnection conn = null;
        try {
            info("Calling rules endpoint: POST " + endpoint);
            info("Request Headers - X-Request-Id: " + requestId + ", Idempotency-Key: " + idempotencyKey);

            URL url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // X-Request-Id and Idempotency-Key headers
            conn.setRequestProperty("X-Request-Id", requestId);
            conn.setRequestProperty("Idempotency-Key", idempotencyKey);

            if (authorization != null && !authorization.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + authorization);
                info("Authorization header set (Bearer token)");
            }

            // Set Content-Length for POST
            byte[] bodyBytes = requestBody.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(bodyBytes.length);

            info("Sending request body (" + bodyBytes.length + " bytes)");

            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyBytes);
            }

            int statusCode = conn.getResponseCode();
            info("Received HTTP status code: " + statusCode + " from " + endpoint);

            // A server error is a provider failure, whatever body it carries
            if (statusCode >= 500) {
                error("Rules service returned server error: HTTP " + statusCode);
                throw new ProviderUnavailableException("Rules service returned HTTP " + statusCode);
            }

            // Other non-2xx responses are read from the error stream
            InputStream is = (statusCode >= 200 && statusCode < 300) ? conn.getInputStream() : conn.getErrorStream();

            if (is == null) {
                warn("No response stream available for HTTP " + statusCode);
                return null;
            }

            return readStream(is);

        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private String readStream(InputStream is) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    // --- Response Processing ---

    /**
     * Parse the JSON response and enrich the context.
     * Only uses the decision response field, optionally enriches context
     * with response metadata (service_ref_id, code, message, header, footer, amount).
     */
    private int processResponse(Context ctx, String responseBody) {
        try {
            JsonObject response = JsonParser.parseString(responseBody).getAsJsonObject();

            // Extract core response fields
            String serviceRefId = getJsonString(response, "service_ref_id");
            String decision = getJsonString(response, "decision");
            String code = getJsonString(response, "code");
            String message = getJsonString(response, "message");

            info("Rules decision: " + decision + ", code: " + code + ", serviceRefId: " + serviceRefId);

            // Enrich context with response metadata
            if (serviceRefId != null)
                ctx.put(RULES_SERVICE_REF_ID, serviceRefId);
            if (decision != null)
                ctx.put(RULES_DECISION, decision);
            if (code != null)
                ctx.put(RULES_CODE, code);
            if (message != null)
                ctx.put(RULES_MESSAGE, message);

            // Rule object — extract rule_id only
            if (response.has("rule") && !response.get("rule").isJsonNull()) {
                JsonObject rule = response.getAsJsonObject("rule");
                String ruleId = getJsonString(rule, "rule_id");
                if (ruleId != null) {
                    info("Rule triggered: " + ruleId);
                    ctx.put(RULES_RULE_ID, ruleId);
                }
            }

            // Header object — extract merchant details for receipt
            if (response.has("header") && !response.get("header").isJsonNull()) {
                JsonObject header = response.getAsJsonObject("header");
                String merchantName = getJsonString(header, "merchant_name");
                String merchantAddress = getJsonString(header, "merchant_address");
                String headerLogo = getJsonString(header, "logo");

                if (merchantName != null)
                    ctx.put(RULES_HEADER_MERCHANT_NAME, merchantName);
                if (merchantAddress != null)
                    ctx.put(RULES_HEADER_MERCHANT_ADDRESS, merchantAddress);
                if (headerLogo != null)
                    ctx.put(RULES_HEADER_LOGO, headerLogo);
            }

            // Footer object — extract footer details for receipt
            if (response.has("footer") && !response.get("footer").isJsonNull()) {
                JsonObject footer = response.getAsJsonObject("footer");
                String footerDescription = getJsonString(footer, "description");
                String footerLogo = getJsonString(footer, "logo");
                String footerMessage = getJsonString(footer, "message");

                if (footerDescription != null)
                    ctx.put(RULES_FOOTER_DESCRIPTION, footerDescription);
                if (footerLogo != null)
                    ctx.put(RULES_FOOTER_LOGO, footerLogo);
                if (footerMessage != null)
                    ctx.put(RULES_FOOTER_MESSAGE, footerMessage);
            }

            // Amount object — audit amount/currency for traceability
            if (response.has("amount") && !response.get("amount").isJsonNull()) {
                JsonObject respAmount = response.getAsJsonObject("amount");
                String amountValue = getJsonString(respAmount, "value");
                String amountCurrency = getJsonString(respAmount, "currency");

                if (amountValue != null)
                    ctx.put(RULES_RESPONSE_AMOUNT_VALUE, amountValue);
                if (amountCurrency != null)
                    ctx.put(RULES_RESPONSE_AMOUNT_CURRENCY, amountCurrency);
            }

            // Top-level provider_time — audit for traceability
            String providerTime = getJsonString(response, "provider_time");
            if (providerTime != null) {
                ctx.put(RULES_PROVIDER_TIME, providerTime);
            }

            // Top-level model_name — enabled when "true" (case-insensitive)
            String modelName = getJsonString(response, "model_name");
            if (modelName != null) {
                // Convert to boolean and store for downstream participants
                boolean isEnabled = "true".equalsIgnoreCase(modelName.trim());
                ctx.put(RULES_MODEL_NAME_ENABLED, isEnabled);
                info("Model name enabled flag: " + isEnabled + " (from model_name: " + modelName + ")");
            } else {
                // If not provided, default to false
                ctx.put(RULES_MODEL_NAME_ENABLED, false);
                info("Model name not provided in response, defaulting to false (field 63 disabled)");
            }

            // Check decision
            if (DECISION_DECLINE.equalsIgnoreCase(decision)) {
                info("Transaction DECLINED by rules engine");
                return ABORTED | NO_JOIN | READONLY;
            }

            info("Transaction ALLOWED by rules engine (decision: " + decision + ")");
            return PREPARED | NO_JOIN | READONLY;

        } catch (Exception e) {
            error("Failed to parse rules service response", e);
            return handleProviderUnavailable(ctx, "Failed to parse rules service response: " + e.getMessage());
        }
    }

    // --- Fail-Mode Handling ---

    /**
     * Handle provider unavailability based on fail mode.
     * CLOSED mode: decline the transaction.
     * OPEN mode (default): allow the transaction to proceed (logged).
     */
    private int handleProviderUnavailable(Context ctx, String reason) {
        warn("Provider unavailable: " + reason + " | Fail-mode: " + failMode);
        ctx.put(RULES_CODE, "PROVIDER_UNAVAILABLE");
        ctx.put(RULES_MESSAGE, reason);

        if (FAIL_MODE_CLOSED.equals(failMode)) {
            warn("FAIL-CLOSED mode: declining transaction due to provider unavailability");
            ctx.put(RULES_DECISION, DECISION_DECLINE);
            return ABORTED | NO_JOIN | READONLY;
        } else {
            info("FAIL-OPEN mode: allowing transaction despite provider unavailability");
            ctx.put(RULES_DECISION, DECISION_ALLOW);
            return PREPARED | NO_JOIN | READONLY;
        }
    }

    // --- Helpers ---

    /** Derive transaction type from field 3 (processing code) or MTI */
    private static String getTransactionType(ISOMsg m) {
        if (m == null) return "PURCHASE";

        // Try processing code first (00=purchase, 02=void, 20=refund)
        if (m.hasField(3)) {
            String procCode = m.getString(3);
            if (procCode != null && procCode.length() >= 2) {
                String prefix = procCode.substring(0, 2);
                switch (prefix) {
                    case "00": return "PURCHASE";
                    case "20": return "REFUND";
                    case "02": return "VOID";
                }
            }
        }

        // Fall back to MTI
        try {
            String mti = m.getMTI();
            return mtiToType(mti);
        } catch (ISOException e) {
            return "PURCHASE";
        }
    }

    /** Map MTI to a human-readable transaction type */
    private static String mtiToType(String mti) {
        if (mti == null) return "PURCHASE";
        switch (mti.length() >= 4 ? mti.substring(0, 4) : mti) {
            case "0200":
            case "0210": return "PURCHASE";
            case "0220":
            case "0230": return "PURCHASE";   // advice
            case "0400":
            case "0410": return "REVERSAL";
            default:     return "PURCHASE";
        }
    }

    /** Safe JSON string extraction — returns null if key is missing or null */
    private static String getJsonString(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString();
        }
        return null;
    }

    /** Internal exception for provider unavailability */
    static class ProviderUnavailableException extends IOException {
        ProviderUnavailableException(String message) {
            super(message);
        }

        ProviderUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
