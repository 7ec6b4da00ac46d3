/*
 * Parses a vehicle-unit download file into a TachoDownload model and checks its RSA signatures.
 * parseFile reads two-byte section tags from one shared stream. It hands each tagged section to a
 * parser that reads fixed-size chunks into the shared buffer. Small field readers such as getName
 * and getNumber then decode those chunks by advancing the shared offset. After its records, each
 * parser reads a 128-byte signature, reopens the file at toSkip to read the section's raw bytes
 * again, and verifies them with the RSA instance that getOverview builds from two certificates;
 * the overview section must therefore come before any other tagged section. All cursor state lives
 * in fields, so one instance must not parse two files at once.
 */
package ro.norsazo.control;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import ro.norsazo.helper.GeneralHelper;
import ro.norsazo.helper.RSA;
import ro.norsazo.model.ActivityChangeInfo;
import ro.norsazo.model.Address;
import ro.norsazo.model.ExtendedSerialNumber;
import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.Name;
import ro.norsazo.model.TachoDownload;
import ro.norsazo.model.VehicleRegistrationIdentification;
import ro.norsazo.model.VehicleRegistrationNumber;
import ro.norsazo.model.activity.Activity;
import ro.norsazo.model.activity.VuCardIWRecord;
import ro.norsazo.model.activity.VuPlaceDailyWorkPeriodRecord;
import ro.norsazo.model.activity.VuSpecificConditionRecord;
import ro.norsazo.model.detailedspeed.VuDetailedSpeedBlock;
import ro.norsazo.model.detailedspeed.VuDetailedSpeedData;
import ro.norsazo.model.eventsfaults.EventsFaults;
import ro.norsazo.model.eventsfaults.VuEventRecord;
import ro.norsazo.model.eventsfaults.VuFaultRecord;
import ro.norsazo.model.eventsfaults.VuOverSpeedingEventRecord;
import ro.norsazo.model.eventsfaults.VuTimeAdjusmentRecord;
import ro.norsazo.model.overview.Overview;
import ro.norsazo.model.overview.VuCompanyLocksRecord;
import ro.norsazo.model.overview.VuControlActivityRecord;
import ro.norsazo.model.techicaldata.TechnicalData;
import ro.norsazo.model.techicaldata.VuCalibrationRecord;

public class ParseTachoDownload {

	/**
	 * Current chunk read from the stream. Field readers index into it at offset and take their
	 * width from length, so each reader assumes the caller has just filled buffer and set offset
	 * to the chunk position it wants decoded.
	 */
	private byte[] buffer;
	private int offset, length;

	/**
	 * Absolute file position where the next section's signed data starts. It grows by 2 per tag,
	 * by 388 for the overview certificates, and by each section's data size plus its 128-byte
	 * signature, so it must stay in step with every byte read from in.
	 */
	private int toSkip;
	/**
	 * Opened by parseFile and read in sequence by all section parsers; each parser leaves it
	 * positioned on the next tag.
	 */
	private FileInputStream in;
	/**
	 * Created only in getOverview; the other parsers call checkSignature on it, so their tags must
	 * follow the overview tag or the call meets a null reference.
	 */
	private RSA rsa;
	
	/**
	 * Reset to true per parse and cleared by any failed certificate or signature check; nothing
	 * sets it back to true within a parse.
	 */
	private boolean signOk;

	/**
	 * Sections are filled in the order their tags appear; a later tag of the same kind replaces
	 * the earlier section, except activities, which collect one Activity per 0x76 0x02 tag.
	 * Activities and the signed flag are set only when the stream is exhausted or the stopping tag
	 * is 0x76 0x06; otherwise the remaining byte count is printed and neither setter is called.
	 */
	public TachoDownload parseFile(String path) throws IOException, GeneralSecurityException {

		TachoDownload tachoDownload = new TachoDownload();
		ArrayList<Activity> activities = new ArrayList<Activity>();
		// Per-parse state is reset here because the instance keeps its fields between calls.
		signOk = true;
		toSkip = 0;
		// Stays false unless an overview section was parsed, so a download without one is never
		// reported as signed.
		boolean certificatesChecked = false;
		byte sid_trep[] = new byte[2];
		
		in = new FileInputStream(path);
		// A read returning -1 at end of file ends the loop. The two tag bytes are counted into
		// toSkip before dispatch because each section's signed data starts after its tag.
		while (in.read(sid_trep) > 0) {
			toSkip += 2;
			if (sid_trep[0] == (byte) 0x76 && sid_trep[1] == (byte) 0x01) {
				tachoDownload.setOverview(getOverview(path));
				certificatesChecked = true;
			} else if (sid_trep[0] == (byte) 0x76 && sid_trep[1] == (byte) 0x02) {
				activities.add(getActivities(path));
			} else if (sid_trep[0] == (byte) 0x76 && sid_trep[1] == (byte) 0x03) {
				tachoDownload.setEventsFaults(getEventsFaults(path));
			} else if (sid_trep[0] == (byte) 0x76 && sid_trep[1] == (byte) 0x04) {
				tachoDownload.setDetailedSpeed(getDetailedSpeed(path));
			} else if (sid_trep[0] == (byte) 0x76 && sid_trep[1] == (byte) 0x05) {
				tachoDownload.setTechnicalData(getTechnicalData(path));
			} else {
				// Any other tag, including 0x76 0x06, stops parsing; the check below decides
				// whether this stop is accepted.
				break;
			}
		}
		
		// available() counts the bytes left after the last tag read; a file ending right after the
		// last signature gives 0, and the result is completed.
		if (in.available() == 0 || (sid_trep[0] == (byte) 0x76 && sid_trep[1] == (byte) 0x06)) {
			tachoDownload.setActivities(activities);
			tachoDownload.setSigned(signOk && certificatesChecked);
		}
		else {
			System.out.println("Bytes left: " + in.available());
		}
		
		in.close();
		return tachoDownload;
	}

	/**
	 * Reads a fixed 137-byte header, then one 167-byte chunk per calibration record, counting
	 * every byte in dataSize so the signature check covers exactly what was parsed. The header is
	 * name 36, address 36, part number 16, serial 8, software version 4, install date 4,
	 * manufacturing date 4, approval 8, sensor serial 8, sensor approval 8, pairing date 4 and
	 * record count 1, which gives 137.
	 */
	private TechnicalData getTechnicalData(String path) throws IOException, GeneralSecurityException {

		TechnicalData technicalData = new TechnicalData();
		buffer = new byte[137];
		short nr;
		in.read(buffer);
		int dataSize = 137;
		offset = 0;
		technicalData.getVuIdentification().setVuManufacturerName(getName());
		technicalData.getVuIdentification().setVuManufacturerAddress(getAddress());
		length = 16;
		technicalData.getVuIdentification().setVuPartNumber(new String(buffer, offset, length).trim());
		offset += length;
		technicalData.getVuIdentification().setVuSerialNumber(getExtendedSerialNumber());
		length = 4;
		technicalData.getVuIdentification().getVuSoftwareIdentification().setVuSoftwareVersion(new String(buffer, offset, length).trim());
		offset += length;
		technicalData.getVuIdentification().getVuSoftwareIdentification().setVuSoftInstallationDate(getNumber(4));
		// length is set here for the approval number read after the manufacturing date; getNumber
		// does not touch length, so the value survives the call.
		length = 8;
		technicalData.getVuIdentification().setVuManufacturingDate(getNumber(4));
		technicalData.getVuIdentification().setVuApprovalNumber(new String(buffer, offset, length).trim());
		offset += length;
		technicalData.getSensorPaired().setSensorSerialNumber(getExtendedSerialNumber());
		length = 8;
		technicalData.getSensorPaired().setSensorApprovalNumber(new String(buffer, offset, length).trim());
		offset += length;
		technicalData.getSensorPaired().setSensorPairingDateFirst(getNumber(4));

		// The count is the last byte of the 137-byte header; offset is not advanced past it
		// because buffer is replaced before the next read.
		nr = (short) (buffer[offset] & 0xFF);
		technicalData.getVuCalibrationData().setNoOfVuCalibrationRecords((short) nr);
		if (nr > 0) {
			// Record layout: purpose 1, workshop name 36, address 36, card number 18, expiry 4,
			// VIN 17 and a 55-byte vehicle registration block, totalling 167.
			buffer = new byte[167];
			ArrayList<VuCalibrationRecord> vuCalibrationRecords = new ArrayList<VuCalibrationRecord>();
			for (int i = 0; i < nr; i++) {
				VuCalibrationRecord vuCalibrationRecord = new VuCalibrationRecord();
				in.read(buffer);
				dataSize += 167;
				offset = 0;
				vuCalibrationRecord.set_calibrationPurpose(buffer[offset]);
				// The raw purpose byte and its decoded text are both stored; only this second read
				// moves offset past the byte.
				vuCalibrationRecord.setCalibrationPurpose(GeneralHelper.getCalibrationPurpose(buffer[offset++]));
				vuCalibrationRecord.setWorkshopName(getName());
				vuCalibrationRecord.setWorkshopAddress(getAddress());
				vuCalibrationRecord.setWorkshopCardNumber(getFullCardNumber());
				length = 17;
				vuCalibrationRecord.setWorkshopCardExpiryDate(getNumber(4));
				vuCalibrationRecord.setVehicleIdentificationNumber(new String(buffer, offset, length));
				offset += length;
				vuCalibrationRecord.setVehicleRegistrationIdentification(getVehicleRegistartionIdentification());
				vuCalibrationRecords.add(vuCalibrationRecord);
			}
			technicalData.getVuCalibrationData().setVuCalibrationRecords(vuCalibrationRecords);
		}

		// The 128 bytes read here are the signature that follows the section data. The data itself
		// is re-read from toSkip, which still points just after this section's tag, for dataSize
		// bytes.
		buffer = new byte[128];
		in.read(buffer);
		FileInputStream dataIn = new FileInputStream(path);
		dataIn.skip(toSkip);
		byte[] data = new byte[dataSize];
		dataIn.read(data);
		dataIn.close();
		
		// Moves toSkip past the data and its signature so that it lands on the next tag.
		toSkip += dataSize + 128;
		
		if (!rsa.checkSignature(data, buffer))
			signOk = false;

		return technicalData;
	}

	/**
	 * Reads a two-byte block count, then for each block a 4-byte begin time and 60 speed bytes. A
	 * count of 3, for example, gives dataSize 2 + 3 × 64 = 194 bytes of signed data.
	 */
	private VuDetailedSpeedData getDetailedSpeed(String path) throws IOException, GeneralSecurityException {

		VuDetailedSpeedData detailedSpeed = new VuDetailedSpeedData();
		byte[] timeBuffer = new byte[4];
		buffer = new byte[2];
		in.read(buffer);
		int dataSize = 2;

		int nr = GeneralHelper.byteArrayToInt(buffer, 2);
		detailedSpeed.setNoOfSpeedBlocks(nr);
		if (nr > 0) {
			ArrayList<VuDetailedSpeedBlock> vuDetailedSpeedBlocks = new ArrayList<VuDetailedSpeedBlock>();
			for (int i = 0; i < nr; i++) {
				VuDetailedSpeedBlock vuDetailedSpeedBlock = new VuDetailedSpeedBlock();
				// A fresh array is allocated for each block before it goes to setSpeedsPerSecond,
				// so each block receives its own array rather than one shared buffer.
				buffer = new byte[60];
				in.read(timeBuffer);
				dataSize += 4;
				vuDetailedSpeedBlock.setSpeedBlockBeginDate(GeneralHelper.byteArrayToLong(timeBuffer));
				in.read(buffer);
				dataSize += 60;
				vuDetailedSpeedBlock.setSpeedsPerSecond(buffer);
				vuDetailedSpeedBlocks.add(vuDetailedSpeedBlock);
			}
			detailedSpeed.setVuDetailedSpeedBlocks(vuDetailedSpeedBlocks);
		}

		buffer = new byte[128];
		in.read(buffer);
		FileInputStream dataIn = new FileInputStream(path);
		dataIn.skip(toSkip);
		byte[] data = new byte[dataSize];
		dataIn.read(data);
		dataIn.close();
		
		toSkip += dataSize + 128;
		
		if (!rsa.checkSignature(data, buffer))
			signOk = false;

		return detailedSpeed;
	}

	/**
	 * Reads five parts in a fixed order: faults, events, overspeed control data, overspeeding
	 * events and time adjustments. Each list count is one byte read on its own and masked to 0–255
	 * before its records.
	 */
	private EventsFaults getEventsFaults(String path) throws IOException, GeneralSecurityException {

		EventsFaults eventsFaults = new EventsFaults();
		buffer = new byte[1];
		in.read(buffer);
		int dataSize = 1;

		short nr = (short) (buffer[0] & 0xFF);
		eventsFaults.getVuFaultData().setNoOfVuFaults((short) nr);
		if (nr > 0) {
			// Fault layout: type 1, purpose 1, begin 4, end 4 and four 18-byte card numbers for
			// the driver and co-driver slots at begin and end, totalling 82.
			buffer = new byte[82];
			ArrayList<VuFaultRecord> vuFaultRecords = new ArrayList<VuFaultRecord>();
			for (int i = 0; i < nr; i++) {
				VuFaultRecord vuFaultRecord = new VuFaultRecord();
				in.read(buffer);
				dataSize += 82;
				offset = 0;
				vuFaultRecord.set_faultType((short) (buffer[offset] & 0xFF));
				vuFaultRecord.setFaultType(GeneralHelper.getEventFaultType(buffer[offset++]));
				vuFaultRecord.set_faultRecordPurpose((short) (buffer[offset] & 0xFF));
				vuFaultRecord.setFaultRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
				vuFaultRecord.setFaultBeginTime(getNumber(4));
				vuFaultRecord.setFaultEndTime(getNumber(4));
				vuFaultRecord.setCardNumberDriverSlotBegin(getFullCardNumber());
				vuFaultRecord.setCardNumberCodriverSlotBegin(getFullCardNumber());
				vuFaultRecord.setCardNumberDriverSlotEnd(getFullCardNumber());
				vuFaultRecord.setCardNumberCodriverSlotEnd(getFullCardNumber());
				vuFaultRecords.add(vuFaultRecord);
			}
			eventsFaults.getVuFaultData().setVuFaultRecords(vuFaultRecords);
		}

		buffer = new byte[1];
		in.read(buffer);
		dataSize++;
		nr = (short) (buffer[0] & 0xFF);
		eventsFaults.getVuEventData().setNoOfVuEvents((short) nr);
		if (nr > 0) {
			// Event records add one trailing byte, the similar-events count, to the 82-byte fault
			// layout, giving 83.
			buffer = new byte[83];
			ArrayList<VuEventRecord> vuEventRecords = new ArrayList<VuEventRecord>();
			for (int i = 0; i < nr; i++) {
				VuEventRecord vuEventRecord = new VuEventRecord();
				in.read(buffer);
				dataSize += 83;
				offset = 0;
				vuEventRecord.set_eventType((short) (buffer[offset] & 0xFF));
				vuEventRecord.setEventType(GeneralHelper.getEventFaultType(buffer[offset++]));
				vuEventRecord.set_eventRecordPurpose((short) (buffer[offset] & 0xFF));
				vuEventRecord.setEventRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
				vuEventRecord.setEventBeginTime(getNumber(4));
				vuEventRecord.setEventEndTime(getNumber(4));
				vuEventRecord.setCardNumberDriverSlotBegin(getFullCardNumber());
				vuEventRecord.setCardNumberCodriverSlotBegin(getFullCardNumber());
				vuEventRecord.setCardNumberDriverSlotEnd(getFullCardNumber());
				vuEventRecord.setCardNumberCodriverSlotEnd(getFullCardNumber());
				// After the four card numbers, offset is 82, the last byte of the 83-byte record.
				vuEventRecord.setSimilarEventsNumber((short) (buffer[offset] & 0xFF));
				vuEventRecords.add(vuEventRecord);
			}
			eventsFaults.getVuEventData().setVuEventRecords(vuEventRecords);
		}

		// The overspeed control block is two 4-byte times and a 1-byte count, 9 bytes, with no
		// record count before it.
		buffer = new byte[9];
		in.read(buffer);
		dataSize += 9;

		offset = 0;
		eventsFaults.getVuOverSpeedingControlData().setLastOverspeedControlTime(getNumber(4));
		eventsFaults.getVuOverSpeedingControlData().setFirstOverspeedSince(getNumber(4));
		eventsFaults.getVuOverSpeedingControlData().setNumberOfOverspeedSince((short) (buffer[offset] & 0xFF));

		buffer = new byte[1];
		in.read(buffer);
		dataSize++;
		nr = (short) (buffer[0] & 0xFF);
		eventsFaults.getVuOverSpeedingEventData().setNoOfVuOverspeedingEvents((short) nr);
		if (nr > 0) {
			// Layout: type 1, purpose 1, begin 4, end 4, max speed 1, average speed 1, one 18-byte
			// card number and similar-events count 1, totalling 31.
			buffer = new byte[31];
			ArrayList<VuOverSpeedingEventRecord> vuOverSpeedingEventRecords = new ArrayList<VuOverSpeedingEventRecord>();
			for (int i = 0; i < nr; i++) {
				VuOverSpeedingEventRecord vuOverSpeedingEventRecord = new VuOverSpeedingEventRecord();
				in.read(buffer);
				dataSize += 31;
				offset = 0;
				vuOverSpeedingEventRecord.set_eventType((short) (buffer[offset] & 0xFF));
				vuOverSpeedingEventRecord.setEventType(GeneralHelper.getEventFaultType(buffer[offset++]));
				vuOverSpeedingEventRecord.set_eventRecordPurpose((short) (buffer[offset] & 0xFF));
				vuOverSpeedingEventRecord.setEventRecordPurpose(GeneralHelper.getEventFaultRecordPurpose(buffer[offset++]));
				vuOverSpeedingEventRecord.setEventBeginTime(getNumber(4));
				vuOverSpeedingEventRecord.setEventEndTime(getNumber(4));
				vuOverSpeedingEventRecord.setMaxSpeedValue((short) (buffer[offset++] & 0xFF));
				vuOverSpeedingEventRecord.setAverageSpeedValue((short) (buffer[offset++] & 0xFF));
				vuOverSpeedingEventRecord.setCardNumberDriverSlotBegin(getFullCardNumber());
				vuOverSpeedingEventRecord.setSimilarEventsNumber((short) (buffer[offset++] & 0xFF));
				vuOverSpeedingEventRecords.add(vuOverSpeedingEventRecord);
			}
			eventsFaults.getVuOverSpeedingEventData().setVuOverSpeedingEventRecords(vuOverSpeedingEventRecords);
		}

		buffer = new byte[1];
		in.read(buffer);
		dataSize++;
		nr = (short) (buffer[0] & 0xFF);
		eventsFaults.getVuTimeAdjusmentData().setNoOfVuTimeAdjRecords((short) nr);
		if (nr > 0) {
			// Layout: old time 4, new time 4, workshop name 36, address 36 and card number 18,
			// totalling 98.
			buffer = new byte[98];
			ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords = new ArrayList<VuTimeAdjusmentRecord>();
			for (int i = 0; i < nr; i++) {
				VuTimeAdjusmentRecord vuTimeAdjusmentRecord = new VuTimeAdjusmentRecord();
				in.read(buffer);
				dataSize += 98;
				offset = 0;
				vuTimeAdjusmentRecord.setOldTimeValue(getNumber(4));
				vuTimeAdjusmentRecord.setNewTimeValue(getNumber(4));
				vuTimeAdjusmentRecord.setWorkshopName(getName());
				vuTimeAdjusmentRecord.setWorkshopAddress(getAddress());
				vuTimeAdjusmentRecord.setWorkshopCardNumber(getFullCardNumber());
				vuTimeAdjusmentRecords.add(vuTimeAdjusmentRecord);
			}
			eventsFaults.getVuTimeAdjusmentData().setVuTimeAdjusmentRecords(vuTimeAdjusmentRecords);
		}

		buffer = new byte[128];
		in.read(buffer);
		FileInputStream dataIn = new FileInputStream(path);
		dataIn.skip(toSkip);
		byte[] data = new byte[dataSize];
		dataIn.read(data);
		dataIn.close();
		
		toSkip += dataSize + 128;
		
		if (!rsa.checkSignature(data, buffer))
			signOk = false;

		return eventsFaults;
	}

	/**
	 * Parses one activity section: a 4-byte date and a 3-byte midnight odometer, then four counted
	 * lists of card insertions, activity changes, places and specific conditions. Every byte read
	 * is added to dataSize for the signature check.
	 */
	private Activity getActivities(String path) throws IOException, GeneralSecurityException {

		Activity activity = new Activity();
		buffer = new byte[4];
		offset = 0;
		length = 194;

		in.read(buffer);
		int dataSize = 4;
		
		offset += 4;
		activity.setTimeReal(GeneralHelper.byteArrayToLong(buffer));
		buffer = new byte[3];
		in.read(buffer);
		dataSize += 3;
		offset += 3;
		activity.setOdometerValueMidnight(GeneralHelper.byteArrayToInt(buffer, 3));
		buffer = new byte[2];
		in.read(buffer);
		dataSize += 2;
		offset += 2;
		int nr = GeneralHelper.byteArrayToInt(buffer, 2);
		activity.getVuCardIWData().setNoOfVuCardIWRecords(nr);
		if (nr > 0) {
			// Layout: surname 36, first names 36, card number 18, expiry 4, insertion time 4,
			// odometer 3, slot 1, withdrawal time 4, odometer 3, previous vehicle nation 1 and
			// registration 14, previous withdrawal time 4 and manual-input flag 1, totalling 129.
			buffer = new byte[129];
			ArrayList<VuCardIWRecord> vuCardIWRecords = new ArrayList<VuCardIWRecord>();
			for (int i = 0; i < nr; i++) {
				VuCardIWRecord vuCardIWRecord = new VuCardIWRecord();
				in.read(buffer);
				dataSize += 129;
				offset = 0;
				vuCardIWRecord.getCardHolderName().setHolderSurname(getName());
				vuCardIWRecord.getCardHolderName().setHolderFirstNames(getName());
				vuCardIWRecord.setFullCardNumber(getFullCardNumber());
				vuCardIWRecord.setCardExpiryDate(getNumber(4));
				vuCardIWRecord.setCardInsertionTime(getNumber(4));
				vuCardIWRecord.setVehicleOdometerValueAtInsertion((int) getNumber(3));
				vuCardIWRecord.set_cardSlotNumber(buffer[offset]);
				vuCardIWRecord.setCardSlotNumber(GeneralHelper.getCardSlotNumber(buffer[offset++]));
				vuCardIWRecord.setCardWithdrawalTime(getNumber(4));
				vuCardIWRecord.setVehicleOdometerValueAtWithdrawal((int) getNumber(3));
				vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification()
						.set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
				vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification()
						.setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
				vuCardIWRecord.getPreviousVehicleInfo().getVehicleRegistartionIdentification()
						.setVehicleRegistrationNumber(getVehicleRegistrationNumber());
				vuCardIWRecord.getPreviousVehicleInfo().setCardWithdrawalTime(getNumber(4));
				vuCardIWRecord.set_manualInputFlag(buffer[offset]);
				vuCardIWRecord.setManualInputFlag(GeneralHelper.getManualInputFlag(buffer[offset]));
				vuCardIWRecords.add(vuCardIWRecord);
			}
			activity.getVuCardIWData().setVuCardIWRecords(vuCardIWRecords);
		}

		buffer = new byte[2];
		in.read(buffer);
		dataSize += 2;

		nr = GeneralHelper.byteArrayToInt(buffer, 2);
		activity.getVuActivityDailyData().setNoOfActivityChanges(nr);
		if (nr > 0) {
			ArrayList<ActivityChangeInfo> activityChangeInfos = new ArrayList<ActivityChangeInfo>();
			for (int i = 0; i < nr; i++) {
				// Each activity change is two bytes and is read into the same two-byte buffer that
				// held the count.
				in.read(buffer);
				dataSize += 2;
				activityChangeInfos.add(GeneralHelper.getVuActivityDailyRecord(buffer));
			}
			activity.getVuActivityDailyData().setActivityChangeInfos(activityChangeInfos);
		}

		buffer = new byte[1];
		in.read(buffer);
		dataSize++;
		// The place count is a single byte masked to 0–255, unlike the two-byte counts around it.
		nr = buffer[0] & 0xFF;
		activity.getVuPlaceDailyWorkPeriodData().setNoOfPlaceRecords((short) (buffer[0] & 0xFF));
		if (nr > 0) {
			// Layout: card number 18, entry time 4, entry type 1, country 1, region 1 and odometer
			// 3, totalling 28.
			buffer = new byte[28];
			ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords = new ArrayList<VuPlaceDailyWorkPeriodRecord>();
			for (int i = 0; i < nr; i++) {
				VuPlaceDailyWorkPeriodRecord vuPlaceDailyWorkPeriodRecord = new VuPlaceDailyWorkPeriodRecord();
				in.read(buffer);
				dataSize += 28;
				offset = 0;
				vuPlaceDailyWorkPeriodRecord.setFullCardNumber(getFullCardNumber());
				vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setEntryTime(getNumber(4));

				vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_entryTypeDailyWorkPeriod(buffer[offset]);
				vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setEntryTypeDailyWorkPeriod(GeneralHelper.getWorkPeriod(buffer[offset++]));

				vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_dailyWorkPeriodCountry((short) (buffer[offset] & 0xFF));
				vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setDailyWorkPeriodCountry(GeneralHelper.getCountry(buffer[offset++]));

				vuPlaceDailyWorkPeriodRecord.getPlaceRecord().set_dailyWorkPeriodRegion(buffer[offset]);
				vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setDailyWorkPeriodRegion(GeneralHelper.getCountry(buffer[offset++]));

				vuPlaceDailyWorkPeriodRecord.getPlaceRecord().setVehicleOdometerValue((int) getNumber(3));

				vuPlaceDailyWorkPeriodRecords.add(vuPlaceDailyWorkPeriodRecord);
			}
			activity.getVuPlaceDailyWorkPeriodData().setVuPlaceDailyWorkPeriodRecords(vuPlaceDailyWorkPeriodRecords);
		}

		buffer = new byte[2];
		in.read(buffer);
		dataSize += 2;
		nr = GeneralHelper.byteArrayToInt(buffer, 2);
		activity.getVuSpecificConditionData().setNoOfSpecificConditionRecords(nr);
		if (nr > 0) {
			// Each condition is a 4-byte entry time followed by a 1-byte type.
			buffer = new byte[5];
			ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords = new ArrayList<VuSpecificConditionRecord>();
			for (int i = 0; i < nr; i++) {
				VuSpecificConditionRecord vuSpecificConditionRecord = new VuSpecificConditionRecord();
				in.read(buffer);
				dataSize += 5;
				offset = 0;
				vuSpecificConditionRecord.setEntryTime(getNumber(4));
				vuSpecificConditionRecord.set_specificConditionType((short) (buffer[offset] & 0xFF));
				vuSpecificConditionRecord.setSpecificConditionType(GeneralHelper.getConditionType(buffer[offset]));
				vuSpecificConditionRecords.add(vuSpecificConditionRecord);
			}
			activity.getVuSpecificConditionData().setSpecificConditionRecords(vuSpecificConditionRecords);
		}

		buffer = new byte[128];
		in.read(buffer);
		FileInputStream dataIn = new FileInputStream(path);
		dataIn.skip(toSkip);
		byte[] data = new byte[dataSize];
		dataIn.read(data);
		dataIn.close();
		
		toSkip += dataSize + 128;
		
		if (!rsa.checkSignature(data, buffer))
			signOk = false;

		return activity;
	}

	/**
	 * Reads the two 194-byte certificates and the 104-byte fixed overview in one 492-byte chunk,
	 * checks the certificates, then reads company locks and controls. The certificates are not
	 * part of the signed data: toSkip is advanced by 388 up front, so the later re-read starts at
	 * the vehicle identification number.
	 */
	private Overview getOverview(String path) throws IOException, GeneralSecurityException {

		Overview overview = new Overview();
		byte[] memberStateCert = new byte[194];
		byte[] vuCert = new byte[194];

		buffer = new byte[492];
		offset = 0;
		length = 194;

		toSkip += 388;
		
		in.read(buffer);
		// 104 bytes: VIN 17, nation 1, registration 14, current time 4, downloadable period 8,
		// slot status 1, downloading time 4, card number 18, company or workshop name 36 and lock
		// count 1.
		int dataSize = 104;
		
		System.arraycopy(buffer, offset, memberStateCert, 0, length);
		offset += length;
		System.arraycopy(buffer, offset, vuCert, 0, length);
		offset += length;
		length = 17;
		// The RSA instance built here is the one every later section uses for its signature check.
		rsa = new RSA();
		if (!rsa.checkCertificates(memberStateCert, vuCert))
			signOk = false;
		
		overview.setVehicleIdentificationNumber(new String(buffer, offset, length));
		offset += length;
		// The nation byte is stored both raw and decoded; the second read advances offset.
		overview.getVehicleRegistrationIdentification().set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
		overview.getVehicleRegistrationIdentification().setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
		overview.getVehicleRegistrationIdentification().setVehicleRegistrationNumber(getVehicleRegistrationNumber());
		overview.setCurrentDateTime(getNumber(4));
		overview.getVuDownloadablePeriod().setMinDownloadableTime(getNumber(4));
		overview.getVuDownloadablePeriod().setMaxDownloadableTime(getNumber(4));
		overview.set_cardSlotsStatus(buffer[offset]);
		overview.setCardSlotsStatus(GeneralHelper.getCardSlotsStatus(buffer[offset++]));
		overview.getVuDownloadActivityData().setDownloadingTime(getNumber(4));
		overview.getVuDownloadActivityData().setFullCardNumber(getFullCardNumber());
		overview.getVuDownloadActivityData().setCompanyOrWorkshopName(getName());

		// The lock count is the last byte of the 492-byte chunk, at offset 491.
		byte nr = buffer[offset];
		overview.getVuCompanyLocksData().setNoOfLocks(nr);
		if (nr > 0) {
			// Layout: lock-in 4, lock-out 4, company name 36, address 36 and card number 18,
			// totalling 98.
			buffer = new byte[98];
			ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords = new ArrayList<VuCompanyLocksRecord>();
			for (int i = 0; i < nr; i++) {
				VuCompanyLocksRecord vuCompanyLocksRecord = new VuCompanyLocksRecord();
				in.read(buffer);
				dataSize += 98;
				offset = 0;
				vuCompanyLocksRecord.setLockInTime(getNumber(4));
				vuCompanyLocksRecord.setLockOutTime(getNumber(4));
				vuCompanyLocksRecord.setComapnyName(getName());
				vuCompanyLocksRecord.setCompanyAddress(getAddress());
				vuCompanyLocksRecord.setCompanyCardNumber(getFullCardNumber());
				vuCompanyLocksRecords.add(vuCompanyLocksRecord);
			}
			overview.getVuCompanyLocksData().setVuCompanyLocksRecords(vuCompanyLocksRecords);
		}

		buffer = new byte[1];
		in.read(buffer);
		dataSize++;
		nr = buffer[0];
		overview.getVuControlActivityData().setNoOfControls(nr);
		if (nr > 0) {
			// Layout: control type 1, control time 4, card number 18 and download period begin and
			// end 4 each, totalling 31.
			buffer = new byte[31];
			ArrayList<VuControlActivityRecord> vuControlActivityRecords = new ArrayList<VuControlActivityRecord>();
			for (int i = 0; i < nr; i++) {
				VuControlActivityRecord vuControlActivityRecord = new VuControlActivityRecord();
				in.read(buffer);
				dataSize += 31;
				offset = 0;
				vuControlActivityRecord.setControlType(buffer[offset++]);
				vuControlActivityRecord.setControlTime(getNumber(4));
				vuControlActivityRecord.setControlCardNumber(getFullCardNumber());
				vuControlActivityRecord.setDownloadPeriodBeginTime(getNumber(4));
				vuControlActivityRecord.setDownloadPeriodEndTime(getNumber(4));
				vuControlActivityRecords.add(vuControlActivityRecord);
			}
			overview.getVuControlActivityData().setVuControlActivityRecords(vuControlActivityRecords);
		}

		buffer = new byte[128];
		in.read(buffer);
		FileInputStream dataIn = new FileInputStream(path);
		// With no locks and no controls after a first tag, toSkip is 2 + 388 = 390 here and 105
		// bytes are re-read. toSkip then becomes 390 + 105 + 128 = 623, the position of the next
		// tag.
		dataIn.skip(toSkip);
		byte[] data = new byte[dataSize];
		dataIn.read(data);
		dataIn.close();
		
		toSkip += dataSize + 128;
		
		if (!rsa.checkSignature(data, buffer))
			signOk = false;

		return overview;
	}

	/**
	 * Decodes an 18-byte card number at offset: type and issuing state, then 16 bytes split
	 * according to the decoded type text. A driver card takes 14 identification bytes plus
	 * replacement and renewal indexes. Any other type takes 13 owner bytes plus consecutive,
	 * replacement and renewal indexes, so both paths advance offset by 18.
	 */
	private FullCardNumber getFullCardNumber() {

		FullCardNumber fullCardNumber = new FullCardNumber();
		fullCardNumber.set_cardType((short) (buffer[offset] & 0xFF));
		fullCardNumber.setCardType(GeneralHelper.getCardType(buffer[offset++]));
		fullCardNumber.set_cardIssuingMemberState((short) (buffer[offset] & 0xFF));
		fullCardNumber.setCardIssuingMemberState(GeneralHelper.getCountry(buffer[offset++]));
		if (fullCardNumber.getCardType().equals("Driver Card")) {
			length = 14;
			fullCardNumber.getCardNumber().setDriverIdentification(new String(buffer, offset, length));
			offset += length;
			fullCardNumber.getCardNumber().setCardReplacementIndex(buffer[offset++]);
			fullCardNumber.getCardNumber().setCardRenewalIndex(buffer[offset++]);
		} else {
			length = 13;
			fullCardNumber.getCardNumber().setOwnerIdentification(new String(buffer, offset, length));
			offset += length;
			fullCardNumber.getCardNumber().setCardConsecutiveIndex(buffer[offset++]);
			fullCardNumber.getCardNumber().setCardReplacementIndex(buffer[offset++]);
			fullCardNumber.getCardNumber().setCardRenewalIndex(buffer[offset++]);
		}

		return fullCardNumber;
	}

	/**
	 * Reads a 1-byte code page and 35 text bytes, 36 in all, decoding the text as ISO-8859 with
	 * the adjusted code page and trimming surrounding whitespace. An unsupported charset name
	 * raises UnsupportedEncodingException.
	 */
	private Name getName() throws UnsupportedEncodingException {

		Name name = new Name();
		byte codePage = buffer[offset++];
		codePage = GeneralHelper.getCorrectCodePage(codePage);
		name.setCodePage(codePage);
		length = 35;
		name.setName(new String(buffer, offset, length, "ISO-8859-" + codePage).trim());
		offset += length;

		return name;
	}

	/**
	 * Same 36-byte layout and decoding as getName, stored as an Address.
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
	 * Same scheme as getName but with 13 text bytes, 14 in all.
	 */
	private VehicleRegistrationNumber getVehicleRegistrationNumber() throws UnsupportedEncodingException {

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
	 * Decodes 8 bytes: a 4-byte serial number, BCD month and year, a 1-byte type kept as a
	 * one-character string, and a manufacturer code byte.
	 */
	private ExtendedSerialNumber getExtendedSerialNumber() {

		ExtendedSerialNumber extendedSerialNumber = new ExtendedSerialNumber();
		extendedSerialNumber.setSerialNumber(getNumber(4));
		// month and year are BCD-encoded, one digit per nibble
		int month_1 = (buffer[offset] & 0xF0) >> 4;
		int month_2 = buffer[offset++] & 0x0F;
		int year_1 = (buffer[offset] & 0xF0) >> 4;
		int year_2 = buffer[offset++] & 0x0F;
		// For bytes 0x07 and 0x23 this gives "07 2023"; the century is fixed at 20.
		extendedSerialNumber.setMonthYear("" + month_1 + month_2 + " 20" + year_1 + year_2);

		length = 1;
		extendedSerialNumber.setTypeOCTET(new String(buffer, offset, length));
		offset += length;
		extendedSerialNumber.setManufacturerCode(GeneralHelper.getManufacturer(buffer[offset++]));

		return extendedSerialNumber;
	}

	/**
	 * Decodes a 55-byte block: nation 1, registration 14, three 2-byte constants, tyre size 15,
	 * authorised speed 1, old and new odometer 3 each and three 4-byte times.
	 */
	private VehicleRegistrationIdentification getVehicleRegistartionIdentification() throws UnsupportedEncodingException {

		VehicleRegistrationIdentification vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
		vehicleRegistrationIdentification.set_vehicleRegistrationNation((short) (buffer[offset] & 0xFF));
		vehicleRegistrationIdentification.setVehicleRegistrationNation(GeneralHelper.getCountry(buffer[offset++]));
		vehicleRegistrationIdentification.setVehicleRegistrationNumber(getVehicleRegistrationNumber());
		vehicleRegistrationIdentification.setwVehicleCharacteristicConstant((int) getNumber(2));
		vehicleRegistrationIdentification.setkConstantOfRecordingEquipment((int) getNumber(2));
		vehicleRegistrationIdentification.setlTyreCircumference((int) getNumber(2));
		length = 15;
		vehicleRegistrationIdentification.setTyreSize(new String(buffer, offset, length).trim());
		offset += length;
		vehicleRegistrationIdentification.setAuthorizedSpeed(buffer[offset++]);
		vehicleRegistrationIdentification.setOldOdometerValue((int) getNumber(3));
		vehicleRegistrationIdentification.setNewOdometerValue((int) getNumber(3));
		vehicleRegistrationIdentification.setOldTimeValue(getNumber(4));
		vehicleRegistrationIdentification.setNewTimeValue(getNumber(4));
		vehicleRegistrationIdentification.setNextCalibrationDate(getNumber(4));

		return vehicleRegistrationIdentification;
	}

	/**
	 * Copies nr bytes at offset into a new array, advances offset by nr and decodes them through
	 * GeneralHelper. For any nr other than 2, 3 or 4 it returns 0 and leaves offset unchanged.
	 */
	private long getNumber(int nr) {

		byte tempBuffer[];
		switch (nr) {
		case 4:
			tempBuffer = new byte[4];
			System.arraycopy(buffer, offset, tempBuffer, 0, 4);
			offset += 4;
			return GeneralHelper.byteArrayToLong(tempBuffer);
		case 3:
			tempBuffer = new byte[3];
			System.arraycopy(buffer, offset, tempBuffer, 0, 3);
			offset += 3;
			return GeneralHelper.byteArrayToInt(tempBuffer, 3);
		case 2:
			tempBuffer = new byte[2];
			System.arraycopy(buffer, offset, tempBuffer, 0, 2);
			offset += 2;
			return GeneralHelper.byteArrayToInt(tempBuffer, 2);
		}
		return 0;
	}

}
