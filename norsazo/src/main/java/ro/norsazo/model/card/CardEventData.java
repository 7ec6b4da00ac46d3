/*
 * Holds a count of event records next to the list of those records.
 */
package ro.norsazo.model.card;

import java.util.ArrayList;

	public class CardEventData {
		/**
		 * Stored as a signed byte, so it ranges from -128 to 127. It is set on its own, and
		 * nothing keeps it equal to the list's size.
		 */
		private byte noOfCardEventRecords;
		private ArrayList<CardEventRecord> cardEventRecords;
		
		public CardEventData(byte noOfCardEventRecords,
				ArrayList<CardEventRecord> cardEventRecords) {
			super();
			this.noOfCardEventRecords = noOfCardEventRecords;
			this.cardEventRecords = cardEventRecords;
		}

		/**
		 * Zero count and an empty, non-null list.
		 */
		public CardEventData(){
			this.noOfCardEventRecords=0;
			this.cardEventRecords=new ArrayList<>();
		}
		
		public byte getNoOfCardEventRecords() {
			return noOfCardEventRecords;
		}

		public void setNoOfCardEventRecords(byte noOfCardEventRecords) {
			this.noOfCardEventRecords = noOfCardEventRecords;
		}

		public ArrayList<CardEventRecord> getCardEventRecords() {
			return cardEventRecords;
		}

		public void setCardEventRecords(ArrayList<CardEventRecord> cardEventRecords) {
			this.cardEventRecords = cardEventRecords;
		}

		
}
