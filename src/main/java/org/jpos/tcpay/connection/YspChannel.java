/*
 * Exchanges ISO 8583 messages with an acquirer over a plain or TLS socket that stays open between
 * calls. Each request is framed with a length prefix, the two ADR bytes and an optional TPDU.
 * transceive connects through getSocket only when no open socket is held; sendReceive then frames
 * and writes the request, reads one reply frame and unpacks it using ISO87BPackager. sendReceive
 * closes the socket after a timeout or any other socket or I/O error, so the next transceive
 * reconnects. A timeout is passed to the caller as SocketTimeoutException, while other failures
 * are logged and yield null.
 */
package org.jpos.tcpay.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.packager.ISO87BPackager;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.util.AppLogger;
import org.jpos.util.ByteUtil;
import org.jpos.util.LogEvent;
import org.jpos.util.StringParsingUtil;

public class YspChannel implements AcquirerChannel {

	/**
	 * The connection reused across transceive calls; closeSocket sets it back to null.
	 */
	Socket acqSocket = null;
	private AppLogger appLogger = new AppLogger();
	/**
	 * Written after the length prefix of every request and counted in its length value.
	 */
	byte ADR[] = {(byte)0x30,(byte)0x22};

	@Override
	public ISOMsg transceive(ISOMsg req, AcquirerConnection acquirerConnection) throws SocketTimeoutException {
		LogEvent evt = new LogEvent("transceive");
		ISOMsg response = new ISOMsg();
		response.setPackager(new ISO87BPackager());
		try {

			// TODO (to be decided)  check the connection every time is required or not 

			if (Objects.isNull(acqSocket) || acqSocket.isClosed()) {

				closeSocket();
				acqSocket = getSocket(acquirerConnection);
			}

			// A non-zero status (-1 for a short reply, 1 for a socket error, 2 for an I/O error, 3
			// for an ISO error) returns null.
			int ret = sendReceive(req, response, acquirerConnection);

			if (ret == 0) {
				evt.addMessage("sendReceive ret = "+ret);
				return response;
			}else {
				evt.addMessage("YSP Transceive Failed "+ret);
				return null;
			}

		} catch(SocketTimeoutException ste) {
			throw ste;
		} catch (Exception e) {
			evt.addMessage("Exception : "+ e.getMessage());
			evt.addMessage(e);
			response = null;
		} finally {
			appLogger.log(evt);
		}
		return response;
	}

	private void closeSocket() {

		if (Objects.isNull(acqSocket)) {
			acqSocket = null;
			return;
		}
		try {
			acqSocket.close();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			acqSocket = null;
			appLogger.log("YSPChannel", "Socket closed");
		}
	}

	private Socket getSocket( AcquirerConnection acquirerConnection) throws Exception {

		if(acquirerConnection.isSsl()) {

			appLogger.log("SSL Connection");

			// Step 1: Load KeyStore and TrustStore
			KeyStore keyStore = null;
			KeyManager[] keyManagers = null;
			// Without a key store path the key managers stay null, and SSLContext.init then uses
			// JSSE's default key manager.
			if (!StringUtils.isEmpty(acquirerConnection.getKeyStorePath())) {
				keyStore = KeyStore.getInstance("JKS");
				try (InputStream in = Files.newInputStream(Paths.get(acquirerConnection.getKeyStorePath()))) {
					keyStore.load(in, acquirerConnection.getKeyStorePassword().toCharArray());
				}
				// The key store holds the client certificate that the acquirer may ask for.
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, acquirerConnection.getKeyStorePassword().toCharArray());
				keyManagers = kmf.getKeyManagers();
			}

			KeyStore trustStore = null;
			if (!StringUtils.isEmpty(acquirerConnection.getTrustStorePath())) {
				trustStore = KeyStore.getInstance("JKS");
				try (InputStream in = Files.newInputStream(Paths.get(acquirerConnection.getTrustStorePath()))) {
					trustStore.load(in, acquirerConnection.getTrustStorePassword().toCharArray());
				}
			}

			// Step 2: Initialize TrustManager
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null trust store makes the factory use the JDK's default trusted certificates.
			tmf.init(trustStore);			

			// Step 3: Create and configure SSLContext
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());

			// Step 4: Open SSL Socket
			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			SSLSocket socket = (SSLSocket) socketFactory.createSocket(
					acquirerConnection.getIpAddress(), acquirerConnection.getPortNumber());

			// Step 5: Start the TLS handshake
			socket.startHandshake();

			// Socket read timeout
			socket.setSoTimeout(15000);

			// The timeout is set after the handshake, so it applies to later reads only; each read
			// then waits at most 15 seconds.
			acqSocket = socket;

		}else {
			appLogger.log("Plain Connection "+ acquirerConnection.getIpAddress() + ":"+acquirerConnection.getPortNumber());
			acqSocket = new Socket(acquirerConnection.getIpAddress(), acquirerConnection.getPortNumber());
			acqSocket.setSoTimeout(15000);
		}
		return acqSocket;
	}

	public byte[] getPacketToSend(ISOMsg sendIsoMsg, AcquirerConnection acquirerConnection)
			throws ISOException 
	{
		byte[] tpduArray = null;
		if( !StringUtils.isEmpty(acquirerConnection.getTpdu()))
		{
			tpduArray = ISOUtil.str2bcd(ISOUtil.padleft(acquirerConnection.getTpdu(), 10, '0'),true);
			sendIsoMsg.setHeader(tpduArray);		
		}

		// The twelve bytes hold up to five length bytes, two ADR bytes and five TPDU bytes.
		byte[] headerByteArray = new byte[12];

		int headerByteArrayLength = 0;		

		byte[] tempSendArray= sendIsoMsg.pack();
		int tempSendPktLength = tempSendArray.length;

		int packetLength = (Objects.isNull(tpduArray)) ? tempSendPktLength : tempSendPktLength + 5;
		// the 2-byte address is counted in the packet length
		packetLength += 2;

		// With a TPDU, a 100-byte packed message gives a length value of 100 + 5 + 2 = 107.
		byte[] lengthArray = getLengthByte(packetLength, acquirerConnection.getLengthMode());

		if(Objects.nonNull(lengthArray)){
			System.arraycopy(lengthArray,0, headerByteArray, headerByteArrayLength, lengthArray.length);
			headerByteArrayLength += lengthArray.length;
		}
		
		System.arraycopy(ADR,0, headerByteArray, headerByteArrayLength, 2);
		headerByteArrayLength += 2; 

		if(Objects.nonNull(tpduArray))
		{
			System.arraycopy(tpduArray,0, headerByteArray, headerByteArrayLength, tpduArray.length);
			headerByteArrayLength += tpduArray.length;
		}

		// ADR always adds two bytes, so this branch is always taken, and the request starts with
		// the length bytes, then 30 22, then any TPDU.
		if(headerByteArrayLength > 0) {
			byte[] finalHeaderArray = new byte[headerByteArrayLength];
			System.arraycopy(headerByteArray,0, finalHeaderArray, 0,  headerByteArrayLength);
			return ByteUtil.concatenate(finalHeaderArray,tempSendArray);
		}
		return tempSendArray;
	}

	public int sendReceive(ISOMsg sendIsoMsg, ISOMsg receiveIsoMsg, AcquirerConnection acquirerConnection) throws SocketTimeoutException {
		LogEvent evt = new LogEvent("sendReceive");

		LogEvent reqDump = null;
		LogEvent respDump = null;
		boolean isTpdu = !StringUtils.isEmpty(acquirerConnection.getTpdu());

		InputStream socketInputStream = null;
		OutputStream socketOutputStream = null;
		int retVal = -1;

		try {
			byte[] initReceiveByteArray = new byte[4096];
			byte[] tempReceiveByteArray = new byte[4096];

			byte[] sendByteArray = getPacketToSend(sendIsoMsg, acquirerConnection);

			socketOutputStream = acqSocket.getOutputStream();
			socketInputStream = acqSocket.getInputStream();
			
			reqDump = dumpIsoMsg("Send_To_"+ acquirerConnection.getAcquirer().getName(), sendIsoMsg);
			
			evt.addMessage("Send Buffer Length " + sendByteArray.length);

			socketOutputStream.write(sendByteArray);
			socketOutputStream.flush();

			// The reply must fit in 4096 bytes. A silent host raises SocketTimeoutException
			// after 15 seconds.
			int readLength = readFrame(socketInputStream, initReceiveByteArray, acquirerConnection.getLengthMode());

			evt.addMessage("ReadLength " + readLength);

			if(readLength < 2) 
				return -1;
		
			// The reply is read as two length bytes, two ADR bytes at offset 2 and five TPDU bytes
			// at offset 4, followed by the ISO message.
			byte[] adrArray = new byte[2];
			byte[] tpduRecvArray = new byte[5];
		
			System.arraycopy(initReceiveByteArray, 0, tempReceiveByteArray, 0, readLength);

			System.arraycopy(initReceiveByteArray, 2, adrArray, 0, 2);
		
			// The TPDU is copied from offset 4 even when none is configured; in that case it holds
			// the first five ISO message bytes.
			System.arraycopy(initReceiveByteArray, 4, tpduRecvArray, 0, 5);

			// skip length prefix, address and, when configured, the TPDU (hex offsets)
			byte[] receiveByteArray = ISOUtil.hex2byte(StringParsingUtil.hexString(tempReceiveByteArray).substring(isTpdu?18:8,readLength*2));

			// With a TPDU and a readLength of 109, hex digits 18 to 218 are kept, which are bytes
			// 9 to 108, so 100 bytes are unpacked. Without a TPDU the cut starts at byte 4.
			receiveIsoMsg.unpack(receiveByteArray);

			receiveIsoMsg.setDirection(ISOMsg.INCOMING);

			receiveIsoMsg.setHeader(tpduRecvArray);
			respDump = dumpIsoMsg("Recv_From_"+acquirerConnection.getAcquirer().getName(), receiveIsoMsg);

			retVal = 0;
		} 
		catch(SocketTimeoutException e){
			closeSocket();
			evt.addMessage(e.getMessage());
			throw e;			
		}
		catch(SocketException e){
			closeSocket();
			evt.addMessage(e.getMessage());
			retVal =1;
		}catch (IOException e) {
			closeSocket();
			evt.addMessage(e.getMessage());
			retVal = 2;
		} catch (ISOException e) {
			evt.addMessage(e.getMessage());
			retVal = 3;
		}
		finally {			
			
			Optional.ofNullable(reqDump).ifPresent(x -> appLogger.log(x));
			Optional.ofNullable(respDump).ifPresent(x -> appLogger.log(x));
			appLogger.log(evt);
		}
		return retVal;
	}

	private LogEvent dumpIsoMsg(String tag,  ISOMsg msg) {
			LogEvent childEvent = new LogEvent(tag);
			childEvent.addMessage(msg);
			return childEvent;
	}	
	

	/*
	 * HDLC CRC-16: polynomial 0x1021, initial value 0xFFFF, result complemented.
	 * Returns the two low-order bytes of the CRC, high byte first.
	 */
	public byte[] computeHDLCCRC(byte[] data) {
		// The CRC is kept in an int and shifted left without a mask, so bits above 15 pile up but
		// never feed back; only bit 15 is tested, and the final mask keeps the low 16 bits.
		int    crc    = 0xFFFF; // init value is 0xFFFF 
		int  polynomial = 0x1021; 
			// Data bits are taken most significant first, and the polynomial is applied when bit
			// 15 of the CRC differs from the data bit.
			for( byte b : data) {
				for(int i = 0; i < 8; i++) 
				{
					// Read bit i from the byte, moving left to right.
					boolean bit = ((b >> (7 - i) & 1) == 1);
					// See if the high bit is set 
					boolean c15 = ((crc >> 15    & 1) == 1);
							// Shift the CRC one bit. 
					crc <<= 1;
					// If c15 XOR bit, the CRC gets xored with the generator polynomial. 
					if (c15 ^ bit) crc ^= polynomial;
				}
			}   
		// For empty input the loops are skipped, and complementing 0xFFFF gives 0, so the result
		// is 00 00.
		crc ^= 0xFFFF;	
		crc &= 0xFFFF;
		// putInt writes big-endian, so bytes 2 and 3 are the high and low bytes of the 16-bit CRC.
		byte crcBytes[] = ByteBuffer.allocate(4).putInt(crc).array(); 		
		return new byte[] {crcBytes[2],crcBytes[3]};
	}	
}
