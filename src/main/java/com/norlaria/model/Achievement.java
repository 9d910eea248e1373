/*
 * Holds one earned achievement as Gson fills it from server JSON, and provides static helpers that
 * fetch one achievement or a list of them. Each helper builds a URL with Routes and sends an
 * authenticated GET through MyNet. It then maps the response body onto this class, using the
 * SerializedName keys. The badge bitmap is downloaded separately through fetchImage. getImage
 * falls back to a default bitmap shared by every instance, and that bitmap stays null until
 * setDefaultBitmap has run.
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

import org.apache.http.HttpResponse;

public class Achievement implements HasImage {
	private String id = "";
	@SerializedName("quest_id")
	private String questId = "";
	@SerializedName("quest_name")
	private String name = "";
	private String description = "";
	@SerializedName("success_description")
	private String successDescription = "";
	@SerializedName("user_screen_name")
	private String userName = "";
	@SerializedName("next_quest_id")
	private String nextQuestId = "";

	@SerializedName("badge_url")
	private String imageUrl = "";
	@SerializedName("points")
	private String points = "";
	@SerializedName("user_id")
	private String userId = "";
	@SerializedName("user_avatar_url")
	private String userAvatarUrl;
	
	/**
	 * Set at the very start of fetchImage, before any download, so it records that a fetch was
	 * attempted rather than that a bitmap arrived.
	 */
	private boolean imgFetched = false;
	@SerializedName("created_at_utc")
	private String createdAt = "";
	private Bitmap image;
	@SerializedName("place_name")
	private String placeName = "";
	/**
	 * Shared by every instance and null until setDefaultBitmap runs, so getImage can return null
	 * before then.
	 */
	private static Bitmap default_image = null;
	
	/**
	 * Reads the whole body into a string so it can be logged, parses a single object, then
	 * downloads its badge before returning. An empty body makes Gson return null, and the
	 * fetchImage call then throws NullPointerException to the caller.
	 */
	public static Achievement fetchAchievementDetails(String achievementId, Context context) throws Exception {
		State app = (State) context.getApplicationContext();

		String host = Routes.getCurrentUserAchievementUrl(achievementId);
		
		State.log(host);
		Gson gson = new Gson();
		HttpResponse response = MyNet.authenticatedGet(host, app);

		String responseStr = MyNet.getResponseString(response);
		State.log(responseStr);
		@SuppressWarnings("serial")
		Type collectionType = new TypeToken<Achievement>() {
		}.getType();

		Achievement achievement = gson.fromJson(responseStr, collectionType);
		achievement.fetchImage(context);

		return achievement;
	}
	
	

	/**
	 * Unlike fetchAchievementDetails, this streams the body straight into Gson and fetches no
	 * badges. Each returned item shows the default bitmap until fetchImage is called on it. The
	 * list keeps the order the server sent.
	 */
	public static ArrayList<Achievement> fetchAchievements(Context context) throws Exception {
		State app = (State) context.getApplicationContext();

		String host = Routes.getCurrentUserAchievementsUrl();
		
		State.log(host);
		Gson gson = new Gson();
		HttpResponse response = MyNet.authenticatedGet(host, app);

		@SuppressWarnings("serial")
		Type collectionType = new TypeToken<Collection<Achievement>>() {
		}.getType();

		Reader reader =	 new InputStreamReader(response.getEntity().getContent());
		Collection<Achievement> achievents = gson.fromJson(reader, collectionType);
		reader.close();
		State.log("Pobrałem " + String.valueOf(achievents.size()) + "achievementów.");
		ArrayList<Achievement> retVal = new ArrayList(achievents);

		return retVal;
	}
	
	 
	/**
	 * Same flow as fetchAchievements, but the URL comes from Routes.getUserAchievementsUrl, so it
	 * lists the achievements of the given userId rather than the current user.
	 */
	public static ArrayList<Achievement> fetchUserAchievements(String userId, Context context) throws Exception {
		State app = (State) context.getApplicationContext();

		String host = Routes.getUserAchievementsUrl(userId);
		
		State.log(host);
		Gson gson = new Gson();
		HttpResponse response = MyNet.authenticatedGet(host, app);

		@SuppressWarnings("serial")
		Type collectionType = new TypeToken<Collection<Achievement>>() {
		}.getType();

		Reader reader =	 new InputStreamReader(response.getEntity().getContent());
		Collection<Achievement> achievents = gson.fromJson(reader, collectionType);
		reader.close();
		State.log("Pobrałem " + String.valueOf(achievents.size()) + "achievementów.");
		ArrayList<Achievement> retVal = new ArrayList(achievents);

		return retVal;
	}
	


	/**
	 * Both branches return getImage(), so a null or empty imageUrl, or a download that yields no
	 * bitmap, still returns the default image instead of null.
	 */
	public Bitmap fetchImage(Context context) {
		setImgFetched(true);
		if (imageUrl != null  && imageUrl.length() != 0) {
			image = MyNet.getBitmapFromURL(imageUrl, context);
			State.log("pobralem bitmate "+image);
			return getImage();
		}
		return getImage();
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

	/**
	 * The fallback is read on every call, so setting the default later changes what image-less
	 * achievements return.
	 */
	public Bitmap getImage() {
		return image == null ? default_image : image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the achievement id, which is what HasImage callers use as the key.
	 */
	@Override
	public String getId() {
		return id;
	}
	
	/**
	 * Decodes the resource once into the static field; run it with the application State before
	 * any achievement is displayed.
	 */
	public static void setDefaultBitmap(State state) {
		default_image = BitmapFactory.decodeResource(state.getResources(), R.drawable.default_image_achievement);
	}
	
	public void setImgFetched(boolean imgFetched) {
		this.imgFetched = imgFetched;
	}

	public boolean isImgFetched() {
		return imgFetched;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getCreatedAt() {
		return createdAt;
	}



	public void setSuccessDescription(String successDescription) {
		this.successDescription = successDescription;
	}



	public String getSuccessDescription() {
		return successDescription;
	}



	public void setUserName(String userName) {
		this.userName = userName;
	}



	public String getUserName() {
		return userName;
	}



	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}



	public String getPlaceName() {
		return placeName;
	}



	public String getImageUrl() {
		return imageUrl;
	}



	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}



	public void setPoints(String points) {
		this.points = points;
	}



	public String getPoints() {
		return points;
	}



	public void setUserId(String userId) {
		this.userId = userId;
	}



	public String getUserId() {
		return userId;
	}



	public void setQuestId(String questId) {
		this.questId = questId;
	}



	public String getQuestId() {
		return questId;
	}



	public void setUserAvatarUrl(String userAvatarUrl) {
		this.userAvatarUrl = userAvatarUrl;
	}



	public String getUserAvatarUrl() {
		return userAvatarUrl;
	}



	public String getNextQuestId() {
		return nextQuestId;
	}



	public void setNextQuestId(String nextQuestId) {
		this.nextQuestId = nextQuestId;
	}
	
}
