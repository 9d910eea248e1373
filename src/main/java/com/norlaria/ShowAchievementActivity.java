/*
 * Shows the details of one achievement, whose id is read from the intent extra "achievementId". An
 * ItemLoader calls fetchItem to load the data and updateItem to fill the views, and fetchItem also
 * keeps the loaded object for sharing. The share button asks Facebook for permissions, and on
 * success SimpleAuthListener starts ServicePostOnFbWall with a post built from that object.
 * IntentReceiver is registered in onResume and removed in onPause. It reacts to alert broadcasts
 * and to the wall-post result.
 */
package com.norlaria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.DownloadBitmapTaskFromUrl;
import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.State;
import com.norlaria.global.U;
import com.norlaria.model.Achievement;
import com.norlaria.model.HasImage;
import com.norlaria.service.ServicePostOnFbWall;

public class ShowAchievementActivity extends Activity implements ItemActivityType<Achievement> {

	private String achievementId;
	private IntentReceiver intentReceiver;
	/**
	 * Set by fetchItem and read by the share flow; it stays null until a load succeeds.
	 */
	private Achievement achievement;

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		State app = (State)getApplication();
		// Any exception from the Facebook callback is swallowed, so the loader below still
		// receives the result.
		try { //zabespizeczenie przed problemami z facebookiem
			app.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}
		catch (Exception e) {
			
		}
		// Passes the same result to the loader after Facebook has had its turn.
		achievement_loader.onActivityResult(requestCode, resultCode, data, this);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			refresh();
			break;
		}
		// Returns true for every menu item, handled or not.
		return true;
	}

	private void refresh() {
		achievement_loader.refresh();
	}
	
	/**
	 * Created in onCreate, so refresh and onActivityResult depend on onCreate having run first.
	 */
	private ItemLoader<Achievement> achievement_loader;
	
	
	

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
		// If extras are missing, achievementId stays null and that null is what fetchItem passes
		// on.
		State.log("extrasy " + extras);
		if (extras != null) {
			achievementId = extras.getString("achievementId");
		
		}
		
		
		setContentView(R.layout.show_achievement);


		intentReceiver = new IntentReceiver();
		
		achievement_loader = new ItemLoader<Achievement>("achievement", this, Achievement.class, R.id.progress_wrapper, true, true);
		
		
		Button dismiss_button = (Button) findViewById(R.id.dismiss_button);
		ScrollView scroll = (ScrollView) findViewById(R.id.scroll_view);
		scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		
		// Starts the first load right after the loader exists; the views below do not depend on
		// its result.
		achievement_loader.refresh();

		dismiss_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button share_button = (Button) findViewById(R.id.share_facebook);
		
		share_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing to share until the achievement has loaded.
				if (achievement == null) return;
				State app = (State) getApplication();
				Facebook facebook = app.getFacebook();
				// Asks for posting and offline permissions; the result comes back through
				// onActivityResult and then SimpleAuthListener.
				facebook.authorize(ShowAchievementActivity.this,
						new String[] { "publish_stream", "offline_access" },
						new SimpleAuthListener());
				State.log("Po authorize");
			}
		});
	
	}

	class SimpleAuthListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			U.l("success on permissions");
			runOnUiThread(new Runnable() {
				public void run() {

					// The service receives everything it needs as intent extras taken from the
					// loaded achievement. This relies on achievement being non-null, which the
					// share button checks before authorizing.
					Intent int2 = new Intent(ShowAchievementActivity.this,
							ServicePostOnFbWall.class);
					int2.putExtra("message", "wykona\u0142 misj\u0119 "
							+ achievement.getName() + " i otrzymuje odznak\u0119");
					// The link combines the achievement's user id and quest id into a profile URL.
					int2.putExtra("link",
							"http://norlaria.example/users/"+achievement.getUserId()+"/achievements/" + achievement.getQuestId());
					int2.putExtra("picture", achievement.getImageUrl());
					int2.putExtra("name", achievement.getName());
					int2.putExtra("caption", "norlaria.example");
					int2.putExtra("description", achievement.getSuccessDescription());
					startService(int2);
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e) {
			U.l("FacebookError: " + e.getMessage());
			// Both error paths still set RESULT_OK before closing the screen.
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onError(DialogError e) {
			U.l("Error: " + e.getMessage());
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onCancel() {
			// Cancelling only shows an alert, and the screen stays open.
			State.alert("Anulowano", ShowAchievementActivity.this);
		}

	}
	
	
	
	@Override
	public Achievement fetchItem(String module_name) {
		// Returns null if the fetch throws, because the exception is only logged; updateItem
		// ignores null.
		Achievement my_achievement = null;
		try {
			State.log("poci\u0105gam sobie achievementa-przed");
			my_achievement = Achievement.fetchAchievementDetails(achievementId, this);
			// Kept in a field so the share button and the auth listener can use it later.
			this.achievement = my_achievement;
			State.log("poci\u0105gam sobie achievementa-po");
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e);
		}
		return my_achievement;
	}
	
	@Override
	public void updateItem(Achievement achievement, String loader_name) {
		if (achievement != null) {

			TextView name = (TextView) findViewById(R.id.name);
			TextView user_name = (TextView) findViewById(R.id.user_name);
			TextView success_description = (TextView) findViewById(R.id.description);
			TextView time = (TextView) findViewById(R.id.time);
			TextView place_name = (TextView) findViewById(R.id.place_name);
			
			ImageView image = (ImageView) findViewById(R.id.image);
			ImageView user_image = (ImageView) findViewById(R.id.user_image);
			
			
			// Shows the bitmap the achievement already holds, then downloads the image into the
			// same view only if it has not been fetched.
			Bitmap bitmap = achievement.getImage();
			image.setImageBitmap(bitmap);
			
			if (!achievement.isImgFetched()) {
				DownloadBitmapTask t = new DownloadBitmapTask(image, this);
				t.execute(new HasImage[] { achievement });
			}
			
			// The avatar is downloaded again on every update, with no fetched check.
			DownloadBitmapTaskFromUrl t = new DownloadBitmapTaskFromUrl(user_image, this);
				t.execute(achievement.getUserAvatarUrl());
			
			name.setText(achievement.getName());
			success_description.setText(achievement.getSuccessDescription());
			State.log(achievement.getCreatedAt());
			time.setText(State.getFullTimeString(achievement.getCreatedAt()));
			user_name.setText(achievement.getUserName());
			place_name.setText(achievement.getPlaceName());
			
		
		}
	}
	
	private class IntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.norlaria.intent.display_alert")) {
				State app = (State) getApplication();
				app.showShortNotification(ShowAchievementActivity.this);
			} else if (action.equals("intent-post-on-wall")) {
				// A returnCode of 200 means the wall post succeeded and closes the screen; any
				// other code shows an error and keeps the screen open.
				if (intent.getExtras().getInt("returnCode") == 200) {
					U.alert_l("umieszczono na Facebook'u", ShowAchievementActivity.this);
					finish();
				} else
					U.alert_l("wyst\u0105pi\u0142 b\u0142\u0105d", ShowAchievementActivity.this);

			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		String filter[] = {"com.norlaria.intent.display_alert", "intent-post-on-wall"};
		// Registers for both actions handled in IntentReceiver; onPause undoes this, so broadcasts
		// arrive only while the screen is in front.
		U.registerReceiver(intentReceiver, filter, this);
		State app = (State) getApplication();
		// Shows a pending short notification as soon as the screen returns to the front.
		app.showShortNotification(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		U.unregisterReceiver(intentReceiver, this);
	}
}
