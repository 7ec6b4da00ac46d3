package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for one terminal in a vehicle and its vehicle unit (part of the stand-in server, not
 * the real devices). It runs the remote authentication with the company card through the
 * client's relay (it selects the card's EF ICC, reads its serial and checks it against the
 * terminal's company card), takes the download request, and hands out the files that its config
 * names (vu, card1, card2) in 255-byte chunks, each transfer led by a header built from the file.
 */
class VehicleUnit {

    static final int TERMINAL = 4, CAN = 5, SMARTCARD = 3, TACHO = 7, CARD1 = 8, CARD2 = 9, FIRMWARE = 10;

    final Map<String, String> config;
    final File dataDir;
    final String expectedSerial;
    /** the last files downloaded from the vehicle unit: tacho, card 1, card 2, with their times */
    final byte[][] stored = new byte[3][];
    final long[] storedTime = new long[3];
    /** the stored files that the client has not fetched yet: bit 0 tacho, 1 card 1, 2 card 2 */
    int pending;
    /** what the last download request asked for: bit 0 tacho, 1 card 1, 2 card 2 */
    int requested;
    /** 0 none, 1 ATR received and EF ICC selected, 2 serial read, 3 authenticated */
    int authStep;
    /** the firmware being uploaded, with the size and CRC32 announced */
    final java.io.ByteArrayOutputStream firmware = new java.io.ByteArrayOutputStream();
    long firmwareSize, firmwareCrc = -1;
    /** the connection whose upload is under way: its chunks after the sequence wraps to 0 are data */
    RemoteServer.Session firmwareSession;
    /** the access point list: whether open networks may be used, and 65-byte records */
    boolean useOpen;
    final java.util.List<byte[]> accessPoints = new java.util.ArrayList<>();
    int accessPointCount;

    VehicleUnit(Map<String, String> config, File dataDir, String expectedSerial) {
        this.config = config;
        this.dataDir = dataDir;
        this.expectedSerial = expectedSerial;
        for (int i = 1; config.containsKey("ap." + i); i++) {
            // ap.N=SSID,password,authentication type,key type
            String[] ap = config.get("ap." + i).split(",");
            ByteBuffer record = ByteBuffer.allocate(65).put((byte) (Integer.parseInt(ap[3].trim()) << 5 | Integer.parseInt(ap[2].trim())));
            record.put(Arrays.copyOf(ap[0].replace(' ', '$').getBytes(), 32)).put(Arrays.copyOf(ap[1].replace(' ', '$').getBytes(), 32));
            accessPoints.add(record.array());
        }
    }

    String id() {
        return config.get("id");
    }

    void log(String text) {
        RemoteServer.log(id() + ": " + text);
    }

    /** The file of the config for vu, card1 or card2; null when there is none. */
    byte[] file(String key) throws IOException {
        String name = config.get(key);
        if (name == null || name.isEmpty()) {
            return null;
        }
        File f = new File(name);
        return Files.readAllBytes(f.isAbsolute() ? f.toPath() : new File(dataDir, name).toPath());
    }

    /** One frame from the client to the terminal, the vehicle unit or a download channel. */
    synchronized void handle(RemoteServer.Session session, int src, int dst, int param, int seq, byte[] data) throws IOException {
        if (dst == CAN) {
            can(session, data);
            return;
        }
        if (dst == TACHO || dst == CARD1 || dst == CARD2) {
            transfer(session, dst, seq);
            return;
        }
        if (dst == FIRMWARE) {
            firmware(session, param, seq, data);
            return;
        }
        switch (param) {
            case 0x60: {
                session.send(TERMINAL, 0x61, seq, new byte[] {(byte) (RemoteServer.number(config, "state") | ("1".equals(config.get("roaming")) ? 0x80 : 0)), (byte) (pending | 0x08)});
                break;
            }
            case 0x30: {
                ByteBuffer times = ByteBuffer.wrap(data);
                log("download request, VU time " + times.getInt() + " from " + times.getInt() + " to " + times.getInt());
                if (authStep != 3) {
                    session.send(TERMINAL, 0x32, 0, new byte[0]);
                    break;
                }
                int done = 0;
                String[] keys = {"vu", "card1", "card2"};
                for (int i = 0; i < 3; i++) {
                    byte[] file = (requested & 1 << i) != 0 ? file(keys[i]) : null;
                    if (file != null) {
                        stored[i] = file;
                        storedTime[i] = System.currentTimeMillis() / 1000;
                        done |= 1 << i;
                    }
                }
                pending = done;
                authStep = 0;
                log("downloaded from the vehicle unit: " + done);
                session.send(TERMINAL, 0x31, 0, new byte[] {(byte) (done | 0x08)});
                break;
            }
            case 0x32:
                log("download failed");
                break;
            case 0x3D:
                pending = 0;
                session.send(TERMINAL, 0x39, 0, new byte[0]);
                break;
            case 0x3E:
                pending = 0;
                authStep = 0;
                session.send(TERMINAL, 0x3F, 0, new byte[0]);
                break;
            case 0x66:
                session.send(TERMINAL, 0x67, 0, status());
                break;
            case 0x50:
                log("restarting");
                session.send(TERMINAL, 0x51, 0, new byte[0]);
                break;
            case 0x4C:
                Arrays.fill(stored, null);
                pending = 0;
                log("file system formatted");
                session.send(TERMINAL, 0x4D, 0, new byte[0]);
                break;
            case 0x46:
            case 0x48:
            case 0x4A:
                stored[(param - 0x46) / 2] = null;
                pending &= ~(1 << (param - 0x46) / 2);
                log(new String[] {"tachograph", "card 1", "card 2"}[(param - 0x46) / 2] + " download erased");
                session.send(TERMINAL, param + 1, 0, new byte[0]);
                break;
            case 0xA0:
                if (seq == 0) {
                    session.send(TERMINAL, 0xA1, 0, new byte[] {(byte) (useOpen ? 1 : 0), (byte) accessPoints.size()});
                } else {
                    session.send(TERMINAL, 0xA1, seq, accessPoints.get(seq - 1));
                }
                break;
            case 0xA2:
                if (seq == 0) {
                    useOpen = data[0] == 1;
                    accessPointCount = data[1] & 0xFF;
                    accessPoints.clear();
                } else {
                    accessPoints.add(data);
                    log("access point " + seq + ": " + new String(data, 1, 32).replace('\0', ' ').trim() + ", authentication " + (data[0] & 0x1F) + ", key " + (data[0] >> 5 & 0x07));
                }
                if (accessPoints.size() < accessPointCount) {
                    session.send(TERMINAL, 0xA3, accessPoints.size() + 1, new byte[0]);
                } else {
                    log("access point list written, open networks " + (useOpen ? "used" : "not used"));
                    session.send(TERMINAL, 0xA4, 0, new byte[0]);
                }
                break;
            case 0x68: {
                int id = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                byte[] value = parameter(id);
                ByteBuffer answer = ByteBuffer.allocate(2 + value.length).put(data[0]).put(data[1]).put(value);
                log("parameter " + Integer.toHexString(id).toUpperCase() + " read");
                session.send(TERMINAL, 0x69, 0, answer.array());
                break;
            }
            default:
                log("terminal parameter " + Integer.toHexString(param) + " not handled: " + HexFormat.of().formatHex(data));
                break;
        }
    }

    /**
     * The terminal's Status record: states, flags, and its counters; canerrors.N counts the
     * vehicle unit's negative responses of service 0x35+N/6, response code N%6 (CANErrorStatus).
     */
    byte[] status() {
        byte[] s = new byte[170];
        s[2] = (byte) RemoteServer.number(config, "state");
        s[3] = (byte) (pending | 0x08);
        for (int i = 0; i < 18; i++) {
            s[152 + i] = (byte) RemoteServer.number(config, "canerrors." + i);
        }
        return s;
    }

    /** Read Data By Identifier: the vehicle's data from the config and the clock. */
    byte[] parameter(int id) {
        switch (id) {
            case 0xF190:
                return Arrays.copyOf(config.getOrDefault("vin", "").getBytes(), 17);
            case 0xF97E:
                return Arrays.copyOf(config.getOrDefault("vrn", "").getBytes(), 13);
            case 0xF97D:
                return new byte[] {(byte) RemoteServer.number(config, "nation")};
            case 0xF90B:
                return ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).array();
            case 0xF921:
                return Arrays.copyOf(config.getOrDefault("tyresize", "").getBytes(), 15);
            case 0xF922:
                return ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000 + RemoteServer.number(config, "nextcalibration.days") * 86400L)).array();
            default: {
                // odometer F912, K F918, L F91C, W F91D, speed F92C: the config's rdi.<id> as a number
                int value = RemoteServer.number(config, "rdi." + Integer.toHexString(id).toUpperCase());
                return ByteBuffer.allocate(4).putInt(value).array();
            }
        }
    }

    /** Firmware upload: size (and CRC32) first, then 255-byte chunks, then the end, checked. */
    void firmware(RemoteServer.Session session, int param, int seq, byte[] data) throws IOException {
        if (param == 0x41 && seq == 0 && session != firmwareSession) {
            ByteBuffer head = ByteBuffer.wrap(data);
            firmwareSize = head.getInt() & 0xFFFFFFFFL;
            firmwareCrc = data.length >= 8 ? head.getInt() & 0xFFFFFFFFL : -1;
            firmware.reset();
            log("firmware upload of " + firmwareSize + " bytes, CRC32 " + (firmwareCrc < 0 ? "not sent" : Long.toHexString(firmwareCrc)));
            long max = RemoteServer.number(config, "fwmax");
            if (max > 0 && firmwareSize > max) {
                log("firmware of " + firmwareSize + " bytes is too big (at most " + max + ")");
                session.send(TERMINAL, FIRMWARE, 0x44, 0, new byte[0]);
                return;
            }
            firmwareSession = session;
            session.send(TERMINAL, FIRMWARE, 0x40, 1, new byte[0]);
        } else if (param == 0x41) {
            firmware.write(data);
            session.send(TERMINAL, FIRMWARE, 0x40, seq + 1, new byte[0]);
        } else if (param == 0x42) {
            firmwareSession = null;
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(firmware.toByteArray());
            if (firmware.size() != firmwareSize || (firmwareCrc >= 0 && crc.getValue() != firmwareCrc)) {
                log("firmware received " + firmware.size() + " bytes, CRC32 " + Long.toHexString(crc.getValue()) + ": refused");
                session.send(TERMINAL, FIRMWARE, 0x45, 0, new byte[] {firmware.size() != firmwareSize ? (byte) 1 : (byte) 2});
            } else {
                log("firmware written: " + firmware.size() + " bytes, CRC32 " + Long.toHexString(crc.getValue()));
                session.send(TERMINAL, FIRMWARE, 0x43, 0, new byte[0]);
            }
        }
    }

    /** The CAN dialogue with the vehicle unit: tester present, session, remote authentication. */
    void can(RemoteServer.Session session, byte[] data) throws IOException {
        int sid = data[0] & 0xFF;
        if (sid == 0x3E) {
            session.send(CAN, SMARTCARD, 0, 0, new byte[] {0x7E, 0});
        } else if (sid == 0x10) {
            session.send(CAN, SMARTCARD, 0, 0, new byte[] {0x50, data[1]});
        } else if (sid == 0x37) {
            session.send(CAN, SMARTCARD, 0, 0, new byte[] {0x77, 0});
        } else if (sid == 0x31 && data.length >= 5) {
            int step = data[4];
            byte[] rest = Arrays.copyOfRange(data, 5, data.length);
            switch (step) {
                case 1:
                    log("remote session, company card ATR " + HexFormat.of().formatHex(rest));
                    authStep = 1;
                    routine(session, 4, new byte[] {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x02});
                    break;
                case 3:
                    cardAnswer(session, rest);
                    break;
                case 7:
                    requested = 0;
                    for (int i = 0; i + 2 < rest.length; ) {
                        if (rest[i] == 1) {
                            requested |= 1;
                            i += 14;
                        } else if (rest[i] == 6) {
                            requested |= rest[i + 2] == 1 ? 2 : 4;
                            i += 3;
                        } else {
                            i += 2;
                        }
                    }
                    log("download parameters: " + requested);
                    authStep = 3;
                    routine(session, 8, new byte[0]);
                    break;
                case 9:
                    authStep = 0;
                    session.send(CAN, SMARTCARD, 0, 0, new byte[] {0x77, 0});
                    break;
                default:
                    routine(session, 0x0E, new byte[0]);
                    break;
            }
        } else {
            session.send(CAN, SMARTCARD, 0, 0, new byte[] {0x7F, (byte) sid, 0x11});
        }
    }

    /** Checks the company card's answer to the vehicle unit's last APDU. */
    void cardAnswer(RemoteServer.Session session, byte[] rapdu) throws IOException {
        boolean ok = rapdu.length >= 2 && rapdu[rapdu.length - 2] == (byte) 0x90 && rapdu[rapdu.length - 1] == 0;
        if (ok && authStep == 1) {
            authStep = 2;
            routine(session, 4, new byte[] {0x00, (byte) 0xB0, 0x00, 0x01, 0x08});
        } else if (ok && authStep == 2) {
            String serial = HexFormat.of().formatHex(rapdu, 0, rapdu.length - 2).toUpperCase();
            if (serial.equals(expectedSerial)) {
                log("company card " + serial + " accepted");
                routine(session, 6, new byte[0]);
            } else {
                log("company card " + serial + " refused, this vehicle unit is locked to " + expectedSerial);
                authStep = 0;
                routine(session, 0x10, new byte[0]);
            }
        } else {
            log("company card answer " + HexFormat.of().formatHex(rapdu) + " refused");
            authStep = 0;
            routine(session, 0x0E, new byte[0]);
        }
    }

    /** 71 01 01 80, the routine's step and its data. */
    void routine(RemoteServer.Session session, int step, byte[] data) throws IOException {
        byte[] answer = new byte[5 + data.length];
        answer[0] = 0x71;
        answer[1] = 1;
        answer[2] = 1;
        answer[3] = (byte) 0x80;
        answer[4] = (byte) step;
        System.arraycopy(data, 0, answer, 5, data.length);
        session.send(CAN, SMARTCARD, 0, 0, answer);
    }

    /** Sequence 0: the header of the stored file; then its 255-byte chunks. */
    void transfer(RemoteServer.Session session, int channel, int seq) throws IOException {
        byte[] file = stored[channel - TACHO];
        if (file == null) {
            session.send(TERMINAL, 0x3A, 0, new byte[0]);
            return;
        }
        int param = channel == TACHO ? 0x34 : channel == CARD1 ? 0x36 : 0x38;
        if (seq == 0) {
            long time = storedTime[channel - TACHO];
            session.send(TERMINAL, channel, param, 0, channel == TACHO ? tachoHeader(file, time) : cardHeader(file, time));
            return;
        }
        int from = (seq - 1) * 255;
        byte[] chunk = Arrays.copyOfRange(file, Math.min(from, file.length), Math.min(from + 255, file.length));
        session.send(TERMINAL, channel, param, seq, chunk);
    }

    /** size, VU time, start, days, flags; VIN, nation and VRN of the overview; VU time again. */
    static byte[] tachoHeader(byte[] file, long now) {
        ByteBuffer in = ByteBuffer.wrap(file);
        int overview = 2 + 388;
        long min = in.getInt(overview + 36) & 0xFFFFFFFFL;
        long max = in.getInt(overview + 40) & 0xFFFFFFFFL;
        ByteBuffer h = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(file.length).putInt((int) now).putInt((int) min).putInt((int) ((max - min) / 86400 + 1)).put((byte) 1).put((byte) 0);
        h.put((byte) 1).put(file, overview, 17).put(file[overview + 17]).put(file, overview + 18, 14);
        h.put((byte) 0).putInt((int) now);
        return h.array();
    }

    /** size, download time, start, days, flags; card number, names and nation of EF Identification. */
    static byte[] cardHeader(byte[] file, long now) {
        int id = block(file, 0x0520);
        // the days of activity: from the oldest to the newest daily record of EF Driver Activity
        int activity = block(file, 0x0504);
        long oldest = 0, newest = 0;
        if (activity + 8 <= file.length) {
            ByteBuffer a = ByteBuffer.wrap(file, activity, file.length - activity).slice();
            oldest = a.getInt(4 + (a.getShort(0) & 0xFFFF) + 4) & 0xFFFFFFFFL;
            newest = a.getInt(4 + (a.getShort(2) & 0xFFFF) + 4) & 0xFFFFFFFFL;
        }
        ByteBuffer h = ByteBuffer.allocate(108).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(file.length).putInt((int) now).putInt((int) oldest).putInt(oldest == 0 ? 0 : (int) ((newest - oldest) / 86400 + 1)).put((byte) 1).put((byte) 0);
        h.put(file, id + 1, 16).put(file, id + 65, 36).put(file, id + 101, 36).put(file[id]);
        return h.array();
    }

    /** Where the content of a card file's data block starts (after 0x76 0x06 and 5 header bytes). */
    static int block(byte[] file, int fid) {
        int at = 2;
        while (at + 5 <= file.length && !(((file[at] & 0xFF) << 8 | (file[at + 1] & 0xFF)) == fid && file[at + 2] == 0)) {
            at += 5 + ((file[at + 3] & 0xFF) << 8 | (file[at + 4] & 0xFF));
        }
        return at + 5;
    }

}
