/*
 * Lists places one page at a time, opens a place's tabbed screen when a row is tapped, and offers
 * refresh and new-place actions from the menu. onCreate shows a toast when there is no network,
 * then wraps a PlacesAdapter in an EndlessAdapter that loads page 2 onward while the list is
 * scrolled. It also starts a ListLoader built with this activity, whose fetchItems supplies page
 * page_number. refresh resets that counter to 1, and the background fetch increments it before
 * each further page.
 */
package com.norlaria;

import android.app.ListActivity;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.EndlessAdapter;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.State;
import com.norlaria.model.HasImage;
import com.norlaria.model.Place;

import java.util.ArrayList;

public class ShowPlacesActivity extends ListActivity implements ListActivityType<Place>{
	/**
	 * Request code for NewPlaceActivity; its result reaches places_loader through
	 * onActivityResult.
	 */
	public final static int NEW_PLACE=135119221;
	
    private ListLoader<Place> places_loader;
    private ArrayList<Place> next_page=null;
	private PlacesAdapter places_adapter;
	private EndlessAdapter endless_adapter;
	private int page_number=1;
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, including NEW_PLACE, goes to the loader, and its return value is ignored.
		places_loader.onActivityResult(requestCode, resultCode, data, this);
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu_show_places, menu);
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
	    // This is the last case, so the missing break causes no fall-through; a case added below
	    // it would need one.
	    case R.id.new_place:
          Intent intent1 = new Intent(this, com.norlaria.NewPlaceActivity.class);
          this.startActivityForResult(intent1, NEW_PLACE);          
	    }
		// Every selection is reported as handled.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// When State.confirmExit returns true the key is consumed here; otherwise the default key
		// handling runs.
		if(State.confirmExit(keyCode, event, this))
			return true;
		else 
			return super.onKeyDown(keyCode, event);
	}

    public void refresh(){
    	((State)getApplication()).registerToGPS();
        // Reset before the loader runs, because fetchItems reads it.
        page_number=1;
    	places_loader.refresh();
        endless_adapter.keepOn(true);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a warning: the layout and first load go ahead even with no network.
        if(!State.isNetworkAvailable(getApplicationContext())){
			String msg = getResources().getString(R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
        setContentView(R.layout.show_places);
        ArrayList<Place> places = new ArrayList<Place>();
        places_adapter = new PlacesAdapter(this, R.layout.row_place, places);
        endless_adapter=new EndlessAdapter(this, places_adapter, R.layout.row_pending){
			// From page 1 this fetches page 2; it returns true only for a non-null page with at
			// least one place.
			protected boolean cacheInBackground() throws Exception {
                page_number++;
            	next_page=Place.fetchPlaces(ShowPlacesActivity.this, page_number);
                State.log("kesz in background "+next_page);
                return (next_page!=null && next_page.size()!=0);
			}
			// Appends each fetched place in order after the rows already listed.
			protected void appendCachedData() {
                PlacesAdapter a = (PlacesAdapter)getWrappedAdapter();
                for(int i=0;i<next_page.size();i++)
                	a.add(next_page.get(i));
			}
        };
        // The endless wrapper is what the list shows, while places_loader below is given the inner
        // places_adapter.
        setListAdapter(this.endless_adapter);
        places_loader=new ListLoader<Place>("places", this, places_adapter, R.id.progress_wrapper, true, true);
        places_loader.refresh();
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		// With no network the tap only shows the toast and opens nothing.
		if(!State.isNetworkAvailable(getApplicationContext())){
			String msg = getResources().getString(R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			super.onListItemClick(l, v, position, id);
			return;
		}
        Intent intent = new Intent(this, com.norlaria.TabsPlaceActivity.class);
        // Position indexes places_adapter directly; the placeId key matches the extra that
        // ShowPlaceStreamActivity reads.
        String place_id = places_adapter.getItem(position).getId();
        double place_lat=places_adapter.getItem(position).getLat();
        double place_lng=places_adapter.getItem(position).getLng();
        String place_name=places_adapter.getItem(position).getName();
        intent.putExtra("placeId", place_id);
        intent.putExtra("placeLatitude", place_lat);
        intent.putExtra("placeLongitude", place_lng);
        intent.putExtra("placeName", place_name);
        startActivity(intent);		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Draws each place into a row_place row with its name, address, image and distance, reusing
	 * convertView when one is given.
	 */
	private class PlacesAdapter extends ArrayAdapter<Place> {

        private ArrayList<Place> items;

        public PlacesAdapter(Context context, int textViewResourceId, ArrayList<Place> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_place, null);
                }
                Place place = items.get(position);
                if (place != null) {
                    TextView name = (TextView) v.findViewById(R.id.name);
                    TextView address = (TextView) v.findViewById(R.id.address);
                    ImageView image = (ImageView) v.findViewById(R.id.image);
                    TextView distance = (TextView) v.findViewById(R.id.distance);
                    address.setText(place.getAddress());
                    name.setText(place.getName());
                    Bitmap bitmap = place.getImage();
                    image.setImageBitmap(bitmap);
                    // The current bitmap is shown first, and a download starts only while
                    // isImgFetched is false.
                    if(!place.isImgFetched()){
                       	 DownloadBitmapTask t = new DownloadBitmapTask(image, ShowPlacesActivity.this);
                       	 t.execute(new HasImage[]{place});
                    }
                    distance.setText(place.getDistanceString(ShowPlacesActivity.this));
                }
                return v;
        }
    }

	@Override
	public ArrayList<Place> fetchItems(String module_name) {
		ArrayList<Place> res = null;
		try{
			// Fetches the page in page_number, 1 after onCreate or refresh; an exception is logged
			// and null is returned.
			res = Place.fetchPlaces(this, page_number);
        }catch (Exception e){
                State.log("BACKGROUND_PROC "+e);
        }
		return res;
	}

	public void redrawList(){
		// Redraws the rows from the adapter's current contents without fetching anything.
		places_adapter.notifyDataSetChanged();
        State.log("ODRYSOWUJE LIST\ufffd");
	}
}
