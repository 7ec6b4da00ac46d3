/*
 * Holds a vehicle's registration nation, as both a short and a String, and its registration
 * number. Alongside these it keeps w and k constants, a tyre circumference and size, an authorized
 * speed, old and new odometer and time values, and a next calibration date. The two-argument
 * constructor sets only the numeric nation and the number, and the full one sets everything. The
 * no-argument one zeroes numbers, nulls Strings and creates an empty registration number. Nothing
 * here relates old values to new ones, or the numeric nation to its String.
 */
package ro.norsazo.model;

public class VehicleRegistrationIdentification {
	private short _vehicleRegistrationNation;
	private String vehicleRegistrationNation;
	private VehicleRegistrationNumber vehicleRegistrationNumber;
	private int wVehicleCharacteristicConstant;
	private int kConstantOfRecordingEquipment;
	private int lTyreCircumference;
	private String tyreSize;
	/**
	 * A signed byte, so a speed above 127 stored here reads back negative unless the caller masks
	 * it with 0xFF.
	 */
	private byte authorizedSpeed;
	/**
	 * Odometer values are ints and time values are longs; the class neither orders nor compares
	 * the old and new pairs.
	 */
	private int oldOdometerValue;
	private int newOdometerValue;
	private long oldTimeValue;
	private long newTimeValue;
	/**
	 * A long like the time values; the class imposes no unit on it.
	 */
	private long nextCalibrationDate;

	/**
	 * Every other field keeps Java's default: vehicleRegistrationNation is null, and the ints, the
	 * longs and authorizedSpeed are 0.
	 */
	public VehicleRegistrationIdentification(short _vehicleRegistrationNation,
			VehicleRegistrationNumber vehicleRegistrationNumber) {
		this._vehicleRegistrationNation = _vehicleRegistrationNation;
		this.vehicleRegistrationNumber = vehicleRegistrationNumber;
	}

	/**
	 * Arguments follow field order. Adjacent int or long parameters share types, so swapping them
	 * still compiles without any error.
	 */
	public VehicleRegistrationIdentification(short _vehicleRegistrationNation, String vehicleRegistrationNation,
			VehicleRegistrationNumber vehicleRegistrationNumber, int wVehicleCharacteristicConstant,
			int kConstantOfRecordingEquipment, int lTyreCircumference, String tyreSize, byte authorizedSpeed,
			int oldOdometerValue, int newOdometerValue, long oldTimeValue, long newTimeValue,
			long nextCalibrationDate) {
		this._vehicleRegistrationNation = _vehicleRegistrationNation;
		this.vehicleRegistrationNation = vehicleRegistrationNation;
		this.vehicleRegistrationNumber = vehicleRegistrationNumber;
		this.wVehicleCharacteristicConstant = wVehicleCharacteristicConstant;
		this.kConstantOfRecordingEquipment = kConstantOfRecordingEquipment;
		this.lTyreCircumference = lTyreCircumference;
		this.tyreSize = tyreSize;
		this.authorizedSpeed = authorizedSpeed;
		this.oldOdometerValue = oldOdometerValue;
		this.newOdometerValue = newOdometerValue;
		this.oldTimeValue = oldTimeValue;
		this.newTimeValue = newTimeValue;
		this.nextCalibrationDate = nextCalibrationDate;
	}

	public VehicleRegistrationIdentification() {
		this._vehicleRegistrationNation = 0;
		this.vehicleRegistrationNation = null;
		// Unlike the two-argument constructor, this one always leaves a non-null registration
		// number.
		this.vehicleRegistrationNumber = new VehicleRegistrationNumber();
		this.wVehicleCharacteristicConstant = 0;
		this.kConstantOfRecordingEquipment = 0;
		this.lTyreCircumference = 0;
		this.tyreSize = null;
		this.authorizedSpeed = 0;
		this.oldOdometerValue = 0;
		this.newOdometerValue = 0;
		this.oldTimeValue = 0;
		this.newTimeValue = 0;
		this.nextCalibrationDate = 0;
	}

	public String getVehicleRegistrationNation() {
		return vehicleRegistrationNation;
	}

	public void setVehicleRegistrationNation(String vehicleRegistrationNation) {
		this.vehicleRegistrationNation = vehicleRegistrationNation;
	}

	public VehicleRegistrationNumber getVehicleRegistrationNumber() {
		return vehicleRegistrationNumber;
	}

	public void setVehicleRegistrationNumber(VehicleRegistrationNumber vehicleRegistrationNumber) {
		this.vehicleRegistrationNumber = vehicleRegistrationNumber;
	}

	/**
	 * Getter and setter names keep the field's lowercase leading letter, as in getw, getk and
	 * getl, so callers must use that exact form.
	 */
	public int getwVehicleCharacteristicConstant() {
		return wVehicleCharacteristicConstant;
	}

	public void setwVehicleCharacteristicConstant(int wVehicleCharacteristicConstant) {
		this.wVehicleCharacteristicConstant = wVehicleCharacteristicConstant;
	}

	public int getkConstantOfRecordingEquipment() {
		return kConstantOfRecordingEquipment;
	}

	public void setkConstantOfRecordingEquipment(int kConstantOfRecordingEquipment) {
		this.kConstantOfRecordingEquipment = kConstantOfRecordingEquipment;
	}

	public int getlTyreCircumference() {
		return lTyreCircumference;
	}

	public void setlTyreCircumference(int lTyreCircumference) {
		this.lTyreCircumference = lTyreCircumference;
	}

	public String getTyreSize() {
		return tyreSize;
	}

	public void setTyreSize(String tyreSize) {
		this.tyreSize = tyreSize;
	}

	public byte getAuthorizedSpeed() {
		return authorizedSpeed;
	}

	public void setAuthorizedSpeed(byte authorizedSpeed) {
		this.authorizedSpeed = authorizedSpeed;
	}

	public int getOldOdometerValue() {
		return oldOdometerValue;
	}

	public void setOldOdometerValue(int oldOdometerValue) {
		this.oldOdometerValue = oldOdometerValue;
	}

	public int getNewOdometerValue() {
		return newOdometerValue;
	}

	public void setNewOdometerValue(int newOdometerValue) {
		this.newOdometerValue = newOdometerValue;
	}

	public long getOldTimeValue() {
		return oldTimeValue;
	}

	public void setOldTimeValue(long oldTimeValue) {
		this.oldTimeValue = oldTimeValue;
	}

	public long getNewTimeValue() {
		return newTimeValue;
	}

	public void setNewTimeValue(long newTimeValue) {
		this.newTimeValue = newTimeValue;
	}

	public long getNextCalibrationDate() {
		return nextCalibrationDate;
	}

	public void setNextCalibrationDate(long nextCalibrationDate) {
		this.nextCalibrationDate = nextCalibrationDate;
	}

	/**
	 * Reaches the numeric nation; getVehicleRegistrationNation above returns the separate String
	 * form.
	 */
	public short get_vehicleRegistrationNation() {
		return _vehicleRegistrationNation;
	}

	public void set_vehicleRegistrationNation(short _vehicleRegistrationNation) {
		this._vehicleRegistrationNation = _vehicleRegistrationNation;
	}
}
