package ro.norsazo.helper;

import ro.norsazo.model.ActivityChangeInfo;

/**
 * Byte readers and the code-to-text tables of the Annex 1B data dictionary (Gen1). Every
 * lookup gives a text, also for a code that the dictionary does not define.
 */
public class GeneralHelper {

	/**
	 * The index is the nation code. Codes 0x38 to 0xFC fall past the table and read as "RFU" in
	 * getCountry.
	 */
	private static final String[] NATIONS = {"No information available", "Austria", "Albania", "Andorra",
			"Armenia", "Azerbaijan", "Belgium", "Bulgaria", "Bosnia and Herzegovina", "Belarus", "Switzerland",
			"Cyprus", "Czech Republic", "Germany", "Denmark", "Spain", "Estonia", "France", "Finland",
			"Liechtenstein", "Faeroe Islands", "United Kingdom", "Georgia", "Greece", "Hungary", "Croatia",
			"Italy", "Ireland", "Iceland", "Kazakhstan", "Luxembourg", "Lithuania", "Latvia", "Malta", "Monaco",
			"Republic of Moldova", "Macedonia", "Norway", "Netherlands", "Portugal", "Poland", "Romania",
			"San Marino", "Russian Federation", "Sweden", "Slovakia", "Slovenia", "Turkmenistan", "Turkey",
			"Ukraine", "Vatican City", "Yugoslavia", "Montenegro", "Serbia", "Uzbekistan", "Tajikistan"};

	private static final String[] EQUIPMENT_TYPES = {"Reserved", "Driver Card", "Workshop Card", "Control Card",
			"Company Card", "Manufacturing Card", "Vehicle Unit", "Motion Sensor"};

	private static final String[] CONDITION_TYPES = {"RFU", "Out of scope - Begin", "Out of scope - End",
			"Ferry/Train crossing"};

	private static final String[] WORK_PERIODS = {"Begin, related time = card insertion time or time of entry",
			"End, related time = card withdrawal time or time of entry",
			"Begin, related time manually entered (start time)",
			"End, related time manually entered (end of work period)", "Begin, related time assumed by VU",
			"End, related time assumed by VU"};

	private static final String[] CALIBRATION_PURPOSES = {"Reserved value",
			"Activation: recording of calibration parameters known at the moment of the VU activation",
			"First installation: first calibration of the VU after its activation",
			"Installation: first calibration of the VU in the current vehicle", "Periodic inspection"};

	/**
	 * Indexed by code. The nulls pad each group to the next high nibble: general events start at
	 * 0x00, VU security at 0x10, sensor at 0x20, equipment faults at 0x30 and card faults at 0x40.
	 * A null reads as undefined in lookup.
	 */
	private static final String[] EVENT_FAULT_TYPES = {
			"General events: No further details", "Insertion of a non valid card", "Card conflict",
			"Time overlap", "Driving without an appropriate card", "Card insertion while driving",
			"Last card session not correctly closed", "Over speeding", "Power supply interruption",
			"Motion data error", null, null, null, null, null, null,
			"Vehicle unit related security breach attempt events: No further details",
			"Motion sensor authentication failure", "Tachograph card authentication failure",
			"Unauthorised change of motion sensor", "Card data input integrity error",
			"Stored user data integrity error", "Internal data transfer error", "Unauthorised case opening",
			"Hardware sabotage", null, null, null, null, null, null, null,
			"Sensor related security breach attempt events: No further details", "Authentication failure",
			"Stored data integrity error", "Internal data transfer error", "Unauthorised case opening",
			"Hardware sabotage", null, null, null, null, null, null, null, null, null, null,
			"Recording equipment faults: No further details", "VU internal fault", "Printer fault",
			"Display fault", "Downloading fault", "Sensor fault", null, null, null, null, null, null, null,
			null, null, null, "Card faults: No further details"};

	private static final String[] EVENT_FAULT_RECORD_PURPOSES = {
			"One of the 10 most recent (or last) events or faults",
			"The longest event for one of the last 10 days of occurrence",
			"One of the 5 longest events over the last 365 days",
			"The last event for one of the last 10 days of occurrence",
			"The most serious event for one of the last 10 days of occurrence",
			"One of the 5 most serious events over the last 365 days",
			"The first event or fault having occurred after the last calibration",
			"An active/on-going event or fault"};

	private static final String[] CARD_SLOT_STATES = {"No card", "Driver card", "Workshop card", "Control card",
			"Company card"};

	private static final String[] ACTIVITIES = {"Break/Rest", "Availability", "Work", "Driving"};

	/**
	 * Any byte not listed here makes getCorrectCodePage return 1.
	 */
	private static final byte[] CODE_PAGES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 13, 15, 16};

	/** Unsigned big-endian value of the first n (2 or 3) bytes. */
	public static int byteArrayToInt(byte[] b, int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			// The mask stops a byte of 0x80 or more from sign-extending and setting every higher
			// bit. With n = 3 the result stays below 2^24. A 4-byte value with its top bit set
			// would come out negative here.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/** Unsigned big-endian value of 4 bytes, such as a TimeReal in seconds. */
	public static long byteArrayToLong(byte[] b) {
		// The cast to long comes before the shift, so bytes FF FF FF FF give 4294967295 rather
		// than -1.
		return ((long) byteArrayToInt(b, 2) << 16) | (((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
	}

	/** The ISO-8859 code page to read a text with; Latin-1 where Java has no such code page. */
	public static byte getCorrectCodePage(byte cp) {
		for (byte page : CODE_PAGES) {
			if (page == cp) {
				return cp;
			}
		}
		return 1;
	}

	public static String getCountry(byte code) {
		// Masking keeps codes 0x80 and up as positive indexes, so they are never negative.
		int c = code & 0xFF;
		if (c < NATIONS.length) {
			return NATIONS[c];
		}
		switch (c) {
		case 0xFD:
			return "European Community";
		case 0xFE:
			return "Rest of Europe";
		case 0xFF:
			return "Rest of the world";
		default:
			return "RFU";
		}
	}

	public static String getManufacturer(byte code) {
		int c = code & 0xFF;
		switch (c) {
		case 0x00:
			return "No information available";
		case 0x01:
			return "Reserved value";
		case 0x10:
			return "ACTIA";
		case 0xA1:
			return "Siemens VDO";
		case 0xA2:
			return "Stoneridge Electronics";
		default:
			// Codes 0x02 to 0x0F read as RFU. Unlisted codes from 0x10 up show their hex, e.g.
			// 0x21 gives "Manufacturer 0x21".
			return (c >= 0x10 ? "Manufacturer " : "RFU ") + String.format("0x%02X", c);
		}
	}

	public static String getCardType(byte code) {
		return lookup(EQUIPMENT_TYPES, code, "RFU");
	}

	public static String getConditionType(byte code) {
		return lookup(CONDITION_TYPES, code, "RFU");
	}

	public static String getWorkPeriod(byte code) {
		return lookup(WORK_PERIODS, code, "RFU");
	}

	public static String getCalibrationPurpose(byte code) {
		return lookup(CALIBRATION_PURPOSES, code, "RFU");
	}

	public static String getEventFaultType(byte code) {
		// Codes with the top bit set always lie past the 65-entry table, so they read as
		// manufacturer specific. Undefined codes below 0x80 read as RFU.
		return lookup(EVENT_FAULT_TYPES, code, (code & 0x80) != 0 ? "Manufacturer specific" : "RFU");
	}

	public static String getEventFaultRecordPurpose(byte code) {
		return lookup(EVENT_FAULT_RECORD_PURPOSES, code, (code & 0x80) != 0 ? "Manufacturer specific" : "RFU");
	}

	public static String getCardSlotNumber(byte code) {
		return lookup(new String[] {"Driver slot", "Co-driver slot"}, code, "RFU");
	}

	public static String getManualInputFlag(byte code) {
		return lookup(new String[] {"No entry", "Manual entries"}, code, "RFU");
	}

	/** CardSlotsStatus 'ccccdddd': co-driver slot in the high nibble, driver slot in the low one. */
	public static String getCardSlotsStatus(byte code) {
		// The shift sign-extends a negative byte, and the mask drops those bits. Example: 0x21
		// gives "Driver: Driver card, Co-driver: Workshop card". Nibbles 5 to 15 read as RFU.
		return "Driver: " + lookup(CARD_SLOT_STATES, (byte) (code & 0x0F), "RFU") + ", Co-driver: "
				+ lookup(CARD_SLOT_STATES, (byte) ((code >> 4) & 0x0F), "RFU");
	}

	/**
	 * Decodes the 16-bit ActivityChangeInfo 'scpaattttttttttt': slot, driving status, card status,
	 * activity and the time of change in minutes after 00:00.
	 */
	public static ActivityChangeInfo getVuActivityDailyRecord(byte[] two) {
		int value = byteArrayToInt(two, 2);
		boolean notInserted = (value & 0x2000) != 0;
		// Bit c reads as known/unknown when no card is inserted and as crew/single otherwise.
		boolean c = (value & 0x4000) != 0;
		ActivityChangeInfo info = new ActivityChangeInfo();
		info.setActivityChangeInfo(value);
		info.setSlot((value & 0x8000) == 0 ? "Driver" : "Co-driver");
		info.setCardStatus(notInserted ? "Not inserted" : "Inserted");
		if (notInserted) {
			info.setDrivingStatus(c ? "Known" : "Unknown");
		} else {
			info.setDrivingStatus(c ? "Crew" : "Single");
		}
		// Bits 11 and 12 only give 0 to 3, so the index always lies inside ACTIVITIES.
		info.setActivity(ACTIVITIES[(value >> 11) & 0x03]);
		// Example: 0x1B3C is driver slot, single, inserted, Driving, at 0x33C = 828 minutes, i.e.
		// 13:48.
		info.setTimeOfChange(value & 0x07FF);
		return info;
	}

	private static String lookup(String[] table, byte code, String otherwise) {
		int c = code & 0xFF;
		// A code past the table, or one that hits a null entry, gets the caller's fallback text.
		if (c < table.length && table[c] != null) {
			return table[c];
		}
		return otherwise;
	}
}
