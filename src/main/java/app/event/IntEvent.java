/*
 * Immutable event carrying a single int value.
 */
package app.event;

public class IntEvent {
	private final int value;

	public IntEvent(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
