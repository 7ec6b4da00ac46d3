/*
 * Mutable holder for one activity-change entry: an int code, String values for slot, driving
 * status, card status and activity, an int change time, and id and parentId ints. It has only
 * constructors and accessors, and nothing here checks a field or derives one field from another.
 */
package ro.norsazo.model;

public class ActivityChangeInfo {
	private int id;
	/**
	 * This field shares the class's name but is an ordinary int; nothing ties it to the String
	 * fields, so a caller that changes one must update the others itself.
	 */
	private int activityChangeInfo;
	private String slot;
	private String drivingStatus;
	private String cardStatus;
	private String activity;
	private int timeOfChange;
	private int parentId;

	public ActivityChangeInfo(int id, int activityChangeInfo, String slot, String drivingStatus, String cardStatus,
			String activity, int timeOfChange, int parentId) {
		this.id = id;
		this.activityChangeInfo = activityChangeInfo;
		this.slot = slot;
		this.drivingStatus = drivingStatus;
		this.cardStatus = cardStatus;
		this.activity = activity;
		this.timeOfChange = timeOfChange;
		this.parentId = parentId;
	}

	/**
	 * Every int starts at 0 and every String at null, so the String getters return null until the
	 * matching setter runs.
	 */
	public ActivityChangeInfo() {
		this.id = 0;
		this.activityChangeInfo = 0;
		this.slot = null;
		this.drivingStatus = null;
		this.cardStatus = null;
		this.activity = null;
		this.timeOfChange = 0;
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

	public String getSlot() {
		return slot;
	}

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public String getDrivingStatus() {
		return drivingStatus;
	}

	public void setDrivingStatus(String drivingStatus) {
		this.drivingStatus = drivingStatus;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public int getTimeOfChange() {
		return timeOfChange;
	}

	public void setTimeOfChange(int timeOfChange) {
		this.timeOfChange = timeOfChange;
	}

	public int getActivityChangeInfo() {
		return activityChangeInfo;
	}

	public void setActivityChangeInfo(int activityChangeInfo) {
		this.activityChangeInfo = activityChangeInfo;
	}
}
