package IxteNix;

/**
 * The 4 error bytes of a terminal Status record. Bit 0 tells that the terminal's Bluetooth
 * dongle, used for front downloads, was not found.
 */
public class ErrorBits {

    private final long bits;

    ErrorBits(byte[] resp, int index, Terminal term) {
        bits = Globals.ReadLongFromArray(resp, index);
    }

    public boolean isBlueToothDongle() {
        return (bits & 0x01) != 0;
    }

    public String getString() {
        // %08X prints at least eight upper-case hex digits, so 1 shows as 00000001.
        return "\tErrorBits: " + String.format("%08X", bits) + (isBlueToothDongle() ? " BlueToothDongleNotFound" : "");
    }
}
