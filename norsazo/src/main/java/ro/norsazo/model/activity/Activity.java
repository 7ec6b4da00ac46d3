/*
 * Holds one record: an id, a parent link, a long time value, an odometer reading and four child
 * containers for card records, activity changes, place records and condition records. The
 * no-argument constructor fills every child with that type's own no-argument instance, while the
 * full constructor stores whatever references it gets, null included. The accessors just read and
 * replace fields; nothing here checks or derives any value.
 */
package ro.norsazo.model.activity;

public class Activity {

    private int id;
    private long timeReal;
    private int odometerValueMidnight;
    private VuCardIWData vuCardIWData;
    private VuActivityDailyData vuActivityDailyData;
    private VuPlaceDailyWorkPeriodData vuPlaceDailyWorkPeriodData;
    private VuSpecificConditionData vuSpecificConditionData;
    private int parentId;

    /**
     * Stores every argument as given, without copying or null checks, so the children are shared
     * with the caller and a null child stays null until replaced.
     */
    public Activity( int id, long timeReal, int odometerValueMidnight, VuCardIWData vuCardIWData, VuActivityDailyData vuActivityDailyData, VuPlaceDailyWorkPeriodData vuPlaceDailyWorkPeriodData, VuSpecificConditionData vuSpecificConditionData, int parentId ) {

        this.id = id;
        this.timeReal = timeReal;
        this.odometerValueMidnight = odometerValueMidnight;
        this.vuCardIWData = vuCardIWData;
        this.vuActivityDailyData = vuActivityDailyData;
        this.vuPlaceDailyWorkPeriodData = vuPlaceDailyWorkPeriodData;
        this.vuSpecificConditionData = vuSpecificConditionData;
        this.parentId = parentId;

    }

    /**
     * Gives non-null children, but the activity daily data child built here has a null change
     * list, unlike the other three whose lists start empty; iterate it only after a null check.
     */
    public Activity() {

        this.id = 0;
        this.timeReal = 0;
        this.odometerValueMidnight = 0;
        this.vuCardIWData = new VuCardIWData();
        this.vuActivityDailyData = new VuActivityDailyData();
        this.vuPlaceDailyWorkPeriodData = new VuPlaceDailyWorkPeriodData();
        this.vuSpecificConditionData = new VuSpecificConditionData();
        this.parentId = 0;

    }

    public int getParentId() {

        return this.parentId;

    }

    public void setParentId( int parentId ) {

        this.parentId = parentId;

    }

    public int getId() {

        return this.id;

    }

    public void setId( int id ) {

        this.id = id;

    }

    public long getTimeReal() {

        return this.timeReal;

    }

    public void setTimeReal( long timeReal ) {

        this.timeReal = timeReal;

    }

    public int getOdometerValueMidnight() {

        return this.odometerValueMidnight;

    }

    public void setOdometerValueMidnight( int odometerValueMidnight ) {

        this.odometerValueMidnight = odometerValueMidnight;

    }

    /**
     * Returns the stored child itself, so changes made through it show in this Activity.
     */
    public VuCardIWData getVuCardIWData() {

        return this.vuCardIWData;

    }

    public void setVuCardIWData( VuCardIWData vuCardIWData ) {

        this.vuCardIWData = vuCardIWData;

    }

    public VuActivityDailyData getVuActivityDailyData() {

        return this.vuActivityDailyData;

    }

    public void setVuActivityDailyData( VuActivityDailyData vuActivityDailyData ) {

        this.vuActivityDailyData = vuActivityDailyData;

    }

    public VuPlaceDailyWorkPeriodData getVuPlaceDailyWorkPeriodData() {

        return this.vuPlaceDailyWorkPeriodData;

    }

    public void setVuPlaceDailyWorkPeriodData( VuPlaceDailyWorkPeriodData vuPlaceDailyWorkPeriodData ) {

        this.vuPlaceDailyWorkPeriodData = vuPlaceDailyWorkPeriodData;

    }

    public VuSpecificConditionData getVuSpecificConditionData() {

        return this.vuSpecificConditionData;

    }

    public void setVuSpecificConditionData( VuSpecificConditionData vuSpecificConditionData ) {

        this.vuSpecificConditionData = vuSpecificConditionData;

    }

}
