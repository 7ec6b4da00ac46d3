/*
 * Groups a workshop's name and address with the card holder's name and preferred language, stored
 * as given and exposed through plain getters and setters with no validation.
 */
package ro.norsazo.model.card;

import ro.norsazo.model.Address;
import ro.norsazo.model.CardHolderName;
import ro.norsazo.model.Name;

public class WorkshopCardHolderIdentification {
    private Name workshopName;
    private Address workshopAddress;
    private CardHolderName cardHolderName;
    private String cardHolderPreferredLanguage;

    /**
     * Keeps the passed objects themselves, so later changes the caller makes to them show up here.
     */
    public WorkshopCardHolderIdentification(Name workshopName, Address workshopAddress, CardHolderName cardHolderName, String cardHolderPreferredLanguage) {
        this.workshopName = workshopName;
        this.workshopAddress = workshopAddress;
        this.cardHolderName = cardHolderName;
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }

    /**
     * Builds empty nested objects so the getters return non-null values ready to fill, while the
     * language stays null until set.
     */
    public WorkshopCardHolderIdentification() {
        this.workshopName = new Name();
        this.workshopAddress = new Address();
        this.cardHolderName = new CardHolderName();
        this.cardHolderPreferredLanguage = null;
    }

    public Name getWorkshopName() {
        return workshopName;
    }

    public void setWorkshopName(Name workshopName) {
        this.workshopName = workshopName;
    }

    public Address getWorkshopAddress() {
        return workshopAddress;
    }

    public void setWorkshopAddress(Address workshopAddress) {
        this.workshopAddress = workshopAddress;
    }

    /**
     * Returns the stored instance, not a copy.
     */
    public CardHolderName getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(CardHolderName cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * Null after the no-argument constructor, so readers must allow for null.
     */
    public String getCardHolderPreferredLanguage() {
        return cardHolderPreferredLanguage;
    }

    public void setCardHolderPreferredLanguage(String cardHolderPreferredLanguage) {
        this.cardHolderPreferredLanguage = cardHolderPreferredLanguage;
    }
}
