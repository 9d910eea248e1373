/*
 * Confirms a new check-in by showing the place name and message from the intent, with buttons to
 * dismiss or to share on Facebook. Sharing asks the Facebook SDK for publish_stream and
 * offline_access. authorizeCallback in onActivityResult passes the login result back, and on
 * success SimpleAuthListener starts ServicePostOnFbWall with the post fields. The outcome returns
 * as an "intent-post-on-wall" broadcast whose returnCode decides whether the screen closes.
 */
package com.norlaria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.norlaria.global.State;
import com.norlaria.global.U;
import com.norlaria.service.ServicePostOnFbWall;

public class ShowCheckinCreatedActivity extends Activity{
	
	private IntentReceiver intentReceiver;
	/**
	 * Copied from the intent extras in onCreate; all five stay null when there are none.
	 */
	private String message;	
	private String place_name;	
	private String place_id;	
	private String place_address;	
	private String place_image_url;	
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		State.log("extrasy " +  extras);
		if(extras!=null){
			message = extras.getString("message");
			place_name = extras.getString("place_name");
			place_id = extras.getString("place_id");
			place_address = extras.getString("place_address");
			place_image_url = extras.getString("place_image_url");
		}else{
			finish();
		}	
		setContentView(R.layout.show_checkin_created);
		
		// Created once here, then registered in onResume and unregistered in onPause for both the
		// alert action and the wall-post action.
		intentReceiver = new IntentReceiver();
		
		//one more button listener
		final Button dismiss_button = (Button) findViewById(R.id.dismiss_button);
		final TextView name_text = (TextView) findViewById(R.id.name);
		final TextView desc_text = (TextView) findViewById(R.id.description);
		name_text.setText(place_name);
		desc_text.setText(message);
		dismiss_button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		
		final Button share_button = (Button) findViewById(R.id.share_facebook);
		share_button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				
				State app = (State) getApplication();
				
				Facebook facebook = app.getFacebook();

				// The permission result is delivered to SimpleAuthListener, and only its
				// onComplete goes on to post.
				facebook.authorize(ShowCheckinCreatedActivity.this, new String[] { "publish_stream" , "offline_access" }, new SimpleAuthListener());
				State.log("Po authorize");
			}
		});
		
	}
	
	public void onResume(){
		super.onResume();

		State app = (State) getApplication();
		app.showShortNotification(this);
		
		U.registerReceiver(intentReceiver, new String[]{"com.norlaria.intent.display_alert", "intent-post-on-wall"}, this);
	}
	
	public void onPause(){
		super.onPause();
		U.unregisterReceiver(intentReceiver, this);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		State app = (State) getApplication();
		
		try{
			// Every result is handed to the Facebook SDK, which needs it to finish authorize; any
			// exception it throws is ignored.
			app.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}catch(Exception e){
		} 
	}
	
	private class IntentReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(action.equals("com.norlaria.intent.display_alert")){
				State app = (State) getApplication();
				app.showShortNotification(ShowCheckinCreatedActivity.this);
			}else if(action.equals("intent-post-on-wall")){
				//wynik publikacji na tablicy Facebooka
				int returnCode = intent.getExtras().getInt("returnCode");
				// On 200 the screen finishes after U.alert_l with a success text. Any other code
				// shows an error text and leaves the screen open.
				if(returnCode == 200){
					U.alert_l("umieszczono na Facebook'u", ShowCheckinCreatedActivity.this);
					finish();
				}else{
					U.alert_l("wystąpił błąd", ShowCheckinCreatedActivity.this);
				}
			}
		}
	}
	
	
    class SimpleAuthListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
        	U.l("success on permissions");

        	// actually send the wall post 
        	ShowCheckinCreatedActivity.this.runOnUiThread(new Runnable(){
        	   public void run() {
        	      // This is run in the UI thread so it's allowed to update the UI
     			 Intent int2 = new Intent(ShowCheckinCreatedActivity.this, ServicePostOnFbWall.class);
    			 int2.putExtra("message" , "");
    			 // The post links to this place's page by place_id. The description joins name and
    			 // address, so "Rynek" at "Main 1" gives "Rynek (Main 1)", and a null address
    			 // prints as "null".
    			 int2.putExtra("link", ("http://new.checkin-app.example/places/"+place_id));
    			 int2.putExtra("picture", place_image_url);
    			 int2.putExtra("name", place_name);
    			 int2.putExtra("caption", " właśnie zrobił czekin w miejscu:");
    			 int2.putExtra("description", String.valueOf(place_name) + " (" +  String.valueOf(place_address) + ")" );
    			 ShowCheckinCreatedActivity.this.startService(int2);	
        	   }
        	});
        }
    
        @Override
        public void onFacebookError(FacebookError e) {
       		 U.l("FacebookError: " + e.getMessage());
   			 // Both error callbacks close the screen with RESULT_OK, while onCancel leaves it
   			 // open.
   			 ShowCheckinCreatedActivity.this.setResult(Activity.RESULT_OK);
   			 finish();
        }
        
        @Override
        public void onError(DialogError e) {
        	U.l("Error: " + e.getMessage());
   			 ShowCheckinCreatedActivity.this.setResult(Activity.RESULT_OK);
   			 finish();
        }
        
        @Override
        public void onCancel() {
        }
    } 
}
