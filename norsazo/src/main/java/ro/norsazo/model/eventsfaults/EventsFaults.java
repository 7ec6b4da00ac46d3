/*
 * Bundles five groups of data (faults, events, overspeeding control, overspeeding events and time
 * adjustments) with an id and parent id. Each group is a separate object stored by reference. The
 * no-argument constructor creates a fresh instance of each, so every getter returns non-null until
 * a setter replaces it, and callers can fill each group through its own getters.
 */
package ro.norsazo.model.eventsfaults;

public class EventsFaults {
    private int id;
    private VuFaultData vuFaultData;
    private VuEventData vuEventData;
    private VuOverSpeedingControlData vuOverSpeedingControlData;
    private VuOverSpeedingEventData vuOverSpeedingEventData;
    private VuTimeAdjusmentData vuTimeAdjusmentData;
    private int parentId;

    /**
     * Stores every argument as given, so any group may be null here, unlike after the no-argument
     * constructor.
     */
    public EventsFaults(int id, VuFaultData vuFaultData, VuEventData vuEventData, VuOverSpeedingControlData vuOverSpeedingControlData, VuOverSpeedingEventData vuOverSpeedingEventData, VuTimeAdjusmentData vuTimeAdjusmentData, int parentId) {
        this.id = id;
        this.vuFaultData = vuFaultData;
        this.vuEventData = vuEventData;
        this.vuOverSpeedingControlData = vuOverSpeedingControlData;
        this.vuOverSpeedingEventData = vuOverSpeedingEventData;
        this.vuTimeAdjusmentData = vuTimeAdjusmentData;
        this.parentId = parentId;
    }

    public EventsFaults() {
        this.id = 0;
        // Each group gets its own new object, so two EventsFaults built this way never share a
        // group.
        this.vuFaultData = new VuFaultData();
        this.vuEventData = new VuEventData();
        this.vuOverSpeedingControlData = new VuOverSpeedingControlData();
        this.vuOverSpeedingEventData = new VuOverSpeedingEventData();
        this.vuTimeAdjusmentData = new VuTimeAdjusmentData();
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


    public VuFaultData getVuFaultData() {
        return vuFaultData;
    }

    /**
     * Replaces the whole group; a null argument makes getVuFaultData() return null afterwards.
     */
    public void setVuFaultData(VuFaultData vuFaultData) {
        this.vuFaultData = vuFaultData;
    }

    public VuEventData getVuEventData() {
        return vuEventData;
    }

    public void setVuEventData(VuEventData vuEventData) {
        this.vuEventData = vuEventData;
    }

    public VuOverSpeedingControlData getVuOverSpeedingControlData() {
        return vuOverSpeedingControlData;
    }

    public void setVuOverSpeedingControlData(VuOverSpeedingControlData vuOverSpeedingControlData) {
        this.vuOverSpeedingControlData = vuOverSpeedingControlData;
    }

    public VuOverSpeedingEventData getVuOverSpeedingEventData() {
        return vuOverSpeedingEventData;
    }

    public void setVuOverSpeedingEventData(VuOverSpeedingEventData vuOverSpeedingEventData) {
        this.vuOverSpeedingEventData = vuOverSpeedingEventData;
    }

    /**
     * Returns the stored time-adjustment object itself, so edits through it change this bundle.
     */
    public VuTimeAdjusmentData getVuTimeAdjusmentData() {
        return vuTimeAdjusmentData;
    }

    public void setVuTimeAdjusmentData(VuTimeAdjusmentData vuTimeAdjusmentData) {
        this.vuTimeAdjusmentData = vuTimeAdjusmentData;
    }
}
