/*
 * Pairs a vehicle registration identification with a card withdrawal time held as a long.
 */
package ro.norsazo.model;

public class PreviousVehicleInfo {
	private VehicleRegistrationIdentification vehicleRegistrationIdentification;
	private long cardWithdrawalTime;

	public PreviousVehicleInfo(VehicleRegistrationIdentification vehicleRegistrationIdentification,
			long cardWithdrawalTime) {
		this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
		this.cardWithdrawalTime = cardWithdrawalTime;
	}

	/**
	 * Builds an empty VehicleRegistrationIdentification, which itself builds an empty
	 * VehicleRegistrationNumber, so both nested getters are non-null on a default instance.
	 */
	public PreviousVehicleInfo() {
		this.vehicleRegistrationIdentification = new VehicleRegistrationIdentification();
		this.cardWithdrawalTime = 0l;
	}

	/**
	 * The accessor names spell Registartion this way, which differs from the field name; callers
	 * must use this exact spelling.
	 */
	public VehicleRegistrationIdentification getVehicleRegistartionIdentification() {
		return vehicleRegistrationIdentification;
	}

	public void setVehicleRegistartionIdentification(
			VehicleRegistrationIdentification vehicleRegistrationIdentification) {
		this.vehicleRegistrationIdentification = vehicleRegistrationIdentification;
	}

	public long getCardWithdrawalTime() {
		return cardWithdrawalTime;
	}

	public void setCardWithdrawalTime(long cardWithdrawalTime) {
		this.cardWithdrawalTime = cardWithdrawalTime;
	}

}
