/*
 * Groups one unit's identification, paired sensor and calibration data under an int id and a
 * parentId. Callers reach the nested parts through the getters and can edit them in place or swap
 * them with the setters. Nothing here ties id to parentId or checks any value.
 */
package ro.norsazo.model.techicaldata;

public class TechnicalData {
	private int id;
	private VuIdentification vuIdentification;
	private SensorPaired sensorPaired;
	private VuCalibrationData vuCalibrationData;
	/**
	 * A separate int key that the class only stores; 0 is its value after the no-arg constructor.
	 */
	private int parentId;

	/**
	 * Stores each reference as given, with no null check or copy, so the caller and this object
	 * share the nested instances.
	 */
	public TechnicalData(int id, VuIdentification vuIdentification, SensorPaired sensorPaired, VuCalibrationData vuCalibrationData, int parentId) {
		this.id = id;
		this.vuIdentification = vuIdentification;
		this.sensorPaired = sensorPaired;
		this.vuCalibrationData = vuCalibrationData;
		this.parentId = parentId;
	}

	/**
	 * Builds empty nested objects so that chained calls such as
	 * getSensorPaired().getSensorApprovalNumber() don't fail on a null right after construction;
	 * each nested object applies its own defaults in turn.
	 */
	public TechnicalData() {
		this.id = 0;
		this.vuIdentification = new VuIdentification();
		this.sensorPaired = new SensorPaired();
		this.vuCalibrationData = new VuCalibrationData();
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

	public VuIdentification getVuIdentification() {
		return vuIdentification;
	}

	public void setVuIdentification(VuIdentification vuIdentification) {
		this.vuIdentification = vuIdentification;
	}

	public SensorPaired getSensorPaired() {
		return sensorPaired;
	}

	public void setSensorPaired(SensorPaired sensorPaired) {
		this.sensorPaired = sensorPaired;
	}

	public VuCalibrationData getVuCalibrationData() {
		return vuCalibrationData;
	}

	public void setVuCalibrationData(VuCalibrationData vuCalibrationData) {
		this.vuCalibrationData = vuCalibrationData;
	}
}
