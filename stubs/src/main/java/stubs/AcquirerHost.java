// Stand-in for an acquirer's host (the Simulator, YSP and Fiserv hosts are outside servers). It reads
// the frame the matching channel writes and answers in the frame that channel reads back:
// length (HEX, BCD or NONE), YSP's 2-byte address when --ysp, the 5-byte TPDU when --tpdu.
// It authorises from the request itself: a PAN failing the Luhn check gets 14, an expired card 54,
// an amount above --limit 51, otherwise 00; approvals go to a ledger, so a reversal of a known
// original (terminal and STAN, or RRN, with the same amount and card) gets 00 and of an unknown one 21.
// 0800, 0500 and 0320 get 00. --silent authorises but never answers.
// Usage: AcquirerHost <port> [--length HEX|BCD|NONE] [--ysp] [--tpdu] [--limit <minor units>] [--silent]
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.packager.ISO87BPackager;

public class AcquirerHost {
    private static final int[] ECHO = {3, 4, 7, 11, 12, 13, 24, 41, 42, 70};

    private final String lengthMode;
    private final boolean ysp;
    private final boolean tpdu;
    private final long limit;
    /** How many more requests are authorised but left unanswered. */
    private final AtomicInteger unanswered = new AtomicInteger();
    private final ServerSocket server;
    /** Approved originals, as "tid/stan/amount/pan" and "rrn:rrn/amount/pan" keys. */
    private final Set<String> ledger = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();

    public AcquirerHost(int port, String lengthMode, boolean ysp, boolean tpdu, long limit, boolean silent) throws IOException {
        this.lengthMode = lengthMode;
        this.ysp = ysp;
        this.tpdu = tpdu;
        this.limit = limit;
        this.unanswered.set(silent ? Integer.MAX_VALUE : 0);
        this.server = new ServerSocket(port);
        Thread t = new Thread(this::accept, "acquirer-host-" + port);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        String mode = "HEX";
        boolean ysp = false, tpdu = false, silent = false;
        long limit = Long.MAX_VALUE;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--length": mode = args[++i]; break;
                case "--ysp": ysp = true; break;
                case "--tpdu": tpdu = true; break;
                case "--limit": limit = Long.parseLong(args[++i]); break;
                case "--silent": silent = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new AcquirerHost(Integer.parseInt(args[0]), mode, ysp, tpdu, limit, silent);
        System.out.println("Acquirer host listening on port " + args[0]);
        Thread.currentThread().join();
    }

    /** The next n requests are authorised but get no answer, as when a reply is lost. */
    public void ignoreNext(int n) {
        unanswered.set(n);
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] frame = readFrame(in);
                if (frame == null) {
                    return;
                }
                int offset = (ysp ? 2 : 0) + (tpdu ? 5 : 0);
                ISOMsg request = new ISOMsg();
                request.setPackager(new ISO87BPackager());
                request.unpack(Arrays.copyOfRange(frame, offset, frame.length));
                System.out.println("Host received:");
                request.dump(System.out, "  ");
                byte[] packed = authorise(request).pack();
                if (unanswered.getAndUpdate(n -> n > 0 && n < Integer.MAX_VALUE ? n - 1 : n) > 0) {
                    continue;
                }
                byte[] head = new byte[offset];
                if (ysp) {
                    head[0] = frame[0];
                    head[1] = frame[1];
                }
                if (tpdu) { // source and destination swap
                    int t = ysp ? 2 : 0;
                    head[t] = frame[t];
                    head[t + 1] = frame[t + 3];
                    head[t + 2] = frame[t + 4];
                    head[t + 3] = frame[t + 1];
                    head[t + 4] = frame[t + 2];
                }
                byte[] body = new byte[head.length + packed.length];
                System.arraycopy(head, 0, body, 0, head.length);
                System.arraycopy(packed, 0, body, head.length, packed.length);
                byte[] reply = new byte[2 + body.length];
                byte[] len = "BCD".equals(lengthMode)
                        ? ISOUtil.str2bcd(String.format("%04d", body.length), true)
                        : new byte[] {(byte) (body.length >> 8), (byte) body.length};
                System.arraycopy(len, 0, reply, 0, 2);
                System.arraycopy(body, 0, reply, 2, body.length);
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("Host connection ended: " + e);
        }
    }

    private byte[] readFrame(InputStream in) throws IOException {
        if ("NONE".equals(lengthMode)) {
            byte[] buf = new byte[8192];
            int n = in.read(buf);
            return n <= 0 ? null : Arrays.copyOf(buf, n);
        }
        DataInputStream din = new DataInputStream(in);
        byte[] len = new byte[2];
        try {
            din.readFully(len);
        } catch (IOException e) {
            return null;
        }
        int length = "BCD".equals(lengthMode) ? Integer.parseInt(ISOUtil.hexString(len))
                : ((len[0] & 0xFF) << 8) | (len[1] & 0xFF);
        byte[] frame = new byte[length];
        din.readFully(frame);
        return frame;
    }

    ISOMsg authorise(ISOMsg req) throws Exception {
        ISOMsg resp = new ISOMsg();
        resp.setPackager(new ISO87BPackager());
        String mti = req.getMTI();
        resp.setMTI(mti);
        resp.setResponseMTI();
        for (int f : ECHO) {
            resp.set(f, req.getString(f));
        }
        int n = counter.incrementAndGet();
        resp.set(37, req.hasField(37) ? req.getString(37) : String.format("%06d%06d", System.currentTimeMillis() % 1000000, n));
        String tid = req.getString(41);
        String code;
        if (mti.startsWith("04")) {
            String amount = "/" + req.getString(4) + "/" + pan(req);
            boolean known = ledger.remove(tid + "/" + req.getString(11) + amount)
                    | (req.hasField(37) && ledger.remove("rrn:" + req.getString(37) + amount));
            code = known ? "00" : "21";
        } else if (mti.startsWith("08") || mti.startsWith("05") || mti.startsWith("03")) {
            code = "00";
        } else {
            code = decide(req);
            if ("00".equals(code)) {
                resp.set(38, req.hasField(38) ? req.getString(38) : String.format("%06d", n));
                String amount = "/" + req.getString(4) + "/" + pan(req);
                ledger.add(tid + "/" + req.getString(11) + amount);
                ledger.add("rrn:" + resp.getString(37) + amount);
            }
        }
        resp.set(39, code);
        return resp;
    }

    private static String pan(ISOMsg req) {
        String track2 = req.getString(35);
        return req.hasField(2) ? req.getString(2) : track2 == null ? null : track2.split("[=D]")[0];
    }

    private String decide(ISOMsg req) {
        String track2 = req.getString(35);
        String pan = pan(req);
        String expiry = req.hasField(14) ? req.getString(14)
                : track2 != null && track2.split("[=D]").length > 1 ? track2.split("[=D]")[1].substring(0, 4) : null;
        if (pan != null && !luhn(pan)) {
            return "14";
        }
        if (expiry != null && YearMonth.parse(expiry, DateTimeFormatter.ofPattern("yyMM")).isBefore(YearMonth.now())) {
            return "54";
        }
        if (req.hasField(4) && Long.parseLong(req.getString(4)) > limit) {
            return "51";
        }
        return "00";
    }

    static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
