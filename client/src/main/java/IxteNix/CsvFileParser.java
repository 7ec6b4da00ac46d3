/*
 * Wraps Apache Commons CSV to write a CSV file that starts with a header row and to open one for
 * parsing under given column names. Open and close come in pairs that share the fields: each close
 * method dereferences what its open method set, so it must follow a successful open of the same
 * kind. The write side logs and swallows errors, while opening for reading throws them to the
 * caller.
 */
package IxteNix;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;

public class CsvFileParser {

    private static final String NEW_LINE_SEPARATOR = "\n";

    private FileWriter fileWriter = null;

    CSVPrinter csvFilePrinter = null;

    FileReader fileReader = null;

    CSVParser csvFileParser = null;

    public void OpenCsvFileWrite(String fileName, String[] header) {

        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator(NEW_LINE_SEPARATOR);

        try {

            fileWriter = new FileWriter(fileName);

            csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);

            csvFilePrinter.printRecord((Object[]) header);
            Main.getLogger().info("CSV file was created successfully : " + fileName);

        } catch (Exception e) {
            Main.getLogger().error("Error in OpenCsvFileWrite : " + fileName, e);
        }
    }

    public void CloseCsvFileWrite() {
        try {
            fileWriter.flush();
            csvFilePrinter.flush();
            fileWriter.close();
            csvFilePrinter.close();
        } catch (IOException ex) {
            Main.getLogger().error("Error in CloseCsvFileWrite.", ex);
        }
    }

    public void OpenCsvFileReader(String fileName, String[] header) throws Exception {

        // With explicit names the file's first line is not skipped, so a header line in the file
        // comes back as the first record.
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader(header);

        fileReader = new FileReader(fileName);

        csvFileParser = new CSVParser(fileReader, csvFileFormat);
    }

    public void CloseCsvFileReader() {
        try {
            fileReader.close();
            csvFileParser.close();
        } catch (IOException e) {
            Main.getLogger().error("Error in CloseCsvFileReader.", e);
        }
    }
}
