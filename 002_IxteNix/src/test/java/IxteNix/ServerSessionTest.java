package IxteNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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

/**
 * Logs in, reads the lists and downloads through TachographRemote against the stand-in server on
 * loopback and the stand-in company card in pcscd's vpcd reader.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServerSessionTest {

    static RemoteServer server;

    @BeforeAll
    public static void start() throws Exception {
        Properties config = new Properties();
        config.load(ServerSessionTest.class.getResourceAsStream("/server.properties"));
        server = new RemoteServer(config, 0);
        Thread card = new Thread(new VirtualCompanyCard(Globals.getByteArray("0102030405060708"), "C123456789012000", 35963));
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
        File[] old = new File(Settings.getStorageDirectory()).listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        Settings.Save();
        // no reader here: the client tells it in the tray, not in a dialog that waits a minute
        Main.LoadingTerminals = false;
        Main.main(new String[] {"totray"});
    }

    @AfterAll
    public static void stop() throws Exception {
        server.close();
    }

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
        assertEquals(2, Main.Terminals.size());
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
        waitFor(() -> vu.exists() && storage.list().length == 2 && !Main.Terminals.get(0).TerminalThread.isAlive());
        assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/data/vu.ddd")), Files.readAllBytes(vu.toPath()));
        File[] cards = storage.listFiles((dir, name) -> name.startsWith("RO D123456789012300_Ion_Popescu_"));
        assertEquals(1, cards.length);
        assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/data/driver1.ddd")), Files.readAllBytes(cards[0].toPath()));
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(DriverCard.getDriverCardbyCardNumber("D123456789012300").getLastDownloadDate() - now) < 60000);
        assertTrue(Main.Terminals.get(0).getTachographNextDownloadDate() > now);
    }

    @Test
    @Order(3)
    public void vehicleUnitRefusesAnotherCompanysCard() throws Exception {
        Terminal t = Main.Terminals.get(1);
        waitFor(() -> t.TerminalThread == null || !t.TerminalThread.isAlive());
        Main.TermTable.DownloadCards(t);
        waitFor(() -> !t.TerminalThread.isAlive());
        String refusal = Main.messages.getString("CompanyCardExpiredOrNotLocked");
        boolean shown = false;
        for (int row = 0; row < Main.TermTable.modelStatusListTable.getRowCount(); row++) {
            shown |= refusal.equals(Main.TermTable.modelStatusListTable.getValueAt(row, Terminal.StatusMessageIndex));
        }
        assertTrue(shown);
        assertEquals(0, new File(Settings.getStorageDirectory()).list((dir, name) -> name.contains("D987654321098700")).length);
    }

    @Test
    @Order(4)
    public void wrongPasswordIsRefused() throws Exception {
        TachographRemote connection = new TachographRemote();
        connection.cstate = TachographRemote.State.SendCompanyCards;
        Settings.setUsername("demo");
        Settings.setPassword("wrong");
        Thread thread = new Thread(connection);
        thread.start();
        thread.join(20000);
        assertEquals("", Settings.getPassword());
        assertTrue(Main.trayIcon.getToolTip().endsWith(Main.messages.getString("LoginErrorTitle")));
    }
}
