package ro.norsazo.model.overview;

import ro.norsazo.model.VehicleRegistrationIdentification;

/**
 * This class model the entire data(overview) from a vehicle unit (VU)
 */
public class Overview {
	//the id for database
	private int id;
	
	//the Vehicle Identification Number (VIN) for the entire vehicle number
	private String vehicleIdentificationNumber;
	
	//the Vehicle Registration Identification (VRI) for the entire vehicle's registration
	private VehicleRegistrationIdentification vehicleRegistrationIdentification;
	
	//the current date/time of the VU
	private long currentDateTime;
	
	//currently downloadable time period of VU data held in the VU memory
	private VuDownloadablePeriod vuDownloadablePeriod;
	
	//the status about cards inserted into the VU
	private byte _cardSlotsStatus;
	/**
	 * Text form of the same card slot status; nothing here keeps it in step with the byte above,
	 * so whoever sets one must set the other.
	 */
	private String cardSlotsStatus;
	
	//the identification of the VU during the last data downloading
	private VuDownloadActivityData vuDownloadActivityData;	
	
	//description of the VU locking status
	private VuCompanyLocksData vuCompanyLocksData;	
	
	//description of the last and previous control activities performed on the VU
	private VuControlActivityData vuControlActivityData;
	
	//id of the parent tacho download
	private int tachoDownloadId;
	
	/**
	 * Every nested part starts as an empty object so getters never return null, but the VIN and
	 * the text card slot status start as null and callers must check for that.
	 */
	public Overview(){
		this.id = 0;
		this.vehicleIdentificationNumber = null;
		this.vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
		this.currentDateTime = 0;
		this.vuDownloadablePeriod = new VuDownloadablePeriod();
		this._cardSlotsStatus = 0x0;
		this.cardSlotsStatus = null;
		this.vuDownloadActivityData = new VuDownloadActivityData();
		this.vuCompanyLocksData = new VuCompanyLocksData();
		this.vuControlActivityData = new VuControlActivityData();
		this.tachoDownloadId = 0;
	}
	/**
	 * 
	 * @param id the id from database
	 * @param vehicleIdentificationNumber the Vehicle Identification Number (VIN) for the entire vehicle number
	 * @param vehicleRegistrationIdentification the Vehicle Registration Identification (VRI) for the entire vehicle's registration
	 * @param currentDateTime the current date/time of the VU
	 * @param vuDownloadablePeriod currently downloadable time period of VU data held in the VU memory
	 * @param _cardSlotsStatus the status about cards inserted into the VU
	 * @param cardSlotsStatus the status about cards inserted into the VU
	 * @param vuDownloadActivityData the identification of the VU during the last data downloading
	 * @param vuCompanyLocksData description of the VU locking status
	 * @param vuControlActivityData description of the last and previous control activities performed on the VU
	 * @param tachoDownloadId id of the parent tacho download
	 */
	public Overview(int id, String vehicleIdentificationNumber, VehicleRegistrationIdentification vehicleRegistrationIdentification, long currentDateTime, VuDownloadablePeriod vuDownloadablePeriod, byte _cardSlotsStatus, String cardSlotsStatus, VuDownloadActivityData vuDownloadActivityData, VuCompanyLocksData vuCompanyLocksData, VuControlActivityData vuControlActivityData, int tachoDownloadId){
		// References are stored as given, with no copy and no null check, so a null argument here
		// makes the matching getter return null.
		this.id = id;
		this.vehicleIdentificationNumber = vehicleIdentificationNumber;
		this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
		this.currentDateTime = currentDateTime;
		this.vuDownloadablePeriod = vuDownloadablePeriod;
		this._cardSlotsStatus = _cardSlotsStatus;
		this.cardSlotsStatus = cardSlotsStatus;
		this.vuDownloadActivityData = vuDownloadActivityData;
		this.vuCompanyLocksData = vuCompanyLocksData;
		this.vuControlActivityData = vuControlActivityData;
		this.tachoDownloadId = tachoDownloadId;
	}

	/**
	 * 
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * 
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @return the id of the parent tacho download
	 */
	public int getParentId(){
		// Returns tachoDownloadId; the name getParentId matches the record classes, where the
		// parent id links a row to its owner.
		return tachoDownloadId;
	}
	
	/**
	 * 
	 * @param tachoDownloadId the id of the parent tacho download
	 */
	public void setParentId(int tachoDownloadId){
		// Links this overview to its parent tacho download; 0 is the value a new overview starts
		// with.
		this.tachoDownloadId = tachoDownloadId;
	}

	/**
	 * 
	 * @return the vehicleIdentificationNumber (VIN) for the entire vehicle number
	 */
	public String getVehicleIdentificationNumber() {
		return vehicleIdentificationNumber;
	}
	/**
	 * 
	 * @param vehicleIdentificationNumber the Vehicle Identification Number (VIN) for the entire vehicle number
	 */
	public void setVehicleIdentificationNumber(String vehicleIdentificationNumber) {
		this.vehicleIdentificationNumber = vehicleIdentificationNumber;
	}
	
	/**
	 * 
	 * @return the Vehicle Registration Identification (VRI) for the entire vehicle's registration
	 */
	public VehicleRegistrationIdentification getVehicleRegistrationIdentification() {
		return vehicleRegistrationIdentification;
	}
	
	/**
	 * 
	 * @param vehicleRegistrationIdentification the Vehicle Registration Identification (VRI) for the entire vehicle's registration
	 */
	public void setVehicleRegistrationIdentification(
			VehicleRegistrationIdentification vehicleRegistrationIdentification) {
		// The object is shared, not copied, so later changes made through the caller's reference
		// show up here.
		this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
	}
	
	/**
	 * 
	 * @return the current date/time of the VU
	 */
	public long getCurrentDateTime() {
		// The VU time is kept as a long; the unit and epoch are whatever the code that fills it
		// uses, and 0 is the starting value.
		return currentDateTime;
	}
	
	/**
	 * 
	 * @param currentDateTime the current date/time of the VU
	 */
	public void setCurrentDateTime(long currentDateTime) {
		this.currentDateTime = currentDateTime;
	}
	
	/**
	 * 
	 * @return currently downloadable time period of VU data held in the VU memory
	 */
	public VuDownloadablePeriod getVuDownloadablePeriod() {
		return vuDownloadablePeriod;
	}
	
	/**
	 * 
	 * @param vuDownloadablePeriod currently downloadable time period of VU data held in the VU memory
	 */
	public void setVuDownloadablePeriod(VuDownloadablePeriod vuDownloadablePeriod) {
		this.vuDownloadablePeriod = vuDownloadablePeriod;
	}
	
	/**
	 * 
	 * @return the status about cards inserted into the VU
	 */
	public String getCardSlotsStatus() {
		// Returns only the text form; the raw byte is read through get_cardSlotsStatus.
		return cardSlotsStatus;
	}
	
	/**
	 * 
	 * @param cardSlotsStatus the status about cards inserted into the VU
	 */
	public void setCardSlotsStatus(String cardSlotsStatus) {
		this.cardSlotsStatus = cardSlotsStatus;
	}
	
	/**
	 * 
	 * @return the identification of the VU during the last data downloading
	 */
	public VuDownloadActivityData getVuDownloadActivityData() {
		return vuDownloadActivityData;
	}
	
	/**
	 * 
	 * @param vuDownloadActivityData the identification of the VU during the last data downloading
	 */
	public void setVuDownloadActivityData(
			VuDownloadActivityData vuDownloadActivityData) {
		this.vuDownloadActivityData = vuDownloadActivityData;
	}
	
	/**
	 * 
	 * @return description of the VU locking status
	 */
	public VuCompanyLocksData getVuCompanyLocksData() {
		return vuCompanyLocksData;
	}
	
	/**
	 * 
	 * @param vuCompanyLocksData description of the VU locking status
	 */
	public void setVuCompanyLocksData(VuCompanyLocksData vuCompanyLocksData) {
		this.vuCompanyLocksData = vuCompanyLocksData;
	}
	
	/**
	 * 
	 * @return description of the last and previous control activities performed on the VU
	 */
	public VuControlActivityData getVuControlActivityData() {
		return vuControlActivityData;
	}
	
	/**
	 * 
	 * @param vuControlActivityData description of the last and previous control activities performed on the VU
	 */
	public void setVuControlActivityData(
			VuControlActivityData vuControlActivityData) {
		this.vuControlActivityData = vuControlActivityData;
	}
	
	/**
	 * 
	 * @return the byte representation of the status about cards inserted into the VU
	 */
	public byte get_cardSlotsStatus() {
		// Returned as a signed Java byte, so a status with the top bit set comes back negative;
		// mask with 0xFF to read it as 0 to 255.
		return _cardSlotsStatus;
	}
	
	/**
	 * 
	 * @param _cardSlotsStatus the byte representation of the status about cards inserted into the VU
	 */
	public void set_cardSlotsStatus(byte _cardSlotsStatus) {
		this._cardSlotsStatus = _cardSlotsStatus;
	}
}
