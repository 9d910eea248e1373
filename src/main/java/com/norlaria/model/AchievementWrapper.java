package com.norlaria.model;

/**
 * Gson envelope pairing an achievement with its unread notification count.
 */
public class AchievementWrapper {
	public Achievement achievement;
	public int unread_notifications_count = 0;
	public String id;
}
