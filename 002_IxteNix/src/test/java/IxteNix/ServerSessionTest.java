package IxteNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import stubs.RemoteServer;

/**
 * Logs in and reads the lists through TachographRemote against the stand-in server on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServerSessionTest {

    static RemoteServer server;

    @BeforeAll
    public static void start() throws Exception {
        Properties config = new Properties();
        config.load(ServerSessionTest.class.getResourceAsStream("/server.properties"));
        server = new RemoteServer(config, 0);
        Settings.setServerName("localhost");
        Settings.setServerPort(server.getPort());
        Settings.setCompanySerialNumber(Globals.getByteArray("0102030405060708"));
        Settings.setUsername("demo");
        Settings.setPassword("demo");
        Settings.setUpdateLastCheck(System.currentTimeMillis());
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
