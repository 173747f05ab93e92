/*
 * Shared base for the integration tests. The first @BeforeAll in the JVM empties the listed
 * tables, loads the fixture rows, starts the stub acquirer hosts and the rules engine, then starts
 * the switch on a free port. Later test classes find paymentSwitch already set and skip that
 * setup. Before each test only the transaction, reversal and terminal-state tables are cleared, so
 * the fixture stays. The helpers open JDBC connections, run statements and single-value queries,
 * make STANs, build financial requests and send them to the switch through the stub POS terminal.
 */
package org.jpos.tcpay;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.jpos.iso.ISOMsg;
import org.jpos.tcpay.db.HibernateUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import stubs.AcquirerHost;
import stubs.PosTerminal;
import stubs.RulesEngine;

/**
 * Starts, once per test run, the switch in-process with the acquirer hosts (Simulator 19101 HEX,
 * YSP 19102 HEX with address, Fiserv 19103 BCD, all with a TPDU and a limit of 5000.00) and the
 * rules engine (cfg/rules.properties), on MariaDB. POS00001/2/3 sit on Simulator/YSP/Fiserv,
 * POS00005 on a Simulator terminal of merchant POSMERCHANT0001 (receipts on), POS00004 on an
 * acquirer with no translator, POS00006 on a Simulator acquirer whose host (19105) is down,
 * POS00009 has no acquirer terminal, and POS00010/11 sit on a Simulator/Fiserv acquirer reached over
 * TLS (19116/19118) with the client key and trust store target/tls.jks.
 */
public abstract class SwitchTestSupport {
    /**
     * Static, so every test class in the JVM shares one switch; a non-null value marks the
     * one-time setup as done.
     */
    protected static PaymentSwitch paymentSwitch;
    /**
     * Kept in a field so a test can stop the engine and put a new one here, as RulesTest does.
     */
    protected static RulesEngine rulesEngine;
    protected static AcquirerHost yspHost;
    /**
     * Explicit ids let later rows refer to earlier ones, so parents are inserted before the rows
     * that point at them. Acquirer 4 is named Unknown, no host is started for acquirer 5's port
     * 19105, acquirers 6 and 7 use TLS with target/tls.jks, and terminal 9 has no join row.
     */
    private static final String[] FIXTURE = {
        "INSERT INTO acquirer (id, name, nii, acquirer_institution_code) VALUES (1, 'Simulator', '001', '458'), (2, 'YSP', '002', '458'), (3, 'Fiserv', '003', '458'), (4, 'Unknown', '004', '458'), (5, 'Simulator', '005', '458'), (6, 'Simulator', '006', '458'), (7, 'Fiserv', '007', '458')",
        "INSERT INTO acquirer_connection (id, acquirer_id, ip_address, port, is_ssl, tpdu, length_mode) VALUES (1, 1, '127.0.0.1', 19101, 0, '6000010000', 'HEX'), (2, 2, '127.0.0.1', 19102, 0, '6000020000', 'HEX'), (3, 3, '127.0.0.1', 19103, 0, '6000030000', 'BCD'), (4, 4, '127.0.0.1', 19104, 0, '6000040000', 'HEX'), (5, 5, '127.0.0.1', 19105, 0, '6000050000', 'HEX')",
        "INSERT INTO acquirer_connection (id, acquirer_id, ip_address, port, is_ssl, tpdu, length_mode, keystore_path, keystore_password, truststore_path, truststore_password)"
                + " VALUES (6, 6, '127.0.0.1', 19116, 1, '6000060000', 'HEX', 'target/tls.jks', 'changeit', 'target/tls.jks', 'changeit'),"
                + " (7, 7, '127.0.0.1', 19118, 1, '6000070000', 'BCD', 'target/tls.jks', 'changeit', 'target/tls.jks', 'changeit')",
        "INSERT INTO acquirer_merchant (id, merchantid, mcc) VALUES (1, 'BANKMID00000001', '5411'), (2, 'BANKMID00000002', '5411'), (3, 'BANKMID00000003', '5411'), (4, 'BANKMID00000004', '5411'), (5, 'BANKMID00000005', '5411'), (6, 'BANKMID00000006', '5411'), (7, 'BANKMID00000007', '5411'), (8, 'BANKMID00000008', '5411')",
        "INSERT INTO acquirer_terminal (id, acquirer_id, terminalid, acquirer_merchant_id) VALUES (1, 1, 'BANKT001', 1), (2, 2, 'BANKT002', 2), (3, 3, 'BANKT003', 3), (4, 4, 'BANKT004', 4), (5, 1, 'BANKT005', 5), (6, 5, 'BANKT006', 6), (7, 6, 'BANKT007', 7), (8, 7, 'BANKT008', 8)",
        "INSERT INTO pos_merchant (id, merchantid) VALUES (1, 'POSMERCHANT0001'), (2, 'POSMERCHANT0002')",
        "INSERT INTO pos_terminal (id, terminalid, serial_number, pos_merchant_id) VALUES (1, 'POS00001', 'SN1', 2), (2, 'POS00002', 'SN2', 2), (3, 'POS00003', 'SN3', 2), (4, 'POS00004', 'SN4', 2), (5, 'POS00005', 'SN5', 1), (6, 'POS00006', 'SN6', 2), (9, 'POS00009', 'SN9', 2), (10, 'POS00010', 'SN10', 2), (11, 'POS00011', 'SN11', 2)",
        "INSERT INTO pos_terminal_acquirer_terminal (pos_terminal_id, acquirer_terminal_id) VALUES (1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (6, 6), (10, 7), (11, 8)",
        "INSERT INTO acquirer_response (acquirer_name, response_code, response_message) VALUES ('YSP', '00', 'Approved')",
    };
    /**
     * The order deletes each child table before the table it refers to, such as the join table
     * before pos_terminal and acquirer_terminal before acquirer_merchant and acquirer.
     */
    private static final String[] TABLES = {"pos_terminal_acquirer_terminal", "pos_terminal", "pos_merchant",
        "acquirer_terminal_stan", "acquirer_terminal_batch", "acquirer_terminal_state", "acquirer_terminal",
        "acquirer_merchant", "acquirer_connection", "acquirer", "acquirer_response", "pos_temp_transaction",
        "pos_transaction", "pos_failed_transaction", "pos_transaction_reversal", "pos_terminal_data", "transaction"};
    /**
     * Seeded from the clock modulo 900000, so separate runs start from different STANs; for
     * example, a clock of 1000000 ms starts at 100000.
     */
    private static int stan = (int) (System.currentTimeMillis() % 900000);

    @BeforeAll
    static void startSwitch() throws Exception {
        // @BeforeAll fires for every test class, and this guard keeps the setup to once per JVM.
        if (paymentSwitch != null) {
            return;
        }
        // This must come before the deletes below, which run against these tables.
        HibernateUtil.getEmf(); // creates the entity tables
        for (String table : TABLES) {
            sql("DELETE FROM " + table);
        }
        for (String insert : FIXTURE) {
            sql(insert);
        }
        // Each host listens on the port of its acquirer_connection row with the same length mode,
        // and 500000 is the 5000.00 limit in minor units.
        new AcquirerHost(19101, "HEX", false, true, 500000, false);
        yspHost = new AcquirerHost(19102, "HEX", true, true, 500000, false);
        new AcquirerHost(19103, "BCD", false, true, 500000, false);
        rulesEngine = new RulesEngine(8090, "cfg/rules.properties");
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("cfg/application.properties")) {
            props.load(in);
        }
        // Replaces the configured port with 0 so the switch binds any free port; tests reach it
        // through getPort.
        props.setProperty("switch.port", "0");
        paymentSwitch = new PaymentSwitch();
        paymentSwitch.start(props);
    }

    @BeforeEach
    void clearTransactions() throws Exception {
        for (String table : new String[] {"pos_temp_transaction", "pos_transaction", "pos_failed_transaction",
                "pos_transaction_reversal", "acquirer_terminal_state"}) {
            sql("DELETE FROM " + table);
        }
    }

    protected static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/tcpay", "test", "test");
    }

    protected static void sql(String statement) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.executeUpdate(statement);
        }
    }

    protected static String query(String select) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(select)) {
            // Returns the first column of the first row as text, or null when there are no rows; a
            // COUNT(*) comes back as, for example, "1".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    protected static String nextStan() {
        // Increments, then wraps to six digits: 999999 becomes 1000000 % 1000000 = 0, formatted as
        // "000000".
        return String.format("%06d", ++stan % 1000000);
    }

    protected static ISOMsg send(ISOMsg request) throws Exception {
        return PosTerminal.send("localhost", paymentSwitch.getPort(), request);
    }

    /** A SALE of the given amount (minor units) from the POS terminal, with a valid card. */
    protected static ISOMsg sale(String tid, String amount, String stan) throws Exception {
        // Processing code 000000 is used for the sale.
        return send(financial("0200", "000000", tid, amount, stan));
    }

    protected static ISOMsg financial(String mti, String processingCode, String tid, String amount, String stan) throws Exception {
        // Fills ISO 8583 fields: PAN, processing code, amount, STAN, local time and date, expiry,
        // entry mode, terminal id, merchant id and currency. The merchant is always
        // POSMERCHANT0002, whatever the terminal id.
        return PosTerminal.request(mti, "2=4111111111111111", "3=" + processingCode, "4=" + amount, "11=" + stan, "12=120000",
                "13=1217", "14=2912", "22=051", "41=" + tid, "42=POSMERCHANT0002", "49=458");
    }
}
