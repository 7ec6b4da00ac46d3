package IxteNix;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Reads the vehicle unit's parameters one record data identifier after the other (Read Data By
 * Identifier): the request of the current identifier, the answers kept by identifier.
 */
public class RDI {

    /** The identifiers read, with their names. */
    private static final int[] IDS = {0xF190, 0xF97E, 0xF97D, 0xF90B, 0xF912, 0xF918, 0xF91C, 0xF91D, 0xF921, 0xF922, 0xF92C};
    /**
     * Must stay parallel to IDS, in the same order and length.
     */
    private static final String[] NAMES = {"VIN", "Vehicle registration number", "Registering member state",
        "Current date time", "Odometer", "K constant", "L tyre circumference", "W vehicle characteristic constant",
        "Tyre size", "Next calibration date", "Speed authorised"};

    private int index = 0;
    private final Map<Integer, byte[]> values = new LinkedHashMap<>();

    /**
     * @return the request of the current identifier: its two bytes.
     */
    public byte[] getRDIByte() {
        return new byte[]{(byte) (IDS[index] >> 8), (byte) IDS[index]};
    }

    /**
     * Moves to the next identifier; past the last one it starts over and throws.
     */
    public void next() {
        // The index is reset before throwing, so it never equals IDS.length and the next round
        // starts at 0xF190.
        if (++index >= IDS.length) {
            index = 0;
            throw new NoSuchElementException();
        }
    }

    public void addValue(byte hi, byte lo, byte[] data) {
        // Masking stops a negative byte from sign-extending, so 0xF9, 0x0B gives the key 0xF90B,
        // which matches IDS.
        values.put((hi & 0xFF) << 8 | (lo & 0xFF), data);
    }

    /**
     * A vehicle unit's answer: 0x62, the identifier, the data.
     */
    public void addValue(byte[] resp) {
        // Byte 0 is skipped and bytes 1 and 2 are the identifier. A 3-byte answer gives empty
        // data; a shorter one throws.
        byte[] data = new byte[resp.length - 3];
        System.arraycopy(resp, 3, data, 0, data.length);
        addValue(resp[1], resp[2], data);
    }

    /**
     * Logs and shows every value read: VIN, registration number and tyre size as text, the others
     * in hex.
     */
    public void viewMap() {
        StringBuilder text = new StringBuilder();
        // Walks IDS rather than the map, so unanswered or unlisted identifiers are skipped.
        for (int i = 0; i < IDS.length; i++) {
            byte[] data = values.get(IDS[i]);
            if (data != null) {
                boolean isText = IDS[i] == 0xF190 || IDS[i] == 0xF97E || IDS[i] == 0xF921;
                // NUL padding becomes spaces before trimming.
                String value = isText ? new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).replace('\0', ' ').trim() : Globals.getHexString(data);
                text.append(String.format("%04X %s: %s%n", IDS[i], NAMES[i], value));
            }
        }
        Main.getLogger().info("Parameters read:\n{}", text);
        if (!java.awt.GraphicsEnvironment.isHeadless() && Main.TermTable != null) {
            javax.swing.SwingUtilities.invokeLater(() -> Globals.showMessageDialog(Main.TermTable, text.toString(), Main.GetName() + "RDI", javax.swing.JOptionPane.INFORMATION_MESSAGE));
        }
    }
}
