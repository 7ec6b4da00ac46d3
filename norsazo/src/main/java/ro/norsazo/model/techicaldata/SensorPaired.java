/*
 * Holds the identity of a paired sensor: its serial number, its approval number and its first
 * pairing date. The class only stores and returns these values and does no checks of its own.
 */
package ro.norsazo.model.techicaldata;

import ro.norsazo.model.ExtendedSerialNumber;

public class SensorPaired {
	private ExtendedSerialNumber sensorSerialNumber;
	private String sensorApprovalNumber;
	/**
	 * The date is a plain long with no unit or epoch fixed here, and 0 is what the no-arg
	 * constructor leaves in place.
	 */
	private long sensorPairingDateFirst;

	/**
	 * The arguments are stored as given, so a null serial number stays null.
	 */
	public SensorPaired(ExtendedSerialNumber sensorSerialNumber, String sensorApprovalNumber, long sensorPairingDateFirst) {
		this.sensorSerialNumber = sensorSerialNumber;
		this.sensorApprovalNumber = sensorApprovalNumber;
		this.sensorPairingDateFirst = sensorPairingDateFirst;
	}

	/**
	 * Starts with an empty serial-number object, so getSensorSerialNumber returns an object and
	 * not null until a setter replaces it; the approval number stays null.
	 */
	public SensorPaired() {
		this.sensorSerialNumber = new ExtendedSerialNumber();
		this.sensorApprovalNumber = null;
		this.sensorPairingDateFirst = 0;
	}

	/**
	 * Returns the stored object itself, so changes made through it show up in this SensorPaired.
	 */
	public ExtendedSerialNumber getSensorSerialNumber() {
		return sensorSerialNumber;
	}

	public void setSensorSerialNumber(ExtendedSerialNumber sensorSerialNumber) {
		this.sensorSerialNumber = sensorSerialNumber;
	}

	public String getSensorApprovalNumber() {
		return sensorApprovalNumber;
	}

	public void setSensorApprovalNumber(String sensorApprovalNumber) {
		this.sensorApprovalNumber = sensorApprovalNumber;
	}

	public long getSensorPairingDateFirst() {
		return sensorPairingDateFirst;
	}

	public void setSensorPairingDateFirst(long sensorPairingDateFirst) {
		this.sensorPairingDateFirst = sensorPairingDateFirst;
	}

}
