/*
 * Sends one ISO 8583 message to an acquirer over a plain or TLS socket and reads back one reply,
 * connecting for the call and closing the connection afterwards. transceive connects through
 * getSocket, which stores the socket in acqSocket, and then hands over to sendReceive. sendReceive
 * frames the request with getPacketToSend, writes it, reads one reply frame, strips the framing
 * and unpacks the rest into a message using ISO87BPackager. A non-zero status from sendReceive, or
 * any exception, makes transceive return null.
 */
package org.jpos.tcpay.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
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
import org.jpos.tcpay.CustomOutputStream;
import org.jpos.tcpay.db.entity.AcquirerConnection;
import org.jpos.util.AppLogger;
import org.jpos.util.StringParsingUtil;

public class FiservChannel implements AcquirerChannel {

	/**
	 * The connection used by transceive, sendReceive and closeSocket; sendReceive reads it
	 * directly, so getSocket must have set it before that call.
	 */
	Socket acqSocket = null;
	private AppLogger logger = new AppLogger();

	@Override
	public ISOMsg transceive(ISOMsg req, AcquirerConnection acquirerConnection) {

		ISOMsg response = new ISOMsg();
		response.setPackager(new ISO87BPackager());
		try {

			// TODO (to be decided)  check the connection every time is required or not 

			if (Objects.isNull(acqSocket) || !acqSocket.isConnected()) {

				closeSocket();
				acqSocket = getSocket(acquirerConnection);
			}

			// Status 0 is success, -1 a reply shorter than two bytes, 1 a socket error, 2 another
			// I/O error and 3 a packing or unpacking error; every non-zero status returns null.
			int ret = sendReceive(req, response, acquirerConnection);

			if (ret == 0)
				return response;
			else {
				logger.log("warn", "Fiserv Transceive Failed");
				return null;
			}

		} catch (Exception e) {
			// Failures from getSocket, such as a refused connect or a failed handshake, end here
			// and lead to the null return below.
			e.printStackTrace();
		} finally {
			// the socket is opened per request and always released afterwards
			closeSocket();
		}
		return null;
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
		}		
	}

	private Socket getSocket( AcquirerConnection acquirerConnection) throws Exception {
		if (acquirerConnection.isSsl()) {
			logger.log("SSL Connection");
			// Step 1: Load KeyStore and TrustStore
			KeyStore keyStore = null;
			KeyManager[] keyManagers = null;
			// Without a key store path the key managers stay null, and SSLContext.init then uses
			// JSSE's default key manager instead of a configured client certificate.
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

			// The handshake has already finished, so certificate or protocol failures come out of
			// getSocket rather than out of the first write.
			acqSocket = socket;

		} else {
			logger.log("Plain Connection");
			acqSocket = new Socket(acquirerConnection.getIpAddress(), acquirerConnection.getPortNumber());
		}

		return acqSocket;
	}

	public byte[] getPacketToSend(ISOMsg sendIsoMsg, AcquirerConnection acquirerConnection)
			throws ISOException {

		byte[] tpduArray = null;
		if (!StringUtils.isEmpty(acquirerConnection.getTpdu())) {
			// The TPDU is left-padded with zeros to ten digits and packed two digits per byte into
			// five bytes; for example, 60000100 becomes 0060000100 and then the bytes 00 60 00 01
			// 00.
			tpduArray = ISOUtil.str2bcd(ISOUtil.padleft(acquirerConnection.getTpdu(), 10, '0'), true);
			sendIsoMsg.setHeader(tpduArray);
		}

		// The ten bytes hold the length prefix followed by the five TPDU bytes, which leaves at
		// most five bytes for the prefix.
		byte[] headerByteArray = new byte[10];
		int headerByteArrayLength = 0;

		byte[] tempSendArray = sendIsoMsg.pack();
		int tempSendPktLength = tempSendArray.length;

		// The length value counts the TPDU and the packed message but not the prefix itself; a
		// 100-byte packed message with a TPDU gives 105.
		int packetLength = (Objects.isNull(tpduArray)) ? tempSendPktLength : tempSendPktLength + 5;

		byte[] lengthArray = getLengthByte(packetLength, acquirerConnection.getLengthMode());

		if (Objects.nonNull(lengthArray)) {
			System.arraycopy(lengthArray, 0, headerByteArray, headerByteArrayLength, lengthArray.length);
			headerByteArrayLength += lengthArray.length;
		}
		if (Objects.nonNull(tpduArray)) {
			System.arraycopy(tpduArray, 0, headerByteArray, headerByteArrayLength, tpduArray.length);
			headerByteArrayLength += tpduArray.length;
		}

		if (headerByteArrayLength > 0) {
			byte[] sendByteArray = new byte[headerByteArrayLength + tempSendPktLength];
			System.arraycopy(headerByteArray, 0, sendByteArray, 0, headerByteArrayLength);
			System.arraycopy(tempSendArray, 0, sendByteArray, headerByteArrayLength, tempSendPktLength);

			return sendByteArray;
		}

		return tempSendArray;
	}

	public int sendReceive(ISOMsg sendIsoMsg, ISOMsg receiveIsoMsg, AcquirerConnection acquirerConnection) {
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

			dumpIsoMsg("Send To "+ acquirerConnection.getAcquirer().getName(), sendIsoMsg);

			socketOutputStream.write(sendByteArray);

			// The whole reply must fit in 4096 bytes.
			int readLength = readFrame(socketInputStream, initReceiveByteArray, acquirerConnection.getLengthMode());

			logger.log("ReadLength " + readLength);

			if (readLength < 2)
				return -1;

			byte[] tpduRecvArray = new byte[5];

			System.arraycopy(initReceiveByteArray, 0, tempReceiveByteArray, 0, readLength);

			// Bytes 2 to 6 are copied as the reply TPDU even when no TPDU is configured; in that
			// case they are the first five bytes of the ISO message.
			System.arraycopy(initReceiveByteArray, 2, tpduRecvArray, 0, 5);

			// skip the 2-byte length prefix and, when configured, the 5-byte TPDU (hex offsets)
			byte[] receiveByteArray = ISOUtil.hex2byte(StringParsingUtil.hexString(tempReceiveByteArray)
					.substring(isTpdu ? 14 : 4, readLength * 2));

			// With a TPDU and a readLength of 107, hex digits 14 to 214 are kept, which are bytes
			// 7 to 106, so 100 bytes are unpacked.
			receiveIsoMsg.unpack(receiveByteArray);

			receiveIsoMsg.setDirection(ISOMsg.INCOMING);

			receiveIsoMsg.setHeader(tpduRecvArray);

			dumpIsoMsg("Recv From "+acquirerConnection.getAcquirer().getName(), receiveIsoMsg);

			retVal = 0;

		} catch(SocketException e){
			// SocketException extends IOException, so it must be caught first to keep its own
			// status of 1.
			e.printStackTrace();
			retVal =1;
		}catch (IOException e) {
			e.printStackTrace();
			retVal = 2;
		} catch (ISOException e) {
			e.printStackTrace();
			retVal = 3;
		}

		// This also runs after a caught exception. Closing a socket's stream closes the socket
		// itself. If getPacketToSend failed before the streams were fetched, the null stream
		// throws here and the empty catch ignores it.
		try {
			socketInputStream.close();
			socketOutputStream.close();
		} catch (Exception e) {

		}
		return retVal;
	}

	/**
	 * Renders the message with ISOMsg.dump into an in-memory stream and logs that text under the
	 * given tag; any IOException is ignored.
	 */
	private void dumpIsoMsg(String msg, ISOMsg isoMsg) {
		try(CustomOutputStream outputStream = new CustomOutputStream();
				PrintStream printStream = new PrintStream(outputStream))
		{
			isoMsg.dump(printStream,"\t");
			logger.log(msg, outputStream.toString());
		}catch(IOException ioe) {

		}
	}

}
