package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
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
    /** the terminals with their vehicle units, by terminal id */
    final Map<String, VehicleUnit> units = new LinkedHashMap<>();
    /** the list connections, to which the server pushes */
    final List<Session> listSessions = new ArrayList<>();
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
        File dataDir = new File(config.getProperty("datadir", "."));
        for (Map<String, String> t : terminals) {
            String serial = t.get("companylock");
            for (Map.Entry<String, String> card : companyCards.entrySet()) {
                if (serial == null && card.getValue().trim().equals(t.get("companycard"))) {
                    serial = card.getKey();
                }
            }
            units.put(t.get("id"), new VehicleUnit(t, dataDir, serial));
        }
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
        VehicleUnit unit;

        Session(Socket socket) {
            this.socket = socket;
        }

        void send(int src, int param, int seq, byte[] data) throws IOException {
            send(src, CLIENT, param, seq, data);
        }

        synchronized void send(int src, int dst, int param, int seq, byte[] data) throws IOException {
            out.write(frame(src, dst, param, seq, data));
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
                    handle(head[0] >> 4 & 0x0F, head[0] & 0x0F, head[1] & 0xFF, head[2] & 0xFF, data);
                }
            } catch (IOException ex) {
                // the client closed the connection
            }
            synchronized (listSessions) {
                listSessions.remove(this);
            }
            log("connection closed" + (user == null ? "" : " (" + user + ")"));
        }

        void handle(int src, int dst, int param, int seq, byte[] data) throws IOException {
            if (dst != SERVER) {
                if (unit != null) {
                    unit.handle(this, src, dst, param, seq, data);
                } else {
                    log("frame to " + dst + " param " + Integer.toHexString(param) + " without a terminal ignored");
                }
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
                case 0x20: {
                    String id = new String(data, StandardCharsets.ISO_8859_1).trim();
                    unit = units.get(id);
                    int answer = unit == null ? 0x24 : number(unit.config, "state") == 0 ? 0x22 : 0x21;
                    log("connect to terminal " + id + ": " + Integer.toHexString(answer));
                    send(SERVER, answer, 0, new byte[0]);
                    break;
                }
                case 0x3B: {
                    ByteBuffer report = ByteBuffer.wrap(data);
                    long time = report.getInt() & 0xFFFFFFFFL;
                    if (unit != null) {
                        unit.config.put("tachodownload.daysago", Long.toString((System.currentTimeMillis() / 1000 - time) / 86400));
                        unit.config.put("tachodownloaddays", Integer.toString(report.getInt(8)));
                    }
                    log("tachograph file reported: " + String.join(" ", new String(data, 12, data.length - 12, StandardCharsets.UTF_8).split("\0")).trim());
                    send(SERVER, 0x3C, 0, new byte[0]);
                    break;
                }
                case 0x82:
                case 0x84: {
                    int from = param == 0x82 ? 0 : 12;
                    String number = new String(data, from, 16, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
                    for (Map<String, String> c : driverCards) {
                        if (number.equals(c.get("number")) && param == 0x82) {
                            c.put("lastdownload.daysago", "0");
                            c.put("lastrdu", unit == null ? "" : unit.id());
                        }
                    }
                    if (param == 0x84 && unit != null) {
                        // the terminal's card download date, interval and count, as the client reckoned them
                        ByteBuffer report = ByteBuffer.wrap(data);
                        unit.config.put("carddownload.daysago", Long.toString((System.currentTimeMillis() / 1000 - (report.getInt() & 0xFFFFFFFFL)) / 86400));
                        unit.config.put("cardinterval.days", Integer.toString(report.getInt() / 86400));
                        unit.config.put("cardcount", Integer.toString(report.getInt()));
                    }
                    log((param == 0x82 ? "driver card file reported: " : "driver card download information: ") + number);
                    send(SERVER, param + 1, seq, new byte[0]);
                    break;
                }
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
            if (data[data.length - 1] == 1) {
                synchronized (listSessions) {
                    listSessions.add(this);
                }
            }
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

    /**
     * Pushes a command about a terminal to every list connection: "inserted|removed ID SLOT
     * CARDNUMBER" (a driver card put in or taken out), "web ID FLAGS DAYS" (a download started
     * from the web: flags 1 cards, 2 tachograph, 4 events and faults, 8 detailed speed, 16
     * technical data, 32 update the download date).
     */
    public void push(String command) throws IOException {
        String[] w = command.trim().split("\\s+");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(Arrays.copyOf(w[1].getBytes(StandardCharsets.ISO_8859_1), 17));
        if (w[0].equals("inserted") || w[0].equals("removed")) {
            data.write(w[0].equals("inserted") ? 0x89 : 0x8A);
            data.write(Integer.parseInt(w[2]) - 1);
            data.write(1);
            data.write(w[3].getBytes(StandardCharsets.ISO_8859_1));
        } else if (w[0].equals("web")) {
            long now = System.currentTimeMillis() / 1000;
            data.write(3);
            data.write(Integer.parseInt(w[2]));
            data.write(ByteBuffer.allocate(8).putInt((int) (now - Long.parseLong(w[3]) * 86400)).putInt((int) now).array());
        } else {
            log("unknown command: " + command);
            return;
        }
        synchronized (listSessions) {
            for (Session session : listSessions) {
                session.send(SERVER, 0xB0, 0, data.toByteArray());
            }
        }
        log("pushed: " + command);
    }

    /** Arguments: the config file; then commands for push, one a line, on standard input. */
    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        File file = new File(args.length > 0 ? args[0] : "stubs/server.properties");
        try (InputStream in = new FileInputStream(file)) {
            config.load(in);
        }
        if (!config.containsKey("datadir")) {
            config.setProperty("datadir", file.getAbsoluteFile().getParent());
        }
        RemoteServer server = new RemoteServer(config, Integer.parseInt(config.getProperty("port", "4040").trim()));
        java.io.BufferedReader commands = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = commands.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.push(line);
            }
        }
        Thread.currentThread().join();
    }
}
