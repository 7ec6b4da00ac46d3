package IxteNix;

import java.awt.Image;
import java.text.SimpleDateFormat;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Shared constants and static helpers; every member is static, so the class keeps no per-instance
 * state.
 */
public class Globals {

    // CONSTANTS

    public static final byte EUROPE = 0;
    public static final byte FRANCE = 1;
    public static final byte ITALY = 2;
    public static final byte SPAIN = 3;
    public static final byte CUSTOM = 4;

    public static final String FN_C_EUROPE = "cn_f_s_dt.DDD";
    public static final String FN_V_EUROPE = "cr_dt.DDD";
    public static final String FN_C_FRANCE = "cnd2t.C1B";
    public static final String FN_V_FRANCE = "crd2t.V1B";
    public static final String FN_C_SPAIN = "C_n_c_d_t.TGD";
    public static final String FN_V_SPAIN = "V_r_c_d_t.TGD";
    public static final String FN_C_ITALY = "C_d_t_f1_s_n.DDD";
    public static final String FN_V_ITALY = "M_d_t_r_v.DDD";
    public static final String FN_C_CUSTOM = "cn_f_s_dt.DDD";
    public static final String FN_V_CUSTOM = "cr_dt.DDD";

    public static final String APILink = "/TachoSafe/fileUpload";

    public static final boolean DEBUG = true;
    public static final long ONEDAY = 24 * 60 * 60;   // 1 day in seconds
    /**
     * The product is computed in int and fits (86,400,000). ONEDAY above is in seconds, so the two
     * must not be mixed.
     */
    public static final long ONEDAYmS = 24 * 60 * 60 * 1000;   // 1 day in milliseconds

    public static int LoginErrorConnectionRetry = 60000; // 1 min
    public static int CheckTerminalsDownloadingInterval = 5;
    public static int CheckTerminalsDownloadingWaitingTime = 60;
    public static long CheckTerminalsOfflineInterval = ONEDAYmS;   // 1 day
    public static int CheckTerminalsOnlineInterval = 60 * 60 * 1000;   // 1 hours
    public static int CheckTerminalsCANErrorInterval = 5 * 60 * 1000;   // 5 mins
    public static int DelayCardDownload = 30 * 60 * 1000;   // 30 mins
    public static int DelayCardDownloadShort = 3 * 60 * 1000;   // 3 min
    public static int DelayTachographDownload = 30 * 60 * 1000;   // 30 mins
    public static int DelayTachographDownloadShort = 3 * 60 * 1000;   // 3 min
    public static int CheckDriverCardInterval = 60 * 60 * 1000;   // 1 hours
    public static int ResponseTimeout = 45000;
    public static int MainWaitTimeout = 1000;   // 1 sec, the main connection's wait between commands
    public static int RetryCount = 5;

    public static final String[][] Languages = {
        {"en", ""},
        {"fr", ""}};
                   
    public static final int DaysOffline = 5;   // days

    public static final int DriverCardDownloadPast = 5;   // Default download day in past

    /**
     * Milliseconds for 12, 24, 48, 96 and 144 hours. Each product is computed in int before
     * widening, and the largest (518,400,000) stays below the int limit.
     */
    public static final long[] Intervals = {3600 * 12 * 1000, 3600 * 24 * 1000, 3600 * 48 * 1000, 3600 * 96 * 1000, 3600 * 144 * 1000};
    public static final long[] Downloadcount = {0, 5, 5, 5, 5};
    public static final long[] DownloadDecrease = {0, 2, 2, 2, 2};
    
    public static final int RowCount = 10000;

    // FUNCTIONS

    /**
     * Puts the arguments in the place of {0}, {1}, ... of the text.
     */
    public static String Stringformat(String text, Object... args) {
        // Replaces one argument at a time: "{0} of {1}" with 3 and 7 gives "3 of 7". A placeholder
        // with no argument stays, and null becomes "null". An argument whose text holds a later
        // placeholder such as "{1}" is itself replaced in the next pass.
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    public static String getFormatedDay(long date, boolean future) {
        // A new SimpleDateFormat on each call, since that class is not thread-safe. The default
        // time zone applies and the future flag has no effect.
        return date == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(date));
    }

    public static String getFormatedDayHour(long date, boolean future) {
        return date == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(date));
    }

    /**
     * The date as days from today: "today", "in 3 days" for a future date, "3 days ago" for a
     * past one.
     */
    public static String getDateReadable(long date, boolean future) {
        if (date == 0) {
            return "";
        }
        // getDayIn floors and getDayDifference truncates toward zero. A date 36 hours ahead with
        // future set gives "in 1 day". A date 12 hours ago with future set gives -1, so the plain
        // date is shown.
        long days = future ? getDayIn(date) : getDayDifference(date);
        if (days == 0) {
            return "today";
        }
        if (days < 0) {
            return getFormatedDay(date, future);
        }
        return future ? "in " + days + (days == 1 ? " day" : " days") : days + (days == 1 ? " day ago" : " days ago");
    }

    /**
     * Icon of a resource beside this class ("images/x.png") or on an absolute path
     * ("/IxteNix/images/x.png"); null when it is missing.
     */
    public static ImageIcon createImageIcon(String path, String description) {
        java.net.URL url = Globals.class.getResource(path);
        if (url == null) {
            // The quote is doubled because a log call with parameters is formatted by
            // MessageFormat, where '' yields one quote; a single quote would stop {0} being filled
            // in.
            Downloader.getLogger().log(Level.SEVERE, "Couldn''t find file: {0}", path);
            return null;
        }
        return new ImageIcon(url, description);
    }

    public static Image createTrayImage(String path, String description) {
        ImageIcon icon = createImageIcon(path, description);
        return icon == null ? null : icon.getImage();
    }

    /**
     * Makes a text safe as a file or folder name: characters other than letters, digits, space,
     * dot, '-' and '_' become '_'.
     */
    public static String ReplaceSpecialChars(String name) {
        // \p{L} and \p{N} keep letters and digits of any script, so "Zoë/04:2" becomes "Zoë_04_2".
        // A null name throws.
        return name.replaceAll("[^\\p{L}\\p{N} ._-]", "_");
    }

    /**
     * Reads 4 bytes big-endian, as WriteLongToArray writes them.
     */
    public static long ReadLongFromArrayBE(byte[] arr, int off) {
        // Each byte is masked and widened before shifting, so a leading 0xFF gives 4278190080,
        // never a negative value. off+3 must lie inside the array.
        long l = (long) (arr[off++] & 0xff) << 24;
        l |= (long) (arr[off++] & 0xff) << 16;
        l |= (long) (arr[off++] & 0xff) << 8;
        l |= arr[off] & 0xff;
        return l;
    }

    /**
     * A message dialog that closes itself after the given seconds.
     */
    public static void showMessageDialogCountDown(java.awt.Component comp, String message, String title, int messageType, int seconds) {
        showCountDown(comp, new JOptionPane(message, messageType), title, seconds);
    }

    /**
     * A yes/no dialog that answers no (JOptionPane.NO_OPTION) when the given seconds run out.
     */
    public static int showConfirmDialogCountDown(java.awt.Component comp, String message, String title, int seconds) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
        Object value = showCountDown(comp, pane, title, seconds);
        return value instanceof Integer ? (Integer) value : JOptionPane.NO_OPTION;
    }

    private static Object showCountDown(java.awt.Component comp, JOptionPane pane, String title, int seconds) {
        Downloader.getLogger().info(String.valueOf(pane.getMessage()));
        JDialog dialog = pane.createDialog(comp, title);
        dialog.setAlwaysOnTop(true);
        // The timer fires on the event thread and disposes the dialog, which ends the blocking
        // setVisible call below.
        Timer timer = new Timer(seconds * 1000, e -> dialog.dispose());
        timer.setRepeats(false);
        timer.start();
        dialog.setVisible(true);
        timer.stop();
        dialog.dispose();
        // After a timeout the value is still the pane's uninitialized marker, not an Integer,
        // which showConfirmDialogCountDown maps to NO_OPTION.
        return pane.getValue();
    }
    /**
     * Little-endian: bytes 01 00 00 00 give 1 here but 16777216 in ReadLongFromArrayBE. Output of
     * WriteLongToArray must be read with the BE variant.
     */
    public static long ReadLongFromArray(byte[] arr, int off) {
        long l = arr[off++] & 0xff;
        l |= (long) (arr[off++] & 0xff) << 8;
        l |= (long) (arr[off++] & 0xff) << 16;
        l |= (long) (arr[off++] & 0xff) << 24;
        return l;
    }

    public static void WriteLongToArray(long l, byte[] arr, int off) {
        // Writes only the low 32 bits, most significant first: 0x12345678 becomes 12 34 56 78.
        arr[off++] = (byte) ((l & 0xFF000000) >> 24);
        arr[off++] = (byte) ((l & 0x00FF0000) >> 16);
        arr[off++] = (byte) ((l & 0x0000FF00) >> 8);
        arr[off++] = (byte) (l & 0x000000ff);
    }

    public static String getHexString(byte b) {
        // Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero: 0x0A
        // gives "10a", then "0A".
        return Integer.toString((b & 0xff) + 0x100, 16).substring(1).toUpperCase();
    }

    public static String getHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        return getHexString(b, 0, b.length);
    }

    public static String getHexString(byte[] b, int len) {
        if (b == null) {
            return "";
        }
        return getHexString(b, 0, len);
    }

    public static String getHexString(byte[] b, int off, int len) {
        String result = "";
        if (b == null) {
            return "";
        }
        // An index outside the array is logged, and the digits gathered so far are returned.
        try {
            for (int i = off; i < len; i++) {
                result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1).toUpperCase();
            }
        } catch (Exception ex) {
            Downloader.getLogger().log(Level.SEVERE, null, ex);
        }
        return result.toUpperCase();
    }

    public static byte[] getByteArray(String s) {
        // Two hex digits per byte. An odd last character is ignored, and a non-hex pair throws
        // NumberFormatException. "0AFF1" gives 10 and -1.
        int len = s.length() / 2;
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            ret[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    public static void showMessageDialog(java.awt.Component comp, Object message, String title, int messageType) {
        // The message is logged first, so a null message throws here.
        Downloader.getLogger().info(message.toString());
        if (comp == null) {
            // With no parent, a shown undecorated frame becomes the dialog's owner.
            // setLocationRelativeTo(null) centres it on screen, and the frame is disposed once the
            // dialog closes.
            JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            JOptionPane.showMessageDialog(frame, message, title, messageType);
            frame.dispose();
        } else {
            JOptionPane.showMessageDialog(comp, message, title, messageType);
        }
    }

    public static String showInputDialog(java.awt.Component comp, Object message, String title, int messageType) {
        Downloader.getLogger().info(message.toString());
        if (comp == null) {
            JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            String s = JOptionPane.showInputDialog(frame, message, title, messageType);
            frame.dispose();
            return s;
        } else {
            return JOptionPane.showInputDialog(comp, message, title, messageType);
        }
    }

    public static int showConfirmDialog(java.awt.Component comp, Object message, String title, int messageType) {
        int r;
        if (comp == null) {
            JFrame frame = new JFrame(title);
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(comp);
            r = JOptionPane.showConfirmDialog(frame, message, title, messageType);
            frame.dispose();
        } else {
            r = JOptionPane.showConfirmDialog(comp, message, title, messageType);
        }
        return r;
    }

    public static long getDayDifference(long date) {
        return ((new java.util.Date()).getTime() - date) / ONEDAYmS;
    }

    public static long getDayIn(long date) {
       // The division is done in double so that floor rounds negatives down: 12 hours ago gives
       // -1, while 12 hours ahead gives 0.
       return (long)Math.floor(((date) - (new java.util.Date()).getTime()) / ((double) ONEDAYmS));
    }

}
