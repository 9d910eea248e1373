/*
 * Posts a message with link, picture, name, caption and description to the Graph API path me/feed
 * as a background IntentService. onHandleIntent takes the Facebook object from the application's
 * State and reads each field from the intent extras with a fallback. It then calls postOnWall,
 * which sends the POST and parses the JSON reply. The outcome goes to U.broadcastResults as a
 * numeric status code tagged with INTENT_BROADCAST.
 */
package com.norlaria.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.norlaria.global.State;
import com.norlaria.global.U;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePostOnFbWall extends IntentService {
	final static String INTENT_BROADCAST = "intent-post-on-wall";
	public ServicePostOnFbWall() {
		super("Post on wall service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cast assumes the application object is a State; any other Application class makes
		// this throw ClassCastException before any extras are read.
		State stateApp = ((State)getApplication());
		Facebook facebook = stateApp.getFacebook();
		synchronized(this) {	
			// extract arguments from bundle
			Bundle parametersFromIntent = intent.getExtras();

			String message = State.getBundleStr(parametersFromIntent, "message", "empty_message");
			
			String link = State.getBundleStr( parametersFromIntent, "link",  "http://app.example");
			String picture = State.getBundleStr( parametersFromIntent, "picture",  "http://app.example/images/icon_explore.png");
			String name = State.getBundleStr( parametersFromIntent, "name",  "nie wiem co to jest,name chyba");
			
			String caption = State.getBundleStr( parametersFromIntent, "caption",  "caption");
			String description = State.getBundleStr( parametersFromIntent, "description",  "Opis");	
			
			try {
				boolean postSucceded =	postOnWall(message, link, picture, name, caption, description, facebook);
				// 200 is sent for a reply carrying an id and 500 otherwise; codes 501 to 505 below
				// map one to one to the exception type caught.
				if (postSucceded == true)
					U.broadcastResults(200, INTENT_BROADCAST, null,this);
				else
					U.broadcastResults(500, INTENT_BROADCAST, null,this);
				
			} catch (FileNotFoundException e) {
				U.broadcastResults(501, INTENT_BROADCAST, null,this);
			} catch (MalformedURLException e) {
				U.broadcastResults(502, INTENT_BROADCAST, null,this);
			} catch (IOException e) {
				// FileNotFoundException and MalformedURLException extend IOException, so they must
				// be caught above it; putting IOException first would not compile.
				U.broadcastResults(503, INTENT_BROADCAST, null,this);
			} catch (JSONException e) {
				U.broadcastResults(504, INTENT_BROADCAST , null,this);
			}catch (Exception e) {
				U.broadcastResults(505, INTENT_BROADCAST, null,this);
			}
		}
		
	}
	
	public boolean postOnWall(String message, String link, String picture, String name, String caption, String description, Facebook facebook  ) throws FileNotFoundException, MalformedURLException, IOException, JSONException {

		// The keys mirror the extras read in onHandleIntent and are sent as the form fields of the
		// me/feed POST.
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		parameters.putString("link", link);
		parameters.putString("picture", picture);
		parameters.putString("name", name);
		parameters.putString("caption", caption);
		parameters.putString("description", description);
		
		String response = facebook.request("me/feed", parameters, "POST");
		U.l( "facebook zwrocil " + U.v(response));
		JSONObject json = new JSONObject( response);
		
		boolean postSucceded = false;
		if (json != null){
			// JSONObject.get throws JSONException when the key is absent, so a reply without an id
			// reaches onHandleIntent as code 504 rather than as false.
			if (json.get("id") != null){
				postSucceded = true;
				U.logd ("post sie udal post id"+ json.get("id"));
			}else {
				U.logd ("nie wiem czy si\u0119 uda\u0142, nie zwr\u00f3ci\u0142 post Id");
			}
		}
		return postSucceded;
	}
}
