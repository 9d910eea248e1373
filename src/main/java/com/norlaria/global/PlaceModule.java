/*
 * Shared logic for the place screens, which run as tabs inside a TabActivity parent.
 * updatePlaceView fills the place header and wires the checkin, post and photo buttons. Those
 * buttons start create screens for a result, and onActivityResult then refreshes or switches to
 * the matching tab. The State application holds the current place and a stamp. fetchPlaceInfo
 * stores a freshly fetched place and that stamp in both the application and the activity, and
 * synchronizePlaceHeader later copies the cached place into an activity whose id or stamp no
 * longer matches.
 */
package com.norlaria.global;

import android.app.Activity;
import android.app.ListActivity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norlaria.NewCheckinActivity;
import com.norlaria.NewPhotoActivity;
import com.norlaria.NewPostActivity;
import com.norlaria.R;
import com.norlaria.ShowCheckinCreatedActivity;
import com.norlaria.ShowPlacePhotosActivity;
import com.norlaria.model.Place;

public class PlaceModule {

	// Request codes
	public final static int CHECKIN = 1;
	/**
	 * These codes go out through startActivityForResult and come back as requestCode in
	 * onActivityResult, so they must stay distinct.
	 */
	public final static int POST = 2;
	public final static int PHOTO = 3;
	public final static int ANSWER = 4;
	

	/**
	 * The layout must contain all three button ids. Each click passes the place's id and name to
	 * its screen, and the checkin screen also gets the image URL. The listeners capture place, so
	 * a later call with a new place replaces them.
	 */
	public static void setupActionButtons (final Place place, final Activity activity)
	{
		TextView checkinButton = (TextView) activity.findViewById(R.id.place_checkin_button);

		checkinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent(activity, NewCheckinActivity.class);
				data.putExtra("placeId", place.getId());
				data.putExtra("placeName", place.getName());
				data.putExtra("placeImageUrl", place.getImageUrl());
				activity.startActivityForResult(data, CHECKIN);
			}
		});

		TextView postButton = (TextView) activity.findViewById(R.id.place_post_button);
		postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent(activity, NewPostActivity.class);
				data.putExtra("placeId", place.getId());
				data.putExtra("placeName", place.getName());
				activity.startActivityForResult(data, POST);
			}
		});

		TextView photoButton = (TextView) activity.findViewById(R.id.place_photo_button);
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent(activity, NewPhotoActivity.class);
				data.putExtra("placeId", place.getId());
				data.putExtra("placeName", place.getName());
				activity.startActivityForResult(data, PHOTO);
			}
		});
	}

	/**
	 * The activity's parent must be the TabActivity that holds the tabhost, or the casts fail. On
	 * a successful result this either refreshes the current activity, which must then implement
	 * RefreshableActivityType, or switches to the matching tab. Any other result code does
	 * nothing.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
		TabHost tabHost = (TabHost) activity.getParent().findViewById(android.R.id.tabhost);
		LocalActivityManager mgr = ((TabActivity) activity.getParent()).getLocalActivityManager();
		switch (requestCode) {
		case CHECKIN:
			if (resultCode == Activity.RESULT_OK) {
				Intent newData = new Intent(activity, ShowCheckinCreatedActivity.class);
				// data must be non-null on RESULT_OK. The default message is kept only when there
				// are no extras; if extras exist without a message key, message becomes null.
				Bundle extras = data.getExtras();
				String message = "Zrobiłeś czekin";
				
				if (extras != null)
				{
					message = extras.getString("message");
				}
				
				State app = (State) activity.getApplication();
				Place currentPlace = app.getCurrentPlace();
				
				// The confirmation screen opens only while the application still holds a current
				// place, since its fields fill the extras.
				if (currentPlace != null)
				{
					newData.putExtra("message", message);
					newData.putExtra("place_name", currentPlace.getName());
					newData.putExtra("place_id", currentPlace.getId());
					newData.putExtra("place_address", currentPlace.getAddress());
					newData.putExtra("place_image_url", currentPlace.getImageUrl());
					
					activity.startActivity(newData);
				}
				
				if (tabHost.getCurrentTabTag().equals("place_quests")) {
					// refreshowac current tab = current activity
					((RefreshableActivityType) activity).refresh();
					State.log("kaze robic refresh");
				} else {
					// getActivity returns null until that tab's activity has been started, and
					// then no refresh flag is set. Only this checkin branch clears the
					// application's current place before switching tabs, and it does so after the
					// confirmation above has read it.
					ListActivity replaceWith = (ListActivity) mgr.getActivity("place_quests");
					if (replaceWith != null) {
						// the tab's existing activity refreshes when it is opened next
						((State) activity.getApplication()).setRefreshNext(true);
					}
					((State) activity.getApplication()).setCurrentPlace(null);
					State.log("odpalam place quests");
					tabHost.setCurrentTabByTag("place_quests");
				}

			}
			break;
			
		case POST:
			if (resultCode == Activity.RESULT_OK) {
				if (tabHost.getCurrentTabTag().equals("place_posts")) {
					// refreshowac current tab = current activity
					((RefreshableActivityType) activity).refresh();
					
				} else {
					ListActivity replaceWith = (ListActivity) mgr.getActivity("place_posts");
					if (replaceWith != null) {
						// the tab's existing activity refreshes when it is opened next
						((State) activity.getApplication()).setRefreshNext(true);
					}
					tabHost.setCurrentTabByTag("place_posts");
				}
			}
			
			break;
			
		case PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				if (tabHost.getCurrentTabTag().equals("place_photos")) {
					// refreshowac current tab = current activity
					((RefreshableActivityType) activity).refresh();
					
				} else {
					// The photos tab must host ShowPlacePhotosActivity for this cast to succeed;
					// the other two cases cast to ListActivity.
					ShowPlacePhotosActivity replaceWith = (ShowPlacePhotosActivity) mgr.getActivity("place_photos");
					if (replaceWith != null) {
						// the tab's existing activity refreshes when it is opened next
						((State) activity.getApplication()).setRefreshNext(true);
					}
					tabHost.setCurrentTabByTag("place_photos");
				}
			}
			
			break;
			
		}
	}

	/**
	 * A null place leaves the view untouched, and the image view keeps its previous bitmap when
	 * the place has none. setupCheckinButton runs last because it overrides the checkin button's
	 * text and enabled state.
	 */
	public static void updatePlaceView(Place place, Activity a) {

		if (place != null) {
			TextView name = (TextView) a.findViewById(R.id.name);
			TextView address = (TextView) a.findViewById(R.id.address);
			ImageView image = (ImageView) a.findViewById(R.id.image);
			TextView distance = (TextView) a.findViewById(R.id.distance);
			View distanceWrapper = a.findViewById(R.id.distance_indicator_wrapper);
			distance.setText(place.getDistanceString(a));
			name.setText(place.getName());
			distanceWrapper.setVisibility(View.VISIBLE);
			address.setText(place.getAddress());

			Bitmap place_image = place.getImage();
			if (place_image != null)
				image.setImageBitmap(place_image);

			setupActionButtons(place, a);

			setupCheckinButton(place, a);
		}
	}

	/**
	 * For a recently visited place with a checkin count of 3, the button shows "× 3" in 18dip text
	 * and is disabled, so its click listener cannot fire. Any other place gets the checkin label
	 * at 13dip and an enabled button.
	 */
	public static void setupCheckinButton(Place place, Activity a) {
		TextView checkin_button = (TextView) a.findViewById(R.id.place_checkin_button);
		State.log("Is recently visited? :" + String.valueOf(place.isRecentlyVisited()));
		if (place.isRecentlyVisited()) {
			checkin_button.setText("× " + place.getCheckinCount());
			checkin_button.setClickable(false);
			checkin_button.setEnabled(false);
			checkin_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		} else {
			checkin_button.setText("Czekin");
			checkin_button.setClickable(true);
			checkin_button.setEnabled(true);
			checkin_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		}

		checkin_button.setVisibility(View.VISIBLE);
	}

	/**
	 * Any exception from the fetch, checked or unchecked, is logged and turned into a null return.
	 */
	public static Place fetchBasePlaceDetails(String a_place_id, Activity a) {
		Place place = null;
		try {
			place = Place.fetchPlaceDetails(a_place_id, a);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e.getMessage());
		}
		return place;
	}

	/**
	 * Returns true when the activity already matches the cached place by id and stamp, or after
	 * the cached place has been copied into it. Returns false when the application holds no place,
	 * or holds a place with another id, and then the caller must fetch. Example: an activity with
	 * id 42 and a stale stamp, plus a cached place 42, gets updateItem, the place and the new
	 * stamp, and the method returns true; a cached place 7 returns false.
	 */
	public static boolean synchronizePlaceHeader(PlaceActivityType tt, State current_state)
	{
		Place cached_place = current_state.getCurrentPlace();

		boolean updated = false;
		
		State.log("place_id to "+tt.getPlaceId());
		State.log("place w activity to  "+tt.getPlace());
		State.log("place w app to   "+cached_place);
		
		if (cached_place == null)
		{
			State.log("cached place nie jest ustawiony");
		}
		else
		if(tt.getPlace() == null || !tt.getPlaceId().equals(cached_place.getId())
				|| tt.getPlaceStamp() != current_state.getCurrentPlaceStamp())
		{
			if (tt.getPlaceId().equals(current_state.getCurrentPlace().getId())) // ten hit w cache + wrzuc do activity
			{
				tt.updateItem(current_state.getCurrentPlace(), "cached_place_info");
				tt.setPlace(current_state.getCurrentPlace());
				tt.setPlaceStamp(current_state.getCurrentPlaceStamp());
				updated = true;
				State.log("Zupdatowalem tutaj");
			}
			else
			{
				State.log("Trzeba pociagnac");
			}
		}
		else
		{
			State.log("Nie trzeba updatowac");
			updated = true;
		}

		return updated;
	}
	

	/**
	 * The activity must implement PlaceActivityType. The application's current place is
	 * overwritten even when the fetch returns null. The stamp is read after that store, so the
	 * activity records the application's stamp as it stands for this place.
	 */
	public static Place fetchPlaceInfo(String logName, String place_id,
			Activity a) {
		Place place = null;
		State app = (State) a.getApplication();
		
		try {
			place = PlaceModule.fetchBasePlaceDetails(place_id, a);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC "+e);
		}
		app.setCurrentPlace(place);
		
		((PlaceActivityType) a).setPlaceStamp(app.getCurrentPlaceStamp());
		((PlaceActivityType) a).setPlace(place);
		
		return place;
	}

}
