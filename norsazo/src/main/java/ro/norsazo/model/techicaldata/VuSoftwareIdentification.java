/*
 * Pairs a software version string with an installation date stored as a long.
 */
package ro.norsazo.model.techicaldata;

public class VuSoftwareIdentification {
	private String vuSoftwareVersion;
	/**
	 * No unit or epoch is applied here; 0 is the value after the no-arg constructor.
	 */
	private long vuSoftInstallationDate;

	public VuSoftwareIdentification(String vuSoftwareVersion, long vuSoftInstallationDate) {
		this.vuSoftwareVersion = vuSoftwareVersion;
		this.vuSoftInstallationDate = vuSoftInstallationDate;
	}

	/**
	 * Leaves the version null, so callers that read it must handle null until it is set.
	 */
	public VuSoftwareIdentification() {
		this.vuSoftwareVersion = null;
		this.vuSoftInstallationDate = 0;
	}

	public String getVuSoftwareVersion() {
		return vuSoftwareVersion;
	}

	public void setVuSoftwareVersion(String vuSoftwareVersion) {
		this.vuSoftwareVersion = vuSoftwareVersion;
	}

	public long getVuSoftInstallationDate() {
		return vuSoftInstallationDate;
	}

	public void setVuSoftInstallationDate(long vuSoftInstallationDate) {
		this.vuSoftInstallationDate = vuSoftInstallationDate;
	}

}
