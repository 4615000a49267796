/*
 * Holds one call log row with fixed fields; at construction, a display name containing an
 * angle-bracket address is reduced to the user part of that address, and the other values are
 * stored as given.
 */
package app.callsync;

public class CallLogEntry {

	private final String displayName;
	private final long date;
	private final long duration;
	private final int rowId;
	private final int callType;
	
	public CallLogEntry(final int rowId, final String displayname, final long date, final long duration, final int callType) {
		this.rowId = rowId;
		this.displayName = parseDisplayName(displayname);
		this.date = date;
		this.duration = duration;
		this.callType = callType;
	}

	/**
	 * For "Bob <sip:bob@host>", the text after the last '<' and before the next '@' is "sip:bob";
	 * a colon inside it is dropped along with what precedes it, giving "bob". Names without '<',
	 * or with no '@' after it, are kept whole; a null name throws.
	 */
	private String parseDisplayName(String displayName) {
		if (!displayName.contains("<")) {
			return  displayName;
		} 
		int start = displayName.lastIndexOf('<') + 1;
		int end = displayName.indexOf('@', start);
		if (end < 0) {
			return displayName;
		}
		int colon = displayName.indexOf(':', start);
		if (colon >= 0 && colon < end) {
			start = colon + 1;
		}
		return displayName.substring(start, end);
	}
	
	public long getDate() {
		return this.date;
	}

	public long getDuration() {
		return this.duration;
	}

	public int getRowId() {
		return this.rowId;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public int getCallType() {
		return this.callType;
	}

}
