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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.State;
import com.norlaria.model.FacebookRelation;
import com.norlaria.model.FacebookUser;
import com.norlaria.model.FbFriendsWrapper;

import java.util.ArrayList;

public class ShowUsersFacebookActivity extends ListActivity implements ListActivityType<FacebookUser>, Facebook.DialogListener {

	private ListLoader<FacebookUser> users_loader;
	private ArrayList<FacebookUser> users = null;
	private UsersAdapter users_adapter;
	private String[] fb_uids;

	private String query = "";
	
	/**
	 * Loading starts with Facebook authorization instead of calling the loader directly. The list
	 * is filled in onComplete once authorization succeeds. Each call also re-registers for GPS
	 * updates.
	 */
	public void refresh() {
		State app = (State) getApplication();
		Facebook facebook = app.getFacebook();
		facebook.authorize(this, new String[] {""}, 0, this);
		
		((State) getApplication()).registerToGPS();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_users_facebook);
        
        query = getIntent().getStringExtra("query");
        
        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        sm.startSearch(query, false, getComponentName(), null, false);
		
        users = new ArrayList<FacebookUser>();
        users_adapter = new UsersAdapter(this, R.layout.row_friend, users);
        setListAdapter(users_adapter);	        
	
        users_loader = new ListLoader<FacebookUser>("friends", this, users_adapter, R.id.progress_wrapper, true, true);

        refresh();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
		SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		sm.startSearch(query, false, getComponentName(), null, false);
		
    	return false;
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
     * The authorization activity reports back here. authorizeCallback must receive its result for
     * onComplete, onError or onCancel to be called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	users_loader.onActivityResult(requestCode, resultCode, data, this);
    	super.onActivityResult(requestCode, resultCode, data);
		State app = (State) getApplication();
		Facebook facebook = app.getFacebook();
		facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    /**
     * On any failure retVal stays null. The error is shown and logged, and the null is still
     * passed to setupRelations and returned. The search query plays no part in this request.
     */
    public ArrayList<FacebookUser> fetchItems(String loader) {
    	ArrayList<FacebookUser> retVal = null;
    	Facebook facebook = ((State)this.getApplication()).getFacebook();
    	
    	Bundle parameters = new Bundle();
    	// The token obtained during authorization. The friend list request is sent with it.
    	parameters.putString("access_token", facebook.getAccessToken());
    	
	    try{

			String result_string = facebook.request("me/friends", parameters, "GET");
			
			Gson gson = new Gson();
			FbFriendsWrapper wrapper = gson.fromJson(result_string, FbFriendsWrapper.class);
			retVal = wrapper.getUsersArray();
			
			
	     }catch(Exception e){
	    	State.alert_l("b\u0142\u0105d " + e.toString(), getApplicationContext());
	    	State.log(e.toString());
	     }
	     
	     FacebookUser.setupRelations(retVal, this);
	     
	     return retVal;
    }
    private class UsersAdapter extends ArrayAdapter<FacebookUser> {
    	private ArrayList<FacebookUser> items;

    	public UsersAdapter(Context context, int textViewResourceId, ArrayList<FacebookUser> items) {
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
    		FacebookUser item = items.get(position);
    		if (item != null) {
    			TextView description = (TextView) v.findViewById(R.id.description);
    			TextView name = (TextView) v.findViewById(R.id.name);
    			ImageView image = (ImageView) v.findViewById(R.id.image);
    			
    			ImageView add_icon = (ImageView) v.findViewById(R.id.add_to_friends);
    			ImageView invite_icon = (ImageView) v.findViewById(R.id.invite_to_norlaria);
    			
    			// This is the same entry as item, read again through the adapter.
    			FacebookUser user = ShowUsersFacebookActivity.this.users_adapter.getItem(position);
    			FacebookRelation relation = user.relation;
    			// No relation shows the add icon, a confirmed friendship shows neither icon, and
    			// any other relation shows the invite icon.
    			if (relation == null) {
    				invite_icon.setVisibility(View.GONE);
    				add_icon.setVisibility(View.VISIBLE);
    			} else if(relation.friendship != null && relation.friendship.getState().equals("confirmed")) {
    				add_icon.setVisibility(View.GONE);
    				invite_icon.setVisibility(View.GONE);
    			} else {
    				invite_icon.setVisibility(View.VISIBLE);
    				add_icon.setVisibility(View.GONE);
    			}
    			name.setText(item.getName());
    			description.setText(item.getDescription());
    			Bitmap bitmap = item.getImage();
    			
				image.setImageBitmap(bitmap);
    			
    			if(!item.isImgFetched()) {
    				DownloadBitmapTask task = new DownloadBitmapTask(image, ShowUsersFacebookActivity.this);
    				task.execute(item);
    			}
    		}
    		return v;
    	}
    } 
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
        State.log("friend-selected");
        
        
        FacebookUser user = users_adapter.getItem(position);
    	FacebookRelation relation = user.relation;
    	// Without a relation, the row opens a Facebook send dialog in a web view, addressed by
    	// this user's id. With a relation, it opens the profile for relation.id.
    	if(relation == null) {
	        Intent intent = new Intent(this, ShowWebViewActivity.class);
	        intent.putExtra("contentUrl", "http://facebook.com/dialog/send?app_id=YOUR_FACEBOOK_APP_ID&name=Norlaria - graj i zdobywaj nagrody&link=http://app-site.example&redirect_uri=http://app-site.example&picture=http://app-site.example/images/home_board_active.png&to=" + user.getId() + "&description=Zapraszam Ci\u0119 do serwisu Norlaria, zarejestruj si\u0119 prosz\u0119 i dodaj mnie do znajomych.");
	        intent.putExtra("contentTitle", "Zapro\u015b znajomego do Loktera");
	        startActivity(intent);
    	} else {
	    	Intent intent = new Intent(this, ShowUserActivity.class);
	        intent.putExtra("userId", relation.id);
	        startActivity(intent);
    	}
        super.onListItemClick(l, v, position, id);
    }
    
	
	
	public void onComplete(Bundle values) {
		users_loader.refresh();
	}

	
	public void onFacebookError(FacebookError e) {
		State.log("Error: " + e.getMessage());
    	// Both error callbacks only log the message and end the screen with RESULT_OK.
    	this.setResult(RESULT_OK);
		this.finish();
	}

	
	public void onError(DialogError e) {
		State.log("Error: " + e.getMessage());
    	this.setResult(RESULT_OK);
		this.finish();
	}

	
	/**
	 * Cancelling only shows a notice. The screen stays open with whatever the list already holds.
	 */
	public void onCancel() {
		State.alert("Anulowano", this);
	}
}
