/*
 * Pairs a record count with the list of card records; the count is stored apart from the list and
 * never checked against its size.
 */
package ro.norsazo.model.activity;

import java.util.ArrayList;

public class VuCardIWData {

    private int noOfVuCardIWRecords;
    private ArrayList<VuCardIWRecord> vuCardIWRecords;

    public VuCardIWData( int noOfVuCardIWRecords, ArrayList<VuCardIWRecord> vuCardIWRecords ) {

        this.noOfVuCardIWRecords = noOfVuCardIWRecords;
        this.vuCardIWRecords = vuCardIWRecords;

    }

    /**
     * Starts with an empty list, so callers can add to getVuCardIWRecords() right away; the
     * returned list is the stored one, yet adding to it does not raise the count.
     */
    public VuCardIWData() {

        this.noOfVuCardIWRecords = 0;
        this.vuCardIWRecords = new ArrayList<VuCardIWRecord>();

    }

    public int getNoOfVuCardIWRecords() {

        return this.noOfVuCardIWRecords;

    }

    public void setNoOfVuCardIWRecords( int noOfVuCardIWRecords ) {

        this.noOfVuCardIWRecords = noOfVuCardIWRecords;

    }

    public ArrayList<VuCardIWRecord> getVuCardIWRecords() {

        return this.vuCardIWRecords;

    }

    public void setVuCardIWRecords( ArrayList<VuCardIWRecord> vuCardIWRecords ) {

        this.vuCardIWRecords = vuCardIWRecords;

    }

}
