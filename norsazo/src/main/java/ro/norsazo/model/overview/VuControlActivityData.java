/*
 * Holds a control count next to a list of control records. noOfControls is a signed byte set
 * independently of the list, so its value is only what callers put there.
 */
package ro.norsazo.model.overview;

import java.util.ArrayList;

public class VuControlActivityData {
	
	private byte noOfControls;
	private ArrayList<VuControlActivityRecord> vuControlActivityRecords;
	
	public VuControlActivityData() {
		this.noOfControls = 0x0;
		// A default instance owns an empty list instead of null.
		this.vuControlActivityRecords = new ArrayList<VuControlActivityRecord>();
	}

	public VuControlActivityData(byte noOfControls, ArrayList<VuControlActivityRecord> vuControlActivityRecords) {
		this.noOfControls = noOfControls;
		this.vuControlActivityRecords = vuControlActivityRecords;
	}

	public byte getNoOfControls() {
		return noOfControls;
	}

	public void setNoOfControls(byte noOfControls) {
		this.noOfControls = noOfControls;
	}

	public ArrayList<VuControlActivityRecord> getVuControlActivityRecords() {
		return vuControlActivityRecords;
	}

	public void setVuControlActivityRecords(ArrayList<VuControlActivityRecord> vuControlActivityRecords) {
		this.vuControlActivityRecords = vuControlActivityRecords;
	}
	
}
