package IxteNix;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;

/**
 * One pending upload of a downloaded file to the upload API (upload URL + Globals.APILink), the
 * counterpart of FTPUpload: persisted as a row of API.csv and run on a worker thread, keeping its
 * retry count and last error. The file goes as the request body, its name, the terminal and the
 * company as query parameters.
 */
public class APIUpload implements Runnable
{
    private final String filename;
    private final String rduid;
    private final long companyid;
    private long lastuploadtime;
    private int retrycount;
    private String lasterror;

    public final static String[] API_FILE_HEADER =
    {
        "FileName",
        "RDUid",
        "companyid",
        "lastuploadtime",
        "retrycount",
        "lasterror"
    };

    /**
     * A new entry has made no attempt yet: no time, no retries and an empty error.
     */
    public APIUpload(String filename, String RDUid, long companyid)
    {
        this.filename = filename;
        this.rduid = RDUid;
        this.companyid = companyid;
        this.lastuploadtime = 0;
        this.retrycount = 0;
        lasterror = "";
    }

    /**
     * Reads the columns in the order getArray writes them.
     */
    public APIUpload(CSVRecord records)
    {
        // A row with fewer than six columns throws from CSVRecord.get, and a numeric column that
        // does not parse throws NumberFormatException, so one bad row keeps the entry from
        // loading.
        int i = 0;
        this.filename = records.get(i++);
        this.rduid = records.get(i++);
        this.companyid = Long.parseLong(records.get(i++));
        this.lastuploadtime = Long.parseLong(records.get(i++));
        this.retrycount = Integer.parseInt(records.get(i++));
        this.lasterror = records.get(i++);
    }

    @Override
    public void run()
    {
        try
        {
            this.UploadAPIFile();
        }
        catch (Exception ex)
        {
            Main.getLogger().error("UploadAPIFile : ", ex);
        }
        // Threads waiting on this object are woken after every attempt, whether it succeeded,
        // failed or threw, so none is left blocked.
        synchronized (this)
        {
            this.notify();
        }
    }

    /**
     * Row for API.csv, in the same order the CSVRecord constructor reads it back.
     */
    public List getArray()
    {
        List datarecord = new ArrayList();
        datarecord.add(this.filename);
        datarecord.add(this.rduid);
        datarecord.add(this.companyid);
        datarecord.add(this.lastuploadtime);
        datarecord.add(this.retrycount);
        datarecord.add(this.lasterror);
        return datarecord;
    }

    public void UploadAPIFile()
    {
        Terminal term = Terminal.getTerminalbyId(this.rduid);
        Logger logger = term == null ? Main.getLogger() : term.getLogger();
        File file = new FindFile(new File(filename)).locatefile();
        // A missing file still counts as a failed attempt, and API.csv is rewritten so the higher
        // retry count is kept.
        if (file == null)
        {
            Error(logger, Main.messages.getString("FileNotFound") + ":" + filename);
            Main.uploader.WriteAPICsv();
            return;
        }
        // The name and terminal are URL-encoded as UTF-8. The company id is a number and needs no
        // encoding.
        String url = Settings.getUploadeToTachosafeURL() + Globals.APILink + "?filename=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8)
                + "&rduid=" + URLEncoder.encode(rduid, StandardCharsets.UTF_8) + "&companyid=" + companyid;
        HttpPost post = new HttpPost(url);
        post.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
        // The client and the response are both closed on every path, success or failure.
        try (CloseableHttpClient httpclient = HttpClients.createDefault(); CloseableHttpResponse response = httpclient.execute(post))
        {
            int code = response.getStatusLine().getStatusCode();
            // Only 200 counts as success. Any other status, even another 2xx, is recorded as a
            // failure and kept for retry.
            if (code == 200)
            {
                logger.info("File {} uploaded to {}", file.getName(), url);
                // The removal and the rewrite happen under the list's lock, so code locking the
                // same list never sees the entry gone while the file still lists it.
                synchronized (Main.uploader.APIUploads)
                {
                    Main.uploader.APIUploads.remove(this);
                    Main.uploader.WriteAPICsv();
                }
                return;
            }
            Error(logger, "Upload refused, response code : " + code + " : " + response.getStatusLine().getReasonPhrase());
        }
        catch (Exception e)
        {
            // String.valueOf turns a null exception message into the text "null" instead of
            // throwing.
            Error(logger, String.valueOf(e.getMessage()));
        }
        // This is reached only after a failure. The rewrite stores the new retry count, time and
        // error.
        Main.uploader.WriteAPICsv();
    }

    /**
     * Records a failed attempt: one more retry, the time of it and the error.
     */
    private void Error(Logger logger, String error)
    {
        this.lasterror = error;
        logger.error(this.lasterror);
        retrycount++;
        // Only failures set this time. A success removes the entry instead.
        lastuploadtime = System.currentTimeMillis();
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
