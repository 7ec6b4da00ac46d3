/*
 * Holds a count of fault records next to the list of those records.
 */
package ro.norsazo.model.card;

import java.util.ArrayList;

	public class CardFaultData {
		/**
		 * Stored as a signed byte, so it ranges from -128 to 127. It is set on its own, and
		 * nothing keeps it equal to the list's size.
		 */
		private byte noOfCardFaultRecords;
		private ArrayList<CardFaultRecord> cardFaultRecords;
		
		public CardFaultData(byte noOfCardFaultRecords,
				ArrayList<CardFaultRecord> cardFaultRecords) {
			super();
			this.noOfCardFaultRecords = noOfCardFaultRecords;
			this.cardFaultRecords = cardFaultRecords;
		}
		
		/**
		 * Zero count and an empty, non-null list.
		 */
		public CardFaultData(){
			this.noOfCardFaultRecords=0;
			this.cardFaultRecords=new ArrayList<>();
		}

		public byte getNoOfCardFaultRecords() {
			return noOfCardFaultRecords;
		}

		public void setNoOfCardFaultRecords(byte noOfCardFaultRecords) {
			this.noOfCardFaultRecords = noOfCardFaultRecords;
		}

		public ArrayList<CardFaultRecord> getCardFaultRecords() {
			return cardFaultRecords;
		}

		public void setCardFaultRecords(ArrayList<CardFaultRecord> cardFaultRecords) {
			this.cardFaultRecords = cardFaultRecords;
		}

		
}
