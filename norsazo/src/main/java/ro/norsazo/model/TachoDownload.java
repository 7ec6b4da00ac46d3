/*
 * Aggregates one download's parts: an overview, a list of activities, events and faults, detailed
 * speed data, technical data, an id and a signed flag. The default constructor fills each part
 * with a fresh empty object and an empty list, so getters return non-null until a setter stores
 * null. Getters return the held objects themselves, so changes made through them show up here.
 */
package ro.norsazo.model;

import java.util.ArrayList;

import ro.norsazo.model.activity.Activity;
import ro.norsazo.model.detailedspeed.VuDetailedSpeedData;
import ro.norsazo.model.eventsfaults.EventsFaults;
import ro.norsazo.model.overview.Overview;
import ro.norsazo.model.techicaldata.TechnicalData;

public class TachoDownload {
	private int id;
	/**
	 * Neither constructor sets this, so it starts false until setSigned is called.
	 */
	private boolean isSigned;
	
	private Overview overview;
	private ArrayList<Activity> activities;
	private EventsFaults eventsFaults;
	private VuDetailedSpeedData vuDetailedSpeedData;
	private TechnicalData technicalData;

	public TachoDownload(int id, Overview overview, ArrayList<Activity> activities, EventsFaults eventsFaults,
			VuDetailedSpeedData vuDetailedSpeedData, TechnicalData technicalData) {
		this.id = id;
		this.overview = overview;
		this.activities = activities;
		this.eventsFaults = eventsFaults;
		this.vuDetailedSpeedData = vuDetailedSpeedData;
		this.technicalData = technicalData;
	}

	public TachoDownload() {
		this.id = 0;
		this.overview = new Overview();
		this.activities = new ArrayList<>();
		this.eventsFaults = new EventsFaults();
		this.vuDetailedSpeedData = new VuDetailedSpeedData();
		this.technicalData = new TechnicalData();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Overview getOverview() {
		return overview;
	}

	public void setOverview(Overview overview) {
		this.overview = overview;
	}

	public ArrayList<Activity> getActivities() {
		return activities;
	}

	/**
	 * Replaces the list reference, so the previous list is no longer held.
	 */
	public void setActivities(ArrayList<Activity> activities) {
		this.activities = activities;
	}

	public EventsFaults getEventsFaults() {
		return eventsFaults;
	}

	public void setEventsFaults(EventsFaults eventsFaults) {
		this.eventsFaults = eventsFaults;
	}

	/**
	 * This accessor pair is named DetailedSpeed, not after the vuDetailedSpeedData field.
	 */
	public VuDetailedSpeedData getDetailedSpeed() {
		return vuDetailedSpeedData;
	}

	public void setDetailedSpeed(VuDetailedSpeedData vuDetailedSpeedData) {
		this.vuDetailedSpeedData = vuDetailedSpeedData;
	}

	public TechnicalData getTechnicalData() {
		return technicalData;
	}

	public void setTechnicalData(TechnicalData technicalData) {
		this.technicalData = technicalData;
	}

	public boolean isSigned() {
		return isSigned;
	}

	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}
}
