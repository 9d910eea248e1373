/*
 * Shows one quest and its places, loading further pages as the list scrolls. The activity creates
 * an ItemLoader and a ListLoader and supplies fetchItem, fetchItems and updateItem for them; the
 * fetch methods store their results in the quest and places fields. An EndlessAdapter wraps the
 * places adapter, advances page_number, fetches each next page into next_page on its background
 * step and then appends it through the wrapped adapter. refresh resets paging to page 1 and
 * reloads both loaders. A broadcast receiver is registered in onResume and removed in onPause, and
 * while registered it shows the application's short notification for each display_alert broadcast.
 */
package com.norlaria;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.EndlessAdapter;
import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.PlaceModule;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.Place;
import com.norlaria.model.Quest;

import java.util.ArrayList;

/**
 * Shows one quest and its places as an endlessly paged list. Picking a place opens the answer
 * screen, and tapping the header opens the quest details. Both child screens use request code ANSWER.
 */
public class ShowAnswerQuestActivity extends ListActivity implements ListActivityType<Place>, ItemActivityType<Quest>, RefreshableActivityType {
    
    private ListLoader<Place> places_loader; 
    private ItemLoader<Quest> quest_loader;
    private QuestPlacesAdapter places_adapter;
    private EndlessAdapter endless_places_adapter;
    /**
     * Starts as the list the adapter was built on, but fetchItems reassigns this field to each
     * fetched first page, so after that it no longer refers to the adapter's list.
     */
    private ArrayList<Place> places = null;
    /**
     * Written by cacheInBackground on the endless adapter's background step and read by
     * appendCachedData; a null or empty page ends paging.
     */
    private ArrayList<Place> next_page = null;
    private Quest quest ;
    private String questId; 
    /**
     * One-based number of the last page requested, shared by fetchItems and the endless adapter;
     * refresh sets it back to 1.
     */
    private int page_number = 1;
    /**
     * Non-null only while registered, so subscribeToIntents cannot register a second receiver
     * before unsubscribeToIntents runs.
     */
    private IntentReceiver intentReceiver;
    private LinearLayout linearLayout; // used for animation
       
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item does anything, yet every item is reported as handled because true
        // is always returned.
        switch (item.getItemId()) {
       
            case R.id.refresh:
            	refresh();
            break;          
        }
        return true;
    }
   
    @Override
    public void refresh() {  	
    	((State) getApplication()).registerToGPS();   	    	
    	// Resetting the page makes the next fetchItems load page 1, and keepOn(true) asks the
    	// endless wrapper to resume loading pages after an earlier empty page.
    	page_number = 1;
    	places_loader.refresh();
    	quest_loader.refresh();
    	endless_places_adapter.keepOn (true);  
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  	
    	// Both child screens use ANSWER, so RESULT_OK from either closes this screen and passes
    	// RESULT_OK on to its caller. Other result codes under ANSWER are dropped, and only other
    	// request codes reach places_loader.
    	if ( requestCode == PlaceModule.ANSWER ) {
    		if (resultCode == RESULT_OK) {    			    			
    			setResult(RESULT_OK); 
    			finish();    			
    		}	   
    	}
    	else
    	places_loader.onActivityResult(requestCode, resultCode, data, this);    		
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();  
        State.log("extrasy "+extras);
        // Defaults to "YES" without extras; a missing "transition" key yields null, which the
        // check below treats like any value other than "NO".
        String transition = "YES";
        if (extras != null) {  
        	questId = extras.getString("questId");
            transition = extras.getString("transition");
        }
        
                    
    	// jesli bez przejscia animowanego, usuwanie animacji dla obecnego activity
    	if( transition != null && transition.equals("NO") ) {
    		// Zero window animations plus overridePendingTransition(0,0) remove both this window's
    		// animation and the entering transition.
    		getWindow().setWindowAnimations(0);
    		overridePendingTransition(0,0);
    	}
    	setContentView(R.layout.show_answer_quest); // show_answer_quest.xml
        
        linearLayout = (LinearLayout) findViewById(R.id.showQuestLinearLayout);
        
        View quest_header = (View) findViewById(R.id.quest_header_ref);
        quest_header.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) { 
            	Intent intent = new Intent(ShowAnswerQuestActivity.this, ShowAnswerQuestDetailsActivity.class);  	      	
            	intent.putExtra("questId", questId);                         	
            	// The details screen finishes without setting a result, so it returns
            	// RESULT_CANCELED and this screen stays open.
            	startActivityForResult(intent, PlaceModule.ANSWER); 
            }
        });
        
        // The adapter is built on this list, and appendCachedData later adds pages to it through
        // the adapter.
        places = new ArrayList<Place>();
        this.places_adapter = new QuestPlacesAdapter(this, R.layout.row_quest_place, places);
        this.setListAdapter(this.places_adapter);
        
        places_loader = new ListLoader<Place>("places", this, places_adapter, R.id.progress_wrapper, true, true);   
        quest_loader = new ItemLoader<Quest>("quest", this, Quest.class, R.id.progress_wrapper_2, true, true);        		

        // Wraps places_adapter and passes row_pending as the layout for its loading row; the two
        // overrides below supply each further page.
        this.endless_places_adapter = new EndlessAdapter(ShowAnswerQuestActivity.this, this.places_adapter, R.layout.row_pending) {
            
            @Override
            protected boolean cacheInBackground() throws java.lang.Exception {
                // The counter advances before the fetch, so after page 1 the first scroll asks for
                // page 2. A fetch that throws still leaves the counter advanced.
                page_number++;                
                next_page = Place.fetchFromQuest(questId, ShowAnswerQuestActivity.this, page_number);
                State.log("kesz in background "+(next_page));                
                // True only for a non-empty page; a null or empty result tells the wrapper there
                // is nothing more to append.
                return ( next_page != null && next_page.size() != 0 );
            }
                      
            @Override
            protected void appendCachedData() {
                // Adding through ArrayAdapter.add rather than to the list notifies the adapter of
                // each change, so the rows appear.
                QuestPlacesAdapter list = (QuestPlacesAdapter)getWrappedAdapter();            
                for(int i=0;i< next_page.size(); i++) {              	
                	list.add(next_page.get(i));                	
                }
            }
        };   
        
        // Replaces the plain adapter set above, so the list shows the endless wrapper around it.
        setListAdapter( endless_places_adapter );      
                
        // Both loads start only after the adapters exist, because places_loader is given
        // places_adapter.
        places_loader.refresh();
        quest_loader.refresh();       
    }
    
    @Override
    public ArrayList<Place> fetchItems(String module_name) { 
        ArrayList<Place> items = null;
        try {  // tworzenie nowej listy na podstawie danych z serwera
        	 // Loads page page_number, which is 1 at creation and after refresh; on failure the
        	 // exception is logged and null returned.
        	 items = places = Place.fetchFromQuest( questId, this, page_number );
        }
        catch (Exception e) {
			State.log("BACKGROUND_PROC "+e);
		} 
        return items;
    }
    
    @Override
    public Quest fetchItem(String module_name) { // used with ItemLoader
    	Quest item = null;
    	try {
        	// Passes null as the place id, whereas the details screen passes its placeId.
        	item = quest = Quest.fetchQuestDetails(questId, null, this);
        } 
    	catch (Exception e) {
		State.log("BACKGROUND_PROC "+e);
        } 
        return item;
    } 

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {    	
        super.onListItemClick(l, v, position, id);        
        // The question comes from the quest, so nothing opens until it has loaded.
        if (quest == null) return;
       
        // Positions index places_adapter directly because no header view is added to this list;
        // the quest header is part of the layout.
        final String placeId = places_adapter.getItem(position).getId();
        final String placeName = places_adapter.getItem(position).getName();
        
        Intent intent = new Intent(this, NewAnswerActivity.class);
    	intent.putExtra("PlaceId", placeId);
    	intent.putExtra("placeName", placeName);
    	intent.putExtra("QuestId", questId);
    	intent.putExtra("Question", quest.getInstructions() );
    	startActivityForResult(intent, PlaceModule.ANSWER);        
    }
    
    @Override
    public void updateItem(Quest quest, String loader_name) {    	
    	// Stored even when null, which makes onListItemClick ignore taps until a quest arrives.
    	this.quest = quest;
        if ( quest != null ) {
        	
          	TextView name = (TextView) findViewById(R.id.name);
        	TextView description = (TextView) findViewById(R.id.description);
        	TextView question = (TextView) findViewById(R.id.question);
        	ImageView image = (ImageView) findViewById(R.id.image);
        	   	
        	name.setText( quest.getName() );
        	description.setText( quest.getDescription() );             
        	question.setText( quest.getInstructions() );
          
        	Bitmap bitmap = quest.getImage();        	        	
        	// A null bitmap leaves whatever image the view already shows.
        	if ( bitmap != null ) image.setImageBitmap( bitmap );       
        }    	
    }

    @Override
    public void onResume() {
    	// The fade runs on every resume, including returns from child screens, not only on first
    	// display.
    	Animation left_animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);    	
    	linearLayout.startAnimation(left_animation);    	    	
    	
    	super.onResume();
    	
    	// Registering here and unregistering in onPause limits alerts to the time this screen is
    	// in the foreground.
    	subscribeToIntents();
        
        State state = (State) getApplication();
        // Shows any pending notification on resume as well, since broadcasts sent while paused are
        // not received.
        state.showShortNotification(this);     
        
    }
    
    @Override
    public void onPause() {
      super.onPause();      
      unsubscribeToIntents();
    }
    
    private class IntentReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context ctx, Intent intent) {
    		if (intent.getAction().equals("com.norlaria.intent.display_alert")) {
    			
    			State state = (State) getApplication();
    	        state.showShortNotification(ShowAnswerQuestActivity.this);   			
    		}
    	}
    }
    
    private void subscribeToIntents() {
    	// FILTR INTENT-OW
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norlaria.intent.display_alert");
		// /FILTR INTENT-OW
		
		State.log(intentReceiver+"");
		
		if (null == intentReceiver) {
			intentReceiver = new IntentReceiver();
			this.registerReceiver(intentReceiver, intentFilter); 
			State.log("++ BroadCastReceiver "+this.getClass().getName());
		}
    }
    
    private void unsubscribeToIntents() {
        if (intentReceiver!=null) {
          	State.log("-- BroadCastReceiver "+this.getClass().getName());
          	this.unregisterReceiver(intentReceiver);        	
        }
        // Cleared even when nothing was registered, so the next resume registers a fresh receiver.
        intentReceiver = null;
    }
    
    /**
     * Keeps its own reference to the backing list and binds each place into a row_quest_place
     * view.
     */
    private class QuestPlacesAdapter extends ArrayAdapter<Place> {        
        
        private ArrayList<Place> items;
        
        public QuestPlacesAdapter(Context context, int textViewResourceId, ArrayList<Place> items) {
                super(context, textViewResourceId, items);
                this.items = items;             
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Reuses a recycled row when one is given and inflates a new one otherwise.
                if (v == null) {
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.row_quest_place, null);
                }
                Place q = items.get(position);
                if (q != null) {               	
                	
                	TextView name = (TextView) v.findViewById(R.id.name);
                	TextView address = (TextView) v.findViewById(R.id.address);
                	ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress_indicator);
                	TextView distance = (TextView) v.findViewById(R.id.distance);
                	ImageView image = (ImageView) v.findViewById(R.id.image);
                	
                	name.setText( q.getName() );
                	address.setText( q.getAddress() );              	                	
                	// The per-row progress indicator stays hidden; loading progress is shown by
                	// the endless wrapper's pending row.
                	progress.setVisibility(View.GONE);              	
                	
                	Bitmap bitmap = q.getImage();  
                	// Sets the bitmap even when it is null, which clears an image left over from a
                	// recycled row.
                	image.setImageBitmap(bitmap);
                	
                	// A download task is started on each bind while the place's image is not yet
                	// fetched, and it receives this row's ImageView.
                	if ( !q.isImgFetched() ) { 
                    	DownloadBitmapTask t = new DownloadBitmapTask( image, ShowAnswerQuestActivity.this );
                    	t.execute(q);    
                    }
                	
                	distance.setText( q.getDistanceString(ShowAnswerQuestActivity.this) );
                }
                return v;
        }
    }


}
