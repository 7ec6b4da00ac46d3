/*
 * Pairs an address string with a one-byte code page.
 */
package ro.norsazo.model;

public class Address {
	private byte codePage;
	private String Address;

	public Address() {
		this.codePage = 0;
		this.Address = null;
	}

	public Address(byte codePage, String address) {
		super();
		this.codePage = codePage;
		// The field Address differs from the parameter only in case, so this unqualified name
		// writes the field.
		Address = address;
	}

	public byte getCodePage() {
		return codePage;
	}

	public void setCodePage(byte codePage) {
		this.codePage = codePage;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}
}
