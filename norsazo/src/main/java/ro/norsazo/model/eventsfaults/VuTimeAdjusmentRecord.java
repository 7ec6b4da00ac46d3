/*
 * Mutable data holder for one time adjustment: old and new long time values, a workshop Name,
 * Address and FullCardNumber, plus integer id and parentId. Values are stored by the full
 * constructor or the setters and returned unchanged. Nothing here compares the two times or checks
 * the workshop objects.
 */
package ro.norsazo.model.eventsfaults;

import ro.norsazo.model.Address;
import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.Name;

public class VuTimeAdjusmentRecord {

    private int id;
    /**
     * Both time values are kept as given. No difference between them is computed here, and both
     * start at 0 in the no-argument constructor.
     */
    private long oldTimeValue;
    private long newTimeValue;
    private Name workshopName;
    private Address workshopAddress;
    private FullCardNumber workshopCardNumber;

    private int parentId;

    // Parameterized Constructor
    public VuTimeAdjusmentRecord(int id, long oldTimeValue, long newTimeValue, Name workshopName, Address workshopAddress, FullCardNumber workshopCardNumber, int parentId) {
        // Name, Address and FullCardNumber arguments are held by reference, so later changes to
        // those objects by the caller appear in this record.
        this.id = id;
        this.oldTimeValue = oldTimeValue;
        this.newTimeValue = newTimeValue;
        this.workshopName = workshopName;
        this.workshopAddress = workshopAddress;
        this.workshopCardNumber = workshopCardNumber;
        this.parentId = parentId;
    }

    // Constructor
    public VuTimeAdjusmentRecord() {
        this.id = 0;
        this.oldTimeValue = 0;
        this.newTimeValue = 0;
        // Fresh Name, Address and FullCardNumber objects mean the three workshop getters return
        // non-null values on a default record until replaced.
        this.workshopName = new Name();
        this.workshopAddress = new Address();
        this.workshopCardNumber = new FullCardNumber();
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

    public long getOldTimeValue() {
        return oldTimeValue;
    }

    public void setOldTimeValue(long oldTimeValue) {
        this.oldTimeValue = oldTimeValue;
    }

    public long getNewTimeValue() {
        return newTimeValue;
    }

    public void setNewTimeValue(long newTimeValue) {
        this.newTimeValue = newTimeValue;
    }

    public Name getWorkshopName() {
        return workshopName;
    }

    public void setWorkshopName(Name workshopName) {
        this.workshopName = workshopName;
    }

    public Address getWorkshopAddress() {
        return workshopAddress;
    }

    public void setWorkshopAddress(Address workshopAddress) {
        this.workshopAddress = workshopAddress;
    }

    public FullCardNumber getWorkshopCardNumber() {
        return workshopCardNumber;
    }

    public void setWorkshopCardNumber(FullCardNumber workshopCardNumber) {
        this.workshopCardNumber = workshopCardNumber;
    }
}
