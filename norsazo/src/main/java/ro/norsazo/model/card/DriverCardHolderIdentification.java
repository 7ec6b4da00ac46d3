/*
 * Holds a card holder's name object together with a birth date and a preferred language, both kept
 * as strings with no parsing or format check.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.CardHolderName;

public class DriverCardHolderIdentification {
    private CardHolderName cardHolderName;
    private String cardHolderBirthDate;
    private String cardHolderPreferredLanguage;

    public DriverCardHolderIdentification(CardHolderName cardHolderName, String cardHolderBirthDate, String cardHolderPreferredLanguage) {
        this.cardHolderName = cardHolderName;
        this.cardHolderBirthDate = cardHolderBirthDate;
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }

    /**
     * Only the name is created; birth date and language stay null until set, so code reading them
     * from a default instance must handle null.
     */
    public DriverCardHolderIdentification() {
        this.cardHolderName = new CardHolderName();
        this.cardHolderBirthDate = null;
        this.cardHolderPreferredLanguage = null;
    }

    public CardHolderName getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(CardHolderName cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * Returns the string exactly as stored; no date conversion happens here.
     */
    public String getCardHolderBirthDate() {
        return cardHolderBirthDate;
    }

    public void setCardHolderBirthDate(String cardHolderBirthDate) {
        this.cardHolderBirthDate = cardHolderBirthDate;
    }

    public String getCardHolderPreferredLanguage() {
        return cardHolderPreferredLanguage;
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage) {
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }
}
