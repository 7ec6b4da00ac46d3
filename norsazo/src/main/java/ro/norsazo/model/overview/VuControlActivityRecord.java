/*
 * Holds one control entry: an id, a control type byte, the control time, the card number used, the
 * begin and end of the downloaded period, and a parentId. A zero/empty default constructor and a
 * full constructor sit beside plain getters and setters that perform no checks.
 */
package ro.norsazo.model.overview;

import ro.norsazo.model.FullCardNumber;

public class VuControlActivityRecord {

	private int id;
	/**
	 * This is a signed byte, so raw values above 127 read back negative when widened to int.
	 */
	private byte controlType;
	private long controlTime;
	private FullCardNumber controlCardNumber;
	private long downloadPeriodBeginTime;
	private long downloadPeriodEndTime;
	private int parentId;

	public VuControlActivityRecord() {
		this.id = 0;
		this.controlType = 0x0;
		this.controlTime = 0;
		// A fresh FullCardNumber keeps getControlCardNumber non-null on a default record.
		this.controlCardNumber = new FullCardNumber();
		this.downloadPeriodBeginTime = 0;
		this.downloadPeriodEndTime = 0;
		this.parentId = 0;
	}

	/**
	 * Nothing checks that downloadPeriodBeginTime comes before downloadPeriodEndTime; the pair is
	 * stored as given.
	 */
	public VuControlActivityRecord(int id, byte controlType, long controlTime, FullCardNumber controlCardNumber,
			long downloadPeriodBeginTime, long downloadPeriodEndTime, int parentId) {
		this.id = id;
		this.controlType = controlType;
		this.controlTime = controlTime;
		this.controlCardNumber = controlCardNumber;
		this.downloadPeriodBeginTime = downloadPeriodBeginTime;
		this.downloadPeriodEndTime = downloadPeriodEndTime;
		this.parentId = parentId;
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

	public byte getControlType() {
		return controlType;
	}

	public void setControlType(byte controlType) {
		this.controlType = controlType;
	}

	public long getControlTime() {
		return controlTime;
	}

	public void setControlTime(long controlTime) {
		this.controlTime = controlTime;
	}

	public FullCardNumber getControlCardNumber() {
		return controlCardNumber;
	}

	public void setControlCardNumber(FullCardNumber controlCardNumber) {
		this.controlCardNumber = controlCardNumber;
	}

	public long getDownloadPeriodBeginTime() {
		return downloadPeriodBeginTime;
	}

	public void setDownloadPeriodBeginTime(long downloadPeriodBeginTime) {
		this.downloadPeriodBeginTime = downloadPeriodBeginTime;
	}

	public long getDownloadPeriodEndTime() {
		return downloadPeriodEndTime;
	}

	public void setDownloadPeriodEndTime(long downloadPeriodEndTime) {
		this.downloadPeriodEndTime = downloadPeriodEndTime;
	}

}
