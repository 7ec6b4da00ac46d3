/*
 * Represents one pending FTP upload that is saved as a CSV row: the CSVRecord constructor reads a
 * row back and getArray produces one in the same order. run calls UploadFTPFile and then wakes one
 * thread waiting on this object. UploadFTPFile finds the local file, sends it with the FTP
 * settings, reports the result through Main.MainConnection, may move the file, and rewrites the
 * CSV through Main.uploader. Every failure goes through Error, which updates lasterror, retrycount
 * and lastuploadtime. Those values are exposed by the getters and written out with each row.
 */
package IxteNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;

public class FTPUpload implements Runnable
{
    private final String filename;
    private final String rduid;
    private final long companyid;
    private final String directory;
    /**
     * Millisecond timestamp of the most recent failed attempt, set only by Error; 0 until a
     * failure.
     */
    private long lastuploadtime;
    /**
     * Number of failed attempts, incremented only by Error.
     */
    private int retrycount;
    private String lasterror;
    
    /**
     * Replaced with a new client on each call of the connection overload, so no connection is
     * reused between attempts.
     */
    private FTPClient ftp;

    /**
     * getArray and the CSVRecord constructor use this column order, with lasterror as a seventh
     * value after these six names.
     */
    public final static String[] FTP_FILE_HEADER =
    {
        "FileName",
        "RDUid",
        "companyid",
        "directory",
        "lastuploadtime",
        "retrycount"
    };
    public static final String FTP_FILE_NAME = "FTP.csv";

    /**
     * Leaves companyid at -1 and rduid and directory empty, so directory adds nothing when a
     * separate move subfolder is built.
     */
    public FTPUpload(String filename)
    {
        this.filename = filename;
        this.companyid = -1;
        this.rduid = "";
        this.directory = "";
        this.lastuploadtime = 0;
        this.retrycount = 0;
        lasterror="";
    }

    public FTPUpload(String filename, String RDUid, long companyid,String directory)
    {
        this.filename = filename;
        this.rduid = RDUid;
        this.companyid = companyid;
        this.directory = directory;
        this.lastuploadtime = 0;
        this.retrycount = 0;
        lasterror="";
    }

    /**
     * Reads columns by position in getArray order; a non-numeric companyid, lastuploadtime or
     * retrycount makes the parse calls throw NumberFormatException, and fewer than seven columns
     * makes records.get throw.
     */
    public FTPUpload(CSVRecord records)
    {
        int i = 0;
        this.filename = records.get(i++);
        this.rduid = records.get(i++);
        this.companyid = Long.parseLong(records.get(i++));
        this.directory = records.get(i++);
        this.lastuploadtime = Long.parseLong(records.get(i++));
        this.retrycount = Integer.parseInt(records.get(i++));
        this.lasterror = records.get(i++);
    }

    @Override
    public void run()
    {
        // Exceptions are logged here and not rethrown, so the notify below still runs after a
        // failed upload.
        try
        {
            this.UploadFTPFile();
        }
        catch (Exception ex)
        {
            Main.getLogger().error("UploadFTPFile : ", ex);

        }
        // notify must be called while holding this object's monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (this)
        {
            this.notify();
        }
    }

    public List getArray()
    {
        List datarecord = new ArrayList();
        datarecord.add(this.filename);
        datarecord.add(this.rduid);
        datarecord.add(this.companyid);
        datarecord.add(this.directory);
        datarecord.add(this.lastuploadtime);
        datarecord.add(this.retrycount);
        datarecord.add(this.lasterror);
        
        return datarecord;
    }

    public void UploadFTPFile()
    {
        File file = new File(filename);
        String FileName = file.getName();
        Logger logger;
        TachographRemote socket;
        // A matching Terminal only changes which logger is used; the connection is
        // Main.MainConnection in both branches.
        Terminal term = Terminal.getTerminalbyId(this.rduid);
        if (term == null)
        {
            logger = Main.getLogger();
            socket = Main.MainConnection;
        }
        else
        {
            logger = term.getLogger();
            socket = Main.MainConnection;
        }
        file = new FindFile(file).locatefile();

        // A missing file counts as a failed attempt through Error, and the CSV is rewritten so the
        // new retry values are saved.
        if (file == null)
        {
            Error(logger, Main.messages.getString("FileNotFound") + ":" + filename);
            Main.uploader.WriteFTPCsv();
            return;
        }
        //send to ftp
        if (UploadFTPFile(file, logger,Settings.getFTPHostName(), Settings.getFTPUserName(), Settings.getFTPPassword(), Settings.getFTPPpath()))
        {

            socket.SendSuccess(Main.messages.getString("DownloadedFileUploadedToFTP") + " : " + FileName, term);
            // The target path is the move directory, then the sanitised directory plus a separator
            // when separate directories are enabled, then the file name, for example "done/" +
            // "fleet" + "/" + "x.DDD".
            if (Settings.isFTPMoveFiles())
            {
                String ftpname = Settings.getFTPMoveDirectory();;
                if (Settings.getSeparateDir())
                {
                    ftpname += Globals.ReplaceSpecialChars(this.directory) + File.separator;
                }
                ftpname += FileName;
                // A non-null result from move counts as success.
                if (socket.move(file.getPath(), ftpname) != null)
                {
                    socket.SendSuccess(Main.messages.getString("DownloadedFileMovedToUploadedFolder"), term);
                }
                else
                {
                    socket.SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadedCouldntMoveToUploadedFolder"), FileName), term);
                }
            }
            // The entry leaves the upload list only after a successful upload; failed entries stay
            // with their updated retry data.
            Main.uploader.FTPUploads.remove(this);
            Main.uploader.WriteFTPCsv();
        }
        else
        {
            socket.SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadedCouldntUploadeToFTP"), FileName), term);
            Main.uploader.WriteFTPCsv();
        }
    }
    /**
     * Records a failure: it keeps the message for the CSV, logs it, adds one to retrycount and
     * stamps lastuploadtime with the current time.
     */
    private void Error(Logger logger, String error)
    {
        this.lasterror=error;
        logger.error(this.lasterror);

        retrycount++;
        lastuploadtime = System.currentTimeMillis();
    }
    /**
     * Returns true only when both the change of working directory and storeFile end with a
     * positive completion reply; each failure path calls Error and returns false.
     */
    public boolean UploadFTPFile(File file, Logger logger, String HostName, String UserName, String Password, String Path)
    {
        ftp = new FTPClient();
        int reply;

        try
        {
            ftp.connect(HostName);
            
            // Reply codes from connect and login are only logged; the first one tested is the
            // reply from changeWorkingDirectory.
            reply = ftp.getReplyCode();
            logger.info("Received Reply from FTP Connection:{}", reply);
            ftp.login(UserName, Password);
            reply = ftp.getReplyCode();
            logger.info("Received Reply from FTP Login:{}", reply);
             // Binary mode stops the bytes from being changed by ASCII line-ending translation.
             ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
            ftp.changeWorkingDirectory(Path);
            reply = ftp.getReplyCode();
            logger.info("Received Reply from FTP changeWorkingDirectory:{}", reply);
            if (!FTPReply.isPositiveCompletion(reply))
            {
                ftp.logout();
                ftp.disconnect();
                Error(logger,Globals.Stringformat("Could not connect to FTP server response code : {0} : {1}",Integer.toString(reply) ,ftp.getReplyString()));
                return false;
            }

            InputStream in = new FileInputStream(file);
            // The remote name is the local file's name without its path, inside the working
            // directory set above.
            ftp.storeFile(file.getName(), in);

            reply = ftp.getReplyCode();
            logger.info("Received Reply from FTP storeFile:{}", reply);
            if (!FTPReply.isPositiveCompletion(reply))
            {
                ftp.logout();
                ftp.disconnect();
                in.close();
                Error(logger,Globals.Stringformat("Could not uploade file to FTP server response code : {0} : {1}",Integer.toString(reply) ,ftp.getReplyString()));
                return false;
            }
            ftp.logout();
            ftp.disconnect();
            in.close();
            return true;
        }
        catch (Exception e)
        {
            // Any exception, including a missing file from FileInputStream, ends here: the client
            // is disconnected if it is still connected, and the exception message becomes
            // lasterror.
            if (ftp.isConnected())
            {
                try
                {
                    ftp.disconnect();
                }
                catch (IOException f)
                {
                    logger.error("Could not disconnect from FTP server.", f);
                }
            }
            logger.error("Could not connect to FTP server.",e);
            Error(logger,e.getMessage());
            return false;
        }
    }

    public long getLastuploadtime()
    {
        return lastuploadtime;
    }

    public int getRetryCount()
    {
        return retrycount;
    }
}
