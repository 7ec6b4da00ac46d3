/*
 * Holds the earliest and latest downloadable times as two longs, both defaulting to 0.
 */
package ro.norsazo.model.overview;

/**
 * This class represents the currently downloadable time period of VU data held in the VU memory.
 */
public class VuDownloadablePeriod {
	
	private long minDownloadableTime;
	private long maxDownloadableTime;
	
	public VuDownloadablePeriod() {
		this.minDownloadableTime = 0;
		this.maxDownloadableTime = 0;
	}

	/**
	 * The pair is stored as given. Nothing requires minDownloadableTime to be at most
	 * maxDownloadableTime, so callers must keep that order themselves.
	 */
	public VuDownloadablePeriod(long minDownloadableTime, long maxDownloadableTime) {
		this.minDownloadableTime = minDownloadableTime;
		this.maxDownloadableTime = maxDownloadableTime;
	}

	public long getMinDownloadableTime() {
		return minDownloadableTime;
	}

	public void setMinDownloadableTime(long minDownloadableTime) {
		this.minDownloadableTime = minDownloadableTime;
	}

	public long getMaxDownloadableTime() {
		return maxDownloadableTime;
	}

	public void setMaxDownloadableTime(long maxDownloadableTime) {
		this.maxDownloadableTime = maxDownloadableTime;
	}
}
