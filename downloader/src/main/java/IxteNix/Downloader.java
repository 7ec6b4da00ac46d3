package IxteNix;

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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class Downloader {

    private static final Logger logger = Logger.getLogger("com.svt.Tachosafe.Downloader");

    private static Properties properties;

    public static Settings s;
    public static Locale currentLocale;
    public static ResourceBundle messages;

    public static void main(String[] args) {
        try {
            initLogger();
            logger.log(Level.INFO, "Downloader Started.");
            s = new Settings();
            String type, message;
            if (Init()) {
                // Both versions become dotted parts, each right-aligned to width 4, so
                // String.compareTo orders parts of up to 4 characters as numbers. For example,
                // "1.8.0_201" gives "   1   8   0 201".
                String reqversion = properties.getProperty("java.version", "0");
                reqversion = reqversion.replace("_", ".");
                reqversion = normalisedVersion(reqversion, ".", 4);
                String runversion = System.getProperties().getProperty("java.version", "0");
                runversion = runversion.replace("_", ".");
                runversion = normalisedVersion(runversion, ".", 4);
                if (runversion.compareTo(reqversion) >= 0) {
                    boolean updated = true;
                    // A missing filecount means no files. A value that is no number throws
                    // NumberFormatException.
                    int filecount = Integer.valueOf(properties.getProperty("filecount", "0"));
                    // Stops at the first failure. A missing fileN ends the loop without marking a
                    // failure.
                    for (int i = 0; i < filecount && updated; i++) {
                        String filename = properties.getProperty("file" + String.valueOf(i));
                        if (filename == null) {                            
                            break;
                        }
                        // version.properties was already fetched by Init.
                        if (!filename.equals("version.properties")) {
                            // Clears a stale copy or creates the parent directory. The result is
                            // not checked, and the download or hash check fails instead.
                            TestFileExist(Settings.getUpdateDirectory() + filename);
                            updated = downloadFile(Settings.getUpdateServer() + filename, Settings.getUpdateDirectory() + filename);
                            try {
                                CreateChecksum file = new CreateChecksum(Settings.getUpdateDirectory() + filename);
                                // A missing hashN gives "", which no digest matches. The hash
                                // check can only set updated to false, never back to true.
                                if (!(Globals.getHexString(file.hash).equals(properties.getProperty("hash" + String.valueOf(i), "")))) {
                                    logger.log(Level.SEVERE, "Hash error.");
                                    updated = false;
                                }
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, null, ex);
                                updated = false;
                            }
                        }
                    }
                    if (updated) {
                        // The lib folder is removed only after every file has downloaded and
                        // matched its hash. Up to here the installed program is untouched.
                        deleteFolder(new File(Settings.getCurrentDir() + "lib" + File.separator));
                    }
                    // This pass also moves version.properties. It stops at the first rename that
                    // fails.
                    for (int i = 0; i < filecount && updated; i++) {
                        String filename = properties.getProperty("file" + String.valueOf(i));
                        // The target is removed first because renameTo can fail when the target
                        // exists on some platforms.
                        TestFileExist(Settings.getCurrentDir() + filename);
                        File f = new File(Settings.getUpdateDirectory() + filename);
                        File nf = new File(Settings.getCurrentDir() + filename);
                        updated = f.renameTo(nf);
                    }
                    type = updated ? "success" : "error";
                    message = updated ? "System updated to version " + GetVersionStr() : "Couldn't update the system.";
                } else {
                    type = "error";
                    message = "Couldn't update the program to version " + GetVersionStr() + ". It requeres at least java version " + properties.getProperty("java.version", "0") + " please download it from www.java.com";
                }
            } else {
                type = "error";
                message = "Couldn't update the system.";
            }
            // The client is relaunched whatever the outcome, and type and message tell it the
            // result. replace changes every "exe" in the name.
            launch(Arrays.asList("java", "-Dfile.encoding=UTF8", "-jar", Settings.getCurrentDir() + Settings.getExecutableFileName().replace("exe", "jar"),  "executable", type, message));
            logger.log(Level.INFO, "Downloader Stoped.");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    private static void launch(List<String> cmd) {
        try {
            logger.log(Level.INFO, "Launching {0}", cmd.toString());
            ProcessBuilder builder = new ProcessBuilder(cmd);
            // stderr is merged into stdout, so getInputStream carries all of the child's output.
            builder.redirectErrorStream(true);
            Process proc = builder.start();
            proc.getErrorStream().close();
            proc.getOutputStream().close();
            final InputStream stderr = proc.getInputStream();

            // On Windows 98/ME this waits for the child. Elsewhere a daemon thread copies its
            // output and ends when this JVM exits.
            if (mustMonitorChildren()) {
                copyStream(stderr, System.err);
                logger.log(Level.INFO, "Process exited: {0}", proc.waitFor());
            } else {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        copyStream(stderr, System.err);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (InterruptedException | IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    public static boolean mustMonitorChildren() {
        String osname = System.getProperty("os.name").toLowerCase();
        return (osname.indexOf("windows 98") != -1
                || osname.indexOf("windows me") != -1);
    }

    protected static void copyStream(InputStream in, PrintStream out) {
        try {
            // Decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                out.println(line);
                out.flush();
            }
        } catch (IOException ioe) {
            // Copy failures are only logged, never rethrown.
            logger.log(Level.WARNING, "Failure copying in :{0}out : {1}error : {2}", new Object[]{in.toString(), out.toString(), ioe.toString()});
        }
    }

    public static boolean Init() {
        if (!downloadFile(Settings.getUpdateServer() + "version.properties", Settings.getUpdateDirectory() + "version.properties")) {
            return false;
        }
        return LoadProperties(Settings.getUpdateDirectory() + "/version.properties");
    }

    /**
     * Returns false only when deleting the file or creating its parent fails. mkdir creates only
     * one missing level.
     */
    public static boolean TestFileExist(String filename) {
        File f = new File(filename);
        if (f.exists()) {
            if (!f.delete()) {
                getLogger().log(Level.SEVERE, "Can''t erase the {0} file.", f.getAbsolutePath());
                return false;
            }
        } else {
            if (!f.getParentFile().exists()) {
                boolean res = f.getParentFile().mkdir();
                if (!res) {
                    getLogger().log(Level.SEVERE, "Can''t create the {0} directory.", f.getParent());
                    return false;
                }
            }
        }
        return true;
    }

    private static void initLogger() {
        try {
            // Appends to Downloader.log in the temp directory. If the handler can't be set up, the
            // downloader carries on with default logging.
            FileHandler handler = new FileHandler(Settings.getTempDirectory() + File.separator + "Downloader.log", true);
            SimpleFormatter format = new SimpleFormatter();
            handler.setFormatter(format);
            logger.addHandler(handler);
            logger.setLevel(Level.ALL);
        } catch (IOException ex) {
            Logger.getLogger(Downloader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(Downloader.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static Logger getLogger() {
        return logger;
    }

    public static boolean LoadProperties(String file) {
        // properties is replaced before loading, so a failed load leaves it empty.
        properties = new Properties();
        try (FileInputStream stream = new FileInputStream(file)) {
            properties.load(stream);
            return true;
        } catch (FileNotFoundException ex) {
            getLogger().log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, null, ex);
        }
        return false;
    }

    public static String GetVersionStr() {
        // A missing key prints as "null".
        return properties.getProperty("VERSION") + "." + properties.getProperty("BUILD") + " (" + properties.getProperty("BUILD_DATE") + ")";
    }

    /**
     * The Pattern.LITERAL flag means sep is not a regex. A part longer than maxWidth is kept whole
     * and no longer orders numerically.
     */
    public static String normalisedVersion(String version, String sep, int maxWidth) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    /**
     * Deletes depth-first. folder.delete fails without notice if anything inside remains.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) { // null if the folder is missing or can't be read
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    if (f.delete()) {
                        logger.log(Level.INFO, "File {0} was deleted succesfully.", f.getName());
                    } else {
                        logger.log(Level.WARNING, "Couldn''t delete file {0} .", f.getName());
                    }
                }
            }
        }
        folder.delete();
    }

    /**
     * Only status 200 counts as success. A 200 with no body returns true without creating the
     * file.
     */
    public static boolean downloadFile(String url, String Filename) {
        HttpGet httpget = new HttpGet(url);
        try (CloseableHttpClient httpclient = HttpClients.createDefault();
                CloseableHttpResponse response = httpclient.execute(httpget)) {
            int code = response.getStatusLine().getStatusCode();
            if (code!= 200)
                return (false);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try (InputStream inStream = entity.getContent();
                        BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(new File(Filename)))) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                }
            }
            return (true);
        } catch (ClientProtocolException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);            
        } catch (IllegalStateException ex) {
            logger.log(Level.SEVERE, null, ex);
            // Aborting releases the connection of a response whose content could not be read.
            httpget.abort();
        }
        return (false);
    }    
}
