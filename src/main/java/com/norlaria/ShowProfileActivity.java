/*
 * Shows the signed-in user's profile: a header with stats, name, description and avatar, and a
 * four-row menu list leading to activity, friends, completed missions and notifications screens.
 * onCreate creates an item loader, which calls fetchItem and then updateItem; refresh and a
 * successful edit-profile result both run the loader again. Sign-out clears the stored
 * credentials, starts a Facebook logout on a separate thread and returns to the main tabs screen.
 * Most navigation actions first check for a network and show a toast when there is none.
 */
package com.norlaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.User;

import java.util.ArrayList;
import java.util.Arrays;

public class ShowProfileActivity extends ListActivity implements
		RefreshableActivityType,ItemActivityType<User> {
	/**
	 * Row labels for the menu list. Their order matters because the click handler maps positions 0
	 * to 3 to target screens, and OptionsAdapter shows the unread counter only at index 3.
	 */
	static final ArrayList<String> OPTIONS = new ArrayList<String>(Arrays.asList(new String[] {"Twoja aktywność", "Znajomi", "Ukończone misje","Powiadomienia" }));
	/**
	 * Last profile returned by fetchItem. updateItem renders from this field, so the header stays
	 * empty until a fetch succeeds.
	 */
	private User user;
	private ItemLoader<User> user_loader;
	/**
	 * Request code for the edit-profile screen. onActivityResult compares against it to separate
	 * edit results from those passed on to the loader.
	 */
	private int EDIT_PROFILE = 423245;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result from the edit screen reloads the profile; any other result code from
        // it leaves the shown data as is.
        if(requestCode == EDIT_PROFILE)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                refresh();
                State.alert_l("Twój profil został zaktualizowany.",this);
            }
        }
        else
        {
            // All other request codes go to the user loader together with this activity.
            user_loader.onActivityResult(requestCode,resultCode,data,this);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		// State.confirmExit decides whether the key press is consumed for the exit confirmation;
		// otherwise the default key handling runs.
		if(State.confirmExit(keyCode, event, this))
			return true;
		else
			return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if(State.isNetworkAvailable(getApplicationContext()))
                refresh();
            else
            {
                String msg = getResources().getString(R.string.no_internet_connection);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
			break;
		}
		// Returns true for every item, so menu items not matched above are also reported as
		// consumed.
		return true;
	}

	/**
	 * Re-registers GPS and reloads the profile through the loader, but only when a network is
	 * available; otherwise it shows a toast.
	 */
	public void refresh() {
        if(State.isNetworkAvailable(getApplicationContext()))
        {
            ((State) getApplication()).registerToGPS();
            user_loader.refresh();
        }
        else
        {
            String msg = getResources().getString(R.string.no_internet_connection);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public User fetchItem(String loaderName) {
		try
		{
			// The fetched user is kept in the field for updateItem as well as returned. On any
			// exception the stack trace is printed and null is returned, and the field keeps its
			// previous value.
			this.user = User.fetchCurrentUser(this);
			return this.user;
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void updateItem(User item, String loaderName) {
		// Renders from the user field set by fetchItem; while that field is null, the header views
		// are left unchanged.
		if(user != null)
		{
			TextView name = (TextView) findViewById(R.id.user_name);
			TextView description = (TextView) findViewById(R.id.description);
			ImageView image = (ImageView) findViewById(R.id.avatar);
            TextView ranking = (TextView) findViewById(R.id.stat1_n);
            TextView points = (TextView) findViewById(R.id.stat2_n);
            TextView achievements = (TextView) findViewById(R.id.stat3_n);
            TextView checkins = (TextView) findViewById(R.id.stat4_n);

            // The ranking gets a hash prefix, e.g. position 7 is shown as "#7".
            ranking.setText( "#" + user.getPosition());
            points.setText( String.valueOf(user.getPoints()));
            achievements.setText( String.valueOf(user.getAchievements()));
            checkins.setText( String.valueOf(user.getCheckins()));
            name.setText(user.getName());
            description.setText(user.getDescription());
            Bitmap bitmap = user.getImage();
            // Without a bitmap, the avatar view keeps the image it already has.
            if(bitmap != null)
                image.setImageBitmap(bitmap);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_profile);
        final Button signout_button = (Button) findViewById(R.id.signout_button);
        signout_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(ShowProfileActivity.this)
                        .setTitle("Wylogowanie")
                        .setMessage("Na pewno?")
                        .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Credentials are cleared at once on the UI thread. The Facebook
                                // logout runs on its own thread, so the dialog callback does not
                                // wait for it.
                                final State app = (State) getApplication();
                                app.setUserPassword(null);
                                app.setUserEmail(null);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try
                                        {
                                            State.log("wylogowuje się z facebook'a");
                                            app.getFacebook().logout(ShowProfileActivity.this);
                                        }
                                        catch(Exception e)
                                        {
                                            // Logout failures are only logged. The navigation
                                            // below does not wait for the thread, so the user goes
                                            // to the tabs screen whether or not logout succeeds.
                                            State.log("error " + e.toString());
                                        }

                                    }
                                }).start();
                                Intent intent = new Intent(ShowProfileActivity.this, TabsMainActivity.class);
                                // With FLAG_ACTIVITY_CLEAR_TOP, if TabsMainActivity is already in
                                // the task it is brought forward and the activities above it,
                                // including this one, are finished.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("Nie", null).show();
            }
        });


        final Button edit_button = (Button) findViewById(R.id.edit_profile_button);
        edit_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(State.isNetworkAvailable(getApplicationContext()))
                {
                    Intent intent = new Intent(ShowProfileActivity.this, EditProfileActivity.class);
                    // Started for result with EDIT_PROFILE so that onActivityResult can reload the
                    // profile after a successful edit.
                    startActivityForResult(intent, EDIT_PROFILE);
                }
                else
                {
                    String msg = getResources().getString(R.string.no_internet_connection);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
		// Assigns the optionsAdapter field declared further down, then installs it as the list
		// adapter.
		optionsAdapter = new OptionsAdapter(this,
				R.layout.row_profile, OPTIONS);
		setListAdapter(optionsAdapter);
		
		// The loader must exist before the refresh below and before any onActivityResult call,
		// because both use user_loader.
		this.user_loader = new ItemLoader<User>("user_stats", this, User.class, R.id.progress_wrapper, true, true);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		
		
		// Calls the loader directly instead of this.refresh, so the first load has no network
		// check and no GPS registration.
		user_loader.refresh();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      public void onItemClick(AdapterView<?> parent, View view,
		          int position, long id) {
                  if(State.isNetworkAvailable(getApplicationContext()))
                  {
                      // Positions follow the order of OPTIONS: 0 opens the activity stream, 1
                      // friends, 2 achievements and 3 notifications.
                      if(position == 0)
                      {
                          Intent intent = new Intent(ShowProfileActivity.this, ShowProfileStreamActivity.class);
                          startActivity(intent);
                      }
                      else if(position == 1)
                      {
                          Intent intent = new Intent(ShowProfileActivity.this, ShowProfileFriendsActivity.class);
                          startActivity(intent);
                      }
                      else if(position == 2)
                      {
                          Intent intent = new Intent(ShowProfileActivity.this, ShowAchievementsActivity.class);
                          startActivity(intent);
                      }
                      else if(position == 3)
                      {
                          Intent intent = new Intent(ShowProfileActivity.this, ShowProfileNotificationsActivity.class);
                          startActivity(intent);
                      }
                      else
                      {
                          // When clicked, show a toast with the TextView text
                          Toast.makeText(getApplicationContext(), ((TextView) view).getText(),
                                  Toast.LENGTH_SHORT).show();
                      }
                  }
                  else
                  {
                      String msg = getResources().getString(R.string.no_internet_connection);
                      Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                  }	    	  
		      }
		    });
	}

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list on resume so that the notification row's counter picks up changes made
        // elsewhere, e.g. the decrement done when a notification is opened on the notifications
        // screen.
        if(State.isNetworkAvailable(getApplicationContext()))
            refreshNotificationCount();
    }

    public void refreshNotificationCount()
    {
        // notifyDataSetChanged makes the list call getView again, and getView rereads the email
        // count for row 3.
        if(this.getListAdapter() != null)
            ((ArrayAdapter<String>) this.getListAdapter()).notifyDataSetChanged();
    }

	private OptionsAdapter optionsAdapter;
	
	/**
	 * Row adapter for the menu list. It keeps its own reference to the label list so it can read
	 * labels by position.
	 */
	private class OptionsAdapter extends ArrayAdapter<String> {

		private ArrayList<String> items;

		public OptionsAdapter(Context context, int textViewResourceId,
				ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A new row is inflated only when there is no recycled view to reuse.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_profile, null);
			}
			String q = items.get(position);
			TextView counter = (TextView) v.findViewById(R.id.rowCounter);
			// Only the fourth row shows a counter, taken from the current user's email count: 3
			// shows "3", and 0 or below hides it. Every other row hides the counter explicitly
			// because a recycled row may still have it visible.
			if(position == 3)
            {
                int count = ((State)getApplication()).getCurrentUser().getEmailCount();
                State.log("Obecna liczba nieprzeczytanych wiadomości to " + String.valueOf(count));
			    if(count > 0)
                {
                    counter.setText(String.valueOf(count));
                    counter.setVisibility(View.VISIBLE);
                }
                else
                {
                    counter.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                counter.setVisibility(View.INVISIBLE);
            }

			// A null label leaves the row's text as it was.
			if (q != null) 
			{
				TextView text = (TextView) v.findViewById(R.id.textInfo);
				text.setText(q);
			}
			return v;
		}

	}
}
