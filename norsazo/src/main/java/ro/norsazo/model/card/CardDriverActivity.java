/*
 * Holds two int pointers alongside a list of daily activity records. Nothing in this class ties
 * the pointers to positions in the list or checks them against its size.
 */
package ro.norsazo.model.card;

import java.util.ArrayList;

	public class CardDriverActivity {
		private int activityPointerOldestDayRecord;
		private int activityPointerNewesrRecord;
		private ArrayList<ActivityDailyRecord> activityDailyRecords;
		
		/**
		 * Keeps the caller's list itself, not a copy, so later changes to that list show through
		 * getActivityDailyRecords.
		 */
		public CardDriverActivity(int activityPointerOldestDayRecord,
				int activityPointerNewesrRecord,
				ArrayList<ActivityDailyRecord> activityDailyRecords) {
			super();
			this.activityPointerOldestDayRecord = activityPointerOldestDayRecord;
			this.activityPointerNewesrRecord = activityPointerNewesrRecord;
			this.activityDailyRecords = activityDailyRecords;
		}
		
		/**
		 * Starts with both pointers at zero and an empty list, so callers can add records straight
		 * to the returned list without a null check.
		 */
		public CardDriverActivity(){
			this.activityPointerOldestDayRecord=0;
			this.activityPointerNewesrRecord=0;
			this.activityDailyRecords=new ArrayList<>();
		}
		public int getActivityPointerOldestDayRecord() {
			return activityPointerOldestDayRecord;
		}
		public void setActivityPointerOldestDayRecord(
				int activityPointerOldestDayRecord) {
			this.activityPointerOldestDayRecord = activityPointerOldestDayRecord;
		}
		public int getActivityPointerNewesrRecord() {
			return activityPointerNewesrRecord;
		}
		public void setActivityPointerNewesrRecord(int activityPointerNewesrRecord) {
			this.activityPointerNewesrRecord = activityPointerNewesrRecord;
		}
		/**
		 * Returns the live list; adding or removing through it changes this object.
		 */
		public ArrayList<ActivityDailyRecord> getActivityDailyRecords() {
			return activityDailyRecords;
		}
		public void setActivityDailyRecords(
				ArrayList<ActivityDailyRecord> activityDailyRecords) {
			this.activityDailyRecords = activityDailyRecords;
		}
		
}
