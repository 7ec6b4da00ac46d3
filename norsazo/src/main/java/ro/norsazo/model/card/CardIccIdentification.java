/*
 * Holds identification values for a card chip: a clock stop byte, an extended serial number, an
 * approval number string, a personaliser byte and two raw byte arrays.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.ExtendedSerialNumber;

	public class CardIccIdentification {
		private byte clockStop;
		private ExtendedSerialNumber cardExtendedSerialNumber;
		private String cardApprovalNumber;
		private byte cardPersonaliserID;
		/**
		 * The byte arrays are kept by reference in the constructor, setters and getters. A caller
		 * that changes an array it passed in or got back therefore changes this object too.
		 */
		private byte[] embedderIcAssemblerId;
		private byte[] icIdentifier;
		
		public CardIccIdentification(byte clockStop,
				ExtendedSerialNumber cardExtendedSerialNumber,
				String cardApprovalNumber, byte cardPersonaliserID,
				byte[] embedderIcAssemblerId, byte[] icIdentifier) {
			super();
			this.clockStop = clockStop;
			this.cardExtendedSerialNumber = cardExtendedSerialNumber;
			this.cardApprovalNumber = cardApprovalNumber;
			this.cardPersonaliserID = cardPersonaliserID;
			this.embedderIcAssemblerId = embedderIcAssemblerId;
			this.icIdentifier = icIdentifier;
		}
		
		/**
		 * The default arrays are 5 and 2 bytes long, all zero, while the full constructor and
		 * setters accept arrays of any length or null. Code reading them should not assume those
		 * sizes. The approval number starts as null.
		 */
		public CardIccIdentification(){
			this.clockStop=0;
			this.cardExtendedSerialNumber=new ExtendedSerialNumber();
			this.cardApprovalNumber=null;
			this.cardPersonaliserID=0;
			this.embedderIcAssemblerId=new byte[5];
			this.icIdentifier=new byte[2];
		}
		public byte getClockStop() {
			return clockStop;
		}
		public void setClockStop(byte clockStop) {
			this.clockStop = clockStop;
		}
		public ExtendedSerialNumber getCardExtendedSerialNumber() {
			return cardExtendedSerialNumber;
		}
		public void setCardExtendedSerialNumber(
				ExtendedSerialNumber cardExtendedSerialNumber) {
			this.cardExtendedSerialNumber = cardExtendedSerialNumber;
		}
		public String getCardApprovalNumber() {
			return cardApprovalNumber;
		}
		public void setCardApprovalNumber(String cardApprovalNumber) {
			this.cardApprovalNumber = cardApprovalNumber;
		}
		public byte getCardPersonaliserID() {
			return cardPersonaliserID;
		}
		public void setCardPersonaliserID(byte cardPersonaliserID) {
			this.cardPersonaliserID = cardPersonaliserID;
		}
		public byte[] getEmbedderIcAssemblerId() {
			return embedderIcAssemblerId;
		}
		public void setEmbedderIcAssemblerId(byte[] embedderIcAssemblerId) {
			this.embedderIcAssemblerId = embedderIcAssemblerId;
		}
		public byte[] getIcIdentifier() {
			return icIdentifier;
		}
		public void setIcIdentifier(byte[] icIdentifier) {
			this.icIdentifier = icIdentifier;
		}
		
}
