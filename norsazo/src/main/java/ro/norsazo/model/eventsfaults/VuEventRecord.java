/*
 * Holds one event record: its type and record purpose, each in a short and a String form; begin
 * and end times; the card numbers in the driver and co-driver slots at begin and at end; a count
 * of similar events; and an id and parent id. Fields are read and replaced only through plain
 * getters and setters, with no checks tying the forms or the times together.
 */
package ro.norsazo.model.eventsfaults;

import ro.norsazo.model.FullCardNumber;

public class VuEventRecord {
    private int id;
    /**
     * The short and String forms of the type are separate fields; set_eventType() does not change
     * eventType or the reverse, so a caller that updates one must update the other to keep them
     * matching.
     */
    private short _eventType;
    private String eventType;
    private short _eventRecordPurpose;
    private String eventRecordPurpose;
    /**
     * Both times are longs stored as given; nothing checks that begin is not after end, and both
     * are 0 after the no-argument constructor.
     */
    private long eventBeginTime;
    private long eventEndTime;
    /**
     * Four separate card numbers cover the driver and co-driver slots, each captured at event
     * begin and at event end.
     */
    private FullCardNumber cardNumberDriverSlotBegin;
    private FullCardNumber cardNumberCodriverSlotBegin;
    private FullCardNumber cardNumberDriverSlotEnd;
    private FullCardNumber cardNumberCodriverSlotEnd;
    /**
     * A short, so values above 32767 do not fit.
     */
    private short similarEventsNumber;
    private int parentId;

    /**
     * Takes every value as given, including null card numbers, which the getters will then return.
     */
    public VuEventRecord(int id, short _eventType, String eventType, short _eventRecordPurpose, String eventRecordPurpose, long eventBeginTime, long eventEndTime, FullCardNumber cardNumberDriverSlotBegin, FullCardNumber cardNumberCodriverSlotBegin, FullCardNumber cardNumberDriverSlotEnd, FullCardNumber cardNumberCodriverSlotEnd, short similarEventsNumber, int parentId) {
        this.id = id;
        this._eventType = _eventType;
        this.eventType = eventType;
        this._eventRecordPurpose = _eventRecordPurpose;
        this.eventRecordPurpose = eventRecordPurpose;
        this.eventBeginTime = eventBeginTime;
        this.eventEndTime = eventEndTime;
        this.cardNumberDriverSlotBegin = cardNumberDriverSlotBegin;
        this.cardNumberCodriverSlotBegin = cardNumberCodriverSlotBegin;
        this.cardNumberDriverSlotEnd = cardNumberDriverSlotEnd;
        this.cardNumberCodriverSlotEnd = cardNumberCodriverSlotEnd;
        this.similarEventsNumber = similarEventsNumber;
        this.parentId = parentId;
    }

    /**
     * Strings start null, but each card number is a distinct new object, so the four slots can be
     * filled independently through their getters without an edit to one showing in another.
     */
    public VuEventRecord() {
        this.id = 0;
        this._eventType = 0;
        this.eventType = null;
        this._eventRecordPurpose = 0;
        this.eventRecordPurpose = null;
        this.eventBeginTime = 0;
        this.eventEndTime = 0;
        this.cardNumberDriverSlotBegin = new FullCardNumber();
        this.cardNumberCodriverSlotBegin = new FullCardNumber();
        this.cardNumberDriverSlotEnd = new FullCardNumber();
        this.cardNumberCodriverSlotEnd = new FullCardNumber();
        this.similarEventsNumber = 0;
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

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventRecordPurpose() {
        return eventRecordPurpose;
    }

    public void setEventRecordPurpose(String eventRecordPurpose) {
        this.eventRecordPurpose = eventRecordPurpose;
    }

    public long getEventBeginTime() {
        return eventBeginTime;
    }

    public void setEventBeginTime(long eventBeginTime) {
        this.eventBeginTime = eventBeginTime;
    }

    public long getEventEndTime() {
        return eventEndTime;
    }

    public void setEventEndTime(long eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    /**
     * Returns the held object itself; edits through it change this record.
     */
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

    public short getSimilarEventsNumber() {
        return similarEventsNumber;
    }

    public void setSimilarEventsNumber(short similarEventsNumber) {
        this.similarEventsNumber = similarEventsNumber;
    }

    /**
     * The short form of the type, kept apart from getEventType().
     */
    public short get_eventType() {
        return _eventType;
    }

    public void set_eventType(short _eventType) {
        this._eventType = _eventType;
    }

    public short get_eventRecordPurpose() {
        return _eventRecordPurpose;
    }

    public void set_eventRecordPurpose(short _eventRecordPurpose) {
        this._eventRecordPurpose = _eventRecordPurpose;
    }
}
