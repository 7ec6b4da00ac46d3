/*
 * Holds one calibration record as a plain mutable bean: two constructors fill the fields, and
 * every field has a getter and setter that read or replace it directly, with no checks or
 * conversion. The no-argument constructor leaves numbers at 0 and strings null but creates fresh
 * registration and serial-number objects, so callers can fill those nested objects through the
 * getters instead of replacing them.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.ExtendedSerialNumber;
import ro.norsazo.model.VehicleRegistrationIdentification;

public class WorkshopCardCalibrationRecord {
    private int id;
    /**
     * Kept beside the String form below; neither constructor nor either setter derives one from
     * the other, so the two agree only when the caller sets both.
     */
    private byte _calibrationPurpose;
    private String calibrationPurpose;
    private String vehicleIdentificationNumber;
    private VehicleRegistrationIdentification vehicleRegistration;
    private String vuPartNumber;
    private ExtendedSerialNumber vuSerialNumber;
    private ExtendedSerialNumber sensorSerialNumber;
    /**
     * Plain int with no link to any object; like id, it is 0 after the no-argument constructor.
     */
    private int parentId;

    /**
     * Stores every argument as given, nulls included, so the nested objects stay shared with the
     * caller rather than copied into this record.
     */
    public WorkshopCardCalibrationRecord(int id, byte _calibrationPurpose, String calibrationPurpose, String vehicleIdentificationNumber, VehicleRegistrationIdentification vehicleRegistration, String vuPartNumber, ExtendedSerialNumber vuSerialNumber, ExtendedSerialNumber sensorSerialNumber, int parentId) {
        this.id = id;
        this._calibrationPurpose = _calibrationPurpose;
        this.calibrationPurpose = calibrationPurpose;
        this.vehicleIdentificationNumber = vehicleIdentificationNumber;
        this.vehicleRegistration = vehicleRegistration;
        this.vuPartNumber = vuPartNumber;
        this.vuSerialNumber = vuSerialNumber;
        this.sensorSerialNumber = sensorSerialNumber;
        this.parentId = parentId;
    }

    public WorkshopCardCalibrationRecord() {
        this.id = 0;
        this._calibrationPurpose = 0;
        this.calibrationPurpose = null;
        this.vehicleIdentificationNumber = null;
        // Non-null here so the result of getVehicleRegistration() can be filled in place right
        // after construction.
        this.vehicleRegistration = new VehicleRegistrationIdentification();
        this.vuPartNumber = null;
        this.vuSerialNumber = new ExtendedSerialNumber();
        this.sensorSerialNumber = new ExtendedSerialNumber();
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

    public byte get_calibrationPurpose() {
        return _calibrationPurpose;
    }

    public void set_calibrationPurpose(byte _calibrationPurpose) {
        this._calibrationPurpose = _calibrationPurpose;
    }

    public String getCalibrationPurpose() {
        return calibrationPurpose;
    }

    public void setCalibrationPurpose(String calibrationPurpose) {
        this.calibrationPurpose = calibrationPurpose;
    }

    public String getVehicleIdentificationNumber() {
        return vehicleIdentificationNumber;
    }

    public void setVehicleIdentificationNumber(String vehicleIdentificationNumber) {
        this.vehicleIdentificationNumber = vehicleIdentificationNumber;
    }

    public VehicleRegistrationIdentification getVehicleRegistration() {
        return vehicleRegistration;
    }

    public void setVehicleRegistration(VehicleRegistrationIdentification vehicleRegistration) {
        this.vehicleRegistration = vehicleRegistration;
    }

    public String getVuPartNumber() {
        return vuPartNumber;
    }

    public void setVuPartNumber(String vuPartNumber) {
        this.vuPartNumber = vuPartNumber;
    }

    /**
     * Returns the stored object itself, so changing it through the result changes this record too.
     */
    public ExtendedSerialNumber getVuSerialNumber() {
        return vuSerialNumber;
    }

    public void setVuSerialNumber(ExtendedSerialNumber vuSerialNumber) {
        this.vuSerialNumber = vuSerialNumber;
    }

    public ExtendedSerialNumber getSensorSerialNumber() {
        return sensorSerialNumber;
    }

    public void setSensorSerialNumber(ExtendedSerialNumber sensorSerialNumber) {
        this.sensorSerialNumber = sensorSerialNumber;
    }
}
