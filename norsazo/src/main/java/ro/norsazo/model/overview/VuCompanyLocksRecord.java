/*
 * Holds one lock entry: an id, lock-in and lock-out times, the company name, address and card
 * number, and a parentId. Both constructors fill every field, and each setter replaces one field
 * without validation.
 */
package ro.norsazo.model.overview;

import ro.norsazo.model.Address;
import ro.norsazo.model.FullCardNumber;
import ro.norsazo.model.Name;

public class VuCompanyLocksRecord {

	private int id;
	private long lockInTime;
	private long lockOutTime;
	private Name comapnyName;
	private Address companyAddress;
	private FullCardNumber companyCardNumber;
	private int parentId;

	/**
	 * Stores each argument as given, so a null passed for any of the three object fields stays
	 * null and is returned by the matching getter.
	 */
	public VuCompanyLocksRecord(int id, long lockInTime, long lockOutTime, Name comapnyName, Address companyAddress,
			FullCardNumber companyCardNumber, int parentId) {
		this.id = id;
		this.lockInTime = lockInTime;
		this.lockOutTime = lockOutTime;
		this.comapnyName = comapnyName;
		this.companyAddress = companyAddress;
		this.companyCardNumber = companyCardNumber;
		this.parentId = parentId;
	}

	/**
	 * Times and ids default to 0, and the three object fields get fresh empty instances rather
	 * than null.
	 */
	public VuCompanyLocksRecord() {
		this.id = 0;
		this.lockInTime = 0;
		this.lockOutTime = 0;
		this.comapnyName = new Name();
		this.companyAddress = new Address();
		this.companyCardNumber = new FullCardNumber();
		this.parentId = 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public long getLockInTime() {
		return lockInTime;
	}

	public void setLockInTime(long lockInTime) {
		this.lockInTime = lockInTime;
	}

	public long getLockOutTime() {
		return lockOutTime;
	}

	public void setLockOutTime(long lockOutTime) {
		this.lockOutTime = lockOutTime;
	}

	/**
	 * Returns the stored Name itself, so changes made through it show up in this record.
	 */
	public Name getComapnyName() {
		return comapnyName;
	}

	public void setComapnyName(Name comapnyName) {
		this.comapnyName = comapnyName;
	}

	public Address getCompanyAddress() {
		return companyAddress;
	}

	public void setCompanyAddress(Address companyAddress) {
		this.companyAddress = companyAddress;
	}

	public FullCardNumber getCompanyCardNumber() {
		return companyCardNumber;
	}

	public void setCompanyCardNumber(FullCardNumber companyCardNumber) {
		this.companyCardNumber = companyCardNumber;
	}

}
