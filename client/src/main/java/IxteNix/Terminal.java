/*
 * Holds one terminal's record, read from a server stream, and keeps a static registry of every
 * record by id so other code can look it up. The constructor decodes the binary and text fields,
 * derives the next download dates through Settings, registers the instance in the shared map and
 * then sets up a logger named after the id. Setters for displayed values push each change to
 * Main.TermTable by column number, and setStatusMsg also logs the text and adds a row at the top
 * of the status list. The capability methods at the end decide features from the type and fw
 * values alone.
 */
package IxteNix;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Terminal {
    
    /**
     * Registry of every constructed Terminal, keyed by its id string. A later terminal with the
     * same id replaces the earlier entry, and all instances and the static lookups share this one
     * map.
     */
    private static final HashMap map = new HashMap();
    
    /**
     * Starts at -1 and changes only through the static accessors below; nothing else in this class
     * updates it.
     */
    private static int lastcheckedcount = -1;
    
    /**
     * These icons are built when the class is first loaded, so Main.messages must already hold
     * these keys by then; each text argument is the icon's description.
     */
    private final static ImageIcon ImageAutentification = Globals.createImageIcon("images/tauth_16x16.png", Main.messages.getString("AuthenticationInProgress"));
    /**
     * The description of this icon is the CheckTerminal text formatted with the fixed value 5.
     */
    private final static ImageIcon ImageCheckTerminal   = Globals.createImageIcon("images/toff_long_16x16.png", Globals.Stringformat(Main.messages.getString("CheckTerminal"),Long.toString(5L)));
    private final static ImageIcon ImageDownloading      = Globals.createImageIcon("images/tdownload_16x16.png", Main.messages.getString("TerminalStatusDownload"));
    private final static ImageIcon ImageReceivingDownload      = Globals.createImageIcon("images/tupload_16x16.png", Main.messages.getString("TerminalStatusReceivingDownload"));
    private final static ImageIcon ImageTerminalOffline = Globals.createImageIcon("images/toff_16x16.png", Main.messages.getString("TerminalOffline"));
    private final static ImageIcon ImageTerminalOnline  = Globals.createImageIcon("images/tonline_16x16.png", Main.messages.getString("TerminalOnline"));
    private final static ImageIcon ImageCANError  = Globals.createImageIcon("images/tcanerror_16x16.png", Main.messages.getString("NoResponseReceivedFromCAN"));

    
    public static enum MessageType {Info, Warning, Error, Success}
    
    
    /**
     * Each state value is a single bit, so getStateIcon can clear the lowest bit (StateOnline) and
     * then match the download or error bit that remains.
     */
    public static final byte StateOffline = 0;
    public static final byte StateOnline  = 1;
    public static final byte StateDownloading = 2;
    public static final byte StateDownloaded = 4;
    public static final byte StateDownloadFailed = 8;
    public static final byte StateSending = 16;
    public static final byte StateAutentificating = 32;
    public static final byte StateCANError = 64;
    
    /**
     * Positions in each row that setStatusMsg builds for the status list; StatusCount is the row
     * length and matches the five StatusLabels entries.
     */
    public static final int StatusDateIndex                 = 0;
    public static final int StatusVechicleNameIndex         = 1;
    public static final int StatusRegistrationNumberIndex   = 2;
    public static final int StatusTypeIndex                 = 3;
    public static final int StatusMessageIndex              = 4;
    public static final int StatusCount                     = 5;
    
    /**
     * Column headers, in the same order as the Status*Index positions.
     */
    public static final String[] StatusLabels = {
        Main.messages.getString("Date"),
        Main.messages.getString("VechicleName"),
        Main.messages.getString("RegistrationNumber"),
        Main.messages.getString("Type"),
        Main.messages.getString("Message"),
    };
    /**
     * Holds the state without the roaming bit, which the constructor strips off.
     */
    private byte state                      = 0;
    private byte registrationnation         = 0;
    private byte type                       = 0;
    /**
     * Last online time in milliseconds, converted from the seconds sent on the stream; the other
     * time fields here use the same scaling.
     */
    private long lastonline                 = 0;
    private long lastchecked                = 0;
    private long tachographdownloaded       = 0;
    private long tachographdownloadeddate   = 0;    
    private long tachographdownloadeddays   = 0;
    private long carddownloaded             = 0;
    /**
     * The constructor replaces this default and clamps the value to the range of
     * Globals.Intervals.
     */
    private long carddownloadinterval       = Globals.Intervals[1];
    private long carddownloadcount          = 0;
    private long fw                         = 0;
    /**
     * Stays 0 until a last download time is known. Because 0 lies in the past, getStateIcon and
     * DelayDownload treat it as overdue.
     */
    private long nextdownloaddate;
    private long cardnextdownloaddate = 0;    
    private String id;
    private String registrationnumber;
    private String identificationnumber;
    private String name;
    private String lastdrivercard1number;
    private String lastdrivercard2number;
    private String companycardnumber;
    private String serveraddress;
    private String message;
    private int serverport;
    /**
     * Pending download requests. setDownloadAll sets all three and clearDownload resets them.
     */
    private boolean downloadtachograph      = false;
    private boolean downloadcard1           = false;
    private boolean downloadcard2           = false;
    private boolean roaming                 = false;
    /**
     * Pending delete requests. setDeleteAll sets all three and clearDeleteDownload resets them.
     */
    private boolean deletetachograph        = false;
    private boolean deletecard1             = false;
    private boolean deletecard2             = false;
    private boolean manualdownload          = false;
    private boolean frontdownload           = false;
    private boolean ignition                = false;
    /**
     * setDownloadTimes fills this window; currenttime is in seconds.
     */
    private long currenttime;
    private long downloadfrom;
    private long downloadto;
    private boolean dontupdatedownloaddate;
    private boolean downloadeventsandfaults;
    private boolean downloaddetailedspeed;
    private boolean downloadtechnicaldata;
    private boolean companydownload;
    private boolean webinitializeddownload;
    
    public Thread TerminalThread;
    public TachographRemote Socket;
    public ArrayList<APListData> AP;
    private Status downloadstatus;
    public Logger logger;

    
    /**
     * Reads one record in this order: a state byte; signed ints for last online, tachograph
     * download time, tachograph download date, download days and card download time; fw; a nation
     * byte; card interval and card count; then text lines. Each time int is in seconds and is
     * multiplied by 1000L, so the product is a long and cannot overflow an int.
     */
    Terminal(DataInputStream in) {
        try {
            this.state = in.readByte();            
            // the high bit of the state byte carries the roaming flag
            this.roaming = (this.state & 0x80) == 0x80;
            // Keeps only the low seven bits so the state compares equal to the State constants.
            // Example: 0x81 gives roaming true and state 1, which is online.
            this.state = (byte) (this.state & 0x7f);
            this.lastonline = in.readInt() * 1000L;
            // lastchecked starts at the last online time and stays equal to it until
            // setTerminalLastChecked is called.
            this.lastchecked = this.lastonline;
            this.tachographdownloaded = in.readInt() * 1000L;
            this.tachographdownloadeddate = in.readInt() * 1000L;            
            this.tachographdownloadeddays = in.readInt();
            this.carddownloaded = in.readInt() * 1000L;
            this.fw = in.readInt();
            this.registrationnation = in.readByte();
            this.carddownloadinterval = in.readInt() * 1000L;
            this.carddownloadcount = in.readInt();            
            // The reader decodes the remaining bytes in the platform default charset and may
            // buffer past the last line it returns, so the stream should not be read directly
            // after this point.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            this.id = reader.readLine();
            this.registrationnumber = reader.readLine();
            this.name = reader.readLine();
            this.identificationnumber = reader.readLine();
            this.lastdrivercard1number = reader.readLine();
            this.lastdrivercard2number = reader.readLine();  
            this.companycardnumber = reader.readLine();
            this.serveraddress = reader.readLine();
            // An empty port line gives port 0. Otherwise the line must be a decimal integer, or
            // parseInt throws NumberFormatException, which the IOException handler below does not
            // catch.
            String port = reader.readLine();
            if (port.length() > 0)
                this.serverport = Integer.parseInt(port);
            else
                this.serverport = 0;
            // Two more characters are read when the server version is 3 or higher, or when the
            // reader still holds data. Each is taken as a raw char code: a char with code 4 gives
            // type 4, and any code above 0 turns front download on.
            if (Main.ServerVersion >= 3 || reader.ready()) {
                this.type = (byte)reader.read();
                this.frontdownload = reader.read() > 0 ? true : false;
            }
            // A record only starts with ignition on when it arrives in the plain online state.
            if (this.state == Terminal.StateOnline)
                this.ignition = true;
            // Next download dates are derived only when a previous download exists; otherwise they
            // stay 0.
            if (this.carddownloaded > 0)
                this.cardnextdownloaddate = Settings.getNextCardDownloadDate(carddownloaded);
            if (this.tachographdownloaded > 0)
                this.nextdownloaddate = Settings.getNextTachographDownloadDate(tachographdownloaded);
            // Clamps the interval between the first and last entries of Globals.Intervals.
            // Example: a value below Intervals[0], such as 0, becomes Intervals[0].
            if (this.carddownloadinterval < Globals.Intervals[0]) {
                this.carddownloadinterval = Globals.Intervals[0];
            } else {
                if (this.carddownloadinterval > Globals.Intervals[Globals.Intervals.length - 1])
                    this.carddownloadinterval = Globals.Intervals[Globals.Intervals.length - 1];
            }
            // The stream does not carry download options, so they start from these defaults; only
            // detailed speed comes from Settings.
            this.downloadeventsandfaults = true;
            this.downloaddetailedspeed = Settings.isDownloadDetailedSpeed();
            this.downloadtechnicaldata = true;
            this.companydownload = false;
            this.webinitializeddownload = false;
            this.dontupdatedownloaddate = false;
            // Registration is the last step inside the try, so a record whose read fails partway
            // is never put into the map.
            map.put(id, this);            
       } catch (IOException ex) {
            // A read failure is only logged. The fields read before the failure keep their values
            // and the rest keep their defaults.
            LoggerFactory.getLogger(Terminal.class).error(null, ex);
       }
        
        // Runs even after a failed read; if no id was read, the logger stays null.
        initLogger();
    }
    
    
    /**
     * Returns null both when no terminal is registered and when the id is unknown.
     */
    public static Terminal getTerminalbyId(String id) {
        if (Terminal.map.isEmpty()) {
            return null;
        } else {
            return  (Terminal) Terminal.map.get(id);
        }
    }
    /**
     * Builds the logger name from a fixed prefix plus the terminal id, so each terminal gets its
     * own logger.
     */
    private void initLogger()
    {
        if (this.id != null)
          this.logger = LoggerFactory.getLogger("com.svt.Tachosafe."+this.id);          
    }
    
    public Logger getLogger()
    {
      return this.logger;
    }

    public static int getLastcheckedcount() {
        return lastcheckedcount;
    }

    public static void setLastcheckedcount(int count) {
        Terminal.lastcheckedcount = count;
    }
    
    public byte getTerminalState() {
        return state;
    }

    /**
     * Only a real change refreshes column 1 of the terminal table, so repeated calls with the same
     * state cause no UI work.
     */
    public void setTerminalState(byte newState) {
        if (newState != state) {
            this.state = newState;
            UpdateTerminalTable(1);

        }
    }
    
    public String getTerminalLastOnlineFormatString() {
        return Globals.getFormatedDayHour(lastonline, false);
    }
    public String getTerminalLastOnlineString() {
        return Globals.getDateReadable(lastonline, false);
    }
    public long getTerminalLastOnline() {
        return lastonline;
    }
    /**
     * Both no-argument setters record the current wall-clock time in milliseconds.
     */
    public void setTerminalLastonline() {
        this.lastonline = System.currentTimeMillis();
    }    
    public long getTerminalLastChecked() {
        return lastchecked;
    }    
    public void setTerminalLastChecked() {
        this.lastchecked = System.currentTimeMillis();
    }
    public void setTerminalLastChecked(long time) {
        this.lastchecked = time;
    }    
    public long getTachographLastDownloaded() {
        return tachographdownloaded;
    }
    public String getTachographLastDownloadedFormatString() {
        return Globals.getFormatedDayHour(tachographdownloaded,false);
    }
    public String getTachographLastDownloadedString() {
        return Globals.getDateReadable(tachographdownloaded, false);
    }
    /**
     * Each setter in this group refreshes the terminal-table column given in its
     * UpdateTerminalTable call; the tachograph download time uses column 7.
     */
    public void setTachographDownloaded(long date) {
        this.tachographdownloaded = date;
        UpdateTerminalTable(7);
    }
    public String getTachographDownloadDateFormatString() {
        return Globals.getFormatedDay(tachographdownloadeddate,false);
    }
    public String getTachographDownloadDateString() {
        return Globals.getDateReadable(tachographdownloadeddate, false);
    }   
    public long getTachographDownloadDays() {
        return tachographdownloadeddays;
    }

    public void setTachographDownloadDays(long days) {
        this.tachographdownloadeddays = days;
        UpdateTerminalTable(8);
    }
    public String getID() {
        return this.id;
    }
    /**
     * Encodes with the platform default charset, unlike the driver card getters, which use UTF-8.
     */
    public byte[] getIDBytes() {
        return this.id.getBytes();
    }
    public String getRegistrationNumber() {
        return this.registrationnumber;
    }
    /**
     * Decodes the bytes with the platform default charset, stores the result, then refreshes
     * column 4.
     */
    public void setRegistrationNumber(byte[] registrationnumber) {
        this.registrationnumber = new String(registrationnumber);
        UpdateTerminalTable(4);
    }    
    public byte getRegistrationNation() {
        return this.registrationnation;
    }    
    public void setRegistrationNation(byte registrationnation) {
        this.registrationnation = registrationnation;
    }
    public byte getType() {
        return this.type;
    }
    public void setType(byte type) {
        this.type = type;
    }    
    public String getIdentificationnNumber() {
        return this.identificationnumber;
    }
    public void setIdentificationNumber(byte[] identificationnumber) {
        this.identificationnumber = new String(identificationnumber);
        UpdateTerminalTable(5);
    }    
    public String getName() {
        return name;
    }    
    /**
     * Returns the stored card number as UTF-8 bytes, building a new array on each call.
     */
    public byte[] getLastdrivercard1number() {
        return lastdrivercard1number.getBytes(StandardCharsets.UTF_8);
    }    
    public void setLastdrivercard1number(String lastdrivercard1number) {
             this.lastdrivercard1number = lastdrivercard1number;
    }    
    public byte[] getLastdrivercard2number() {
        return lastdrivercard2number.getBytes(StandardCharsets.UTF_8);
    }
    public void setLastdrivercard2number(String lastdrivercard2number) {
        this.lastdrivercard2number = lastdrivercard2number;
    }
    public String getCompanyCardNumber() {
        return this.companycardnumber;
    }
    public void setRoaming(boolean roaming){
        this.roaming = roaming;
    }
    public boolean isRoaming(){
        return this.roaming;
    }
    public void setServertaddress(String servertaddress){
        this.serveraddress = servertaddress;
    }
    public String getServertaddress(){
        return this.serveraddress;
    }
    public int getServerport(){
        return this.serverport;
    }
    public void setServerport(int serverport){
        this.serverport = serverport;
    }
    
    public String getTachographNextDownloadDateString() {
        return Globals.getDateReadable(nextdownloaddate, true);
    }
    public String getTachographNextDownloadDateFormatString() {
        return Globals.getFormatedDayHour(nextdownloaddate,true);
    }
    public long getTachographNextDownloadDate() {
        return nextdownloaddate;
    }
    /**
     * Recomputes the next tachograph date from the last tachograph download time through Settings
     * and refreshes column 9.
     */
    public void setTachographNextDownloadDate() {
        setTachographNextDownloadDate(Settings.getNextTachographDownloadDate(tachographdownloaded));
    }
    public void setTachographNextDownloadDate(long date) {
        this.nextdownloaddate = date;
        UpdateTerminalTable(9);
    }    
    
    public String getCardNextDownloadDateString() {
        return Globals.getDateReadable(cardnextdownloaddate, true);
    }
    public String getCardNextDownloadDateFormatString() {
        return Globals.getFormatedDayHour(cardnextdownloaddate,true);
    }
    public long getCardNextDownloadDate() {
        return cardnextdownloaddate;
    }
    /**
     * Recomputes from the last card download time. Unlike the constructor, it does this even when
     * that time is 0.
     */
    public void setCardNextDownloadDate() {
        this.cardnextdownloaddate = Settings.getNextCardDownloadDate(carddownloaded);
        UpdateTerminalTable(11);
    }
    public void setCardNextDownloadDate(long date) {
        this.cardnextdownloaddate = date;
        UpdateTerminalTable(11);
    }


    public long getCardLastDownloadDate() {
        return carddownloaded;
    }    
    public String getCardLastDownloadDateFormatString() {
        return Globals.getFormatedDayHour(carddownloaded,false);
    }
    public String getCardLastDownloadDateString() {
        return Globals.getDateReadable(carddownloaded, false);
    }
    /**
     * The new last date is stored first, so when setnextdownload is true the next card date is
     * recomputed from it.
     */
    public void setCardLastDownloadDate(long date, boolean setnextdownload) {
        this.carddownloaded = date;
        UpdateTerminalTable(10);
        if (setnextdownload == true)
            setCardNextDownloadDate();
    }    

    public long getCarddownloadinterval() {
        return carddownloadinterval;
    }

    public void setCarddownloadinterval(long carddownloadinterval) {
        this.carddownloadinterval = carddownloadinterval;
    }

    public long getCarddownloadcount() {
        return carddownloadcount;
    }

    public void setCarddownloadcount(long carddownloadcount) {
        this.carddownloadcount = carddownloadcount;
    }    

    public long getFw() {
        return fw;
    }

    public void setFw(long fw) {
        this.fw = fw;
    }
    
    /**
     * Never returns null: a null or empty message gives an empty string.
     */
    public String getLastMessage() {
        if (this.message == null || this.message.isEmpty())
            return "";
        return this.message;
    }
    /**
     * Nothing is logged or shown while Main.TermTable is null. Info and Success both log at info
     * level. A table row is added only when msg differs from the stored message, so the same text
     * repeated is logged each time but shown in one row.
     */
    public void setStatusMsg(MessageType type, String msg) {
        if (Main.TermTable == null)
            return;
        switch (type) {
            case Error:
                logger.error(msg);
                break;
           
            case Info:
            case Success:
                logger.info(msg);
                break;

            case Warning:
                logger.warn(msg);
                break;
            default:
                break;
            
        }
        if (this.message == null || this.message.compareTo(msg) != 0) {
            this.message = msg;
            UpdateTerminalTable(12);
            // The row is filled by the Status*Index positions. The type column holds the localized
            // text whose key is the enum name, such as Warning.
            Object[] status = new Object[StatusCount];
            status[StatusDateIndex] = Globals.getFormatedDayHour(System.currentTimeMillis(), true);
            status[StatusVechicleNameIndex] = this.name;
            status[StatusRegistrationNumberIndex] = this.registrationnumber;
            status[StatusTypeIndex] = Main.messages.getString(type.toString());
            status[StatusMessageIndex] = msg;
            try {
                // Newest rows go to the top, and trimming to 10000 drops the oldest rows at the
                // bottom. Any table exception is swallowed, so a UI error does not reach the
                // caller.
                Main.TermTable.modelStatusListTable.insertRow(0, status);
                if (Main.TermTable.modelStatusListTable.getRowCount() > 10000)          
                    Main.TermTable.modelStatusListTable.setRowCount(10000);
            } catch (Exception x) {
            }
        }
      

    }
    /**
     * Stores an empty string rather than null, so the next setStatusMsg with any non-empty text
     * counts as a change.
     */
    public void clearLastMessage() {
        this.message = "";
        UpdateTerminalTable(12);
    }  
    /**
     * msg must hold a format specifier that accepts a float. Example: size 2000 and down 500 give
     * 25.0. A down value above size is clamped to 100, and size 0 with down above 0 gives
     * infinity, which the clamp also turns into 100.
     */
    public void setDownloadState(String msg, long size, long down) {
        float percent = (float)(down * 100) / size;
        if (percent > 100)
            percent = 100;
        setStatusMsg(
                MessageType.Info,
                String.format(msg, percent)
                );        
    }    
    public void setDownloadAll() {
        this.downloadtachograph = true;
        this.downloadcard1 = true;
        this.downloadcard2 = true;
    }
    public boolean getDownloadTachograph() {
        return downloadtachograph;
    }
    public void setDownloadTachograph() {
        this.downloadtachograph = true;
    }
    public void clearDownloadTachograph() {
        this.downloadtachograph = false;
    }
    public boolean getDownloadCard1() {
        return downloadcard1;
    }
    public void setDownloadCard1() {
        this.downloadcard1 = true;
    }
    public void clearDownloadCard1() {
        this.downloadcard1 = false;
    }
    public boolean getDownloadCard2() {
        return downloadcard2;
    }
    public void setDownloadCard2() {
        this.downloadcard2 = true;
    }
    public void clearDownloadCard2() {
        this.downloadcard2 = false;
    }    
    public void clearDownload() {
        this.downloadtachograph = false;
        this.downloadcard1 = false;
        this.downloadcard2 = false;
    }
    public void setDeleteAll() {
        this.deletetachograph = true;
        this.deletecard1 = true;
        this.deletecard2 = true;
    }
    public boolean isDeletetachograph() {
        return deletetachograph;
    }
    public void setDeletetachograph(boolean deletetachograph) {
        this.deletetachograph = deletetachograph;
    }
    public boolean isDeletecard1() {
        return deletecard1;
    }
    public void setDeletecard1(boolean deletecard1) {
        this.deletecard1 = deletecard1;
    }
    public boolean isDeletecard2() {
        return deletecard2;
    }
    public void setDeletecard2(boolean deletecard2) {
        this.deletecard2 = deletecard2;
    }
    public boolean isManualdownload() {
        return manualdownload;
    }
    public void setManualdownload(boolean manualdownload) {
        this.manualdownload = manualdownload;
    }
    public boolean isFrontdownload() {
        return frontdownload;
    }
    public void setFrontdownload(boolean frontdownload) {
        this.frontdownload = frontdownload;
    }
    
    public void clearDeleteDownload() {
        this.deletetachograph = false;
        this.deletecard1 = false;
        this.deletecard2 = false;
    }
    /**
     * The icon depends on the current time as well as the state, so the same offline terminal can
     * change icon as time passes.
     */
    public ImageIcon getStateIcon() {
        return getStateIcon(this.state);
    }
    private ImageIcon getStateIcon(byte state) {
        long ctime = System.currentTimeMillis();
        if (state == Terminal.StateOffline) {
            // offline for more than 5 days or a download overdue by more than a day
            if (ctime - lastonline > Globals.DaysOffline * Globals.ONEDAYmS 
                    || nextdownloaddate + Globals.ONEDAYmS < ctime
                        || cardnextdownloaddate + Globals.ONEDAYmS < ctime)
                return  ImageCheckTerminal;
            else
                return ImageTerminalOffline;
        }
        if (state == Terminal.StateOnline) {
            return ImageTerminalOnline;
        }
        // Masking with 0xfe clears the online bit, so state 3 (downloading while online) matches
        // StateDownloading. A state with two higher bits set, such as 6, matches no case and shows
        // the offline icon.
        switch (state & 0xfe) {
            case Terminal.StateDownloading:
                return ImageDownloading;
            case Terminal.StateDownloaded:
                return ImageReceivingDownload;
            case Terminal.StateDownloadFailed:
                return ImageDownloading;
            case Terminal.StateSending:
                return ImageReceivingDownload;
            case Terminal.StateAutentificating:
                return ImageAutentification;
            case Terminal.StateCANError:
                return ImageCANError;
            default:
                return ImageTerminalOffline;
        }
    }
    /**
     * Pushes only dates that are already due, moving them to now plus a short or long delay from
     * Globals; future dates are left alone. The tachograph and card next dates refresh their table
     * columns through their setters.
     */
    public void DelayDownload(boolean shortdelay) {
            long time = System.currentTimeMillis();
            if (nextdownloaddate <= time) {
                if (shortdelay)
                    setTachographNextDownloadDate(time + Globals.DelayTachographDownloadShort);
                else
                    setTachographNextDownloadDate(time + Globals.DelayTachographDownload);
            }
            if (cardnextdownloaddate <= time) {
                if (shortdelay)
                    setCardNextDownloadDate(time + Globals.DelayCardDownloadShort);
                else
                    setCardNextDownloadDate(time + Globals.DelayCardDownload);
            }
            if (!SendingDriverCardChange() && carddownloaded + carddownloadinterval <= time) {
                if (shortdelay)
                    carddownloaded = time + Globals.DelayCardDownloadShort;
                else
                    carddownloaded = time + Globals.DelayCardDownload;
            }
    }
    
    /**
     * Does nothing while Main.TermTable is null, so the setters can be called before the table
     * exists.
     */
    public void UpdateTerminalTable(int column) {
        if (Main.TermTable != null)
            Main.TermTable.UpdateTerminalTable(this,column);
    }

    public boolean isIgnition() {
        return ignition;
    }

    public void setIgnition(boolean ignition) {
        this.ignition = ignition;
    }

    /**
     * For every registered terminal, recomputes both next dates from the stored last download
     * times, refreshing columns 11 and 9.
     */
    public static void UpdateDownloadDates(){
        for (Iterator<Map.Entry<String, Terminal>> iterator = Terminal.map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Terminal> entry = iterator.next();
            Terminal t = entry.getValue();
                t.setCardNextDownloadDate();
                t.setTachographNextDownloadDate();          
        }  
    }
    
    public long getCurrenttime() {
        return currenttime;
    }

    public void setCurrenttime(long currenttime) {
        this.currenttime = currenttime;
    }

    public long getDownloadfrom() {
        return downloadfrom;
    }

    public void setDownloadfrom(long downloadfrom) {
        this.downloadfrom = downloadfrom;
    }

    public long getDownloadto() {
        return downloadto;
    }

    public void setDownloadto(long downloadto) {
        this.downloadto = downloadto;
    }

    public boolean isDownloaddetailedspeed() {
        return downloaddetailedspeed;
    }

    public void setDownloaddetailedspeed(boolean downloaddetailedspeed) {
        this.downloaddetailedspeed = downloaddetailedspeed;
    }

    public boolean isDownloadeventsandfaults() {
        return downloadeventsandfaults;
    }

    public void setDownloadeventsandfaults(boolean downloadeventsandfaults) {
        this.downloadeventsandfaults = downloadeventsandfaults;
    }

    /**
     * The stored flag only counts when the terminal can disable technical data; otherwise this
     * always returns true, so technical data is then always requested.
     */
    public boolean isDownloadtechnicaldata() {
        if (CanDisableTechnicalDataDownload()) {
            return downloadtechnicaldata;
        }
        return true;
    }

    public void setDownloadtechnicaldata(boolean downloadtechnicaldata) {
        this.downloadtechnicaldata = downloadtechnicaldata;
    }

    /**
     * Sets currenttime to now in seconds; downloadfrom is the window end minus downloaddays.
     */
    public void setDownloadTimes(long downloaddays)
    {
        this.currenttime = System.currentTimeMillis() / 1000L;
        // start of the current day, in seconds
        this.downloadto = (System.currentTimeMillis() / Globals.ONEDAYmS) * Globals.ONEDAY;   
        this.downloadfrom = this.downloadto - downloaddays;        
        // For an automatic download with a known last tachograph download before the computed
        // start, the start moves back to the beginning of the day before that download. Example: a
        // last download at noon on day D gives (D days + half a day − one day) in ms divided by
        // ONEDAYmS, which is D − 1 by integer division. Multiplied by ONEDAY, that is the start of
        // day D − 1 in seconds. downloadfrom is scaled to ms for the comparison.
        if (!this.isManualdownload() && ((this.downloadfrom * 1000) > this.getTachographLastDownloaded())&&(this.getTachographLastDownloaded() != 0))
        {
            this.downloadfrom = (this.getTachographLastDownloaded() - Globals.ONEDAYmS)  / Globals.ONEDAYmS * Globals.ONEDAY;
        }   
    }

    public boolean isCompanydownload() {
        return companydownload;
    }

    public void setCompanydownload(boolean companydownload) {
        this.companydownload = companydownload;
    }

    public boolean isWebinitializeddownload() {
        return webinitializeddownload;
    }

    public void setWebinitializeddownload(boolean webinitializeddownload) {
        this.webinitializeddownload = webinitializeddownload;
    }

    public boolean isDontupdatedownloaddate() {
        return dontupdatedownloaddate;
    }

    public void setDontupdatedownloaddate(boolean dontupdatedownloaddate) {
        this.dontupdatedownloaddate = dontupdatedownloaddate;
    }
    
    public Status getDownloadstatus() {
        return downloadstatus;
    }

    public void setDownloadstatus(Status downloadstatus) {
        this.downloadstatus = downloadstatus;
    }
    
    /**
     * Capability checks from here on depend only on type and fw. Example: type 1 with fw 40 gives
     * false and with fw 41 true; types 4 and 5 give true at any fw.
     */
    public boolean FrontDownloadAvailable() {
        return ((this.type == 1 || this.type == 2) && this.fw >= 41)
                || (this.type == 4) || (this.type == 5);
    }
    
      /**
       * Same condition as SendDownloadFailed: type 4 or 5 with fw 6 or more.
       */
      public boolean FWUpdateSendCRC() {
        return (this.type == 4 || this.type == 5) && this.fw >= 6;
    }

      
    public boolean SendDownloadFailed() {
        return (this.type == 4 || this.type == 5) && this.fw >= 6;
    }
    
    /**
     * Strictly greater than 7, so fw 8 is the first value that qualifies.
     */
    public boolean FormatAvailable() {
        return (this.type == 4 || this.type == 5) && (this.fw > 7);   
    }      

    /**
     * Accepts type 3, which FrontDownloadAvailable does not.
     */
    public boolean DownloadStatusAvailable() {
        return ((this.type == 4 || this.type == 5) && this.fw >= 17) 
                || (((this.type == 1) || (this.type == 2) || (this.type == 3))   && this.fw >= 50);
    }
    
    /**
     * True only for type 4 with fw below 12 during December. Calendar.MONTH is zero-based, so 11
     * is December, read in the default time zone.
     */
    public boolean DateNotSet() {
        return (this.type == 4) && (this.fw < 12) && (Calendar.getInstance().get(Calendar.MONTH) == 11);
    }
    
    /**
     * DelayDownload uses this to skip postponing the card interval.
     */
    public boolean SendingDriverCardChange() {
        return  ((this.type == 4 || this.type == 5) && this.fw >= 14)
                    || (((this.type == 1) || (this.type == 2) || (this.type == 3))  && this.fw >= 47);
    }
    
    public boolean SendCANErrorResolved() {
        return  ((this.type == 4 || this.type == 5) && this.fw >= 9)
                    || (((this.type == 1) || (this.type == 2) || (this.type == 3))  && this.fw >= 48);
    }    
    
      
    /**
     * isDownloadtechnicaldata calls this to decide whether the stored flag is honored.
     */
    public boolean CanDisableTechnicalDataDownload() {
        return ((this.type == 4 || this.type == 5) && this.fw >= 19)
                    || (((this.type == 1) || (this.type == 2) || (this.type == 3)) && this.fw >= 51);
    }
}
