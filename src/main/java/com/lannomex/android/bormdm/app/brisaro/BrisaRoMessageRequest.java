/*
 * Immutable message payload that pairs a uuid and a type string with an optional location item.
 * The queue processor decodes emergency items into this type. Equality and hashing cover all three
 * fields, and the location is compared through BrisaRoLocationItem.equals.
 */
package com.lannomex.android.bormdm.app.brisaro;

import com.lannomex.android.bormdm.app.BaseRequest;

/**
 * Text message data to be sent to server.
 * 
 */
public class BrisaRoMessageRequest extends BaseRequest {

	private final BrisaRoLocationItem location;
	private final String uuid;
	private final String type;

	public BrisaRoMessageRequest(final String uuid,
			final BrisaRoLocationItem locationData, final String type) {
		super();
		this.uuid = uuid;
		this.location = locationData;
		this.type = type;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// The exact class check means that subclass instances never compare equal.
		if ((o == null) || (this.getClass() != o.getClass())) {
			return false;
		}

		final BrisaRoMessageRequest m = (BrisaRoMessageRequest) o;

		// Null fields count as equal only to null fields, so a request with no uuid can still
		// equal another with no uuid.
		if (this.uuid != null ? !this.uuid.equals(m.uuid)
				: m.uuid != null) {
			return false;
		}
		if (this.location != null ? !this.location.equals(m.location)
				: m.location != null) {
			return false;
		}
		if (this.type != null ? !this.type.equals(m.type)
				: m.type != null) {
			return false;
		}

		return true;
	}

	public BrisaRoLocationItem getLocation() {
		return this.location;
	}

	public String getType() {
		return this.type;
	}

	public String getUuid() {
		return this.uuid;
	}

	@Override
	public int hashCode() {
		// Folds uuid, location and type in the same order that equals checks them, so equal
		// requests get equal hashes.
		int result = this.uuid != null ? this.uuid.hashCode() : 0;
		result = 31 * result
				+ (this.location != null ? this.location.hashCode() : 0);
		result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
		return result;
	}
}
