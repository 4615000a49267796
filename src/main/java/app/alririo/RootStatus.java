/*
 * Immutable result of a root check: a rooted flag, a detail text, and a status text of "rooted" or
 * "not_rooted" taken from the flag.
 */
package app.alririo;

public class RootStatus {
	private final boolean rooted;
	private final String detail;

	public RootStatus(boolean rooted, String detail) {
		this.rooted = rooted;
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}

	public boolean isRooted() {
		return rooted;
	}

	public String getStatusText() {
		return rooted ? "rooted" : "not_rooted";
	}
}
