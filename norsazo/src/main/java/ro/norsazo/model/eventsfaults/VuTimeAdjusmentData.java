/*
 * Pairs a short count with a list of VuTimeAdjusmentRecord objects. Both are stored and returned
 * as given, and the count is never checked against the list size.
 */
package ro.norsazo.model.eventsfaults;

import java.util.ArrayList;

public class VuTimeAdjusmentData {

    private short noOfVuTimeAdjRecords;
    private ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords;

    public VuTimeAdjusmentData(short noOfVuTimeAdjRecords, ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords) {
        this.noOfVuTimeAdjRecords = noOfVuTimeAdjRecords;
        this.vuTimeAdjusmentRecords = vuTimeAdjusmentRecords;
    }

    /**
     * Starts with count zero and an empty list, so the list getter does not return null unless
     * null is set or passed in.
     */
    public VuTimeAdjusmentData() {
        this.noOfVuTimeAdjRecords = 0;
        this.vuTimeAdjusmentRecords = new ArrayList<VuTimeAdjusmentRecord>();
    }

    public short getNoOfVuTimeAdjRecords() {
        return noOfVuTimeAdjRecords;
    }

    public void setNoOfVuTimeAdjRecords(short noOfVuTimeAdjRecords) {
        this.noOfVuTimeAdjRecords = noOfVuTimeAdjRecords;
    }

    /**
     * Returns the held list itself, so changes made through it alter this object.
     */
    public ArrayList<VuTimeAdjusmentRecord> getVuTimeAdjusmentRecords() {
        return vuTimeAdjusmentRecords;
    }

    public void setVuTimeAdjusmentRecords(ArrayList<VuTimeAdjusmentRecord> vuTimeAdjusmentRecords) {
        this.vuTimeAdjusmentRecords = vuTimeAdjusmentRecords;
    }
}
