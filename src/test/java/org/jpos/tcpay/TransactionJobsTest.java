package org.jpos.tcpay;

import static stubs.PosTerminal.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.acquirer.ysp.YspRequestManager;
import org.jpos.tcpay.data_element.AdditionalData;
import org.junit.jupiter.api.Test;

class TransactionJobsTest extends SwitchTestSupport {

    private static String voidData(String stan) {
        return "47={\"origMti\":\"0200\",\"origTrace\":\"" + stan + "\",\"origDate\":\"20261217\",\"origTime\":\"120000\"}";
    }

    /** A temp row left two minutes ago for BANKT001 by POS00001. */
    private static void leaveTempRow() throws Exception {
        sql("INSERT INTO pos_temp_transaction (id, status, s_txn_type, s_tid, s_mid, s_tid_stan, b_tid, b_mid, acquirer_id,"
                + " b_tid_stan, b_tid_date, b_tid_time, mti, proc_code, total_amount, created_dateTime)"
                + " VALUES (900001, 'ACTIVE', 'SALE', 'POS00001', 'POSMERCHANT0002', '000123', 'BANKT001', 'BANKMID00000001', 1,"
                + " '000123', '20261217', '120000', '0200', '000000', 100.00, NOW() - INTERVAL 2 MINUTE)");
    }

    /**
     * A TLS front on port for the acquirer host on hostPort: it asks for the client's certificate
     * and writes each reply back in two segments.
     */
    private static SSLServerSocket tlsFront(SSLContext tls, int port, int hostPort) throws Exception {
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port);
        server.setNeedClientAuth(true);
        Thread relay = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept(); Socket host = new Socket("127.0.0.1", hostPort)) {
                    byte[] buffer = new byte[4096];
                    host.getOutputStream().write(buffer, 0, client.getInputStream().read(buffer));
                    int n = host.getInputStream().read(buffer);
                    client.getOutputStream().write(buffer, 0, n / 2);
                    client.getOutputStream().flush();
                    Thread.sleep(100);
                    client.getOutputStream().write(buffer, n / 2, n - n / 2);
                } catch (Exception e) {
                    // a refused handshake or a closed front
                }
            }
        });
        relay.setDaemon(true);
        relay.start();
        return server;
    }

    @Test
    void yspSaleNumbersStanAndBatchAndAddsBankDataForNewDevices() throws Exception {
        ISOMsg sale = financial("0200", "000000", "POS00002", "000000010000", nextStan());
        sale.set(56, "{\"Model\":\"A920\",\"Version\":\"3.8.1\"}");
        ISOMsg response = send(sale);
        assertEquals("00", response.getString(39));
        assertTrue(response.getString(60).contains("\"BankResponseMessage\":\"Approved\""), response.getString(60));
        assertNotNull(query("SELECT current_stan FROM acquirer_terminal_stan WHERE acquirer_terminal_id = 2"));
        assertNotNull(query("SELECT current_batch FROM acquirer_terminal_batch WHERE acquirer_terminal_id = 2"));
        // Field 90 of a void or reversal: MTI, STAN, date, time and two 11-digit institution codes
        assertEquals("02000000011217120000" + "0".repeat(22),
                new YspRequestManager().getField90(new AdditionalData("0200", "000001", "20261217", "120000", null)));
    }

    @Test
    void fiservSaleWithBcdLengthIsApproved() throws Exception {
        assertEquals("00", sale("POS00003", "000000010000", nextStan()).getString(39));
    }

    @Test
    void salesOverMutualTlsWithRepliesInSegmentsAreApproved() throws Exception {
        Path store = Paths.get("target/tls.jks");
        Files.deleteIfExists(store);
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "tcpay", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
                "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        try (SSLServerSocket simulator = tlsFront(tls, 19116, 19101); SSLServerSocket fiserv = tlsFront(tls, 19118, 19103)) {
            assertEquals("00", sale("POS00010", "000000010000", nextStan()).getString(39));
            assertEquals("00", sale("POS00011", "000000010000", nextStan()).getString(39));
        }
    }

    @Test
    void refundPreauthCompletionAndBalanceInquiry() throws Exception {
        assertEquals("00", send(financial("0200", "200000", "POS00001", "000000001000", nextStan())).getString(39));
        ISOMsg preauth = send(financial("0100", "300000", "POS00001", "000000005000", nextStan()));
        assertEquals("0110", preauth.getMTI());
        assertEquals("00", preauth.getString(39));
        ISOMsg completion = send(financial("0220", "000000", "POS00001", "000000005000", nextStan()));
        assertEquals("0230", completion.getMTI());
        assertEquals("00", completion.getString(39));
        assertEquals("00", send(financial("0200", "310000", "POS00001", "000000000000", nextStan())).getString(39));
        assertEquals("4", query("SELECT COUNT(*) FROM pos_transaction"));
    }

    @Test
    void voidFindsTheOriginalAndAnswers12WithoutOne() throws Exception {
        String stan = nextStan();
        assertEquals("00", sale("POS00001", "000000010000", stan).getString(39));
        ISOMsg voidSale = financial("0200", "020000", "POS00001", "000000010000", nextStan());
        voidSale.set(47, voidData(stan).substring(3));
        assertEquals("00", send(voidSale).getString(39));
        voidSale.set(11, nextStan());
        voidSale.set(47, voidData("999999").substring(3));
        assertEquals("12", send(voidSale).getString(39));

        String order = "{\"outOrderNo\":\"ORD-" + stan + "\"}";
        ISOMsg orderSale = financial("0200", "000000", "POS00001", "000000010000", nextStan());
        orderSale.set(47, order);
        assertEquals("00", send(orderSale).getString(39));
        ISOMsg otherTerminal = financial("0200", "020000", "POS00005", "000000010000", nextStan());
        otherTerminal.set(47, order);
        assertEquals("12", send(otherTerminal).getString(39));
        voidSale.set(11, nextStan());
        voidSale.set(47, order);
        assertEquals("00", send(voidSale).getString(39));
    }

    @Test
    void posReversalOfAnApprovedSaleIsSentToTheHost() throws Exception {
        String stan = nextStan();
        assertEquals("00", sale("POS00001", "000000010000", stan).getString(39));
        ISOMsg reversal = send(financial("0400", "000000", "POS00001", "000000010000", stan));
        assertEquals("0410", reversal.getMTI());
        assertEquals("00", reversal.getString(39));
        assertEquals("COMPLETED", query("SELECT reversal_status FROM pos_transaction_reversal"));
        assertEquals("00", query("SELECT reversal_response_code FROM pos_transaction_reversal"));
    }

    @Test
    void networkManagementSettlementAndBatchUpload() throws Exception {
        ISOMsg echo = send(request("0800", "11=" + nextStan(), "7=1217120000", "41=POS00002", "42=POSMERCHANT0002"));
        assertEquals("0810", echo.getMTI());
        assertEquals("00", echo.getString(39));
        assertEquals("00", send(request("0800", "3=990000", "11=" + nextStan(), "41=POS00001")).getString(39));
        assertEquals("0510", send(request("0500", "3=920000", "11=" + nextStan(), "41=POS00001", "42=POSMERCHANT0002")).getMTI());
        assertEquals("00", send(financial("0320", "000000", "POS00001", "000000010000", nextStan())).getString(39));
    }

    @Test
    void refusals() throws Exception {
        assertEquals("76", sale("", "000000010000", nextStan()).getString(39));
        assertEquals("76", sale("POS00008", "000000010000", nextStan()).getString(39));
        assertEquals("76", sale("POS00009", "000000010000", nextStan()).getString(39));
        assertEquals("77", sale("POS00004", "000000010000", nextStan()).getString(39));
        sql("INSERT INTO acquirer_terminal_state (acquirer_terminal_id, is_busy) VALUES (1, 1)");
        assertEquals("81", sale("POS00001", "000000010000", nextStan()).getString(39));
        leaveTempRow();
        assertEquals("81", send(request("0800", "3=990000", "11=" + nextStan(), "41=POS00001")).getString(39));
        assertEquals("1", query("SELECT COUNT(*) FROM pos_temp_transaction"));
    }

    @Test
    void lostConnectionRecordsAReversalThatIsResentWhenTheHostIsBack() throws Exception {
        String stan = nextStan();
        assertEquals("83", sale("POS00006", "000000010000", stan).getString(39));
        assertEquals("1", query("SELECT COUNT(*) FROM pos_transaction_reversal WHERE s_tid_stan = '" + stan + "'"));
        assertNotNull(query("SELECT original_encrypted_pan FROM pos_transaction_reversal"));
        assertEquals("80", sale("POS00006", "000000010000", nextStan()).getString(39));
        stubs.AcquirerHost host = new stubs.AcquirerHost(19105, "HEX", false, true, 500000, false);
        try {
            assertEquals("00", sale("POS00006", "000000010000", nextStan()).getString(39));
            assertEquals("COMPLETED", query("SELECT reversal_status FROM pos_transaction_reversal WHERE s_tid_stan = '" + stan + "'"));
            assertEquals("0", query("SELECT COUNT(*) FROM pos_temp_transaction"));
        } finally {
            host.close();
        }
    }

    @Test
    void yspTimeoutSavesAndSendsTheReversalOfTheSameAmount() throws Exception {
        String stan = nextStan();
        yspHost.ignoreNext(1);
        assertEquals("83", sale("POS00002", "000000010000", stan).getString(39));
        String where = " FROM pos_transaction_reversal WHERE s_tid_stan = '" + stan + "'";
        assertEquals(6, query("SELECT original_batch_no" + where).length());
        assertEquals("COMPLETED", query("SELECT reversal_status" + where));
        assertEquals("00", query("SELECT reversal_response_code" + where));
    }

    @Test
    void aTempRowLeftForTheBankTerminalIsReversedOnTheNextRequest() throws Exception {
        leaveTempRow();
        assertEquals("00", sale("POS00001", "000000010000", nextStan()).getString(39));
        assertEquals("COMPLETED", query("SELECT reversal_status FROM pos_transaction_reversal WHERE original_temp_txn_id = 900001"));
        assertEquals("0", query("SELECT COUNT(*) FROM pos_temp_transaction"));
    }
}
