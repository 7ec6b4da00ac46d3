package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A driver card of the company, as the server lists it and as the downloads update it. Cards are
 * registered by card number; like Terminal, every change refreshes its row of the main window and
 * status messages go to the status list.
 */
public class DriverCard {

    /**
     * Shared register keyed by card number. Registering a number that is already present replaces
     * the earlier card in the map.
     */
    private static final HashMap<String, DriverCard> map = new HashMap<>();

    public static enum MessageType {Info, Warning, Error, Success}

    private boolean displayerror = false;
    private long lastdownloaddate = 0;
    private long lastdisplaymessagedate = 0;
    private String cardnumber;
    private String lastrdu;
    private String lastname;
    private String firstname;
    private String message;
    private final Logger logger = LoggerFactory.getLogger("com.svt.Tachosafe.DriverCard");

    /**
     * One record of the server's driver card list: display-error flag (1 byte), last download
     * (4 bytes, seconds), then the lines card number, last RDU id, last name, first name.
     */
    DriverCard(DataInputStream in) {
        try {
            this.displayerror = in.readByte() != 0;
            // The int is read as unsigned seconds and turned into milliseconds, so the bytes FF FF
            // FF FF give 4294967295000 rather than a negative time.
            this.lastdownloaddate = (in.readInt() & 0xFFFFFFFFL) * 1000L;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            this.cardnumber = reader.readLine();
            this.lastrdu = reader.readLine();
            this.lastname = reader.readLine();
            this.firstname = reader.readLine();
            // Only a card whose four lines were all read is registered. An IOException before this
            // point leaves it out of the register.
            register();
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    DriverCard(byte[] cardnumber, long lastdownloaddate, String rduid, String lastname, String firstname) {
        // The bytes are decoded with the platform charset and trimmed, so padding does not become
        // part of the key.
        this.cardnumber = new String(cardnumber).trim();
        this.lastdownloaddate = lastdownloaddate;
        this.lastrdu = rduid;
        this.lastname = lastname;
        this.firstname = firstname;
        register();
    }

    private void register() {
        map.put(cardnumber, this);
    }

    /**
     * The list is read afresh: with 0 the register forgets every card.
     */
    public static void setCardCount(int count) {
        // Only a count of 0 clears the register. Any other count leaves it unchanged.
        if (count == 0) {
            map.clear();
        }
    }

    /**
     * @return the card with this number, or null when it is unknown.
     */
    public static DriverCard getDriverCardbyCardNumber(String cardnumber) {
        // The key is trimmed before lookup, so " 00123 " finds a card stored as "00123".
        return cardnumber == null ? null : map.get(cardnumber.trim());
    }

    public String getCardNumberString() {
        return cardnumber;
    }

    public void setCardNumber(byte[] cardnumber) {
        // The old key is removed first, so the card is no longer found under its previous number.
        // A card that already held the new number loses its entry.
        map.remove(this.cardnumber);
        this.cardnumber = new String(cardnumber).trim();
        map.put(this.cardnumber, this);
        UpdateDriverTable(1);
    }

    public String getLastName() {
        return lastname;
    }

    public void setLastName(String lastname) {
        this.lastname = lastname;
        UpdateDriverTable(2);
    }

    public String getFirstName() {
        return firstname;
    }

    public void setFirstName(String firstname) {
        this.firstname = firstname;
        UpdateDriverTable(3);
    }

    public String getLastRDU() {
        return lastrdu;
    }

    public void setLastRDU(Terminal term) {
        this.lastrdu = term.getID();
        UpdateDriverTable(4);
    }

    public long getLastDownloadDate() {
        return lastdownloaddate;
    }

    public String getLastDownloadDateString() {
        return Globals.getDateReadable(lastdownloaddate, false);
    }

    public String getLastDownloadDateFormatString() {
        return Globals.getFormatedDayHour(lastdownloaddate, false);
    }

    public void setLastDownloadDate(long date) {
        this.lastdownloaddate = date;
        // The next download date is derived from the last one, so both date columns are refreshed.
        UpdateDriverTable(5);
        UpdateDriverTable(6);
    }

    public long getNextDownloadDate() {
        return Settings.getNextCardDownloadDate(lastdownloaddate);
    }

    public String getNextDownloadDateString() {
        return Globals.getDateReadable(getNextDownloadDate(), true);
    }

    public String getNextDownloadDateFormatString() {
        return Globals.getFormatedDayHour(getNextDownloadDate(), true);
    }

    public boolean isDisplayError() {
        return displayerror;
    }

    /**
     * A changed flag is sent to the server.
     */
    public void setDisplayError(boolean displayerror) {
        // Setting the same value again sends nothing to the server and does not refresh the row.
        if (this.displayerror != displayerror) {
            this.displayerror = displayerror;
            Main.MainConnection.UpdateDriverCardDisplayError(cardnumber);
            UpdateDriverTable(0);
        }
    }

    public long getLastDisplayMessageDate() {
        return lastdisplaymessagedate;
    }

    public void setLastDisplayMessageDate(long date) {
        this.lastdisplaymessagedate = date;
    }

    /**
     * Never returns null.
     */
    public String getLastMessage() {
        // Column 7 of the table and later comparisons never see null before the first status
        // message.
        return message == null ? "" : message;
    }

    /**
     * Logs the message; a new message shows in the card's row and on top of the status list.
     */
    public void setStatusMsg(MessageType type, String msg) {
        // Without the main window the message is dropped completely. It is neither logged nor
        // stored.
        if (Main.TermTable == null) {
            return;
        }
        switch (type) {
            case Error:
                logger.error(msg);
                break;
            case Warning:
                logger.warn(msg);
                break;
            default:
                logger.info(msg);
                break;
        }
        // A message equal to the current one is logged again but adds no new status row.
        if (this.message == null || this.message.compareTo(msg) != 0) {
            this.message = msg;
            UpdateDriverTable(7);
            Object[] status = new Object[Terminal.StatusCount];
            status[Terminal.StatusDateIndex] = Globals.getFormatedDayHour(System.currentTimeMillis(), true);
            // The driver's name and card number go into the slots that terminal status rows use
            // for vehicle name and registration.
            status[Terminal.StatusVechicleNameIndex] = this.firstname + " " + this.lastname;
            status[Terminal.StatusRegistrationNumberIndex] = this.cardnumber;
            status[Terminal.StatusTypeIndex] = Main.messages.getString(type.toString());
            status[Terminal.StatusMessageIndex] = msg;
            try {
                Main.TermTable.modelStatusListTable.insertRow(0, status);
                // The newest row is inserted at index 0, so trimming to Globals.RowCount drops the
                // oldest rows.
                if (Main.TermTable.modelStatusListTable.getRowCount() > Globals.RowCount) {
                    Main.TermTable.modelStatusListTable.setRowCount(Globals.RowCount);
                }
            } catch (Exception x) {
            }
        }
    }

    /**
     * column is a DriverCardListModel index, from 0 for the display-error flag to 7 for the last
     * message.
     */
    public void UpdateDriverTable(int column) {
        if (Main.TermTable != null) {
            Main.TermTable.UpdateDriverTable(this, column);
        }
    }
}
