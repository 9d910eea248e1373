package com.norlaria;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.State;
import com.norlaria.model.Friendship;
import com.norlaria.model.User;

import java.util.ArrayList;

/**
 * Search screen for other users. It starts empty and only queries the server once a search query
 * is present.
 */
public class ShowUsersActivity extends ListActivity implements ListActivityType<User> {

	private ListLoader<User> users_loader;
	private ArrayList<User> users = null;
	private UsersAdapter users_adapter;

	private String query = "";
	
	/**
	 * Every reload also re-registers for GPS updates.
	 */
	public void refresh() {
		users_loader.refresh();
		((State) getApplication()).registerToGPS();
	}
	
	public void setTitleString() {
		TextView title_text = (TextView)findViewById(R.id.android_title_bar);
		
		String title;
		if (query == null || query.length() == 0) {
			title = "Znajdź i zaproś znajomych.";
		} else {
			// Only reached with a non-empty query, so an empty or missing result list means
			// nothing matched.
			if (query.length() > 0 && (users == null || users.size() == 0)) {
				title = "Nie znaleziono użytkownika.";
			} else {
				title = "Wyniki dla \"" + query + "\".";
			}
		}
		
		if (title_text != null)
			title_text.setText(title);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_users);
        
        // Runs while query still holds its initial empty string, so the first title is always the
        // invite prompt. fetchItems updates the title once results arrive.
        setTitleString();
        
        // Null when the starting intent has no "query" extra. Every later use either checks for
        // null or hands it to the search box unchanged.
        query = getIntent().getStringExtra("query");
        
        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        sm.startSearch(query, false, getComponentName(), null, false);
         
		
        users = new ArrayList<User>();
        users_adapter = new UsersAdapter(this, R.layout.row_friend, users);
        
        View header = getLayoutInflater().inflate(R.layout.row_users_header, null);
        // Added as a footer, after all rows, so list positions 0..n-1 still match adapter indices
        // in onListItemClick. Passing false makes it unselectable, so tapping it never reaches
        // onListItemClick. It must be added before setListAdapter.
        getListView().addFooterView(header, null, false);
        
        this.setListAdapter(users_adapter);	        
	
        users_loader = new ListLoader<User>("friends", this, users_adapter, -1, true, true);
        
        Button search_contacts = (Button) header.findViewById(R.id.contact_import);
        if (search_contacts != null)
	        search_contacts.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ShowUsersActivity.this, ShowUsersContactsActivity.class);
					startActivity(intent);
				}
			});
        Button search_norlaria = (Button) header.findViewById(R.id.norlaria_import);
        if (search_norlaria != null)
			search_norlaria.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
					sm.startSearch(query, false, getComponentName(), null, false);
				}
			});
        
        Button send_email = (Button) header.findViewById(R.id.send_email);
        if (send_email != null)
	        send_email.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.invitation_email_subject));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.invitation_email_body));

					startActivity(Intent.createChooser(emailIntent, "Send mail..."));	
				}
			});

        refresh();
    }
    
    /**
     * The menu offers the search among Facebook friends. The menu key also opens the search box
     * prefilled with the current query.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu_find_users, menu);
		SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		sm.startSearch(query, false, getComponentName(), null, false);
		
    	return true;
	}

    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.search_users_on_fb) {
			startActivity(new Intent(this, ShowUsersFacebookActivity.class));
		}
		return true;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            // hardware keyboard exposed: open the search box
            SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    		sm.startSearch(query, false, getComponentName(), null, false);
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            // nothing to do when the hardware keyboard is hidden
        }
    }
    
    /**
     * setIntent keeps getIntent() pointing at the newest intent. Only ACTION_SEARCH replaces the
     * query; any other intent reloads with the old one.
     */
    protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			State.log("zaczynam search z podpowiedzia");
			query = intent.getStringExtra(SearchManager.QUERY);
		}
		refresh();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	users_loader.onActivityResult(requestCode, resultCode, data, this);
    }
    
    /**
     * Returns a fresh empty list without searching when there is no query, so the list stays empty
     * until a search arrives. A failed search is only logged, and whatever users held before is
     * returned.
     */
    public ArrayList<User> fetchItems(String loader) {
    	if (query == null || query.length() == 0)
    		return new ArrayList<User>();
    	
    	try {
	    	users = User.searchUsers(this, query);
	    	
	    	// setTitleString touches a view, so it is posted to the UI thread instead of being
	    	// called directly from wherever the loader runs fetchItems.
	    	this.runOnUiThread(new Runnable() {
				public void run() {
					setTitleString();
				}
			});
	    	
	    	State.log("ilosc userów: " + users);
    	} catch(Exception e) {
            State.log("BACKGROUND_PROC " + e.getMessage());
    	}
    	
    	return users;
    }
    
    /**
     * Works on the list object passed in, so rows reflect whatever that list holds when they are
     * drawn.
     */
    private class UsersAdapter extends ArrayAdapter<User> {
    	private ArrayList<User> items;
    	public final boolean areAllItemsEnabled() {
    		return false;
    	}
    	
    	public final boolean isEnabled(int position) {
    		return true;
    	}

    	public UsersAdapter(Context context, int textViewResourceId, ArrayList<User> items) {
    		super(context, textViewResourceId, items);
    		this.items = items;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		if (v == null) {
    			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			v = vi.inflate(R.layout.row_friend, null);
    		}
    		User item = items.get(position);
    		if (item != null) {
    			TextView name = (TextView) v.findViewById(R.id.name);
    			TextView description = (TextView) v.findViewById(R.id.description);
    			ImageView image = (ImageView) v.findViewById(R.id.image);
    			
    			ImageView flower_icon = (ImageView) v.findViewById(R.id.add_to_friends);
    			ImageView invite_icon = (ImageView) v.findViewById(R.id.invite_to_norlaria);
    			
    			// The add-to-friends icon is never shown on this screen.
    			flower_icon.setVisibility(View.GONE);
    			
    			State app = (State)ShowUsersActivity.this.getApplication();
    			String currUserId = app.getCurrentUser().getId();
    			
    			Friendship friendship = item.getFriendship();
    			// A user with no friendship gets an invitation. Confirmed, sent and received
    			// friendships each get their own text and hide the invite icon.
    			if (friendship == null && !item.getId().equals(currUserId)) {
    				description.setText("Zaproś do znajomości.");
    				invite_icon.setVisibility(View.VISIBLE);
    			} else if (friendship == null) {
    				// the signed-in user's own row
    				description.setText("");
    				invite_icon.setVisibility(View.GONE);
    			} else if(friendship.getState().equals("confirmed")) {
    				description.setText("Jesteście znajomymi.");
    				invite_icon.setVisibility(View.GONE);
    			} else if(friendship.getSenderId().equals(currUserId) && friendship.getReceiverId().equals(item.getId())) {
    				description.setText("Jeszcze nie odpowiedział na Twoje zaproszenie.");
    				invite_icon.setVisibility(View.GONE);
    			} else if(friendship.getReceiverId().equals(currUserId) && friendship.getSenderId().equals(item.getId())) {
    				description.setText("Zaprosił Cię do grona znajomych.");
    				invite_icon.setVisibility(View.GONE);
    			}
    			name.setText(item.getName());
    			Bitmap bitmap = item.getImage();
    			
				image.setImageBitmap(bitmap);
    			
    			// The cached bitmap is shown first. A download starts only for users whose image
    			// has not been fetched yet.
    			if(!item.isImgFetched()) {
    				DownloadBitmapTask task = new DownloadBitmapTask(image,ShowUsersActivity.this);
    				task.execute(item);
    			}
    		}
    		return v;
    	}
    } 
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
        State.log("friend-selected");
        super.onListItemClick(l, v, position, id);
        
        String userId = users_adapter.getItem(position).getId();
        
        Intent intent = new Intent(this, ShowUserActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }
}
