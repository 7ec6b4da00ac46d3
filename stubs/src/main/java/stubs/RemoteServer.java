package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the company's remote-download server (it commands the terminals in the vehicles,
 * and is not rebuilt here). It listens on a port of this machine and speaks the client's frame
 * protocol, H P S L data X, answering from the data of its config file (users, company cards,
 * terminals, driver cards) and from what the client sends. Start:
 * {@code java -cp stubs/target/stubs.jar stubs.RemoteServer [config file]}.
 */
public class RemoteServer implements AutoCloseable {

    static final int SERVER = 1, CLIENT = 2;

    final Properties config;
    /** company card serial (hex) to card number; registered, updated and deleted by the client */
    final Map<String, String> companyCards = new LinkedHashMap<>();
    final List<Map<String, String>> terminals = new ArrayList<>();
    final List<Map<String, String>> driverCards = new ArrayList<>();
    private final ServerSocket listener;

    public RemoteServer(Properties config, int port) throws IOException {
        this.config = config;
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith("companycard.")) {
                companyCards.put(key.substring(12).toUpperCase(), config.getProperty(key));
            }
        }
        read("terminal", terminals);
        read("drivercard", driverCards);
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "stand-in server");
        accept.setDaemon(true);
        accept.start();
        log("listening on " + listener.getLocalSocketAddress());
    }

    /** Reads the numbered records prefix.1.*, prefix.2.*, ... of the config. */
    private void read(String prefix, List<Map<String, String>> list) {
        for (int i = 1; config.containsKey(prefix + "." + i + "." + (prefix.equals("terminal") ? "id" : "number")); i++) {
            Map<String, String> record = new LinkedHashMap<>();
            for (String key : config.stringPropertyNames()) {
                if (key.startsWith(prefix + "." + i + ".")) {
                    record.put(key.substring((prefix + "." + i + ".").length()), config.getProperty(key).trim());
                }
            }
            list.add(record);
        }
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread session = new Thread(() -> new Session(socket).run(), "stand-in session " + socket.getPort());
                session.setDaemon(true);
                session.start();
            } catch (IOException ex) {
                if (!listener.isClosed()) {
                    log("accept: " + ex);
                }
            }
        }
    }

    static void log(String text) {
        System.out.println("[stand-in server] " + text);
    }

    /** Seconds of a config time given in days before now (key.daysago), 0 when it is missing. */
    static int secondsAgo(Map<String, String> record, String key) {
        String days = record.get(key + ".daysago");
        return days == null || days.isEmpty() ? 0 : (int) (System.currentTimeMillis() / 1000 - Long.parseLong(days) * 86400);
    }

    static int number(Map<String, String> record, String key) {
        String value = record.get(key);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** One frame: src<<4|dst, parameter, sequence, length, data, XOR of all bytes before it. */
    static byte[] frame(int src, int dst, int param, int seq, byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = (byte) (src << 4 | dst);
        f[1] = (byte) param;
        f[2] = (byte) seq;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        for (int i = 0; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    /** The record of the terminal list that Terminal(DataInputStream) reads. */
    static byte[] terminalRecord(Map<String, String> t) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(number(t, "state") | ("1".equals(t.get("roaming")) ? 0x80 : 0));
        out.writeInt(secondsAgo(t, "lastonline"));
        out.writeInt(secondsAgo(t, "tachodownload"));
        out.writeInt(secondsAgo(t, "tachodownload"));
        out.writeInt(number(t, "tachodownloaddays"));
        out.writeInt(secondsAgo(t, "carddownload"));
        out.writeInt(number(t, "fw"));
        out.writeByte(number(t, "nation"));
        out.writeInt(number(t, "cardinterval.days") * 86400);
        out.writeInt(number(t, "cardcount"));
        for (String key : new String[] {"id", "vrn", "name", "vin", "lastcard1", "lastcard2", "companycard", "serveraddress", "serverport"}) {
            out.write((t.getOrDefault(key, "") + "\n").getBytes(StandardCharsets.UTF_8));
        }
        out.writeByte(number(t, "type"));
        out.writeByte(number(t, "front"));
        return bytes.toByteArray();
    }

    /** The record of the driver card list that DriverCard(DataInputStream) reads. */
    static byte[] driverCardRecord(Map<String, String> c) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(number(c, "displayerror"));
        out.writeInt(secondsAgo(c, "lastdownload"));
        for (String key : new String[] {"number", "lastrdu", "lastname", "firstname"}) {
            out.write((c.getOrDefault(key, "") + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** One client connection: the main (list) connection or a terminal thread's. */
    class Session implements Runnable {
        final Socket socket;
        OutputStream out;
        String user;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int src, int param, int seq, byte[] data) throws IOException {
            out.write(frame(src, CLIENT, param, seq, data));
            out.flush();
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                out.write(frame(SERVER, 0, 0x01, 0, new byte[0]));
                while (true) {
                    int h = in.read();
                    if (h < 0) {
                        break;
                    }
                    byte[] head = {(byte) h, in.readByte(), in.readByte(), in.readByte()};
                    byte[] data = new byte[head[3] & 0xFF];
                    in.readFully(data);
                    byte x = in.readByte();
                    for (byte b : head) {
                        x ^= b;
                    }
                    for (byte b : data) {
                        x ^= b;
                    }
                    if (x != 0) {
                        log("checksum error in frame " + HexFormat.of().formatHex(head));
                        continue;
                    }
                    handle(head[0] & 0x0F, head[1] & 0xFF, head[2] & 0xFF, data);
                }
            } catch (IOException ex) {
                // the client closed the connection
            }
            log("connection closed" + (user == null ? "" : " (" + user + ")"));
        }

        void handle(int dst, int param, int seq, byte[] data) throws IOException {
            if (dst != SERVER) {
                log("frame to " + dst + " param " + Integer.toHexString(param) + " ignored");
                return;
            }
            switch (param) {
                case 0x02:
                    login(data);
                    break;
                case 0x64:
                    send(SERVER, 0x65, seq, new byte[0]);
                    break;
                case 0x70: {
                    List<byte[]> records = new ArrayList<>();
                    synchronized (companyCards) {
                        for (Map.Entry<String, String> card : companyCards.entrySet()) {
                            byte[] record = Arrays.copyOf(HexFormat.of().parseHex(card.getKey()), 24);
                            byte[] number = card.getValue().getBytes(StandardCharsets.ISO_8859_1);
                            System.arraycopy(number, 0, record, 8, Math.min(16, number.length));
                            records.add(record);
                        }
                    }
                    send(SERVER, 0x71, 0, count(records.size()));
                    for (int i = 0; i < records.size(); i += 10) {
                        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                        for (byte[] record : records.subList(i, Math.min(i + 10, records.size()))) {
                            chunk.write(record);
                        }
                        send(SERVER, 0x71, i / 10 + 1, chunk.toByteArray());
                    }
                    break;
                }
                case 0x72:
                    companyCardCommand(data);
                    break;
                case 0x10: {
                    String serial = HexFormat.of().formatHex(data).toUpperCase();
                    String number = companyCards.get(serial);
                    List<Map<String, String>> list = new ArrayList<>();
                    for (Map<String, String> t : terminals) {
                        if (number != null && number.trim().equals(t.get("companycard"))) {
                            list.add(t);
                        }
                    }
                    log("terminal list for company card " + serial + ": " + list.size());
                    send(SERVER, 0x11, 0, count(list.size()));
                    for (int i = 0; i < list.size(); i++) {
                        send(SERVER, 0x11, i + 1, terminalRecord(list.get(i)));
                    }
                    break;
                }
                case 0x80: {
                    send(SERVER, 0x81, 0, count(driverCards.size()));
                    for (int i = 0; i < driverCards.size(); i++) {
                        send(SERVER, 0x81, i + 1, driverCardRecord(driverCards.get(i)));
                    }
                    break;
                }
                case 0x86: {
                    String number = new String(data, 0, data.length - 1, StandardCharsets.UTF_8);
                    for (Map<String, String> c : driverCards) {
                        if (number.equals(c.get("number"))) {
                            c.put("displayerror", Integer.toString(data[data.length - 1]));
                        }
                    }
                    log("driver card " + number + " display error " + data[data.length - 1]);
                    break;
                }
                case 0x7A:
                    log("card readers: " + HexFormat.of().formatHex(data));
                    break;
                case 0xF4:
                case 0xF5:
                    log("client log: " + new String(data, StandardCharsets.UTF_8).trim());
                    break;
                default:
                    log("parameter " + Integer.toHexString(param) + " not handled: " + HexFormat.of().formatHex(data));
                    break;
            }
        }

        byte[] count(int n) {
            return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
        }

        /** user\0 password\0 version\0 flags tachoInterval(4) cardInterval(4) main(1) */
        void login(byte[] data) throws IOException {
            String[] fields = new String(data, StandardCharsets.UTF_8).split("\0", 4);
            String account = config.getProperty("user." + fields[0]);
            List<String> users = new ArrayList<>(config.stringPropertyNames());
            users.removeIf(k -> !k.startsWith("user."));
            users.sort(null);
            if (account == null || !account.split(",")[0].equals(fields[1])) {
                log("login of '" + fields[0] + "' refused");
                send(SERVER, 0x04, 0, new byte[0]);
                return;
            }
            user = fields[0];
            int id = users.indexOf("user." + user) + 1;
            int mode = Integer.parseInt(account.split(",")[1].trim());
            log("login of " + user + ", client " + fields[2] + (data[data.length - 1] == 1 ? ", list connection" : ", terminal connection"));
            send(SERVER, 0x03, 0, new byte[] {(byte) mode, 3, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id});
        }

        /** [1 insert|2 update|3 delete][serial 8][card number 16], answered with 73 [b7 error | command] */
        void companyCardCommand(byte[] data) throws IOException {
            int command = data[0];
            String serial = HexFormat.of().formatHex(data, 1, 9).toUpperCase();
            String number = new String(data, 9, Math.min(16, data.length - 9), StandardCharsets.ISO_8859_1).trim();
            boolean error;
            synchronized (companyCards) {
                boolean known = companyCards.containsKey(serial);
                error = command == 1 ? known : !known;
                if (!error && command == 3) {
                    companyCards.remove(serial);
                } else if (!error) {
                    companyCards.put(serial, number);
                }
            }
            log("company card command " + command + " " + serial + " " + number + (error ? ": refused" : ""));
            send(SERVER, 0x73, 0, new byte[] {(byte) (command | (error ? 0x80 : 0))});
        }
    }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/server.properties")) {
            config.load(in);
        }
        new RemoteServer(config, Integer.parseInt(config.getProperty("port", "4040").trim()));
        Thread.currentThread().join();
    }
}
