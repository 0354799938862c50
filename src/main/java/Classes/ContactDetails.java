/*
 * Carries a contact between screens; being Serializable it can travel in an Intent or Bundle, and
 * only the selected flag changes after construction.
 */
package Classes;

import java.io.Serializable;

/** A contact: a roster entry of the app, or a phone-book entry with no ident yet. */
public class ContactDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String number;
	private String ident;
	private String presence;
	private boolean selected;

	public ContactDetails(String name, boolean selected, String ident, String appStatus, String number) {
		this.name = name;
		this.selected = selected;
		this.ident = ident;
		this.presence = appStatus;
		this.number = number;
	}

	/**
	 * A phone-book entry: its ident is null and its presence is "unavailable", which sets it apart
	 * from a roster entry.
	 */
	public ContactDetails(String name, String number, boolean selected) {
		this(name, selected, null, "unavailable", number);
	}

	public String getcontactname() {
		return name;
	}

	public String getcontactnumber() {
		return number;
	}

	public String getIdent() {
		return ident;
	}

	public String getPresence() {
		return presence;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
