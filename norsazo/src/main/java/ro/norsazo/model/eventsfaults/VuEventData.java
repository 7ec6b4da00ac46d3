/*
 * Pairs a short event count with the list of event records; the count is never derived from the
 * list, so the two agree only when the caller sets both.
 */
package ro.norsazo.model.eventsfaults;

import java.util.ArrayList;

public class VuEventData {
    /**
     * A short, so counts above 32767 cannot be held; 32768 cast to short becomes -32768.
     */
    private short noOfVuEvents;
    private ArrayList<VuEventRecord> vuEventRecords;

    public VuEventData(short noOfVuEvents, ArrayList<VuEventRecord> vuEventRecords) {
        this.noOfVuEvents = noOfVuEvents;
        this.vuEventRecords = vuEventRecords;
    }

    public VuEventData() {
        this.noOfVuEvents = 0;
        this.vuEventRecords = new ArrayList<>();
    }

    public short getNoOfVuEvents() {
        return noOfVuEvents;
    }

    public void setNoOfVuEvents(short noOfVuEvents) {
        this.noOfVuEvents = noOfVuEvents;
    }

    public ArrayList<VuEventRecord> getVuEventRecords() {
        return vuEventRecords;
    }

    public void setVuEventRecords(ArrayList<VuEventRecord> vuEventRecords) {
        this.vuEventRecords = vuEventRecords;
    }
}
