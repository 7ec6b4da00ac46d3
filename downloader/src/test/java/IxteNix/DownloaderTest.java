package IxteNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * Each test writes the .settings file in the current directory and runs Downloader.main against
 * it, so all tests share that directory and replace each other's settings.
 */
public class DownloaderTest {

    private void writeSettings(String updateServer) throws Exception {
        Files.write(new File(Settings.getCurrentDir() + ".settings").toPath(),
                ("update.server=" + updateServer + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Runs the updater against a loopback server that serves updated.txt, listed with the given hash. */
    private void update(byte[] content, String hash, String tempFolder) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // filecount=1 lists exactly one entry, file0 with hash0, so the hash passed in decides
        // whether the served updated.txt is accepted.
        files.put("/SW/version.properties", ("VERSION=2.0\nBUILD=7\nBUILD_DATE=2026-12-01\njava.version=1.8\n"
                + "filecount=1\nfile0=updated.txt\nhash0=" + hash + "\n").getBytes(StandardCharsets.ISO_8859_1));
        if (content != null) {
            files.put("/SW/updated.txt", content);
        }
        // Port 0 lets the system choose a free port on the loopback address; the settings below
        // read that port back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Paths missing from the map get 404 with length -1, which sends no body; null content
            // therefore makes the listed file fail to download.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            // The newline inside the value makes writeSettings write a second property,
            // file.tempdir, after update.server.
            writeSettings("http://127.0.0.1:" + server.getAddress().getPort() + "/SW/\nfile.tempdir=" + new File(Settings.getCurrentDir() + tempFolder));
            Downloader.main(new String[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateMovesListedFileBesideTheJar() throws Exception {
        byte[] content = "new client file".getBytes(StandardCharsets.UTF_8);
        File target = new File(Settings.getCurrentDir() + "updated.txt");
        target.delete();
        // a temp folder that cannot be listed leaves no leftovers to delete
        update(content, Globals.getHexString(MessageDigest.getInstance("MD5").digest(content)), ".settings/Temp");
        assertEquals("new client file", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failedOrAlteredDownloadKeepsTheInstalledFiles() throws Exception {
        File target = new File(Settings.getCurrentDir() + "updated.txt");
        Files.write(target.toPath(), "installed".getBytes(StandardCharsets.UTF_8));
        File library = new File(Settings.getCurrentDir() + "lib" + File.separator + "kept.jar");
        library.getParentFile().mkdirs();
        Files.write(library.toPath(), new byte[] {1});
        // "00" is not the MD5 of "altered", so the download counts as altered and the installed
        // file must stay unchanged.
        update("altered".getBytes(StandardCharsets.UTF_8), "00", "Temp");
        assertEquals("installed", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        update(null, "00", "Temp");
        assertEquals("installed", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertTrue(library.exists());
    }

    @Test
    public void updateServerNotAnsweringKeepsTheLibraries() throws Exception {
        File library = new File(Settings.getCurrentDir() + "lib" + File.separator + "kept.jar");
        library.getParentFile().mkdirs();
        Files.write(library.toPath(), new byte[] {1});
        // the list of an earlier update is still in the update folder
        Files.write(new File(Settings.getUpdateDirectory() + "version.properties").toPath(), "VERSION=1.0\nBUILD=1\n".getBytes(StandardCharsets.ISO_8859_1));
        // Nothing in this test listens on port 1, so the update server never answers.
        writeSettings("http://127.0.0.1:1/SW/");
        Downloader.main(new String[0]);
        assertTrue(library.exists());
    }
}
