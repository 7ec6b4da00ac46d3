/*
 * Describes one event: an id, a type code, begin and end times as longs, the vehicle registration
 * involved and a parentId. Both ids are plain ints stored as given, and this class never links to
 * another object through them.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.VehicleRegistrationIdentification;

	public class CardEventRecord {
		private int id;
		private short eventType;
		private long eventBeginTime;
		private long eventEndTime;
		private VehicleRegistrationIdentification eventVehicleRegistartion;
		private int parentId;
		
		/**
		 * Stores every argument unchanged. Nothing checks that eventBeginTime is not after
		 * eventEndTime or that the registration is non-null. The missing explicit super() changes
		 * nothing, since Java inserts the call to Object's constructor.
		 */
		public CardEventRecord(int id, short eventType, long eventBeginTime,
				long eventEndTime,
				VehicleRegistrationIdentification eventVehicleRegistartion, int parentId) {
			this.id = id;
			this.eventType = eventType;
			this.eventBeginTime = eventBeginTime;
			this.eventEndTime = eventEndTime;
			this.eventVehicleRegistartion = eventVehicleRegistartion;
			this.parentId=parentId;
		}
		
		/**
		 * Zeroes every number and creates an empty registration, so getEventVehicleRegistartion
		 * does not return null on a default instance. An id or parentId of 0 then cannot be told
		 * apart from one deliberately set to zero.
		 */
		public CardEventRecord(){
			this.id=0;
			this.eventType=0;
			this.eventBeginTime=0;
			this.eventEndTime=0;
			this.eventVehicleRegistartion=new VehicleRegistrationIdentification();
			this.parentId=0;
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

		public short getEventType() {
			return eventType;
		}

		public void setEventType(short eventType) {
			this.eventType = eventType;
		}

		public long getEventBeginTime() {
			return eventBeginTime;
		}

		public void setEventBeginTime(long eventBeginTime) {
			this.eventBeginTime = eventBeginTime;
		}

		public long getEventEndTime() {
			return eventEndTime;
		}

		public void setEventEndTime(long eventEndTime) {
			this.eventEndTime = eventEndTime;
		}

		public VehicleRegistrationIdentification getEventVehicleRegistartion() {
			return eventVehicleRegistartion;
		}

		public void setEventVehicleRegistartion(
				VehicleRegistrationIdentification eventVehicleRegistartion) {
			this.eventVehicleRegistartion = eventVehicleRegistartion;
		}
		
		
}
