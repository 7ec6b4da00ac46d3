/*
 * Pairs a short count of place records with the list of those records; the count and the list are
 * stored separately and never compared.
 */
package ro.norsazo.model.activity;

import java.util.ArrayList;

public class VuPlaceDailyWorkPeriodData {

    /**
     * Held as a short, so it ranges from -32768 to 32767; an int cast down wraps, for example
     * (short) 40000 gives -25536.
     */
    private short noOfPlaceRecords;
    private ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords;

    public VuPlaceDailyWorkPeriodData( short noOfPlaceRecords, ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords ) {

        this.noOfPlaceRecords = noOfPlaceRecords;
        this.vuPlaceDailyWorkPeriodRecords = vuPlaceDailyWorkPeriodRecords;

    }

    /**
     * Starts with an empty list that getVuPlaceDailyWorkPeriodRecords() returns directly, so
     * additions through it land in this object.
     */
    public VuPlaceDailyWorkPeriodData() {

        this.noOfPlaceRecords = 0;
        this.vuPlaceDailyWorkPeriodRecords = new ArrayList<VuPlaceDailyWorkPeriodRecord>();

    }

    public short getNoOfPlaceRecords() {

        return this.noOfPlaceRecords;

    }

    public void setNoOfPlaceRecords( short noOfPlaceRecords ) {

        this.noOfPlaceRecords = noOfPlaceRecords;

    }

    public ArrayList<VuPlaceDailyWorkPeriodRecord> getVuPlaceDailyWorkPeriodRecords() {

        return this.vuPlaceDailyWorkPeriodRecords;

    }

    public void setVuPlaceDailyWorkPeriodRecords( ArrayList<VuPlaceDailyWorkPeriodRecord> vuPlaceDailyWorkPeriodRecords ) {

        this.vuPlaceDailyWorkPeriodRecords = vuPlaceDailyWorkPeriodRecords;

    }

}
