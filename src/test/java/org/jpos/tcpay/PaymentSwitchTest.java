/*
 * End-to-end tests that send framed ISO messages to the in-process switch and check the reply and
 * the rows it writes. A sale under the acquirer host limit is approved and recorded in
 * pos_transaction. A sale above the limit is declined with 51 and recorded in
 * pos_failed_transaction. A malformed frame makes the switch drop the connection.
 */
package org.jpos.tcpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;

import org.jpos.iso.ISOMsg;
import org.junit.jupiter.api.Test;

class PaymentSwitchTest extends SwitchTestSupport {

    @Test
    void saleThroughTheSimulatorIsApprovedAndRecorded() throws Exception {
        String stan = nextStan();
        ISOMsg response = sale("POS00001", "000000010000", stan);
        assertEquals("0210", response.getMTI());
        assertEquals("00", response.getString(39));
        assertEquals("1", query("SELECT COUNT(*) FROM pos_transaction WHERE s_tid_stan = '" + stan + "' AND response_code = '00'"));
        assertEquals("0", query("SELECT COUNT(*) FROM pos_temp_transaction"));
    }

    @Test
    void saleAboveTheHostLimitIsDeclinedAndRecordedAsFailed() throws Exception {
        String stan = nextStan();
        // 000000600000 is 6000.00 in minor units, above the stub hosts' 5000.00 limit.
        ISOMsg response = sale("POS00001", "000000600000", stan);
        assertEquals("51", response.getString(39));
        assertEquals("1", query("SELECT COUNT(*) FROM pos_failed_transaction WHERE s_tid_stan = '" + stan + "'"));
        assertEquals("0", query("SELECT COUNT(*) FROM pos_transaction"));
    }

    @Test
    void unreadableFrameClosesTheConnection() throws Exception {
        try (Socket socket = new Socket("localhost", paymentSwitch.getPort())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The length 8 covers the 5 header bytes plus 3 bytes that are too few to unpack as a
            // message. The switch closes the connection without replying, so reading a reply
            // length hits end of stream.
            out.writeShort(8);
            out.write(new byte[] {0x60, 0, 1, 0, 0, 0x02, 0x00, 0x70});
            assertThrows(EOFException.class, () -> new DataInputStream(socket.getInputStream()).readUnsignedShort());
        }
    }
}
