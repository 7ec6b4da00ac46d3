/*
 * Pairs a session open time, held as a long, with the vehicle registration for that session.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.VehicleRegistrationIdentification;

	public class CardCurrentUse {
		private long sessionOpenTime;
		private VehicleRegistrationIdentification sessionOpenVehicle;
		
		public CardCurrentUse(long sessionOpenTime,
				VehicleRegistrationIdentification sessionOpenVehicle) {
			super();
			this.sessionOpenTime = sessionOpenTime;
			this.sessionOpenVehicle = sessionOpenVehicle;
		}
		/**
		 * Sets the time to zero and creates an empty registration. The two-argument constructor
		 * and setSessionOpenVehicle keep whatever reference they get, so a null registration can
		 * only come through them.
		 */
		public CardCurrentUse(){
			this.sessionOpenTime=0;
			this.sessionOpenVehicle=new VehicleRegistrationIdentification();
		}
		public long getSessionOpenTime() {
			return sessionOpenTime;
		}
		public void setSessionOpenTime(long sessionOpenTime) {
			this.sessionOpenTime = sessionOpenTime;
		}
		public VehicleRegistrationIdentification getSessionOpenVehicle() {
			return sessionOpenVehicle;
		}
		public void setSessionOpenVehicle(
				VehicleRegistrationIdentification sessionOpenVehicle) {
			this.sessionOpenVehicle = sessionOpenVehicle;
		}
		
		
}
