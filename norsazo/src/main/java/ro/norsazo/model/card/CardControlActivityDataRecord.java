/*
 * Adds one vehicle registration field to the parent control activity record and hands every other
 * value up to the parent.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.VehicleRegistrationIdentification;
import ro.norsazo.model.overview.VuControlActivityRecord;

	public class CardControlActivityDataRecord extends VuControlActivityRecord{

		private VehicleRegistrationIdentification controlVehicleRegistration;
		
		/**
		 * Passes every argument except controlVehicleRegistration to the parent constructor in the
		 * parent's order; Java requires that call to come first. Only the registration is kept in
		 * this class.
		 */
		public CardControlActivityDataRecord( int id, byte controlType, long controlTime,
				FullCardNumber controlCardNumber,
				VehicleRegistrationIdentification controlVehicleRegistration,
				long downloadPeriodBeginTime, long downloadPeriodEndTime, int overviewId) {
			super(id, controlType, controlTime, controlCardNumber,
					downloadPeriodBeginTime, downloadPeriodEndTime, overviewId);
			this.controlVehicleRegistration = controlVehicleRegistration;
		}
		/**
		 * Relies on the parent's no-argument constructor, which Java calls implicitly. It starts
		 * the registration as a new empty object so the getter does not return null on a default
		 * instance.
		 */
		public CardControlActivityDataRecord(){
			this.controlVehicleRegistration=new VehicleRegistrationIdentification();
		}
		public VehicleRegistrationIdentification getControlVehicleRegistration() {
			return controlVehicleRegistration;
		}

		public void setControlVehicleRegistration(
				VehicleRegistrationIdentification controlVehicleRegistration) {
			this.controlVehicleRegistration = controlVehicleRegistration;
		}
		
	}
