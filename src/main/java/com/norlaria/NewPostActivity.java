/*
 * Lets the user write a text post for one place and publish it. The place id comes from the
 * launching intent's extras, and the Enter key only hides the keyboard. The send button starts a
 * background thread that calls Place.postPost and then returns to the UI thread to report the
 * outcome. It sets RESULT_OK or RESULT_CANCELED and closes the screen.
 */
package com.norlaria;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norlaria.global.State;
import com.norlaria.model.Place;

public class NewPostActivity extends Activity {
	/**
	 * Id of the place the post belongs to. It is sent unchanged to Place.postPost and is set to
	 * "-1" when the intent has no extras.
	 */
	private String placeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		if (!State.isNetworkAvailable(getApplicationContext())) {
			String msg = getResources().getString(
					R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
					.show();
		}


		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			placeId = extras.getString("placeId");
			
		} else {
			// finish() only asks for the activity to close, so the layout and listeners below are
			// still set up.
			placeId = "-1";
			finish();
		}

		
		setContentView(R.layout.new_post);
		
		
		final View spinner = findViewById(R.id.im_doing_checkin);
		spinner.setVisibility(View.INVISIBLE);

		final EditText edittext = (EditText) findViewById(R.id.edit_text);
		edittext.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes only the Enter key-down event, so Enter hides the keyboard instead of
				// adding a new line; every other key goes to the EditText.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager inputManager;
					inputManager = (InputMethodManager) NewPostActivity.this
							.getApplicationContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);

					inputManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					return true;
				} else
					return false;
			}
		});

		final Button send_post= (Button) findViewById(R.id.send_post);
		send_post.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final String post = edittext.getText().toString();
						// Disabled on the tap itself, so a second quick tap cannot publish it again.
						if (post.length() > 0) send_post.setEnabled(false);
						// the post is sent on a background thread, UI updates go back to the UI thread
						final Runnable postPostRunner = new Runnable() {
							public void run() {
								// An empty post shows an alert and stops here without calling the
								// server, which leaves the button enabled because of the length
								// check above.
								if (post == null || post.length() == 0) {
									runOnUiThread(new Runnable() {
										public void run() {
											State.alert("Jeszcze nic nie napisa\u0142e\u015b", NewPostActivity.this);
										}
									});
									return;
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											// The button is disabled again on the UI thread
											// together with showing the progress spinner.
											send_post.setEnabled(false);
											spinner.setVisibility(View.VISIBLE);
										}
									});
									// This network call blocks only the background thread; the
									// returned status string decides the message shown below.
									final String result = Place.postPost(placeId, post, (State)getApplication());
									runOnUiThread(new Runnable() {
										public void run() {
											spinner.setVisibility(View.INVISIBLE);
											// The status strings "200", "201" and "406" all count
											// as success, and any other value is appended to the
											// failure message.
											if ( result.equals("200") || result.equals("406") || result.equals("201") ) {
												State.alert_l("Dzi\u0119kujemy za opublikowanie informacji.\nZdobywasz punkty do rankingu.", NewPostActivity.this.getApplication() );
												setResult(RESULT_OK);
											}
											else {
												State.alert_l("Nie uda\u0142o si\u0119 opublikowa\u0107 informacji." + result, NewPostActivity.this.getApplication() );
												setResult(RESULT_CANCELED);
											}
												
											// The activity closes after either outcome, so a
											// failed post has to be typed again.
											finish();
										}
									});
								}


							}
						};
						// Starts a new thread on every tap that passes the listener, including
						// taps with an empty post.
						Thread thread = new Thread(null, postPostRunner, "powiadomienie");
						thread.start();
					}
				});
		
		
		
	}

}
