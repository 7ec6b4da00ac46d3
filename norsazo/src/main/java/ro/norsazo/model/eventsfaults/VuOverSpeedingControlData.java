/*
 * Holds three values about overspeed control together: two long time values and a short count.
 * Each is set through the constructors or setters and returned unchanged by the getters, and no
 * method relates them to one another.
 */
package ro.norsazo.model.eventsfaults;

public class VuOverSpeedingControlData {

    private long lastOverspeedControlTime;
    private long firstOverspeedSince;
    /**
     * Stored as a short, so the count is limited to -32768 through 32767, and nothing here rejects
     * negative values.
     */
    private short numberOfOverspeedSince;

    public VuOverSpeedingControlData(long lastOverspeedControlTime, long firstOverspeedSince, short numberOfOverspeedSince) {
        this.lastOverspeedControlTime = lastOverspeedControlTime;
        this.firstOverspeedSince = firstOverspeedSince;
        this.numberOfOverspeedSince = numberOfOverspeedSince;
    }

    /**
     * All three fields start at zero, which callers cannot tell apart from a real zero value.
     */
    public VuOverSpeedingControlData() {
        this.lastOverspeedControlTime = 0;
        this.firstOverspeedSince = 0;
        this.numberOfOverspeedSince = 0;
    }

    public long getLastOverspeedControlTime() {
        return lastOverspeedControlTime;
    }

    public void setLastOverspeedControlTime(long lastOverspeedControlTime) {
        this.lastOverspeedControlTime = lastOverspeedControlTime;
    }

    public long getFirstOverspeedSince() {
        return firstOverspeedSince;
    }

    public void setFirstOverspeedSince(long firstOverspeedSince) {
        this.firstOverspeedSince = firstOverspeedSince;
    }

    public short getNumberOfOverspeedSince() {
        return numberOfOverspeedSince;
    }

    public void setNumberOfOverspeedSince(short numberOfOverspeedSince) {
        this.numberOfOverspeedSince = numberOfOverspeedSince;
    }
}
