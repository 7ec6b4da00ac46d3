/*
 * Links one card number to one place record, with an id and a parent link stored as plain ints.
 */
package ro.norsazo.model.activity;

import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.PlaceRecord;

public class VuPlaceDailyWorkPeriodRecord {

    private int id;
    private FullCardNumber fullCardNumber;
    private PlaceRecord placeRecord;
    private int parentId;

    /**
     * Keeps the passed objects as they are, null included, so a caller who later changes them
     * changes this record too.
     */
    public VuPlaceDailyWorkPeriodRecord( int id, FullCardNumber fullCardNumber, PlaceRecord placeRecord, int parentId ) {

        this.id = id;
        this.fullCardNumber = fullCardNumber;
        this.placeRecord = placeRecord;
        this.parentId = parentId;

    }

    /**
     * Builds fresh empty card number and place objects so both getters return non-null on a
     * default record; id and parentId start at 0.
     */
    public VuPlaceDailyWorkPeriodRecord() {

        this.id = 0;
        this.fullCardNumber = new FullCardNumber();
        this.placeRecord = new PlaceRecord();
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

    public FullCardNumber getFullCardNumber() {

        return this.fullCardNumber;

    }

    public void setFullCardNumber( FullCardNumber fullCardNumber ) {

        this.fullCardNumber = fullCardNumber;

    }

    public PlaceRecord getPlaceRecord() {

        return this.placeRecord;

    }

    public void setPlaceRecord( PlaceRecord placeRecord ) {

        this.placeRecord = placeRecord;

    }

}
