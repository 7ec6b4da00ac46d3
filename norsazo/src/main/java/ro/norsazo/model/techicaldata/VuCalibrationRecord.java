/*
 * Describes one calibration entry: the purpose, the workshop (name, address, card number and card
 * expiry), and the vehicle's identification and registration. It also has its own int id and a
 * parentId, which the code only stores. The purpose is kept twice, as a raw byte and as a String,
 * and the class does not convert between them.
 */
package ro.norsazo.model.techicaldata;

import ro.norsazo.model.Address;
import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.Name;
import ro.norsazo.model.VehicleRegistrationIdentification;

public class VuCalibrationRecord {
	private int id;
	/**
	 * Raw purpose code. It has its own accessors, get_calibrationPurpose and
	 * set_calibrationPurpose, which are separate from the String ones.
	 */
	private byte _calibrationPurpose;
	/**
	 * Text form of the purpose. Setting one form never updates the other, so a caller that changes
	 * the byte must also set this String if the two are to match.
	 */
	private String calibrationPurpose;
	private Name workshopName;
	private Address workshopAddress;
	private FullCardNumber workshopCardNumber;
	/**
	 * A long whose unit is not fixed here; 0 after the no-arg constructor.
	 */
	private long workshopCardExpiryDate;
	private String vehicleIdentificationNumber;
	private VehicleRegistrationIdentification vehicleRegistrationIdentification;
	/**
	 * Stored for the caller; nothing here checks it against id or against any other record.
	 */
	private int parentId;

	/**
	 * The arguments are taken as they come, with no null checks or copies, so nested objects are
	 * shared with the caller.
	 */
	public VuCalibrationRecord(int id, byte _calibrationPurpose, String calibrationPurpose, Name workshopName, Address workshopAddress, FullCardNumber workshopCardNumber, long workshopCardExpiryDate, String vehicleIdentificationNumber, VehicleRegistrationIdentification vehicleRegistrationIdentification, int parentId) {
		this.id = id;
		this._calibrationPurpose = _calibrationPurpose;
		this.calibrationPurpose = calibrationPurpose;
		this.workshopName = workshopName;
		this.workshopAddress = workshopAddress;
		this.workshopCardNumber = workshopCardNumber;
		this.workshopCardExpiryDate = workshopCardExpiryDate;
		this.vehicleIdentificationNumber = vehicleIdentificationNumber;
		this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
		this.parentId = parentId;
	}

	/**
	 * Fills each object-typed field with a fresh empty instance so that chained getters don't
	 * return null, but both purpose text and vehicleIdentificationNumber start as null and numeric
	 * fields start at 0.
	 */
	public VuCalibrationRecord() {
		this.id = 0;
		this._calibrationPurpose = 0;
		this.calibrationPurpose = null;
		this.workshopName = new Name();
		this.workshopAddress = new Address();
		this.workshopCardNumber = new FullCardNumber();
		this.workshopCardExpiryDate = 0;
		this.vehicleIdentificationNumber = null;
		this.vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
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

	public String getCalibrationPurpose() {
		return calibrationPurpose;
	}

	public void setCalibrationPurpose(String calibrationPurpose) {
		this.calibrationPurpose = calibrationPurpose;
	}

	/**
	 * Like the other object getters, it returns the stored instance, so any change made through it
	 * changes this record.
	 */
	public Name getWorkshopName() {
		return workshopName;
	}

	public void setWorkshopName(Name workshopName) {
		this.workshopName = workshopName;
	}

	public Address getWorkshopAddress() {
		return workshopAddress;
	}

	public void setWorkshopAddress(Address workshopAddress) {
		this.workshopAddress = workshopAddress;
	}

	public FullCardNumber getWorkshopCardNumber() {
		return workshopCardNumber;
	}

	public void setWorkshopCardNumber(FullCardNumber workshopCardNumber) {
		this.workshopCardNumber = workshopCardNumber;
	}

	public long getWorkshopCardExpiryDate() {
		return workshopCardExpiryDate;
	}

	public void setWorkshopCardExpiryDate(long workshopCardExpiryDate) {
		this.workshopCardExpiryDate = workshopCardExpiryDate;
	}

	public String getVehicleIdentificationNumber() {
		return vehicleIdentificationNumber;
	}

	public void setVehicleIdentificationNumber(String vehicleIdentificationNumber) {
		this.vehicleIdentificationNumber = vehicleIdentificationNumber;
	}

	public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
		return vehicleRegistrationIdentification;
	}

	public void setVehicleRegistrationIdentification(VehicleRegistrationIdentification vehicleRegistrationIdentification) {
		this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
	}

	/**
	 * The underscore getter and setter reach the byte form only and leave calibrationPurpose
	 * untouched.
	 */
	public byte get_calibrationPurpose() {
		return _calibrationPurpose;
	}

	public void set_calibrationPurpose(byte _calibrationPurpose) {
		this._calibrationPurpose = _calibrationPurpose;
	}

}
