/*
 * Represents one activity-feed entry parsed by Gson, and loads pages of them from the server. Each
 * static fetcher builds a Routes URL, sends an authenticated GET through MyNet and parses a JSON
 * array into a new list. fetchStreamItems, fetchStreamItemsUser and fetchFromPlace also add each
 * item's User to a caller-owned map keyed by user id, which getUserSmarty later reads. getContent
 * turns the type string into a display line, fetchImage downloads the photo thumbnail, and
 * deleteItem sends a DELETE for one item and reports the HTTP status.
 */
package com.norlaria.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norlaria.global.MyNet;
import com.norlaria.global.Routes;
import com.norlaria.global.State;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public class StreamItem implements HasImage
{
	private String id = "";
	private String type = "";
	private Integer points = 0;
	/**
	 * Kept as the raw created_at_utc string; nothing here parses it.
	 */
	@SerializedName("created_at_utc")
	private String createdAt = "";
	@SerializedName("place_id")
	private String place_id = "";
	@SerializedName("quest_name")
	private String questName = "";
	@SerializedName("place_name")
	private String placeName = "";
	
	@SerializedName("post_content")
	private String postContent = "";
	
	@SerializedName("comment_content")
	private String commentContent = "";
	
	private Integer subjectId = null;
	@SerializedName("parent_activity_id")
	private String parentItemId = null;
	private Integer comments_count = 0;
	
	@SerializedName("photo_thumbnail_url")
	private String imageUrl = "";
	
	private Bitmap image;
	private boolean imgFetched = false;
	
	
	/**
	 * Parsed from a nested user object. It stays null when the key is missing, and the user-map
	 * loops skip such items.
	 */
	private User user;
	
	/**
	 * getContent compares type against these six values; any other type, including the empty
	 * default, renders as a single space.
	 */
	public static final String TYPE_CHECKIN = "Activity::CreateCheckinActivity";
	public static final String TYPE_COMMENT = "Activity::CreateCommentActivity";
	public static final String TYPE_PHOTO = "Activity::CreatePhotoActivity";
	public static final String TYPE_PLACE = "Activity::CreatePlaceActivity";
	public static final String TYPE_POST = "Activity::CreatePostActivity";
	public static final String TYPE_QUEST = "Activity::CompleteQuestActivity";
	
	
	/**
	 * Builds the URL from the current location and a page number. testMap is changed in place and
	 * kept across calls, so it can collect users from many pages.
	 */
	public static ArrayList<StreamItem> fetchStreamItems(HashMap<String,User> testMap, Context context, int page_number) throws Exception 
	{
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getStreamItemsUrl(app.getCurrentLocation().getLatitude(),app.getCurrentLocation().getLongitude(), page_number);
		State.log(host);
		Gson gson = new Gson();
		
		HttpResponse response = MyNet.authenticatedGet(host,app);
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());

	
		Type collectionType = new TypeToken<Collection<StreamItem>>(){}.getType();
		
		Collection<StreamItem> places = gson.fromJson(reader,collectionType);
		reader.close();


		
		ArrayList<StreamItem> retVal = new ArrayList<StreamItem>(places);
		
		State.log("Pobra\u220fem "+ String.valueOf(retVal.size()) +" activitisow.");
		
		// register each item's user once in the shared map
		for(int i = 0; i < retVal.size(); i++) 
		{
			StreamItem item = retVal.get(i);
			
			User item_user = item.getUser();
			
			if (item_user != null) 
			{			
				// An id already in the map keeps its stored User, and the newer object from this
				// item is not put. For items by users 5, 7, 5 the map gains 5 and 7, and the third
				// item's User is left out.
				User stream_user = testMap.get(item_user.getId());
				if(stream_user != null) {State.log("Jest juz taki user");}	
				else {
					State.log("Dokladam usera");
					testMap.put(item_user.getId(), item_user);
				}
			}
		}
		return retVal;
	}

	/**
	 * Sets imgFetched before loading. With a null or empty imageUrl nothing is downloaded, and
	 * because getImage has no placeholder the result stays null until an image loads.
	 */
	@Override
	public Bitmap fetchImage(Context context) {
		imgFetched = true;
		if(getImageUrl() != null && getImageUrl().length() != 0)
		{
			image = MyNet.getBitmapFromURL(getImageUrl(),context);
			
			return getImage();
		}
		
		return getImage();
	}
	
	/**
	 * Same GET and parse as fetchStreamItems with a current-user URL, but it fills no user map and
	 * logs no count. getUserSmarty on these items depends on a map filled elsewhere.
	 */
	public static ArrayList<StreamItem> fetchStreamItemsCurrentUser(Context context, int page_number) throws Exception 
	{
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getStreamItemsCurrentUserUrl(page_number);
		State.log(host);
		Gson gson = new Gson();
		
		HttpResponse response = MyNet.authenticatedGet(host,app);
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());

	
		Type collectionType = new TypeToken<Collection<StreamItem>>(){}.getType();
		
		Collection<StreamItem> places = gson.fromJson(reader,collectionType);
		reader.close();


		
		ArrayList<StreamItem> retVal = new ArrayList<StreamItem>(places);
		return retVal;
	}
	
	/**
	 * Same user-map merge as fetchStreamItems for one user's activity pages, without logging when
	 * an id is already present.
	 */
	public static ArrayList<StreamItem> fetchStreamItemsUser(String userId,HashMap<String,User> testMap, Context context, int page_number) throws Exception 
	{
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getStreamItemsUserUrl(userId, page_number);
		State.log(host);
		Gson gson = new Gson();
		
		HttpResponse response = MyNet.authenticatedGet(host,app);
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());

	
		Type collectionType = new TypeToken<Collection<StreamItem>>(){}.getType();
		
		Collection<StreamItem> places = gson.fromJson(reader,collectionType);
		reader.close();


		
		ArrayList<StreamItem> retVal = new ArrayList<StreamItem>(places);
		
		State.log("Pobra\u220fem "+ String.valueOf(retVal.size()) +" activitisow.");
		
		for(int i = 0; i < retVal.size(); i++) 
		{
			StreamItem item = retVal.get(i);
			
			User item_user = item.getUser();
			
			if (item_user != null) 
			{			
				User stream_user = testMap.get(item_user.getId());
				if(stream_user == null) 
				{
					State.log("Dokladam usera");
					testMap.put(item_user.getId(), item_user);
				}
			}
		}
		return retVal;
	}
	

	
	public static ArrayList<StreamItem> fetchFromPlace(String place_id, HashMap<String,User> testMap , Context context, boolean posts, int page_number) throws Exception
	{
		
		State app = (State) context.getApplicationContext();
		String host;
		
		// posts selects the route: false uses the place stream URL and true the place posts URL;
		// both are paged by page_number.
		if (posts == false) 
		{
			host = Routes.getPlaceStreamItemsUrl(place_id, page_number);
		}
		
		else 
		{
			host = Routes.getPlacePostsUrl(place_id, page_number);
		}
		
		State.log(host);
		
		Gson gson = new Gson();

		HttpResponse response = MyNet.authenticatedGet(host,app);
		
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());
	
		Type collectionType = new TypeToken<Collection<StreamItem>>(){}.getType();
		
		Collection<StreamItem> places = gson.fromJson(reader,collectionType);
		reader.close();

		
		
		ArrayList<StreamItem> retVal = new ArrayList<StreamItem>(places);
		
		State.log("Pobra\u220fem "+ String.valueOf(retVal.size()) +" activitisow.");
		
		for(int i = 0; i < retVal.size(); i++) 
		{
			StreamItem item = retVal.get(i);
			
			User item_user = item.getUser();
			
			if (item_user != null) 
			{			
				User stream_user = testMap.get(item_user.getId());
				if(stream_user == null) 
				{
					State.log("Dokladam usera");
					testMap.put(item_user.getId(), item_user);
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Parses a single item from the same URL that deleteItem uses. Unlike Quest.fetchQuestDetails,
	 * it loads no image and fills no user map.
	 */
	public static StreamItem fetchStreamItemDetails(String item_id,Context context) throws IOException {
		
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getStreamItemUrl(item_id);
		
		
		State.log(host);
		
		Gson gson = new Gson();

		HttpResponse response = MyNet.authenticatedGet(host,app);
	
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());
		
		Type type = new TypeToken<StreamItem>(){}.getType();
		
		StreamItem streamItem = gson.fromJson(reader,type);
		reader.close();
		
		State.log("Pobra\u0142em szczeg\u00f3\u0142y activity z ID: "+ item_id);
		
		return streamItem;
		
	}
	
	
	
	public String getPlace_id() {
		return place_id;
	}

	public void setPlace_id(String place_id) {
		this.place_id = place_id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	public boolean isImgFetched() {
		return imgFetched;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public Integer getPoints() {
		return points;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setQuestName(String questName) {
		this.questName = questName;
	}

	public String getQuestName() {
		return questName;
	}

	public void setSubjectId(Integer subjectId) {
		this.subjectId = subjectId;
	}

	public Integer getSubjectId() {
		return subjectId;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public void setPostContent(String postContent) {
		this.postContent = postContent;
	}

	public String getPostContent() {
		return postContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public String getCommentContent() {
		return commentContent;
	}
	
	/**
	 * Check-in, photo and place items get a fixed label. Posts get the text from getContentSmart,
	 * and comments get that text behind a label. Completed quests get a label followed by
	 * questName.
	 */
	public SpannableStringBuilder getContent() {
		
		SpannableStringBuilder sBuilder = null;
		
		if(type.equals(TYPE_CHECKIN)) {
			String text = "Zrobi\u0142 czekin";
			 sBuilder = new SpannableStringBuilder(text);
		}
		
		else if(type.equals(TYPE_POST)){
			
			sBuilder = new SpannableStringBuilder(getContentSmart());
		}
		
		else if(type.equals(TYPE_PHOTO)){
			String text = "Doda\u0142 zdj\u0119cie";
			sBuilder = new SpannableStringBuilder(text);
		}
		
		else if(type.equals(TYPE_PLACE)){
			String text = "Doda\u0142 miejsce";
			sBuilder = new SpannableStringBuilder(text);
		}
		
		else if(type.equals(TYPE_COMMENT)) {
			
			String text = "Doda\u0142 komentarz: " + getContentSmart();
			
			sBuilder = new SpannableStringBuilder(text);
			
		}
		
		else if(type.equals(TYPE_QUEST)) {
			
			String text = "Uko\u0144czy\u0142 misj\u0119: " + questName;
			
			// The bold span runs from the first occurrence of questName to that index plus its
			// length: for questName "Tower" found at index i, characters i to i+5 are bold.
			sBuilder = new SpannableStringBuilder(text);
			
			// quest name in bold
			sBuilder.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(questName), text.indexOf(questName)+questName.length(), 0);
			
		}
		
		else
		{
			sBuilder = new SpannableStringBuilder(" ");
		}
		
		return sBuilder;
		
	}
	
	/**
	 * Prefers postContent; a null or empty post falls back to commentContent, which may itself be
	 * null or empty.
	 */
	public CharSequence getContentSmart() 
	{
		
		 if(postContent == null || postContent.length() == 0) return commentContent; 
		 else return postContent; 
		
	}

	/**
	 * Looks up this item's user id in the map, so it returns the first User registered for that
	 * id, which may be a different object from getUser(). It returns null if the id was never
	 * added.
	 */
	public User getUserSmarty(HashMap<String,User> userMap) {
		return userMap.get(user.getId());
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setCommentsCount(Integer comments_count) {
		this.comments_count = comments_count;
	}

	public Integer getCommentsCount() {
		return comments_count;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getPlaceName() {
		return placeName;
	}

	/**
	 * Sends an authenticated DELETE to the single-item URL and returns the status code as text;
	 * for example, 200 becomes "200". The body is not read, so callers judge success from the
	 * code.
	 */
	public static String deleteItem(String activity_id,Context context) throws Exception 
	{
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getStreamItemUrl(activity_id);
		
		State.log(host);

		HttpResponse response = MyNet.authenticatedDelete(host,app);

		int responseCode = MyNet.getResponseStatus(response);
		State.log("response code" + responseCode);
		
		return String.valueOf(responseCode);
		
	}
}
