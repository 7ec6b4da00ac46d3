/*
 * Holds an issuing authority name, an issuing nation both as a numeric short code and as a string,
 * and a licence number.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.Name;

	public class CardDrivingLicenceInformation {

		private Name drivingLicenceIssuingAuthority;
		/**
		 * The code and string forms of the nation are separate fields set independently, and
		 * nothing keeps them matching.
		 */
		private short drivingLicenceIssuingNationCode;
		private String drivingLicenceIssuingNation;
		private String drivingLicenceNumber;
		
		public CardDrivingLicenceInformation(Name drivingLicenceIssuingAuthority,
				short drivingLicenceIssuingNationCode,
				String drivingLicenceIssuingNation, String drivingLicenceNumber) {
			super();
			this.drivingLicenceIssuingAuthority = drivingLicenceIssuingAuthority;
			this.drivingLicenceIssuingNationCode = drivingLicenceIssuingNationCode;
			this.drivingLicenceIssuingNation = drivingLicenceIssuingNation;
			this.drivingLicenceNumber = drivingLicenceNumber;
		}
		
		/**
		 * Creates an empty Name for the authority but leaves the nation string and licence number
		 * null. Callers reading those two must handle null until they are set.
		 */
		public CardDrivingLicenceInformation(){
			this.drivingLicenceIssuingAuthority=new Name();
			this.drivingLicenceIssuingNationCode=0;
			this.drivingLicenceIssuingNation=null;
			this.drivingLicenceNumber=null;
		}
		public Name getDrivingLicenceIssuingAuthority() {
			return drivingLicenceIssuingAuthority;
		}
		public void setDrivingLicenceIssuingAuthority(
				Name drivingLicenceIssuingAuthority) {
			this.drivingLicenceIssuingAuthority = drivingLicenceIssuingAuthority;
		}
		/**
		 * The underscore-prefixed getter and its matching setter read and write the short code
		 * field. getDrivingLicenceIssuingNation and setDrivingLicenceIssuingNation handle the
		 * string. The differing types mean a mix-up between a short and a String fails at compile
		 * time.
		 */
		public short get_drivingLicenceIssuingNation() {
			return drivingLicenceIssuingNationCode;
		}
		public void set_drivingLicenceIssuingNation(
				short drivingLicenceIssuingNationCode) {
			this.drivingLicenceIssuingNationCode = drivingLicenceIssuingNationCode;
		}
		public String getDrivingLicenceIssuingNation() {
			return drivingLicenceIssuingNation;
		}
		public void setDrivingLicenceIssuingNation(String drivingLicenceIssuingNation) {
			this.drivingLicenceIssuingNation = drivingLicenceIssuingNation;
		}
		public String getDrivingLicenceNumber() {
			return drivingLicenceNumber;
		}
		public void setDrivingLicenceNumber(String drivingLicenceNumber) {
			this.drivingLicenceNumber = drivingLicenceNumber;
		}
		
		
}
