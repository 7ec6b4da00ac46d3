/*
 * Mutable data holder for one fault entry: two coded fields each kept as a short plus a String,
 * begin and end times as longs, four FullCardNumber slots, and integer id and parentId. Values
 * enter through the full constructor or the setters and leave unchanged through the getters. No
 * method validates, converts or cross-checks them. The no-argument constructor gives zeros, null
 * strings and fresh FullCardNumber objects, so callers can fill a record field by field.
 */
package ro.norsazo.model.eventsfaults;

import ro.norsazo.model.FullCardNumber;

public class VuFaultRecord {
    private int id;
    /**
     * The short and String forms of the fault type are separate fields, and the same holds for the
     * record purpose. Setting one through its setter leaves the other unchanged, so code that
     * fills a record must set both if both are read later.
     */
    private short _faultType;
    private String faultType;
    private short _faultRecordPurpose;
    private String faultRecordPurpose;
    /**
     * Begin and end times are stored as given. Nothing checks that the end is not before the
     * begin, and 0 is what the no-argument constructor leaves here.
     */
    private long faultBeginTime;
    private long faultEndTime;
    /**
     * The four card slots are paired begin and end values for driver and codriver. Each holds its
     * own FullCardNumber, and none is derived from another.
     */
    private FullCardNumber cardNumberDriverSlotBegin;
    private FullCardNumber cardNumberCodriverSlotBegin;
    private FullCardNumber cardNumberDriverSlotEnd;
    private FullCardNumber cardNumberCodriverSlotEnd;


    private int parentId;

    // Parameterized Constructor
    public VuFaultRecord(int id, short _faultType, String faultType, short _faultRecordPurpose, String faultRecordPurpose, long faultBeginTime, long faultEndTime, FullCardNumber cardNumberDriverSlotBegin, FullCardNumber cardNumberCodriverSlotBegin, FullCardNumber cardNumberDriverSlotEnd, FullCardNumber cardNumberCodriverSlotEnd, int parentId) {

        // Every argument is stored as passed, object references included. Later changes to a
        // passed FullCardNumber show through this record's getters, and null arguments are kept as
        // null.
        this.id = id;
        this._faultType = _faultType;
        this.faultType = faultType;
        this._faultRecordPurpose = _faultRecordPurpose;
        this.faultRecordPurpose = faultRecordPurpose;
        this.faultBeginTime = faultBeginTime;
        this.faultEndTime = faultEndTime;
        this.cardNumberDriverSlotBegin = cardNumberDriverSlotBegin;
        this.cardNumberCodriverSlotBegin = cardNumberCodriverSlotBegin;
        this.cardNumberDriverSlotEnd = cardNumberDriverSlotEnd;
        this.cardNumberCodriverSlotEnd = cardNumberCodriverSlotEnd;
        this.parentId = parentId;
    }

    // Constructor
    public VuFaultRecord() {
        this.id = 0;

        this._faultType = 0;
        // String fields start as null, so callers reading faultType or faultRecordPurpose from a
        // record that was never filled must handle null.
        this.faultType = null;
        this._faultRecordPurpose = 0;
        this.faultRecordPurpose = null;
        this.faultBeginTime = 0;
        this.faultEndTime = 0;
        // Each card slot gets its own new FullCardNumber, so the four getters return distinct
        // non-null objects until a setter replaces them.
        this.cardNumberDriverSlotBegin = new FullCardNumber();
        this.cardNumberCodriverSlotBegin = new FullCardNumber();
        this.cardNumberDriverSlotEnd = new FullCardNumber();
        this.cardNumberCodriverSlotEnd = new FullCardNumber();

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

    public String getFaultType() {
        return faultType;
    }

    public void setFaultType(String faultType) {
        this.faultType = faultType;
    }

    public String getFaultRecordPurpose() {
        return faultRecordPurpose;
    }

    public void setFaultRecordPurpose(String faultRecordPurpose) {
        this.faultRecordPurpose = faultRecordPurpose;
    }

    public long getFaultBeginTime() {
        return faultBeginTime;
    }

    public void setFaultBeginTime(long faultBeginTime) {
        this.faultBeginTime = faultBeginTime;
    }

    public long getFaultEndTime() {
        return faultEndTime;
    }

    public void setFaultEndTime(long faultEndTime) {
        this.faultEndTime = faultEndTime;
    }

    public FullCardNumber getCardNumberDriverSlotBegin() {
        return cardNumberDriverSlotBegin;
    }

    public void setCardNumberDriverSlotBegin(FullCardNumber cardNumberDriverSlotBegin) {
        this.cardNumberDriverSlotBegin = cardNumberDriverSlotBegin;
    }

    public FullCardNumber getCardNumberCodriverSlotBegin() {
        return cardNumberCodriverSlotBegin;
    }

    public void setCardNumberCodriverSlotBegin(FullCardNumber cardNumberCodriverSlotBegin) {
        this.cardNumberCodriverSlotBegin = cardNumberCodriverSlotBegin;
    }

    public FullCardNumber getCardNumberDriverSlotEnd() {
        return cardNumberDriverSlotEnd;
    }

    public void setCardNumberDriverSlotEnd(FullCardNumber cardNumberDriverSlotEnd) {
        this.cardNumberDriverSlotEnd = cardNumberDriverSlotEnd;
    }

    public FullCardNumber getCardNumberCodriverSlotEnd() {
        return cardNumberCodriverSlotEnd;
    }

    public void setCardNumberCodriverSlotEnd(FullCardNumber cardNumberCodriverSlotEnd) {
        this.cardNumberCodriverSlotEnd = cardNumberCodriverSlotEnd;
    }

    public short get_faultType() {
        return _faultType;
    }

    public void set_faultType(short _faultType) {
        this._faultType = _faultType;
    }

    public short get_faultRecordPurpose() {
        return _faultRecordPurpose;
    }

    public void set_faultRecordPurpose(short _faultRecordPurpose) {
        this._faultRecordPurpose = _faultRecordPurpose;
    }
}
