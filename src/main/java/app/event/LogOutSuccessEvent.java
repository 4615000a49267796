/*
 * Event reporting whether a logout succeeded, with a readable toString for logging.
 */
package app.event;

public class LogOutSuccessEvent {
	private boolean success;

	public LogOutSuccessEvent(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return "LogOutSuccessEvent{" + "success=" + success + '}';
	}
}
