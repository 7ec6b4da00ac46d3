/*
 * Pairs two identification objects into one card value, reached only through its getters and
 * setters.
 */
package ro.norsazo.model.card;

	public class Card {
		private CardIccIdentification cardIccIdentification;
		private CardChipIdentification cardChipIdentification;
		
		public Card(CardIccIdentification cardIccIdentification,
				CardChipIdentification cardChipIdentification) {
			super();
			this.cardIccIdentification = cardIccIdentification;
			this.cardChipIdentification = cardChipIdentification;
		}
		
		/**
		 * Creates empty nested objects instead of leaving them null, so both getters return usable
		 * objects before anything is set. The two-argument constructor and the setters store
		 * whatever reference is passed, null included.
		 */
		public Card(){
			this.cardIccIdentification=new CardIccIdentification();
			this.cardChipIdentification=new CardChipIdentification();
		}
		
		public CardIccIdentification getCardIccIdentification() {
			return cardIccIdentification;
		}
		public void setCardIccIdentification(
				CardIccIdentification cardIccIdentification) {
			this.cardIccIdentification = cardIccIdentification;
		}
		public CardChipIdentification getCardChipIdentification() {
			return cardChipIdentification;
		}
		public void setCardChipIdentification(
				CardChipIdentification cardChipIdentification) {
			this.cardChipIdentification = cardChipIdentification;
		}

	}
