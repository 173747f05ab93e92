package org.jpos.tcpay.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Objects;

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

	/**
	 * Reads one reply into buffer and returns the bytes read. A reply may come in several TCP
	 * segments, so reading goes on until the frame that the 2-byte length header counts (HEX or
	 * BCD) is whole; with no length header the first read is taken as the reply.
	 */
	default int readFrame(InputStream in, byte[] buffer, LengthMode lengthMode) throws IOException {
		int readLength = in.read(buffer);
		if (readLength < 2 || Objects.isNull(getLengthByte(0, lengthMode))) {
			return readLength;
		}
		int frameEnd = Math.min(buffer.length, 2 + Integer.parseInt(String.format("%02X%02X", buffer[0], buffer[1]),
				LengthMode.HEX.equals(lengthMode) ? 16 : 10));
		while (readLength < frameEnd) {
			int n = in.read(buffer, readLength, frameEnd - readLength);
			if (n < 0) {
				break;
			}
			readLength += n;
		}
		return readLength;
	}
}
