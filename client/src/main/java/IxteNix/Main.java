/*
 * Runs a system-tray client that signs in to a server, loads company cards and terminals through
 * one shared connection object, and then drives downloads from each terminal on a one-second
 * timer. The constructor reads arguments, locale and version data, then queues tray creation, file
 * cleanup, an optional update check and login on the Swing event thread while the main thread
 * shows the splash screen. Login starts a listening thread on MainConnection, and DataLoaded then
 * swaps the connection-retry timer for the periodic check task. All state is held in static fields
 * that the timer tasks, listener threads and tray handlers share.
 */
package IxteNix;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SplashScreen;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the program-wide state as static fields and runs startup, login, the tray menus, the
 * periodic terminal scheduler, update checks and shutdown.
 */
public class Main {
	
    /**
     * Assigned in the constructor; getLogger falls back to a fresh logger while this is still
     * null.
     */
    private static Logger logger;

    /**
     * The pending login dialog, kept between login() calls so repeated calls reuse one dialog; it
     * is set back to null only after a successful login.
     */
    private static Login l = null;

    public static TrayIcon trayIcon;
    public static final SystemTray tray = SystemTray.getSystemTray();
    /**
     * Version data loaded from the classpath in the constructor; GetVersionStr() and CheckUpdate
     * read it, so the constructor must run before either is called.
     */
    private static Properties properties;

    /**
     * Loaded when the class is initialized; the online and offline images are swapped on the tray
     * icon to show the connection state.
     */
    public static final Image ClientOnline = Globals.createTrayImage("images/client_online_32x32.png", "IxteNix icon");
    public static final Image ClientOffline = Globals.createTrayImage("images/client_offline_32x32.png", "IxteNix icon");
    public static final Image ClientCompanyList = Globals.createTrayImage("images/company_32x32.png", "IxteNix icon");
    public static final Image ClientDriverCardList = Globals.createTrayImage("images/driver_32x32.png", "IxteNix icon");
    public static final Image ClientSmartCardList = Globals.createTrayImage("images/smartcard_reader_32x32.png", "IxteNix icon");
    public static final Image ClientTerminalList = Globals.createTrayImage("images/client_icon_32x32.png", "IxteNix icon");

    /**
     * The one active timer. ConnectionError replaces it with a daemon timer for login retries, and
     * DataLoaded replaces it with a non-daemon timer that runs the check task.
     */
    public static Timer Timer;
    /**
     * Non-null only while a login retry task is scheduled; ConnectionError tests it so that it
     * schedules at most one retry task.
     */
    private static TimerTask loadTimerTask;
    /**
     * The running instance of the nested CheckTimerTask class, kept so Close and DataLoaded can
     * cancel it.
     */
    private static TimerTask CheckTimerTask;
    public static byte UserMode = (byte) 0x00;
    /**
     * Thread running MainConnection. If it is alive, new list requests are queued on the
     * connection; if not, a new thread is started.
     */
    public static Thread ListThread;
    /**
     * One shared connection for list requests: cstate sets the first request of a freshly started
     * thread, and wstate queues requests for a thread that is already running.
     */
    public static TachographRemote MainConnection = new TachographRemote();
    /**
     * Polled by the splash loop on the main thread and cleared by DataLoaded on another thread;
     * volatile makes the change visible to the loop.
     */
    public static volatile boolean LoadingTerminals = true;
    /**
     * Main window, null until DataLoaded creates it and again after Close; the tray click handler
     * and the menu layout both branch on this.
     */
    public static MainWindow TermTable;
    /**
     * Whether the main window is shown when it is first created; the "totray" argument turns it
     * off.
     */
    public static boolean Visible = true;

    /**
     * The terminal, company card and driver card lists are read by the timer thread and cleared by
     * Close.
     */
    public static ArrayList<Terminal> Terminals = new ArrayList<>();
    public static ArrayList<CompanyCard> CompanyCards = new ArrayList<>();
    public static ArrayList<DriverCard> DriverCards = new ArrayList<>();
    public static Uploader uploader = new Uploader();
    public static Settings s;
    public static SmartCardReader sc;

    public static java.util.Locale currentLocale;
    public static java.util.ResourceBundle messages;

    public static int ServerVersion = 0x00;
    public static long UserId = 0L;
    public static boolean displayconnectionerror = true;
    public static boolean close = false;

    /**
     * Starts the program.
     * @param args command line arguments
     */
    Main(String args[]) {
        // The Settings instance is created before any Settings getter below is called.
        s = new Settings();
        logger = LoggerFactory.getLogger("com.svt.Tachosafe.Main");
	
        try {
            // On Windows the program may hand over to a native executable instead of starting
            // itself.
            if (getOperatingSystemType() == Main.OSType.Windows) {        	
                // String.matches needs the whole argument to match, so only a first argument of
                // exactly "executable" skips the relaunch. For example, args ["totray"] with the
                // executable present launch it, and the constructor returns without creating the
                // tray.
                if (((args.length < 1) || (args[0].isEmpty()) || (!args[0].matches("executable"))) && ((new File(Settings.getCurrentDir() + Settings.getExecutableFileName())).exists())) {
                    launch(Arrays.asList(new String[]{Settings.getCurrentDir() + Settings.getExecutableFileName()}));
                    return;
                }
            	
                // With FTP enabled, stateful FTP in the Windows firewall is switched off through
                // netsh before any upload runs.
                if (Settings.isFTP()) {
                    Process p = Runtime.getRuntime().exec("netsh advfirewall set global StatefulFTP disable");
		        
                    // Waits for netsh to exit, then reads its output to the end and throws the
                    // output away.
                    p.waitFor();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    String line = reader.readLine();
                    while (line != null) {
                        line = reader.readLine();
                    }
                }
        	
            }    	
        	        	        
            // False when either of the first two arguments is exactly "totray"; for example
            // ["executable","totray"] gives false, so the window starts hidden and only the tray
            // icon shows.
            Visible = ((args.length < 1 || args[0].isEmpty()) || (!args[0].matches("totray")))
                    && ((args.length < 2 || args[1].isEmpty()) || (!args[1].matches("totray")));

            // Tray texts and dialogs look up strings in messages, so the bundle must be loaded
            // before the event-thread block below runs.
            currentLocale = new java.util.Locale(Settings.getLanguage(), Settings.getCountry());
            messages = java.util.ResourceBundle.getBundle("Language/Language", currentLocale);

            // If the resource is absent the stream is null, Properties.load throws a
            // NullPointerException that LoadProperties does not catch, and the catch at the end of
            // the constructor logs it.
            properties = LoadProperties(Main.class.getClassLoader().getResourceAsStream("IxteNix/version.properties"));

            logger.info("This is build {}", GetVersionStr(properties));
            logger.info("Using java version : {} in {}", System.getProperty("java.version"), System.getProperty("java.home"));

            /**
             * Creates the gui for the application in the event-dispatching thread.
             */
            javax.swing.SwingUtilities.invokeLater(() -> {
                initLogger();

                Main.CreateAndShowTray();

                // A second argument of "success" or "error" with a third argument as the text
                // shows a balloon; for example ["executable","success","Updated"] shows "Updated"
                // and removes the temp directory.
                if (args.length >= 3 && !args[1].isEmpty() && !args[2].isEmpty()) {
                    if (args[1].matches("success")) {
                        trayIcon.displayMessage(GetTitle(), args[2], TrayIcon.MessageType.INFO);
                        deleteFolder(new File(Settings.getTempDirectory()));
                    }
                    if (args[1].matches("error")) {
                        trayIcon.displayMessage(GetName() + messages.getString("ErrorTitle"), args[2], TrayIcon.MessageType.ERROR);
                    }
                }
                // Clears leftover .tmp files but keeps the directory tree.
                deleteTempFiles(new File(Settings.getTempDirectory()));
                //update Downloader.jar
                File f = new File(Settings.getUpdateDirectory() + "Downloader.jar");
                if (f.exists()) {
                    logger.info("File {} was found.", f.getAbsolutePath());
                    File nf = new File(Settings.getCurrentDir() + "Downloader.jar");
                    nf.delete();
                    if (f.renameTo(nf)) {
                        logger.info("File {} was moved to {}.", f.getAbsolutePath(), nf.getAbsolutePath() );
                        // The staging directory is removed only after the move succeeded, so a
                        // failed move leaves the staged jar for the next start.
                        deleteFolder(new File(Settings.getUpdateDirectory()));
                    } else {
                        logger.info("Couldn't move file {} to {} .", f.getAbsolutePath(), nf.getAbsolutePath());
                    }
                }
        	 
                // Created before login so the check task and Close find a reader in sc.
                sc = new SmartCardReader();

                // Checks at most once per configured interval; with an interval of 7 the check
                // runs when more than 7 days of milliseconds have passed since the last recorded
                // check. The false flag keeps it quiet when no update exists.
                if (System.currentTimeMillis() > Settings.getUpdateLastCheck() + Globals.ONEDAYmS * Settings.getUpdateInterval()) {
                    Main.CheckUpdate(null, false);
                }

                Main.login();
            });
            // Runs on the constructor's thread and returns only after the splash loop ends.
            splash();
        } catch (Exception ex) {
            // Any startup failure is logged here, and the constructor then returns.
            getLogger().error((String) null, ex);
        }
    }


    public static void main(String[] args) {
        new Main(args);
    }

    /**
     *
     * @param stream the stream to read the properties from.
     * @return the loaded properties.
     */
    public static Properties LoadProperties(InputStream stream) {
        // The stream is always closed by try-with-resources. Read errors are logged and the
        // properties read so far, possibly none, are returned.
        Properties prop = new Properties();

        try (stream) {
            prop.load(stream);
        } catch (FileNotFoundException ex) {
            getLogger().error((String) null, ex);
        } catch (IOException ex) {
            getLogger().error((String) null, ex);
        }

        return prop;
    }

    /**
     *
     * @param prop the version properties
     * @return String with version.build (build date).
     */
    public static String GetVersionStr(Properties prop) {
        // For VERSION=2, BUILD=15 and BUILD_DATE=d the result is "2.15 (d)"; a missing key shows
        // as "null".
        return prop.getProperty("VERSION") + "." + prop.getProperty("BUILD") + " (" + prop.getProperty("BUILD_DATE") + ")";
    }

    /**
     *
     * @return String with version and build, plus the build date.
     */
    public static String GetVersionStr() {

        // Same format as the overload, but it reads the properties loaded at startup.
        return properties.getProperty("VERSION") + "." + properties.getProperty("BUILD") + " (" + properties.getProperty("BUILD_DATE") + ")";
    }

    /**
     *
     * @return String with program name and username.
     */
    public static String GetTitle() {
        // For program "P" and user "u" this gives "P - u"; with no user it gives "P - ".
        if (Settings.getUsername().isEmpty()) {
            return Settings.getProgramName() + " - ";
        }
        return Settings.getProgramName() + " - " + Settings.getUsername();
    }

    /**
     *
     * @return String with program name and username, used as title prefix.
     */
    public static String GetName() {
        // Unlike GetTitle it ends with " - " so a message title can follow; for program "P" and
        // user "u" it gives "P - u - ".
        if (Settings.getUsername().isEmpty()) {
            return Settings.getProgramName() + " - ";
        }
        return Settings.getProgramName() + " - " + Settings.getUsername() + " - ";
    }

    private static void splash() {
        try {
            final SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash == null) {
                logger.error("SplashScreen.getSplashScreen() returned null");
            } else {
                final Graphics2D g = splash.createGraphics();
                if (g == null) {
                    logger.error("g is null");
                } else {
                    int i = 0;
                    // Keeps repainting every 30 ms until data has loaded and at least 100 rounds,
                    // about 3 seconds, have passed, so the splash never closes sooner.
                    // Interruptions are ignored.
                    while (LoadingTerminals || i < 100) {
                        i++;
                        splash.update();
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                        }
                    }
                    splash.close();
                }
            }
        }
        catch (IllegalStateException ex) {
            getLogger().info("no splash screen available");
        }
    }

    private static void initLogger() {

    }

    /**
     * Gives callers a usable logger even before the constructor has assigned the static one.
     */
    public static Logger getLogger() {
        if (logger != null) {
            return logger;
        }
        return LoggerFactory.getLogger("com.svt.Tachosafe.Main");
    }

    /**
     * Reads the company card list, asking for credentials first if none are stored.
     */
    public static void login() {
        // A login dialog is needed when either stored credential is null or empty.
        if (Settings.getUsername() == null || Settings.getUsername().equals("")
                || Settings.getPassword() == null || Settings.getPassword().equals("")) {
            if (l == null) {
                l = new Login(null, false);
            }
            // A status of 1 means the dialog returned credentials; they are saved and the dialog
            // is released before the list request starts. With any other status nothing more
            // happens here, and a later call, from the tray click or the retry task, checks the
            // same dialog again.
            if (l.getReturnStatus() == 1) {
                Settings.setUsername(l.getUsername());
                Settings.setPassword(l.getPassword());
                Settings.Save();
                l.dispose();                
                l = null;
                ReadCompanyCardList();
            }
        } else
        {
            ReadCompanyCardList();
        }
    }

    /**
     * Only changes the tray icon and tooltip; it leaves the timers and the retry task as they are.
     */
    public static void loginError() {
        trayIcon.setImage(ClientOffline);
        trayIcon.setToolTip(GetName() + messages.getString("LoginErrorTitle"));
    }

    public static void logout() {
        // Close runs first, so threads stop and the lists empty before the credentials are
        // cleared.
        Close();
        byte zero[] = new byte[8];
        Settings.setUsername("");
        Settings.setPassword("");
        // The stored company card is reset to eight zero bytes with an empty name.
        Settings.setCompanyCard(zero, "");
        Settings.Save();
        // TermTable is null after Close, so the rebuilt login menu has no Logout item.
        CreateLoginMenu();
    }

    /**
     * @param display if true the tray icon shows the connection error.
     */
    public static void ConnectionError(boolean display) {
        // display affects only the tray icon; the retry below is scheduled either way.
        if (display) {
            trayIcon.setImage(ClientOffline);
            trayIcon.setToolTip(GetName() + messages.getString("CantConnectToServerTitle"));
        }
        // Only one retry task may exist. Cancelling the old timer also stops a check task
        // scheduled on it; when this is called from that task, Timer.cancel lets the current run
        // finish and no further runs happen until DataLoaded starts a new timer.
        if (loadTimerTask == null) {
            if (Timer != null) {
                Timer.cancel();
            }
            Timer = new Timer(true);

            loadTimerTask = new LoadTimerTask();
            // Runs the first login attempt at once, then every LoginErrorConnectionRetry
            // milliseconds.
            Timer.schedule(loadTimerTask, 0, Globals.LoginErrorConnectionRetry);
        }
    }

    /**
     * Teardown order matters: the check task is cancelled first so it cannot start new terminal
     * threads while sockets close and the lists are cleared.
     */
    private static void Close() {
        close = true;
        if (CheckTimerTask != null) {
            CheckTimerTask.cancel();
        }

        if (TermTable != null) {
            TermTable.dispose();
            TermTable = null;
        }
        if (Terminals != null) {
            // Only terminals with a socket and a live thread are closed.
            Terminals.stream().filter((t) -> (t != null)).filter((t) -> (t.Socket != null) && (t.TerminalThread != null && t.TerminalThread.isAlive())).forEachOrdered((t) -> {
                t.Socket.Close();
            });

            Terminals.clear();
        }
        if (CompanyCards != null) {
            CompanyCards.clear();
        }
        if (DriverCards != null) {
            DriverCards.clear();
        }
        // The connection is closed before the interrupt so a thread blocked on the socket wakes
        // up; the join is bounded by ResponseTimeout.
        if (ListThread != null) {
            if (ListThread.isAlive()) {
                MainConnection.Close();
                ListThread.interrupt();
                try {
                    ListThread.join(Globals.ResponseTimeout);
                } catch (InterruptedException ex) {
                    logger.error("ListThread join : ", ex);
                }
            }
            ListThread = null;
        }
        // sc is created on the event thread at startup, so it must exist before Close runs.
        sc.Close();
    }

    /**
     * Login retry run by the daemon timer that ConnectionError starts; DataLoaded cancels it once
     * data has arrived.
     */
    private static class LoadTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Skips the login while a listening thread is still alive, so no second thread is
                // started.
                if (ListThread != null && ListThread.isAlive()) {
                    logger.info("ListThread up and running, no login needed.");
                }
                else {
                    logger.info("LoadTimerTask login");
                    login();
                }
            } catch (Exception e) {
                logger.error("LoadTimerTask error", e);
            }
        }
    }

    /**
     * Runs every second once data is loaded. It restarts the listening connection when that thread
     * has died, advances each terminal's state, flags overdue driver cards, and starts at most one
     * API and one FTP upload thread.
     */
    private static class CheckTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Captured once so that every due-date comparison in this run uses the same
                // instant.
                long time = System.currentTimeMillis();

                if (ListThread == null || !ListThread.isAlive()) {
                    // A dead listening thread schedules a silent reconnect; the tray icon stays as
                    // it is.
                    ConnectionError(false);
                }

                if (Terminals != null) {
                    for (Terminal t : Terminals) {
                        if (t == null) {
                            continue;
                        }
                        byte s = t.getTerminalState();

                        // Each terminal runs at most one job at a time; a busy terminal is left
                        // for a later run.
                        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
                            continue;
                        }

                        // In state 0 the terminal is probed again only after
                        // CheckTerminalsOfflineInterval has passed since its last check.
                        if (s == 0) {
                            if (t.getTerminalLastChecked() + Globals.CheckTerminalsOfflineInterval <= time) {
                                CheckOnlineState(t);
                            }
                            continue;
                        }
                        if (s == 1) {
                            // Terminals in front-download mode skip every smart card check below:
                            // a due and flagged tachograph read goes first, otherwise a due card
                            // download starts directly at card 1 data.
                            if (t.isFrontdownload()) {
                                if (t.getTachographNextDownloadDate() <= time && t.getDownloadTachograph()) {
                                    t.Socket = new TachographRemote(t, Settings.getTachographDownloadDays(), Settings.isDownloadDetailedSpeed());
                                    t.Socket.tstate = TachographRemote.State.ReadCurrentTachographDownload;
                                    StartTerminalThread(t);
                                    continue;
                                }
                                if (t.getCardNextDownloadDate() <= time && (t.getDownloadCard1() || t.getDownloadCard2())) {
                                    t.Socket = new TachographRemote(t);
                                    t.Socket.tstate = TachographRemote.State.DownloadCard1Data;
                                    t.setTerminalState(Terminal.StateSending);
                                    StartTerminalThread(t);
                                }
                                
                                continue;
                            }
                            else {
						
                                // Other terminals need the smart card reader to be free and are
                                // checked in priority order: company or web-started download,
                                // tachograph download due, card interval elapsed, card download
                                // due.
                                if (sc.isFree()) {
                                    if (t.isCompanydownload() || t.isWebinitializeddownload()) {
                                        t.Socket = new TachographRemote(t);
                                        t.Socket.tstate = TachographRemote.State.InitializeDownload;
                                        StartTerminalThread(t);
                                        continue;
                                    }
                                    else if (t.getTachographNextDownloadDate() <= time) {
                                        t.Socket = new TachographRemote(t, Settings.getTachographDownloadDays(), Settings.isDownloadDetailedSpeed());
                                        t.clearDownload();
                                        t.setDownloadTachograph();
                                        // Cards are added when their next download is within a
                                        // day. For example, with cards due tomorrow at 10:00 and
                                        // the time now today at 12:00, due minus one day is today
                                        // at 10:00, which is not later than now, so everything is
                                        // downloaded; manual downloads never add cards.
                                        if (!t.isManualdownload() && t.getCardNextDownloadDate() - Globals.ONEDAYmS <= time) {
                                            t.setDownloadAll();
                                        }
                                        t.Socket.tstate = TachographRemote.State.ReadCurrentTachographDownload;
                                        StartTerminalThread(t);
                                        continue;
                                    }
                                    else if (t.getCardLastDownloadDate() + t.getCarddownloadinterval() <= time && !t.SendingDriverCardChange()) {
                                        t.Socket = new TachographRemote(t);
                                        t.Socket.tstate = TachographRemote.State.InitializeDownload;
                                        t.clearDownload();
                                        t.setDownloadCard1();
                                        t.setDownloadCard2();
                                        StartTerminalThread(t);
                                        continue;
                                    }
                                    if (t.getCardNextDownloadDate() <= time) {
                                        t.Socket = new TachographRemote(t);
                                        // With no card flag set, the download starts from
                                        // initialization with both cards. Otherwise it resumes at
                                        // card 1 data, or at card 2 data when only card 2 is
                                        // flagged.
                                        if (!t.getDownloadCard1() && !t.getDownloadCard2()) {
                                            t.Socket.tstate = TachographRemote.State.InitializeDownload;
                                            t.clearDownload();
                                            t.setDownloadCard1();
                                            t.setDownloadCard2();
                                        }
                                        else {
                                            if (t.getDownloadCard1()) {
                                                t.Socket.tstate = TachographRemote.State.DownloadCard1Data;
                                            }
                                            else {
                                                t.Socket.tstate = TachographRemote.State.DownloadCard2Data;
                                            }
                                            t.setTerminalState(Terminal.StateSending);
                                        }
                                        StartTerminalThread(t);
                                        continue;
                                    }
                                }
				        	
                                else if (!sc.isCardConnected() && (
				        			t.getTachographNextDownloadDate() <= time || t.getCardNextDownloadDate() <= time
				        			|| t.getCardLastDownloadDate() + t.getCarddownloadinterval() <= time)) {
                                    if (sc.ConnectToCard(false)) {
                                        continue;
                                    }
                                    // If the card cannot be connected, the due work is recorded as
                                    // flags and the download is marked as delayed, so the flags
                                    // are in place when the reader becomes usable.
                                    if (t.getCardNextDownloadDate() <= time
                                        || t.getCardLastDownloadDate() + t.getCarddownloadinterval() <= time) {
                                        t.setDownloadCard1();
                                        t.setDownloadCard2();
                                    }
                                    if (t.getTachographNextDownloadDate() <= time) {
                                        t.setDownloadTachograph();
                                    }
                                    t.DelayDownload(true);
                                    continue;
                                }
                            }
                            continue;
                        }
                        // the lowest bit is ignored for the remaining states
                        if ((s & 0xfe) == 2 || (s & 0xfe) == 4) {
                            // States 2 and 4 trigger a fresh online probe once no job is running.
                            if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
                                continue;
                            } 
                            CheckOnlineState(t);
                            continue;				
                        }
                        // States 8 and 32 go back to StateOnline, and 16 goes to StateDownloaded,
                        // each once the terminal's thread has ended.
                        if ((s & 0xfe) == 8) {
                            if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
                                continue;
                            } 
                            t.setTerminalState(Terminal.StateOnline);
                            continue;				
                        }
                        if ((s & 0xfe) == 16) {
                            if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
                                continue;
                            } 
                            t.setTerminalState(Terminal.StateDownloaded);
                            continue;				
                        }	        			
                        if ((s & 0xfe) == 32) {
                            if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
                                continue;
                            } 
                            t.setTerminalState(Terminal.StateOnline);
                            continue;				
                        }	        			
                        if ((s & 0xfe) == 64) {
                            // The CAN error state is probed again after
                            // CheckTerminalsCANErrorInterval, but only when SendCANErrorResolved
                            // returns false.
                            if (t.getTerminalLastChecked() + Globals.CheckTerminalsCANErrorInterval <= time
                					        	&& !t.SendCANErrorResolved()) {
                                CheckOnlineState(t);
                            }
                            continue;
                        }
                        // Any other state value is only logged.
                        logger.error("Terminal {} state : {}", t.getID(), s);
                    }
                }

                if (DriverCards != null) {
                    for (int i = 0; i < DriverCards.size(); i++) {
                        DriverCard driver = DriverCards.get(i);
			        		
                        // A message is raised once the card's next download date, computed by
                        // Settings from its last download, has passed, and is repeated at most
                        // once per CheckDriverCardInterval.
                        if (time - driver.getLastDisplayMessageDate() > Globals.CheckDriverCardInterval && (time > Settings.getNextCardDownloadDate(driver.getLastDownloadDate()))) {
                            // The day count uses integer division, so 12.7 days since the last
                            // download shows as 12.
                            String msg = Globals.Stringformat(messages.getString("DriverCardDownloadDaysAgo"), driver.getFirstName(), driver.getLastName(), driver.getCardNumberString(), Long.toString((time - driver.getLastDownloadDate()) / Globals.ONEDAYmS));
                                        
                            // More than 5 days past the due date is an Error; anything less is a
                            // Warning.
                            if (time > Settings.getNextCardDownloadDate(driver.getLastDownloadDate()) + 5 * Globals.ONEDAYmS) {
                                driver.setStatusMsg(DriverCard.MessageType.Error, msg);
                            }
                            else {
                                driver.setStatusMsg(DriverCard.MessageType.Warning, msg);
                            }
                            DriverCards.get(i).setLastDisplayMessageDate(time);
                        }
                    }
                }

                // Only while no API upload thread is alive, the queue is reread and the first row
                // last tried over 30 minutes (1,800,000 ms) ago with fewer than 20 retries gets a
                // thread; the break keeps it to one thread.
                if (uploader.APIUploaderThread == null || !uploader.APIUploaderThread.isAlive()) {
                    uploader.ReadAPICsv();
                    if (uploader.APIUploads != null && uploader.APIUploads.size() > 0) {
                        for (APIUpload row : uploader.APIUploads) {
                            if (row.getLastuploadtime() + 30 * 60 * 1000 < time && row.getRetryCount() < 20) {
                                uploader.APIUploaderThread = new Thread(row);
                                uploader.APIUploaderThread.setName("API Uploader thread " + new Date().toString());
                                uploader.APIUploaderThread.start();
                                break;
                            }
                        }
                    }
                }
                // The FTP queue follows the same rule: one thread at a time, a 30-minute wait
                // between tries, and fewer than 20 retries.
                if (uploader.FTPUploaderThread == null || !uploader.FTPUploaderThread.isAlive()) {
                    uploader.ReadFTPCsv();
                    if (uploader.FTPUploads != null && uploader.FTPUploads.size() > 0) {
                        for (FTPUpload row : uploader.FTPUploads) {
                            if (row.getLastuploadtime() + 30 * 60 * 1000 < time && row.getRetryCount() < 20) {
                                uploader.FTPUploaderThread = new Thread(row);
                                uploader.FTPUploaderThread.setName("FTP Uploader thread " + new Date().toString());
                                uploader.FTPUploaderThread.start();
                                break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                logger.error("CheckTimerTask error", e);
            }
	    	
        }
    }

    /**
     * Start Terminal Thread and set thread name to t.getID + current time.
     * @param t that is running.
     */
    public static void StartTerminalThread(Terminal t) {
        // Runs whatever t.Socket holds, so callers must set Socket and its tstate first; the name
        // joins the terminal ID and the start time for logs.
        t.TerminalThread = new Thread(t.Socket);
        t.TerminalThread.setName(t.getID() + " " + new Date().toString());
        t.TerminalThread.start();
    }

    /**
     * Starts an online status check for the terminal.
     * @param t the terminal to check
     * @return false if the terminal thread is still running, otherwise true
     */
    public static boolean CheckOnlineState(Terminal t) {
        // Returns false without doing anything while a job is running on the terminal.
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            return false;
        }
        t.Socket = new TachographRemote(t);
        t.Socket.tstate = TachographRemote.State.CheckOnlineStatus;
                
        StartTerminalThread(t);
        return true;
    }

    public static void ReadCompanyCardList() {

        // A live listening thread gets the request queued. Otherwise the same MainConnection
        // runnable is started on a new thread with the request as its first state.
        if (ListThread != null && ListThread.isAlive()) {
            MainConnection.wstate.add(TachographRemote.State.SendCompanyCards);
        }
        else {
            MainConnection.cstate = TachographRemote.State.SendCompanyCards;
            ListThread = new Thread(MainConnection);
            ListThread.setName("Listening Thread " + new Date().toString());
            ListThread.start();
        }	    	
    }

    public static void ReadTerminalList() {
        if (Terminals != null) {
            // Running terminal jobs are closed before the list is requested again, and the static
            // last-checked count is reset to -1.
            Terminals.stream().filter((t) -> (t != null)).filter((t) -> (t.TerminalThread != null && t.TerminalThread.isAlive())).forEachOrdered((t) -> {
                t.Socket.Close();
            });
            Terminal.setLastcheckedcount(-1);
        }

        // Queues or starts the request the same way as ReadCompanyCardList.
        if (ListThread != null && ListThread.isAlive()) {
            MainConnection.wstate.add(TachographRemote.State.SendTerminalIds);
        }
        else {
            MainConnection.cstate = TachographRemote.State.SendTerminalIds;
            ListThread = new Thread(MainConnection);
            ListThread.setName("Listening Thread " + new Date().toString());
            ListThread.start();
        }
    }

    public static void DataLoaded() {
        // Clearing this ends the splash loop.
        LoadingTerminals = false;
        // The window is created only once; later calls keep the existing window and its
        // visibility.
        if (TermTable == null) {
            TermTable = new MainWindow();
            TermTable.setVisible(Visible);
        }
        // Must come after the window exists, because CreateTrayMenu reads its visibility.
        CreateTrayMenu();

        if (loadTimerTask != null) {
            loadTimerTask.cancel();
            loadTimerTask = null;
        }
        if (Timer != null) {
            Timer.cancel();
        }
        // A non-daemon timer, so its thread keeps the JVM running until Exit calls System.exit.
        Timer = new Timer();

        if (CheckTimerTask != null) {
            CheckTimerTask.cancel();
        }
        CheckTimerTask = new CheckTimerTask();
        // The first check runs at once, then once every 1000 ms.
        Timer.schedule(CheckTimerTask, 0, 1000);
    }

    /**
     * Handles the tray icon's action event and the first item of both menus. Before data is loaded
     * it drives the login dialog; after that it toggles the main window.
     */
    private static final ActionListener trayclick = (ActionEvent e) -> {
        if (TermTable == null) {
            // While the listening thread is alive, data is still arriving, so only a notice is
            // shown.
            if (ListThread != null && ListThread.isAlive()) {
                trayIcon.displayMessage(GetName() + messages.getString("ErrorTitle"), messages.getString("LoadingData"), TrayIcon.MessageType.INFO);
            } else {
                displayconnectionerror = true;
                if (l == null) {
                    login();
                } else {
                    // An existing dialog is toggled. When it is shown again, login() runs once
                    // more to pick up a finished dialog.
                    if (l.isVisible()) {
                        l.setVisible(false);
                    } else {
                        l.setVisible(true);
                        login();
                    }
                }
            }
        } else {
            if (TermTable.isVisible()) {
                TermTable.setVisible(false);
                // Item 0 is the toggle item in both menus, so its label is kept in step with the
                // window.
                trayIcon.getPopupMenu().getItem(0).setLabel(messages.getString("ShowTerminalList"));
            } else {
                TermTable.setVisible(true);
                TermTable.setState(Frame.NORMAL);
                trayIcon.getPopupMenu().getItem(0).setLabel(messages.getString("HideWindow"));
            }
        }
    };

    private static void CreateAndShowTray() {
        // Without tray support trayIcon stays null and no menu is built.
        if (!SystemTray.isSupported()) {
            Globals.showMessageDialog(null, messages.getString("TrayIconNotSupported"), GetName() + messages.getString("ErrorTitle"), 0);
            return;
        }

        // Starts in the offline look with the login tooltip until DataLoaded switches it.
        trayIcon = new TrayIcon(ClientOffline);
        trayIcon.setToolTip(GetName() + messages.getString("LoginTitle"));
        trayIcon.setImageAutoSize(true);

        trayIcon.addActionListener(trayclick);
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            Globals.showMessageDialog(null, messages.getString("TrayIconAddFailed"), GetName() + messages.getString("ErrorTitle"), 0);
            return;
        }
        CreateLoginMenu();
    }

    private static void CreateLoginMenu() {
        trayIcon.setImage(ClientOffline);
        trayIcon.setToolTip(GetName() + messages.getString("LoginTitle"));

        // The Login item must stay at index 0, because the tray click handler relabels item 0.
        PopupMenu popup = new PopupMenu();
        MenuItem mainLogin = new MenuItem(messages.getString("Login"));
        popup.add(mainLogin);
        addMenu(popup);
        trayIcon.setPopupMenu(popup);

        mainLogin.addActionListener(trayclick);
    }

    /**
     * Requires TermTable, which DataLoaded creates before calling this.
     */
    private static void CreateTrayMenu() {
        trayIcon.setImage(ClientOnline);
        trayIcon.setToolTip(GetTitle());

        PopupMenu popup = new PopupMenu();
        String Label;
        // The first item's label reflects the window's current visibility.
        if (TermTable.isVisible()) {
            Label = messages.getString("HideWindow");
        }
        else {
            Label = messages.getString("ShowTerminalList");
        }

        MenuItem mainItem = new MenuItem(Label);
        mainItem.addActionListener(trayclick);
        popup.add(mainItem);
        addMenu(popup);

        trayIcon.setPopupMenu(popup);		
    }

    /**
     * Appends the items shared by the login menu and the main menu.
     */
    private static void addMenu(Menu popup) {
        MenuItem openItem = new MenuItem(messages.getString("ShowDownloads"));
        MenuItem settingsItem = new MenuItem(messages.getString("Settings"));
        MenuItem updateMenu = new MenuItem(messages.getString("SettingsWindow.CheckUpdateButton"));
        MenuItem Help = new MenuItem(messages.getString("Help"));
        MenuItem aboutItem = new MenuItem(messages.getString("About"));
        MenuItem LogoutItem = new MenuItem(messages.getString("Logout"));
        MenuItem exitItem = new MenuItem(messages.getString("Exit"));

        popup.add(openItem);
        popup.addSeparator();
        popup.add(settingsItem);
        popup.add(updateMenu);

        popup.addSeparator();
        popup.add(Help);
        popup.add(aboutItem);
        popup.addSeparator();
		
        // Logout appears only once the main window exists, so the startup and post-logout login
        // menus lack it.
        if (TermTable != null) {
            popup.add(LogoutItem);
        }
        popup.add(exitItem);
        
        ActionListener Openclick = e -> {
            // Opens the storage directory in the desktop file manager when the platform supports
            // it; open failures are only logged.
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop != null) {
                    try  {
                        desktop.open(new File(Settings.getStorageDirectory()));
                    }
                    catch (IOException ex) {    
                        logger.error((String) null, ex);
                    }
                }
            }
        };        
        openItem.addActionListener(Openclick);
        
        ActionListener Settings_click = e -> {
                SettingsWindow settingsWindow = new SettingsWindow();
                settingsWindow.setVisible(true);
        };
        settingsItem.addActionListener(Settings_click);
        
        ActionListener Update_click = e -> {
                // The true flag also reports when the installed version is already the latest.
                CheckUpdate(null, true);
        };
        updateMenu.addActionListener(Update_click);

        ActionListener Help_click = e -> {
                MainWindow.showHelp();
        };
        Help.addActionListener(Help_click);        

        aboutItem.addActionListener((ActionEvent e) -> {
            AboutWindow a = new AboutWindow();
            a.setVisible(true);
        });        
	
        LogoutItem.addActionListener((ActionEvent e) -> {
            logout();
        });
        exitItem.addActionListener((ActionEvent e) -> {
            Exit();
        });
    }    

    /**
     * Check if updates are available and offers to start the downloader.
     * @param parent parent component of the dialogs.
     * @param display if true, also shows a message when no update is available.
     * @return false if the version information couldn't be retrieved, otherwise true.
     */
    public static boolean CheckUpdate(Component parent, boolean display) {
        // The remote version.properties is downloaded and overwrites the local copy in the update
        // directory.
        String url = Settings.getUpdateServer() + "version.properties";
        String Filename = Settings.getUpdateDirectory() + "version.properties";
	    
        HttpGet httpget = new HttpGet(url);

        try (CloseableHttpClient httpclient = HttpClients.createDefault();
                CloseableHttpResponse response = httpclient.execute(httpget)) {
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200 returns false, with a dialog only when display is set.
            if (code != 200) {
                if (display) {
                    Globals.showMessageDialog(parent, messages.getString("SomethingWentWrong"), GetName() + messages.getString("NoUpdateAvailable"), 0);
                }
                return false;
            }

            HttpEntity entity = response.getEntity();
            // Without an entity nothing is written, and the file read below is whatever an earlier
            // check left.
            if (entity != null) {
                try (InputStream inStream = entity.getContent();
                        BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(new File(Filename)))) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // InputStream.read returns -1 at end of stream, which ends the copy.
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }

                }
            }                        
        } catch (ClientProtocolException ex) {
            logger.error((String) null, ex);
            return false;
        } catch (IOException ex) {
            logger.error((String) null, ex);
            return false;
        } catch (IllegalStateException ex) {
            // On IllegalStateException the request is aborted so the connection is released.
            logger.error((String) null, ex);
            httpget.abort();
            return false;
        }                

        try {
            Properties update = Main.LoadProperties(new FileInputStream(Settings.getUpdateDirectory() + "/version.properties"));

            // The check time is recorded only after a successful download, so a failed check is
            // tried again at the next start.
            Settings.setUpdateLastCheck(System.currentTimeMillis());
            Settings.Save();
            // Both versions are built as "VERSION.BUILD" with "0" for a missing key, and an update
            // is offered when compareTo returns -1.
            Version current = new Version(properties.getProperty("VERSION", "0") + "." + properties.getProperty("BUILD", "0"));
            Version web = new Version(update.getProperty("VERSION", "0") + "." + update.getProperty("BUILD", "0"));

            if (current.compareTo(web) == -1) {
                // The confirmation dialog counts down from 60; a result of 0 means the user
                // accepted.
                int n = Globals.showConfirmDialogCountDown(parent, Globals.Stringformat(messages.getString("UpdateAvailableDescription"), GetVersionStr(update), GetVersionStr(properties)), messages.getString("UpdateAvailable"), 60);
                if (n == 0) {
                    if ((new File(Settings.getCurrentDir() + "Downloader.jar")).exists()) {
                        // The downloader is started as a separate java process, and this program
                        // exits at once so its files can be replaced.
                        launch(Arrays.asList(new String[]{"java", "-jar", Settings.getCurrentDir() + "Downloader.jar"}));
                        System.exit(0);
                    }
                    else {
                        // Without the bundled Downloader.jar the user is asked to pick one;
                        // cancelling the chooser leaves the program running.
                        JFileChooser fc = new JFileChooser();
                        FileNameExtensionFilter filter = new FileNameExtensionFilter("Downloader.jar", "jar");
                        fc.setFileFilter(filter);
                        fc.setCurrentDirectory(new java.io.File(Settings.getCurrentDir()));
				
                        int returnVal = fc.showOpenDialog(parent);
				
                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            String file = fc.getSelectedFile().getAbsolutePath();
                            launch(Arrays.asList(new String[]{"java", "-jar", file}));
                            System.exit(0);
                        }
                    }
                }
            } else {
                if (display) {
                    Globals.showMessageDialog(parent, messages.getString("YouHaveTheLatestVersion"), GetName() + messages.getString("NoUpdateAvailable"), 1);
                }
            }

        } catch (FileNotFoundException ex) {
            logger.error((String) null, ex);
            return false;
        }	    	
        // true also when the user declines the update or none is available.
        return true;
    }

    /**
     * Enum OSType.
     */
    public static enum OSType {

        /**
         * Platform enum Windows.
         */
        Windows, 
        
        /**
         * Platform enum MacOS.
         */
        MacOS, 
        
        /**
         * Platform enum Linux.
         */
        Linux, 
        
        /**
         * Other platform.
         */
        Other
    };

    /**
     * detected OS.
     */
    protected static Main.OSType detectedOS;
	
    /**
     * detects the OS using the System.getProperty
     * @return the operating system detected
     */
    public static Main.OSType getOperatingSystemType() {
        if (detectedOS == null) {
            // A missing os.name becomes "generic", which maps to Other.
            String OS = System.getProperty("os.name", "generic").toLowerCase();
            // Checks run in this order; for example "Windows 10" contains "win", "Mac OS X"
            // contains "mac", and "Linux" contains "nux".
            if (OS.contains("win")) {
                detectedOS = Main.OSType.Windows;
            } else if ((OS.contains("mac")) || (OS.contains("darwin"))) {
                detectedOS = Main.OSType.MacOS;
            } else if (OS.contains("nux")) {
                detectedOS = Main.OSType.Linux;
            } else {
                detectedOS = Main.OSType.Other;
            }
        }
        return detectedOS;
    }

    /**
     * Windows 98 OS or Windows Me OS.
     * @return boolean true or false.
     */
    public static boolean mustMonitorChildren() {
        // When true, launch copies the child's output on the calling thread and waits for the
        // child to exit.
        String osname = System.getProperty("os.name").toLowerCase();
        return osname.contains("windows 98") || osname.contains("windows me");
    }

    /**
     * Copies the lines of a stream to a print stream.
     * @param in the stream to read from.
     * @param out the stream to write to.
     */
    protected static void copyStream(InputStream in, PrintStream out) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // Lines are printed without their line terminators, flushing after each one.
            while ((line = reader.readLine()) != null) {
                out.print(line);
                out.flush();
            }
        } catch (IOException ioe) {
            logger.warn("Failure copying in :{}out : {}error : {}",
                    in.toString(), out.toString(), ioe.toString());
        }

    }

    /**
     * Launches a process.
     * @param cmd the command and its arguments.
     */
    private static void launch(List<String> cmd) {
        try {
            if (logger != null) {
                logger.info("Launching {}", cmd.toString());
            }
            ProcessBuilder builder = new ProcessBuilder(cmd);
            // The child's error output is merged into its standard output, and both parent-side
            // pipes are closed just below.
            builder.redirectErrorStream(true);
            Process proc = builder.start();
            // Parent process pipes are not used.
            proc.getInputStream().close();
            proc.getOutputStream().close();
            final InputStream stderr = proc.getErrorStream();
            // On other systems the copy runs on a daemon thread, so the caller goes on at once and
            // that thread does not keep the JVM alive, for example across the System.exit after an
            // update launch.
            if (Main.mustMonitorChildren()) {
                Main.copyStream(stderr, System.err);
                if (logger != null) {
                    logger.info("Process exited: {}", proc.waitFor());
                }
            } else {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Main.copyStream(stderr, System.err);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (java.lang.InterruptedException | IOException ex) {
            if (logger != null) {
                logger.error(null, ex);
            } else {
                // Falls back to java.util.logging when the SLF4J logger has not been assigned.
                java.util.logging.Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * @param folder the folder we want to delete.
     */
    public static void deleteFolder(File folder) {
        // Deletes depth-first, files before their folder. listFiles returns null for a path that
        // is not a directory or cannot be read, and then only the path itself is deleted.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    if (f.delete()) {
                        logger.info("File {} was deleted succesfully.", f.getName());
                    } else {
                        logger.warn("Couldn''t delete file {} .", f.getName());
                    }
                }
            }
        }
        // The result is ignored; a folder that still holds undeletable files stays.
        folder.delete();
    }
    
    /**
     * Deletes temp files but not folders.
     * @param folder target folder.
     */
    public static void deleteTempFiles(File folder) {
        // Recurses into subfolders but deletes only files whose names end in ".tmp"; the folders
        // themselves stay.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteTempFiles(f);
                } else if (f.getName().endsWith(".tmp")) {
                    if (f.delete()) {
                        logger.info("Temp file {} was deleted succesfully.", f.getName());
                    } else {
                        logger.warn("Couldn''t delete temp file {} .", f.getName());
                    }
                }
            }
        }
    }

    /**
     * Closes connections, removes the tray icon and exits.
     */
    public static void Exit() {
        // Close stops threads and the check task before the icon is removed; System.exit then ends
        // the JVM, including the non-daemon timer thread.
        Close();
        tray.remove(trayIcon);

        System.exit(0);
    }

}
