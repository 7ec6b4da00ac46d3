/*
 * Pairs a name string with a one-byte code page; the default constructor leaves them at 0 and
 * null.
 */
package ro.norsazo.model;

public class Name {
	private byte codePage;
	private String name;

	public Name() {
		this.codePage = 0;
		this.name = null;
	}

	public Name(byte codePage, String name) {
		super();
		this.codePage = codePage;
		this.name = name;
	}

	public byte getCodePage() {
		return codePage;
	}

	public void setCodePage(byte codePage) {
		this.codePage = codePage;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
