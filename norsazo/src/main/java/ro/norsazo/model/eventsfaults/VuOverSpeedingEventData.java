/*
 * Pairs a short event count with a list of VuOverSpeedingEventRecord objects. The class only
 * stores and returns them and never compares the count with the list size.
 */
package ro.norsazo.model.eventsfaults;

import java.util.ArrayList;

public class VuOverSpeedingEventData {
    private short noOfVuOverspeedingEvents;
    private ArrayList<VuOverSpeedingEventRecord> vuOverSpeedingEventRecords;


    public VuOverSpeedingEventData(short noOfVuOverspeedingEvents, ArrayList<VuOverSpeedingEventRecord> vuOverSpeedingEventRecords) {
        this.noOfVuOverspeedingEvents = noOfVuOverspeedingEvents;
        this.vuOverSpeedingEventRecords = vuOverSpeedingEventRecords;
    }

    /**
     * Starts with zero and an empty list rather than null, so callers can add records through the
     * list getter without first setting one.
     */
    public VuOverSpeedingEventData() {
        this.noOfVuOverspeedingEvents = 0;
        this.vuOverSpeedingEventRecords = new ArrayList<VuOverSpeedingEventRecord>();
    }

    public short getNoOfVuOverspeedingEvents() {
        return noOfVuOverspeedingEvents;
    }

    public void setNoOfVuOverspeedingEvents(short noOfVuOverspeedingEvents) {
        this.noOfVuOverspeedingEvents = noOfVuOverspeedingEvents;
    }

    /**
     * Returns the held list itself, so adding to or removing from it changes this object's
     * contents.
     */
    public ArrayList<VuOverSpeedingEventRecord> getVuOverSpeedingEventRecords() {
        return vuOverSpeedingEventRecords;
    }

    public void setVuOverSpeedingEventRecords(ArrayList<VuOverSpeedingEventRecord> vuOverSpeedingEventRecords) {
        this.vuOverSpeedingEventRecords = vuOverSpeedingEventRecords;
    }
}
