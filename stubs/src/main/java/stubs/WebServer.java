package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

/**
 * Stand-in for the maker's web server (not the real one). It serves a folder over HTTP on this
 * machine, for the update check and the updater: in the version.properties that it serves, the
 * hash of every listed file (file&lt;i&gt;, hash&lt;i&gt;) is the MD5 of that file as it is in
 * the folder. It also takes the upload API (POST /TachoSafe/fileUpload?filename=NAME, the file as
 * the body) and stores each tachograph file under the name sent in its upload folder; a body that
 * is not a tachograph file (driver card or vehicle unit download) is refused with 415. Start:
 * {@code java -cp stubs/target/stubs.jar stubs.WebServer PORT FOLDER UPLOADFOLDER}.
 */
public class WebServer implements AutoCloseable {

    private final HttpServer server;
    private final File folder;
    private final File uploads;

    public WebServer(int port, File folder, File uploads) throws IOException {
        this.folder = folder;
        this.uploads = uploads;
        uploads.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::get);
        server.createContext("/TachoSafe/fileUpload", this::upload);
        server.start();
        log("listening on " + server.getAddress() + ", serving " + folder + ", uploads to " + uploads);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static void log(String text) {
        System.out.println("[stand-in web server] " + text);
    }

    private void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void get(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getPath(), StandardCharsets.UTF_8);
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            log("GET " + path + ": not found");
            answer(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().equals("version.properties")) {
            body = withHashes(body, file.getParentFile());
        }
        log("GET " + path + ": " + body.length + " bytes");
        answer(exchange, 200, body);
    }

    /** The version.properties with hash<i> set to the MD5 of each listed file. */
    static byte[] withHashes(byte[] properties, File dir) throws IOException {
        Properties version = new Properties();
        version.load(new java.io.ByteArrayInputStream(properties));
        int count = Integer.parseInt(version.getProperty("filecount", "0").trim());
        try {
            for (int i = 0; i < count; i++) {
                File listed = new File(dir, version.getProperty("file" + i, ""));
                if (listed.isFile()) {
                    byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(listed.toPath()));
                    version.setProperty("hash" + i, HexFormat.of().formatHex(md5).toUpperCase());
                }
            }
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        StringWriter text = new StringWriter();
        version.store(text, null);
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String name = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("filename=")) {
                name = new File(URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8)).getName();
            }
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!exchange.getRequestMethod().equals("POST") || name == null || name.isEmpty()) {
            answer(exchange, 400, new byte[0]);
            return;
        }
        if (body.length < 2 || body[0] != 0x76 || (body[1] != 0x01 && body[1] != 0x06)) {
            log("upload of " + name + " refused: not a tachograph file");
            answer(exchange, 415, new byte[0]);
            return;
        }
        Files.write(new File(uploads, name).toPath(), body);
        log("upload of " + name + " stored: " + body.length + " bytes");
        answer(exchange, 200, new byte[0]);
    }

    public static void main(String[] args) throws Exception {
        new WebServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        Thread.currentThread().join();
    }
}
