/*
 * Holds a short pointer next to a list of place records. Neither constructor nor setters relate
 * the two values.
 */
package ro.norsazo.model.card;

import java.util.ArrayList;

import ro.norsazo.model.PlaceRecord;

	public class CardPlaceDailyWorkPeriod {
		/**
		 * Not checked against the list: a negative value or one at or beyond placeRecords.size()
		 * is kept as given. Code using it as an index must bound it first.
		 */
		private short placePointerNewestRecord;
		private ArrayList<PlaceRecord> placeRecords;
		
		public CardPlaceDailyWorkPeriod(short placePointerNewestRecord,
				ArrayList<PlaceRecord> placeRecords) {
			super();
			this.placePointerNewestRecord = placePointerNewestRecord;
			this.placeRecords = placeRecords;
		}
		
		/**
		 * Zero pointer and an empty list. getPlaceRecords returns that same list, so changes
		 * through it alter this object.
		 */
		public CardPlaceDailyWorkPeriod(){
			this.placePointerNewestRecord=0;
			this.placeRecords=new ArrayList<>();
		}
		public short getPlacePointerNewestRecord() {
			return placePointerNewestRecord;
		}
		public void setPlacePointerNewestRecord(short placePointerNewestRecord) {
			this.placePointerNewestRecord = placePointerNewestRecord;
		}
		public ArrayList<PlaceRecord> getPlaceRecords() {
			return placeRecords;
		}
		public void setPlaceRecords(ArrayList<PlaceRecord> placeRecords) {
			this.placeRecords = placeRecords;
		}
		
}
