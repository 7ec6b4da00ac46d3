package ro.norsazo.model.card;

	/**
	 * The chip identification of a card (EF IC): IC serial number and manufacturing references.
	 */
	public class CardChipIdentification {
		private byte[] icSerialNumber;
		private byte[] icManufacturingReferences;

		public CardChipIdentification(){
			// Both start as four zero bytes. The setters keep the caller's array as given,
			// whatever its length.
			this.icSerialNumber=new byte[4];
			this.icManufacturingReferences=new byte[4];
		}
		public void setIcSerialNumber(byte[] icSerialNumber) {
			this.icSerialNumber = icSerialNumber;
		}
		public void setIcManufacturingReferences(byte[] icManufacturingReferences) {
			this.icManufacturingReferences = icManufacturingReferences;
		}

}
