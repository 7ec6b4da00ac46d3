/*
 * Bundles the card identification with both a driver holder and a workshop holder identification
 * under one int id. Both holder parts are present at once, and nothing here selects or checks
 * which one applies, so readers pick the relevant part themselves.
 */
package ro.norsazo.model.card;

public class Identification {
    private int id;
    private CardIdentification cardIdentification;
    private DriverCardHolderIdentification driverCardHolderIdentification;
    private WorkshopCardHolderIdentification workshopCardHolderIdentification;

    /**
     * Stores the given references directly; a null holder part is kept as null.
     */
    public Identification(int id, CardIdentification cardIdentification, DriverCardHolderIdentification driverCardHolderIdentification, WorkshopCardHolderIdentification workshopCardHolderIdentification) {
        this.id = id;
        this.cardIdentification = cardIdentification;
        this.driverCardHolderIdentification = driverCardHolderIdentification;
        this.workshopCardHolderIdentification = workshopCardHolderIdentification;
    }

    /**
     * Builds all three parts empty, so each getter returns a usable object, though the driver
     * part's birth date and language strings are still null at this point.
     */
    public Identification() {
        this.id = 0;
        this.cardIdentification = new CardIdentification();
        this.driverCardHolderIdentification = new DriverCardHolderIdentification();
        this.workshopCardHolderIdentification = new WorkshopCardHolderIdentification();
    }

    public int getId() {
        return id;
    }

    /**
     * The parameter name differs from the field, but the value is stored unchanged into id.
     */
    public void setId(int identificationId) {
        this.id = identificationId;
    }

    public CardIdentification getCardIdentification() {
        return cardIdentification;
    }

    public void setCardIdentification(CardIdentification cardIdentification) {
        this.cardIdentification = cardIdentification;
    }

    public DriverCardHolderIdentification getDriverCardHolderIdentification() {
        return driverCardHolderIdentification;
    }

    public void setDriverCardHolderIdentification(DriverCardHolderIdentification driverCardHolderIdentification) {
        this.driverCardHolderIdentification = driverCardHolderIdentification;
    }

    public WorkshopCardHolderIdentification getWorkshopCardHolderIdentification() {
        return workshopCardHolderIdentification;
    }

    public void setWorkshopCardHolderIdentification(WorkshopCardHolderIdentification workshopCardHolderIdentification) {
        this.workshopCardHolderIdentification = workshopCardHolderIdentification;
    }
}
