/*
 * Holds a serial number as a long, with month-year, type and manufacturer code kept as Strings.
 * The default constructor sets the long to 0 and the Strings to null.
 */
package ro.norsazo.model;

public class ExtendedSerialNumber {
	/**
	 * Because this is a long, any value up to 2^63-1 fits, including unsigned 32-bit values that
	 * an int would show as negative.
	 */
	private long serialNumber;
	private String monthYear;
	private String typeOCTET;
	private String manufacturerCode;

	public ExtendedSerialNumber(long serialNumber, String monthYear, String typeOCTET, String manufacturerCode) {
		this.serialNumber = serialNumber;
		this.monthYear = monthYear;
		this.typeOCTET = typeOCTET;
		this.manufacturerCode = manufacturerCode;
	}

	public ExtendedSerialNumber() {
		this.serialNumber = 0;
		this.monthYear = null;
		this.typeOCTET = null;
		this.manufacturerCode = null;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getMonthYear() {
		return monthYear;
	}

	public void setMonthYear(String monthYear) {
		this.monthYear = monthYear;
	}

	public String getTypeOCTET() {
		return typeOCTET;
	}

	public void setTypeOCTET(String typeOCTET) {
		this.typeOCTET = typeOCTET;
	}

	public String getManufacturerCode() {
		return manufacturerCode;
	}

	public void setManufacturerCode(String manufacturerCode) {
		this.manufacturerCode = manufacturerCode;
	}
}
