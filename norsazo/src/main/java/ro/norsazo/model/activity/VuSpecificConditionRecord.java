/*
 * Holds one condition entry: an entry time as a long, the condition type kept both as a raw short
 * and as a String, and an id with a parent link.
 */
package ro.norsazo.model.activity;

public class VuSpecificConditionRecord {

    private int id;
    private long entryTime;
    /**
     * Raw type code; the String form in specificConditionType has its own setter, so changing one
     * leaves the other as it was.
     */
    private short _specificConditionType;
    private String specificConditionType;
    private int parentId;

    public VuSpecificConditionRecord( int id, long entryTime, short _specificConditionType, String specificConditionType, int parentId ) {

        this.id = id;
        this.entryTime = entryTime;
        this._specificConditionType = _specificConditionType;
        this.specificConditionType = specificConditionType;
        this.parentId = parentId;

    }

    /**
     * On a default record getSpecificConditionType() returns null until a text is set, even though
     * the raw code reads 0.
     */
    public VuSpecificConditionRecord() {

        this.id = 0;
        this.entryTime = 0;
        this._specificConditionType = 0;
        this.specificConditionType = null;
        this.parentId = 0;

    }

    public int getId() {

        return this.id;

    }

    public void setId( int id ) {

        this.id = id;

    }

    public int getParentId() {

        return this.parentId;

    }

    public void setParentId( int parentId ) {

        this.parentId = parentId;

    }

    public long getEntryTime() {

        return this.entryTime;

    }

    public void setEntryTime( long entryTime ) {

        this.entryTime = entryTime;

    }

    public short get_specificConditionType() {
        return this._specificConditionType;
    }

    public void set_specificConditionType( short _specificConditionType ) {
        this._specificConditionType = _specificConditionType;
    }

    /**
     * Returns only the text form; the numeric code comes from get_specificConditionType.
     */
    public String getSpecificConditionType() {

        return this.specificConditionType;

    }

    public void setSpecificConditionType( String specificConditionType ) {

        this.specificConditionType = specificConditionType;

    }

}
