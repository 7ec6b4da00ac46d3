package ro.norsazo.model.card;

import ro.norsazo.model.VehicleRegistrationIdentification;

	/**
	 * Describes one fault: an id, a type code, begin and end times as longs, the vehicle
	 * registration involved and a parentId. Both ids are plain ints stored as given, and this
	 * class never links to another object through them.
	 */
	public class CardFaultRecord {
		private int id;
		private short faultType;
		private long faultBeginTime;
		private long faultEndTime;
		private VehicleRegistrationIdentification faultVehicleRegistration;
		private int parentId;
		
		/**
		 * Stores every argument unchanged. Nothing checks that faultBeginTime is not after
		 * faultEndTime or that the registration is non-null.
		 */
		public CardFaultRecord(int id, short faultType, long faultBeginTime,
				long faultEndTime,
				VehicleRegistrationIdentification faultVehicleRegistration, int parentId) {
			super();
			this.id = id;
			this.faultType = faultType;
			this.faultBeginTime = faultBeginTime;
			this.faultEndTime = faultEndTime;
			this.faultVehicleRegistration = faultVehicleRegistration;
			this.parentId=parentId;
		}
		
		/**
		 * Zeroes every number and creates an empty registration, so getFaultVehicleRegistration
		 * does not return null on a default instance. An id or parentId of 0 then cannot be told
		 * apart from one deliberately set to zero.
		 */
		public CardFaultRecord(){
			this.id=0;
			this.faultType=0;
			this.faultBeginTime=0;
			this.faultEndTime=0;
			this.faultVehicleRegistration=new VehicleRegistrationIdentification();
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

		public short getFaultType() {
			return faultType;
		}

		public void setFaultType(short faultType) {
			this.faultType = faultType;
		}

		public long getFaultBeginTime() {
			return faultBeginTime;
		}

		public void setFaultBeginTime(long faultBeginTime) {
			this.faultBeginTime = faultBeginTime;
		}

		public long getFaultEndTime() {
			return faultEndTime;
		}

		public void setFaultEndTime(long faultEndTime) {
			this.faultEndTime = faultEndTime;
		}

		public VehicleRegistrationIdentification getFaultVehicleRegistration() {
			return faultVehicleRegistration;
		}

		public void setFaultVehicleRegistration(
				VehicleRegistrationIdentification faultVehicleRegistration) {
			this.faultVehicleRegistration = faultVehicleRegistration;
		}
		
		
}
