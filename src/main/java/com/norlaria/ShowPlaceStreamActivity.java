/*
 * Shows a paged list of stream items for one place, chosen by the placeId extra, above a header
 * describing that place. onCreate wraps an ArrayAdapter in an EndlessAdapter, which fetches page 2
 * onward as the list is scrolled. It also starts two loaders built with this activity: one for the
 * stream, whose first page comes from fetchItems, and one for the header, which uses fetchItem and
 * updateItem. page_number and the streamUsers map are shared by the first-page fetch, the
 * background page fetch and row drawing. refresh puts paging back to page 1 and re-runs both
 * loaders.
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
import com.norlaria.model.HasImage;
import com.norlaria.model.Place;
import com.norlaria.model.StreamItem;
import com.norlaria.model.User;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowPlaceStreamActivity extends ListActivity implements PlaceActivityType, ListActivityType<StreamItem>, RefreshableActivityType, ItemActivityType<Place>, AvatarList {
	Place place;
    /**
     * Stays -1 until setPlaceStamp is called; this class only stores and returns it.
     */
    private int placeTimeStamp = -1;
    
    String place_id;
    /**
     * Passed to every StreamItem.fetchFromPlace call and to getUserSmarty when a row is drawn, so
     * one map serves all pages.
     */
    private HashMap<String,User> streamUsers;
	private PlaceStreamItemsAdapter stream_adapter;
	private ArrayList<StreamItem> streamItems=null;
	private EndlessAdapter endless_adapter;
	/**
	 * fetchItems fetches this page, and cacheInBackground increments it before fetching, so the
	 * first scroll fetch asks for page 2.
	 */
	private int page_number=1;
	/**
	 * Carries the page fetched in cacheInBackground over to appendCachedData.
	 */
	private ArrayList<StreamItem> next_page=null;
	private ItemLoader<Place> place_loader;
	private ListLoader<StreamItem> stream_loader;

    @Override
    public void refresh() {
    	((State)getApplication()).registerToGPS();
    	// Must be back at 1 before the loaders run, because fetchItems reads it.
    	page_number=1;
        stream_loader.refresh();
    	place_loader.refresh();
    	endless_adapter.keepOn(true);
     }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
		return true;		
	} 
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) 
	    {
	    case R.id.refresh:
	      refresh();
	      break;
	    }
		// Every selection is reported as handled, not only refresh.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SHOW_STREAM_ITEM is the request code used when opening a stream item
		if(requestCode == ShowStreamItemActivity.SHOW_STREAM_ITEM && resultCode == ShowStreamItemActivity.RESULT_ITEM_DELETED){
			// A deletion makes the loaded pages stale, so everything reloads and the result is not
			// passed on to either handler.
			refresh();
			return;
		}
		// The stream loader sees the result first; PlaceModule handles it only when the loader
		// returns false.
		if(!stream_loader.onActivityResult(requestCode, resultCode, data, this))
			PlaceModule.onActivityResult(requestCode, resultCode, data, this);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        State app = (State)getApplication();
        Bundle extras = getIntent().getExtras();
        // With no extras, place_id stays null and is passed as such to every fetch.
        if (extras != null) {
        	place_id = extras.getString("placeId");
        } 
        setContentView(R.layout.show_place_stream);
        
        streamItems = new ArrayList<StreamItem>();
		stream_adapter = new PlaceStreamItemsAdapter(this,R.layout.row_place_stream_item,streamItems);
		streamUsers=new HashMap<String,User>();
		this.setListAdapter(stream_adapter);		
		// The two loaders get separate progress view ids, so the stream and header spinners are
		// shown independently.
		stream_loader=new ListLoader<StreamItem>("place_stream", this, stream_adapter,R.id.progress_wrapper,true,true);
		place_loader=new ItemLoader<Place>("place_details", this, Place.class, R.id.progress_wrapper_2, true,true);
        endless_adapter=new EndlessAdapter(this, stream_adapter, R.layout.row_pending){
			// With page_number at 1 this asks for page 2; it returns true only when the fetched
			// page is non-null and holds at least one item.
			protected boolean cacheInBackground() throws Exception {
                page_number++;
        		next_page = StreamItem.fetchFromPlace(place_id, streamUsers, ShowPlaceStreamActivity.this, false, page_number);
                State.log("kesz in background "+next_page);
                return (next_page!=null && next_page.size()!=0);
			}
			// Appends each fetched item, in order, after the rows already shown; it reads
			// next_page, which must be non-null here.
			protected void appendCachedData() {
                PlaceStreamItemsAdapter a = (PlaceStreamItemsAdapter)getWrappedAdapter();
                for(int i=0;i<next_page.size();i++)
                	a.add(next_page.get(i));
			}
        };        		
        // Replaces the plain adapter set above; the loader still holds stream_adapter itself.
        setListAdapter(this.endless_adapter);
        stream_loader.refresh();
        // When synchronizePlaceHeader returns true, only the header spinner is hidden; when false,
        // the place loader fetches the details.
        if(!PlaceModule.synchronizePlaceHeader(this,app))
        	place_loader.refresh();
        else
        	place_loader.hideSpinner();
    }
    
    /**
     * Draws each stream item into a row_place_stream_item row, reusing convertView when one is
     * given.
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
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_place_stream_item, null);
                }
                StreamItem streamItem = items.get(position);
                // For a null item the view comes back as inflated or recycled, with no fields set.
                if (streamItem != null) {
                	TextView user_name = (TextView) v.findViewById(R.id.user_name);
                    TextView time = (TextView) v.findViewById(R.id.time);
                    TextView content = (TextView) v.findViewById(R.id.content);
                    ImageView image = (ImageView) v.findViewById(R.id.image);
                    User u= streamItem.getUserSmarty(streamUsers);
                    TextView comment_count = (TextView) v.findViewById(R.id.comment_count);
                    ImageView comment_icon = (ImageView) v.findViewById(R.id.comment_icon);
                    int comments_count=streamItem.getCommentsCount();
                    // At zero comments both views are GONE and take no space; 3 comments show as
                    // "(3)".
                    if(comments_count>0){
                    	comment_count.setText("("+streamItem.getCommentsCount()+")");
                    	comment_count.setVisibility(TextView.VISIBLE);
                    	comment_icon.setVisibility(ImageView.VISIBLE);
                    }else{
                    	comment_count.setVisibility(TextView.GONE);
                    	comment_icon.setVisibility(ImageView.GONE);
                    }
                    // The photo icon uses INVISIBLE, so it keeps its space whether or not the item
                    // has an image URL.
                    if(streamItem.getImageUrl().length()>0)
                    	((ImageView)v.findViewById(R.id.photo_icon)).setVisibility(ImageView.VISIBLE);
                    else
                    	((ImageView)v.findViewById(R.id.photo_icon)).setVisibility(ImageView.INVISIBLE);
                    // When getUserSmarty returns null, the name and avatar views are left as they
                    // are.
                    if(u!=null){
                        user_name.setText(streamItem.getUser().getName());
                    	Bitmap bitmap = u.getImage();
                        image.setImageBitmap(bitmap);
                        // The current bitmap is shown at once, and a download starts only while
                        // isImgFetched is false; this activity is also passed as the AvatarList.
                        if(!u.isImgFetched()){
                          	 DownloadBitmapTask t = new DownloadBitmapTask(image, 
                          			 ShowPlaceStreamActivity.this, ShowPlaceStreamActivity.this);
                          	 t.execute(new HasImage[]{u});
                        }
                    }
                    time.setText(State.getTimeString(streamItem.getCreatedAt()));
                    content.setText(streamItem.getContent());
                }
                return v;
        }
    }
    
    /**
     * Fetches the page in page_number, which is 1 after onCreate or refresh, and stores it in
     * streamItems; any exception is logged and null is returned.
     */
    public ArrayList<StreamItem> fetchItems(String module_name){
    	ArrayList<StreamItem> res = null;
    	try{
    		streamItems = StreamItem.fetchFromPlace(place_id, streamUsers, this, false, page_number);
    		res = streamItems;
        }catch (Exception e){
                State.log("BACKGROUND_PROC "+e);
        }
    	return res;
    }

	@Override
	public Place fetchItem(String module_name) {
		// Passes the loader's module name and the intent's place id to PlaceModule.
		return PlaceModule.fetchPlaceInfo(module_name, this.place_id, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		 State app = (State)getApplication(); 
		 // The header is re-synced on every resume, not only on the first start.
		 if(!PlaceModule.synchronizePlaceHeader(this, app))
			 place_loader.refresh();
		 // The stream reloads only when the application asks for it, and the flag is cleared so
		 // the reload happens once.
		 if(app.needRefresh()){
			 stream_loader.refresh();
			 app.setRefreshNext(false);
		 }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, com.norlaria.ShowStreamItemActivity.class);
		// Reads from stream_adapter, not the endless wrapper, using position as an index into the
		// stream items.
		StreamItem s=stream_adapter.getItem(position);
		String streamItemId=s.getId();
		// comments open the item they belong to
		if(s.getType().equals("Activity::CreateCommentActivity")){
			streamItemId=s.getParentItemId();
		}			
		intent.putExtra("streamItemId", streamItemId);
		// Started for a result, so a deletion on the item screen comes back to onActivityResult
		// and triggers refresh.
		startActivityForResult(intent, ShowStreamItemActivity.SHOW_STREAM_ITEM);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void updateItem(Place itm, String module_name) {
		PlaceModule.updatePlaceView(itm, this);
	}

	@Override
	public Place getPlace() {
		return place;
	}

	@Override
	public void setPlace(Place p) {
		place = p;
	}

	@Override
	public int getPlaceStamp() {
		return placeTimeStamp;
	}
	
	@Override
	public void setPlaceStamp(int stamp) {
		placeTimeStamp = stamp;
	}

	@Override
	public String getPlaceId() {
		return place_id;
	}

	public void redrawList(){
		// Redraws the rows from the adapter's current contents without fetching anything.
		stream_adapter.notifyDataSetChanged();
        State.log("ODRYSOWUJE LIST\ufffd");
	}
	
	
}
