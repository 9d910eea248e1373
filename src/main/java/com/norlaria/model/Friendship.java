/*
 * Holds a friendship between a sender and a receiver, together with its state string, as parsed by
 * Gson. Static helpers create, delete, confirm or decline a friendship through authenticated MyNet
 * calls, and each logs and absorbs its failures. The delete, confirm and decline helpers take the
 * friendship id from user.getFriendship(), so that User must already carry a Friendship. The rest
 * are fixed Polish strings for the friendship screens.
 */
package com.norlaria.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norlaria.global.MyNet;
import com.norlaria.global.Routes;
import com.norlaria.global.State;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Friendship {
	private String id = "";
	@SerializedName("sender_id")
	private String senderId = "";
	@SerializedName("receiver_id")
	private String receiverId = "";
	/**
	 * FacebookUser compares this value with "confirmed" to label and order users.
	 */
	private String state = "";
	@SerializedName("created_at_utc")
	private String createdAt = "";
	
	/**
	 * Parses the body only for status 200 or 201. Any other status, or an IOException, returns
	 * null. Other exceptions, such as Gson parse errors, are not caught.
	 */
	public static Friendship postCreate(User user, State app) {
		Friendship friendship = null;
		try {
			List<NameValuePair> nvalue = new ArrayList<NameValuePair>();
			BasicNameValuePair par = new BasicNameValuePair("friendship[receiver_id]", user.getId());
			nvalue.add(par);
			HttpResponse response = MyNet.authenticatedPost(Routes.postFriendshipUrl(), nvalue, app);
			
			int responseStatus = MyNet.getResponseStatus(response);
			
			State.log(String.valueOf(responseStatus));
				if (responseStatus == 200 || responseStatus == 201) {
					Gson gson = new Gson();
					
					InputStream inputStream = response.getEntity().getContent();
					Reader reader = new InputStreamReader(inputStream);
					friendship = gson.fromJson(reader, Friendship.class);
					reader.close();
				}
			
		} catch (IOException e) {
			friendship = null;

		}

		return friendship;
	}


	/**
	 * Returns the raw response body whatever the status, or "ERROR" if the request throws.
	 * user.getFriendship() is read before the try, so a user without a friendship throws instead
	 * of returning "ERROR".
	 */
	public static String deleteFriendship(User user, State app) {
		String resourcePath = Routes.getFriendshipUrl(user.getFriendship().getId());
		State.log(resourcePath);
		String responseMsg;
		try {
			HttpResponse response = MyNet.authenticatedDelete(resourcePath, app);
			responseMsg =  MyNet.getResponseString(response);
		} catch (Exception e) {
			State.log("Exception");
			responseMsg = "ERROR";
		}
		State.log("response msg"+responseMsg);
		return responseMsg;
	}
	
	/**
	 * Sends a POST with no form parameters. It returns the body or "ERROR" in the same way as
	 * deleteFriendship.
	 */
	public static String confirmFriendship(User user, State app) {
		String resourcePath = Routes.getConfirmFriendshipUrl(user.getFriendship().getId());
		State.log(resourcePath);
		String responseMsg;
		try {
			HttpResponse response = MyNet.authenticatedPost(resourcePath, null, app);
			responseMsg =  MyNet.getResponseString(response);
		} catch (Exception e) {
			State.log("Exception");
			responseMsg = "ERROR";
		}
		State.log("response msg"+responseMsg);
		return responseMsg;
	}

	public void setId(String id) {
		this.id = id;
	}


	/**
	 * Same pattern as confirmFriendship, with the URL from Routes.getDeclineFriendshipUrl.
	 */
	public static String declineFriendship(User user, State app) {
		String resourcePath = Routes.getDeclineFriendshipUrl(user.getFriendship().getId());
		State.log(resourcePath);
		String responseMsg;
		try {
			HttpResponse response = MyNet.authenticatedPost(resourcePath, null, app);
			responseMsg =  MyNet.getResponseString(response);
		} catch (Exception e) {
			State.log("Exception");
			responseMsg = "ERROR";
		}
		State.log("response msg"+responseMsg);
		return responseMsg;
	}


	public String getId() {
		return id;
	}


	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}


	public String getSenderId() {
		return senderId;
	}


	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}


	public String getReceiverId() {
		return receiverId;
	}


	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}


	public String getCreatedAt() {
		return createdAt;
	}


	public void setState(String state) {
		this.state = state;
	}


	public String getState() {
		return state;
	}
	

	/**
	 * These labels are hard-coded Polish text rather than Android resources, so changing them
	 * means editing these methods.
	 */
	public static CharSequence getInviteText() {
		return "Ten u\u017cytkownik nie nale\u017cy do grona Twoich znajomych.";
	}
	
	public static CharSequence getInviteButtonText() {
		return "Zapro\u015b do znajomych";
	}

	public static CharSequence getInvitedText() {
		return "Uzytkownik nie odpowiedzia\u0142 jeszcze na Twoje zaproszenie.";
	}

	public static CharSequence getConfirmedText() {
		return "U\u017cytkownik jest w  gronie Twoich znajomych.";
	}
	
	public static CharSequence getReceivedText() {
		return "U\u017cytkownik zaprasza Ci\u0119 do grona znajomych";
	}


	public static CharSequence getCancelButtonText() {
		return "Anuluj zaproszenie";
	}


	public static CharSequence pleaseWaitText() {
		return "Prosz\u0119 czeka\u0107...";
	}
	
	public static CharSequence getConfirmButtonText() {
		return "akceptuj";
	}
	
	public static CharSequence getDeclineButtonText() {
		return "odrzu\u0107";
	}
}
