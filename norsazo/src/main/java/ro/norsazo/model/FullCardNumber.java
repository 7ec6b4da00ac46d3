/*
 * Wraps a CardNumber with a card type and an issuing member state. Each of these is kept twice: as
 * a String and as a number (an int for the type, a short for the state). The two forms are set
 * independently, and nothing here keeps them in step.
 */
package ro.norsazo.model;

public class FullCardNumber {
	private String cardType;
	private int _cardType;
	private String cardIssuingMemberState;
	private short _cardIssuingMemberState;
	private CardNumber cardNumber;

	public FullCardNumber() {
		this.cardType = null;
		this._cardType = 0;
		this.cardIssuingMemberState = null;
		this._cardIssuingMemberState = 0;
		// A fresh empty CardNumber rather than null, so getCardNumber() can be chained on a
		// default instance.
		this.cardNumber = new CardNumber();
	}

	public FullCardNumber(String cardType, int _cardType, String cardIssuingMemberState, short _cardIssuingMemberState,
			CardNumber cardNumber) {
		this.cardType = cardType;
		this._cardType = _cardType;
		this.cardIssuingMemberState = cardIssuingMemberState;
		this._cardIssuingMemberState = _cardIssuingMemberState;
		this.cardNumber = cardNumber;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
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

	public int get_cardType() {
		return _cardType;
	}

	/**
	 * This setter takes a short and widens it into the int field, so it can't store values above
	 * 32767 even though get_cardType returns an int.
	 */
	public void set_cardType(short _cardType) {
		this._cardType = _cardType;
	}

	public short get_cardIssuingMemberState() {
		return _cardIssuingMemberState;
	}

	public void set_cardIssuingMemberState(short _cardIssuingMemberState) {
		this._cardIssuingMemberState = _cardIssuingMemberState;
	}

}
