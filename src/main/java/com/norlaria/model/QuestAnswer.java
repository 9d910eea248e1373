/*
 * Submits a text answer for a quest at a place as an authenticated POST carrying the quest id, the
 * current coordinates and the answer. It then reads the server's JSON verdict into a QuestAnswer,
 * whose flags become the int result.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuestAnswer {

	protected String id;
	
	@SerializedName("place_id")
	protected int placeId;
	@SerializedName("quest_id")
	protected int questId;
	
	/**
	 * Gson maps is_valid here and proper from a key of the same name; either one stays false when
	 * missing.
	 */
	@SerializedName("is_valid")
	protected boolean isValid;
	protected boolean proper;

	
	// Returns 0 for a proper answer, 1 for a valid but not proper one, 2 otherwise.
	public static int answerQuest(Context context, String placeId, String questId, String answer) throws IOException 
	{
		State app = (State) context.getApplicationContext();
		
		// The answer is URL-encoded into the request URL with the single-argument
		// URLEncoder.encode, which uses the platform default charset, and is also sent unencoded
		// in the form pairs.
		String reqUrl = Routes.getAnswerQuestUrl(placeId, URLEncoder.encode(answer));
		
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		
		pairs.add(new BasicNameValuePair("place_id",placeId));
		pairs.add(new BasicNameValuePair("answer[quest_id]",questId));
		
		// The current location is dereferenced without a check, so State must already hold one.
		pairs.add(new BasicNameValuePair("answer[lat]",String.valueOf(app.getCurrentLocation().getLatitude())));
		pairs.add(new BasicNameValuePair("answer[lng]",String.valueOf(app.getCurrentLocation().getLongitude())));

		pairs.add(new BasicNameValuePair("answer[content]",answer));
		
		HttpResponse response = MyNet.authenticatedPost(reqUrl,pairs,app);
		
		Gson gson = new Gson();
		Type t = new TypeToken<QuestAnswer>(){}.getType();
		Reader reader = new InputStreamReader(response.getEntity().getContent());

		QuestAnswer resp = gson.fromJson(reader,t);
		reader.close();
		
		// An empty body parses to null and gives 2. proper is tested before isValid, so
		// {"is_valid":false,"proper":true} still returns 0 and {"is_valid":true,"proper":false}
		// returns 1.
		if(resp != null) 
		{
			if(resp.isProper()) return 0;
			else if(resp.isValid()) return 1;
		}
		
		return 2;
		
	}
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public int getQuestId() {
		return questId;
	}

	public void setQuestId(int questId) {
		this.questId = questId;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public boolean isProper() {
		return proper;
	}

	public void setProper(boolean proper) {
		this.proper = proper;
	}

}
