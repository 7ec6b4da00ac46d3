/*
 * Holds the downloading time, a card number and a company or workshop name as one value that
 * Overview keeps in a field. It has no id or parentId of its own.
 */
package ro.norsazo.model.overview;

import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.Name;

public class VuDownloadActivityData {
	
	private long downloadingTime;
	private FullCardNumber fullCardNumber;
	private Name companyOrWorkshopName;
	
	/**
	 * The default time is 0 and both object fields are fresh empty instances, so a new Overview
	 * can read them without null checks.
	 */
	public VuDownloadActivityData() {
		this.downloadingTime = 0;
		this.fullCardNumber = new FullCardNumber();
		this.companyOrWorkshopName = new Name();
	}

	public VuDownloadActivityData(long downloadingTime, FullCardNumber fullCardNumber, Name companyOrWorkshopName) {
		this.downloadingTime = downloadingTime;
		this.fullCardNumber = fullCardNumber;
		this.companyOrWorkshopName = companyOrWorkshopName;
	}

	public long getDownloadingTime() {
		return downloadingTime;
	}

	public void setDownloadingTime(long downloadingTime) {
		this.downloadingTime = downloadingTime;
	}

	public FullCardNumber getFullCardNumber() {
		return fullCardNumber;
	}

	public void setFullCardNumber(FullCardNumber fullCardNumber) {
		this.fullCardNumber = fullCardNumber;
	}

	public Name getCompanyOrWorkshopName() {
		return companyOrWorkshopName;
	}

	public void setCompanyOrWorkshopName(Name companyOrWorkshopName) {
		this.companyOrWorkshopName = companyOrWorkshopName;
	}
	
}
