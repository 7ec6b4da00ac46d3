/*
 * Keeps a record count together with a list of calibration records. The count and the list are
 * stored apart and neither keeps the other up to date.
 */
package ro.norsazo.model.techicaldata;

import java.util.ArrayList;

public class VuCalibrationData {
	/**
	 * A short, so it can't hold counts above 32767, and it is not derived from the list size. If
	 * three records are added through the getter, this still reads 0 until
	 * setNoOfVuCalibrationRecords is called.
	 */
	private short noOfVuCalibrationRecords;
	/**
	 * Both constructors assign this field again, so the initializer only gives a starting value
	 * that is then replaced.
	 */
	private ArrayList<VuCalibrationRecord> vuCalibrationRecords = new ArrayList<VuCalibrationRecord>();

	public VuCalibrationData(short noOfVuCalibrationRecords, ArrayList<VuCalibrationRecord> vuCalibrationRecords) {
		this.noOfVuCalibrationRecords = noOfVuCalibrationRecords;
		this.vuCalibrationRecords = vuCalibrationRecords;
	}

	public VuCalibrationData() {
		this.noOfVuCalibrationRecords = 0;
		this.vuCalibrationRecords = new ArrayList<VuCalibrationRecord>();
	}

	public short getNoOfVuCalibrationRecords() {
		return noOfVuCalibrationRecords;
	}

	public void setNoOfVuCalibrationRecords(short noOfVuCalibrationRecords) {
		this.noOfVuCalibrationRecords = noOfVuCalibrationRecords;
	}

	/**
	 * Hands back the stored list itself, so records added or removed through it change this object
	 * directly.
	 */
	public ArrayList<VuCalibrationRecord> getVuCalibrationRecords() {
		return vuCalibrationRecords;
	}

	public void setVuCalibrationRecords(ArrayList<VuCalibrationRecord> vuCalibrationRecords) {
		this.vuCalibrationRecords = vuCalibrationRecords;
	}

}
