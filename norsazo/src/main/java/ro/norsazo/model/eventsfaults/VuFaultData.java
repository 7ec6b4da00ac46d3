/*
 * Pairs a short fault count with the list of fault records, laid out like VuEventData; the count
 * and the list are set separately, and nothing keeps them equal.
 */
package ro.norsazo.model.eventsfaults;

import java.util.ArrayList;

public class VuFaultData {
    private short noOfVuFaults;
    private ArrayList<VuFaultRecord> vuFaultRecords;

    public VuFaultData(short noOfVuFaults, ArrayList<VuFaultRecord> vuFaultRecords) {
        this.noOfVuFaults = noOfVuFaults;
        this.vuFaultRecords = vuFaultRecords;
    }

    /**
     * Starts with a count of 0 and an empty, non-null list that can be filled through
     * getVuFaultRecords().
     */
    public VuFaultData() {
        this.noOfVuFaults = 0;
        this.vuFaultRecords = new ArrayList<>();
    }

    public short getNoOfVuFaults() {
        return noOfVuFaults;
    }

    public void setNoOfVuFaults(short noOfVuFaults) {
        this.noOfVuFaults = noOfVuFaults;
    }

    public ArrayList<VuFaultRecord> getVuFaultRecords() {
        return vuFaultRecords;
    }

    public void setVuFaultRecords(ArrayList<VuFaultRecord> vuFaultRecords) {
        this.vuFaultRecords = vuFaultRecords;
    }
}
