/*
 * Holds one block of per-second speed bytes with the time it begins, as a bean whose array is
 * stored and returned by reference.
 */
package ro.norsazo.model.detailedspeed;

public class VuDetailedSpeedBlock {

    private int id;
    private long speedBlockBeginDate;
    private byte[] speedsPerSecond;
    private int parentId;

    /**
     * Accepts an array of any length, or null; only the no-argument constructor gives 60 entries.
     */
    public VuDetailedSpeedBlock(int id, long speedBlockBeginDate, byte[] speedsPerSecond, int parentId) {
        this.id = id;
        this.speedBlockBeginDate = speedBlockBeginDate;
        this.speedsPerSecond = speedsPerSecond;
        this.parentId = parentId;
    }

    public VuDetailedSpeedBlock() {
        this.id = 0;
        this.speedBlockBeginDate = 0;
        this.speedsPerSecond = new byte[60]; // one speed value per second of the block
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

    public long getSpeedBlockBeginDate() {
        return speedBlockBeginDate;
    }

    public void setSpeedBlockBeginDate(long speedBlockBeginDate) {
        this.speedBlockBeginDate = speedBlockBeginDate;
    }

    /**
     * Java bytes are signed, so a stored 200 reads back as -56; use value & 0xFF to get 200 again.
     * The array returned is the live one held here.
     */
    public byte[] getSpeedsPerSecond() {
        return speedsPerSecond;
    }

    public void setSpeedsPerSecond(byte[] speedsPerSecond) {
        this.speedsPerSecond = speedsPerSecond;
    }

}
