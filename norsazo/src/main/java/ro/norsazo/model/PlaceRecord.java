/*
 * Mutable record of one place entry: an entry time, a daily work period entry type, country and
 * region, an odometer value, and id and parentId ints. Entry type, country and region each come in
 * two forms, a numeric underscore field and a String. The constructor and separate accessors set
 * the two forms independently, and the class does no conversion or validation.
 */
package ro.norsazo.model;

public class PlaceRecord {
	private int id;
	/**
	 * A long; the class imposes no unit or range on it.
	 */
	private long entryTime;
	/**
	 * Numeric form of the entry type. Its String twin below isn't derived from it, so callers that
	 * change one must update the other.
	 */
	private byte _entryTypeDailyWorkPeriod;
	private String entryTypeDailyWorkPeriod;
	private short _dailyWorkPeriodCountry;
	private String dailyWorkPeriodCountry;
	/**
	 * A signed byte, so a region code above 127 stored here reads back negative unless the caller
	 * masks it with 0xFF.
	 */
	private byte _dailyWorkPeriodRegion;
	private String dailyWorkPeriodRegion;
	/**
	 * An int with no range check; the class accepts any value, including negatives.
	 */
	private int vehicleOdometerValue;
	private int parentId;

	public PlaceRecord(int id, long entryTime, byte _entryTypeDailyWorkPeriod, String entryTypeDailyWorkPeriod,
			short _dailyWorkPeriodCountry, String dailyWorkPeriodCountry, byte _dailyWorkPeriodRegion,
			String dailyWorkPeriodRegion, int vehicleOdometerValue, int parentId) {
		this.id = id;
		this.entryTime = entryTime;
		this._entryTypeDailyWorkPeriod = _entryTypeDailyWorkPeriod;
		this.entryTypeDailyWorkPeriod = entryTypeDailyWorkPeriod;
		this._dailyWorkPeriodCountry = _dailyWorkPeriodCountry;
		this.dailyWorkPeriodCountry = dailyWorkPeriodCountry;
		this._dailyWorkPeriodRegion = _dailyWorkPeriodRegion;
		this.dailyWorkPeriodRegion = dailyWorkPeriodRegion;
		this.vehicleOdometerValue = vehicleOdometerValue;
		this.parentId = parentId;
	}

	/**
	 * Numbers start at 0 and Strings at null, so a default record has no textual forms until
	 * setters fill them.
	 */
	public PlaceRecord() {
		this.id = 0;
		this.entryTime = 0;
		this._entryTypeDailyWorkPeriod = 0;
		this.entryTypeDailyWorkPeriod = null;
		this._dailyWorkPeriodCountry = 0;
		this.dailyWorkPeriodCountry = null;
		this._dailyWorkPeriodRegion = 0;
		this.dailyWorkPeriodRegion = null;
		this.vehicleOdometerValue = 0;
		this.parentId = 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public long getEntryTime() {
		return entryTime;
	}

	public void setEntryTime(long entryTime) {
		this.entryTime = entryTime;
	}

	public String getEntryTypeDailyWorkPeriod() {
		return entryTypeDailyWorkPeriod;
	}

	public void setEntryTypeDailyWorkPeriod(String entryTypeDailyWorkPeriod) {
		this.entryTypeDailyWorkPeriod = entryTypeDailyWorkPeriod;
	}

	public String getDailyWorkPeriodCountry() {
		return dailyWorkPeriodCountry;
	}

	public void setDailyWorkPeriodCountry(String dailyWorkPeriodCountry) {
		this.dailyWorkPeriodCountry = dailyWorkPeriodCountry;
	}

	public String getDailyWorkPeriodRegion() {
		return dailyWorkPeriodRegion;
	}

	public void setDailyWorkPeriodRegion(String dailyWorkPeriodRegion) {
		this.dailyWorkPeriodRegion = dailyWorkPeriodRegion;
	}

	public int getVehicleOdometerValue() {
		return vehicleOdometerValue;
	}

	public void setVehicleOdometerValue(int vehicleOdometerValue) {
		this.vehicleOdometerValue = vehicleOdometerValue;
	}

	/**
	 * The underscore accessors reach the numeric forms; the plain-named ones above reach the
	 * String forms.
	 */
	public byte get_entryTypeDailyWorkPeriod() {
		return _entryTypeDailyWorkPeriod;
	}

	public void set_entryTypeDailyWorkPeriod(byte _entryTypeDailyWorkPeriod) {
		this._entryTypeDailyWorkPeriod = _entryTypeDailyWorkPeriod;
	}

	public short get_dailyWorkPeriodCountry() {
		return _dailyWorkPeriodCountry;
	}

	public void set_dailyWorkPeriodCountry(short _dailyWorkPeriodCountry) {
		this._dailyWorkPeriodCountry = _dailyWorkPeriodCountry;
	}

	public byte get_dailyWorkPeriodRegion() {
		return _dailyWorkPeriodRegion;
	}

	public void set_dailyWorkPeriodRegion(byte _dailyWorkPeriodRegion) {
		this._dailyWorkPeriodRegion = _dailyWorkPeriodRegion;
	}

}
