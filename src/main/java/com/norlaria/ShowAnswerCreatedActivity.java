/*
 * Shows a confirmation screen with a place name and a message taken from the launching intent's
 * extras. The dismiss button closes it. While the screen is in front, a BroadcastReceiver listens
 * for the alert action and shows the application's short notification. It is registered in
 * onResume and unregistered in onPause.
 */
package com.norlaria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlaria.global.State;

public class ShowAnswerCreatedActivity extends Activity {

	private String message;
	private String place_name;
	private String place_id;
	private String place_address;
	private String place_image_url;

	private IntentReceiver intentReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Bundle extras = getIntent().getExtras();
		State.log("extrasy " + extras);
		if (extras != null) {
			message = extras.getString("message");
			place_name = extras.getString("place_name");
			place_id = extras.getString("place_id");
			place_address = extras.getString("place_address");
			place_image_url = extras.getString("place_image_url");
		} else {
			// finish() does not stop onCreate, so the views below are still set up, with null
			// texts.
			finish();
		}
		setContentView(R.layout.show_answer_created);

		Button dismiss_button = (Button) findViewById(R.id.dismiss_button);
		TextView name_text = (TextView) findViewById(R.id.name);
		TextView desc_text = (TextView) findViewById(R.id.description);

		// Only the place name and the message are displayed.
		name_text.setText(place_name);
		desc_text.setText(message);

		dismiss_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		State app = (State) getApplication();
		// Shows any pending short notification as soon as the screen comes to the front, before
		// the receiver is registered.
		app.showShortNotification(this);
		subscribeToIntents();
	}

	@Override
	public void onPause() {
		super.onPause();
		unsubscribeToIntents();
	}

	private void subscribeToIntents() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norlaria.intent.display_alert");
		State.log(String.valueOf(intentReceiver));
		// The null check means a receiver is created and registered only once;
		// unsubscribeToIntents clears the field so the next onResume registers a fresh one.
		if (intentReceiver == null) {
			intentReceiver = new IntentReceiver();
			registerReceiver(intentReceiver, intentFilter);
			State.log("++ BroadCastReceiver " + this.getClass().getName());
		}
	}

	private void unsubscribeToIntents() {
		if (intentReceiver != null) {
			State.log("-- BroadCastReceiver " + this.getClass().getName());
			unregisterReceiver(intentReceiver);
		}
		// Cleared after unregistering, so subscribeToIntents will register again.
		intentReceiver = null;
	}

	private class IntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.norlaria.intent.display_alert")) {
				State app = (State) getApplication();
				app.showShortNotification(ShowAnswerCreatedActivity.this);
			}
		}
	}

}
