/*
 * Shows the posts of one place as a list that loads further pages while scrolling, under a header
 * with the place's details. The place id comes from the "placeId" intent extra. In onCreate,
 * stream_adapter holds the rows and is wrapped in an EndlessAdapter, and stream_loader, given this
 * activity as its list source, starts the first load; fetchItems fetches the page held in
 * page_number. From then on the wrapper fetches page 2 onward in cacheInBackground and adds them
 * in appendCachedData. The header comes from PlaceModule, either through synchronizePlaceHeader or
 * through place_loader with fetchItem and updateItem. Users named by posts are collected in
 * streamUsers, which both fetch calls pass along and getView uses to find each post's author.
 */
package com.norlaria;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaria.global.AvatarList;
import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.EndlessAdapter;
import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.PlaceActivityType;
import com.norlaria.global.PlaceModule;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.Place;
import com.norlaria.model.StreamItem;
import com.norlaria.model.User;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowPlacePostsActivity extends ListActivity implements PlaceActivityType, ListActivityType<StreamItem>, RefreshableActivityType, ItemActivityType<Place>, AvatarList {
    /**
     * Stays null when the activity starts without extras.
     */
    String place_id;
    Place place;
    private HashMap<String, User> streamUsers;
    private ArrayList<StreamItem> streamItems =null;
    private ListLoader<StreamItem> stream_loader;
    private ItemLoader<Place> place_loader;
    private PlaceStreamItemsAdapter stream_adapter;
	/**
	 * Starts at 0 and is only read and written through getPlaceStamp and setPlaceStamp.
	 */
	private int placeTimeStamp;
	private EndlessAdapter endless_adapter;
	/**
	 * Last page requested: page 1 is the first load, each scroll load adds one before fetching,
	 * and refresh sets it back to 1; after two scroll loads it is 3.
	 */
	private int page_number=1;
	/**
	 * Carries a fetched page from cacheInBackground to appendCachedData.
	 */
	private ArrayList<StreamItem> next_page =null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            place_id = extras.getString("placeId");
        }
        setContentView(R.layout.show_place_posts);
        State app=(State) getApplication();
        streamItems = new ArrayList<StreamItem>();
        stream_adapter = new PlaceStreamItemsAdapter(this, R.layout.row_place_post, streamItems);
        streamUsers = new HashMap<String, User>();
        // The endless wrapper set below replaces this adapter on the list, while stream_adapter
        // still holds the rows that the loaders, redrawList and onListItemClick use.
        setListAdapter(stream_adapter);
        stream_loader = new ListLoader<StreamItem>("place_stream",this,stream_adapter,R.id.progress_wrapper, true, true);
        place_loader=new ItemLoader<Place>("place_details",this,Place.class,R.id.progress_wrapper_2, true,true);

        endless_adapter=new EndlessAdapter(this,stream_adapter, R.layout.row_pending) {           
            @Override
            protected boolean cacheInBackground() throws Exception {
                // Incremented before the fetch, so the first scroll load asks for page 2, since
                // page 1 came from stream_loader.
                page_number++;
                next_page=StreamItem.fetchFromPlace(place_id,streamUsers, ShowPlacePostsActivity.this,true, page_number);
                State.log("kesz in background "+String.valueOf(next_page));
                // True only when the fetched page holds at least one post; a null or empty page
                // gives false.
                return(next_page!=null && next_page.size()!=0);
            }            
            @Override
           protected void appendCachedData() {
			// The wrapped adapter is stream_adapter, so each post in next_page is added after the
			// rows already shown.
			PlaceStreamItemsAdapter a = (PlaceStreamItemsAdapter) getWrappedAdapter();
               for (int i=0; i<next_page.size(); i++) {            	   
                   a.add(next_page.get(i));
               }
           }
        };
        setListAdapter(endless_adapter);
        stream_loader.refresh();       
        // When synchronizePlaceHeader returns false, the details are loaded through place_loader;
        // otherwise only place_loader's spinner is hidden.
        if (!PlaceModule.synchronizePlaceHeader(this,app)) {
        	place_loader.refresh();
        }
        else {
        	place_loader.hideSpinner();
        }
    }
    
	@Override
    protected void onResume() {
        super.onResume();
        State app=(State) getApplication();
        if (!PlaceModule.synchronizePlaceHeader(this,app)) {
        	place_loader.refresh();
        }
        // The flag lives in the application object and is cleared after the reload, so the next
        // resume reloads only if it is set again.
        if (app.needRefresh()) {
        	stream_loader.refresh();
        	app.setRefreshNext(false);
        }        
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A post deleted on the detail screen reloads everything; any other result is offered to
    	// place_loader first, and to PlaceModule only when place_loader returns false.
    	if (requestCode == ShowStreamItemActivity.SHOW_STREAM_ITEM && resultCode == ShowStreamItemActivity.RESULT_ITEM_DELETED) {
    		refresh();
        } else {
	        if (!place_loader.onActivityResult(requestCode, resultCode, data, this)) {
	          PlaceModule.onActivityResult(requestCode, resultCode, data, this);
	        }
        }        
    }	

    public void refresh() {
        // Reset before the reload so that fetchItems asks for page 1 again, and keepOn(true) turns
        // the wrapper's loading back on for later pages.
        page_number=1;
        stream_loader.refresh();
        place_loader.refresh();
        endless_adapter.keepOn(true);
        ((State) getApplication()).registerToGPS();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            refresh();
            break;
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }

    /**
     * Draws rows from row_place_post; items is the same list passed to ArrayAdapter, so posts
     * added through add appear here by position.
     */
    private class PlaceStreamItemsAdapter extends ArrayAdapter<StreamItem> {

        private ArrayList<StreamItem> items;
        public PlaceStreamItemsAdapter(Context context, int textViewResourceId, ArrayList<StreamItem> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused as it is, so every field below is set again on each
                // call.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_place_post, null);
                }
                StreamItem q = items.get(position);
                if (q != null) {
                        TextView user_name = (TextView) v.findViewById(R.id.user_name);
                        TextView time = (TextView) v.findViewById(R.id.time);
                        TextView content = (TextView) v.findViewById(R.id.content);                        
                        ImageView image = (ImageView) v.findViewById(R.id.image);

                        TextView comment_count = (TextView) v.findViewById(R.id.comment_count);
                        ImageView comment_icon = (ImageView) v.findViewById(R.id.comment_icon);


                        int comments_count = q.getCommentsCount();

                        // Counts above zero show the count in brackets with the icon, for example
                        // 3 gives "(3)"; zero hides both.
                        if (comments_count > 0) {
                                comment_count.setText("(" + q.getCommentsCount() + ")");
                                comment_count.setVisibility(View.VISIBLE);
                                comment_icon.setVisibility(View.VISIBLE);
                        } else {
                                comment_count.setVisibility(View.GONE);
                                comment_icon.setVisibility(View.GONE);
                        }

                        // INVISIBLE keeps the photo icon's space in the row, unlike GONE used for
                        // the comment count.
                        if (q.getImageUrl().length() > 0) {
                                ImageView photocount = (ImageView) v.findViewById(R.id.photo_icon);
                                photocount.setVisibility(View.VISIBLE);
                        } else {
                                ImageView photocount = (ImageView) v.findViewById(R.id.photo_icon);
                                photocount.setVisibility(View.INVISIBLE);
                        }

                        // The author is looked up with streamUsers, but the shown name is read
                        // from q.getUser().
                        User u=q.getUserSmarty(streamUsers);

                        if (u!=null) {
                                user_name.setText(q.getUser().getName());
                                Bitmap bitmap = u.getImage();
                                image.setImageBitmap(bitmap);
                                // Whatever bitmap u already holds is shown at once, and a download
                                // starts only if u has not fetched its image yet.
                                if (!u.isImgFetched()) {
                                        DownloadBitmapTask t = new DownloadBitmapTask(image,ShowPlacePostsActivity.this, ShowPlacePostsActivity.this);
                                        t.execute(u);
                                }
                        } else {
                                // Cleared because a recycled row may still show another post's
                                // author.
                                user_name.setText("");
                                image.setImageBitmap(null);
                        }
                        time.setText(State.getTimeString(q.getCreatedAt()));
                        content.setText(q.getContent());
                }
                return v;
        }
    }

     @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent=new Intent(this,ShowStreamItemActivity.class);
        // The post's id travels as "streamItemId", and the SHOW_STREAM_ITEM request code lets
        // onActivityResult see a deletion.
        String streamItemId=stream_adapter.getItem(position).getId();
        intent.putExtra("streamItemId",streamItemId);
        startActivityForResult(intent, ShowStreamItemActivity.SHOW_STREAM_ITEM);
        super.onListItemClick(l, v, position, id);
    }

	public void updateItem(Place item, String module_name) {
		PlaceModule.updatePlaceView(item,this);		
	}	
	
	public Place fetchItem(String module_name) {			
			return PlaceModule.fetchPlaceInfo(module_name, place_id, this);		
	}
	
	/**
	 * Fetches the page in page_number; any exception is logged and null is returned, otherwise the
	 * fetched list is also kept in streamItems.
	 */
	public ArrayList<StreamItem> fetchItems(String module_name) {
		ArrayList<StreamItem> items = null;
		try {
			items=StreamItem.fetchFromPlace(place_id,streamUsers, this,true, page_number);
			streamItems=items;
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e);
		}
		return items;
	}

	public Place getPlace() { return place;	}

	public void setPlace(Place p) { place=p; }

	public int getPlaceStamp() { return placeTimeStamp;	}

	public void setPlaceStamp(int stamp) { placeTimeStamp=stamp; }

	public String getPlaceId() { return place_id; }

	/**
	 * Only redraws rows already held by stream_adapter; nothing is fetched.
	 */
	public void redrawList() {
		stream_adapter.notifyDataSetChanged();
		State.log("ODRYSOWUJE LIST\ufffd");
	}
}
