/*
 * Shows the start screen and wires its sign-in image button to open the sign-in screen. On
 * creation it also shows the screen's display metrics through State.alert and launches the quest
 * screen with a fixed questId extra.
 */
package com.norlaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.norlaria.global.State;

public class AppStartActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_start);
		String mText = getResources().getDisplayMetrics().toString();
		
		State.alert(mText, this);
		
		Intent intent = new Intent();

		intent.putExtra("questId", "41");

		Intent i2 = intent.setClass(this, ShowQuestActivity.class);
		this.startActivity(i2);

		ImageButton signin = (ImageButton) findViewById(R.id.signin_button);
	
		signin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The intent is built from AppStartActivity.this because inside the listener
				// "this" is the anonymous listener, not a Context.
				Intent i = new Intent(AppStartActivity.this,
						ShowSignInActivity.class);
				startActivity(i);

			}
		});
	}

}
