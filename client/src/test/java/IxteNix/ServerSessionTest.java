package IxteNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import stubs.RemoteServer;
import stubs.VirtualCompanyCard;
import stubs.WebServer;

/**
 * Logs in, reads the lists and downloads through TachographRemote against the stand-in server on
 * loopback and the stand-in company card in pcscd's vpcd reader.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServerSessionTest {

    static RemoteServer server;
    static WebServer web;
    static File webFolder;
    static File uploads;

    @BeforeAll
    public static void start() throws Exception {
        webFolder = Files.createTempDirectory("web").toFile();
        uploads = Files.createTempDirectory("uploads").toFile();
        // The ports are read back with getPort, so nothing here depends on a fixed port.
        web = new WebServer(0, webFolder, uploads);
        // These addresses must be set before Main starts.
        Settings.setUploadeToTachosafeURL("http://localhost:" + web.getPort());
        Settings.setUpdateServer("http://localhost:" + web.getPort() + "/SW/");
        Properties config = new Properties();
        config.load(ServerSessionTest.class.getResourceAsStream("/server.properties"));
        server = new RemoteServer(config, 0);
        // The card's serial must match the company serial number set below for the client to use
        // this card.
        Thread card = new Thread(new VirtualCompanyCard(Globals.getByteArray("0102030405060708"), "C123456789012000", 35963));
        // Daemon, so the card thread does not keep the JVM alive after the tests.
        card.setDaemon(true);
        card.start();
        // pcscd notices a new card in its reader within a moment
        waitFor(() -> {
            try {
                return TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT).size() > 0;
            } catch (CardException ex) {
                return false;
            }
        });
        Settings.setServerName("localhost");
        Settings.setServerPort(server.getPort());
        Settings.setCompanySerialNumber(Globals.getByteArray("0102030405060708"));
        Settings.setUsername("demo");
        Settings.setPassword("demo");
        Settings.setUpdateLastCheck(System.currentTimeMillis());
        Settings.setDisableSignatureCheck(true);
        Settings.setUploadeToTachosafe(false);
        // Emptying storage makes the file counts of later tests count only files downloaded in
        // this run.
        File[] old = new File(Settings.getStorageDirectory()).listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        Settings.Save();
        // no reader here: the client tells it in the tray, not in a dialog that waits a minute
        Main.LoadingTerminals = false;
        // The client runs on its own threads from here, and the tests poll its state with waitFor.
        Main.main(new String[] {"totray"});
    }

    @AfterAll
    public static void stop() throws Exception {
        server.close();
        web.close();
    }

    /**
     * Polls every 100 ms for at most 200 tries, about 20 s. It returns quietly on timeout, so the
     * assertions that follow report the failure.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    @Order(1)
    public void loginReadsTerminalsAndDriverCards() throws Exception {
        waitFor(() -> Main.TermTable != null && Main.DriverCards.size() == 2);
        assertEquals(1, Main.UserMode);
        assertEquals(1L, Main.UserId);
        assertEquals("C123456789012000", ((CompanyCard) CompanyCard.map.get("0102030405060708")).getCompanyCard());
        assertEquals(3, Main.Terminals.size());
        assertEquals("RDU00000000000001", Main.Terminals.get(0).getID());
        assertEquals("B 200 XYZ", Main.Terminals.get(1).getRegistrationNumber());
        assertEquals("Ionescu", DriverCard.getDriverCardbyCardNumber("D987654321098700").getLastName());
        assertTrue(Main.DriverCards.get(0).isDisplayError());
    }

    @Test
    @Order(2)
    public void dueTerminalIsDownloadedThroughTheCompanyCard() throws Exception {
        File storage = new File(Settings.getStorageDirectory());
        File vu = new File(storage, "RO B 100 XYZ_20241202235320.DDD");
        // Waits until the vehicle file and the driver card file are both stored and the terminal
        // thread has ended, so the dates checked below are final.
        waitFor(() -> vu.exists() && storage.list().length == 2 && !Main.Terminals.get(0).TerminalThread.isAlive());
        // Paths are relative to the client module's working directory. The stored bytes must equal
        // the served data unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/data/vu.ddd")), Files.readAllBytes(vu.toPath()));
        File[] cards = storage.listFiles((dir, name) -> name.startsWith("RO D123456789012300_Ion_Popescu_"));
        assertEquals(1, cards.length);
        assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/data/driver1.ddd")), Files.readAllBytes(cards[0].toPath()));
        long now = System.currentTimeMillis();
        // The last download date must be within a minute of now.
        assertTrue(Math.abs(DriverCard.getDriverCardbyCardNumber("D123456789012300").getLastDownloadDate() - now) < 60000);
        assertTrue(Main.Terminals.get(0).getTachographNextDownloadDate() > now);
    }

    @Test
    @Order(3)
    public void vehicleUnitRefusesAnotherCompanysCard() throws Exception {
        Terminal t = Main.Terminals.get(1);
        // The previous command on this terminal must end before a new download starts.
        waitFor(() -> t.TerminalThread == null || !t.TerminalThread.isAlive());
        Main.TermTable.DownloadCards(t);
        waitFor(() -> !t.TerminalThread.isAlive());
        assertTrue(shown(Main.messages.getString("CompanyCardExpiredOrNotLocked")));
        // The refusal leaves no stored file carrying that card's number.
        assertEquals(0, new File(Settings.getStorageDirectory()).list((dir, name) -> name.contains("D987654321098700")).length);
    }

    static boolean shown(String message) {
        for (int row = 0; row < Main.TermTable.modelStatusListTable.getRowCount(); row++) {
            if (message.equals(Main.TermTable.modelStatusListTable.getValueAt(row, Terminal.StatusMessageIndex))) {
                return true;
            }
        }
        return false;
    }

    /** Runs one command of a terminal to its end and gives what the client logged meanwhile. */
    static String run(Terminal t, TachographRemote command, TachographRemote.State state) throws Exception {
        // System.err is swapped to capture the client's log. It is restored in finally even if
        // starting or joining the thread throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The previous command must end before its Socket is replaced.
            waitFor(() -> t.TerminalThread == null || !t.TerminalThread.isAlive());
            t.Socket = command;
            if (state != null) {
                // A null state keeps the state that the TachographRemote constructor set.
                t.Socket.tstate = state;
            }
            Main.StartTerminalThread(t);
            // join returns after 30 s even if the thread still runs.
            t.TerminalThread.join(30000);
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    @Order(4)
    public void firmwareUploadIsCheckedByTheTerminal() throws Exception {
        Terminal t = Main.Terminals.get(2);
        byte[] firmware = new byte[123457];
        // A fixed seed gives the same firmware bytes on every run.
        new java.util.Random(7).nextBytes(firmware);
        File file = Files.write(Files.createTempFile("fw", ".mhx"), firmware).toFile();
        run(t, new TachographRemote(t, file), null);
        assertEquals(Main.messages.getString("FWWritenOK"), t.getLastMessage());
        // 300000 bytes must be refused as too big, while 123457 bytes are accepted.
        File big = Files.write(Files.createTempFile("fw", ".mhx"), new byte[300000]).toFile();
        run(t, new TachographRemote(t, big), null);
        assertEquals(Main.messages.getString("FWWriteErrorToBig"), t.getLastMessage());
    }

    @Test
    @Order(5)
    public void accessPointListIsReadChangedAndWrittenBack() throws Exception {
        Terminal t = Main.Terminals.get(2);
        run(t, new TachographRemote(t), TachographRemote.State.GetAPList);
        assertEquals(2, t.AP.size());
        assertEquals("secret one", t.AP.get(0).getData()[3]);
        APListData.setCount(0);
        // The list sent back drops the first entry and adds a new one, so reading it again must
        // give exactly Yard, then Office.
        t.AP = new java.util.ArrayList<>(java.util.List.of(t.AP.get(1), new APListData(t, "Office".getBytes(), "new pass".getBytes(), 3, 3)));
        run(t, new TachographRemote(t), TachographRemote.State.SetAPList);
        assertTrue(shown(Main.messages.getString("APListUpdated")));
        run(t, new TachographRemote(t), TachographRemote.State.GetAPList);
        assertEquals(java.util.List.of("Yard", "Office"), java.util.List.of(t.AP.get(0).getData()[1], t.AP.get(1).getData()[1]));
        assertEquals("WPA2-PSK", t.AP.get(1).getData()[2]);
    }

    @Test
    @Order(6)
    public void eraseRestartAndReadParameters() throws Exception {
        Terminal old = Main.Terminals.get(0);
        // With delete-all set, one erase command must report both the tachograph data and the card
        // 2 data as erased.
        old.setDeleteAll();
        run(old, new TachographRemote(old), TachographRemote.State.DeleteTachographData);
        assertTrue(shown(Main.messages.getString("TachographDataErased")));
        assertTrue(shown(Main.messages.getString("Card2DataErased")));
        Terminal t = Main.Terminals.get(2);
        run(t, new TachographRemote(t), TachographRemote.State.Restart);
        assertEquals(Main.messages.getString("TerminalRestarting"), t.getLastMessage());
        String log = run(t, new TachographRemote(t), TachographRemote.State.ReadParameter);
        for (String value : new String[] {"F190 VIN: WDB00000000000003", "F97E Vehicle registration number: B 300 XYZ", "F921 Tyre size: 315/80 R22.5", "F918 K constant: 00001F40"}) {
            assertTrue(log.contains(value), log);
        }
        // Counts distinct parameter lines, so a parameter logged twice counts once. Exactly 11
        // must appear.
        assertEquals(11, log.lines().filter(line -> line.matches("F[0-9A-F]{3} .*: .+")).distinct().count());
    }

    @Test
    @Order(7)
    public void canErrorStatusShowsItsCounters() throws Exception {
        Terminal t = Main.Terminals.get(2);
        String log = run(t, new TachographRemote(t), TachographRemote.State.CheckOnlineStatus);
        assertTrue(log.contains("0x7F 0x35 0x22 - CONDITIONS_NOT_CORRECT: 3"), log);
        assertEquals(64, t.getTerminalState());
    }

    @Test
    @Order(8)
    public void uploadApiStoresTachographFilesAndKeepsRefusedOnes() throws Exception {
        File storage = new File(Settings.getStorageDirectory());
        // The vehicle file downloaded by test 2 is used.
        File vu = storage.listFiles((dir, name) -> name.startsWith("RO B 100 XYZ"))[0];
        File notTacho = Files.write(new File(storage, "note.txt").toPath(), "not a tachograph file".getBytes()).toFile();
        Main.uploader.AddNewAPIFile(vu.getPath(), "RDU00000000000001", -1L);
        Main.uploader.AddNewAPIFile(notTacho.getPath(), "RDU00000000000001", -1L);
        // One file is accepted and leaves the queue. The other is refused and stays with retry
        // count 1.
        waitFor(() -> new File(uploads, vu.getName()).exists() && Main.uploader.APIUploads.size() == 1
                && Main.uploader.APIUploads.get(0).getRetryCount() == 1);
        // the uploader writes its queue after it counts the retry
        waitFor(() -> {
            try {
                // The response code is recorded in API.csv only once the queue is written.
                return Files.readString(Paths.get("API.csv")).contains("415");
            } catch (java.io.IOException ex) {
                return false;
            }
        });
        assertArrayEquals(Files.readAllBytes(vu.toPath()), Files.readAllBytes(new File(uploads, vu.getName()).toPath()));
        String queue = Files.readString(Paths.get("API.csv"));
        assertTrue(queue.contains("note.txt") && queue.contains("415") && !queue.contains(vu.getName()), queue);
        assertEquals(1, Main.uploader.APIUploads.get(0).getRetryCount());
        // The queue is emptied and API.csv rewritten, so the refused file is not retried in later
        // tests.
        Main.uploader.APIUploads.clear();
        Main.uploader.WriteAPICsv();
    }

    @Test
    @Order(9)
    public void ftpUploadStoresAndMovesTheFile() throws Exception {
        File storage = new File(Settings.getStorageDirectory());
        // The driver card file stored by test 2 is used.
        File card = storage.listFiles((dir, name) -> name.startsWith("RO D123456789012300"))[0];
        byte[] content = Files.readAllBytes(card.toPath());
        Settings.setFTPHostName("localhost");
        Settings.setFTPUserName("tacho");
        Settings.setFTPPassword("tacho");
        Settings.setFTPPpath("/");
        Settings.setFTPMoveFiles(true);
        Settings.setFTPMoveDirectory(Settings.getStorageDirectory() + "Uploaded");
        Main.uploader.AddNewFTPFile(card.getPath(), "RDU00000000000001", -1L, "Ion Popescu");
        File moved = new File(Settings.getFTPMoveDirectory(), card.getName());
        // After the upload, the local file is moved into the move directory and the queue is
        // empty.
        waitFor(() -> moved.exists() && Main.uploader.FTPUploads.isEmpty());
        assertFalse(card.exists());
        assertArrayEquals(content, Files.readAllBytes(moved.toPath()));
        org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
        // connect without a port uses FTP's default port 21, so an FTP server must listen there on
        // loopback.
        ftp.connect("localhost");
        ftp.login("tacho", "tacho");
        // Binary mode returns the bytes unchanged for the comparison below.
        ftp.setFileType(org.apache.commons.net.ftp.FTPClient.BINARY_FILE_TYPE);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile(card.getName(), stored));
        ftp.disconnect();
        assertArrayEquals(content, stored.toByteArray());
        assertFalse(Files.readString(Paths.get("FTP.csv")).contains(card.getName()));
    }

    @Test
    @Order(10)
    public void updateCheckOffersOnlyANewerVersion() throws Exception {
        new File(webFolder, "SW").mkdirs();
        // With BUILD=1, no dialog may appear. With BUILD=10, the offer must name 1.0.10 and the
        // running version.
        Files.writeString(new File(webFolder, "SW/version.properties").toPath(), "VERSION=1.0\nBUILD=1\nBUILD_DATE=2026-12-12\n");
        assertTrue(Main.CheckUpdate(null, false));
        assertTrue(updateDialogs().isEmpty());
        Files.writeString(new File(webFolder, "SW/version.properties").toPath(), "VERSION=1.0\nBUILD=10\nBUILD_DATE=2026-12-24\n");
        // The offer dialog blocks CheckUpdate, so it runs on its own thread. Disposing the dialog
        // lets it return.
        Thread check = new Thread(() -> Main.CheckUpdate(null, false));
        check.start();
        waitFor(() -> !updateDialogs().isEmpty());
        javax.swing.JDialog dialog = updateDialogs().get(0);
        String offer = String.valueOf(((javax.swing.JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
        dialog.dispose();
        check.join(5000);
        assertTrue(offer.contains("1.0.10 (2026-12-24)") && offer.contains("1.0.1 ("), offer);
    }

    static java.util.List<javax.swing.JDialog> updateDialogs() {
        java.util.List<javax.swing.JDialog> dialogs = new java.util.ArrayList<>();
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof javax.swing.JDialog && w.isVisible() && Main.messages.getString("UpdateAvailable").equals(((javax.swing.JDialog) w).getTitle())) {
                dialogs.add((javax.swing.JDialog) w);
            }
        }
        return dialogs;
    }

    @Test
    @Order(11)
    public void cardThatNeedsNoDownloadEndsTheSession() throws Exception {
        Terminal t = Main.Terminals.get(0);
        waitFor(() -> t.TerminalThread == null || !t.TerminalThread.isAlive());
        // Download requests for both cards are set, and the card that needs none must still end
        // the session after one such request.
        t.clearDownload();
        t.setDownloadCard1();
        t.setDownloadCard2();
        String log = run(t, new TachographRemote(t), TachographRemote.State.InitializeDownload);
        assertFalse(t.TerminalThread.isAlive());
        assertEquals(1, log.lines().filter(line -> line.contains("Dest : 01 Parameter : 84")).count(), log);
        assertTrue(log.contains("Days left for driver Ion Popescu"), log);
    }

    @Test
    @Order(12)
    public void reloadedListForgetsCardsItNoLongerHolds() throws Exception {
        // This card is not in the server's list. Reloading must drop it while the two listed cards
        // stay.
        new DriverCard("D000000000000100".getBytes(), 0L, "RDU00000000000001", "Old", "Card");
        Main.ReadTerminalList();
        waitFor(() -> DriverCard.getDriverCardbyCardNumber("D000000000000100") == null);
        waitFor(() -> Main.DriverCards.size() == 2);
        assertEquals(null, DriverCard.getDriverCardbyCardNumber("D000000000000100"));
        // The list and the lookup must hold the same object.
        assertEquals(Main.DriverCards.get(1), DriverCard.getDriverCardbyCardNumber("D987654321098700"));
    }

    @Test
    @Order(13)
    public void addChangeTakesTheRegisteredCardAndReadsTheListsAgain() throws Exception {
        // No terminal thread may run while the company card and the lists are replaced.
        waitFor(() -> Main.Terminals.stream().noneMatch(t -> t.TerminalThread != null && t.TerminalThread.isAlive()));
        Thread connection = Main.ListThread;
        DriverCard listed = DriverCard.getDriverCardbyCardNumber("D987654321098700");
        SettingsWindow settings = new SettingsWindow();
        javax.swing.JButton addChange = findButton(settings.getContentPane(), Main.messages.getString("SettingsWindow.AddChangeCompanyCard"));
        // doClick runs on the event thread, and invokeAndWait returns after the handler ends.
        javax.swing.SwingUtilities.invokeAndWait(addChange::doClick);
        // the second vpcd reader is empty: no reader error
        assertEquals(null, Main.sc.getErrorString());
        assertEquals("C123456789012000", Settings.getCompanyCard());
        assertEquals(0, Settings.getSelectedCardReader());
        // A new card object shows that the lists were read again. The same live ListThread shows
        // that the connection was kept.
        waitFor(() -> DriverCard.getDriverCardbyCardNumber("D987654321098700") != listed && Main.sc.isCardConnected());
        assertTrue(DriverCard.getDriverCardbyCardNumber("D987654321098700") != listed);
        assertTrue(Main.sc.isCardConnected());
        assertTrue(connection == Main.ListThread && connection.isAlive());
    }

    @Test
    @Order(14)
    public void savedReaderWithTheSavedCardIsOpenedAgain() throws Exception {
        waitFor(() -> Main.Terminals.stream().noneMatch(t -> t.TerminalThread != null && t.TerminalThread.isAlive()));
        assertTrue(Main.sc.InitSmartCard(false, null));
        byte[] selectIcc = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x00, 0x02};
        // The card must answer with status word 90 00, success in ISO 7816.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Main.sc.getCommandResponseBytes(selectIcc, org.slf4j.LoggerFactory.getLogger("test")));
    }

    @Test
    @Order(15)
    public void proxyPortThatIsNoNumberChangesNoSetting() throws Exception {
        SettingsWindow settings = new SettingsWindow();
        String host = Settings.getFTPHostName();
        ((javax.swing.JTextField) field(settings, "txtFTPHost")).setText("changed.example");
        ((javax.swing.JRadioButton) field(settings, "optProxyServer")).setSelected(true);
        ((javax.swing.JRadioButton) field(settings, "optProxyServerSOCKS")).setSelected(true);
        ((javax.swing.JTextField) field(settings, "txtSocksServerPort")).setText("port");
        // invokeLater is used because OK opens a modal error dialog, which would block
        // invokeAndWait. The test waits for that dialog and disposes it.
        javax.swing.SwingUtilities.invokeLater(findButton(settings.getContentPane(), Main.messages.getString("SettingsWindow.ButtonOK"))::doClick);
        String title = Main.GetName() + Main.messages.getString("ErrorTitle");
        waitFor(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w instanceof javax.swing.JDialog && w.isVisible() && title.equals(((javax.swing.JDialog) w).getTitle())));
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof javax.swing.JDialog && title.equals(((javax.swing.JDialog) w).getTitle())) {
                w.dispose();
            }
        }
        // A port that is no number must leave every setting as it was, including the FTP host
        // typed before, and keep the window open.
        assertEquals(host, Settings.getFTPHostName());
        assertTrue(settings.isDisplayable());
        settings.dispose();
    }

    /**
     * Reads a private field of the window by reflection.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Searches depth-first through nested containers and gives null if no button has this text.
     */
    static javax.swing.JButton findButton(java.awt.Container container, String text) {
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof javax.swing.JButton && text.equals(((javax.swing.JButton) c).getText())) {
                return (javax.swing.JButton) c;
            }
            if (c instanceof java.awt.Container) {
                javax.swing.JButton found = findButton((java.awt.Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Order(16)
    public void loginAfterALogoutReadsTheListsOnOneConnection() throws Exception {
        waitFor(() -> Main.Terminals.stream().noneMatch(t -> t.TerminalThread != null && t.TerminalThread.isAlive()));
        Thread connection = Main.ListThread;
        // Logout and login run on the event thread. The old connection thread must end, and the
        // new user logs in with user mode 0.
        javax.swing.SwingUtilities.invokeAndWait(Main::logout);
        Settings.setUsername("other");
        Settings.setPassword("other");
        javax.swing.SwingUtilities.invokeAndWait(Main::login);
        waitFor(() -> Main.Terminals.size() == 3 && Main.TermTable != null);
        assertFalse(connection.isAlive());
        assertEquals(0, Main.UserMode);
        assertEquals(3, Main.Terminals.size());
    }

    /**
     * Order 20 makes this test run last, because a refused login blanks the saved password.
     */
    @Test
    @Order(20)
    public void wrongPasswordIsRefused() throws Exception {
        TachographRemote connection = new TachographRemote();
        // The connection starts straight at SendCompanyCards on its own thread, which gives up to
        // 20 s to log in.
        connection.cstate = TachographRemote.State.SendCompanyCards;
        Settings.setUsername("demo");
        Settings.setPassword("wrong");
        Thread thread = new Thread(connection);
        thread.start();
        thread.join(20000);
        assertEquals("", Settings.getPassword());
        assertTrue(Main.trayIcon.getToolTip().endsWith(Main.messages.getString("LoginErrorTitle")));
        // The password is restored for anything that runs after this test.
        Settings.setPassword("demo");
    }
}
