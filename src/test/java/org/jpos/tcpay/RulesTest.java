/*
 * Tests how the rules engine check shapes sale outcomes. An allowed sale from POS00005 returns a
 * receipt in field 63, and a plain sale from POS00001 returns none. A POS00005 sale over the
 * merchant's rules limit is declined with 96 but still carries a receipt. With the engine stopped,
 * sales still go through. An HTTP 500 from the engine makes EvaluateRules refuse in CLOSED fail
 * mode.
 */
package org.jpos.tcpay;

import static stubs.PosTerminal.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;

import org.jpos.core.SimpleConfiguration;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;
import org.jpos.transaction.TransactionParticipant;
import org.jpos.transaction.participant.EvaluateRules;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.RulesEngine;

/** POS00005's merchant POSMERCHANT0001 has a rules limit of 10000.00 and receipts on. */
class RulesTest extends SwitchTestSupport {

    /**
     * Unlike financial, this sends terminal POS00005 with merchant POSMERCHANT0001 and chip data
     * in field 55, using a fresh STAN each call.
     */
    private ISOMsg receiptSale(String amount) throws Exception {
        return send(request("0200", "2=4111111111111111", "3=000000", "4=" + amount, "11=" + nextStan(),
                "12=120000", "13=1217", "14=2912", "22=051", "41=POS00005", "42=POSMERCHANT0001", "49=458",
                "55=9F2608AABBCCDDEEFF00118407A0000000031010"));
    }

    @Test
    void allowedSaleCarriesTheReceipt() throws Exception {
        ISOMsg response = receiptSale("000000010000");
        assertEquals("00", response.getString(39));
        String receipt = response.getString(63);
        assertTrue(receipt.contains("Demo Store") && receipt.contains("1 Main Street"), receipt);
        // maskCardNumber keeps the first six and last four digits, so the check accepts either
        // part of the card number appearing on the receipt.
        assertTrue(receipt.contains("411111") || receipt.contains("1111"), receipt);
        // 000000010000 is 100.00 in minor units.
        assertTrue(receipt.contains("100.00") && receipt.contains("APPROVAL CODE"), receipt);
    }

    @Test
    void saleWithoutModelNameHasNoReceipt() throws Exception {
        ISOMsg response = sale("POS00001", "000000010000", nextStan());
        assertEquals("00", response.getString(39));
        assertFalse(response.hasField(63));
    }

    @Test
    void declinedSaleAnswersTheFailedMessageWithTheDeclinedReceipt() throws Exception {
        // 20000.00 exceeds the 10000.00 rules limit. The reply is still a 0210 with code 96 and a
        // receipt, and nothing reaches pos_transaction.
        ISOMsg response = receiptSale("000002000000");
        assertEquals("0210", response.getMTI());
        assertEquals("96", response.getString(39));
        assertTrue(response.getString(63).contains("Demo Store"));
        assertEquals("0", query("SELECT COUNT(*) FROM pos_transaction"));
    }

    @Test
    void unreachableEngineFailsOpen() throws Exception {
        // A new engine on the same port and rules file is started in finally, so later tests find
        // it running even if the assertion fails.
        rulesEngine.stop();
        try {
            assertEquals("00", sale("POS00001", "000000010000", nextStan()).getString(39));
        } finally {
            rulesEngine = new RulesEngine(8090, "cfg/rules.properties");
        }
    }

    @Test
    void serverErrorWithABodyDeclinesInClosedMode() throws Exception {
        // Binding port 0 picks a free port; this server answers every path with status 500 and a
        // JSON body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"internal\"}".getBytes();
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            SimpleConfiguration cfg = new SimpleConfiguration();
            cfg.put("endpoint", "http://localhost:" + failing.getAddress().getPort() + "/rules/evaluate");
            cfg.put("fail-mode", "CLOSED");
            EvaluateRules rules = new EvaluateRules();
            rules.setConfiguration(cfg);
            Context ctx = new Context();
            ctx.put(ContextConstants.REQUEST.toString(), financial("0200", "000000", "POS00001", "000000010000", nextStan()));
            // A prepare result without the PREPARED bit means the participant refused the
            // transaction. The context must then carry PROVIDER_UNAVAILABLE as the rules code.
            assertEquals(0, rules.prepare(1, ctx) & TransactionParticipant.PREPARED);
            assertEquals("PROVIDER_UNAVAILABLE", ctx.getString(EvaluateRules.RULES_CODE));
        } finally {
            failing.stop(0);
        }
    }
}
