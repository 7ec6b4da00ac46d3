/*
 * Pairs a registration number string with a one-byte code page. The default constructor leaves
 * them at 0 and null, and the two-argument one sets both.
 */
package ro.norsazo.model;

public class VehicleRegistrationNumber {
	private byte codePage;
	private String vehicleRegNumber;

	public VehicleRegistrationNumber() {
		this.codePage = 0;
		this.vehicleRegNumber = null;
	}

	public VehicleRegistrationNumber(byte codePage, String vehicleRegNumber) {
		super();
		this.codePage = codePage;
		this.vehicleRegNumber = vehicleRegNumber;
	}

	public byte getCodePage() {
		return codePage;
	}

	public void setCodePage(byte codePage) {
		this.codePage = codePage;
	}

	public String getVehicleRegNumber() {
		return vehicleRegNumber;
	}

	public void setVehicleRegNumber(String vehicleRegNumber) {
		this.vehicleRegNumber = vehicleRegNumber;
	}

}
