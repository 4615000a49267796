/*
 * Event reporting whether a Knox license activation succeeded, with a readable toString.
 */
package app.event;

public class KnoxLicenseActivationEvent {
	private boolean success;

	public KnoxLicenseActivationEvent(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return "KnoxLicenseActivationEvent{" + "success=" + success + '}';
	}
}
