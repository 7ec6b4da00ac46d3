/*
 * Pairs a count of condition records with the list of those records; the count is stored apart and
 * not tied to the list size.
 */
package ro.norsazo.model.activity;

import java.util.ArrayList;

public class VuSpecificConditionData {

    private int noOfSpecificConditionRecords;
    private ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords;

    public VuSpecificConditionData( int noOfSpecificConditionRecords, ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords ) {

        this.noOfSpecificConditionRecords = noOfSpecificConditionRecords;
        this.vuSpecificConditionRecords = vuSpecificConditionRecords;

    }

    /**
     * Starts with an empty, non-null list.
     */
    public VuSpecificConditionData() {

        this.noOfSpecificConditionRecords = 0;
        this.vuSpecificConditionRecords = new ArrayList<VuSpecificConditionRecord>();

    }

    public int getNoOfSpecificConditionRecords() {

        return this.noOfSpecificConditionRecords;

    }

    public void setNoOfSpecificConditionRecords( int noOfSpecificConditionRecords ) {

        this.noOfSpecificConditionRecords = noOfSpecificConditionRecords;

    }

    /**
     * Returns the stored list itself, so adding to it changes this object's records without
     * raising noOfSpecificConditionRecords.
     */
    public ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords() {

        return this.vuSpecificConditionRecords;

    }

    /**
     * Replaces the list reference only; the count keeps its old value until
     * setNoOfSpecificConditionRecords is called.
     */
    public void setSpecificConditionRecords( ArrayList<VuSpecificConditionRecord> vuSpecificConditionRecords ) {

        this.vuSpecificConditionRecords = vuSpecificConditionRecords;

    }

}
