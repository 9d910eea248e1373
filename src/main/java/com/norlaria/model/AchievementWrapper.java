package com.norlaria.model;

/**
 * Gson envelope pairing an achievement with its unread notification count, the
 * notification's id and its type.
 */
public class AchievementWrapper {
	public Achievement achievement;
	public int unread_notifications_count = 0;
	public String id;
	public String type;
}
