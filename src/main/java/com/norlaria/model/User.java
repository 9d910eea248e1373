package com.norlaria.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norlaria.R;
import com.norlaria.global.MyNet;
import com.norlaria.global.Routes;
import com.norlaria.global.State;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gson model of a user. The friendship is the one between this user and the signed-in user.
 */
public class User implements HasImage {
	private String id = "";
	@SerializedName("screen_name")
	private String name = "";
	private String description = "";
	@SerializedName("avatar_url")
	private String imageUrl = "";
	private Integer position = 0;
	private Integer points = 0;
	@SerializedName("achievements_count")
	private Integer achievements = 0;
	@SerializedName("checkins_count")
	private Integer checkins = 0;
	@SerializedName("related_friendship")
	private Friendship friendship;
	@SerializedName("unread_notifications_count")
	private int emailCount = 0;
	private transient Bitmap image;
	private transient boolean imgFetched = false;

	private static Bitmap default_image = null;

	public static void setDefaultBitmap(State state) {
		default_image = BitmapFactory.decodeResource(state.getResources(), R.drawable.default_image_user);
	}

	/**
	 * Blocking. Tries the e-mail and password against the server; on 200 the user becomes the
	 * current user and the credentials are stored. Returns the HTTP status, or -1 when the server
	 * can't be reached. Any failure clears the password, so nobody counts as signed in.
	 */
	public static int signin(String email, String password, Context context) {
		State app = (State) context.getApplicationContext();
		int status = -1;
		try {
			app.setUserEmail(email);
			app.setUserPassword(password);
			HttpResponse response = MyNet.authenticatedGet(Routes.getSignInUrl(), app);
			status = MyNet.getResponseStatus(response);
			if (status == 200) {
				User user = new Gson().fromJson(MyNet.getResponseString(response), User.class);
				app.setCurrentUser(user);
				app.setUserCredentials(email, password, user.getId());
				return status;
			}
		} catch (Exception e) {
			State.log(String.valueOf(e));
		}
		app.setUserPassword(null);
		return status;
	}

	/**
	 * Creates the account, then signs in with it. Returns the server's messages on a refusal.
	 */
	public static String register(String screenName, String email, String password, String passwordConfirmation,
			String sex, Context context) throws Exception {
		List<NameValuePair> nvalue = new ArrayList<NameValuePair>();
		nvalue.add(new BasicNameValuePair("user[screen_name]", screenName));
		nvalue.add(new BasicNameValuePair("user[email]", email));
		nvalue.add(new BasicNameValuePair("user[password]", password));
		nvalue.add(new BasicNameValuePair("user[password_confirmation]", passwordConfirmation));
		nvalue.add(new BasicNameValuePair("user[sex]", sex));
		HttpResponse response = MyNet.post(Routes.getSignUpHost(), nvalue);
		int status = MyNet.getResponseStatus(response);
		String body = MyNet.getResponseString(response);
		if (status == 200 || status == 201) {
			if (signin(email, password, context) == 200) {
				return "Witaj " + screenName + "!";
			}
			return "Konto zostało utworzone, ale logowanie się nie udało.";
		}
		return State.unescape(body).replace("[", "").replace("]", "").replace("\"", "");
	}

	/**
	 * Blocking, with the avatar. Also refreshes State's current user and so the unread count.
	 */
	public static User fetchCurrentUser(Context context) throws Exception {
		State app = (State) context.getApplicationContext();
		User user = fetchOne(Routes.getSignInUrl(), app);
		app.setCurrentUser(user);
		user.fetchImage(context);
		return user;
	}

	/**
	 * Blocking, with the avatar and the friendship between that user and relatedUser.
	 */
	public static User fetchUser(String userId, User relatedUser, Context context) throws Exception {
		State app = (State) context.getApplicationContext();
		User user = fetchOne(Routes.getUser(userId, relatedUser), app);
		user.fetchImage(context);
		return user;
	}

	public static ArrayList<User> fetchFriends(Context context) throws Exception {
		return fetchList(Routes.getFriendsUrl(), context);
	}

	public static ArrayList<User> fetchUserFriends(String userId, Context context) throws Exception {
		return fetchList(Routes.getUserFriendsUrl(userId), context);
	}

	public static ArrayList<User> searchUsers(Context context, String query) throws Exception {
		return fetchList(Routes.getSearchUrl(URLEncoder.encode(query, "UTF-8")), context);
	}

	/**
	 * Sends the description and, when imageUri is not null, the new avatar. Returns the HTTP
	 * status as a string, or "Failed" on IOException.
	 */
	public static String updateProfile(String description, Uri imageUri, Context context) {
		State app = (State) context.getApplicationContext();
		try {
			List<NameValuePair> nvalue = new ArrayList<NameValuePair>();
			nvalue.add(new BasicNameValuePair("user[description]", description));
			HttpResponse response = MyNet.authenticatedMultiPartPut(
					Routes.getPostUsersProfile(app.getCurrentUser().getId()), nvalue, "user[avatar]", imageUri, app);
			return String.valueOf(MyNet.getResponseStatus(response));
		} catch (IOException e) {
			return "Failed";
		}
	}

	private static User fetchOne(String host, State app) throws IOException {
		State.log(host);
		HttpResponse response = MyNet.authenticatedGet(host, app);
		return new Gson().fromJson(MyNet.getResponseString(response), User.class);
	}

	private static ArrayList<User> fetchList(String host, Context context) throws Exception {
		State app = (State) context.getApplicationContext();
		State.log(host);
		HttpResponse response = MyNet.authenticatedGet(host, app);
		Type collectionType = new TypeToken<Collection<User>>() {
		}.getType();
		Collection<User> users = new Gson().fromJson(MyNet.getResponseString(response), collectionType);
		return new ArrayList<User>(users);
	}

	/**
	 * Keeps an image set by hand when there is no URL to fetch.
	 */
	@Override
	public Bitmap fetchImage(Context context) {
		imgFetched = true;
		if (imageUrl != null && imageUrl.length() != 0) {
			image = MyNet.getBitmapFromURL(imageUrl, context);
		}
		return getImage();
	}

	@Override
	public String getId() {
		return id;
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

	public Bitmap getImage() {
		return image == null ? default_image : image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isImgFetched() {
		return imgFetched;
	}

	public Integer getPosition() {
		return position;
	}

	public Integer getPoints() {
		return points;
	}

	public Integer getAchievements() {
		return achievements;
	}

	public Integer getCheckins() {
		return checkins;
	}

	public Friendship getFriendship() {
		return friendship;
	}

	public void setFriendship(Friendship friendship) {
		this.friendship = friendship;
	}

	public int getEmailCount() {
		return emailCount;
	}

	public void changeEmailCount(int delta) {
		emailCount += delta;
	}
}
