/*
 * Decodes eighteen consecutive bytes into a 3 by 6 table of error counters and renders the
 * non-zero ones as text. Rows map to the bytes 0x35 to 0x37, and columns map to six named error
 * codes.
 */
package IxteNix;

public class CANErrorStatus {
    private final int WIDTH = 3;
    private final int HEIGHT = 6;
    private final byte[][] Remote_Download_Error_Counter = new byte[WIDTH][HEIGHT];
    /**
     * Fills the table row by row from data[index] onward, so data needs at least index+18 bytes.
     * The caller's index is not advanced.
     */
    CANErrorStatus(byte[] data, int index) {
        for (int i = 0; i < WIDTH; i++) {
            for (int j = 0; j < HEIGHT; j++) {
                Remote_Download_Error_Counter[i][j] = data[index++];
            }
        }
    }
    @Override
    public String toString() {
        String ret = "\n";
        for (byte i = 0; i < WIDTH; i++) {
            for (byte j = 0; j < HEIGHT; j++) {
                // Only counts from 1 to 127 are printed, since bytes are signed. A count of 2 at
                // row 1, column 3 adds an entry for byte 0x36 with code 0x24
                // REQUEST_SEQUENCE_ERROR and count 2.
                if (Remote_Download_Error_Counter[i][j] > 0) {
                    ret += "0x7F 0x"+Globals.getHexString((byte)(0x35+i));
                    switch (j) {
                        case 0: ret += " 0x11 - SERVICE_NOT_SUPPORTED: "+Remote_Download_Error_Counter[i][j]+"\t"; break;
                        case 1: ret += " 0x13 - INCORRECT_MESSAGE_LENGTH_OR_INVALID_FORMAT: "+Remote_Download_Error_Counter[i][j]+"\t"; break;
                        case 2: ret += " 0x22 - CONDITIONS_NOT_CORRECT: "+Remote_Download_Error_Counter[i][j]+"\t"; break;
                        case 3: ret += " 0x24 - REQUEST_SEQUENCE_ERROR: "+Remote_Download_Error_Counter[i][j]+"\t"; break;
                        case 4: ret += " 0x31 - REQUEST_OUT_OF_RANGE: "+Remote_Download_Error_Counter[i][j]+"\t"; break;
                        case 5: ret += " 0x71 - TRANSFER_DATA_SUSPENDED: "+Remote_Download_Error_Counter[i][j]+"\t"; break;
                    }
                }
            }
        }
        return ret;
    }
}
