package com.norlaria.model;

import com.norlaria.global.State;

/**
 * Gson reads the field name unread_notifications_count as the JSON key.
 */
public class ShortNotification
{
	private String body = "";
	
	private String id = "";
	
	public int unread_notifications_count = 0;
	
	// client-side only: never part of the pushed JSON, so Gson leaves it out
	transient State app;
	
	
	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
	
}
