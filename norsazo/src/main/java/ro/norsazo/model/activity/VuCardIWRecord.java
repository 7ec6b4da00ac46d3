/*
 * Holds one card record: holder name and card number objects, expiry, insertion and withdrawal
 * times as longs, odometer readings at insertion and withdrawal, previous vehicle info, and an id
 * and parent link. Slot number and manual input flag are each kept twice, as a raw byte and as a
 * String, and the two forms are set through separate accessors, so one never updates the other.
 * Plain getters and setters read and replace fields with no checks.
 */
package ro.norsazo.model.activity;

import ro.norsazo.model.CardHolderName;
import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.PreviousVehicleInfo;

public class VuCardIWRecord {

    private int id;
    private CardHolderName cardHolderName;
    private FullCardNumber fullCardNumber;
    private long cardExpiryDate;
    private long cardInsertionTime;
    private int vehicleOdometerValueAtInsertion;
    /**
     * Raw slot value; its String form in cardSlotNumber is filled independently, so setting one
     * leaves the other unchanged.
     */
    private byte _cardSlotNumber;
    private String cardSlotNumber;
    private long cardWithdrawalTime;
    private int vehicleOdometerValueAtWithdrawal;
    private PreviousVehicleInfo previousVehicleInfo;
    /**
     * Raw flag byte, kept apart from the String in manualInputFlag just as the slot number is.
     */
    private byte _manualInputFlag;
    private String manualInputFlag;
    private int parentId;

    /**
     * Stores all fourteen arguments as given, byte and String forms included, without checking
     * that each pair agrees or that the withdrawal time or odometer is not below its insertion
     * value.
     */
    public VuCardIWRecord( int id, CardHolderName cardHolderName, FullCardNumber fullCardNumber, long cardExpiryDate, long cardInsertionTime, int vehicleOdometerValueAtInsertion, byte _cardSlotNumber, String cardSlotNumber, long cardWithdrawalTime, int vehicleOdometerValueAtWithdrawal, PreviousVehicleInfo previousVehicleInfo, byte _manualInputFlag, String manualInputFlag, int parentId ) {

        this.id = id;
        this.cardHolderName = cardHolderName;
        this.fullCardNumber = fullCardNumber;
        this.cardExpiryDate = cardExpiryDate;
        this.cardInsertionTime = cardInsertionTime;
        this.vehicleOdometerValueAtInsertion = vehicleOdometerValueAtInsertion;
        this._cardSlotNumber = _cardSlotNumber;
        this.cardSlotNumber = cardSlotNumber;
        this.cardWithdrawalTime = cardWithdrawalTime;
        this.vehicleOdometerValueAtWithdrawal = vehicleOdometerValueAtWithdrawal;
        this.previousVehicleInfo = previousVehicleInfo;
        this._manualInputFlag = _manualInputFlag;
        this.manualInputFlag = manualInputFlag;
        this.parentId = parentId;

    }

    /**
     * Builds empty holder name, card number and previous vehicle objects, so those getters return
     * non-null, while both String forms start null and their raw bytes start at 0; a default
     * record therefore has no text for slot or flag.
     */
    public VuCardIWRecord() {

        this.id = 0;
        this.cardHolderName = new CardHolderName();
        this.fullCardNumber = new FullCardNumber();
        this.cardExpiryDate = 0;
        this.cardInsertionTime = 0;
        this.vehicleOdometerValueAtInsertion = 0;
        this._cardSlotNumber = 0;
        this.cardSlotNumber = null;
        this.cardWithdrawalTime = 0;
        this.vehicleOdometerValueAtWithdrawal = 0;
        this.previousVehicleInfo = new PreviousVehicleInfo();
        this._manualInputFlag = 0;
        this.manualInputFlag = null;
        this.parentId = 0;

    }

    public int getId() {

        return this.id;

    }

    public void setId( int id ) {

        this.id = id;

    }

    public int getParentId() {

        return this.parentId;

    }

    public void setParentId( int parentId ) {

        this.parentId = parentId;

    }

    public CardHolderName getCardHolderName() {

        return this.cardHolderName;

    }

    public void setCardHolderName( CardHolderName cardHolderName ) {

        this.cardHolderName = cardHolderName;

    }

    public FullCardNumber getFullCardNumber() {

        return this.fullCardNumber;

    }

    public void setFullCardNumber( FullCardNumber fullCardNumber ) {

        this.fullCardNumber = fullCardNumber;

    }

    public long getCardExpiryDate() {

        return this.cardExpiryDate;

    }

    public void setCardExpiryDate( long cardExpiryDate ) {

        this.cardExpiryDate = cardExpiryDate;

    }

    public long getCardInsertionTime() {

        return this.cardInsertionTime;

    }

    public void setCardInsertionTime( long cardInsertionTime ) {

        this.cardInsertionTime = cardInsertionTime;

    }

    public int getVehicleOdometerValueAtInsertion() {

        return this.vehicleOdometerValueAtInsertion;

    }

    public void setVehicleOdometerValueAtInsertion( int vehicleOdometerValueAtInsertion ) {

        this.vehicleOdometerValueAtInsertion = vehicleOdometerValueAtInsertion;

    }

    /**
     * Returns only the text form; the raw byte is read through get_cardSlotNumber.
     */
    public String getCardSlotNumber() {

        return this.cardSlotNumber;

    }

    public void setCardSlotNumber( String cardSlotNumber ) {

        this.cardSlotNumber = cardSlotNumber;

    }

    public long getCardWithdrawalTime() {

        return this.cardWithdrawalTime;

    }

    public void setCardWithdrawalTime( long cardWithdrawalTime ) {

        this.cardWithdrawalTime = cardWithdrawalTime;

    }

    public int getVehicleOdometerValueAtWithdrawal() {

        return this.vehicleOdometerValueAtWithdrawal;

    }

    public void setVehicleOdometerValueAtWithdrawal( int vehicleOdometerValueAtWithdrawal ) {

        this.vehicleOdometerValueAtWithdrawal = vehicleOdometerValueAtWithdrawal;

    }

    public PreviousVehicleInfo getPreviousVehicleInfo() {

        return this.previousVehicleInfo;

    }

    public void setPreviousVehicleInfo( PreviousVehicleInfo previousVehicleInfo ) {

        this.previousVehicleInfo = previousVehicleInfo;

    }

    public String getManualInputFlag() {

        return this.manualInputFlag;

    }

    public void setManualInputFlag( String manualInputFlag ) {

        this.manualInputFlag = manualInputFlag;

    }

    /**
     * Returns the raw byte as stored; Java bytes are signed, so a stored 0xFF reads back as -1 and
     * callers widening it to int need & 0xFF to get 255.
     */
    public byte get_cardSlotNumber() {
        return this._cardSlotNumber;
    }

    public void set_cardSlotNumber( byte _cardSlotNumber ) {
        this._cardSlotNumber = _cardSlotNumber;
    }

    /**
     * Same signed-byte reading as the slot number: mask with & 0xFF when a value above 127 must
     * come back positive.
     */
    public byte get_manualInputFlag() {
        return this._manualInputFlag;
    }

    public void set_manualInputFlag( byte _manualInputFlag ) {
        this._manualInputFlag = _manualInputFlag;
    }
}
