package org.jpos.tcpay;

import static stubs.PosTerminal.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jpos.iso.ISOMsg;
import org.junit.jupiter.api.Test;

class TransactionJobsTest extends SwitchTestSupport {

    private static String voidData(String stan) {
        return "47={\"origMti\":\"0200\",\"origTrace\":\"" + stan + "\",\"origDate\":\"20261217\",\"origTime\":\"120000\"}";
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
    }

    @Test
    void fiservSaleWithBcdLengthIsApproved() throws Exception {
        assertEquals("00", sale("POS00003", "000000010000", nextStan()).getString(39));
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
        assertEquals("96", sale("POS00008", "000000010000", nextStan()).getString(39));
        assertEquals("76", sale("POS00009", "000000010000", nextStan()).getString(39));
        assertEquals("77", sale("POS00004", "000000010000", nextStan()).getString(39));
        sql("INSERT INTO acquirer_terminal_state (acquirer_terminal_id, is_busy) VALUES (1, 1)");
        assertEquals("81", sale("POS00001", "000000010000", nextStan()).getString(39));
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
        sql("INSERT INTO pos_temp_transaction (id, status, s_txn_type, s_tid, s_mid, s_tid_stan, b_tid, b_mid, acquirer_id,"
                + " b_tid_stan, b_tid_date, b_tid_time, mti, proc_code, total_amount, created_dateTime)"
                + " VALUES (900001, 'ACTIVE', 'SALE', 'POS00001', 'POSMERCHANT0002', '000123', 'BANKT001', 'BANKMID00000001', 1,"
                + " '000123', '20261217', '120000', '0200', '000000', 100.00, NOW() - INTERVAL 2 MINUTE)");
        assertEquals("00", sale("POS00001", "000000010000", nextStan()).getString(39));
        assertEquals("COMPLETED", query("SELECT reversal_status FROM pos_transaction_reversal WHERE original_temp_txn_id = 900001"));
        assertEquals("0", query("SELECT COUNT(*) FROM pos_temp_transaction"));
    }
}
