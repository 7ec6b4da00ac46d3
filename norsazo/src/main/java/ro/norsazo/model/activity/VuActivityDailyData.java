/*
 * Pairs a count of activity changes with the list of change entries; the two are set separately
 * and never compared, so callers keep the count in step with the list.
 */
package ro.norsazo.model.activity;

import java.util.ArrayList;

import ro.norsazo.model.ActivityChangeInfo;

public class VuActivityDailyData {

    private int noOfActivityChanges;
    private ArrayList<ActivityChangeInfo> activityChangeInfos;

    public VuActivityDailyData( int noOfActivityChanges, ArrayList<ActivityChangeInfo> activityChangeInfos ) {

        this.noOfActivityChanges = noOfActivityChanges;
        this.activityChangeInfos = activityChangeInfos;

    }

    /**
     * Leaves the list null, not empty, so getActivityChangeInfos on a default instance returns
     * null.
     */
    public VuActivityDailyData() {

        this.noOfActivityChanges = 0;
        this.activityChangeInfos = null;

    }

    public int getNoOfActivityChanges() {

        return this.noOfActivityChanges;

    }

    public void setNoOfActivityChanges( int noOfActivityChanges ) {

        this.noOfActivityChanges = noOfActivityChanges;

    }

    public ArrayList<ActivityChangeInfo> getActivityChangeInfos() {

        return this.activityChangeInfos;

    }

    public void setActivityChangeInfos( ArrayList<ActivityChangeInfo> activityChangeInfos ) {

        this.activityChangeInfos = activityChangeInfos;

    }

}
