/*
 * Sends one ISO 8583 request to an acquirer over a plain or TLS socket and reads back one reply,
 * opening a connection per call. transceive opens the socket through getSocket, shares it with
 * sendReceive through the acqSocket field, and closes it in its finally block whatever the
 * outcome. sendReceive frames the request with getPacketToSend (length prefix, optional TPDU,
 * packed message), reads the reply with the interface's readFrame and strips the same prefix
 * before unpacking. Failures reach callers as null from transceive or as numeric codes from
 * sendReceive, not as exceptions.
 */
package org.jpos.tcpay.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Objects;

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
import org.jpos.util.LogEvent;
import org.jpos.util.StringParsingUtil;

/**
 * Base Channel
 * 
 * Plain or SSL socket channel, used for the simulator acquirer.
 */
public class BaseChannel implements AcquirerChannel {

	 /**
	  * Set by getSocket and reset to null by closeSocket; transceive clears it in its finally
	  * block, so it is left null between transceive calls.
	  */
	 Socket acqSocket  =null;
	 private  AppLogger appLogger = new AppLogger();
	
	@Override
	public ISOMsg transceive(ISOMsg req, AcquirerConnection acquirerConnection) {
		LogEvent evt = new LogEvent("transceive");
		// The reply is decoded with this ISO 8583:1987 binary packager, because sendReceive
		// unpacks into this object.
		ISOMsg response = new ISOMsg();
    	response.setPackager(new ISO87BPackager());

		try {
			// Because the finally block below always clears the socket, each transceive call in
			// practice opens a new connection here.
			if (Objects.isNull(acqSocket) || !acqSocket.isConnected()) {
				closeSocket();
				acqSocket = getSocket(acquirerConnection);
			}
			int ret = sendReceive(req, response, acquirerConnection);
			// Any non-zero code from sendReceive (-1 short read, 1 socket, 2 I/O, 3 ISO error) is
			// reported only through the log and a null result.
			if (ret == 0) {
				return response;
			}else {
				evt.addMessage("Simulator Transceive Failed "+ret);
				return null;
			}
		}catch(Exception e) {
			evt.addMessage("Exception : "+e.getMessage());
			evt.addMessage(e);
			return null;
		}finally {
			closeSocket();
			appLogger.log(evt);

		}

	}

	/**
	 * Always leaves acqSocket null; a failure while closing is printed and otherwise ignored.
	 */
	private void closeSocket() {
		if (Objects.isNull(acqSocket)) {
			acqSocket = null;
			return;
		}
		try {
			acqSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			acqSocket = null;
		}
	}

	private Socket getSocket(AcquirerConnection acquirerConnection) throws Exception {

		if (acquirerConnection.isSsl()) {
			appLogger.log("SSL Connection");

			KeyStore keyStore = null;
			KeyManager[] keyManagers = null;
			// A client key store is loaded only when a path is set; otherwise keyManagers stays
			// null and no client certificate is offered.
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
			// With no trust store path, trustStore stays null and tmf.init(null) falls back to the
			// JVM's default trusted certificates.
			if (!StringUtils.isEmpty(acquirerConnection.getTrustStorePath())) {
				trustStore = KeyStore.getInstance("JKS");
				try (InputStream in = Files.newInputStream(Paths.get(acquirerConnection.getTrustStorePath()))) {
					trustStore.load(in, acquirerConnection.getTrustStorePassword().toCharArray());
				}
			}

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext sslContext  = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());
			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			SSLSocket socket = (SSLSocket) socketFactory.createSocket(acquirerConnection.getIpAddress(), acquirerConnection.getPortNumber());
			// Forcing the handshake here makes certificate or protocol failures surface from
			// getSocket rather than on the first write.
			socket.startHandshake();

			acqSocket = socket;

		} else {
			appLogger.log("Plain Connection");
			acqSocket = new Socket(acquirerConnection.getIpAddress(), acquirerConnection.getPortNumber());
		}
		
		return acqSocket;
	}

	/**
	 * Method get Packet to send as per Acquirer Connection
	 * 
	 * @param sendIsoMsg
	 * @param acquirerConnection
	 * @return the length header, TPDU and packed message as one array
	 * @throws ISOException 
	 */
	public byte[] getPacketToSend(ISOMsg sendIsoMsg, AcquirerConnection acquirerConnection) throws ISOException  {
		byte[] tpduArray = null;
		// The TPDU is left-padded to 10 digits and BCD-packed into 5 bytes, so "6000010000"
		// becomes 60 00 01 00 00.
		if (!StringUtils.isEmpty(acquirerConnection.getTpdu())) {
			tpduArray = ISOUtil.str2bcd(ISOUtil.padleft(acquirerConnection.getTpdu(), 10, '0'), true);
			sendIsoMsg.setHeader(tpduArray);
		}

		// Room for the 2-byte length and the 5-byte TPDU, at most 7 bytes used.
		byte[] headerByteArray = new byte[10];
		int headerByteArrayLength = 0;
		byte[] tempSendArray = sendIsoMsg.pack();
		int tempSendPktLength = tempSendArray.length;

		// The length counts the TPDU and packed message but not itself: a 100-byte message with a
		// TPDU gives 105, sent as 00 69 in HEX mode or 01 05 in BCD mode.
		int packetLength =  (Objects.isNull(tpduArray)?tempSendPktLength:tempSendPktLength+5);
		byte[] lengthArray = getLengthByte(packetLength, acquirerConnection.getLengthMode());

		// A length mode other than HEX or BCD makes getLengthByte return null, so no length prefix
		// is written.
		if (Objects.nonNull(lengthArray)) {
			System.arraycopy(lengthArray, 0, headerByteArray, headerByteArrayLength, lengthArray.length);
			headerByteArrayLength = headerByteArrayLength + lengthArray.length;
		}

		if (Objects.nonNull(tpduArray)) {
			System.arraycopy(tpduArray, 0, headerByteArray, headerByteArrayLength, tpduArray.length);
			headerByteArrayLength = headerByteArrayLength + tpduArray.length;
		}

		if (headerByteArrayLength > 0) {
			byte[] sendByteArray = new byte[headerByteArrayLength + tempSendPktLength];
			System.arraycopy(headerByteArray, 0, sendByteArray, 0, headerByteArrayLength);
			System.arraycopy(tempSendArray, 0, sendByteArray, headerByteArrayLength, tempSendPktLength);
			return sendByteArray;

		} else {
			return tempSendArray;
		}

	}

	/**
	 * Method sendReceive.
	 * @param sendIsoMsg
	 * @param receiveIsoMsg
	 * @param acquirerConnection
	 * @return 0 on success, a non-zero error code otherwise
	 */
	public int sendReceive(ISOMsg sendIsoMsg, ISOMsg receiveIsoMsg, AcquirerConnection acquirerConnection) {

		LogEvent evt = new LogEvent("sendReceive");
		LogEvent reqDump = null;
		LogEvent respDump = null;
		boolean isTpdu = !StringUtils.isEmpty(acquirerConnection.getTpdu());

		InputStream socketInputStream =null;
		OutputStream socketOutputStream =null;
		int retVal = -1;

		try {

			byte[] initReceiveByteArray = new byte[4096];
			byte[] tempReceiveByteArray = new byte[4096];

			byte[] sendByteArray = getPacketToSend(sendIsoMsg, acquirerConnection);

			socketOutputStream =acqSocket.getOutputStream();
			socketInputStream = acqSocket.getInputStream();

			reqDump =dumpIsoMsg("Send_To_"+acquirerConnection.getAcquirer().getName(), sendIsoMsg);
			evt.addMessage("Send Buffer Length "+sendByteArray.length);
			socketOutputStream.write(sendByteArray);

			// The whole response must fit in 4096 bytes.
			int readLength = readFrame(socketInputStream, initReceiveByteArray, acquirerConnection.getLengthMode());
			evt.addMessage("ReadLength "+readLength);
			// End of stream (-1) or a single byte cannot hold the length header, so the reply is
			// treated as failed.
			if(readLength < 2) {
				return -1;
			}
			byte[] tpduRecvArray =new byte[5];
			System.arraycopy(initReceiveByteArray, 0,tempReceiveByteArray, 0, readLength);
			// Bytes 2 to 6 become the reply's header whether or not a TPDU is configured.
			System.arraycopy(initReceiveByteArray, 2,tpduRecvArray, 0, 5);
			// Skip the 2-byte length header, plus the 5-byte TPDU when one is configured
			byte[] receiveByteArray = ISOUtil.hex2byte( StringParsingUtil.hexString(tempReceiveByteArray).substring((isTpdu ? 14: 4), (readLength*2)));
			
			 // With a TPDU and 60 bytes read, the hex substring spans characters 14 to 120, so
			 // bytes 7 to 59 (53 bytes) are unpacked.
			 receiveIsoMsg.unpack(receiveByteArray);
			 receiveIsoMsg.setDirection(ISOMsg.INCOMING);
			 receiveIsoMsg.setHeader(tpduRecvArray);

			respDump =dumpIsoMsg("Recv_From_"+acquirerConnection.getAcquirer().getName(), receiveIsoMsg);
			retVal = 0;
		} catch (SocketException e) {
			e.printStackTrace();
			retVal = 1;
		} catch (IOException e) {
			e.printStackTrace();
			retVal = 2;
		}catch (ISOException e) {
			e.printStackTrace();
			retVal = 3;
		}

		// Closing the socket streams also closes the socket; errors here, including null streams
		// when packing failed earlier, are ignored.
		try {
			socketInputStream.close();
			socketOutputStream.close();
		} catch (Exception e) {
		}finally {
			appLogger.log(evt);
		}
		return retVal;
		
	}

	private LogEvent dumpIsoMsg(String tag,  ISOMsg msg) {
		LogEvent childEvent = new LogEvent(tag);
		childEvent.addMessage(msg);
		return childEvent;
	}
}
