package org.jpos.tcpay.connection;

import java.net.SocketTimeoutException;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.tcpay.acquirer.LengthMode;
import org.jpos.tcpay.db.entity.AcquirerConnection;

/**
 * Acquirer Channel Interface
 * 
 * Defines the contract for acquirer-specific communication handlers.
 */
public interface AcquirerChannel {
	
	/**
	 * Sends a request to the acquirer and returns its response.
	 * @param msg ISOMsg
	 * @param acquirerConnection AcquirerConnection
	 * @return the response message
	 */
	public ISOMsg transceive(ISOMsg msg, AcquirerConnection acquirerConnection) throws SocketTimeoutException;
	
	/**
	 * HEX gives two big-endian bytes, so only 0..65535 fit; for example, 300 becomes 0x01 0x2C.
	 * Any other mode, or null, returns null and means no length header.
	 */
	default byte[] getLengthByte(int length, LengthMode  lengthMode) {
		if (LengthMode.HEX.equals(lengthMode)) {
			byte[] lengthByte = new byte[2];
			lengthByte[0] = (byte) (length / 256);
			lengthByte[1] = (byte) (length % 256);
			return lengthByte;
		} else if (LengthMode.BCD.equals(lengthMode)) {
			// Pads to four digits before BCD packing, so 123 becomes "0123" and then 0x01 0x23.
			String pktLength = "";
			if (length < 10) {
				pktLength = "000" + length;
			} else if (length < 100) {
				pktLength = "00" + length;
			} else if (length < 1000) {
				pktLength = "0" + length;
			} else {
				pktLength = "" + length;
			}
			return ISOUtil.str2bcd(pktLength, true);
		}
		return null;
	}
	
}
