/*
 * Holds one kiosk list row: a title and a value that KioskAdapter draws as an icon for a Boolean
 * or as text for a String, or a header flag.
 */
package app.policy.ui;

public class KioskRow {

	private String title;
	private Object value;
	private boolean isHeader = false;

	public KioskRow(String title, String value, boolean isHeader) {
		this.title = title;
		this.value = value;
		this.isHeader = isHeader;
	}

	public KioskRow(String title, Object value) {
		this.title = title;
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public Object getValue() {
		return value;
	}

	public boolean isHeader() {
		return this.isHeader;
	}
}
