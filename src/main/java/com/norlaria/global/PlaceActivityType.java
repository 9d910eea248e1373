/*
 * Contract for activities that show one place: its id, its loaded Place and the stamp compared
 * against application state.
 */
package com.norlaria.global;

import com.norlaria.model.Place;

public interface PlaceActivityType {
	public void setPlace(Place target);
	public Place getPlace();
	public int getPlaceStamp();
	public void setPlaceStamp(int newStamp);
	public String getPlaceId();
	public void updateItem(Place place, String imgKey);
}
