/*
 * Carries three lists (events, faults and overspeeding events) as a lighter bundle than
 * EventsFaults, with no ids and no time-adjustment or overspeeding-control data.
 */
package ro.norsazo.model.eventsfaults;

import java.util.List;

public class EventsFaultsSimplified {
    private List<VuEventRecord> events;
    private List<VuFaultRecord> faults;
    private List<VuOverSpeedingEventRecord> overspeedingEvents;

    /**
     * The only constructor: the lists are kept as passed, not copied, and may be null, since
     * nothing checks them.
     */
    public EventsFaultsSimplified(List<VuEventRecord> events, List<VuFaultRecord> faults, List<VuOverSpeedingEventRecord> overspeedingEvents) {
        this.events = events;
        this.faults = faults;
        this.overspeedingEvents = overspeedingEvents;
    }

    /**
     * Returns the caller's own list object.
     */
    public List<VuEventRecord> getEvents() {
        return events;
    }

    public void setEvents(List<VuEventRecord> events) {
        this.events = events;
    }

    public List<VuFaultRecord> getFaults() {
        return faults;
    }

    public void setFaults(List<VuFaultRecord> faults) {
        this.faults = faults;
    }

    public List<VuOverSpeedingEventRecord> getOverspeedingEvents() {
        return overspeedingEvents;
    }

    public void setOverspeedingEvents(List<VuOverSpeedingEventRecord> overspeedingEvents) {
        this.overspeedingEvents = overspeedingEvents;
    }
}
