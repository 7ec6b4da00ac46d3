/*
 * Reads a card download file made of consecutive blocks and turns it into a WorkshopCard model.
 * Each block carries a two-byte file ID, a one-byte type and a two-byte size, then that many
 * content bytes. parseFile picks a reader method by file ID, and that method decodes the block
 * through the shared buffer and offset fields. Helpers such as getNumber, getName and
 * getVehicleRegistrationNumber read one field each and move the offset past it. After the whole
 * file is read, the collected certificates and signature blocks are passed to RSA, and the result
 * is stored as the card's signed flag.
 */
package ro.norsazo.control;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import ro.norsazo.helper.GeneralHelper;
import ro.norsazo.helper.RSA;
import ro.norsazo.model.Address;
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
import ro.norsazo.model.card.CardEventData;
import ro.norsazo.model.card.CardEventRecord;
import ro.norsazo.model.card.CardFaultData;
import ro.norsazo.model.card.CardFaultRecord;
import ro.norsazo.model.card.CardIccIdentification;
import ro.norsazo.model.card.CardIdentification;
import ro.norsazo.model.card.CardPlaceDailyWorkPeriod;
import ro.norsazo.model.card.CardVehicleRecord;
import ro.norsazo.model.card.CardVehiclesUsed;
import ro.norsazo.model.card.WorkshopCard;
import ro.norsazo.model.card.WorkshopCardCalibrationData;
import ro.norsazo.model.card.WorkshopCardCalibrationRecord;
import ro.norsazo.model.card.WorkshopCardHolderIdentification;

/**
 * Not safe to share between threads, because every reader works on the same instance fields.
 */
public class ParseWorkshopCard {
    /**
     * Stream for the file being parsed; it is opened in parseFile and closed there once the last
     * block has been read.
     */
    private FileInputStream in;
    /**
     * Content of the current block only; parseFile gives it a new array for every block, and all
     * reader methods index into it.
     */
    private byte[] buffer;
    /**
     * Read cursor into buffer that all readers share; top-level readers reset it to 0, and nested
     * helpers continue from wherever the caller left it.
     */
    private int offset;
    /**
     * Scratch width of the fixed-size field being read; getCardDriverActivity also uses it to hold
     * the current record length.
     */
    private int length;

    /**
     * Throws IOException if the file can't be opened or read, and GeneralSecurityException from
     * the RSA checks. A block whose file ID matches no branch is still read in full, so the stream
     * stays aligned, but it is otherwise ignored.
     */
    public WorkshopCard parseFile(String path) throws IOException, GeneralSecurityException {
        WorkshopCard workshopCard = new WorkshopCard();
        // Signatures pair with datas by index, so the two lists always grow together.
        ArrayList<byte[]> signatures = new ArrayList<>();
        // Each entry is the content of the data block that came just before the matching signature
        // block.
        ArrayList<byte[]> datas = new ArrayList<>();
        // Stays true only if the certificate check passes and no signature check fails.
        boolean signOk = true;
        // Content of the most recent data block; a signature block is paired with whatever this
        // holds at that moment, so a signature must follow its own data block.
        byte[] data = null;

        // Replaced by the content of the block with ID C1 08; if that block is missing, this empty
        // array of the same size is what gets checked.
        byte[] memberStateCert = new byte[194];
        byte[] cardCert = new byte[194];
        // Reused for every block header; the loop condition at the bottom reads the next ID into
        // it.
        byte[] fileID = new byte[2];
        byte[] type = new byte[1];
        byte[] size = new byte[2];

        in = new FileInputStream(path);

        // Reads the first file ID before the loop, because the do-while expects an ID to be
        // present when it starts.
        in.read(fileID);
        // If the file starts with the pair 0x76 0x06, that pair is skipped and the next two bytes
        // are read as the first real file ID.
        if(fileID[0] == 0x76 && fileID[1] == 0x06)
            in.read(fileID);

        // each block: file ID (2 bytes), type (0 = data, otherwise signature), size (2 bytes), content
        do{
            // A type of 0x00 marks a data block; any other value marks a signature over the
            // previous data block.
            in.read(type);
            in.read(size);

            // Block size decoded from two bytes; for example, the bytes 0x00 0x19 give a 25-byte
            // buffer.
            int bufferSize = GeneralHelper.byteArrayToInt(size, 2);
            // Always a new array, so any earlier block array stored in the model is never
            // overwritten.
            buffer = new byte[bufferSize];

            // The content must be read before the reader method is called, because every reader
            // works on buffer.
            in.read(buffer);

            // In each branch below, the parsed object goes into the model first, and then a copy
            // of the raw bytes is kept in data for later signature checking.
            if(fileID[0] == 0x00 && fileID[1] == 0x02){
                if(type[0] == 0x00){
                    workshopCard.getCommonCard().setCardIccIdentification(getCardIccIdentification());
                    // A copy is kept so the signature check later runs on exactly these bytes,
                    // whatever happens to buffer afterwards.
                    data = buffer.clone();
                } else {
                    // Pairs this signature with the data block read just before it.
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x00 && fileID[1] == 0x05){
                if(type[0] == 0x00){
                    workshopCard.getCommonCard().setCardChipIdentification(getCardChipIdentification());
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x01){
                if(type[0] == 0x00){
                    workshopCard.setApplicationIdentification(getApplicationIdentification());
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if((fileID[0] & 0xFF) == 0xC1 && fileID[1] == 0x00){
                if(type[0] == 0x00){
                    // Kept as the card certificate for rsa.checkCertificates after the loop.
                    cardCert = buffer.clone();
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if((fileID[0] & 0xFF) == 0xC1 && fileID[1] == 0x08){
                if(type[0] == 0x00){
                    // Kept as the member-state certificate and checked together with cardCert once
                    // the whole file is read.
                    memberStateCert = buffer.clone();
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x20){
                if(type[0] == 0x00){
                    // Both readers use the same block: getCardIdentification resets offset to 0,
                    // and getWorkshopCardHolderIdentification then continues from the offset it
                    // leaves, so this order must be kept.
                    workshopCard.getIdentification().setCardIdentification(getCardIdentification());
                    workshopCard.getIdentification().setWorkshopCardHolderIdentification(getWorkshopCardHolderIdentification());
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x09){
                if(type[0] == 0x00){
                    // Reads the first two bytes of the block directly, without using or moving
                    // offset.
                    workshopCard.setNoOfCalibrationsSinceDownload((short) GeneralHelper.byteArrayToInt(buffer, 2));
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x0A){
                if(type[0] == 0x00){
                    workshopCard.setWorkshopCardCalibrationData(getWorkshopCardCalibrationData());
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x0B){
                if(type[0] == 0x00){
                    // Stores buffer itself rather than a copy; this still holds only this block's
                    // bytes, because buffer gets a new array for the next block.
                    workshopCard.setSensorInstallationSecData(buffer);
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x02){
                if(type[0] == 0x00){
                    // Passes the block size divided by 144 as the count.
                    workshopCard.setCardEventData(getCardEventData(bufferSize / 144));
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x03){
                if(type[0] == 0x00){
                    // Passes the block size divided by 48 as the count.
                    workshopCard.setCardFaultData(getCardFaultData(bufferSize / 48));
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x04){
                if(type[0] == 0x00){
                    // Passes the whole block size, which the activity reader uses as the end of
                    // its cyclic area.
                    workshopCard.setCardDriverActivity(getCardDriverActivity(bufferSize));
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x05){
                if(type[0] == 0x00){
                    // The block starts with a two-byte pointer, followed by 31-byte vehicle
                    // records; for example, a size of 126 gives (126 - 2) / 31 = 4 records.
                    workshopCard.setCardVehiclesUsed(getCardVehiclesUsed((bufferSize - 2) / 31));
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x06){
                if(type[0] == 0x00){
                    // The block starts with a one-byte pointer, followed by 10-byte place records;
                    // for example, a size of 61 gives (61 - 1) / 10 = 6 records.
                    workshopCard.setCardPlaceDailyWorkPeriod(getcardPlaceDailyWorkPeriod((bufferSize - 1) / 10));
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x07){
                if(type[0] == 0x00){
                    workshopCard.setCardCurrentUse(getCardCurrentUse());
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x08){
                if(type[0] == 0x00){
                    workshopCard.setCardControlActivityDataRecord(getCardControlActivityDataRecord());
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }else if(fileID[0] == 0x05 && fileID[1] == 0x22){
                if(type[0] == 0x00){
                    workshopCard.setSpecificConditionRecords(getSpecificConditionRecords());
                    data = buffer.clone();
                } else {
                    datas.add(data);
                    signatures.add(buffer.clone());
                }
            }

        }while(in.read(fileID) > 0);

        // Closed only after a normal read; an IOException thrown earlier leaves the stream open.
        in.close();

        RSA rsa = new RSA();

        // Signatures are checked only when the certificate check passes; otherwise the card is
        // marked unsigned straight away.
        if(rsa.checkCertificates(memberStateCert, cardCert)){
            for(int i = 0; i < signatures.size(); i++){
                // Checks each stored data block against its signature in file order, and the first
                // failure ends the loop. If there are no signature blocks, signOk stays true once
                // the certificates pass.
                if(!rsa.checkSignature(datas.get(i), signatures.get(i))) {
                    signOk = false;
                    break;
                }
            }
        } else
            signOk = false;

        workshopCard.setSigned(signOk);

        return workshopCard;
    }

    /**
     * Always reads two 5-byte records (4-byte time and 1-byte type) from the start of the buffer,
     * and keeps only those whose type is not zero.
     */
    private ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords(){
        ArrayList<VuSpecificConditionRecord> specificConditionRecords = new ArrayList<>();

        offset = 0;

        for(int i = 0; i < 2; i++){
            VuSpecificConditionRecord specificConditionRecord = new VuSpecificConditionRecord();

            // getNumber moves offset past the time, so the next line reads the type byte.
            specificConditionRecord.setEntryTime(getNumber(4));
            // The raw type is stored unsigned before the same byte is mapped to a name; only the
            // second read moves offset on.
            specificConditionRecord.set_specificConditionType((short) (buffer[offset] & 0xFF));
            specificConditionRecord.setSpecificConditionType(GeneralHelper.getConditionType(buffer[offset++]));

            // A zero type marks an unused slot, so that record is left out of the list.
            if(specificConditionRecord.get_specificConditionType() != 0)
                specificConditionRecords.add(specificConditionRecord);
        }

        return specificConditionRecords;
    }

    /**
     * Reads one fixed 46-byte record in this order: control type (1), time (4), full card number
     * (18), registration nation (1), registration number (14), download period begin (4) and end
     * (4).
     */
    private CardControlActivityDataRecord getCardControlActivityDataRecord() throws UnsupportedEncodingException {
        CardControlActivityDataRecord cardControlActivityDataRecord = new CardControlActivityDataRecord();

        offset = 0;

        cardControlActivityDataRecord.setControlType(buffer[offset++]);
        cardControlActivityDataRecord.setControlTime(getNumber(4));
        // Always takes 18 bytes, whichever card-type branch getFullCardNumber follows, so the
        // fields after it stay aligned.
        cardControlActivityDataRecord.setControlCardNumber(getFullCardNumber());
        // The nation byte is stored raw and then mapped to a country name; only the second read
        // moves offset on.
        cardControlActivityDataRecord.getControlVehicleRegistration().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
        cardControlActivityDataRecord.getControlVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        cardControlActivityDataRecord.getControlVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
        cardControlActivityDataRecord.setDownloadPeriodBeginTime(getNumber(4));
        cardControlActivityDataRecord.setDownloadPeriodEndTime(getNumber(4));

        return cardControlActivityDataRecord;
    }

    /**
     * Reads a 19-byte record: session open time (4), then the vehicle nation (1) and registration
     * number (14).
     */
    private CardCurrentUse getCardCurrentUse() throws UnsupportedEncodingException {
        CardCurrentUse cardCurrentUse = new CardCurrentUse();

        offset = 0;

        cardCurrentUse.setSessionOpenTime(getNumber(4));
        cardCurrentUse.getSessionOpenVehicle().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
        cardCurrentUse.getSessionOpenVehicle().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
        cardCurrentUse.getSessionOpenVehicle().setVehicleRegistrationNumber(getVehicleRegistrationNumber());

        return cardCurrentUse;
    }

    /**
     * nr is the number of 10-byte records after the one-byte newest-record pointer. Every slot is
     * returned, in storage order, including empty ones.
     */
    private CardPlaceDailyWorkPeriod getcardPlaceDailyWorkPeriod(int nr){
        CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod = new CardPlaceDailyWorkPeriod();

        offset = 0;

        // The pointer is stored as given and is not used to reorder the records.
        short pointer = (short) (buffer[offset++] & 0xFF);
        cardPlaceDailyWorkPeriod.setPlacePointerNewestRecord(pointer);

        ArrayList<PlaceRecord> placeRecords = new ArrayList<>();
        for(int i = 0; i < nr; i++){
            PlaceRecord placeRecord = new PlaceRecord();

            placeRecord.setEntryTime(getNumber(4));
            // The raw entry type is stored signed as it stands, while the country field is masked
            // to an unsigned value.
            placeRecord.set_entryTypeDailyWorkPeriod(buffer[offset]);
            placeRecord.setEntryTypeDailyWorkPeriod(GeneralHelper.getWorkPeriod(buffer[offset++]));
            placeRecord.set_dailyWorkPeriodCountry((short) (buffer[offset] & 0xFF));
            placeRecord.setDailyWorkPeriodCountry(GeneralHelper.getCountry(buffer[offset++]));
            placeRecord.set_dailyWorkPeriodRegion(buffer[offset]);
            // The region byte is also passed through getCountry, the same mapping used for the
            // country byte.
            placeRecord.setDailyWorkPeriodRegion(GeneralHelper.getCountry(buffer[offset++]));
            // The odometer takes three bytes, which brings each record to exactly 10 bytes: 4 + 1
            // + 1 + 1 + 3.
            placeRecord.setVehicleOdometerValue((int) getNumber(3));

            placeRecords.add(placeRecord);
        }

        cardPlaceDailyWorkPeriod.setPlaceRecords(placeRecords);

        return cardPlaceDailyWorkPeriod;
    }

    /**
     * Reads a two-byte newest-record pointer and then nr records of 31 bytes each, in storage
     * order, without skipping empty slots.
     */
    private CardVehiclesUsed getCardVehiclesUsed(int nr) throws UnsupportedEncodingException {
        CardVehiclesUsed cardVehiclesUsed = new CardVehiclesUsed();

        offset = 0;

        // The pointer is kept as given and is not used to rotate the list.
        int pointer = (int) getNumber(2);
        cardVehiclesUsed.setVehiclePointerNewestRecord(pointer);

        ArrayList<CardVehicleRecord> cardVehicleRecords = new ArrayList<>();

        for(int i = 0; i < nr; i++){
            CardVehicleRecord cardVehicleRecord = new CardVehicleRecord();

            // Record layout: odometer begin and end (3 each), first and last use (4 each),
            // registration (1 + 14) and a two-byte block counter.
            cardVehicleRecord.setVehicleOdometerBegin((int) getNumber(3));
            cardVehicleRecord.setVehicleOdometerEnd((int) getNumber(3));
            cardVehicleRecord.setVehicleFirstUse(getNumber(4));
            cardVehicleRecord.setVehicleLastUse(getNumber(4));
            cardVehicleRecord.getVehicleRegistrationIdentification().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardVehicleRecord.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            cardVehicleRecord.setVuDataBlockCounter((short) getNumber(2));

            cardVehicleRecords.add(cardVehicleRecord);
        }

        cardVehiclesUsed.setCardVehicleRecords(cardVehicleRecords);

        return cardVehiclesUsed;
    }

    /**
     * limit is the block size. The activity area runs from offset 4 to limit and is read as a
     * ring, starting at the oldest day and ending with the record that starts at the newest
     * pointer.
     */
    private CardDriverActivity getCardDriverActivity(int limit){
        CardDriverActivity cardDriverActivity = new CardDriverActivity();
        // Two-byte scratch array, reused for every two-byte field the byte-by-byte path puts
        // together.
        byte[] tempBuffer = new byte[2];
        int actual;

        offset = 0;

        // Both pointers are relative to the start of the ring, so each is shifted by 4 just below.
        int oldest = (int) getNumber(2);
        cardDriverActivity.setActivityPointerOldestDayRecord(oldest);
        int newest = (int) getNumber(2);
        cardDriverActivity.setActivityPointerNewesrRecord(newest);

        // records form a cyclic buffer after the two 2-byte pointers; reading wraps back to offset 4 at the limit
        oldest += 4;
        newest += 4;

        // If either pointer falls outside the ring, for example an oldest pointer of 200 in a
        // 150-byte block, only the two pointers are returned, with no daily records.
        if(oldest < 4 || newest < 4 || oldest >= limit || newest >= limit)
            return cardDriverActivity;

        // Reading starts at the oldest record.
        offset = oldest;

        // Running total of record lengths, used to stop once the records would add up to more than
        // the ring can hold.
        int consumed = 0;

        do{
            // Position where this record starts, moved to 4 if the previous record ended exactly
            // at limit; the loop ends after the record that starts at the newest pointer.
            actual = offset == limit ? 4 : offset;

            ActivityDailyRecord activityDailyRecord = new ActivityDailyRecord();

            // Every single-byte read in this loop first wraps offset from limit back to 4, so a
            // field may be split across the end of the ring.
            if(offset == limit)
                offset = 4;

            tempBuffer[0] = buffer[offset++];

            if(offset == limit)
                offset = 4;

            tempBuffer[1] = buffer[offset++];
            // The header's first two bytes hold the previous record's length, which is stored but
            // not used for navigation.
            activityDailyRecord.setActivityPreviousRecordLength(GeneralHelper.byteArrayToInt(tempBuffer, 2));

            if(offset == limit)
                offset = 4;
            tempBuffer[0] = buffer[offset++];
            if(offset == limit)
                offset = 4;
            tempBuffer[1] = buffer[offset++];
            // The record length includes its own four header bytes.
            length = GeneralHelper.byteArrayToInt(tempBuffer, 2);

            // Stops if the length is less than the 12-byte fixed part, or more than the unread
            // part of the ring. Because consumed only grows, the loop can't run forever on bad
            // pointers; for example, with limit 1004 and 900 bytes consumed, any length above 100
            // ends it.
            if(length < 12 || length > limit - 4 - consumed)
                break;
            consumed += length;

            activityDailyRecord.setActivityRecordLength(length);

            // length still counts the four header bytes already read, so this test leaves four
            // bytes to spare and the body surely ends before limit without wrapping.
            if(offset + length < limit){
                activityDailyRecord.setActivityRecordDate(getNumber(4));
                activityDailyRecord.setActivityDailyPresenceCounter((short) getNumber(2));
                activityDailyRecord.setActivityDayDistance((int) getNumber(2));

                // What remains are the two-byte activity change entries; for example, a length of
                // 20 gives 8 bytes, which is 4 entries.
                length -= 12;

                // Copies the entries straight from buffer without moving offset; the line after
                // the loop moves it past them.
                for(int i = offset; i < (length + offset); i += 2){
                    System.arraycopy(buffer, i, tempBuffer, 0, 2);
                    activityDailyRecord.getActivityChangeInfos().add(GeneralHelper.getVuActivityDailyRecord(tempBuffer));
                }

                offset += length;
            } else {
                // This path handles a record that may wrap, reading the same fields one byte at a
                // time with a wrap check before each byte. For example, with limit 100 and offset
                // 98, a four-byte date comes from bytes 98, 99, 4 and 5.
                byte[] timeBuffer = new byte[4];

                if(offset == limit)
                    offset = 4;
                timeBuffer[0] = buffer[offset++];
                if(offset == limit)
                    offset = 4;
                timeBuffer[1] = buffer[offset++];
                if(offset == limit)
                    offset = 4;
                timeBuffer[2] = buffer[offset++];
                if(offset == limit)
                    offset = 4;
                timeBuffer[3] = buffer[offset++];

                // The four collected bytes are decoded the same way getNumber(4) would decode
                // them.
                activityDailyRecord.setActivityRecordDate(GeneralHelper.byteArrayToLong(timeBuffer));

                if(offset == limit)
                    offset = 4;
                tempBuffer[0] = buffer[offset++];
                if(offset == limit)
                    offset = 4;
                tempBuffer[1] = buffer[offset++];
                activityDailyRecord.setActivityDailyPresenceCounter((short) GeneralHelper.byteArrayToInt(tempBuffer, 2));

                if(offset == limit)
                    offset = 4;
                tempBuffer[0] = buffer[offset++];
                if(offset == limit)
                    offset = 4;
                tempBuffer[1] = buffer[offset++];
                activityDailyRecord.setActivityDayDistance(GeneralHelper.byteArrayToInt(tempBuffer, 2));

                // Takes off the 12 fixed bytes, leaving the number of bytes in the change entries.
                length -= 12;

                // i counts bytes, not entries, so length / 2 entries are read.
                for(int i = 0; i < length; i += 2){
                    if(offset == limit)
                        offset = 4;
                    tempBuffer[0] = buffer[offset++];
                    if(offset == limit)
                        offset = 4;
                    tempBuffer[1] = buffer[offset++];

                    activityDailyRecord.getActivityChangeInfos().add(GeneralHelper.getVuActivityDailyRecord(tempBuffer));
                }
            }

            // The record is added before the loop condition is checked, so the record at the
            // newest pointer is included.
            cardDriverActivity.getActivityDailyRecords().add(activityDailyRecord);
        }while(actual != newest);

        return cardDriverActivity;
    }

    /**
     * Always reads 12 records of 24 bytes from the start of the block, and keeps only those whose
     * fault type is not zero.
     */
    private CardFaultData getCardFaultData(int nr) throws UnsupportedEncodingException {
        CardFaultData cardFaultData = new CardFaultData();

        offset = 0;

        ArrayList<CardFaultRecord> cardFaultRecords = new ArrayList<>();

        // Each record takes 24 bytes: type (1), begin and end times (4 each), and registration
        // nation and number (1 + 14).
        for(int i = 0; i < 12; i++){
            CardFaultRecord cardFaultRecord = new CardFaultRecord();

            // Masked so that type bytes of 0x80 and above come out as positive values.
            cardFaultRecord.setFaultType((short) (buffer[offset++] & 0xFF));
            cardFaultRecord.setFaultBeginTime(getNumber(4));
            cardFaultRecord.setFaultEndTime(getNumber(4));
            cardFaultRecord.getFaultVehicleRegistration().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
            cardFaultRecord.getFaultVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardFaultRecord.getFaultVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());

            // Slots whose type is zero are treated as empty and dropped.
            if(cardFaultRecord.getFaultType() != 0)
                cardFaultRecords.add(cardFaultRecord);
        }

        cardFaultData.setCardFaultRecords(cardFaultRecords);

        return cardFaultData;
    }

    /**
     * Always reads 18 records of 24 bytes from the start of the block, with the same layout as
     * fault records, and keeps only those whose event type is not zero.
     */
    private CardEventData getCardEventData(int nr) throws UnsupportedEncodingException {
        CardEventData cardEventData = new CardEventData();

        offset = 0;

        ArrayList<CardEventRecord> cardEventRecords = new ArrayList<>();

        // 18 records of 24 bytes make 432 bytes; a shorter block would run out of bytes partway
        // through.
        for(int i = 0; i < 18; i++){
            CardEventRecord cardEventRecord = new CardEventRecord();

            cardEventRecord.setEventType((short) (buffer[offset++] & 0xFF));
            cardEventRecord.setEventBeginTime(getNumber(4));
            cardEventRecord.setEventEndTime(getNumber(4));
            cardEventRecord.getEventVehicleRegistartion().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
            cardEventRecord.getEventVehicleRegistartion().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            cardEventRecord.getEventVehicleRegistartion().setVehicleRegistrationNumber(getVehicleRegistrationNumber());

            // Empty slots, marked by a zero type, are not included in the result.
            if(cardEventRecord.getEventType() != 0)
                cardEventRecords.add(cardEventRecord);
        }

        cardEventData.setCardEventRecords(cardEventRecords);

        return cardEventData;
    }

    /**
     * Reads a 3-byte header (a two-byte total count and a one-byte newest-record pointer), then
     * fixed 105-byte calibration records from offset 3, in storage order.
     */
    private WorkshopCardCalibrationData getWorkshopCardCalibrationData() throws UnsupportedEncodingException {
        WorkshopCardCalibrationData workshopCardCalibrationData = new WorkshopCardCalibrationData();

        offset = 0;

        // The total is read first because it caps the number of records read below.
        workshopCardCalibrationData.setCalibrationTotalNumber((int) getNumber(2));

        // The pointer is stored but not used to reorder the records.
        short nr = (short) (buffer[offset++] & 0xFF);
        workshopCardCalibrationData.setCalibrationPointerNewestRecord(nr);

        ArrayList<WorkshopCardCalibrationRecord> workshopCardCalibrationRecords = new ArrayList<>();

        // the records held: all calibrations made, at most as many as the 105-byte records that the file holds
        int count = Math.min(workshopCardCalibrationData.getCalibrationTotalNumber(), (buffer.length - 3) / 105);
        // For example, with a total of 5 and a 318-byte block, (318 - 3) / 105 = 3, so only three
        // records are read.
        for(int i = 0; i < count; i++){
            WorkshopCardCalibrationRecord workshopCardCalibrationRecord = new WorkshopCardCalibrationRecord();

            // The purpose byte is stored both raw and as the name given by getCalibrationPurpose;
            // only the second read moves offset on.
            workshopCardCalibrationRecord.set_calibrationPurpose(buffer[offset]);
            workshopCardCalibrationRecord.setCalibrationPurpose(GeneralHelper.getCalibrationPurpose(buffer[offset++]));

            length = 17;
            // The 17-byte identification number uses the platform default charset and is not
            // trimmed, unlike the tyre size and part number below.
            workshopCardCalibrationRecord.setVehicleIdentificationNumber(new String(buffer, offset, length));
            offset += length;
            workshopCardCalibrationRecord.getVehicleRegistration().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
            workshopCardCalibrationRecord.getVehicleRegistration().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
            workshopCardCalibrationRecord.getVehicleRegistration().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
            workshopCardCalibrationRecord.getVehicleRegistration().setwVehicleCharacteristicConstant((int) getNumber(2));
            workshopCardCalibrationRecord.getVehicleRegistration().setkConstantOfRecordingEquipment((int) getNumber(2));
            workshopCardCalibrationRecord.getVehicleRegistration().setlTyreCircumference((int) getNumber(2));
            length = 15;
            // The tyre size is trimmed, so padding at either end is removed.
            workshopCardCalibrationRecord.getVehicleRegistration().setTyreSize(new String(buffer, offset, length).trim());
            offset += length;
            workshopCardCalibrationRecord.getVehicleRegistration().setAuthorizedSpeed(buffer[offset++]);
            workshopCardCalibrationRecord.getVehicleRegistration().setOldOdometerValue((int) getNumber(3));
            workshopCardCalibrationRecord.getVehicleRegistration().setNewOdometerValue((int) getNumber(3));
            workshopCardCalibrationRecord.getVehicleRegistration().setOldTimeValue(getNumber(4));
            workshopCardCalibrationRecord.getVehicleRegistration().setNewTimeValue(getNumber(4));
            workshopCardCalibrationRecord.getVehicleRegistration().setNextCalibrationDate(getNumber(4));

            // The remaining 16 + 8 + 8 bytes hold the part number and two extended serial numbers,
            // which brings each record to 105 bytes.
            length = 16;
            workshopCardCalibrationRecord.setVuPartNumber(new String(buffer, offset, length).trim());
            offset += length;
            // Each getExtendedSerialNumber call takes 8 bytes, so the sensor serial number comes
            // right after the VU serial number.
            workshopCardCalibrationRecord.setVuSerialNumber(getExtendedSerialNumber());
            workshopCardCalibrationRecord.setSensorSerialNumber(getExtendedSerialNumber());

            workshopCardCalibrationRecords.add(workshopCardCalibrationRecord);
        }

        workshopCardCalibrationData.setWorkshopCardCalibrationRecords(workshopCardCalibrationRecords);

        return workshopCardCalibrationData;
    }

    // continues reading where getCardIdentification stopped
    private WorkshopCardHolderIdentification getWorkshopCardHolderIdentification() throws UnsupportedEncodingException {
        // Does not reset offset, so it has to run right after getCardIdentification on the same
        // block.
        WorkshopCardHolderIdentification workshopCardHolderIdentification = new WorkshopCardHolderIdentification();

        // Four 36-byte text fields follow each other: workshop name, address, holder surname and
        // holder first names.
        workshopCardHolderIdentification.setWorkshopName(getName());
        workshopCardHolderIdentification.setWorkshopAddress(getAddress());
        workshopCardHolderIdentification.getCardHolderName().setHolderSurname(getName());
        workshopCardHolderIdentification.getCardHolderName().setHolderFirstNames(getName());
        // The two-byte language code is read without moving offset, as it is the last field read
        // from this block.
        length = 2;
        workshopCardHolderIdentification.setCardHolderPreferredLanguage(new String(buffer, offset, length));

        return workshopCardHolderIdentification;
    }

    /**
     * Reads from offset 0 and leaves offset at 65, just past the expiry date, where
     * getWorkshopCardHolderIdentification continues.
     */
    private CardIdentification getCardIdentification() throws UnsupportedEncodingException {
        CardIdentification cardIdentification = new CardIdentification();

        offset = 0;
        // Width of the card number that follows the one-byte issuing state.
        length = 14;

        // Unlike the other nation fields, this one is not masked with 0xFF, so the stored value
        // keeps the byte's sign.
        cardIdentification.set_cardIssuingMemberState((short) buffer[offset]);
        cardIdentification.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));
        cardIdentification.getCardNumber().setDriverIdentification(new String(buffer, offset, length));
        offset += length;
        cardIdentification.getCardNumber().setCardReplacementIndex(buffer[offset++]);
        cardIdentification.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        // The authority name takes 36 bytes: a code page byte and 35 characters.
        cardIdentification.setCardIssuingAuthorityName(getName());
        // Issue date, validity begin and expiry date take four bytes each and follow each other.
        cardIdentification.setCardIssueDate(getNumber(4));
        cardIdentification.setCardValidityBegin(getNumber(4));
        cardIdentification.setCardExpiryDate(getNumber(4));

        return cardIdentification;
    }

    /**
     * Decodes 11 bytes at the start of the block; the last byte is read without moving offset,
     * since nothing follows it.
     */
    private ApplicationIdentification getApplicationIdentification(){
        ApplicationIdentification applicationIdentification = new ApplicationIdentification();

        offset = 0;

        // Layout: card type (1), structure version (2), events and faults per type (1 each),
        // activity length (2), vehicle records (2), place records (1) and calibration records (1).
        applicationIdentification.setTypeOfTachographCardId(buffer[offset++]);
        applicationIdentification.setCardStructureVersion((int) getNumber(2));
        applicationIdentification.setNoOfEventsPerType((short) (buffer[offset++] & 0xFF));
        applicationIdentification.setNoOfFaultsPerType((short) (buffer[offset++] & 0xFF));
        applicationIdentification.setActivityStructureLength((int) getNumber(2));
        applicationIdentification.setNoOfCardVehicleRecords((int) getNumber(2));
        applicationIdentification.setNoOfCardPlaceRecords((short) (buffer[offset++] & 0xFF));
        // A one-byte field masked to an unsigned value from 0 to 255.
        applicationIdentification.setNoOfCalibrationRecords((short) (buffer[offset] & 0xFF));

        return applicationIdentification;
    }

    /**
     * Copies two 4-byte fields from the start of the block into new arrays, so the model does not
     * share memory with buffer.
     */
    private CardChipIdentification getCardChipIdentification(){
        CardChipIdentification cardChipIdentification = new CardChipIdentification();

        byte[] tmp1 = new byte[4];
        byte[] tmp2 = new byte[4];

        offset = 0;
        length = 4;

        // Bytes 0 to 3 are the serial number.
        System.arraycopy(buffer, offset, tmp1, 0, length);
        offset += length;
        cardChipIdentification.setIcSerialNumber(tmp1);

        // Bytes 4 to 7 are the manufacturing references.
        System.arraycopy(buffer, offset, tmp2, 0, length);
        cardChipIdentification.setIcManufacturingReferences(tmp2);

        return cardChipIdentification;
    }

    /**
     * Reads 25 bytes from the start of the block: clock stop (1), extended serial number (8),
     * approval number (8), personaliser (1), embedder ID (5) and IC identifier (2).
     */
    private CardIccIdentification getCardIccIdentification(){
        CardIccIdentification cardIccIdentification = new CardIccIdentification();

        offset = 0;

        // The clock stop byte is stored as it is.
        cardIccIdentification.setClockStop(buffer[offset++]);
        // The nested reader moves offset from 1 to 9.
        cardIccIdentification.setCardExtendedSerialNumber(getExtendedSerialNumber());
        length = 8;
        // The approval number is decoded with the platform default charset and trimmed.
        cardIccIdentification.setCardApprovalNumber(new String(buffer, offset, length).trim());
        offset += length;
        length = 5;
        // length is set to 5 for the embedder copy below, but the personaliser byte in between is
        // read on its own.
        cardIccIdentification.setCardPersonaliserID(buffer[offset++]);
        // Five-byte copy so the model does not share bytes with buffer.
        byte[] tempBuffer = new byte[5];
        System.arraycopy(buffer, offset, tempBuffer, 0, length);
        offset += length;
        length = 2;
        // The last two bytes are copied without moving offset, as nothing is read after them.
        cardIccIdentification.setEmbedderIcAssemblerId(tempBuffer);
        tempBuffer = new byte[2];
        System.arraycopy(buffer, offset, tempBuffer, 0, length);
        cardIccIdentification.setIcIdentifier(tempBuffer);

        return cardIccIdentification;
    }

    /**
     * Reads 8 bytes from the current offset: a four-byte serial number, a month byte, a year byte,
     * a type byte and a manufacturer byte.
     */
    private ExtendedSerialNumber getExtendedSerialNumber(){
        ExtendedSerialNumber extendedSerialNumber = new ExtendedSerialNumber();

        // The serial number is decoded with getNumber(4), which moves offset past it.
        extendedSerialNumber.setSerialNumber(getNumber(4));

        // month and year are BCD encoded
        int month_1 = (buffer[offset] & 0xF0) >> 4;
        int month_2 = buffer[offset++] & 0x0F;
        int year_1 = (buffer[offset] & 0xF0) >> 4;
        int year_2 = buffer[offset++] & 0x0F;
        // Each nibble becomes one decimal digit. For example, a month byte of 0x05 gives "05", and
        // "20" is put in front of the two year digits.
        extendedSerialNumber.setMonthYear("" + month_1 + month_2 + " 20" + year_1 + year_2);
        length = 1;
        // The type byte is kept as a one-character string in the platform default charset.
        extendedSerialNumber.setTypeOCTET(new String(buffer, offset, length));
        offset += length;
        // The last byte is mapped to a manufacturer name by GeneralHelper.getManufacturer.
        extendedSerialNumber.setManufacturerCode(GeneralHelper.getManufacturer(buffer[offset++]));

        return extendedSerialNumber;
    }

    /**
     * Reads 36 bytes: a code page byte, mapped by getCorrectCodePage, and then 35 characters.
     */
    private Name getName() throws UnsupportedEncodingException {
        Name name = new Name();

        // The code page byte comes before the text and chooses how the text bytes are decoded.
        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        name.setCodePage(codePage);
        length = 35;
        // The charset name is built from the code page number, so a number the runtime doesn't
        // support as an ISO-8859 charset throws UnsupportedEncodingException. Trimming removes
        // padding.
        name.setName(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;

        return name;
    }

    /**
     * Same 36-byte layout and decoding as getName.
     */
    private Address getAddress() throws UnsupportedEncodingException {
        Address address = new Address();

        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        address.setCodePage(codePage);
        length = 35;
        address.setAddress(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;

        return address;
    }

    /**
     * Reads 14 bytes: a code page byte and 13 characters. Every vehicle registration in this class
     * ends with this read after its one-byte nation field.
     */
    private VehicleRegistrationNumber getVehicleRegistrationNumber() throws UnsupportedEncodingException {
        VehicleRegistrationNumber vehicleRegistrationNumber = new VehicleRegistrationNumber();

        byte codePage = buffer[offset++];
        codePage = GeneralHelper.getCorrectCodePage(codePage);
        vehicleRegistrationNumber.setCodePage(codePage);
        // Thirteen characters, decoded with the chosen ISO-8859 code page and trimmed.
        length = 13;
        vehicleRegistrationNumber.setVehicleRegNumber(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
        offset += length;

        return vehicleRegistrationNumber;
    }

    /**
     * Reads a card type byte and an issuing state byte, then a card number. Both branches below
     * take 16 bytes, so the call always moves offset 18 bytes on.
     */
    private FullCardNumber getFullCardNumber(){
        FullCardNumber fullCardNumber = new FullCardNumber();

        // Each byte is stored both as its unsigned value and as the name it maps to.
        fullCardNumber.set_cardType((short)(buffer[offset] & 0xFF));
        fullCardNumber.setCardType(GeneralHelper.getCardType(buffer[offset++]));
        fullCardNumber.set_cardIssuingMemberState((short) (buffer[offset] & 0xFF));
        fullCardNumber.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));

        // The branch depends on the exact name that GeneralHelper.getCardType returns for the type
        // byte.
        if(fullCardNumber.getCardType().equals("Driver Card")){
            length = 14;
            fullCardNumber.getCardNumber().setDriverIdentification(new String(buffer, offset, length));
            offset += length;

            fullCardNumber.getCardNumber().setCardReplacementIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        } else{
            // Any other card type is read as a 13-byte owner identification followed by
            // consecutive, replacement and renewal index bytes.
            length = 13;
            fullCardNumber.getCardNumber().setOwnerIdentification(new String(buffer, offset, length));
            offset += length;

            fullCardNumber.getCardNumber().setCardConsecutiveIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardReplacementIndex(buffer[offset++]);
            fullCardNumber.getCardNumber().setCardRenewalIndex(buffer[offset++]);
        }

        return fullCardNumber;
    }

    // reads an unsigned big-endian value of nr bytes at the current offset
    private long getNumber(int nr){
        // A width of 2 or 3 is decoded by byteArrayToInt, and a width of 4 by byteArrayToLong.
        switch(nr){
            case 2:{
                byte[] tempBuffer = new byte[2];
                System.arraycopy(buffer, offset, tempBuffer, 0, 2);
                offset += 2;

                return GeneralHelper.byteArrayToInt(tempBuffer, 2);
            }

            case 3: {
                byte[] odoBuffer = new byte[3];
                System.arraycopy(buffer, offset, odoBuffer, 0, 3);
                offset += 3;

                return GeneralHelper.byteArrayToInt(odoBuffer, 3);
            }

            case 4: {
                byte[] timeBuffer = new byte[4];
                System.arraycopy(buffer, offset, timeBuffer, 0, 4);
                offset += 4;

                return GeneralHelper.byteArrayToLong(timeBuffer);
            }

            // Any other width returns 0 and leaves offset unchanged, so the caller's following
            // fields are read from the same position.
            default:
                return 0;
        }
    }
}
