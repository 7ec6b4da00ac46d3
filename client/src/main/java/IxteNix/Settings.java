package IxteNix;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Properties;

public class Settings 
{
    private static byte FileFormat = 0; // Index
    private static String CardFilename = "cn_f_s_dt.DDD";
    private static String VehicleFilename = "cr_dt.DDD";
    private static String StorageDirectory = "";
    private static String TempDirectory = "";
    private static String UpdateDirectory = "";
    private static String UpdateServer = "http://download.example/SW/";
    private static String ExecutableFileName = "ClientSoftware.exe";
    private static int UpdateInterval = 7;
    private static long UpdateLastCheck = 0;
    private static String CompanyCard = "";
    private static byte[] CompanySerialNumber = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static int SelectedCardReader = -1;
    private static String ServerName = "server.example";
    private static int ServerPort = 4040;
    private static int TachographDownloadDays = 90;
    private static int TachographDownloadDaysInterval = 80;
    private static int CardDownloadDaysInterval = 18;
    private static boolean DownloadRoaming = true;
    private static boolean DownloadDetailedSpeed = false;
    private static String Username = "";
    private static String Password = "";
    private static int ConnectionType = 0;
    private static String ProxySOCKSServername = "";
    private static int proxySOCKSPort = 0;
    private static String ProxySOCKSUsername = "";
    private static String ProxySOCKSPassword = "";
    private static int KeepAliveTime = 300;
    private static boolean SeparateDir = false;
    private static boolean FTP = false;
    private static String FTPHostName = "";
    private static String FTPUserName = "";
    private static String FTPPassword = "";
    private static String FTPPpath = "";
    private static boolean FTPMoveFiles = false;
    private static String FTPMoveDirectory = "";
    private static String Language = "";
    private static String Country = "";
    private static String ProgramName = "TachoSafe RDU Manager";
    private static String Email = "support@portal.example";
    private static String Phone = "+00-000-000000";
    private static String Website = "http://portal.example/";
    private static String HelpUrl = "http://portal.example/";
    private static String Address = "Example Street 1\nExample City\n000000 - Example Country";
    private static boolean UploadeToTachosafe = true;
    private static String UploadeToTachosafeURL = "http://portal.example:8080";
    private static boolean DisableSignatureCheck = false;
    private static String SearchDirectory = "";

    public static void TestStorageDirectory()
    {
        if((StorageDirectory == null) || StorageDirectory.equals(""))
            StorageDirectory = getCurrentDir() + "Downloads" + File.separator;

        File f = new File(StorageDirectory);
        if( !f.exists() )
        {
            boolean res = f.mkdirs();
            if( !res )
            {
                try
                {
                    Main.getLogger().error(Main.messages.getString("CantCreateDownloadDirectory") + " : " + StorageDirectory);
                    Main.trayIcon.displayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Main.messages.getString("CantCreateDownloadDirectory"), TrayIcon.MessageType.ERROR );
                }
                catch(NullPointerException e)
                {
                    Main.getLogger().error("Can't create download directory.");
                    StorageDirectory = getCurrentDir() + "Downloads" + File.separator;
                }
            }
        }
    }
    
    public static void TestFTPMoveDirectory()
    {
        if((FTPMoveDirectory == null) || FTPMoveDirectory.equals(""))
            FTPMoveDirectory = getStorageDirectory() + "Uploaded" + File.separator;
        
        File f = new File(FTPMoveDirectory);
        if( !f.exists() )
        {
            boolean res = f.mkdirs();
            if( !res )
            {
                try
                {
                    Main.getLogger().error(Main.messages.getString("CantCreateFTPUploadMoveDirectory") + " : " + FTPMoveDirectory);
                    Main.trayIcon.displayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), Main.messages.getString("CantCreateFTPUploadMoveDirectory"), TrayIcon.MessageType.ERROR );
                }
                catch(NullPointerException e)
                {
                    Main.getLogger().error("Can't create FTP upload move directory.");
                    FTPMoveDirectory = getStorageDirectory() + "Uploaded" + File.separator;
                }
            }
        }
    }

    public static void TestTempDirectory()
    {
        if((TempDirectory == null) || TempDirectory.equals(""))
            TempDirectory = getCurrentDir() + "Temp" + File.separator;

        File f = new File(TempDirectory);
        if( !f.exists() )
        {
            boolean res = f.mkdirs();
            if( !res )
            {
                Main.getLogger().error("Can't create temp directory");
            }
        }
    }
    
    public static void TestUpdateDirectory()
    {
        if((UpdateDirectory == null) || UpdateDirectory.equals(""))
            UpdateDirectory = getCurrentDir() + "Update" + File.separator;

        File f = new File(UpdateDirectory);
        if( !f.exists() )
        {
            boolean res = f.mkdirs();
            if( !res )
            {
                Main.getLogger().error("Can't create update directory");
            }
        }
    }
    
    public static String getCompanyCard() {
        return CompanyCard;
    }

    public static void setCompanyCard(byte[] serial, String number) {
        if(getCompanySerialNumber() == null || getCompanySerialNumber().length == 0)
            CompanySerialNumber = new byte[8];
            
        System.arraycopy(serial, 0, getCompanySerialNumber(), 0, serial.length);
        CompanyCard = number;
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

    public static int getKeepAliveTime() {
        return KeepAliveTime;
    }

    public static void setKeepAliveTime(int aKeepAliveTime) {
        KeepAliveTime = aKeepAliveTime;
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

    public static int getTachographDownloadDays() {
        return TachographDownloadDays;
    }

    public static void setTachographDownloadDays(int aDaysToDownload) {
        TachographDownloadDays = aDaysToDownload;
    }

    public static String getStorageDirectory() {
        TestStorageDirectory();
        return StorageDirectory;
    }

    public static void setStorageDirectory(String aStorageDirectory) 
    {
        if( !aStorageDirectory.endsWith(File.separator) )
            aStorageDirectory = aStorageDirectory.concat(File.separator);
        StorageDirectory = aStorageDirectory;
    }
    
    public static String getTempDirectory() {
        TestTempDirectory();
        return TempDirectory;
    }

    public static void setTempDirectory(String aTempDirectory) 
    {
        if( !aTempDirectory.endsWith(File.separator) )
            aTempDirectory = aTempDirectory.concat(File.separator);
        TempDirectory = aTempDirectory;
    }
    
    public String getSearchDirectory() {
        return SearchDirectory;
    }
    
    public void setSearchDirectory(String aSearchDirectory) 
    {
        if( !aSearchDirectory.endsWith(File.separator) )
            aSearchDirectory = aSearchDirectory.concat(File.separator);
        SearchDirectory = aSearchDirectory;
    }

     public static byte[] getCompanySerialNumber() {
        return CompanySerialNumber;
    }

    public static int getSelectedCardReader() {
        return SelectedCardReader;
    }

    public static void setSelectedCardReader(int aSelectedCardReader) {
        SelectedCardReader = aSelectedCardReader;
    }

    public static int getTachographDownloadDaysInterval() {
        return TachographDownloadDaysInterval;
    }

    public static void setTachographDownloadDaysInterval(int aTachographDownloadDaysInterval) {
        TachographDownloadDaysInterval = aTachographDownloadDaysInterval;
    }

    public static int getCardDownloadDaysInterval() {
        return CardDownloadDaysInterval;
    }

    public static void setCardDownloadDaysInterval(int aCardDownloadDays) {
        CardDownloadDaysInterval = aCardDownloadDays;
    }

    public static boolean isDownloadRoaming() {
        return DownloadRoaming;
    }

    public static void setDownloadRoaming(boolean aDownloadRoaming) {
        DownloadRoaming = aDownloadRoaming;
    }

    public static boolean isDownloadDetailedSpeed() {
        return DownloadDetailedSpeed;
    }

    public static void setDownloadDetailedSpeed(boolean aDownloadDetailedSpeed) {
        DownloadDetailedSpeed = aDownloadDetailedSpeed;
    }

    public static byte getFileFormat() {
        return FileFormat;
    }

    public static void setFileFormat(byte aFileFormat) {
        FileFormat = aFileFormat;
    }

    public static String getCardFilename() {
        return CardFilename;
    }

    public static void setCardFilename(String aCardFilename) {
        CardFilename = aCardFilename;
    }

    public static String getVehicleFilename() {
        return VehicleFilename;
    }

    public static void setVehicleFilename(String aVehicleFilename) {
        VehicleFilename = aVehicleFilename;
    }

    public static boolean getSeparateDir() {
        return SeparateDir;
    }

    public static void setSeparateDir(boolean aSeparateDir) {
        SeparateDir = aSeparateDir;
    }

    public static int getUpdateInterval() {
        return UpdateInterval;
    }

    public static void setUpdateInterval(int aUpdateInterval) {
        UpdateInterval = aUpdateInterval;
    }

     public static void setCompanyCard(String aCompanyCard) {
        CompanyCard = aCompanyCard;
    }

    public static void setCompanySerialNumber(byte[] aCompanySerialNumber) {
        CompanySerialNumber = aCompanySerialNumber;
    }

    public static void setUsername(String user)
    {
        Username = user;
    }

    public static String getUsername()
    {
        return Username;
    }

    public static String getPassword() 
    {
        return Password;
    }

    public static void setPassword(String pass)
    {
        Password = pass;
    }
    
    public static String getUpdateDirectory() 
    {
        TestUpdateDirectory();
        return UpdateDirectory;
    }

    public static void setUpdateDirectory(String aUpdateDirectory) 
    {
        if( !aUpdateDirectory.endsWith(File.separator) )
            aUpdateDirectory = aUpdateDirectory.concat(File.separator);
        UpdateDirectory = aUpdateDirectory;
    }

    public static long getUpdateLastCheck() {
        return UpdateLastCheck;
    }

    public static void setUpdateLastCheck(long aUpdateLastCheck) {
        UpdateLastCheck = aUpdateLastCheck;
    }

    public static boolean isFTP() {
        return FTP;
    }

    public static void setFTP(boolean aFTP) {
        FTP = aFTP;
    }

    public static String getFTPHostName() {
        return FTPHostName;
    }

    public static void setFTPHostName(String aFTPHostName) {
        FTPHostName = aFTPHostName;
    }

    public static String getFTPUserName() {
        return FTPUserName;
    }

    public static void setFTPUserName(String aFTPUserName) {
        FTPUserName = aFTPUserName;
    }

    public static String getFTPPassword() {
        return FTPPassword;
    }

    public static void setFTPPassword(String aFTPPassword) {
        FTPPassword = aFTPPassword;
    }

    public static String getFTPPpath() {
        return FTPPpath;
    }

    public static void setFTPPpath(String aFTPPpath) {
        if( !aFTPPpath.startsWith("/") )
            aFTPPpath = "/" + aFTPPpath;
        
        FTPPpath = aFTPPpath;
    }

    public static boolean isFTPMoveFiles() {
        return FTPMoveFiles;
    }

    public static void setFTPMoveFiles(boolean aFTPMoveFiles) {
        FTPMoveFiles = aFTPMoveFiles;
    }

    public static String getFTPMoveDirectory() {
        TestFTPMoveDirectory();
        return FTPMoveDirectory;
    }

    public static void setFTPMoveDirectory(String aFTPMoveDirectory) 
    {
        if( !aFTPMoveDirectory.endsWith(File.separator) )
            aFTPMoveDirectory = aFTPMoveDirectory.concat(File.separator);
        FTPMoveDirectory = aFTPMoveDirectory;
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
        if( !aUploadeToTachosafeURL.startsWith("http://") && !aUploadeToTachosafeURL.startsWith("https://") )
            aUploadeToTachosafeURL = "http://" + aUploadeToTachosafeURL;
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

    public static boolean isDisableSignatureCheck() {
        return DisableSignatureCheck;
    }

    public static void setDisableSignatureCheck(boolean aDisableSignatureCheck) {
        DisableSignatureCheck = aDisableSignatureCheck;
    }   

    public Settings()
    {
        if( Settings.Load() == '\0' )
            Settings.Save();
    }

    public static char Save()
    {
        String sfn = getCurrentDir() + ".settings";
        Properties props = new Properties();
        props.setProperty("server.name", ServerName);
        props.setProperty("server.port", String.valueOf(ServerPort));
        props.setProperty("update.server", UpdateServer);
        props.setProperty("update.interval", String.valueOf(UpdateInterval));
        props.setProperty("update.executablefilename", ExecutableFileName);
        props.setProperty("update.lastcheck", String.valueOf(UpdateLastCheck));
        
        props.setProperty("file.format.index", String.valueOf(FileFormat));
        props.setProperty("file.format.card", CardFilename);
        props.setProperty("file.format.vehicle", VehicleFilename);
        props.setProperty("file.storage", StorageDirectory);
        props.setProperty("file.tempdir", TempDirectory);
        props.setProperty("file.search", SearchDirectory);
        props.setProperty("file.updatedir", UpdateDirectory);
        props.setProperty("file.separatedir", String.valueOf(SeparateDir));
        
        props.setProperty("download.nrdays", String.valueOf(TachographDownloadDays));
        props.setProperty("download.interval.vehicle", String.valueOf(TachographDownloadDaysInterval));
        props.setProperty("download.interval.card", String.valueOf(CardDownloadDaysInterval));
        props.setProperty("download.roaming", String.valueOf(DownloadRoaming));
        props.setProperty("download.detailedspeed", String.valueOf(DownloadDetailedSpeed));
        props.setProperty("download.cardnumber", CompanyCard);
        props.setProperty("download.cardserial", Globals.getHexString(CompanySerialNumber));
        props.setProperty("download.selectedcardreader", String.valueOf(SelectedCardReader));
        
        props.setProperty("proxy.type", String.valueOf(ConnectionType));
        props.setProperty("proxy.SOCKS.servername", (ProxySOCKSServername != null ? ProxySOCKSServername : ""));
        props.setProperty("proxy.SOCKS.port", String.valueOf(proxySOCKSPort));
        props.setProperty("proxy.SOCKS.username", (ProxySOCKSUsername != null ? ProxySOCKSUsername : ""));
        SVTCrypt cr0 = new SVTCrypt();
        String encpwd0 = cr0.Encrypt(ProxySOCKSPassword == null ? "" : ProxySOCKSPassword);
        if( encpwd0 != null )
            props.setProperty("proxy.SOCKS.password", encpwd0);
        else
            props.setProperty("proxy.SOCKS.password", "");
        props.setProperty("keepalive", String.valueOf(KeepAliveTime));
        
        props.setProperty("FTP.enabled", String.valueOf(FTP));
        props.setProperty("FTP.host", (FTPHostName != null ? FTPHostName : ""));
        props.setProperty("FTP.username", (FTPUserName != null ? FTPUserName : ""));
        props.setProperty("FTP.path", (FTPPpath != null ? FTPPpath : ""));
        SVTCrypt cr1 = new SVTCrypt();
        String encpwd1 = cr1.Encrypt(FTPPassword == null ? "" : FTPPassword);
        if( encpwd1 != null )
            props.setProperty("FTP.password", encpwd1);
        else
            props.setProperty("FTP.password", "");
        props.setProperty("FTP.move", String.valueOf(FTPMoveFiles));
        props.setProperty("FTP.movedirectory", (FTPMoveDirectory != null ? FTPMoveDirectory : ""));

        props.setProperty("upload.enabled", String.valueOf(UploadeToTachosafe));
        props.setProperty("upload.url", UploadeToTachosafeURL);

        props.setProperty("signaturecheck.diasable", String.valueOf(DisableSignatureCheck));
        
        props.setProperty("language", Language);
        props.setProperty("country", Country);
        props.setProperty("name", ProgramName);
        props.setProperty("email", Email);
        props.setProperty("phone", Phone);
        props.setProperty("address", Address);
        props.setProperty("website", Website);
        props.setProperty("helpurl", HelpUrl);

        props.setProperty("username", (Username == null ? "" : Username));

        SVTCrypt cr = new SVTCrypt();
        String encpwd = cr.Encrypt(Password == null ? "" : Password); 
        if( encpwd != null )
            props.setProperty("password", encpwd);
        else
            props.setProperty("password", "");

        try 
        {
            try (FileOutputStream outStream = new FileOutputStream(sfn)) {
                props.store(outStream, "TachoSafe RDU Settings file");
            }
        } 
        catch (FileNotFoundException e)
        {
            Main.getLogger().error(null, e);
        } 
        catch (IOException e)
        {
            Main.getLogger().error(null, e);
        }
        return '\0';
    } 

    public static char Load()
    {
        String sfn = getCurrentDir() + ".settings";
        String obj;
        try
        {
            try (FileInputStream instream = new FileInputStream(sfn)) {
                Properties props = new Properties();
                props.load(instream);
                obj = props.getProperty("server.name");
                if(obj != null && obj.length() > 0)
                    ServerName = obj;
                obj = props.getProperty("update.server");
                if(obj != null && obj.length() > 0)
                    UpdateServer = obj;
                obj = props.getProperty("update.executablefilename");
                if(obj != null && obj.length() > 0)
                    ExecutableFileName = obj;
                obj = props.getProperty("update.interval");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        UpdateInterval = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("update.lastcheck");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        UpdateLastCheck = Long.parseLong(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("server.port");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        ServerPort = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("file.format.index");
                if(obj != null && obj.length() > 0) {
                    FileFormat = Byte.parseByte(obj);    
                }
                obj = props.getProperty("file.format.card");
                if(obj != null && obj.length() > 0)
                    CardFilename = obj;
                obj = props.getProperty("file.format.vehicle");
                if(obj != null && obj.length() > 0)
                    VehicleFilename = obj;
                obj = props.getProperty("file.storage");
                if(obj != null && obj.length() > 0)
                    StorageDirectory = obj;
                TestStorageDirectory();
                obj = props.getProperty("file.tempdir");
                if(obj != null && obj.length() > 0)
                    TempDirectory = obj;
                TestTempDirectory();
                obj = props.getProperty("file.search");
                if(obj != null && obj.length() > 0)
                    SearchDirectory = obj;
                obj = props.getProperty("file.updatedir");
                if(obj != null && obj.length() > 0)
                    UpdateDirectory = obj;
                TestUpdateDirectory();

                obj = props.getProperty("file.separatedir");
                if(obj != null && obj.length() > 0)
                    SeparateDir = Boolean.valueOf(obj);
                obj = props.getProperty("download.nrdays");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        TachographDownloadDays = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("download.interval.vehicle");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        TachographDownloadDaysInterval = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("download.interval.card");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        CardDownloadDaysInterval = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("download.roaming");
                if(obj != null && obj.length() > 0)
                    DownloadRoaming = Boolean.valueOf(obj);
                obj = props.getProperty("download.detailedspeed");
                if(obj != null && obj.length() > 0)
                    DownloadDetailedSpeed = Boolean.valueOf(obj);
                obj = props.getProperty("download.cardnumber");
                if(obj != null && obj.length() > 0)
                    CompanyCard = obj;
                obj = props.getProperty("download.cardserial");
                if(obj != null && obj.length() > 0)
                    CompanySerialNumber = Globals.getByteArray(obj);
                obj = props.getProperty("download.selectedcardreader");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        SelectedCardReader = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("username");
                if(obj != null && obj.length() > 0) 
                {
                    Username = obj;
                }
                SVTCrypt cr = new SVTCrypt();
                obj = props.getProperty("password");
                if(obj != null && obj.length() > 0 ) 
                {
                    Password = cr.Decrypt(obj);
                }
                else
                    Password = "";
                obj = props.getProperty("proxy.type");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        ConnectionType = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("proxy.SOCKS.servername");
                if(obj != null && obj.length() > 0) 
                {
                    ProxySOCKSServername = obj;
                }
                obj = props.getProperty("proxy.SOCKS.port");
                if(obj != null && obj.length() > 0) 
                {
                    try
                    {
                        proxySOCKSPort = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException e) {}
                }
                obj = props.getProperty("proxy.SOCKS.username");
                if(obj != null && obj.length() > 0) 
                {
                    ProxySOCKSUsername = obj;
                }
                SVTCrypt cr0 = new SVTCrypt();
                obj = props.getProperty("proxy.SOCKS.password");
                if(obj != null && obj.length() > 0 && obj.endsWith("=") ) 
                {
                    ProxySOCKSPassword = cr0.Decrypt(obj);
                }
                else
                    ProxySOCKSPassword = "";
                obj = props.getProperty("keepalive");
                if(obj != null && obj.length() > 0)
                {
                    try
                    {
                        KeepAliveTime = Integer.parseInt(obj);
                    } 
                    catch(NumberFormatException er) 
                    {
                        Main.getLogger().error("Keep Alive NumberFormatException", er);
                    }
                }
                obj = props.getProperty("FTP.host");
                if(obj != null && obj.length() > 0)
                    FTPHostName = obj;
                obj = props.getProperty("FTP.enabled");
                if(obj != null && obj.length() > 0)
                    FTP = Boolean.valueOf(obj);
                obj = props.getProperty("FTP.username");
                if(obj != null && obj.length() > 0)
                    FTPUserName = obj;
                SVTCrypt cr1 = new SVTCrypt();
                obj = props.getProperty("FTP.password");
                if(obj != null && obj.length() > 0 && obj.endsWith("=")) 
                {
                    FTPPassword = cr1.Decrypt(obj);
                }
                else
                    FTPPassword = "";
                obj = props.getProperty("FTP.path");
                if(obj != null && obj.length() > 0) 
                {
                    FTPPpath = obj;
                }
                obj = props.getProperty("FTP.move");
                if(obj != null && obj.length() > 0)
                    FTPMoveFiles = Boolean.valueOf(obj);
                obj = props.getProperty("FTP.movedirectory");
                if(obj != null && obj.length() > 0)
                    FTPMoveDirectory = obj;
                TestFTPMoveDirectory();
                obj = props.getProperty("language");
                if(obj != null && obj.length() > 0)
                {
                    Language = obj;
                }
                else
                    Language = Locale.getDefault().getLanguage();
                obj = props.getProperty("country");
                if(obj != null && obj.length() > 0)
                {
                    Country = obj;
                }
                else
                   Country = Locale.getDefault().getCountry();
                obj = props.getProperty("name");
                if(obj != null && obj.length() > 0)
                    ProgramName = obj;
                obj = props.getProperty("email");
                if(obj != null && obj.length() > 0)
                    Email = obj;
                obj = props.getProperty("phone");
                if(obj != null && obj.length() > 0)
                    Phone = obj;
                obj = props.getProperty("address");
                if(obj != null && obj.length() > 0)
                    Address = obj;
                obj = props.getProperty("website");
                if(obj != null && obj.length() > 0)
                    Website = obj;
                // Replace an outdated stored address with the current default
                if(Website.equals("http://download.example/"))
                    Website = "http://portal.example/";
                obj = props.getProperty("helpurl");
                if(obj != null && obj.length() > 0)
                    HelpUrl = obj;
                if(HelpUrl.equals("http://help.example/tachosafe4/help/index.html"))
                    HelpUrl = "http://portal.example/";            
                obj = props.getProperty("upload.url");
                if(obj != null && obj.length() > 0)
                    UploadeToTachosafeURL = obj;
                obj = props.getProperty("upload.enabled");
                if(obj != null && obj.length() > 0)
                    UploadeToTachosafe = Boolean.valueOf(obj);
                obj = props.getProperty("signaturecheck.diasable");
                if(obj != null && obj.length() > 0)
                    DisableSignatureCheck = Boolean.valueOf(obj);
            }
            Save();
            return '\u0001';
        }
        catch (FileNotFoundException e)
        {
            Main.getLogger().info("Settings file not found, use default settings!");
            TestStorageDirectory();
            TestTempDirectory();
            TestUpdateDirectory();
            TestFTPMoveDirectory();
            
            Save();
        }
        catch (NullPointerException | IOException e)
        {
            Main.getLogger().error(null, e);
        }
        return '\0';
    }
    
    
    public static long getNextCardDownloadDate(long lastdownloaddate)
    {
        long nextdownloaddate = lastdownloaddate;

        if( lastdownloaddate == 0 )
            return 0;

        nextdownloaddate = lastdownloaddate + (Settings.getCardDownloadDaysInterval() * Globals.ONEDAYmS);

        return nextdownloaddate;
    } 

    
    public static long getNextTachographDownloadDate(long lastdownloaddate)
    {
        long nextdownloaddate = lastdownloaddate;

        if( lastdownloaddate == 0 )
            return 0;

        nextdownloaddate = lastdownloaddate + (Settings.getTachographDownloadDaysInterval() * Globals.ONEDAYmS);

        return nextdownloaddate;
    } 

    public static String getCurrentDir()
    {
        try {
            return URLDecoder.decode(new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile().getPath().replace("+", "%2B"), "UTF-8") + File.separator;
        } catch (UnsupportedEncodingException ex) {
            Main.getLogger().error(null, ex);
            return "";
        }
    }
}
