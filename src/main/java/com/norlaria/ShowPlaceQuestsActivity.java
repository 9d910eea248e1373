/*
 * Shows the quests of one place under the same place header, and opens a quest's detail screen
 * when a row is tapped while the network is up. The place id comes from the "placeId" intent
 * extra; quests_loader is built over quests_adapter with this activity as its list source, and
 * fetchItems returns the quests for that place. The header comes from PlaceModule, either through
 * synchronizePlaceHeader or through place_loader with fetchItem and updateItem. Both lists reload
 * when refresh is called from the menu or after an answer quest returns RESULT_OK, and the quest
 * list also reloads on resume when the application asks for it.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.PlaceActivityType;
import com.norlaria.global.PlaceModule;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.Place;
import com.norlaria.model.Quest;

import java.util.ArrayList;

public class ShowPlaceQuestsActivity extends ListActivity implements PlaceActivityType, ListActivityType<Quest>, RefreshableActivityType, ItemActivityType<Place> {
	String placeId;
	Place place;
	private ArrayList<Quest> quests =null;
	private PlaceQuestsAdapter quests_adapter;
	private ListLoader<Quest> quests_loader;
	private ItemLoader<Place> place_loader;
	/**
	 * Starts at -1 and is only read and written through getPlaceStamp and setPlaceStamp.
	 */
	private int placeTimeStamp=-1;
	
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
	 * Reloads quests and place details together and registers the application for GPS updates.
	 */
	public void refresh() {
	        quests_loader.refresh();
	        place_loader.refresh();
	        ((State) getApplication()).registerToGPS();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code ANSWER comes from the answer-quest screen started in onListItemClick, and only
        // RESULT_OK reloads. Other codes go to place_loader first, then to PlaceModule.
        if (requestCode == PlaceModule.ANSWER) {
            if (resultCode == RESULT_OK) {
                refresh();
            }
        } else {
	        if (!place_loader.onActivityResult(requestCode, resultCode, data, this)) {
	          PlaceModule.onActivityResult(requestCode, resultCode, data, this);
	        }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        placeId = extras.getString("placeId");
	    }
	    setContentView(R.layout.show_place_quests);
	    // This list backs quests_adapter, so the adapter starts empty.
	    quests = new ArrayList<Quest>();
	    quests_adapter = new PlaceQuestsAdapter(this, R.layout.row_place_quest, quests);
	    setListAdapter(quests_adapter);
	    quests_loader = new ListLoader<Quest>("place_quests",this,quests_adapter,R.id.progress_wrapper, true, true);
	    place_loader=new ItemLoader<Place>("place_details",this,Place.class,R.id.progress_wrapper_2, true,true);
	    // The quest load starts before the header check, whichever way that check goes.
	    quests_loader.refresh();
        State app=(State) getApplication();
	    // When synchronizePlaceHeader returns false, the details are loaded through place_loader;
	    // otherwise only its spinner is hidden.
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
        // The flag lives in the application object and is cleared after the reload, so later
        // resumes skip it until it is set again.
        if (app.needRefresh()) {
        	quests_loader.refresh();
        	app.setRefreshNext(false);
        }	
	}
	
	
	private class PlaceQuestsAdapter extends ArrayAdapter<Quest> {

		private ArrayList<Quest> items;

		public PlaceQuestsAdapter(Context context, int textViewResourceId, ArrayList<Quest> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_place_quest, null);
			}
			// items is the list passed to ArrayAdapter, so position indexes the same rows the
			// adapter reports.
			Quest q = items.get(position);
			if (q != null) {
				TextView name = (TextView) v.findViewById(R.id.name);
				TextView description = (TextView) v.findViewById(R.id.description);
				TextView company = (TextView) v.findViewById(R.id.company);
				ImageView image = (ImageView) v.findViewById(R.id.image);
				ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress_indicator);

				// The maximum is set before the progress; for example 5 total and 2 completed
				// steps fills two fifths of the bar.
				progress.setMax(q.getTotalSteps());
				progress.setProgress(q.getCompletedSteps());

				name.setText(q.getName());
				description.setText(q.getDescription());

				// Whatever bitmap the quest already holds is shown at once, and a download starts
				// only if it has not been fetched yet.
				Bitmap bitmap = q.getImage();
				image.setImageBitmap(bitmap);
				if (!q.isImgFetched()) {
					DownloadBitmapTask t = new DownloadBitmapTask(image,ShowPlaceQuestsActivity.this);
					t.execute(q);
				}

				company.setText(q.getCompany());
				// An empty company name hides the field; any other name is shown, since a recycled
				// row may have hidden it.
				if (q.getCompany().length() == 0) {
					company.setText("Fake text");
					company.setVisibility(View.GONE);
				} else {
					company.setVisibility(View.VISIBLE);
				}
			}
			return v;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		// Without a network only a short toast is shown and no screen opens.
		if (State.isNetworkAvailable(getApplicationContext())) {
			State.log("quest-selected");
			super.onListItemClick(l, v, position, id);
			// The row is read by position from the adapter, which holds the list on screen;
			// fetchItems may already be replacing quests with a newer one.
			Quest quest = quests_adapter.getItem(position);
			String questId = quest.getId();

			// Answer quests open with a result, under request code ANSWER, so that finishing one
			// reloads this list. Other quest types open without a result. Until the place has
			// loaded, the place name is passed as null.
			if (quest.getQuestType().equals("Quest::AnswerQuest")) {
				Intent intent = new Intent(this,ShowAnswerQuestDetailsInPlaceActivity.class);
				intent.putExtra("placeId", placeId);
		        intent.putExtra("questId", questId);	
		        intent.putExtra("placeName", place == null ? null : place.getName());		        
		        startActivityForResult(intent, PlaceModule.ANSWER);
			} else {
				Intent intent = new Intent(this, ShowAnswerQuestDetailsActivity.class);
				intent.putExtra("questId", questId);
				intent.putExtra("placeId", placeId);
				startActivity(intent);
			}
		} else {
			String msg = getResources().getString(R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void updateItem(Place item, String module_name) {
		PlaceModule.updatePlaceView(item,this);		
	}	
	
	public Place fetchItem(String module_name) {
		return PlaceModule.fetchPlaceInfo(module_name, placeId, this);		
	}

	@Override
	public Place getPlace() {
		return place;
	}
	
	@Override
	public void setPlace(Place p) {
		place=p;
		
	}

	@Override
	public int getPlaceStamp() {
		return placeTimeStamp;
	}
	
	@Override
	public void setPlaceStamp(int stamp) {
		placeTimeStamp=stamp;
	}
	
	@Override
	public String getPlaceId() {
		return placeId;
	}
		
	private  ArrayList<Quest> quests2 =null;
	/**
	 * Returns the quests for placeId and also stores them in quests; on an exception the message
	 * is logged and quests2 is set to null, so null is returned rather than an earlier result.
	 */
	public ArrayList<Quest> fetchItems(String module_name) {
	try {
		quests2=Quest.fetchFromPlace(placeId, this);
		quests=quests2;
		State.log("ilosc quest\ufffdw: "+quests);
	} catch (Exception e) {
	    	State.log("BACKGROUND_PROC "+e.getMessage());
	    	quests2=null;
	}
	return quests2;
	}
	
}
