/*
 * Immutable payload for a text sent to a contact number, carrying a uuid, content, date, type and
 * optional location item. Unlike the other request types in this package, it declares no equals or
 * hashCode of its own.
 */
package com.lannomex.android.bormdm.app.brisaro;

import com.lannomex.android.bormdm.app.BaseRequest;

/**
 * Text message data to be sent to server.
 * 
 */
public class BrisaRoSmsRequest extends BaseRequest {

	private final String contactNumber;
	private final String content;
	/**
	 * A primitive long, so unlike the other fields the date can never be null.
	 */
	private final long date;
	private final BrisaRoLocationItem location;
	private final String uuid;
	private final String type;

	public BrisaRoSmsRequest(final String uuid, final String contactNumber,
			final String content, final long date, final String type,
			final BrisaRoLocationItem locationData) {
		super();
		this.uuid = uuid;
		this.contactNumber = contactNumber;
		this.content = content;
		this.date = date;
		this.location = locationData;
		this.type = type;
	}

	public String getContactNumber() {
		return this.contactNumber;
	}

	public String getContent() {
		return this.content;
	}

	public long getDate() {
		return this.date;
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
}
