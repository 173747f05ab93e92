/*
 * Loads the properties, starts the router's services and the YSP network-management service, then
 * binds a server socket and accepts POS connections on a cached thread pool. The accept loop is
 * one pool task, and it submits a serve task for each connected socket. Each serve task reads
 * length-prefixed frames, splits off the 5-byte header, unpacks the rest with ISO87BPackager, asks
 * the shared router for a response and writes it back in the same framing. start must run before
 * getPort. stop closes the socket first so the accept loop ends, then stops the pool and the
 * services.
 */
package org.jpos.tcpay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jpos.core.SimpleConfiguration;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.ISO87BPackager;
import org.jpos.tcpay.service.YspNetworkManagementService;
import org.jpos.util.AppLogger;

/**
 * The switch: listens for POS terminals and hands each request to the TransactionRouter.
 * Frame: 2-byte binary length (not counting itself), 5-byte TPDU header, ISO87B message; the
 * reply goes back in the same frame with the reply's header. Run from the repository root
 * (cfg/application.properties is read by relative path).
 */
public class PaymentSwitch {

    private final AppLogger logger = new AppLogger();
    private final TransactionRouter router = new TransactionRouter();
    private final YspNetworkManagementService yspNetworkManagement = new YspNetworkManagementService();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream("cfg/application.properties")) {
            props.load(fis);
        }
        PaymentSwitch paymentSwitch = new PaymentSwitch();
        // The shutdown hook runs stop when the JVM exits, so an interrupted run still closes the
        // listening socket and the services.
        Runtime.getRuntime().addShutdownHook(new Thread(paymentSwitch::stop));
        paymentSwitch.start(props);
    }

    public void start(Properties props) throws Exception {
        router.startServices();

        SimpleConfiguration cfg = new SimpleConfiguration();
        // When the properties file lacks these keys, the defaults "true" and "600" are put into
        // the configuration as strings.
        cfg.put("ysp.network.mgmt.enabled", props.getProperty("ysp.network.mgmt.enabled", "true"));
        cfg.put("ysp.network.mgmt.interval", props.getProperty("ysp.network.mgmt.interval", "600"));
        yspNetworkManagement.setConfiguration(cfg);
        yspNetworkManagement.init();
        yspNetworkManagement.start();

        // A port of "0" lets the OS pick a free port, which callers read back through getPort; the
        // test support relies on this.
        serverSocket = new ServerSocket(Integer.parseInt(props.getProperty("switch.port", "9000")));
        logger.log("Switch listening for POS terminals on port " + serverSocket.getLocalPort());
        // The accept loop runs on the pool, so start returns as soon as the socket is bound.
        workers.submit(this::accept);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                workers.submit(() -> serve(socket));
            } catch (IOException e) {
                // An IOException after stop has closed the socket is expected and is not logged;
                // any other failure is logged and the loop keeps accepting.
                if (!serverSocket.isClosed()) {
                    logger.exceptionLog(e);
                }
            }
        }
    }

    /** Answers each frame on the connection until the terminal closes it. */
    private void serve(Socket socket) {
        // try-with-resources closes the socket however serve exits: on end of stream, on an
        // unreadable frame or on an error.
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                // readUnsignedShort gives 0 to 65535 bytes; for example, a prefix 0x00 0x08 reads
                // an 8-byte frame, which is 5 header bytes and 3 message bytes.
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                ISOMsg request = new ISOMsg();
                request.setPackager(new ISO87BPackager());
                // copyOfRange pads a frame shorter than 5 bytes with zeros here, and the next copy
                // then throws inside the try, which ends up as the unreadable-frame case.
                request.setHeader(Arrays.copyOfRange(frame, 0, 5));
                try {
                    request.unpack(Arrays.copyOfRange(frame, 5, frame.length));
                } catch (Exception e) {
                    logger.log("Unreadable frame from " + socket.getRemoteSocketAddress() + ": " + e.getMessage());
                    // Returning closes the connection without any reply; the terminal sees end of
                    // stream.
                    return;
                }
                ISOMsg response = router.handleRequest(request);
                // The reply reuses the request's header when the router's response carries none.
                byte[] header = response.getHeader() != null ? response.getHeader() : request.getHeader();
                byte[] packed = response.pack();
                // The length counts the header and the packed message but not the 2-byte prefix,
                // matching how frames are read.
                out.writeShort(header.length + packed.length);
                out.write(header);
                out.write(packed);
                out.flush();
            }
        } catch (IOException e) {
            // the terminal closed the connection
        } catch (Exception e) {
            logger.exceptionLog(e);
        }
    }

    /**
     * The null check covers stop running from the shutdown hook before start has bound the socket.
     */
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            logger.exceptionLog(e);
        }
        workers.shutdownNow();
        yspNetworkManagement.stop();
        router.shutdown();
    }
}
