/*
 * Mutable data holder for one overspeeding event: two coded fields each kept as a short plus a
 * String, begin and end times, maximum and average speed values, one FullCardNumber, a
 * similar-events count, and integer id and parentId. The full constructor and the setters store
 * values as given, and the getters return them. Nothing here validates ranges or relates fields to
 * each other.
 */
package ro.norsazo.model.eventsfaults;

import ro.norsazo.model.FullCardNumber;

public class VuOverSpeedingEventRecord {
    private int id;
    /**
     * The short and String forms of the event type, and likewise of the record purpose, are
     * independent fields. Updating one does not update the other.
     */
    private short _eventType;
    private String eventType;
    private short _eventRecordPurpose;
    private String eventRecordPurpose;
    private long eventBeginTime;
    private long eventEndTime;
    /**
     * Speeds and the similar-events count are shorts, limited to -32768 through 32767. Nothing
     * checks that the average does not exceed the maximum.
     */
    private short maxSpeedValue;
    private short averageSpeedValue;
    private FullCardNumber cardNumberDriverSlotBegin;
    private short similarEventsNumber;

    /**
     * Defaults to 0 like id. Neither value is checked or generated here, so callers supply both.
     */
    private int parentId;

    // Parameterized Constructor
    public VuOverSpeedingEventRecord(int id, short _eventType, String eventType, short _eventRecordPurpose, String eventRecordPurpose, long eventBeginTime, long eventEndTime, short maxSpeedValue, short averageSpeedValue, FullCardNumber cardNumberDriverSlotBegin, short similarEventsNumber, int parentId) {
        // Object and String arguments are kept by reference, including null, so a FullCardNumber
        // changed by the caller afterwards is seen through this record.
        this.id = id;

        this._eventType = _eventType;
        this.eventType = eventType;
        this._eventRecordPurpose = _eventRecordPurpose;
        this.eventRecordPurpose = eventRecordPurpose;
        this.eventBeginTime = eventBeginTime;
        this.eventEndTime = eventEndTime;
        this.maxSpeedValue = maxSpeedValue;
        this.averageSpeedValue = averageSpeedValue;
        this.cardNumberDriverSlotBegin = cardNumberDriverSlotBegin;
        this.similarEventsNumber = similarEventsNumber;
        this.parentId = parentId;
    }

    // Constructor
    public VuOverSpeedingEventRecord() {
        // Numeric fields start at zero and the two String fields at null. Only the card slot gets
        // a fresh object, so getCardNumberDriverSlotBegin is non-null by default while
        // getEventType returns null.
        this.id = 0;
        this._eventType = 0;
        this.eventType = null;
        this._eventRecordPurpose = 0;
        this.eventRecordPurpose = null;
        this.eventBeginTime = 0;
        this.eventEndTime = 0;
        this.maxSpeedValue = 0;
        this.averageSpeedValue = 0;
        this.cardNumberDriverSlotBegin = new FullCardNumber();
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

    public short getMaxSpeedValue() {
        return maxSpeedValue;
    }

    public void setMaxSpeedValue(short maxSpeedValue) {
        this.maxSpeedValue = maxSpeedValue;
    }

    public short getAverageSpeedValue() {
        return averageSpeedValue;
    }

    public void setAverageSpeedValue(short averageSpeedValue) {
        this.averageSpeedValue = averageSpeedValue;
    }

    public FullCardNumber getCardNumberDriverSlotBegin() {
        return cardNumberDriverSlotBegin;
    }

    public void setCardNumberDriverSlotBegin(FullCardNumber cardNumberDriverSlotBegin) {
        this.cardNumberDriverSlotBegin = cardNumberDriverSlotBegin;
    }

    public short getSimilarEventsNumber() {
        return similarEventsNumber;
    }

    public void setSimilarEventsNumber(short similarEventsNumber) {
        this.similarEventsNumber = similarEventsNumber;
    }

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
