/*
 * Holds one comment on a stream item: its content, time, id and author. Static helpers list, post
 * and delete comments through authenticated MyNet calls whose URLs come from Routes. fetchComments
 * also fills a map owned by the caller and keyed by user id, so authors repeated across comments
 * resolve to one shared User, which getUserSmarty reads back.
 */
package com.norlaria.model;

import android.content.Context;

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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class Comment {
	@SerializedName("content")
	private String description = "";

	@SerializedName("created_at_utc")
	private String createdAt = "";
	
	private String id = "";
	
	private User user;
	
	
	/**
	 * Comments without a user are skipped when filling the map. Entries already in the map win.
	 * For example, comments by ids 7, 7 and 9 on an empty map leave it holding the first user 7
	 * and user 9.
	 */
	public static ArrayList<Comment> fetchComments(HashMap<String, User> userMap, String a_streamItemId, Context context) throws IOException {
		State app = (State) context.getApplicationContext();

		String host = Routes.getCommentsUrl(a_streamItemId);
		
		State.log(host);
		Gson gson = new Gson();
		HttpResponse response = MyNet.authenticatedGet(host, app);

		@SuppressWarnings("serial")
		Type collectionType = new TypeToken<Collection<Comment>>() {
		}.getType();

		Reader reader = new InputStreamReader(response.getEntity().getContent());
		Collection<Comment> comments = gson.fromJson(reader, collectionType);
		reader.close();
		State.log("Pobra\ufffdem " + String.valueOf(comments.size()) + " komentarzy.");

		ArrayList<Comment> retVal = new ArrayList(comments);
		for (int i = 0; i<retVal.size(); i++) {
			Comment item = retVal.get(i);
			User item_user = item.getUser();
			if (item_user != null) {
				User stream_user = userMap.get(item_user.getId());
				if (stream_user != null){
					State.log("Jest juz taki user");
				} else  {
					State.log("Dokladam usera");
					userMap.put(item_user.getId(), item_user);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Sends the text as the form field comment[content]. Returns the HTTP status as a string, such
	 * as "201", or "Failed" if an IOException occurs; the code itself is not checked.
	 */
	public static String postComment(String postId, String comment, State app) {
		String status = "Failed";
		try {

			List<NameValuePair> nvalue = new ArrayList<NameValuePair>();
			BasicNameValuePair par = new BasicNameValuePair("comment[content]", comment);
			nvalue.add(par);
			HttpResponse response = MyNet.authenticatedPost(Routes.postActivityCommentsUrl(postId), nvalue, app);
			status = String.valueOf(MyNet.getResponseStatus(response));
			
		} catch (IOException e) {
		}
		return status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public User getUser() {
		return user;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	
	/**
	 * Throws NullPointerException when the comment has no user. Returns null when that id was
	 * never added, for example if this map was not the one passed to fetchComments.
	 */
	public User getUserSmarty(HashMap<String,User> userMap){
		return userMap.get(user.getId());
	}



	/**
	 * Returns the status code as a string. Unlike postComment, IOExceptions propagate to the
	 * caller.
	 */
	public static String deleteComment(String activityId, String commentId, Context context) throws ClientProtocolException, IOException {
		State app = (State) context.getApplicationContext();

		String host = Routes.getCommentUrl(activityId, commentId);
		
		State.log(host);
		
		HttpResponse response = MyNet.authenticatedDelete(host, app);
		
		int code =  MyNet.getResponseStatus(response);

		
		State.log("response code"+code);
		return String.valueOf(code);
	}

	
	
	
}
