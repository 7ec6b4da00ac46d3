/*
 * Holds the issuing state as a short code and as a string, a card number, an issuing authority
 * name, and three long time values for issue, validity begin and expiry.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.CardNumber;
import ro.norsazo.model.Name;

public class CardIdentification {
		/**
		 * The code and string forms of the issuing state are independent fields.
		 * get_cardIssuingMemberState and set_cardIssuingMemberState work on the short code, while
		 * the getter and setter without the underscore work on the string.
		 */
		private short cardIssuingMemberStateCode;
		private String cardIssuingMemberState;
		private CardNumber cardNumber;
		private Name cardIssuingAuthorityName;
		private long cardIssueDate;
		private long cardValidityBegin;
		private long cardExpiryDate;
		
		/**
		 * Stores each argument unchanged. Nothing checks that cardValidityBegin comes before
		 * cardExpiryDate, that the dates are non-zero, or that the code and string name the same
		 * state.
		 */
		public CardIdentification(short cardIssuingMemberStateCode,
				String cardIssuingMemberState, CardNumber cardNumber,
				Name cardIssuingAuthorityName, long cardIssueDate,
				long cardValidityBegin, long cardExpiryDate) {
			super();
			this.cardIssuingMemberStateCode = cardIssuingMemberStateCode;
			this.cardIssuingMemberState = cardIssuingMemberState;
			this.cardNumber = cardNumber;
			this.cardIssuingAuthorityName = cardIssuingAuthorityName;
			this.cardIssueDate = cardIssueDate;
			this.cardValidityBegin = cardValidityBegin;
			this.cardExpiryDate = cardExpiryDate;
		}
		
		/**
		 * Creates empty CardNumber and Name objects but leaves the state string null and all three
		 * dates at zero. A date of zero therefore cannot be told apart from one that was never
		 * set.
		 */
		public CardIdentification (){
			this.cardIssuingMemberStateCode=0;
			this.cardIssuingMemberState=null;
			this.cardNumber=new CardNumber();
			this.cardIssuingAuthorityName=new Name();
			this.cardIssueDate=0;
			this.cardValidityBegin=0;
			this.cardExpiryDate=0;
		}
		
		public short get_cardIssuingMemberState() {
			return cardIssuingMemberStateCode;
		}
		public void set_cardIssuingMemberState(short cardIssuingMemberStateCode) {
			this.cardIssuingMemberStateCode = cardIssuingMemberStateCode;
		}
		public String getCardIssuingMemberState() {
			return cardIssuingMemberState;
		}
		public void setCardIssuingMemberState(String cardIssuingMemberState) {
			this.cardIssuingMemberState = cardIssuingMemberState;
		}
		public CardNumber getCardNumber() {
			return cardNumber;
		}
		public void setCardNumber(CardNumber cardNumber) {
			this.cardNumber = cardNumber;
		}
		public Name getCardIssuingAuthorityName() {
			return cardIssuingAuthorityName;
		}
		public void setCardIssuingAuthorityName(Name cardIssuingAuthorityName) {
			this.cardIssuingAuthorityName = cardIssuingAuthorityName;
		}
		public long getCardIssueDate() {
			return cardIssueDate;
		}
		public void setCardIssueDate(long cardIssueDate) {
			this.cardIssueDate = cardIssueDate;
		}
		public long getCardValidityBegin() {
			return cardValidityBegin;
		}
		public void setCardValidityBegin(long cardValidityBegin) {
			this.cardValidityBegin = cardValidityBegin;
		}
		public long getCardExpiryDate() {
			return cardExpiryDate;
		}
		public void setCardExpiryDate(long cardExpiryDate) {
			this.cardExpiryDate = cardExpiryDate;
		}
		
		
}
