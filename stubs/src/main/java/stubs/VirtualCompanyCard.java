package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for the company's smart card (a device; not a real tachograph card). It connects to
 * the vsmartcard-vpcd reader driver of pcscd (localhost:35963), so that the client finds it
 * through PC/SC like a card in a reader, and answers SELECT FILE and READ BINARY on its files:
 * EF ICC (the 8-byte extended serial number at offset 1), EF IC, and in the tachograph
 * application EF Application Identification (card type 4, company card) and EF Identification
 * (the card number). Start:
 * {@code java -cp stubs/target/stubs.jar stubs.VirtualCompanyCard SERIAL CARDNUMBER [port]}.
 */
public class VirtualCompanyCard implements Runnable {

    static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    static final byte[] TACHO_AID = {(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};

    private final Map<Integer, byte[]> master = new HashMap<>();
    private final Map<Integer, byte[]> tachograph = new HashMap<>();
    private final int port;
    private Map<Integer, byte[]> df;
    private byte[] selected;

    public VirtualCompanyCard(byte[] serial, String cardNumber, int port) {
        this.port = port;
        master.put(0x0002, ByteBuffer.allocate(25).put((byte) 0).put(serial).put("e1-0001 ".getBytes(StandardCharsets.ISO_8859_1)).array());
        master.put(0x0005, Arrays.copyOf(serial, 8));
        tachograph.put(0x0501, new byte[] {4, 0x01, 0x00, 0, 0, 0, 0, 0, 0, 0});
        byte[] number = Arrays.copyOf(cardNumber.getBytes(StandardCharsets.ISO_8859_1), 16);
        tachograph.put(0x0520, ByteBuffer.allocate(137).put((byte) 0x29).put(number).array());
        df = master;
    }

    /** The answer to one APDU: data and status word. */
    byte[] answer(byte[] apdu) {
        if (apdu.length >= 5 && apdu[1] == (byte) 0xA4) {
            byte[] name = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
            if (apdu[2] == 0x04) {
                if (!Arrays.equals(name, TACHO_AID)) {
                    return new byte[] {0x6A, (byte) 0x82};
                }
                df = tachograph;
                selected = null;
                return new byte[] {(byte) 0x90, 0};
            }
            int fid = (name[0] & 0xFF) << 8 | (name[1] & 0xFF);
            byte[] file = df.containsKey(fid) ? df.get(fid) : master.get(fid);
            if (file == null) {
                return new byte[] {0x6A, (byte) 0x82};
            }
            if (master.containsKey(fid)) {
                df = master;
            }
            selected = file;
            return new byte[] {(byte) 0x90, 0};
        }
        if (apdu.length >= 5 && apdu[1] == (byte) 0xB0) {
            if (selected == null) {
                return new byte[] {0x69, (byte) 0x86};
            }
            int offset = (apdu[2] & 0x7F) << 8 | (apdu[3] & 0xFF);
            int length = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
            if (offset + length > selected.length) {
                return new byte[] {0x6B, 0};
            }
            byte[] answer = Arrays.copyOfRange(selected, offset, offset + length + 2);
            answer[length] = (byte) 0x90;
            answer[length + 1] = 0;
            return answer;
        }
        return new byte[] {0x6D, 0};
    }

    /** Talks to vpcd: 2-byte length and message; a 1-byte message is power off/on, reset or ATR. */
    @Override
    public void run() {
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                System.out.println("[stand-in card] in the reader of vpcd on port " + port);
                while (true) {
                    byte[] message = new byte[in.readUnsignedShort()];
                    in.readFully(message);
                    byte[] reply = null;
                    if (message.length == 1) {
                        if (message[0] == 4) {
                            reply = ATR;
                        } else {
                            df = master;
                            selected = null;
                        }
                    } else {
                        reply = answer(message);
                        System.out.println("[stand-in card] " + HexFormat.of().formatHex(message) + " -> " + HexFormat.of().formatHex(reply));
                    }
                    if (reply != null) {
                        out.writeShort(reply.length);
                        out.write(reply);
                        out.flush();
                    }
                }
            } catch (IOException ex) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public static void main(String[] args) {
        new VirtualCompanyCard(HexFormat.of().parseHex(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 35963).run();
    }
}
