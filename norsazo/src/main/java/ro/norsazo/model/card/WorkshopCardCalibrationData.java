/*
 * Holds a total count, a short pointer and a list of calibration records side by side. Nothing
 * ties the count or the pointer to the list's size, so whoever sets them keeps them consistent.
 */
package ro.norsazo.model.card;

import java.util.ArrayList;

public class WorkshopCardCalibrationData {
    private int calibrationTotalNumber;
    /**
     * A short, so values past 32767 do not fit; the no-arg constructor starts it at 0.
     */
    private short calibrationPointerNewestRecord;
    /**
     * Unlike the other two fields, this list has package access, so classes in
     * ro.norsazo.model.card can read or replace it without the setter.
     */
    ArrayList<WorkshopCardCalibrationRecord> workshopCardCalibrationRecords;

    public WorkshopCardCalibrationData(int calibrationTotalNumber, short calibrationPointerNewestRecord, ArrayList<WorkshopCardCalibrationRecord> workshopCardCalibrationRecords) {
        this.calibrationTotalNumber = calibrationTotalNumber;
        this.calibrationPointerNewestRecord = calibrationPointerNewestRecord;
        this.workshopCardCalibrationRecords = workshopCardCalibrationRecords;
    }

    public WorkshopCardCalibrationData() {
        this.calibrationTotalNumber = 0;
        this.calibrationPointerNewestRecord = 0;
        this.workshopCardCalibrationRecords = new ArrayList<WorkshopCardCalibrationRecord>();
    }

    public int getCalibrationTotalNumber() {
        return calibrationTotalNumber;
    }

    public void setCalibrationTotalNumber(int calibrationTotalNumber) {
        this.calibrationTotalNumber = calibrationTotalNumber;
    }

    public short getCalibrationPointerNewestRecord() {
        return calibrationPointerNewestRecord;
    }

    public void setCalibrationPointerNewestRecord(short calibrationPointerNewestRecord) {
        this.calibrationPointerNewestRecord = calibrationPointerNewestRecord;
    }

    /**
     * Returns the list itself, so records added through it become part of this object.
     */
    public ArrayList<WorkshopCardCalibrationRecord> getWorkshopCardCalibrationRecords() {
        return workshopCardCalibrationRecords;
    }

    public void setWorkshopCardCalibrationRecords(ArrayList<WorkshopCardCalibrationRecord> workshopCardCalibrationRecords) {
        this.workshopCardCalibrationRecords = workshopCardCalibrationRecords;
    }
}
