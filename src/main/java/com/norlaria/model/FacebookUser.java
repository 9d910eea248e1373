/*
 * Represents one Facebook friend, with its Facebook id read from the JSON key "id" and its picture
 * URL derived from that id. setupRelations sends all ids in one authenticated request and attaches
 * each returned FacebookRelation to the user whose id matches its uid. It then sorts the list in
 * place. getDescription turns the attached relation into one of three fixed Polish labels. The
 * default bitmap is static and shared, and it is set through setDefaultBitmap.
 */
package com.norlaria.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norlaria.R;
import com.norlaria.global.MyNet;
import com.norlaria.global.Routes;
import com.norlaria.global.State;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.http.HttpResponse;

public class FacebookUser implements HasImage {
	/**
	 * Set true at the start of fetchImage, whether or not a bitmap is obtained.
	 */
	private boolean imgFetched;
	@SerializedName("id")
	private String facebook_id = "";
	private String norlaria_id = "";
	private String name = "";
	/**
	 * Overwritten by setupImgUrl on every fetchImage, so any earlier value is replaced.
	 */
	private String imageUrl = "";
	private Bitmap image;
	private static Bitmap default_image = null;
	/**
	 * Stays null until setupRelations finds a relation whose uid equals this user's Facebook id.
	 */
	public FacebookRelation relation = null;
	
	public Bitmap getImage() {
		return image == null ? default_image : image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public static void setDefaultBitmap(State state) {
		default_image = BitmapFactory.decodeResource(state.getResources(), R.drawable.default_image_user);
	}
	
	public boolean isImgFetched() {
		return imgFetched;
	}

	/**
	 * Builds the Facebook Graph picture URL. Even an empty facebook_id gives a non-empty string,
	 * so fetchImage's empty check never skips the download.
	 */
	public void setupImgUrl() {
		imageUrl = "http://graph.facebook.com/"+facebook_id+"/picture";
	}

	public Bitmap fetchImage(Context context) {
		setupImgUrl();
		imgFetched = true;
		if (imageUrl != null  && imageUrl.length() != 0) {
			image = MyNet.getBitmapFromURL(imageUrl, context);
			State.log("pobralem bitmate "+image);
			return getImage();
		}
		return getImage();
	}
	
	public String getFacebookId() {
		return facebook_id;
	}

	public void setFacebookId(String facebook_id) {
		this.facebook_id  = facebook_id;
	}

	public String getNorlariaId() {
		return norlaria_id;
	}

	public void setNorlariaId(String norlaria_id) {
		this.norlaria_id  = norlaria_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name  = name;
	}

	/**
	 * Returns the Facebook id, not norlaria_id, so HasImage callers key these users by Facebook
	 * id.
	 */
	@Override
	public String getId() {
		return facebook_id;
	}

	/**
	 * Picks one of three labels: no relation gives the app invite text; a relation with no
	 * friendship, or one not "confirmed", gives the add-friend text; a confirmed friendship gives
	 * the already-friends text.
	 */
	public String getDescription() {
		return relation == null ? "Zapro\u015b do Loktera." :
			(relation.friendship == null || !relation.friendship.getState().equals("confirmed") ? "Dodaj do znajomych w Lokterze." : "Jest Twoim znajomym.");
	}

	/**
	 * A null or empty list returns at once, with no request. Any exception is logged and
	 * swallowed, which leaves the relations matched so far in place and the list unsorted, because
	 * sortUsers sits inside the try. A relation goes only to the first user with that id, and
	 * relations with no matching uid are ignored.
	 */
	public static void setupRelations(ArrayList<FacebookUser> users, Context context) {
		if (users == null || users.isEmpty()) {
			return;
		}
		State app = (State) context.getApplicationContext();

		// comma-separated Facebook ids, trailing comma stripped
		String query = "";
		for (int i=0; i < users.size(); i++) {
			query += users.get(i).getFacebookId()+',';
		}
		// The list is non-empty here, so the query ends with a comma to strip; for example, ids 11
		// and 22 give "11,22".
		query = query.substring(0,query.length()-1);
		String host = Routes.getsetupRelationsFBUrl(query);
		
		State.log(host);
		Gson gson = new Gson();
		try{
		HttpResponse response = MyNet.authenticatedGet(host, app);

		Reader reader = new InputStreamReader(response.getEntity().getContent());
		@SuppressWarnings("serial")
		Type collectionType = new TypeToken<Collection<FacebookRelation>>() {
		}.getType();

		Collection<FacebookRelation> relations = gson.fromJson(reader, collectionType);
		reader.close();
		State.log("Pobra\ufffdem "+ String.valueOf(relations.size()) + "relacji");
		if (relations.size() > 0) {
		Iterator<FacebookRelation> relationsIterator = relations.iterator();
		 while(relationsIterator.hasNext()) {
			 FacebookRelation relation = relationsIterator.next();
			 State.log("szukam lokterowiczow wsrod znajomych z facebook'a");
			 for (int i=0; i < users.size(); i++) {
				 if (users.get(i).getFacebookId().equals(relation.uid)) {
					 users.get(i).relation = relation;
					 State.log("znalazlem kogos z loktera");
					 break;
				 }
			 }
		 }
		}
		// Runs even when no relations came back, in which case every comparison returns 0 and the
		// order is unchanged.
		sortUsers(users);
		} catch (Exception e) {
			State.log("ERROR"+e.toString());
		}
	}

	// confirmed friends sort last, unconfirmed relations first
	private static void sortUsers(ArrayList<FacebookUser> users) {
		// Three tiers result: users with a relation that is not confirmed come first, users with
		// no relation come next, and confirmed friends come last. For example, [confirmed, none,
		// pending] sorts to [pending, none, confirmed]. Collections.sort is stable, so users in
		// the same tier keep their prior order.
		Collections.sort(users, new Comparator<FacebookUser>() {
	        @Override   
	        public int compare(FacebookUser aUser, FacebookUser bUser) {
	        	FacebookRelation aRelation = aUser.relation;
	        	FacebookRelation bRelation = bUser.relation;
	        	int retVal = 0;
	        	if (aRelation == null && bRelation ==null) {
	        		// equal
	        	} else if (aRelation != null && bRelation == null) {
	        		retVal = aRelation.friendship != null && aRelation.friendship.getState().equals("confirmed") ? 1 : -1;
	        	} else if (aRelation == null && bRelation != null) {
	        		retVal = bRelation.friendship != null && bRelation.friendship.getState().equals("confirmed") ? -1 : 1;
	        	} else {
	        		Friendship aFriendship = aRelation.friendship;
	        		Friendship bFriendship = bRelation.friendship;
		        	if (aFriendship == null && bFriendship == null) {
		        		// equal
		        	} else if (aFriendship != null && bFriendship == null) {
		        		retVal = aFriendship.getState().equals("confirmed") ? 1 : -1;
		        	} else if (aFriendship == null && bFriendship != null) {
		        		retVal = bFriendship.getState().equals("confirmed") ? -1 : 1;
		        	} else {
	        		String aFsState = aFriendship.getState();
	        		String bFsState = bFriendship.getState();
	        		
		        	if (aFsState.equals("confirmed") && bFsState.equals("confirmed")) {
		        		// equal
		        	} else {
		        		retVal = aFsState.equals("confirmed") ? 1 : (bFsState.equals("confirmed") ? -1 : 0);
		        	}
		        	}
	        	}
	            return retVal;
	           
	        }
	    });
	}
}
