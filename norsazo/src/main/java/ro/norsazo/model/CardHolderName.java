/*
 * Groups a surname and first names, each a Name with its own code page.
 */
package ro.norsazo.model;

public class CardHolderName {
	private Name holderSurname;
	private Name holderFirstNames;

	public CardHolderName(Name holderSurname, Name holderFirstNames) {
		this.holderSurname = holderSurname;
		this.holderFirstNames = holderFirstNames;
	}

	/**
	 * Creates two separate empty Name objects, so both getters return non-null values on a default
	 * instance until a setter replaces them.
	 */
	public CardHolderName() {
		this.holderSurname = new Name();
		this.holderFirstNames = new Name();
	}

	public Name getHolderSurname() {
		return holderSurname;
	}

	public void setHolderSurname(Name holderSurname) {
		this.holderSurname = holderSurname;
	}

	public Name getHolderFirstNames() {
		return holderFirstNames;
	}

	public void setHolderFirstNames(Name holderFirstNames) {
		this.holderFirstNames = holderFirstNames;
	}
}
