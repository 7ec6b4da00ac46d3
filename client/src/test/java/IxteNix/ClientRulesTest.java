package IxteNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

public class ClientRulesTest {

    @TempDir
    Path dir;

    /**
     * Pads s with spaces to length bytes, as in the fixed-width text fields of the built files.
     * ISO-8859-1 gives one byte per char, so s.length() is the byte count. A longer s makes fill
     * throw IllegalArgumentException.
     */
    private static byte[] text(String s, int length) {
        byte[] t = Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), length);
        Arrays.fill(t, s.length(), length, (byte) ' ');
        return t;
    }

    @Test
    public void versionOrdering() {
        assertEquals(0, new Version("2.1").compareTo(new Version("2.1.0")));
        assertEquals(1, new Version("3.0.1").compareTo(new Version("2.9.99")));
    }

    @Test
    public void downloadedFilesAreNamedFromTheirContent() throws Exception {
        // The size is the sum of the puts below (2+388+17+1+1+13+4 = 426), so no byte is left
        // unset and no put overflows.
        ByteBuffer vu = ByteBuffer.allocate(2 + 388 + 17 + 1 + 14 + 4);
        vu.put(new byte[] {0x76, 0x01}).put(new byte[388]).put(text("WDB00000000000001", 17)).put((byte) 0x29)
                .put((byte) 1).put(text("B 100 XYZ", 13)).putInt(1733184000); // 2024-12-03 00:00:00
        File vuFile = Files.write(dir.resolve("vu.tmp"), vu.array()).toFile();
        // The expected vehicle name takes its time from the file's own field. The driver card name
        // below carries the time given to its constructor.
        FileNameExpander vehicle = new FileNameExpander(0, LoggerFactory.getLogger("test"));
        vehicle.SetFormatFlags((byte) 0, "", "");
        assertEquals(1, vehicle.SetInputFile(vuFile.getPath()));
        assertEquals("RO B 100 XYZ_20241203000000.DDD", vehicle.GetResult());

        // 2+5+143 = 150, the exact sum of the puts that follow.
        ByteBuffer card = ByteBuffer.allocate(2 + 5 + 143);
        card.put(new byte[] {0x76, 0x06, 0x05, 0x20, 0x00, 0x00, (byte) 143}).put((byte) 0x29).put(text("D123456789012300", 16))
                .put(new byte[36]).putInt(0).putInt(0).putInt(1893456000).put((byte) 1).put(text("Popescu", 35))
                .put((byte) 1).put(text("Ion", 35)).put(new byte[4]).put(text("ro", 2));
        File cardFile = Files.write(dir.resolve("card.tmp"), card.array()).toFile();
        FileNameExpander driver = new FileNameExpander(1733227200000L, LoggerFactory.getLogger("test")); // 2024-12-03 12:00:00
        driver.SetFormatFlags((byte) 0, "", "");
        assertEquals(1, driver.SetInputFile(cardFile.getPath()));
        assertEquals("RO D123456789012300_Ion_Popescu_20241203120000.DDD", driver.GetResult());
        // SetInputFile is called again after the flags change, so the result is built with the new
        // flags.
        driver.SetFormatFlags((byte) 1, "", "");
        assertEquals(1, driver.SetInputFile(cardFile.getPath()));
        assertEquals("RO D123456789012300241203120000.C1B", driver.GetResult());
        assertEquals(1893456000L, driver.getCardexpirydate());
    }

    @Test
    public void settingsSaveThenLoad() throws Exception {
        Settings.setUsername("dispatcher");
        Settings.setPassword("s3cret pass");
        Settings.setTachographDownloadDays(30);
        Settings.setUploadeToTachosafeURL("https://upload.example");
        Settings.Save();
        String saved = new String(Files.readAllBytes(new File(Settings.getCurrentDir() + ".settings").toPath()), StandardCharsets.ISO_8859_1);
        // The file must not hold the password as typed, yet Load must give it back.
        assertFalse(saved.contains("s3cret"));
        // Blanking the values first proves that Load restored them rather than leaving them as
        // they were.
        Settings.setUsername("");
        Settings.setPassword("");
        Settings.setTachographDownloadDays(90);
        Settings.Load();
        assertEquals("dispatcher", Settings.getUsername());
        assertEquals("s3cret pass", Settings.getPassword());
        assertEquals(30, Settings.getTachographDownloadDays());
        assertEquals("https://upload.example", Settings.getUploadeToTachosafeURL());
    }

    @Test
    public void uploadQueuesAreWrittenAndReadBack() {
        try {
            Uploader uploader = new Uploader();
            uploader.AddNewAPIFile("/data/a.DDD", "RDU1", -1L);
            uploader.AddNewFTPFile("/data/b.DDD", "RDU2", 7L, "RO B 100 XYZ");
            // Emptying the in-memory queues makes the checks see only the rows read back from the
            // files.
            uploader.APIUploads.clear();
            uploader.FTPUploads.clear();
            uploader.ReadAPICsv();
            uploader.ReadFTPCsv();
            // A read-back row holds the given fields followed by the defaults "0", "0" and "". It
            // is compared as strings.
            assertEquals(Arrays.asList("/data/a.DDD", "RDU1", "-1", "0", "0", ""), strings(uploader.APIUploads.get(0).getArray()));
            assertEquals(Arrays.asList("/data/b.DDD", "RDU2", "7", "RO B 100 XYZ", "0", "0", ""), strings(uploader.FTPUploads.get(0).getArray()));
        } finally {
            // The Add calls write these queue files into the working directory, and a later run
            // would read the rows left there.
            new File("API.csv").delete();
            new File("FTP.csv").delete();
        }
    }

    @Test
    public void frenchTextsHaveTheKeysAndPlaceholdersOfTheEnglish() throws Exception {
        java.util.Properties english = new java.util.Properties();
        java.util.Properties french = new java.util.Properties();
        english.load(getClass().getResourceAsStream("/Language/Language.properties"));
        // The French file is read as UTF-8, while load(InputStream) reads the English one as
        // ISO-8859-1.
        french.load(new java.io.InputStreamReader(getClass().getResourceAsStream("/Language/Language_fr.properties"), StandardCharsets.UTF_8));
        assertEquals(english.keySet(), french.keySet());
        // Placeholders are {n}, printf-style specifiers and a trailing space. They are compared as
        // sorted lists, so their order may differ between languages but not their number.
        java.util.regex.Pattern placeholder = java.util.regex.Pattern.compile("\\{\\d+\\}|%[.\\d]*[a-z%]| $");
        for (String key : english.stringPropertyNames()) {
            assertEquals(placeholders(placeholder, english.getProperty(key)), placeholders(placeholder, french.getProperty(key)), key);
        }
        java.util.Locale desktop = java.util.Locale.getDefault();
        // With a French default locale, getBundle tries that locale before the base file. An
        // English request must still get the English texts.
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        try {
            java.util.ResourceBundle chosen = java.util.ResourceBundle.getBundle("Language/Language", new java.util.Locale("en", "US"));
            for (String key : english.stringPropertyNames()) {
                assertEquals(english.getProperty(key), chosen.getString(key), key);
            }
        } finally {
            // Restoring the default keeps the French locale from leaking into other tests.
            java.util.Locale.setDefault(desktop);
        }
    }

    private static java.util.List<String> placeholders(java.util.regex.Pattern placeholder, String text) {
        return placeholder.matcher(text).results().map(java.util.regex.MatchResult::group).sorted().collect(java.util.stream.Collectors.toList());
    }

    private static java.util.List<String> strings(java.util.List<?> row) {
        return row.stream().map(String::valueOf).collect(java.util.stream.Collectors.toList());
    }
}
