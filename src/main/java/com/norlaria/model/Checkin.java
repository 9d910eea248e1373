/*
 * Gson model of a check-in result holding the place id and whether the server judged the distance
 * valid, defaulting to empty and false.
 */
package com.norlaria.model;

import com.google.gson.annotations.SerializedName;

public class Checkin {
	@SerializedName("place_id")
	private String placeId = "";
	@SerializedName("valid_distance")
	private boolean validDistance = false;
	
	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}
	public String getPlaceId() {
		return placeId;
	}
	public void setValidDistance(boolean validDistance) {
		this.validDistance = validDistance;
	}
	public boolean isValidDistance() {
		return validDistance;
	}
}
