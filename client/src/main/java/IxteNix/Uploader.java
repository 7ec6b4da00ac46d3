/*
 * Keeps two queues of pending uploads, one for FTP and one for an API, and stores each queue in
 * its own CSV file (FTP.csv and API.csv). A read replaces the in-memory list with the file's
 * records. A write rewrites the whole file from the list. Each add appends an entry and writes the
 * file at once. Every operation on a queue is synchronized on that queue's list, so a read, a
 * write and an add on the same queue never overlap.
 */
package IxteNix;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;

public class Uploader {

    /**
     * The list object also serves as the lock for ReadFTPCsv, WriteFTPCsv and AddNewFTPFile.
     */
    public final ArrayList<FTPUpload> FTPUploads = new ArrayList<>();
    public final ArrayList<APIUpload> APIUploads = new ArrayList<>();

    public Thread FTPUploaderThread;
    public Thread APIUploaderThread;

    /**
     * Each file has its own parser, so FTP and API work, which lock different lists, never share
     * reader or printer state.
     */
    private final CsvFileParser FTPCsvParser = new CsvFileParser();
    private final CsvFileParser APICsvParser = new CsvFileParser();

    public void ReadFTPCsv() {
        synchronized (FTPUploads) {
            try {
                // If the file is missing (FileNotFoundException) or a NullPointerException occurs,
                // the catch writes FTP.csv from the current list to create it. Any other error is
                // only logged.
                FTPCsvParser.OpenCsvFileReader("FTP.csv", FTPUpload.FTP_FILE_HEADER);
                List csvRecords = FTPCsvParser.csvFileParser.getRecords();
                // The list is cleared only after the file has opened and its records have been
                // read, so a file that fails to open leaves the current list as it was.
                FTPUploads.clear();

                // Starting at 1 skips the first parsed record, so that record never becomes an
                // upload.
                for (int i = 1; i < csvRecords.size(); i++) {
                    FTPUpload row = new FTPUpload((CSVRecord) csvRecords.get(i));
                    FTPUploads.add(row);
                }

                FTPCsvParser.CloseCsvFileReader();
            } catch (FileNotFoundException | NullPointerException ex) {
                //create file
                WriteFTPCsv();
            } catch (Exception ex) {
                Main.getLogger().error("Error in ReadFTPCsv.", ex);
            }
        }
    }

    public void WriteFTPCsv() {
        synchronized (FTPUploads) {
            try {
                // Rewrites the whole file on every call, one record per upload, using the values
                // from getArray.
                FTPCsvParser.OpenCsvFileWrite("FTP.csv", FTPUpload.FTP_FILE_HEADER);

                for (FTPUpload row : FTPUploads) {
                    FTPCsvParser.csvFilePrinter.printRecord(row.getArray());
                }

                FTPCsvParser.CloseCsvFileWrite();
            } catch (Exception ex) {
                Main.getLogger().error("Error in WriteFTPCsv.", ex);
            }
        }
    }

    public void AddNewFTPFile(String filename, String rduid, long companyid, String directory) {
        synchronized (FTPUploads) {
            FTPUpload ftpfile = new FTPUpload(filename, rduid, companyid, directory);
            FTPUploads.add(ftpfile);
            // Runs while this method already holds the lock. Java monitors are reentrant, so the
            // synchronized block in WriteFTPCsv does not deadlock, and the new entry is written
            // out before the lock is released.
            WriteFTPCsv();
        }
    }

    public void ReadAPICsv() {
        synchronized (APIUploads) {
            try {
                APICsvParser.OpenCsvFileReader("API.csv", APIUpload.API_FILE_HEADER);
                List csvRecords = APICsvParser.csvFileParser.getRecords();
                APIUploads.clear();

                // As in ReadFTPCsv, the first parsed record is skipped.
                for (int i = 1; i < csvRecords.size(); i++) {
                    APIUpload row = new APIUpload((CSVRecord) csvRecords.get(i));
                    APIUploads.add(row);
                }

                APICsvParser.CloseCsvFileReader();
            } catch (FileNotFoundException | NullPointerException ex) {
                //create file
                WriteAPICsv();
            } catch (Exception ex) {
                Main.getLogger().error("Error in ReadAPICsv.", ex);
            }
        }
    }

    public void WriteAPICsv() {
        synchronized (APIUploads) {
            try {
                APICsvParser.OpenCsvFileWrite("API.csv", APIUpload.API_FILE_HEADER);
                for (APIUpload row : APIUploads) {
                    APICsvParser.csvFilePrinter.printRecord(row.getArray());
                }

                APICsvParser.CloseCsvFileWrite();
            } catch (Exception ex) {
                Main.getLogger().error("Error in WriteAPICsv.", ex);
            }
        }
    }

    public void AddNewAPIFile(String filename, String rduid, long companyid) {
        synchronized (APIUploads) {
            APIUpload apifile = new APIUpload(filename, rduid, companyid);
            APIUploads.add(apifile);
            // Called while holding the same reentrant lock, so the API file is rewritten with the
            // new entry before any other thread can touch APIUploads.
            WriteAPICsv();
        }
    }
}
