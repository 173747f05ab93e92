/*
 * Calls public entry points directly rather than through the socket: the router's handleRequestOld
 * path, both forms of MySqlManager.insertTransaction, key generation in CryptoServiceImpl, and
 * ReversalConfig loading and validation. Each test checks the returned objects or the database
 * rows. It depends on the shared fixture and the per-test table cleanup from SwitchTestSupport.
 */
package org.jpos.tcpay;

import static stubs.PosTerminal.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.config.ReversalConfig;
import org.jpos.tcpay.service.CryptoServiceImpl;
import org.jpos.util.MySqlManager;
import org.junit.jupiter.api.Test;

class PublicCallsTest extends SwitchTestSupport {

    @Test
    void handleRequestOldRunsTheTransactionManagerPath() throws Exception {
        TransactionRouter router = new TransactionRouter();
        String stan = nextStan();
        // 6000.00 is over the host limit, so this path must also answer 0210 with 51, record a
        // failed row and leave pos_temp_transaction empty.
        ISOMsg response = router.handleRequestOld(financial("0200", "000000", "POS00001", "000000600000", stan));
        assertEquals("0210", response.getMTI());
        assertEquals("51", response.getString(39));
        assertEquals("1", query("SELECT COUNT(*) FROM pos_failed_transaction WHERE s_tid_stan = '" + stan + "'"));
        assertEquals("0", query("SELECT COUNT(*) FROM pos_temp_transaction"));

        // The approved sale and the 0400 reversal share one STAN. The single
        // pos_transaction_reversal row is expected to reach COMPLETED.
        stan = nextStan();
        assertEquals("00", router.handleRequestOld(financial("0200", "000000", "POS00001", "000000010000", stan)).getString(39));
        ISOMsg reversal = router.handleRequestOld(financial("0400", "000000", "POS00001", "000000010000", stan));
        assertEquals("0410", reversal.getMTI());
        assertEquals("00", reversal.getString(39));
        assertEquals("COMPLETED", query("SELECT reversal_status FROM pos_transaction_reversal"));
    }

    @Test
    void insertTransactionWritesARowThroughEitherConnection() throws Exception {
        // clearTransactions does not empty this table, so it is cleared here to make the count
        // exact. One insert uses the caller's connection and the other uses the method's own,
        // which gives the expected count of 2.
        sql("DELETE FROM transaction");
        ISOMsg request = financial("0200", "000000", "POS00001", "000000010000", "000777");
        ISOMsg response = request("0210", "37=123456789012", "38=AB1234", "39=00");
        try (Connection c = connect()) {
            MySqlManager.insertTransaction(c, request, response);
        }
        MySqlManager.insertTransaction(request, response);
        assertEquals("2", query("SELECT COUNT(*) FROM transaction WHERE stan = '000777' AND amount = '000000010000'"
                + " AND terminal_id = 'POS00001' AND auth_code = 'AB1234' AND response_code = '00'"));
    }

    @Test
    void cryptoServiceGeneratesAFreshKeyEachTime() {
        CryptoServiceImpl crypto = new CryptoServiceImpl();
        String key = crypto.generateKey();
        // Each generated key must be 48 characters, and two calls in a row must give different
        // keys.
        assertEquals(48, key.length());
        assertNotEquals(key, crypto.generateKey());
    }

    @Test
    void reversalConfigDefaultsLoadsValidatesAndPrints() {
        ReversalConfig config = new ReversalConfig();
        // These are the defaults before anything is loaded: a 45-second stale threshold and 3
        // retry attempts.
        assertEquals(45, config.getStaleTransactionThresholdSeconds());
        assertEquals(3, config.getMaxRetryAttempts());
        // The file raises the attempts to 5. The classpath resource of the same name sets the
        // threshold to 90. A resource that is not there throws RuntimeException.
        config.loadFromFile("src/test/resources/reversal.properties");
        assertEquals(5, config.getMaxRetryAttempts());
        ReversalConfig fromResource = new ReversalConfig();
        fromResource.loadFromResource("reversal.properties");
        assertEquals(90, fromResource.getStaleTransactionThresholdSeconds());
        assertThrows(RuntimeException.class, () -> fromResource.loadFromResource("missing.properties"));
        config.validate();
        assertTrue(config.toString().contains("reversal.retry.max.attempts = 5"));
        // Eleven attempts must fail validation. The rate threshold of 1.5 must also fail on its
        // own once attempts are back at 3, so each rule is checked in isolation.
        config.setMaxRetryAttempts(11);
        assertThrows(IllegalArgumentException.class, config::validate);
        config.setProperty("monitoring.max.reversal.rate.threshold", "1.5");
        config.setMaxRetryAttempts(3);
        assertThrows(IllegalArgumentException.class, config::validate);
    }
}
