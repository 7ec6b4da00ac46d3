/*
 * Holds one access-point entry (index, auth type, key type, SSID and password) and converts it
 * between a 65-byte record, a table row and raw fields. The stream constructor reads the record
 * layout that getDataByte writes: one packed type byte, then 32 SSID bytes, then 32 password
 * bytes. Both constructors take the index from the shared static counter, so setCount(0) must come
 * before building a fresh list if numbering should restart at zero. The useopen and loaded flags
 * are likewise shared by every instance.
 */
package IxteNix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class APListData {
    private static int count = 0;
    private static boolean useopen = false;
    private static boolean loaded = false;
    public int index;
    public int auth;
    public int key;
    public byte[] ssid;
    public byte[] pass;
    Terminal terminal;

    public static int getCount() {
        return count;
    }
    public static void setCount(int aCount) {
        count = aCount;
    }
    public static boolean isUseopen() {
        return useopen;
    }
    public static void setUseopen(boolean aUseopen) {
        useopen = aUseopen;
    }
    public static boolean isLoaded() {
        return loaded;
    }
    public static void setLoaded(boolean aLoaded) {
        loaded = aLoaded;
    }
    /**
     * Keeps key as given but masks auth to its low five bits, since getDataByte packs it beside a
     * three-bit key. Either array longer than 32 bytes makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    APListData(Terminal term, byte[] sessionid, byte[] password, int type, int key) {
        terminal = term;
        index = count++;
        auth = type;
        this.key = key;
        auth &= 0x1F;
        // spaces are stored as '$', everything after the first zero byte is cleared
        ssid = new byte[32];
        System.arraycopy(sessionid, 0, ssid, 0, sessionid.length);
        for (int i = 0; i < ssid.length; i++) {
            if (ssid[i] == 0x20) ssid[i] = 0x24;
            else if (ssid[i] == 0) {
                Arrays.fill(ssid, i, ssid.length, (byte)0);
                break;
            }
        }
        
        pass = new byte[32];
        System.arraycopy(password, 0, pass, 0, password.length);
        for (int i = 0; i < pass.length; i++) {
            if (pass[i] == 0x20) pass[i] = 0x24;
            else if (pass[i] == 0) {
                Arrays.fill(pass, i, pass.length, (byte)0);
                break;
            }
        }
    }
    /**
     * A short read leaves the rest of a field zero. An IOException is only logged, which can leave
     * later fields null.
     */
    APListData(Terminal term, DataInputStream in) {
        terminal = term;
        try {
            index = count++;
            auth = in.read();
            // The top three bits are the key and the low five the auth type: 0xA3 gives key 5 and
            // auth 3. A -1 from end of stream gives key 7 and auth 31.
            key = (auth & 0xE0) >> 5;
            auth &= 0x1F;
            ssid = new byte[32];
            in.read(ssid, 0, 32);
            for (int i = 0; i < ssid.length; i++) {
                // Turns '$' back into spaces, undoing the substitution the first constructor
                // makes.
                if (ssid[i] == 0x24) ssid[i] = 0x20;
                else if (ssid[i] == 0) {
                    Arrays.fill(ssid, i, ssid.length, (byte)0);
                    break;
                }
            }
            pass = new byte[32];
            in.read(pass, 0, 32);
            for (int i = 0; i < pass.length; i++) {
                if (pass[i] == 0x24) pass[i] = 0x20;
                else if (pass[i] == 0) {
                    Arrays.fill(pass, i, pass.length, (byte)0);
                    break;
                }
            }
        } catch (IOException ex) {
            terminal.getLogger().error(null, ex);
        }
    }
    /**
     * Builds a five-column table row. trim drops the trailing zero padding, and an auth or key
     * outside the lookup arrays falls back to entry 0. Entries with auth 0 show an empty key
     * column.
     */
    public Object[] getData() {
        Object[] data = new Object[5];
        data[0] = index;
        data[1] = new String(ssid).trim();
        if (auth < APList.TypeString.length) data[2] = APList.TypeString[auth];
        else data[2] = APList.TypeString[0];
        data[3] = new String(pass).trim();
        if (auth == 0) data[4] = "";
        else
        if (key < APList.KeyArray.length) data[4] = APList.KeyArray[key];
        else data[4] = APList.KeyArray[0];
        return data;
    }
    public byte[] getDataByte() {
        byte[] data = new byte[65];
        // Packs the header the same way the stream constructor unpacks it: key 5 and auth 3 give
        // 0xA3.
        data[0] = (byte) ((key << 5) | (byte)auth);
        System.arraycopy(ssid, 0, data, 1, ssid.length);
        System.arraycopy(pass, 0, data, 33, pass.length);
        return data;
    }
}
