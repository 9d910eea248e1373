package com.norlaria.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server match for a Facebook uid, with an optional Norlaria friendship.
 */
public class FacebookRelation {
	public String id = "";
	public String uid = "";
	@SerializedName("related_friendship")
	public Friendship friendship;
}
