package ro.norsazo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ro.norsazo.control.ParseDriverCard;
import ro.norsazo.control.ParseTachoDownload;
import ro.norsazo.control.ParseWorkshopCard;
import ro.norsazo.helper.GeneralHelper;
import ro.norsazo.model.ActivityChangeInfo;
import ro.norsazo.model.TachoDownload;
import ro.norsazo.model.activity.Activity;
import ro.norsazo.model.card.ActivityDailyRecord;
import ro.norsazo.model.card.DriverCard;
import ro.norsazo.model.card.WorkshopCard;
import ro.norsazo.model.card.WorkshopCardCalibrationRecord;

public class ParseTest {

    /**
     * Static, so every test shares one instance and its mutable activity field. A test that sets
     * activity must put it back to null, or later card files will carry its buffer.
     */
    private static TachoFiles files;

    @TempDir
    Path dir;

    @BeforeAll
    public static void keys() throws Exception {
        // Generates two 1024-bit RSA key pairs once for the whole class. Every file in every test
        // is signed under this single chain.
        files = new TachoFiles();
    }

    private String write(String name, byte[] content) throws Exception {
        // Returns the full path as text because parseFile takes a path string. The TempDir is new
        // for each test, so reusing a name like "c.ddd" cannot clash between tests.
        return Files.write(dir.resolve(name), content).toString();
    }

    @Test
    public void driverCardIsDecoded() throws Exception {
        DriverCard card = new ParseDriverCard().parseFile(write("c.ddd", files.driverCard("D123456789012300", "Popescu", "Ion")));
        assertEquals("Popescu", card.getIdentification().getDriverCardHolderIdentification().getCardHolderName().getHolderSurname().getName());
        // The 16-character card number comes back without its last two characters, which are the
        // replacement and renewal digits.
        assertEquals("D1234567890123", card.getIdentification().getCardIdentification().getCardNumber().getDriverIdentification());
        assertEquals("Romania", card.getIdentification().getCardIdentification().getCardIssuingMemberState());
        assertEquals("1980-05-17", card.getIdentification().getDriverCardHolderIdentification().getCardHolderBirthDate());
        ArrayList<ActivityDailyRecord> days = card.getCardDriverActivity().getActivityDailyRecords();
        assertEquals(2, days.size());
        assertEquals(TachoFiles.DAY1, days.get(0).getActivityRecordDate());
        assertEquals(250, days.get(1).getActivityDayDistance());
        assertEquals(3, days.get(0).getActivityChangeInfos().size());
        assertEquals("Work", days.get(0).getActivityChangeInfos().get(2).getActivity());
        assertEquals(900, days.get(1).getActivityChangeInfos().get(1).getTimeOfChange());
        assertEquals("Card insertion while driving", GeneralHelper.getEventFaultType((byte) card.getCardEventData().getCardEventRecords().get(0).getEventType()));
        assertEquals("B 123 ABC", card.getCardVehiclesUsed().getCardVehicleRecords().get(0).getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber());
        assertEquals(TachoFiles.DAY2, card.getLastCardDownload());
        assertTrue(card.isSigned());
    }

    @Test
    public void workshopCardKeepsEveryCalibration() throws Exception {
        WorkshopCard card = new ParseWorkshopCard().parseFile(write("w.ddd", files.workshopCard("W123456789012300", "Service GmbH")));
        assertEquals("Service GmbH", card.getIdentification().getWorkshopCardHolderIdentification().getWorkshopName().getName());
        ArrayList<WorkshopCardCalibrationRecord> calibrations = card.getWorkshopCardCalibrationData().getWorkshopCardCalibrationRecords();
        assertEquals(2, calibrations.size());
        assertEquals("M AB 1", calibrations.get(1).getVehicleRegistration().getVehicleRegistrationNumber().getVehicleRegNumber());
        assertEquals("Periodic inspection", calibrations.get(1).getCalibrationPurpose());
        assertTrue(card.isSigned());
    }

    @Test
    public void vuDownloadIsDecoded() throws Exception {
        ParseTachoDownload parser = new ParseTachoDownload();
        String path = write("v.ddd", files.vuDownload("WDB00000000000001", "B 100 XYZ", "Trans SRL", "C123456789012000"));
        // one parser reads one file after another, as the client does
        assertTrue(parser.parseFile(path).isSigned());
        TachoDownload download = parser.parseFile(path);
        assertEquals("WDB00000000000001", download.getOverview().getVehicleIdentificationNumber());
        assertEquals("B 100 XYZ", download.getOverview().getVehicleRegistrationIdentification().getVehicleRegistrationNumber().getVehicleRegNumber());
        assertEquals("Trans SRL", download.getOverview().getVuDownloadActivityData().getCompanyOrWorkshopName().getName());
        // Expects toString to rebuild all 16 characters. Owner form example: "C123456789012"
        // followed by the digits '0', '0' and '0'.
        assertEquals("C123456789012000", download.getOverview().getVuDownloadActivityData().getFullCardNumber().getCardNumber().toString());
        ArrayList<Activity> days = download.getActivities();
        assertEquals(2, days.size());
        assertEquals(TachoFiles.DAY2, days.get(1).getTimeReal());
        assertEquals(760, days.get(1).getVuActivityDailyData().getActivityChangeInfos().get(2).getTimeOfChange());
        assertEquals("D1234567890123", days.get(0).getVuCardIWData().getVuCardIWRecords().get(0).getFullCardNumber().getCardNumber().getDriverIdentification());
        assertEquals("Over speeding", download.getEventsFaults().getVuEventData().getVuEventRecords().get(0).getEventType());
        assertEquals(50, download.getDetailedSpeed().getVuDetailedSpeedBlocks().get(0).getSpeedsPerSecond()[0]);
        assertEquals(80, download.getDetailedSpeed().getVuDetailedSpeedBlocks().get(1).getSpeedsPerSecond()[0]);
        assertTrue(download.isSigned());
    }

    @Test
    public void changedByteIsNotSigned() throws Exception {
        byte[] card = files.driverCard("D123456789012300", "Popescu", "Ion");
        // The last two blocks of the file are the 4-byte EF 050E block (9 bytes) and its signature
        // block (133 bytes), 142 bytes together. This byte therefore lies in the final data block,
        // not in the signature.
        card[card.length - 140] ^= 1;
        assertFalse(new ParseDriverCard().parseFile(write("c.ddd", card)).isSigned());
        byte[] vu = files.vuDownload("WDB00000000000001", "B 100 XYZ", "Trans SRL", "C123456789012000");
        // Skips the 2-byte tag and the 388 bytes of the two 194-byte certificates. The
        // certificates are outside the signature, so this index lands inside the signed overview
        // data.
        vu[2 + 388 + 20] ^= 1;
        assertFalse(new ParseTachoDownload().parseFile(write("v.ddd", vu)).isSigned());
    }

    @Test
    public void dayEndingAtTheEndOfTheCyclicBufferComesLast() throws Exception {
        // the newest day starts at the buffer's first byte, a stale day follows it, the oldest day ends at the buffer's end
        files.activity = java.nio.ByteBuffer.allocate(50).putShort((short) 28).putShort((short) 0)
                .putShort((short) 18).putShort((short) 16).putInt((int) TachoFiles.DAY2).putShort((short) 2).putShort((short) 250)
                .putShort(TachoFiles.change(3, 420)).putShort(TachoFiles.change(1, 900))
                .putShort((short) 16).putShort((short) 12).putInt((int) TachoFiles.DAY1 - 300 * 86400).putShort((short) 9).putShort((short) 999)
                .putShort((short) 12).putShort((short) 18).putInt((int) TachoFiles.DAY1).putShort((short) 1).putShort((short) 120)
                .putShort(TachoFiles.change(3, 360)).putShort(TachoFiles.change(0, 600)).putShort(TachoFiles.change(2, 660)).array();
        // The buffer is 50 - 4 = 46 bytes. The newest day sits at offset 0 (16 bytes), a stale
        // 12-byte day at 16, and the oldest day at 28 (18 bytes), ending at 46. The newest day's
        // previous length of 18 wraps from 0 back to 46 - 18 = 28. The workshop card gets the same
        // buffer.
        try {
            ArrayList<ActivityDailyRecord> days = new ParseDriverCard().parseFile(write("c.ddd", files.driverCard("D123456789012300", "Popescu", "Ion")))
                    .getCardDriverActivity().getActivityDailyRecords();
            assertEquals(2, days.size());
            assertEquals(TachoFiles.DAY2, days.get(1).getActivityRecordDate());
            assertEquals(2, new ParseWorkshopCard().parseFile(write("w.ddd", files.workshopCard("W123456789012300", "Service GmbH")))
                    .getCardDriverActivity().getActivityDailyRecords().size());
        } finally {
            // Restores the default buffer even when an assertion fails, because files is shared
            // with the other tests.
            files.activity = null;
        }
    }

    @Test
    public void codeTablesAndDecoders() {
        assertEquals("Driver Card", GeneralHelper.getCardType((byte) 1));
        assertEquals("RFU", GeneralHelper.getCardType((byte) 0x42));
        assertEquals("Rest of the world", GeneralHelper.getCountry((byte) 0xFF));
        // The expected text shows the low nibble (1) as the driver slot and the high nibble (4) as
        // the co-driver slot.
        assertEquals("Driver: Driver card, Co-driver: Company card", GeneralHelper.getCardSlotsStatus((byte) 0x41));
        assertEquals(2, GeneralHelper.getCorrectCodePage((byte) 2));
        assertEquals(1, GeneralHelper.getCorrectCodePage((byte) 10));
        assertEquals(0x123456, GeneralHelper.byteArrayToInt(new byte[] {0x12, 0x34, 0x56}, 3));
        // The four bytes are read unsigned, so the result is 4294967294, not -2.
        assertEquals(0xFFFFFFFEL, GeneralHelper.byteArrayToLong(new byte[] {-1, -1, -1, -2}));
        // 0xB005 is 1011 0000 0000 0101. Bit 15 is set (co-driver), bit 14 is clear, bit 13 is set
        // (not inserted), bits 12-11 are 10 (activity 2, Work), and the low 11 bits are 5
        // (minutes).
        ActivityChangeInfo info = GeneralHelper.getVuActivityDailyRecord(new byte[] {(byte) 0xB0, 0x05});
        assertArrayEquals(new String[] {"Co-driver", "Unknown", "Not inserted", "Work"},
                new String[] {info.getSlot(), info.getDrivingStatus(), info.getCardStatus(), info.getActivity()});
        assertEquals(5, info.getTimeOfChange());
    }
}
