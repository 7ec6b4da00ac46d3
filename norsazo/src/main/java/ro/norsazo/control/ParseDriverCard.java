/*
 * Reads a tachograph driver-card download file and turns it into a DriverCard model, recording
 * along the way whether the file's signatures verify. The file is a run of blocks, each with a
 * 2-byte file ID, a 1-byte type, a 2-byte size and that many payload bytes. A type 0x00 block
 * carries data and is parsed by the get* reader picked by its ID. Any other type is a signature
 * over the data block read just before it. The readers share the instance fields buffer, offset
 * and length: each block reader resets offset, and the small field readers (getName, getNumber and
 * the like) consume bytes from wherever offset points. After the last block, the RSA helper checks
 * the certificate chain and then every signature.
 */
package ro.norsazo.control;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import ro.norsazo.helper.GeneralHelper;
import ro.norsazo.helper.RSA;
import ro.norsazo.model.ExtendedSerialNumber;
import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.Name;
import ro.norsazo.model.PlaceRecord;
import ro.norsazo.model.VehicleRegistrationNumber;
import ro.norsazo.model.activity.VuSpecificConditionRecord;
import ro.norsazo.model.card.ActivityDailyRecord;
import ro.norsazo.model.card.ApplicationIdentification;
import ro.norsazo.model.card.CardChipIdentification;
import ro.norsazo.model.card.CardControlActivityDataRecord;
import ro.norsazo.model.card.CardCurrentUse;
import ro.norsazo.model.card.CardDriverActivity;
import ro.norsazo.model.card.CardDrivingLicenceInformation;
import ro.norsazo.model.card.CardEventData;
import ro.norsazo.model.card.CardEventRecord;
import ro.norsazo.model.card.CardFaultData;
import ro.norsazo.model.card.CardFaultRecord;
import ro.norsazo.model.card.CardIccIdentification;
import ro.norsazo.model.card.CardIdentification;
import ro.norsazo.model.card.CardPlaceDailyWorkPeriod;
import ro.norsazo.model.card.CardVehicleRecord;
import ro.norsazo.model.card.CardVehiclesUsed;
import ro.norsazo.model.card.DriverCard;
import ro.norsazo.model.card.DriverCardHolderIdentification;

/**
 * Keeps its parse state in instance fields, so two parseFile calls on the same instance must not
 * overlap.
 */
public class ParseDriverCard
{
    /**
     * Payload of the block read most recently; every get* reader parses it, so each block must be
     * parsed before the next read replaces it.
     */
    private byte[] buffer;
    /**
     * Read cursor into buffer; each field reader advances it by exactly the bytes it consumed, so
     * the next reader starts where the last one stopped.
     */
    private int offset;
    /**
     * Scratch width shared by the readers; in getCardDriverActivity it holds the length of the
     * current daily record.
     */
    private int length;
    /**
     * Stream opened in parseFile and closed once the last block has been read, before any
     * signature is checked.
     */
    private FileInputStream in;

    /**
     * Returns the parsed card with signed set to true only when the certificate chain verifies and
     * each collected signature verifies; if the chain verifies and there are no signature blocks,
     * signed stays true. If either certificate block is absent, the preallocated 194-byte array is
     * passed to the chain check in its place.
     */
    public DriverCard parseFile(String path) throws IOException, GeneralSecurityException
    {
        DriverCard driverCard = new DriverCard();

        /* signatures and data for signatures */
        ArrayList<byte[]> signatures = new ArrayList();
        // datas.get(i) is the data payload that preceded signatures.get(i); both lists grow in the
        // same branch, so equal indexes pair them.
        ArrayList<byte[]> datas = new ArrayList();
        // Starts true and is only ever set to false, so one failure decides the result.
        boolean signOk = true;
        // Copy of the latest data payload, kept so that a following signature block can be paired
        // with it.
        byte[] data = null;

        /* member state and card certificate */
        byte[] memberStateCert = new byte[194];
        byte[] cardCert = new byte[194];

        // Header fields of one block: 2-byte ID, 1-byte type, 2-byte payload size.
        byte[] fileID = new byte[2];
        byte[] type = new byte[1];
        byte[] size = new byte[2];
        int bufferSize;

        in = new FileInputStream(path);
        // Only the first ID is read here; every later ID is read by the loop condition at the
        // bottom, so each pass begins with the ID already in place.
        in.read(fileID);

        /* skip an initial 0x7606 identifier */
        if (fileID[0] == (byte) 0x76 && fileID[1] == (byte) 0x06) {
            in.read(fileID);
        }

        // Each pass reads the type and size for the current ID, then the payload, and then
        // dispatches on the ID.
        do
        {
            in.read(type);
            in.read(size);

            // The decoded size sets the buffer length, and it is also the count the record-based
            // readers below divide to get their record numbers.
            bufferSize = GeneralHelper.byteArrayToInt(size, 2);
            /*aloc memorie dimensiunii */
            buffer = new byte[bufferSize];
            /*citesc din fisier*/
            in.read(buffer);
            /*EF ICC*/
            if (fileID[0] == (byte) 0x00 && fileID[1] == (byte) 0x02) {
                // Type 0x00 means data; any other type value is treated as a signature over the
                // data block stored in data.
                if (type[0] == (byte) 0x00) {
                    driverCard.getCommonCard().setCardIccIdentification(getCardIccIdentification());
                    // Saved so that a signature block for this file can be paired with these exact
                    // bytes.
                    data = buffer.clone();
                    System.out.println("EF ICC");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    // The signature is added together with the stored data so that the two lists
                    // keep the same length.
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF ICC");
                }
            /*EF IC*/
            } else if (fileID[0] == (byte) 0x00 && fileID[1] == (byte) 0x05) {
                if (type[0] == (byte) 0x00) {
                    driverCard.getCommonCard().setCardChipIdentification(getCardChipIdentification());
                    data = buffer.clone();
                    System.out.println("EF IC");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF IC");
                }
            /*EF APPLICATION IDENTIFICATION*/
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x01) {
                if (type[0] == (byte) 0x00) {
                    driverCard.setApplicationIdentification(getApplicationIdentification());
                    data = buffer.clone();
                    System.out.println("EF APPLICATION IDENTIFICATION");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF APPLICATION IDENTIFICATION");
                }
            /*EF CARD CERTIFICATE*/
            } else if ((fileID[0] & 0xFF) == 0xC1 && fileID[1] == (byte) 0x00) {
                if (type[0] == (byte) 0x00) {
                    // Kept for the chain check after the loop; it is also saved as data, since the
                    // certificate block can have its own signature block.
                    cardCert = buffer.clone();
                    data = buffer.clone();
                    System.out.println("EF CARD CERTIFICATE");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF CARD CERTIFICATE");
                }
            /*EF CA CERTIFICATE*/
            } else if ((fileID[0] & 0xFF) == 0xC1 && fileID[1] == (byte) 0x08) {
                if (type[0] == (byte) 0x00) {
                    // The member-state certificate is passed to the chain check together with
                    // cardCert.
                    memberStateCert = buffer.clone();
                    data = buffer.clone();
                    System.out.println("EF CA CERTIFICATE");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF CA CERTIFICATE");
                }
            /* EF IDENTIFICATION */
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x20) {
                if (type[0] == (byte) 0x00) {
                    // Both readers parse the same payload: card identification from offset 0, then
                    // holder identification from offset 65, where the card part ends.
                    driverCard.getIdentification().setCardIdentification(getCardIdentification());
                    driverCard.getIdentification().setDriverCardHolderIdentification(getDriverCardHolderIdentification());
                    data = buffer.clone();
                    System.out.println("EF IDENTIFICATION");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF IDENTIFICATION");
                }
            /* EF CARD DONWDLOAD */

            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x0e) {
                if (type[0] == (byte) 0x00) {
                    // The whole payload is converted as one number by byteArrayToLong.
                    driverCard.setLastCardDownload(GeneralHelper.byteArrayToLong(buffer));
                    data = buffer.clone();
                    System.out.println("EF CARD DONWDLOAD");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF CARD DONWDLOAD");
                }
            /* EF DRIVING LICENCE INFO */
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x21) {
                if (type[0] == (byte) 0x00) {
                    driverCard.setCardDrivingLicenceInformation(getCardDrivingLicenceInformation());
                    data = buffer.clone();
                    System.out.println("EF DRIVING LICENCE INFO");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF DRIVING LICENCE INFO");
                }
            /*EF EVENTS DATA*/
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x02) {
                if (type[0] == (byte) 0x00) {
                    // The events file holds six event types with nr records each, and every record
                    // is 24 bytes (1+4+4+1+1+13), giving 144 bytes per nr. For example, 864 bytes
                    // gives nr = 6.
                    driverCard.setCardEventData(getCardEventData( bufferSize / 144));
                    data = buffer.clone();
                    System.out.println("EF EVENTS DATA");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF EVENTS DATA");
                }
            /*EF FAULT DATA*/
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x03) {
                if (type[0] == (byte) 0x00) {
                    // There are two fault types, each with nr records of 24 bytes, so one nr costs
                    // 48 bytes. For example, 576 bytes gives nr = 12.
                    driverCard.setCardFaultData(getCardFaultData(bufferSize / 48));
                    data = buffer.clone();
                    System.out.println("EF FAULT DATA");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF FAULT DATA");
                }
            /*EF DRIVER ACTIVITY DATA*/
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x04) {
                if (type[0] == (byte) 0x00) {
                    // The full size is passed as the limit of the cyclic area, because the
                    // activity reader wraps around inside it.
                    driverCard.setCardDriverActivity(getCardDriverActivity(bufferSize));
                    data = buffer.clone();
                    System.out.println("EF DRIVER ACTIVITY DATA");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF DRIVER ACTIVITY DATA");
                }
            /*EF VEHICLES USED*/
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x05) {
                if (type[0] == (byte) 0x00) {
                    // A 2-byte pointer comes first, followed by records of 31 bytes
                    // (3+3+4+4+1+1+13+2). For example, 2606 bytes gives (2606-2)/31 = 84 records.
                    driverCard.setCardVehiclesUsed(getCardVehiclesUsed((bufferSize - 2) / 31));
                    data = buffer.clone();
                    System.out.println("EF VEHICLES USED");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF VEHICLES USED");
                }
            /*EF CARD PLACE DAILY WORK PERIOD*/
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x06) {
                if (type[0] == (byte) 0x00) {
                    // A 1-byte pointer comes first, followed by records of 10 bytes (4+1+1+1+3).
                    // For example, 1121 bytes gives (1121-1)/10 = 112 records.
                    driverCard.setCardPlaceDailyWorkPeriod(getcardPlaceDailyWorkPeriod((bufferSize - 1) / 10));
                    data = buffer.clone();
                    System.out.println("EF CARD PLACE DAILY WORK PERIOD");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF CARD PLACE DAILY WORK PERIOD");
                }
            /*EF CURRENT USAGE*/
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x07) {
                if (type[0] == (byte) 0x00) {
                    // The reader consumes 19 bytes: a 4-byte time, a nation byte and a 14-byte
                    // registration.
                    driverCard.setCardCurrentUse(getCardCurrentUse());
                    data = buffer.clone();
                    System.out.println("EF CURRENT USAGE");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF CURRENT USAGE");
                }
            /*EF CONTROL ACTIVITY DATA*/
            } else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x08) {
                if (type[0] == (byte) 0x00) {
                    // The reader consumes 46 bytes from offset 0; see
                    // getCardControlActivityDataRecord.
                    driverCard.setCardControlActivityDataRecord(getCardControlActivityDataRecord());
                    data = buffer.clone();
                    System.out.println("EF CONTROL ACTIVITY DATA");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF CONTROL ACTIVITY DATA");
                }
            /*EF SPECIFIC CONDITIONS*/
            }  else if (fileID[0] == (byte) 0x05 && fileID[1] == (byte) 0x22) {
                if (type[0] == (byte) 0x00) {
                    // The reader ignores bufferSize and always reads 56 entries.
                    driverCard.setSpecificConditionRecords(getSpecificConditionRecords());
                    data = buffer.clone();
                    System.out.println("EF SPECIFIC CONDITIONS");
                } else {
                    /*setare signatures si data for signatures*/
                    datas.add(data);
                    signatures.add(buffer.clone());
                    System.out.println("Signature: EF SPECIFIC CONDITIONS");
                }
            }
        } while (in.read(fileID) > 0);

        // Closed before verification, because everything needed for the checks is already held in
        // memory.
        in.close();
//check the certificate chain
        RSA rsa = new RSA();
        // Signatures are checked only when the certificate chain verifies; if it fails, signOk
        // becomes false and no signature is checked.
        if (rsa.checkCertificates(memberStateCert, cardCert)) {
        //iterate through signatures to check them
            for (int i = 0; i < signatures.size(); i++)
            {
                System.out.println("Check signature: " + i);
                // Each signature is checked against the data block stored at the same index.
                if (rsa.checkSignature(datas.get(i), signatures.get(i)) == false)
                {
                    signOk = false;
                    System.out.println("Check signature: FAILED");
                }
                else
                {
                    System.out.println("Check signature: OK");
                }
            }
        } else {
            signOk = false;
        }

        // Stored on the card instead of thrown, so callers get the parsed data even when the
        // signature checks fail.
        driverCard.setSigned(signOk);
        return driverCard;
    }

    /**
     * Reads a fixed 56 entries of 5 bytes (a 4-byte time and a 1-byte type), which is 280 bytes
     * from offset 0, and keeps only the entries whose type is not 0x00. The buffer must therefore
     * hold at least 280 bytes.
     */
    private ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords()
    {
        ArrayList<VuSpecificConditionRecord> specificConditionRecords = new ArrayList();
        VuSpecificConditionRecord specificConditionRecord;

        offset = 0;
        for (int i = 0; i < 56; i++)
        {
            specificConditionRecord = new VuSpecificConditionRecord();

            specificConditionRecord.setEntryTime(getNumber(4));
            // The same byte is read twice, first as an unsigned raw value and then as a label;
            // offset moves on only at the second read.
            specificConditionRecord.set_specificConditionType((short) (buffer[offset] & 0xff));
            specificConditionRecord.setSpecificConditionType(GeneralHelper.getConditionType(buffer[offset++]));
            // Entries whose raw type is 0x00 are left out, so the list can hold fewer than 56
            // entries.
            if (specificConditionRecord.get_specificConditionType() != 0x00)
            {
                specificConditionRecords.add(specificConditionRecord);
            }
        }

        return specificConditionRecords;
    }

    /**
     * The layout is a type byte, a 4-byte time, an 18-byte full card number, a nation byte, a
     * 14-byte registration and two 4-byte times, 46 bytes in all.
     */
    private CardControlActivityDataRecord getCardControlActivityDataRecord() throws UnsupportedEncodingException
    {
        CardControlActivityDataRecord cardControlActivityDataRecord = new CardControlActivityDataRecord();
        offset = 0;
        cardControlActivityDataRecord.setControlType(buffer[offset++]);
        cardControlActivityDataRecord.setControlTime(getNumber(4));
        cardControlActivityDataRecord.setControlCardNumber(getFullCardNumber());
        // The nation byte is stored both as an unsigned raw value and as a country label; only the
        // second call advances offset.
        cardControlActivityDataRecord.getControlVehicleRegistration().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
        cardControlActivityDataRecord.getControlVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        cardControlActivityDataRecord.getControlVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
        cardControlActivityDataRecord.setDownloadPeriodBeginTime(getNumber(4));
        cardControlActivityDataRecord.setDownloadPeriodEndTime(getNumber(4));
        return cardControlActivityDataRecord;
    }

    /**
     * Parses a 4-byte session-open time, then the vehicle nation byte and a 14-byte registration.
     */
    private CardCurrentUse getCardCurrentUse() throws UnsupportedEncodingException
    {
        CardCurrentUse cardCurrentUse = new CardCurrentUse();

        offset = 0;
        cardCurrentUse.setSessionOpenTime(getNumber(4));
        cardCurrentUse.getSessionOpenVehicle().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
        cardCurrentUse.getSessionOpenVehicle().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        cardCurrentUse.getSessionOpenVehicle().setVehicleRegistrationNumber(getVehicleRegistrationNumber());

        return cardCurrentUse;
    }

    /**
     * nr comes from the caller's size arithmetic. The pointer byte at offset 0 is stored as read,
     * and the records start at offset 1.
     */
    private CardPlaceDailyWorkPeriod getcardPlaceDailyWorkPeriod(int nr)
    {
        CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod =  new CardPlaceDailyWorkPeriod();
        offset = 0;

        short pointer = (short) (buffer[offset++] & 0xff);
        cardPlaceDailyWorkPeriod.setPlacePointerNewestRecord(pointer);

        PlaceRecord placeRecord;
        ArrayList<PlaceRecord> placeRecords = new ArrayList();
        for (int i = 0; i < nr; i++)
        {
            placeRecord = new PlaceRecord();

            placeRecord.setEntryTime(getNumber(4));
            // The entry type is stored as a signed byte with no mask, while the country byte on
            // the next lines is masked to an unsigned value.
            placeRecord.set_entryTypeDailyWorkPeriod(buffer[offset]);
            placeRecord.setEntryTypeDailyWorkPeriod(GeneralHelper.getWorkPeriod(buffer[offset++]));
            placeRecord.set_dailyWorkPeriodCountry((short) (buffer[offset] & 0xff));
            placeRecord.setDailyWorkPeriodCountry(GeneralHelper.getCountry(buffer[offset++]));
            placeRecord.set_dailyWorkPeriodRegion(buffer[offset]);
            placeRecord.setDailyWorkPeriodRegion(GeneralHelper.getCountry(buffer[offset++]));
            // The 3-byte odometer is at most 16777215, so it fits an int without loss.
            placeRecord.setVehicleOdometerValue((int) getNumber(3));

            placeRecords.add(placeRecord);
        }

        cardPlaceDailyWorkPeriod.setPlaceRecords(placeRecords);
        return cardPlaceDailyWorkPeriod;
    }

    /**
     * The 2-byte newest-record pointer is stored as read; records start at offset 2 and take 31
     * bytes each.
     */
    private CardVehiclesUsed getCardVehiclesUsed(int nr) throws UnsupportedEncodingException
    {
        CardVehiclesUsed cardVehiclesUsed = new CardVehiclesUsed();
        offset = 0;

        int pointer = (int) getNumber(2);
        cardVehiclesUsed.setVehiclePointerNewestRecord(pointer);

        ArrayList<CardVehicleRecord> cardVehicleRecords = new ArrayList();
        CardVehicleRecord cardVehicleRecord;
        for (int i = 0; i < nr; i++)
        {
            cardVehicleRecord = new CardVehicleRecord();

            // Two 3-byte odometer readings and two 4-byte times come first, then the 14-byte
            // registration.
            cardVehicleRecord.setVehicleOdometerBegin((int) getNumber(3));
            cardVehicleRecord.setVehicleOdometerEnd((int) getNumber(3));
            cardVehicleRecord.setVehicleFirstUse(getNumber(4));
            cardVehicleRecord.setVehicleLastUse(getNumber(4));
            cardVehicleRecord.getVehicleRegistrationIdentification().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            // A 2-byte counter closes each 31-byte record.
            cardVehicleRecord.setVuDataBlockCounter((short) getNumber(2));

            cardVehicleRecords.add(cardVehicleRecord);
        }

        cardVehiclesUsed.setCardVehicleRecords(cardVehicleRecords);
        return cardVehiclesUsed;
    }

    /**
     * The layout is a 2-byte oldest pointer, a 2-byte newest pointer, then a cyclic area from
     * offset 4 to limit. Each daily record has a 12-byte header (2-byte previous length, 2-byte
     * own length, 4-byte date, 2-byte presence counter, 2-byte distance), followed by 2-byte
     * activity entries. The walk starts at the oldest record and stops after reading the record
     * that starts at the newest pointer; on bad lengths or pointers it returns the records read so
     * far.
     */
    private CardDriverActivity getCardDriverActivity(int limit)
    {
        CardDriverActivity cardDriverActivity = new CardDriverActivity();

        ActivityDailyRecord activityDailyRecord;
        byte[] tempBuffer = new byte[2];
        offset = 0;

        // Four bytes or fewer leaves no cyclic area after the two pointers, so only an empty
        // result is possible.
        if (limit <= 4)
        {
            return cardDriverActivity;
        }

        int oldest = (int) getNumber(2);
        cardDriverActivity.setActivityPointerOldestDayRecord(oldest);
        int newest = (int) getNumber(2);
        cardDriverActivity.setActivityPointerNewesrRecord(newest);

        /* pointers are relative to the data after the two 2-byte pointers */
        oldest += 4;
        newest += 4;

        // If a pointer lands at or past the end, the result holds only the pointers. For example,
        // with limit 100 a raw newest value of 96 becomes 100 and triggers this return.
        if (oldest >= limit || newest >= limit)
        {
            return cardDriverActivity;
        }

        offset = oldest;
        // Running total of record lengths; it can never exceed the area size (limit - 4), which
        // stops endless walks on corrupt lengths.
        int consumed = 0;

        int i;
        int actual;
        // Start offsets of the last two records, used by the wrap guard at the end of the loop.
        int previus = -1;
        int pprevius = -1;
        byte[] timeBuffer;

        /* records are stored in a cyclic buffer: on reaching the end, reading wraps back to offset 4 */
        do
        {
            // Start offset of this record; an offset sitting exactly at limit means the record
            // really starts at 4. It is compared with newest in the loop condition.
            actual = offset == limit ? 4 : offset;
            activityDailyRecord = new ActivityDailyRecord();

            // Before every byte read, an offset equal to limit is moved back to 4, so a field can
            // be split across the end of the area.
            if (offset == limit)
            {
                offset = 4;
            }
            tempBuffer[0] = buffer[offset++];

            if (offset == limit)
            {
                offset = 4;
            }
            tempBuffer[1] = buffer[offset++];

            
            // Stored only; the walk moves forward using the record's own length, not this value.
            activityDailyRecord.setActivityPreviousRecordLength(GeneralHelper.byteArrayToInt(tempBuffer, 2));

            if (offset == limit)
            {
                offset = 4;
            }
            tempBuffer[0] = buffer[offset++];

            if (offset == limit)
            {
                offset = 4;
            }
            tempBuffer[1] = buffer[offset++];
            // The record length counts the whole record, including the 4 length bytes just read.
            length = GeneralHelper.byteArrayToInt(tempBuffer, 2);

            // A record shorter than its 12-byte header, or longer than the whole area, ends the
            // walk.
            if (length < 12 || length > limit - 4)
            {
                return cardDriverActivity;
            }
            consumed += length;
            if (consumed > limit - 4)
            {
                return cardDriverActivity;
            }

            activityDailyRecord.setActivityRecordLength(length);

            // If offset + length stays below limit, the rest of the record cannot wrap, so the
            // getNumber reads work directly. For example, with limit 200, offset 50 and length 20,
            // 70 < 200 takes this path.
            if (offset + length < limit)
            {
                activityDailyRecord.setActivityRecordDate(getNumber(4));

                activityDailyRecord.setActivityDailyPresenceCounter((short) getNumber(2));
                activityDailyRecord.setActivityDayDistance((int) getNumber(2));

                // What remains is the bytes of the activity entries. For example, a record length
                // of 20 leaves 8 bytes, which is four 2-byte entries.
                length -= 12;
                // i moves by 2 each pass (once in the header and once in the body) and reads
                // straight from buffer, so offset is moved only afterwards.
                for (i = offset; i < length + offset; i++)
                {
                    System.arraycopy(buffer, i, tempBuffer, 0, 2);
                    activityDailyRecord.getActivityChangeInfos().add(GeneralHelper.getVuActivityDailyRecord(tempBuffer));
                    i++;
                }

                // Skips offset past the entries copied above, so it lands on the next record's
                // start.
                offset += length;
            }
            else
            {
                // Same fields as the branch above, but read one byte at a time with a wrap check
                // before each byte, because the record crosses the end of the area.
                timeBuffer = new byte[4];

                if (offset == limit)
                {
                    offset = 4;
                }
                timeBuffer[0] = buffer[offset++];

                if (offset == limit)
                {
                    offset = 4;
                }
                timeBuffer[1] = buffer[offset++];

                if (offset == limit)
                {
                    offset = 4;
                }
                timeBuffer[2] = buffer[offset++];

                if (offset == limit)
                {
                    offset = 4;
                }
                timeBuffer[3] = buffer[offset++];

                activityDailyRecord.setActivityRecordDate(GeneralHelper.byteArrayToLong(timeBuffer));

                if (offset == limit)
                {
                    offset = 4;
                }
                tempBuffer[0] = buffer[offset++];

                if (offset == limit)
                {
                    offset = 4;
                }
                tempBuffer[1] = buffer[offset++];

                activityDailyRecord.setActivityDailyPresenceCounter((short) GeneralHelper.byteArrayToInt(tempBuffer, 2));

                if (offset == limit)
                {
                    offset = 4;
                }
                tempBuffer[0] = buffer[offset++];

                if (offset == limit)
                {
                    offset = 4;
                }
                tempBuffer[1] = buffer[offset++];

                activityDailyRecord.setActivityDayDistance(GeneralHelper.byteArrayToInt(tempBuffer, 2));

                length -= 12;
                // Each pass reads one 2-byte entry, and each of its bytes may wrap.
                for (i = 0; i < length; i += 2)
                {

                    if (offset == limit)
                    {
                        offset = 4;
                    }
                    tempBuffer[0] = buffer[offset++];

                    if (offset == limit)
                    {
                        offset = 4;
                    }
                    tempBuffer[1] = buffer[offset++];

                    activityDailyRecord.getActivityChangeInfos().add(GeneralHelper.getVuActivityDailyRecord(tempBuffer));
                }
            }
            // The record is added before the stop checks, so the record at newest is part of the
            // result.
            cardDriverActivity.getActivityDailyRecords().add(activityDailyRecord);

            // In one pass around the area, start offsets drop only once, at the wrap. Two drops in
            // a row mean the walk has gone round again, so it stops.
            if (actual < previus && previus < pprevius)
            {
                return cardDriverActivity;
            }
            pprevius = previus;
            previus = actual;
        }
        while (actual != newest);

        return cardDriverActivity;
    }

    /**
     * Reads two fault types with nr records each, 24 bytes per record, starting at offset 0.
     * Records whose type byte is 0x00 are dropped, so the list can be shorter than 2 * nr.
     */
    private CardFaultData getCardFaultData(int nr) throws UnsupportedEncodingException
    {
        CardFaultData cardFaultData = new CardFaultData();
        offset = 0;

        // The stored count is the per-type nr, not the number of records kept.
        cardFaultData.setNoOfCardFaultRecords((byte) nr);

        ArrayList<CardFaultRecord> cardFaultRecords = new ArrayList();
        CardFaultRecord cardFaultRecord;
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < nr; j++)
            {
                cardFaultRecord = new CardFaultRecord();

                cardFaultRecord.setFaultType((short) (buffer[offset++] & 0xff));
                cardFaultRecord.setFaultBeginTime(getNumber(4));
                cardFaultRecord.setFaultEndTime(getNumber(4));
                cardFaultRecord.getFaultVehicleRegistration().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
                cardFaultRecord.getFaultVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
                cardFaultRecord.getFaultVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());

                // Records with a zero type are parsed anyway, because offset must still move past
                // their 24 bytes.
                if (cardFaultRecord.getFaultType() != 0x00)
                {
                    cardFaultRecords.add(cardFaultRecord);
                }
            }
        }
        cardFaultData.setCardFaultRecords(cardFaultRecords);

        return cardFaultData;
    }

    /**
     * Same record layout as the fault reader, but for six event types with nr records each.
     * Zero-type records are parsed and then dropped.
     */
    private CardEventData getCardEventData(int nr) throws UnsupportedEncodingException
    {
        CardEventData cardEventData = new CardEventData();
        offset = 0;

        cardEventData.setNoOfCardEventRecords((byte) nr);
        ArrayList<CardEventRecord> cardEventRecords = new ArrayList();

        CardEventRecord cardEventRecord;
        for (int i = 0; i < 6; i++)
        {
            for (int j = 0; j < nr; j++)
            {
                cardEventRecord = new CardEventRecord();

                // Each record starts with its type byte, masked to an unsigned value; 0x00 decides
                // whether it is kept.
                cardEventRecord.setEventType((short) (buffer[offset++] & 0xff));
                cardEventRecord.setEventBeginTime(getNumber(4));
                cardEventRecord.setEventEndTime(getNumber(4));
                cardEventRecord.getEventVehicleRegistartion().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
                cardEventRecord.getEventVehicleRegistartion().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
                cardEventRecord.getEventVehicleRegistartion().setVehicleRegistrationNumber(getVehicleRegistrationNumber());

                if (cardEventRecord.getEventType() != 0x00)
                {
                    cardEventRecords.add(cardEventRecord);
                }
            }
        }
        cardEventData.setCardEventRecords(cardEventRecords);

        return cardEventData;
    }

    /**
     * Parses a 36-byte issuing authority name, a nation byte and a 16-byte licence number, 53
     * bytes from offset 0.
     */
    private CardDrivingLicenceInformation getCardDrivingLicenceInformation() throws UnsupportedEncodingException
    {
        CardDrivingLicenceInformation cardDrivingLicenceInformation = new CardDrivingLicenceInformation();
        offset = 0;

        cardDrivingLicenceInformation.setDrivingLicenceIssuingAuthority(getName());
        cardDrivingLicenceInformation.set_drivingLicenceIssuingNation((short) (buffer[offset] & 0xFF));
        cardDrivingLicenceInformation.setDrivingLicenceIssuingNation(GeneralHelper.getCountry(buffer[offset++]));
        length = 16;
        // Decoded with the platform default charset and trimmed of padding.
        cardDrivingLicenceInformation.setDrivingLicenceNumber(new String(buffer, offset, length).trim());

        return cardDrivingLicenceInformation;
    }

    /**
     * Starts at offset 65, because the card identification before it uses 1+14+1+1+36+4+4+4 = 65
     * bytes. It reads two 36-byte names, a 4-byte birth date and a 2-byte language.
     */
    private DriverCardHolderIdentification getDriverCardHolderIdentification() throws UnsupportedEncodingException
    {
        DriverCardHolderIdentification driverCardHolderIdentification = new DriverCardHolderIdentification();
        offset = 65;

        driverCardHolderIdentification.getCardHolderName().setHolderSurname(getName());
        driverCardHolderIdentification.getCardHolderName().setHolderFirstNames(getName());

        // Each date byte holds two BCD digits, high nibble first. For example, bytes 0x19 0x85
        // 0x07 0x21 give "1985-07-21".
        int year_1 = (buffer[offset] & 0xf0) >> 4;
        int year_2 = buffer[offset++] & 0x0f;
        int year_3 = (buffer[offset] & 0xf0) >> 4;
        int year_4 = buffer[offset++] & 0x0f;

        int month_1 = (buffer[offset] & 0xf0) >> 4;
        int month_2 = buffer[offset++] & 0x0f;
        int day_1 = (buffer[offset] & 0xf0) >> 4;
        int day_2 = buffer[offset++] & 0x0f;
        driverCardHolderIdentification.setCardHolderBirthDate("" + year_1 + "" + year_2 + "" + year_3 + "" + year_4 + "-" + month_1 + "" + month_2 + "-" + day_1 + "" + day_2);

        length = 2;
        // The two language characters are decoded with the default charset; offset is not advanced
        // because nothing follows.
        driverCardHolderIdentification.setCardHolderPreferredLanguage(new String(buffer, offset, length));

        return driverCardHolderIdentification;
    }

    /**
     * Parses a member-state byte, a 14-character driver identification, a replacement index, a
     * renewal index, a 36-byte authority name and three 4-byte times.
     */
    private CardIdentification getCardIdentification() throws UnsupportedEncodingException
    {
        CardIdentification cardIdentification = new CardIdentification();
        offset = 0;
        length = 14;

        cardIdentification.set_cardIssuingMemberState((short) buffer[offset]);
        cardIdentification.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));
        // offset is advanced by hand after this read, because the String constructor does not move
        // it.
        cardIdentification.getCardNumber().setDriverIdentification(new String(buffer, offset, length));
        offset += length;
        cardIdentification.getCardNumber().setCardReplacementIndex(buffer[offset++]);
        cardIdentification.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        cardIdentification.setCardIssuingAuthorityName(getName());
        // Issue date, validity begin and expiry are consecutive 4-byte values.
        cardIdentification.setCardIssueDate(getNumber(4));
        cardIdentification.setCardValidityBegin(getNumber(4));
        cardIdentification.setCardExpiryDate(getNumber(4));

        return cardIdentification;
    }

    /**
     * Reads 10 bytes from offset 0: a type byte, a 2-byte version, two per-type count bytes, two
     * 2-byte values and a place-record count byte.
     */
    private ApplicationIdentification getApplicationIdentification()
    {
        ApplicationIdentification applicationIdentification = new ApplicationIdentification();
        offset = 0;

        applicationIdentification.setTypeOfTachographCardId(buffer[offset++]);
        applicationIdentification.setCardStructureVersion((int) getNumber(2));

        applicationIdentification.setNoOfEventsPerType((short) (buffer[offset++] & 0xff));
        applicationIdentification.setNoOfFaultsPerType((short) (buffer[offset++] & 0xff));
        applicationIdentification.setActivityStructureLength((int) getNumber(2));
        applicationIdentification.setNoOfCardVehicleRecords((int) getNumber(2));
        // The final field leaves offset where it is, since nothing else is read from this buffer.
        applicationIdentification.setNoOfCardPlaceRecords((short) (buffer[offset] & 0xff));

        return applicationIdentification;
    }

    /**
     * Copies the first 4 bytes as the serial number and the next 4 as manufacturing references
     * into separate arrays.
     */
    private CardChipIdentification getCardChipIdentification()
    {
        CardChipIdentification cardChipIdentification = new CardChipIdentification();
        byte[] tmp1 = new byte[4];
        byte[] tmp2 = new byte[4];
        offset = 0;
        length = 4;

        System.arraycopy(buffer, offset, tmp1, 0, length);
        offset += length;
        cardChipIdentification.setIcSerialNumber(tmp1);

        System.arraycopy(buffer, offset, tmp2, 0, length);
        cardChipIdentification.setIcManufacturingReferences(tmp2);

        return cardChipIdentification;
    }

    /**
     * Reads 25 bytes: a clock-stop byte, an 8-byte extended serial number, an 8-character approval
     * number, a personaliser byte, a 5-byte embedder ID and a 2-byte IC identifier.
     */
    private CardIccIdentification getCardIccIdentification()
    {
        CardIccIdentification cardIccIdentification = new CardIccIdentification();
        offset = 0;

        cardIccIdentification.setClockStop(buffer[offset++]);
        // getExtendedSerialNumber continues from offset 1, which was set just above.
        cardIccIdentification.setCardExtendedSerialNumber(getExtendedSerialNumber());

        length = 8;
        cardIccIdentification.setCardApprovalNumber(new String(buffer, offset, length).trim());
        offset += length;

        // length is set to 5 before the personaliser byte is read, but it is used for the embedder
        // copy that follows.
        length = 5;
        cardIccIdentification.setCardPersonaliserID(buffer[offset++]);
        byte[] tempBuffer = new byte[5];
        System.arraycopy(buffer, offset, tempBuffer, 0, length);
        offset += length;

        length = 2;
        cardIccIdentification.setEmbedderIcAssemblerId(tempBuffer);
        tempBuffer = new byte[2];
        System.arraycopy(buffer, offset, tempBuffer, 0, length);
        cardIccIdentification.setIcIdentifier(tempBuffer);

        return cardIccIdentification;
    }

    /**
     * Consumes 8 bytes from the caller's offset: a 4-byte serial, two BCD bytes (month, then
     * year), a type byte and a manufacturer byte.
     */
    private ExtendedSerialNumber getExtendedSerialNumber()
    {
        ExtendedSerialNumber extendedSerialNumber = new ExtendedSerialNumber();

        extendedSerialNumber.setSerialNumber(getNumber(4));

        int month_1 = (buffer[offset] & 0xf0) >> 4;
        int month_2 = buffer[offset++] & 0x0f;
        int year_1 = (buffer[offset] & 0xf0) >> 4;
        int year_2 = buffer[offset++] & 0x0f;
        // For example, bytes 0x03 0x15 give "03 2015"; the year is always prefixed with "20".
        extendedSerialNumber.setMonthYear("" + month_1 + "" + month_2 + " 20" + year_1 + "" + year_2);

        length = 1;
        extendedSerialNumber.setTypeOCTET(new String(buffer, offset, length));
        offset += length;

        extendedSerialNumber.setManufacturerCode(GeneralHelper.getManufacturer(buffer[offset++]));

        return extendedSerialNumber;
    }
    
    /**
     * Consumes 36 bytes: a code-page byte, corrected by getCorrectCodePage, and 35 bytes decoded
     * as ISO-8859-n with that number. It throws UnsupportedEncodingException if the JVM has no
     * charset by that name.
     */
    private Name getName() throws UnsupportedEncodingException {
        Name name = new Name();
        
        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        name.setCodePage(codePage);
        
        length = 35;
        // Trimming removes the padding around the fixed 35-byte field.
        name.setName(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;
        
        return name;
    }

    /**
     * Consumes 14 bytes: a code-page byte and 13 characters decoded as ISO-8859-n, trimmed.
     */
    private VehicleRegistrationNumber getVehicleRegistrationNumber() throws UnsupportedEncodingException
    {
        VehicleRegistrationNumber vehicleRegistrationNumber = new VehicleRegistrationNumber();
        
        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        vehicleRegistrationNumber.setCodePage(codePage);
        
        length = 13;
        vehicleRegistrationNumber.setVehicleRegNumber(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;
        
        return vehicleRegistrationNumber;
    }

    /**
     * Consumes 18 bytes: a card type byte, a member-state byte and 16 bytes of card number. Their
     * layout depends on whether getCardType returns exactly "Driver Card".
     */
    private FullCardNumber getFullCardNumber()
    {
        FullCardNumber fullCardNumber = new FullCardNumber();

        fullCardNumber.set_cardType((short) (buffer[offset] & 0xff));
        fullCardNumber.setCardType(GeneralHelper.getCardType(buffer[offset++]));

        fullCardNumber.set_cardIssuingMemberState((short) (buffer[offset] & 0xff));
        fullCardNumber.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));

        if (fullCardNumber.getCardType().equals("Driver Card"))
        {
            // Driver layout: 14 identification characters, then a replacement index and a renewal
            // index.
            length = 14;
            fullCardNumber.getCardNumber().setDriverIdentification(new String(buffer, offset, length));
            offset += length;
            fullCardNumber.getCardNumber().setCardReplacementIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        }
        else
        {
            // Any other type: 13 owner characters, then consecutive, replacement and renewal index
            // bytes.
            length = 13;
            fullCardNumber.getCardNumber().setOwnerIdentification(new String(buffer, offset, length));
            offset += length;
            fullCardNumber.getCardNumber().setCardConsecutiveIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardReplacementIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        }

        return fullCardNumber;
    }

    /*
     'case 2' : Integer (2 bytes)
     'case 3' : Odometer (3 bytes)
     'case 4' : Date (4 bytes)
    */
    private long getNumber(int nr)
    {
        // Reads nr bytes at offset, advances offset by nr and converts them with the matching
        // GeneralHelper method.
        switch (nr)
        {
            case 2:
                byte[] tempBuffer = new byte[2];
                System.arraycopy(buffer, offset, tempBuffer, 0, 2);
                offset += 2;
                return GeneralHelper.byteArrayToInt(tempBuffer, 2);
            case 3:
                byte[] odoBuffer = new byte[3];
                System.arraycopy(buffer, offset, odoBuffer, 0, 3);
                offset += 3;
                // Three bytes are converted with byteArrayToInt using width 3.
                return GeneralHelper.byteArrayToInt(odoBuffer, 3);
            case 4:
                byte[] timeBuffer = new byte[4];
                System.arraycopy(buffer, offset, timeBuffer, 0, 4);
                offset += 4;
                // Four-byte values go through byteArrayToLong, so they are returned as a long.
                return GeneralHelper.byteArrayToLong(timeBuffer);
        }
        // Any width other than 2, 3 or 4 returns 0 and leaves offset unchanged.
        return 0;
    }
}
