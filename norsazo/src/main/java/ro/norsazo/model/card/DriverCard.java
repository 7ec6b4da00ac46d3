/*
 * Gathers everything held for one driver card into a single mutable object: common card data,
 * application and holder identification, licence information, events, faults, activity, vehicles
 * used, places, current use, control records and a list of condition records, plus an id and a
 * signed flag. The full constructor stores each reference it is handed. The no-arg constructor
 * builds an empty instance of every part, so each getter returns an object that callers can fill
 * in place. Setters only swap a whole part for another.
 */
package ro.norsazo.model.card;

import java.util.ArrayList;

import ro.norsazo.model.activity.VuSpecificConditionRecord;

public class DriverCard {
    /**
     * Zero from the no-arg constructor, the same default the nested records such as Identification
     * use for their own ids.
     */
    private int id;
    /**
     * Neither constructor sets this flag, so every new DriverCard starts with false and only
     * setSigned changes it.
     */
    private boolean isSigned;
    private Card commonCard;
    private ApplicationIdentification applicationIdentification;
    private Identification identification;
    /**
     * Kept as a raw long with no unit or conversion applied in this class; the no-arg constructor
     * sets it to 0.
     */
    private long lastCardDownload;
    private CardDrivingLicenceInformation cardDrivingLicenceInformation;
    private CardEventData cardEventData;
    private CardFaultData cardFaultData;
    private CardDriverActivity cardDriverActivity;
    private CardVehiclesUsed cardVehiclesUsed;
    private CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod;
    private CardCurrentUse cardCurrentUse;
    private CardControlActivityDataRecord cardControlActivityDataRecord;
    /**
     * The only part typed from the activity package; like the other lists it is mutable and handed
     * out by reference.
     */
    private ArrayList<VuSpecificConditionRecord> specificConditionRecords;

    /**
     * Assigns every argument as given, with no null checks and no copies, so a null part leaves
     * its getter returning null and the caller keeps sharing any list or object it passed in; the
     * signed flag is not among the parameters.
     */
    public DriverCard(int id, Card commonCard, ApplicationIdentification applicationIdentification, Identification identification, long lastCardDownload, CardDrivingLicenceInformation cardDrivingLicenceInformation, CardEventData cardEventData, CardFaultData cardFaultData, CardDriverActivity cardDriverActivity, CardVehiclesUsed cardVehiclesUsed, CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod, CardCurrentUse cardCurrentUse, CardControlActivityDataRecord cardControlActivityDataRecord, ArrayList<VuSpecificConditionRecord> specificConditionRecords) {
        this.id = id;
        this.commonCard = commonCard;
        this.applicationIdentification = applicationIdentification;
        this.identification = identification;
        this.lastCardDownload = lastCardDownload;
        this.cardDrivingLicenceInformation = cardDrivingLicenceInformation;
        this.cardEventData = cardEventData;
        this.cardFaultData = cardFaultData;
        this.cardDriverActivity = cardDriverActivity;
        this.cardVehiclesUsed = cardVehiclesUsed;
        this.cardPlaceDailyWorkPeriod = cardPlaceDailyWorkPeriod;
        this.cardCurrentUse = cardCurrentUse;
        this.cardControlActivityDataRecord = cardControlActivityDataRecord;
        this.specificConditionRecords = specificConditionRecords;
    }

    /**
     * Every reference field gets a new empty object, so a freshly built card has no null parts,
     * and two cards built this way never share a part.
     */
    public DriverCard() {
        this.id = 0;
        this.commonCard = new Card();
        this.applicationIdentification = new ApplicationIdentification();
        this.identification = new Identification();
        this.lastCardDownload = 0l;
        this.cardDrivingLicenceInformation = new CardDrivingLicenceInformation();
        this.cardEventData = new CardEventData();
        this.cardFaultData = new CardFaultData();
        this.cardDriverActivity = new CardDriverActivity();
        this.cardVehiclesUsed = new CardVehiclesUsed();
        this.cardPlaceDailyWorkPeriod = new CardPlaceDailyWorkPeriod();
        this.cardCurrentUse = new CardCurrentUse();
        this.cardControlActivityDataRecord = new CardControlActivityDataRecord();
        this.specificConditionRecords = new ArrayList<VuSpecificConditionRecord>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Card getCommonCard() {
        return commonCard;
    }

    public void setCommonCard(Card commonCard) {
        this.commonCard = commonCard;
    }

    public ApplicationIdentification getApplicationIdentification() {
        return applicationIdentification;
    }

    public void setApplicationIdentification(ApplicationIdentification applicationIdentification) {
        this.applicationIdentification = applicationIdentification;
    }

    public Identification getIdentification() {
        return identification;
    }

    public void setIdentification(Identification identification) {
        this.identification = identification;
    }

    public long getLastCardDownload() {
        return lastCardDownload;
    }

    public void setLastCardDownload(long lastCardDownload) {
        this.lastCardDownload = lastCardDownload;
    }

    public CardDrivingLicenceInformation getCardDrivingLicenceInformation() {
        return cardDrivingLicenceInformation;
    }

    public void setCardDrivingLicenceInformation(CardDrivingLicenceInformation cardDrivingLicenceInformation) {
        this.cardDrivingLicenceInformation = cardDrivingLicenceInformation;
    }

    public CardEventData getCardEventData() {
        return cardEventData;
    }

    public void setCardEventData(CardEventData cardEventData) {
        this.cardEventData = cardEventData;
    }

    public CardFaultData getCardFaultData() {
        return cardFaultData;
    }

    public void setCardFaultData(CardFaultData cardFaultData) {
        this.cardFaultData = cardFaultData;
    }

    public CardDriverActivity getCardDriverActivity() {
        return cardDriverActivity;
    }

    public void setCardDriverActivity(CardDriverActivity cardDriverActivity) {
        this.cardDriverActivity = cardDriverActivity;
    }

    /**
     * Returns the live CardVehiclesUsed, so records added to its list show up in this card without
     * calling setCardVehiclesUsed.
     */
    public CardVehiclesUsed getCardVehiclesUsed() {
        return cardVehiclesUsed;
    }

    public void setCardVehiclesUsed(CardVehiclesUsed cardVehiclesUsed) {
        this.cardVehiclesUsed = cardVehiclesUsed;
    }

    public CardPlaceDailyWorkPeriod getCardPlaceDailyWorkPeriod() {
        return cardPlaceDailyWorkPeriod;
    }

    public void setCardPlaceDailyWorkPeriod(CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod) {
        this.cardPlaceDailyWorkPeriod = cardPlaceDailyWorkPeriod;
    }

    public CardCurrentUse getCardCurrentUse() {
        return cardCurrentUse;
    }

    public void setCardCurrentUse(CardCurrentUse cardCurrentUse) {
        this.cardCurrentUse = cardCurrentUse;
    }

    public CardControlActivityDataRecord getCardControlActivityDataRecord() {
        return cardControlActivityDataRecord;
    }

    public void setCardControlActivityDataRecord(CardControlActivityDataRecord cardControlActivityDataRecord) {
        this.cardControlActivityDataRecord = cardControlActivityDataRecord;
    }

    /**
     * Returns the stored list itself; changes made through it alter this card's data.
     */
    public ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords() {
        return specificConditionRecords;
    }

    public void setSpecificConditionRecords(ArrayList<VuSpecificConditionRecord> specificConditionRecords) {
        this.specificConditionRecords = specificConditionRecords;
    }

    /**
     * Reads the flag written by setSigned; false if it was never set.
     */
    public boolean isSigned() {
        return isSigned;
    }

    public void setSigned(boolean signed) {
        isSigned = signed;
    }
}
