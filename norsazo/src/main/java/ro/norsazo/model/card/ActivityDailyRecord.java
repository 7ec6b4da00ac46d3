package ro.norsazo.model.card;

import java.util.ArrayList;

import ro.norsazo.model.ActivityChangeInfo;

	/**
	 * One day of driver activity read from a card: its date (seconds), presence counter, distance
	 * and the activity changes of that day.
	 */
	public class ActivityDailyRecord {
		private int activityPreviousRecordLength;
		private int activityRecordLength;
		private long activityRecordDate;
		private short activityDailyPresenceCounter;
		private int activityDayDistance;
		private ArrayList<ActivityChangeInfo> activityChangeInfos;

		public ActivityDailyRecord(){
			this.activityPreviousRecordLength=0;
			this.activityRecordLength=0;
			this.activityRecordDate=0;
			this.activityDailyPresenceCounter=0;
			this.activityDayDistance=0;
			// The list starts empty, never null. getActivityChangeInfos returns this list itself,
			// so changes are added through it; there is no setter.
			this.activityChangeInfos=new ArrayList<>();
		}
		public void setActivityPreviousRecordLength(int activityPreviousRecordLength) {
			this.activityPreviousRecordLength = activityPreviousRecordLength;
		}
		public void setActivityRecordLength(int activityRecordLength) {
			this.activityRecordLength = activityRecordLength;
		}
		/**
		 * Only date, distance and changes have getters here; the record lengths and presence
		 * counter can only be set.
		 */
		public long getActivityRecordDate() {
			return activityRecordDate;
		}
		public void setActivityRecordDate(long activityRecordDate) {
			this.activityRecordDate = activityRecordDate;
		}
		public void setActivityDailyPresenceCounter(short activityDailyPresenceCounter) {
			this.activityDailyPresenceCounter = activityDailyPresenceCounter;
		}
		public int getActivityDayDistance() {
			return activityDayDistance;
		}
		public void setActivityDayDistance(int activityDayDistance) {
			this.activityDayDistance = activityDayDistance;
		}
		public ArrayList<ActivityChangeInfo> getActivityChangeInfos() {
			return activityChangeInfos;
		}

}
