/*
 * Holds a lock count next to a list of lock records. The count is a separate byte that no
 * constructor or setter derives from the list size or checks against it.
 */
package ro.norsazo.model.overview;

import java.util.ArrayList;

public class VuCompanyLocksData {
	
	private byte noOfLocks;
	private ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords;

	public VuCompanyLocksData() {
		this.noOfLocks = 0;
		// Starts with an empty list, so a default instance can be iterated without a null check.
		this.vuCompanyLocksRecords = new ArrayList<VuCompanyLocksRecord>();
	}

	public VuCompanyLocksData(byte noOfLocks, ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords) {
		this.noOfLocks = noOfLocks;
		this.vuCompanyLocksRecords = vuCompanyLocksRecords;
	}

	public byte getNoOfLocks() {
		return noOfLocks;
	}

	public void setNoOfLocks(byte noOfLocks) {
		this.noOfLocks = noOfLocks;
	}

	public ArrayList<VuCompanyLocksRecord> getVuCompanyLocksRecords() {
		return vuCompanyLocksRecords;
	}

	public void setVuCompanyLocksRecords(ArrayList<VuCompanyLocksRecord> vuCompanyLocksRecords) {
		this.vuCompanyLocksRecords = vuCompanyLocksRecords;
	}
}
