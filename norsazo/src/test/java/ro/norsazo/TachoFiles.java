package ro.norsazo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * Builds small Gen1 tachograph files for the tests (a driver card, a workshop card and a VU
 * download), signed under the test root key, src/test/resources/ro/norsazo/helper/EC_PK.bin.
 */
public class TachoFiles {

    /** Private exponent of the test root key. */
    private static final String ROOT_D = "4fb28328e6e08bc58d978e69d58e0af61c092163898fb6613a2ca45633c0ffd6da3bfa930e53ee706a4d321e608925475b3f71a5fe914149f7dd8eefdfa45f2b6bd0b170d53666f81026f72cdd350355a43ddc54856a313c3779ee1bedf015b35ac4187ff135fe04f5982f0be10b195ef5a3a01ae2317c8e6057d4a6931f091";

    public static final long DAY1 = 1733011200L; // 2024-12-01 00:00 UTC
    public static final long DAY2 = DAY1 + 86400;

    private final byte[] memberStateCert;
    private final byte[] equipmentCert;
    private final PrivateKey equipmentKey;

    public TachoFiles() throws Exception {
        // The resource path is resolved relative to package ro/norsazo. It holds an 8-byte key
        // reference, a 128-byte modulus, and 8 more bytes that are never read here. If the
        // resource is missing, in is null and the constructor throws.
        byte[] root = new byte[144];
        try (InputStream in = TachoFiles.class.getResourceAsStream("helper/EC_PK.bin")) {
            in.readNBytes(root, 0, 144);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With 1024-bit keys every modulus and every signature is 128 bytes, the size that
        // certificate(), fixed() and block() write.
        generator.initialize(1024);
        KeyPair memberState = generator.generateKeyPair();
        KeyPair equipment = generator.generateKeyPair();
        byte[] msId = {'M', 'S', 'K', 'E', 'Y', 0, 0, 1};
        // The root key signs the member state certificate, and the member state key signs the
        // equipment certificate. msId is the holder reference of the first and the authority
        // reference of the second, which links the chain.
        memberStateCert = certificate(Arrays.copyOf(root, 8), new BigInteger(1, Arrays.copyOfRange(root, 8, 136)),
                new BigInteger(ROOT_D, 16), msId, (RSAPublicKey) memberState.getPublic());
        equipmentCert = certificate(msId, ((RSAPublicKey) memberState.getPublic()).getModulus(),
                ((RSAPrivateKey) memberState.getPrivate()).getPrivateExponent(), new byte[] {'E', 'Q', 'K', 'E', 'Y', 0, 0, 2},
                (RSAPublicKey) equipment.getPublic());
        // Only the equipment private key is kept; sign() uses it for every data block.
        equipmentKey = equipment.getPrivate();
    }

    /** A Gen1 certificate (signature 128, Cn' 58, CAR 8) of holderKey, signed by the authority key. */
    private static byte[] certificate(byte[] car, BigInteger n, BigInteger d, byte[] chr, RSAPublicKey holderKey) throws Exception {
        // 1 + 8 + 11 + 8 + 128 + 8 = 164 bytes.
        byte[] c = ByteBuffer.allocate(164).put((byte) 1).put(car).put(new byte[11]).put(chr)
                .put(fixed(holderKey.getModulus(), 128)).put(fixed(holderKey.getPublicExponent(), 8)).array();
        // The 128-byte block to sign is a marker byte, the first 106 bytes of c, the 20-byte SHA-1
        // of all of c, and a marker byte: 1 + 106 + 20 + 1 = 128.
        byte[] sr = new byte[128];
        sr[0] = 0x6A;
        System.arraycopy(c, 0, sr, 1, 106);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(c), 0, sr, 107, 20);
        sr[127] = (byte) 0xBC;
        // 128 signature bytes, the other 164 - 106 = 58 bytes of c in clear, then the 8-byte
        // authority reference, making 194.
        return ByteBuffer.allocate(194).put(fixed(new BigInteger(1, sr).modPow(d, n), 128)).put(c, 106, 58).put(car).array();
    }

    private static byte[] fixed(BigInteger value, int size) {
        // toByteArray can add a leading sign byte, so a 1024-bit modulus gives 129 bytes; only the
        // low 128 are kept. Shorter values are zero-padded on the left, so a 3-byte exponent fills
        // the last 3 of 8 bytes.
        byte[] raw = value.toByteArray();
        byte[] result = new byte[size];
        int len = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - len, result, size - len, len);
        return result;
    }

    private byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(equipmentKey);
        signer.update(data);
        return signer.sign();
    }

    /** Text of a fixed length, padded with spaces; with a code page byte first when codePage >= 0. */
    public static byte[] text(String s, int length, int codePage) {
        ByteBuffer b = ByteBuffer.allocate(length + (codePage >= 0 ? 1 : 0));
        if (codePage >= 0) {
            b.put((byte) codePage);
        }
        // A longer string is cut to length. The loop pads only when it is shorter, relying on
        // ISO-8859-1 giving one byte per character.
        byte[] t = Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), length);
        for (int i = s.length(); i < length; i++) {
            t[i] = ' ';
        }
        return b.put(t).array();
    }

    /** ActivityChangeInfo 'scpaattttttttttt' of the driver slot, single, card inserted. */
    public static short change(int activity, int minutes) {
        // Minutes must stay below 2048 and activity within 0 to 3, or bits spill into the fields
        // above. Example: change(3, 360) is 0x1968.
        return (short) (activity << 11 | minutes);
    }

    private static byte[] u24(int v) {
        // Big-endian, and bits above 24 are dropped. Example: 1000 becomes 00 03 E8.
        return new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** A card file block: file id, type (0 data, 1 signature), size, content. */
    private void block(ByteArrayOutputStream out, int fid, byte[] content, boolean signed) throws Exception {
        // The content length must fit in a short. The signature covers only the content, not this
        // 5-byte header.
        out.write(ByteBuffer.allocate(5 + content.length).putShort((short) fid).put((byte) 0)
                .putShort((short) content.length).put(content).array());
        if (signed) {
            byte[] signature = sign(content);
            out.write(ByteBuffer.allocate(5 + 128).putShort((short) fid).put((byte) 1).putShort((short) 128).put(signature).array());
        }
    }

    /** EF Identification's card part (65 bytes): nation, card number 16, authority, 3 dates. */
    private static ByteBuffer cardIdentification(ByteBuffer b, int nation, String cardNumber) {
        // The casts to int hold because the largest value, DAY1 plus five years, is 1890691200,
        // still below 2147483647.
        return b.put((byte) nation).put(text(cardNumber, 16, -1)).put(text("Authority", 35, 1))
                .putInt((int) DAY1).putInt((int) DAY1).putInt((int) (DAY1 + 5 * 365 * 86400L));
    }

    /** The blocks that every card file has: ICC, IC, application identification, certificates. */
    private ByteArrayOutputStream cardStart(int cardType) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x76, 0x06});
        block(out, 0x0002, ByteBuffer.allocate(25).put((byte) 0).putInt(123456).put(new byte[] {0x12, 0x24, 0x01, 0x10})
                .put(text("e1-0001", 8, -1)).array(), false);
        block(out, 0x0005, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, false);
        // 1 + 2 + 1 + 1 + 2 + 2 + 1 + (cardType - 1) bytes, so only types 1 and 2 fill exactly the
        // 10 or 11 bytes allocated.
        block(out, 0x0501, ByteBuffer.allocate(cardType == 1 ? 10 : 11).put((byte) cardType).putShort((short) 0x0100).put((byte) 1).put((byte) 1)
                .putShort((short) 48).putShort((short) 1).put((byte) 0).put(new byte[cardType - 1]).array(), true);
        block(out, 0xC100, equipmentCert, false);
        block(out, 0xC108, memberStateCert, false);
        return out;
    }

    /** EF Driver activity data: two days, three and two changes, in a cyclic buffer of 44 bytes. */
    private static byte[] driverActivity() {
        // A 4-byte header with offsets 0 (oldest) and 18 (newest), then a 44-byte buffer. The days
        // take 18 + 16 = 34 bytes, leaving 10 zero bytes. Each day opens with the previous day's
        // length: 0, then 18.
        return ByteBuffer.allocate(48).putShort((short) 0).putShort((short) 18)
                .putShort((short) 0).putShort((short) 18).putInt((int) DAY1).putShort((short) 0x0001).putShort((short) 120)
                .putShort(change(3, 360)).putShort(change(0, 600)).putShort(change(2, 660))
                .putShort((short) 18).putShort((short) 16).putInt((int) DAY2).putShort((short) 0x0002).putShort((short) 250)
                .putShort(change(3, 420)).putShort(change(1, 900)).array();
    }

    /** EF Driver activity data of the card files made next; null: driverActivity() on a driver card, none on a workshop card. */
    public byte[] activity;

    /** EF Vehicles used: one vehicle. */
    private static byte[] vehiclesUsed(String vrn) {
        // 2 + 3 + 3 + 4 + 4 + 1 + 14 + 2 = 33 bytes.
        return ByteBuffer.allocate(33).putShort((short) 0).put(u24(1000)).put(u24(1370)).putInt((int) DAY1).putInt((int) DAY2)
                .put((byte) 0x29).put(text(vrn, 13, 1)).putShort((short) 7).array();
    }

    /** A driver card file: identification, one event, two days of activity, one vehicle used. */
    public byte[] driverCard(String cardNumber, String surname, String firstName) throws Exception {
        ByteArrayOutputStream out = cardStart(1);
        // 65 + 36 + 36 + 4 + 2 = 143 bytes.
        ByteBuffer identification = cardIdentification(ByteBuffer.allocate(143), 0x29, cardNumber);
        identification.put(text(surname, 35, 1)).put(text(firstName, 35, 1)).put(new byte[] {0x19, (byte) 0x80, 0x05, 0x17})
                .put(text("ro", 2, -1));
        block(out, 0x0520, identification.array(), true);
        // One 24-byte event record; the other 120 bytes stay zero.
        ByteBuffer events = ByteBuffer.allocate(144);
        events.put((byte) 0x05).putInt((int) DAY1 + 3600).putInt((int) DAY1 + 3700).put((byte) 0x29).put(text("B 123 ABC", 13, 1));
        block(out, 0x0502, events.array(), true);
        block(out, 0x0504, activity == null ? driverActivity() : activity, true);
        block(out, 0x0505, vehiclesUsed("B 123 ABC"), true);
        block(out, 0x050E, ByteBuffer.allocate(4).putInt((int) DAY2).array(), true);
        return out.toByteArray();
    }

    /** A workshop card file: identification and two calibrations in room for three. */
    public byte[] workshopCard(String cardNumber, String workshopName) throws Exception {
        ByteArrayOutputStream out = cardStart(2);
        // 65 + 4 * 36 + 2 = 211 bytes.
        ByteBuffer identification = cardIdentification(ByteBuffer.allocate(211), 0x0D, cardNumber);
        identification.put(text(workshopName, 35, 1)).put(text("Street 1", 35, 1)).put(text("Smith", 35, 1))
                .put(text("John", 35, 1)).put(text("de", 2, -1));
        block(out, 0x0520, identification.array(), true);
        // Each calibration record is 105 bytes. The leading short 2 matches the two records
        // written, and the third slot stays zero.
        ByteBuffer calibrations = ByteBuffer.allocate(3 + 3 * 105).putShort((short) 2).put((byte) 1);
        for (int i = 0; i < 2; i++) {
            calibrations.put((byte) (3 + i)).put(text("VIN0000000000000" + i, 17, -1)).put((byte) 0x0D).put(text("M AB " + i, 13, 1))
                    .putShort((short) 8000).putShort((short) 8000).putShort((short) 3200).put(text("315/80 R22.5", 15, -1))
                    .put((byte) 90).put(u24(100)).put(u24(100 + i)).putInt((int) DAY1).putInt((int) DAY1).putInt((int) DAY2)
                    .put(text("PART-" + i, 16, -1)).put(new byte[16]);
        }
        block(out, 0x050A, calibrations.array(), true);
        if (activity != null) {
            block(out, 0x0504, activity, true);
        }
        return out.toByteArray();
    }

    /** A VU block: TREP tag, data, and the signature of the data. */
    private void vuBlock(ByteArrayOutputStream out, int trep, byte[] unsigned, byte[] data) throws Exception {
        // The signature covers only data, so the unsigned part, for example the certificates of
        // block 1, is outside it.
        out.write(new byte[] {0x76, (byte) trep});
        out.write(unsigned);
        out.write(data);
        out.write(sign(data));
    }

    /** One day of VU activities: one card insertion and the given activity changes. */
    private byte[] vuActivities(long day, String cardNumber, short... changes) {
        // The 129 bytes are one card insertion record: 72 + 1 + 1 + 16 + 4 + 4 + 3 + 1 + 4 + 3 + 1
        // + 14 + 4 + 1.
        ByteBuffer b = ByteBuffer.allocate(4 + 3 + 2 + 129 + 2 + 2 * changes.length + 1 + 2);
        b.putInt((int) day).put(u24(1000)).putShort((short) 1);
        b.put(text("Popescu", 35, 1)).put(text("Ion", 35, 1)).put((byte) 1).put((byte) 0x29).put(text(cardNumber, 16, -1))
                .putInt((int) (day + 400 * 86400L)).putInt((int) day + 300).put(u24(1000)).put((byte) 0).putInt((int) day + 80000)
                .put(u24(1200)).put((byte) 0).put(text("", 13, 1)).putInt(0).put((byte) 0);
        b.putShort((short) changes.length);
        for (short change : changes) {
            b.putShort(change);
        }
        return b.put((byte) 0).putShort((short) 0).array();
    }

    /** A VU download: overview (VIN, VRN), two days of activities, one event, two speed blocks. */
    public byte[] vuDownload(String vin, String vrn, String companyName, String companyCard) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer overview = ByteBuffer.allocate(105);
        overview.put(text(vin, 17, -1)).put((byte) 0x29).put(text(vrn, 13, 1)).putInt((int) DAY2 + 86000).putInt((int) DAY1)
                .putInt((int) DAY2 + 86000).put((byte) 0x01).putInt((int) DAY2 + 86000).put((byte) 4).put((byte) 0x29)
                .put(text(companyCard, 16, -1)).put(text(companyName, 35, 1)).put((byte) 0).put((byte) 0);
        // 388 = 2 * 194. Here the member state certificate comes first, while cardStart writes the
        // equipment certificate first.
        vuBlock(out, 1, ByteBuffer.allocate(388).put(memberStateCert).put(equipmentCert).array(), overview.array());
        String driver = "D123456789012300";
        vuBlock(out, 2, new byte[0], vuActivities(DAY1, driver, change(3, 360), change(2, 600)));
        vuBlock(out, 2, new byte[0], vuActivities(DAY2, driver, change(3, 420), change(0, 700), change(3, 760)));
        // The 83-byte event record is 1 + 1 + 4 + 4 + 72 + 1.
        ByteBuffer events = ByteBuffer.allocate(1 + 1 + 83 + 9 + 1 + 1);
        events.put((byte) 0).put((byte) 1).put((byte) 0x07).put((byte) 0).putInt((int) DAY1 + 500).putInt((int) DAY1 + 560)
                .put(new byte[72]).put((byte) 2).put(new byte[9]).put((byte) 0).put((byte) 0);
        vuBlock(out, 3, new byte[0], events.array());
        // Each of the two speed blocks is 4 time bytes plus 60 speeds, 64 bytes.
        ByteBuffer speed = ByteBuffer.allocate(2 + 2 * 64).putShort((short) 2);
        for (int block = 0; block < 2; block++) {
            speed.putInt((int) DAY1 + 400 + 60 * block);
            for (int second = 0; second < 60; second++) {
                speed.put((byte) (block == 0 ? 50 : 80));
            }
        }
        vuBlock(out, 4, new byte[0], speed.array());
        return out.toByteArray();
    }
}
