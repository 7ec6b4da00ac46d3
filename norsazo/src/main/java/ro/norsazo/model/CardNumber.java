/*
 * Holds the parts of a card number and renders them as one string in toString. A whole number
 * given to the one-String constructor wins outright. Otherwise the driver identification, or
 * failing that the owner identification plus the consecutive index, is followed by the replacement
 * and renewal indexes.
 */
package ro.norsazo.model;

public class CardNumber {
	private String driverIdentification;
	private String ownerIdentification;
	private byte cardReplacementIndex;
	private byte cardRenewalIndex;
	private byte cardConsecutiveIndex;
	private String cardNumber;

	public CardNumber() {
		this.driverIdentification = null;
		this.ownerIdentification = null;
		this.cardReplacementIndex = 0;
		this.cardRenewalIndex = 0;
		this.cardConsecutiveIndex = 0;
	}

	/**
	 * Leaves driverIdentification null, so toString takes the owner branch and appends all three
	 * indexes.
	 */
	public CardNumber(String ownerIdentification, byte cardReplacementIndex, byte cardRenewalIndex,
			byte cardConsecutiveIndex) {
		this.ownerIdentification = ownerIdentification;
		this.cardReplacementIndex = cardReplacementIndex;
		this.cardRenewalIndex = cardRenewalIndex;
		this.cardConsecutiveIndex = cardConsecutiveIndex;
	}

	/**
	 * Leaves ownerIdentification null and cardConsecutiveIndex 0; toString never reads the
	 * consecutive index on this path.
	 */
	public CardNumber(String driverIdentification, byte cardReplacementIndex, byte cardRenewalIndex) {
		this.driverIdentification = driverIdentification;
		this.cardReplacementIndex = cardReplacementIndex;
		this.cardRenewalIndex = cardRenewalIndex;
	}

	/**
	 * Sets only cardNumber; the other identifiers stay null, and toString gives the card number.
	 */
	public CardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getDriverIdentification() {
		return driverIdentification;
	}

	public void setDriverIdentification(String driverIdentification) {
		this.driverIdentification = driverIdentification;
	}

	public String getOwnerIdentification() {
		return ownerIdentification;
	}

	public void setOwnerIdentification(String ownerIdentification) {
		this.ownerIdentification = ownerIdentification;
	}

	public byte getCardReplacementIndex() {
		return cardReplacementIndex;
	}

	public void setCardReplacementIndex(byte cardReplacementIndex) {
		this.cardReplacementIndex = cardReplacementIndex;
	}

	public byte getCardRenewalIndex() {
		return cardRenewalIndex;
	}

	public void setCardRenewalIndex(byte cardRenewalIndex) {
		this.cardRenewalIndex = cardRenewalIndex;
	}

	public byte getCardConsecutiveIndex() {
		return cardConsecutiveIndex;
	}

	public void setCardConsecutiveIndex(byte cardConsecutiveIndex) {
		this.cardConsecutiveIndex = cardConsecutiveIndex;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	@Override
	public String toString() {
		if (this.cardNumber != null) {
			return this.cardNumber;
		}
		// the index bytes hold ASCII digits; subtracting '0' appends their numeric value
		String str = this.driverIdentification;
		// The driver identification wins whenever it is non-null, even if an owner identification
		// is also set. Example: owner XYZ with consecutive '1', replacement '0' and renewal '0'
		// gives XYZ100.
		if (str == null) {
			str = this.ownerIdentification;
			str += this.cardConsecutiveIndex - 0x30;
		}
		// Each subtraction yields an int, which is appended in decimal: driver ABC with
		// replacement '0' and renewal '2' gives ABC02.
		str += this.cardReplacementIndex - 0x30;
		str += this.cardRenewalIndex - 0x30;
		return str;
	}

}
