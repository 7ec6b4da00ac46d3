/*
 * Holds eight numeric values that are always read and written as one group, several of them counts
 * of records per kind and one a length. The full constructor takes caller values and the
 * no-argument one zeroes them. Setters can then change any field later, and nothing checks ranges
 * or whether the values agree with each other.
 */
package ro.norsazo.model.card;

	/**
	 * The fields have different widths: byte, short and int. A caller holding a wider or unsigned
	 * value must narrow it first, and Java's narrowing cast keeps only the low bits, so 200 cast
	 * to byte is stored and read back as -56.
	 */
	public class ApplicationIdentification {
		private byte typeOfTachographCardId;
		private int cardStructureVersion;
		private short noOfEventsPerType;
		private short noOfFaultsPerType;
		private int activityStructureLength;
		private int noOfCardVehicleRecords;
		private short noOfCardPlaceRecords;
		private short noOfCalibrationRecords;
		
		/**
		 * Stores each argument as given, in field order. No value is checked, so a negative count
		 * or a zero length is kept unchanged.
		 */
		public ApplicationIdentification(byte typeOfTachographCardId,
				int cardStructureVersion, short noOfEventsPerType,
				short noOfFaultsPerType, int activityStructureLength,
				int noOfCardVehicleRecords, short noOfCardPlaceRecords,
				short noOfCalibrationRecords) {
			super();
			this.typeOfTachographCardId = typeOfTachographCardId;
			this.cardStructureVersion = cardStructureVersion;
			this.noOfEventsPerType = noOfEventsPerType;
			this.noOfFaultsPerType = noOfFaultsPerType;
			this.activityStructureLength = activityStructureLength;
			this.noOfCardVehicleRecords = noOfCardVehicleRecords;
			this.noOfCardPlaceRecords = noOfCardPlaceRecords;
			this.noOfCalibrationRecords = noOfCalibrationRecords;
		}
		/**
		 * Gives a fully zeroed instance that a caller can fill field by field through the setters.
		 * The explicit zeros match Java's own defaults for numeric fields.
		 */
		public ApplicationIdentification(){
			this.typeOfTachographCardId=0;
			this.cardStructureVersion=0;
			this.noOfEventsPerType=0;
			this.noOfFaultsPerType=0;
			this.activityStructureLength=0;
			this.noOfCardVehicleRecords=0;
			this.noOfCardPlaceRecords=0;
			this.noOfCalibrationRecords=0;
		}
		public byte getTypeOfTachographCardId() {
			return typeOfTachographCardId;
		}
		public void setTypeOfTachographCardId(byte typeOfTachographCardId) {
			this.typeOfTachographCardId = typeOfTachographCardId;
		}
		public int getCardStructureVersion() {
			return cardStructureVersion;
		}
		public void setCardStructureVersion(int cardStructureVersion) {
			this.cardStructureVersion = cardStructureVersion;
		}
		public short getNoOfEventsPerType() {
			return noOfEventsPerType;
		}
		public void setNoOfEventsPerType(short noOfEventsPerType) {
			this.noOfEventsPerType = noOfEventsPerType;
		}
		public short getNoOfFaultsPerType() {
			return noOfFaultsPerType;
		}
		public void setNoOfFaultsPerType(short noOfFaultsPerType) {
			this.noOfFaultsPerType = noOfFaultsPerType;
		}
		public int getActivityStructureLength() {
			return activityStructureLength;
		}
		public void setActivityStructureLength(int activityStructureLength) {
			this.activityStructureLength = activityStructureLength;
		}
		public int getNoOfCardVehicleRecords() {
			return noOfCardVehicleRecords;
		}
		public void setNoOfCardVehicleRecords(int noOfCardVehicleRecords) {
			this.noOfCardVehicleRecords = noOfCardVehicleRecords;
		}
		public short getNoOfCardPlaceRecords() {
			return noOfCardPlaceRecords;
		}
		public void setNoOfCardPlaceRecords(short noOfCardPlaceRecords) {
			this.noOfCardPlaceRecords = noOfCardPlaceRecords;
		}
		public short getNoOfCalibrationRecords() {
			return noOfCalibrationRecords;
		}
		public void setNoOfCalibrationRecords(short noOfCalibrationRecords) {
			this.noOfCalibrationRecords = noOfCalibrationRecords;
		}
		
}
