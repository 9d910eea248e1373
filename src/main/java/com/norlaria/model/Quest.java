/*
 * Represents a quest as Gson parses it from server JSON, and loads quest data over the network.
 * Each static fetcher builds a URL with Routes, sends an authenticated GET through MyNet, and
 * parses the body into a Quest, a list of quests or a list of users, returning an ArrayList.
 * Fields missing from the JSON keep their initializers, so missing steps or distance read as -1
 * and most strings read as empty. Logo and badge bitmaps load separately through fetchImage and
 * fetchBadge. getImage substitutes the shared default_image, which setDefaultBitmap must set first
 * or the fallback is null.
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

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpResponse;

public class Quest implements HasImage
{
	/**
	 * Type identifiers in 'Quest::' form; this class never compares questType against them itself.
	 */
	public static final String CHECKIN_QUEST = "Quest::CheckinQuest";
	public static final String CHECKIN_RACE_QUEST = "Quest::CheckinRaceQuest";
	public static final String CHECKIN_RACE_QUEST_8H = "Quest::CheckinRaceQuest8h";
	public static final String DISTINCT_CHECKIN_QUEST = "Quest::DistinctCheckinQuest";
	public static final String POST_QUEST = "Quest::PostQuest";
	public static final String PHOTO_QUEST = "Quest::PhotoQuest";
	public static final String NEW_PLACE_QUEST = "Quest::NewPlaceQuest";
	public static final String SHERIFF_QUEST = "Quest::SheriffQuest";
	public static final String ANSWER_QUEST = "Quest::AnswerQuest";
	public static final String COMPOSITE_QUEST = "Quest::CompositeQuest";

	
	private String id = "";
	private String name = "";
	private String description = "";
	private String company = "";
	private String instructions = "";

	
	@SerializedName("logo_url")
	private String imageUrl = "";
	
	@SerializedName("badge_url")
	private String badgeUrl = "";

	
	/**
	 * Has no initializer, so questType is null rather than empty when the JSON has no type key.
	 */
	@SerializedName("type")
	private String questType;	

	/**
	 * The -1 initializers on steps and distance survive when the key is absent, because Gson fills
	 * an object built by the implicit default constructor. A JSON null instead leaves the field
	 * null.
	 */
	@SerializedName("completed_steps")
	private Integer completedSteps = -1;
	
	@SerializedName("total_steps")
	private Integer totalSteps = -1;

	private Integer distance = -1;
	
	private Bitmap image;
	private Bitmap badge;
	
	private String points;

	/**
	 * Becomes true as soon as fetchImage starts, even for an empty URL or a failed load, so it
	 * marks that a load was tried, not that a bitmap exists.
	 */
	private boolean imgFetched;
	
	/**
	 * Static, so one placeholder bitmap is shared by all quests; it is null until setDefaultBitmap
	 * runs.
	 */
	private static Bitmap default_image = null;
	
	

	/**
	 * Builds the URL from State's current location, which is dereferenced directly, then parses
	 * the whole response in one call and returns it as a new list.
	 */
	public static ArrayList<Quest> fetchQuests(Context context) throws IOException 
	{
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getQuestsUrl(app.getCurrentLocation().getLatitude(),app.getCurrentLocation().getLongitude());
		
		Gson gson = new Gson();
		
		
		HttpResponse response = MyNet.authenticatedGet(host,app);
		Reader reader=null;
		reader = new InputStreamReader(response.getEntity().getContent());
	
		// A TypeToken subclass keeps the generic element type that erasure would drop, so Gson
		// builds Quest objects rather than maps.
		Type collectionType = new TypeToken<Collection<Quest>>(){}.getType();
		
		Collection<Quest> quests = gson.fromJson(reader,collectionType);
		reader.close();

		
		State.log("Pobra\u0142em "+ quests +" quest\u00f3w. z "+ host);
		
		// Copied into a fresh ArrayList so the declared return type holds whatever Collection
		// implementation Gson produced.
		ArrayList<Quest> retVal = new ArrayList<Quest>(quests);
		return retVal;
	}


	/**
	 * Same request and parsing steps as fetchQuests, but the URL takes no coordinates, so no
	 * current location is read.
	 */
	public static ArrayList<Quest> fetchQuestsFeatured(Context context) throws IOException 
	{
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getQuestsFeaturedUrl();
		
		State.log(host);
		
		Gson gson = new Gson();
		
		HttpResponse response = MyNet.authenticatedGet(host,app);
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());

	
		
		Type collectionType = new TypeToken<Collection<Quest>>(){}.getType();
		
		Collection<Quest> quests = gson.fromJson(reader,collectionType);
		reader.close();

		
		State.log("Pobra\u220fem "+ String.valueOf(quests.size()) +" quest\u00f3w.");
		
		ArrayList<Quest> retVal = new ArrayList<Quest>(quests);
		return retVal;
		
	}
	
	/**
	 * Unlike the list fetchers, this loads the logo and badge right after parsing. The caller
	 * waits for the detail request plus up to two image loads, and the returned quest has
	 * isImgFetched set.
	 */
	public static Quest fetchQuestDetails(String quest_id,String place_id,Context context) throws IOException 
	{
	
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getQuestUrl(quest_id, place_id);
		
		
		State.log(host);
		
		Gson gson = new Gson();

		HttpResponse response = MyNet.authenticatedGet(host,app);
	
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());
		
		
		Type type = new TypeToken<Quest>(){}.getType();
		
		Quest quest_details = gson.fromJson(reader,type);
		reader.close();
		
		
		quest_details.fetchImage(context);
		quest_details.fetchBadge(context);
		return quest_details;
		
	}
	
	
	/**
	 * Same flow as fetchQuestsFeatured with a place-specific URL; it is declared to throw
	 * Exception rather than IOException.
	 */
	public static ArrayList<Quest> fetchFromPlace(String place_id, Context context) throws Exception
	{
		
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getPlaceQuestsUrl(place_id);
		
		
		State.log(host);
		
		Gson gson = new Gson();

		HttpResponse response = MyNet.authenticatedGet(host,app);
		
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());
	
		Type collectionType = new TypeToken<Collection<Quest>>(){}.getType();
		
		Collection<Quest> quests = gson.fromJson(reader,collectionType);
		reader.close();

		
		State.log("Pobra\u220fem "+ String.valueOf(quests.size()) +" quest\u00f3w.");

		
		
		ArrayList<Quest> retVal = new ArrayList<Quest>(quests);
		return retVal;
	}

	/**
	 * Sets the fetched flag first. With a null or empty imageUrl no download happens. Returning
	 * getImage rather than image means an image that stays null falls back to default_image.
	 */
	@Override
	public Bitmap fetchImage(Context context) {
		setImgFetched(true);
		if(imageUrl != null && imageUrl.length() != 0)
		{
			image = MyNet.getBitmapFromURL(imageUrl,context);
			
			return getImage();
		}
		
		return getImage();
	}
	
	/**
	 * Mirrors fetchImage for badgeUrl but sets no flag and has no placeholder, so the result is
	 * null when nothing was loaded.
	 */
	public Bitmap fetchBadge(Context context) {
		if(badgeUrl != null && badgeUrl.length() != 0)
		{
			badge = MyNet.getBitmapFromURL(badgeUrl,context);
			
			return getBadge();
		}
		
		return getBadge();
	}
	
	
	/**
	 * Decodes the quest placeholder drawable into the static default_image; call it before any
	 * getImage call that should fall back to it.
	 */
	public static void setDefaultBitmap(State state)
	{
		default_image = BitmapFactory.decodeResource(state.getResources(), R.drawable.default_image_quest);

	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getCompany() {
		return company;
	}


	public void setCompany(String company) {
		this.company = company;
	}


	public Integer getDistance() {
		return distance;
	}


	public void setDistance(Integer distance) {
		this.distance = distance;
	}


	public Bitmap getImage() {
			// fall back to the shared placeholder until a logo is loaded
			if(image ==null) 
			{
				return default_image;
			}
		return image;
	}


	public void setImage(Bitmap image) {
		this.image = image;
	}


	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Declared by HasImage, alongside fetchImage.
	 */
	@Override
	public String getId() {
		return id;
	}
	
	public void setCompletedSteps(Integer completedSteps) {
		this.completedSteps = completedSteps;
	}


	public Integer getCompletedSteps() {
		return completedSteps;
	}

	
	public void setTotalSteps(Integer totalSteps) {
		this.totalSteps = totalSteps;
	}


	public Integer getTotalSteps() {
		return totalSteps;
	}

	public void setPoints(String points) {
		this.points = points;
	}


	public String getPoints() {
		return points;
	}


	public void setImgFetched(boolean imgFetched) {
		this.imgFetched = imgFetched;
	}


	public boolean isImgFetched() {
		return imgFetched;
	}
	
	/**
	 * Uses the same GET-and-parse steps as the quest fetchers, but the body is a JSON array of
	 * users, and both the quest id and the place id go into the URL.
	 */
	public static ArrayList<User> fetchRanking(String questId, String place_id, Context context)  throws Exception
	{
	
		State app = (State) context.getApplicationContext();
		
		String host = Routes.getQuestRankingUrl(questId, place_id);
		
		State.log(host);
		
		Gson gson = new Gson();
		
		
		HttpResponse response = MyNet.authenticatedGet(host,app);
		Reader reader = null;
		
		reader = new InputStreamReader(response.getEntity().getContent());
		


		Type collectionType = new TypeToken<Collection<User>>(){}.getType();
		
		Collection<User> users = gson.fromJson(reader, collectionType);
		reader.close();
		
		ArrayList<User> retVal =  new ArrayList<User>(users);
		
		State.log("Pobra\u220fem ranking z questa: " + questId);
		
		return retVal;
	}


	public void setBadge(Bitmap badge) {
		this.badge = badge;
	}


	/**
	 * Returns the raw badge with no default, unlike getImage.
	 */
	public Bitmap getBadge() {
		return badge;
	}


	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}


	public String getInstructions() {
		return instructions;
	}


	public String getQuestType() {
		return questType;
	}


	public void setQuestType(String questType) {
		this.questType = questType;
	}
	
}
