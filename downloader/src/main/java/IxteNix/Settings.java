/*
 * Holds the program's configuration in static fields that start with built-in defaults and are
 * overwritten by Load from a ".settings" properties file beside the code location that
 * getCurrentDir finds. Constructing an instance runs Load and then removes leftover ".tmp" files
 * from the temp directory. The temp and update directory getters fill in default subfolders of the
 * current directory when unset and create the folders on disk. All state is static, so every
 * caller shares one set of values, and anything read before Load runs sees the defaults.
 */
package IxteNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

/**
 * General settings for TachoSafe RDU Manager
 *
 *
 */
public class Settings {

    /**
     * Empty means unset; TestTempDirectory replaces it with the current directory plus "Temp" and
     * a separator on first use.
     */
    private static String TempDirectory = "";
    /**
     * Empty means unset; TestUpdateDirectory replaces it with the current directory plus "Update"
     * and a separator on first use.
     */
    private static String UpdateDirectory = "";
    private static String UpdateServer = "http://updates.example/SW/";
    private static String ExecutableFileName = "ClientSoftware.exe";
    /**
     * Replaced from "update.interval"; a value that does not parse keeps 7.
     */
    private static int UpdateInterval = 7;
    /**
     * Stays 0 until "update.lastcheck" supplies a value that parses as a long.
     */
    private static long UpdateLastCheck = 0;
    private static String ServerName = "server.example";
    private static int ServerPort = 4040;
    private static String Username = "";
    private static String Password = "";
    private static int ConnectionType = 0;
    private static String ProxySOCKSServername = "";
    private static int proxySOCKSPort = 0;
    private static String ProxySOCKSUsername = "";
    private static String ProxySOCKSPassword = "";
    /**
     * Stays empty unless Load reads the settings file, which then takes the key or falls back to
     * the default locale.
     */
    private static String Language = "";
    private static String Country = "";
    private static String ProgramName = "TachoSafe RDU Manager";
    private static String Email = "support@vendor.example";
    private static String Phone = "+00-000-000000";
    private static String Website = "http://website.example/";
    private static String HelpUrl = "http://help.example/help/index.html";
    private static String Address = "Example Street 1\nExample City\n000000 - Country";
    /**
     * Load sets this with Boolean.valueOf, so any "upload.enabled" value other than "true" in any
     * case turns it off.
     */
    private static boolean UploadeToTachosafe = true;
    private static String UploadeToTachosafeURL = "http://upload.example:8080";

    /**
     * Loads the settings file and deletes leftover temporary files.
     */
    public Settings() {
        // Load returns 0 both when the file is missing and when reading fails, so this message is
        // logged in both cases; Load runs first so the cleanup below uses the configured temp
        // directory.
        if (Load() == 0) {
            Downloader.getLogger().log(Level.SEVERE, "No settings file found.");
        }
        //** Delete temporary files
        File folder = new File(getTempDirectory());
        // listFiles returns null when the path cannot be listed; there is then nothing to delete.
        for (File f : Objects.requireNonNullElse(folder.listFiles(), new File[0])) {
            // Only files directly inside the folder ending in ".tmp" are removed; subfolders are
            // not searched, and a failed delete is ignored.
            if (f.getName().endsWith(".tmp")) {
                f.delete();
            }
        }
    }

    // TEST AND CREATE TEMP DIRECTORY
    public static void TestTempDirectory() {
        // Example: with the current directory "/opt/app/" this becomes "/opt/app/Temp/".
        if (TempDirectory == null || TempDirectory.equals("")) {
            TempDirectory = getCurrentDir() + "Temp" + File.separator;
        }
        File f = new File(TempDirectory);
        if (!f.exists()) {
            // mkdirs also creates missing parent folders; a failure is only logged, so callers
            // still get the path even though it may not exist.
            boolean res = f.mkdirs();
            if (!res) {
                Downloader.getLogger().log(Level.SEVERE, "Can't create temp directory");
            }
        }
    }

    // TEST AND CREATE UPDATE DIRECTORY
    public static void TestUpdateDirectory() {
        // Example: with the current directory "/opt/app/" this becomes "/opt/app/Update/".
        if (UpdateDirectory == null || UpdateDirectory.equals("")) {
            UpdateDirectory = getCurrentDir() + "Update" + File.separator;
        }
        File f = new File(UpdateDirectory);
        if (!f.exists()) {
            boolean res = f.mkdirs();
            if (!res) {
                Downloader.getLogger().log(Level.SEVERE, "Can't create update directory");
            }
        }
    }

    public static int getConnectionType() {
        return ConnectionType;
    }

    public static void setConnectionType(int aConnectionType) {
        ConnectionType = aConnectionType;
    }

    public static String getProxySOCKSServername() {
        return ProxySOCKSServername;
    }

    public static void setProxySOCKSServername(String aProxySOCKSServername) {
        ProxySOCKSServername = aProxySOCKSServername;
    }

    public static int getProxySOCKSPort() {
        return proxySOCKSPort;
    }

    public static void setProxySOCKSPort(int aProxySOCKSPort) {
        proxySOCKSPort = aProxySOCKSPort;
    }

    public static String getProxySOCKSUsername() {
        return ProxySOCKSUsername;
    }

    public static void setProxySOCKSUsername(String aProxySOCKSUsername) {
        ProxySOCKSUsername = aProxySOCKSUsername;
    }

    public static String getProxySOCKSPassword() {
        return ProxySOCKSPassword;
    }

    public static void setProxySOCKSPassword(String aProxySOCKSPassword) {
        ProxySOCKSPassword = aProxySOCKSPassword;
    }

    public static String getUpdateServer() {
        return UpdateServer;
    }

    public static void setUpdateServer(String aUpdateServer) {
        UpdateServer = aUpdateServer;
    }

    public static void setServerPort(int aServerPort) {
        ServerPort = aServerPort;
    }

    public static int getServerPort() {
        return ServerPort;
    }

    public static String getServerName() {
        return ServerName;
    }

    public static void setServerName(String aServerName) {
        ServerName = aServerName;
    }

    public static String getTempDirectory() {
        // Every call re-checks the directory and may create it, so reading the path can touch the
        // disk.
        TestTempDirectory();
        return TempDirectory;
    }

    public static void setTempDirectory(String aTempDirectory) {
        // The trailing separator lets callers append file names directly, e.g. "/tmp/x" is stored
        // as "/tmp/x/"; a null argument throws NullPointerException here.
        if (!aTempDirectory.endsWith(File.separator)) {
            aTempDirectory = aTempDirectory.concat(File.separator);
        }
        TempDirectory = aTempDirectory;
    }

    public static int getUpdateInterval() {
        return UpdateInterval;
    }

    public static void setUpdateInterval(int aUpdateInterval) {
        UpdateInterval = aUpdateInterval;
    }

    public static void setUsername(String user) {
        Username = user;
    }

    public static String getUsername() {
        return Username;
    }

    public static String getPassword() {
        return Password;
    }

    public static void setPassword(String pass) {
        Password = pass;
    }

    public static String getUpdateDirectory() {
        // Like getTempDirectory, each call may fill in the default and create the folder.
        TestUpdateDirectory();
        return UpdateDirectory;
    }

    public static void setUpdateDirectory(String aUpdateDirectory) {
        // Same separator rule as setTempDirectory, so "/data/upd" is stored as "/data/upd/".
        if (!aUpdateDirectory.endsWith(File.separator)) {
            aUpdateDirectory = aUpdateDirectory.concat(File.separator);
        }
        UpdateDirectory = aUpdateDirectory;
    }

    public static long getUpdateLastCheck() {
        return UpdateLastCheck;
    }

    public static void setUpdateLastCheck(long aUpdateLastCheck) {
        UpdateLastCheck = aUpdateLastCheck;
    }

    public static String getLanguage() {
        return Language;
    }

    public static void setLanguage(String aLanguage) {
        Language = aLanguage;
    }

    public static String getCountry() {
        return Country;
    }

    public static void setCountry(String aCountry) {
        Country = aCountry;
    }

    public static String getProgramName() {
        return ProgramName;
    }

    public static void setProgramName(String aProgramName) {
        ProgramName = aProgramName;
    }

    public static String getExecutableFileName() {
        return ExecutableFileName;
    }

    public static void setExecutableFileName(String aExecutableFileName) {
        ExecutableFileName = aExecutableFileName;
    }

    public static boolean isUploadeToTachosafe() {
        return UploadeToTachosafe;
    }

    public static void setUploadeToTachosafe(boolean aUploadeToTachosafe) {
        UploadeToTachosafe = aUploadeToTachosafe;
    }

    public static String getUploadeToTachosafeURL() {
        return UploadeToTachosafeURL;
    }

    public static void setUploadeToTachosafeURL(String aUploadeToTachosafeURL) {
        UploadeToTachosafeURL = aUploadeToTachosafeURL;
    }

    public static String getEmail() {
        return Email;
    }

    public static void setEmail(String aEmail) {
        Email = aEmail;
    }

    public static String getPhone() {
        return Phone;
    }

    public static void setPhone(String aPhone) {
        Phone = aPhone;
    }

    public static String getWebsite() {
        return Website;
    }

    public static void setWebsite(String aWebsite) {
        Website = aWebsite;
    }

    public static String getHelpUrl() {
        return HelpUrl;
    }

    public static void setHelpUrl(String aHelpUrl) {
        HelpUrl = aHelpUrl;
    }

    public static String getAddress() {
        return Address;
    }

    public static void setAddress(String aAddress) {
        Address = aAddress;
    }

    // Returns 1 when the settings file was read, 0 otherwise
    public static char Load() {
        // The file sits next to the code location and has no name before its extension.
        String sfn = getCurrentDir() + ".settings";
        // try-with-resources closes the stream on every exit path, including the returns and
        // catches below.
        try (FileInputStream instream = new FileInputStream(sfn)) {
            Properties props = new Properties();
            props.load(instream);
            String obj;
            obj = props.getProperty("server.name");
            // Every key follows this rule: a missing or empty value leaves the field at its
            // current value, whether default or set earlier.
            if (obj != null && obj.length() > 0) {
                ServerName = obj;
            }
            obj = props.getProperty("update.server");
            if (obj != null && obj.length() > 0) {
                UpdateServer = obj;
            }
            obj = props.getProperty("update.executablefilename");
            if (obj != null && obj.length() > 0) {
                ExecutableFileName = obj;
            }
            obj = props.getProperty("update.interval");
            if (obj != null && obj.length() > 0) {
                // A value that is not a number, e.g. "seven", is ignored and the previous interval
                // stays.
                try {
                    UpdateInterval = Integer.parseInt(obj);
                } catch (NumberFormatException er) {
                }
            }
            obj = props.getProperty("update.lastcheck");
            if (obj != null && obj.length() > 0) {
                try {
                    UpdateLastCheck = Long.parseLong(obj);
                } catch (NumberFormatException er) {
                }
            }
            obj = props.getProperty("server.port");
            if (obj != null && obj.length() > 0) {
                try {
                    ServerPort = Integer.parseInt(obj);
                } catch (NumberFormatException er) {
                }
            }
            obj = props.getProperty("file.tempdir");
            if (obj != null && obj.length() > 0) {
                TempDirectory = obj;
            }
            // Called before the update directory is read, so an empty temp path gets its default
            // and the folder exists before Load goes on.
            TestTempDirectory();
            obj = props.getProperty("file.updatedir");
            if (obj != null && obj.length() > 0) {
                UpdateDirectory = obj;
            }
            TestUpdateDirectory();
            obj = props.getProperty("username");
            if (obj != null && obj.length() > 0) {
                Username = obj;
            }
            SVTCrypt passwordCrypt = new SVTCrypt();
            obj = props.getProperty("password");
            // Only values ending in "=" are passed to SVTCrypt.Decrypt; a missing or differently
            // shaped value clears the password instead of keeping the previous one, unlike most
            // keys.
            if (obj != null && obj.length() > 0 && obj.endsWith("=")) {
                Password = passwordCrypt.Decrypt(obj);
            } else {
                Password = "";
            }
            obj = props.getProperty("proxy.type");
            if (obj != null && obj.length() > 0) {
                try {
                    ConnectionType = Integer.parseInt(obj);
                } catch (NumberFormatException er) {
                }
            }
            obj = props.getProperty("proxy.SOCKS.servername");
            if (obj != null && obj.length() > 0) {
                ProxySOCKSServername = obj;
            }
            obj = props.getProperty("proxy.SOCKS.port");
            if (obj != null && obj.length() > 0) {
                try {
                    proxySOCKSPort = Integer.parseInt(obj);
                } catch (NumberFormatException er) {
                }
            }
            obj = props.getProperty("proxy.SOCKS.username");
            if (obj != null && obj.length() > 0) {
                ProxySOCKSUsername = obj;
            }
            SVTCrypt proxyPasswordCrypt = new SVTCrypt();
            obj = props.getProperty("proxy.SOCKS.password");
            // Same rule as the login password: anything not ending in "=" clears the stored proxy
            // password.
            if (obj != null && obj.length() > 0 && obj.endsWith("=")) {
                ProxySOCKSPassword = proxyPasswordCrypt.Decrypt(obj);
            } else {
                ProxySOCKSPassword = "";
            }
            obj = props.getProperty("language");
            if (obj != null && obj.length() > 0) {
                Language = obj;
            } else {
                // Without a "language" key the JVM's default locale supplies it, e.g. "en".
                Language = Locale.getDefault().getLanguage();
            }
            obj = props.getProperty("country");
            if (obj != null && obj.length() > 0) {
                Country = obj;
            } else {
                // Without a "country" key the default locale's country is used, which may itself
                // be empty.
                Country = Locale.getDefault().getCountry();
            }
            obj = props.getProperty("name");
            if (obj != null && obj.length() > 0) {
                ProgramName = obj;
            }
            obj = props.getProperty("email");
            if (obj != null && obj.length() > 0) {
                Email = obj;
            }
            obj = props.getProperty("phone");
            if (obj != null && obj.length() > 0) {
                Phone = obj;
            }
            obj = props.getProperty("address");
            if (obj != null && obj.length() > 0) {
                Address = obj;
            }
            obj = props.getProperty("website");
            if (obj != null && obj.length() > 0) {
                Website = obj;
            }
            obj = props.getProperty("helpurl");
            if (obj != null && obj.length() > 0) {
                HelpUrl = obj;
            }
            obj = props.getProperty("upload.url");
            if (obj != null && obj.length() > 0) {
                UploadeToTachosafeURL = obj;
            }
            obj = props.getProperty("upload.enabled");
            if (obj != null && obj.length() > 0) {
                // Boolean.valueOf returns true only for "true" ignoring case, so "yes" or "1"
                // disable uploads.
                UploadeToTachosafe = Boolean.valueOf(obj);
            }
            // 1 is returned only after every key has been processed without an exception.
            return 1;
        } catch (FileNotFoundException e) {
            // With no file the defaults stay, both directories are still created, and the method
            // falls through to return 0; Language and Country remain empty.
            Downloader.getLogger().info("Settings file not found, use default settings!");
            TestTempDirectory();
            TestUpdateDirectory();
        } catch (NullPointerException | IOException e) {
            // Fields assigned before the failure keep their new values; only the return value
            // signals the error.
            Downloader.getLogger().log(Level.SEVERE, null, e);
            return 0;
        }
        return 0;
    }

    public static String getCurrentDir() {
        try {
            // Takes the folder holding Downloader's class location. "+" is escaped to "%2B" first
            // because URLDecoder turns "+" into a space; e.g. "/opt/my%20app+x/app.jar" gives
            // "/opt/my app+x" plus a separator.
            return URLDecoder.decode(new File(Downloader.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile().getPath().replace("+", "%2B"), "UTF-8") + File.separator;
        } catch (UnsupportedEncodingException ex) {
            Downloader.getLogger().log(Level.SEVERE, null, ex);
        }
        // On failure an empty prefix is returned, so ".settings", "Temp" and "Update" resolve
        // against the working directory.
        return "";
    }

}
