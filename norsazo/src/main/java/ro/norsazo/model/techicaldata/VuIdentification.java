/*
 * Describes a vehicle unit: the manufacturer's name and address, the part number, the serial
 * number, the software identification, the manufacturing date and the approval number. The class
 * only holds these values, and the nested objects are reached through getters that hand back the
 * stored references.
 */
package ro.norsazo.model.techicaldata;

import ro.norsazo.model.Address;
import ro.norsazo.model.ExtendedSerialNumber;
import ro.norsazo.model.Name;

public class VuIdentification {
	private Name vuManufacturerName;
	private Address vuManufacturerAddress;
	private String vuPartNumber;
	private ExtendedSerialNumber vuSerialNumber;
	private VuSoftwareIdentification vuSoftwareIdentification;
	/**
	 * A long with no unit set here; the no-arg constructor leaves it at 0.
	 */
	private long vuManufacturingDate;
	private String vuApprovalNumber;

	/**
	 * Each argument is stored as passed, with no validation or copying.
	 */
	public VuIdentification(Name vuManufacturerName, Address vuManufacturerAddress, String vuPartNumber, ExtendedSerialNumber vuSerialNumber, VuSoftwareIdentification vuSoftwareIdentification, long vuManufacturingDate, String vuApprovalNumber) {
		this.vuManufacturerName = vuManufacturerName;
		this.vuManufacturerAddress = vuManufacturerAddress;
		this.vuPartNumber = vuPartNumber;
		this.vuSerialNumber = vuSerialNumber;
		this.vuSoftwareIdentification = vuSoftwareIdentification;
		this.vuManufacturingDate = vuManufacturingDate;
		this.vuApprovalNumber = vuApprovalNumber;
	}

	/**
	 * Object-typed fields get new empty instances, so
	 * getVuSoftwareIdentification().getVuSoftwareVersion() works right away and returns null. The
	 * part number and approval number start as null rather than as empty strings.
	 */
	public VuIdentification() {
		this.vuManufacturerName = new Name();
		this.vuManufacturerAddress = new Address();
		this.vuPartNumber = null;
		this.vuSerialNumber = new ExtendedSerialNumber();
		this.vuSoftwareIdentification = new VuSoftwareIdentification();
		this.vuManufacturingDate = 0;
		this.vuApprovalNumber = null;
	}

	public Name getVuManufacturerName() {
		return vuManufacturerName;
	}

	public void setVuManufacturerName(Name vuManufacturerName) {
		this.vuManufacturerName = vuManufacturerName;
	}

	public Address getVuManufacturerAddress() {
		return vuManufacturerAddress;
	}

	public void setVuManufacturerAddress(Address vuManufacturerAddress) {
		this.vuManufacturerAddress = vuManufacturerAddress;
	}

	public String getVuPartNumber() {
		return vuPartNumber;
	}

	public void setVuPartNumber(String vuPartNumber) {
		this.vuPartNumber = vuPartNumber;
	}

	public ExtendedSerialNumber getVuSerialNumber() {
		return vuSerialNumber;
	}

	public void setVuSerialNumber(ExtendedSerialNumber vuSerialNumber) {
		this.vuSerialNumber = vuSerialNumber;
	}

	/**
	 * Returns the nested instance itself, so setting its version or date through it changes this
	 * identification.
	 */
	public VuSoftwareIdentification getVuSoftwareIdentification() {
		return vuSoftwareIdentification;
	}

	public void setVuSoftwareIdentification(VuSoftwareIdentification vuSoftwareIdentification) {
		this.vuSoftwareIdentification = vuSoftwareIdentification;
	}

	public long getVuManufacturingDate() {
		return vuManufacturingDate;
	}

	public void setVuManufacturingDate(long vuManufacturingDate) {
		this.vuManufacturingDate = vuManufacturingDate;
	}

	public String getVuApprovalNumber() {
		return vuApprovalNumber;
	}

	public void setVuApprovalNumber(String vuApprovalNumber) {
		this.vuApprovalNumber = vuApprovalNumber;
	}

}
