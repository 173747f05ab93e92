// Stand-in for a POS terminal (a device): sends one ISO 8583 request built from field=value
// arguments to the switch and prints the reply. Frame: 2-byte length, 5-byte TPDU, ISO87B message.
// Usage: PosTerminal <host> <port> <mti> [tpdu=6000010000] [n=value ...]  (55=<hex> is binary)
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.packager.ISO87BPackager;

public class PosTerminal {

    public static void main(String[] args) throws Exception {
        ISOMsg request = request(args[2], Arrays.copyOfRange(args, 3, args.length));
        ISOMsg response = send(args[0], Integer.parseInt(args[1]), request);
        System.out.println("MTI " + response.getMTI());
        response.dump(System.out, "");
    }

    /** A request from field=value pairs (52 and 55 in hex, tpdu= the header, 6000010000 by default). */
    public static ISOMsg request(String mti, String... fields) throws Exception {
        ISOMsg request = new ISOMsg();
        request.setPackager(new ISO87BPackager());
        request.setMTI(mti);
        request.setHeader(ISOUtil.hex2byte("6000010000"));
        for (String field : fields) {
            String name = field.substring(0, field.indexOf('='));
            String value = field.substring(field.indexOf('=') + 1);
            if (name.equals("tpdu")) {
                request.setHeader(ISOUtil.hex2byte(value));
            } else if (name.equals("55") || name.equals("52")) {
                request.set(Integer.parseInt(name), ISOUtil.hex2byte(value));
            } else {
                request.set(Integer.parseInt(name), value);
            }
        }
        return request;
    }

    /** Sends the request in one frame and reads the reply's frame. */
    public static ISOMsg send(String host, int port, ISOMsg request) throws Exception {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(60000);
            byte[] packed = request.pack();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(request.getHeader().length + packed.length);
            out.write(request.getHeader());
            out.write(packed);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] frame = new byte[in.readUnsignedShort()];
            in.readFully(frame);
            ISOMsg response = new ISOMsg();
            response.setPackager(new ISO87BPackager());
            response.setHeader(Arrays.copyOfRange(frame, 0, 5));
            response.unpack(Arrays.copyOfRange(frame, 5, frame.length));
            return response;
        }
    }
}
