/*
 * Holds the complete contents of a workshop card as one mutable object. Most parts match the
 * driver card's set: common card data, application and holder identification, events, faults,
 * activity, vehicles used, places, current use, control records and condition records. The
 * workshop card adds a calibration count, a calibration data block and a raw byte array. The full
 * constructor stores the references it is given, and the no-arg constructor creates an empty part
 * for each. Callers change nested parts in place and use setters only to replace whole parts.
 */
package ro.norsazo.model.card;

import java.util.ArrayList;

import ro.norsazo.model.activity.VuSpecificConditionRecord;

public class WorkshopCard {
    private int id;
    /**
     * Not set by either constructor, so it starts false and changes only through setSigned.
     */
    private boolean isSigned;
    private Card commonCard;
    private ApplicationIdentification applicationIdentification;
    private Identification identification;
    /**
     * A Java short, so a count above 32767 cannot be held and must be narrowed by whoever supplies
     * it.
     */
    private short noOfCalibrationsSinceDownload;
    private WorkshopCardCalibrationData workshopCardCalibrationData;
    /**
     * Kept as raw bytes with no decoding in this class; the no-arg constructor allocates 16 zero
     * bytes, while the full constructor and the setter accept an array of any length, or null.
     */
    private byte[] sensorInstallationSecData;
    private CardEventData cardEventData;
    private CardFaultData cardFaultData;
    private CardDriverActivity cardDriverActivity;
    private CardVehiclesUsed cardVehiclesUsed;
    private CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod;
    private CardCurrentUse cardCurrentUse;
    private CardControlActivityDataRecord cardControlActivityDataRecord;
    private ArrayList<VuSpecificConditionRecord> specificConditionRecords;

    /**
     * Arguments are assigned without checks or copies, so the byte array and lists passed in stay
     * shared with the caller, and any null part is kept as null.
     */
    public WorkshopCard(int id, Card commonCard, ApplicationIdentification applicationIdentification, Identification identification, short noOfCalibrationsSinceDownload, WorkshopCardCalibrationData workshopCardCalibrationData, byte[] sensorInstallationSecData, CardEventData cardEventData, CardFaultData cardFaultData, CardDriverActivity cardDriverActivity, CardVehiclesUsed cardVehiclesUsed, CardPlaceDailyWorkPeriod cardPlaceDailyWorkPeriod, CardCurrentUse cardCurrentUse, CardControlActivityDataRecord cardControlActivityDataRecord, ArrayList<VuSpecificConditionRecord> specificConditionRecords) {
        this.id = id;
        this.commonCard = commonCard;
        this.applicationIdentification = applicationIdentification;
        this.identification = identification;
        this.noOfCalibrationsSinceDownload = noOfCalibrationsSinceDownload;
        this.workshopCardCalibrationData = workshopCardCalibrationData;
        this.sensorInstallationSecData = sensorInstallationSecData;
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
     * Every part is built empty. The identification built here holds both a driver and a workshop
     * holder part, and the calibration data starts with a total of 0 and an empty record list.
     */
    public WorkshopCard() {
        this.id = 0;
        this.commonCard = new Card();
        this.applicationIdentification = new ApplicationIdentification();
        this.identification = new Identification();
        this.noOfCalibrationsSinceDownload = 0;
        this.workshopCardCalibrationData = new WorkshopCardCalibrationData();
        this.sensorInstallationSecData = new byte[16];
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

    public short getNoOfCalibrationsSinceDownload() {
        return noOfCalibrationsSinceDownload;
    }

    public void setNoOfCalibrationsSinceDownload(short noOfCalibrationsSinceDownload) {
        this.noOfCalibrationsSinceDownload = noOfCalibrationsSinceDownload;
    }

    /**
     * Returns the live calibration object, whose record list can be appended to directly.
     */
    public WorkshopCardCalibrationData getWorkshopCardCalibrationData() {
        return workshopCardCalibrationData;
    }

    public void setWorkshopCardCalibrationData(WorkshopCardCalibrationData workshopCardCalibrationData) {
        this.workshopCardCalibrationData = workshopCardCalibrationData;
    }

    /**
     * Returns the array itself, so writing into it changes this card's stored bytes.
     */
    public byte[] getSensorInstallationSecData() {
        return sensorInstallationSecData;
    }

    /**
     * Keeps the caller's array reference, so later changes the caller makes to that array show up
     * here.
     */
    public void setSensorInstallationSecData(byte[] sensorInstallationSecData) {
        this.sensorInstallationSecData = sensorInstallationSecData;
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
     * Returns the same CardVehiclesUsed object stored in the card, not a copy.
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

    public ArrayList<VuSpecificConditionRecord> getSpecificConditionRecords() {
        return specificConditionRecords;
    }

    public void setSpecificConditionRecords(ArrayList<VuSpecificConditionRecord> specificConditionRecords) {
        this.specificConditionRecords = specificConditionRecords;
    }

    /**
     * False unless setSigned(true) was called after construction.
     */
    public boolean isSigned() {
        return isSigned;
    }

    public void setSigned(boolean signed) {
        isSigned = signed;
    }
}
