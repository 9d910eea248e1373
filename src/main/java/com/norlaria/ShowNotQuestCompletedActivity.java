/*
 * Shows a completed-quest notice for the achievement whose id arrives in the "achievementId"
 * extra. The details load through an ItemLoader, and this activity supplies fetchItem and
 * updateItem as its ItemActivityType methods for that loader. fetchItem also keeps the loaded
 * achievement in a field. The share button and the Facebook authorization listener later read that
 * field to build a wall post, which they hand to ServicePostOnFbWall. A broadcast receiver shows
 * alerts and reacts to post-on-wall results, but only between onResume and onPause.
 */
package com.norlaria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.PlaceModule;
import com.norlaria.global.State;
import com.norlaria.global.U;
import com.norlaria.model.Achievement;
import com.norlaria.service.ServicePostOnFbWall;

public class ShowNotQuestCompletedActivity extends Activity implements ItemActivityType<Achievement>
{
    /**
     * Set by fetchItem after a successful fetch and null until then. The share button and
     * SimpleAuthListener.onComplete both read it.
     */
    private Achievement achievement;
    /**
     * Taken from the launching intent. fetchItem passes it to Achievement.fetchAchievementDetails.
     */
    private String achievementId;
    private ItemLoader<Achievement> achievement_loader;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts are
     * handled only while the screen is in the foreground.
     */
    private IntentReceiver intentReceiver;
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        State app = (State) this.getApplication();
        
        try
        {
            // Every result is first offered to the Facebook session so that an authorize() started
            // by the share button can complete. Any exception it throws is ignored, so the
            // request-code handling below still runs.
            app.getFacebook().authorizeCallback(requestCode, resultCode, data);
        }
        
        catch (Exception e)
        {
        }  
        
        // Request code ANSWER is handled here; RESULT_OK is passed back to the caller before
        // this screen closes.
        if (requestCode == PlaceModule.ANSWER)
        {
            // A non-OK ANSWER result falls through and leaves the screen open. It never reaches
            // the loader.
            if (resultCode == RESULT_OK)
            {
            	setResult(RESULT_OK);
            	finish();
            }  
        }
        
        else
        {        
            // Any other request code goes to the loader, with this activity passed as its item
            // source.
            achievement_loader.onActivityResult(requestCode, resultCode, data, this);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Re-runs the achievement load through the loader.
                refresh();
            break;
        }
        
        return true;
    }
    
    private void refresh()
    {
        achievement_loader.refresh();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)        
    {
        super.onCreate(savedInstanceState);
        
        final Bundle extras = getIntent().getExtras();
        State.log("extrasy " + extras);
        if (extras != null)
        {
            achievementId = extras.getString("achievementId");
        }
        
        // finish() does not return from onCreate, so even without an id the layout, loader and
        // listeners below are still set up.
        if (achievementId == null || achievementId.length() == 0)
        {
            finish();
        }
        
        this.setContentView(R.layout.show_notification_quest_completed);
        // The loader is named "achievement" and shows its progress inside progress_wrapper.
        achievement_loader = new ItemLoader<Achievement>("achievement", this, Achievement.class, R.id.progress_wrapper, true, true);
        
        final Button dismiss_button = (Button) findViewById(R.id.dismiss_button);
        ((ScrollView) findViewById(R.id.scroll_view)).setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        // Created here so that it exists before onResume registers it.
        intentReceiver = new IntentReceiver();
        // Starts the first load. fetchItem fills the achievement field and updateItem fills the
        // views.
        achievement_loader.refresh();
        
        dismiss_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
            	finish();
            }
        });
        
        final Button share_button = (Button) findViewById(R.id.share_facebook);
        share_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {            	
            	// Nothing to share until the achievement has loaded.
            	if (achievement == null) return;
            	State app = (State) ShowNotQuestCompletedActivity.this.getApplication();
                final Facebook facebook = app.getFacebook();
                // Asks for publish_stream and offline_access. A single-sign-on reply comes back
                // through onActivityResult, which passes it to authorizeCallback, and the outcome
                // lands in SimpleAuthListener.
                facebook.authorize(ShowNotQuestCompletedActivity.this, new String[] { "publish_stream", "offline_access"}, new SimpleAuthListener());
                State.log("Po authorize");
            }
        });
    }
    
    public Achievement fetchItem(final String module_name)
    {
        Achievement item= null;
        
        try
        {
            // On any exception the field keeps its previous value and null is returned, so the
            // result can be null.
            Achievement fetched = Achievement.fetchAchievementDetails(achievementId, this);           
            this.achievement = fetched;
            item = fetched;
        }
        
        catch (Exception e)
        {
            State.log("BACKGROUND_PROC " + e);
        }
        
        return item;
    }
    
    @Override
    public void updateItem(final Achievement achievement, final  String loader_name)
    {               
        // A null achievement, as from a failed fetch, leaves the layout untouched.
        if (achievement != null)
        {
            TextView success_description = (TextView) findViewById(R.id.description);
            success_description.setText(achievement.getSuccessDescription());
            
            TextView description2 = (TextView) findViewById(R.id.description_2);
            description2.setText("Wykonałeś misję " + achievement.getName() + ", przyznajemy ci:");
            
            final ImageView image_badge = (ImageView) findViewById(R.id.image_badge);
            // With no image, the whole badge view is hidden rather than left as an empty frame.
            if (achievement.getImage() == null)
            {
                image_badge.setVisibility(View.GONE);    
            }
            
            else
            {
                image_badge.setImageBitmap(achievement.getImage());
            }
            
            // Points are a string. A null or empty value hides the whole points badge wrapper, not
            // only the count.
            if (achievement.getPoints() == null || achievement.getPoints().length() == 0)
            {
                final View points_wrapper = findViewById(R.id.points_badge_wrapper);
                points_wrapper.setVisibility(View.GONE);
            }            
            
            else
            {
                final TextView points = (TextView) findViewById(R.id.points_count);
                points.setText(achievement.getPoints());
            }
            
            final String nextQuestId = achievement.getNextQuestId();
            // The next-quest button appears only for a non-empty id. The id is held in a final
            // local, so the click handler uses the value from this update.
            if ( nextQuestId != null && nextQuestId.length() > 0)
            {
                final Button show_next_button = (Button) findViewById(R.id.show_next_button);
                
                show_next_button.setVisibility(View.VISIBLE);
                
                show_next_button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final Intent intent = new Intent(ShowNotQuestCompletedActivity.this, ShowQuestActivity.class);      
                        intent.putExtra("questId", nextQuestId);
                        startActivity(intent);
                        // Finishing after startActivity replaces this screen with the next quest
                        // instead of leaving it underneath.
                        finish();
                    }
                    
                });                
            }
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Listens for two actions: an alert request and the result of a wall post.
        U.registerReceiver(intentReceiver, new String[] {
                "com.norlaria.intent.display_alert", "intent-post-on-wall" }, this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        U.unregisterReceiver(intentReceiver, this);
    }
    
    private class IntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // The receiver is registered only for these two actions, so no other branch is needed.
            if (action.equals("com.norlaria.intent.display_alert"))
            {
                State app = (State) getApplication();
                app.showShortNotification(ShowNotQuestCompletedActivity.this);
            }
            
            else if (action.equals("intent-post-on-wall"))
            {
            	Bundle extras = intent.getExtras();
            	// getInt returns 0 when returnCode is absent, which falls into the error branch.
            	// Only 200 counts as success and closes the screen.
            	int code = extras.getInt("returnCode");
            	if (code == 200)
            	{
            		U.alert_l("umieszczono na Facebook'u", ShowNotQuestCompletedActivity.this);
            		finish();
            	}
            	
            	else
            		U.alert_l("wystąpił błąd", ShowNotQuestCompletedActivity.this);
            }
        }
    }
    
    /**
     * Receives the outcome of the authorize() call that the share button starts.
     */
    class SimpleAuthListener implements Facebook.DialogListener 
	{
		@Override
		public void onComplete(Bundle values) 
		{    
			U.l("success on permissions");			
			
			// This runs on the UI thread whichever thread delivers onComplete. It reads the
			// achievement stored by fetchItem; the share button does nothing before that.
			ShowNotQuestCompletedActivity.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Each extra is one field of the wall post. Message and name come from the
					// achievement name, the link from the user and quest ids, the picture from the
					// image URL, and the description from the success text. startService then
					// passes them to ServicePostOnFbWall.
					Intent postIntent = new Intent(ShowNotQuestCompletedActivity.this, ServicePostOnFbWall.class);
					postIntent.putExtra("message", "wykonał misję " + achievement.getName() + " i otrzymuje odznakę");
					postIntent.putExtra("link", "http://example-app.example/users/" + achievement.getUserId() + "/achievements/" + achievement.getQuestId());
					postIntent.putExtra("picture", achievement.getImageUrl());
					postIntent.putExtra("name", achievement.getName());
					postIntent.putExtra("caption", "example-app.example");
					postIntent.putExtra("description", achievement.getSuccessDescription());
					startService(postIntent);
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e)
		{
			U.l("FacebookError: " + e.getMessage());
			
			// An error also returns RESULT_OK to the caller and closes the screen, the same as
			// the ANSWER request path.
			ShowNotQuestCompletedActivity.this.setResult(RESULT_OK);
        	ShowNotQuestCompletedActivity.this.finish();
		}

		@Override
		public void onError(DialogError e) 
		{
			// Handled the same way as onFacebookError: log the error, return RESULT_OK and close.
			U.l("Error: " + e.getMessage());
			

			ShowNotQuestCompletedActivity.this.setResult(RESULT_OK);
        	ShowNotQuestCompletedActivity.this.finish();
		}

		/**
		 * Cancelling the dialog does nothing, so the screen stays open and sharing can be tried
		 * again.
		 */
		@Override
		public void onCancel() 
		{

		}
	}
}
