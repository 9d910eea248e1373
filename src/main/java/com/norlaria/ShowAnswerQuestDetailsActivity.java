/*
 * Shows one quest's details for a quest id and place id, followed by a ranking of users, in a list
 * with a header. An ItemLoader and a ListLoader call back into fetchItem, fetchItems and
 * updateItem, which store the quest and the ranking and fill the header. Tapping the quest header
 * closes the screen, and tapping a ranked user opens that user's screen, with list positions
 * shifted by one for the header view. A broadcast receiver registered in onResume and removed in
 * onPause shows the application's short notification for display_alert broadcasts.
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
import android.widget.TextView;

import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.Quest;
import com.norlaria.model.User;

import java.util.ArrayList;

public class ShowAnswerQuestDetailsActivity extends ListActivity implements ListActivityType<User>, ItemActivityType<Quest>, RefreshableActivityType {
	
	private ListLoader<User> users_loader; 
    private ItemLoader<Quest> quest_loader;
    private IntentReceiver intentReceiver;
    private QuestUsersAdapter users_adapter;	       
    private ArrayList<User> users = null;    
    private Quest quest ;
    /**
     * The empty defaults apply only without extras; a missing key in the extras yields null, so
     * when opened from the quest screen, which sends only questId, placeId becomes null.
     */
    private String questId = "";
    private String placeId = "";   
    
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
        return true;
    }
        
    @Override
    public void refresh() {    	
    	users_loader.refresh();
    	quest_loader.refresh();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every result is forwarded to users_loader; results are never passed on to this screen's
    	// caller.
    	users_loader.onActivityResult(requestCode, resultCode, data, this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();  
        State.log("extrasy "+extras);
        if (extras != null) {  
        	questId = extras.getString("questId");
            placeId = extras.getString("placeId");
        } 
                        
        setContentView(R.layout.show_answer_quest_details);
        
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.showQuestDetailsLinearLayout);
        // The slide animation runs once in onCreate, unlike the quest screen's fade on every
        // resume.
        Animation left_animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);    	
    	linearLayout.startAnimation(left_animation);
        
        // The header is inflated apart from the layout and added to the list, so it scrolls with
        // the rows and occupies list position 0.
        View header = getLayoutInflater().inflate(R.layout.row_answer_quest_users_header, null);
        View quest_header = header.findViewById(R.id.quest_header_ref);
        View select_place_link = header.findViewById(R.id.select_place_to_answer);
        // INVISIBLE hides the select-place link but keeps its space in the header.
        select_place_link.setVisibility( View.INVISIBLE );
        quest_header.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) { 
            	// Finishing without setResult returns RESULT_CANCELED, so a caller such as
            	// ShowAnswerQuestActivity stays open.
            	ShowAnswerQuestDetailsActivity.this.finish();
            }
        });       
        
        ListView listView = getListView();       
        // The header is added before any adapter is set, which older platform versions require for
        // addHeaderView.
        listView.addHeaderView(header);
        
        users = new ArrayList<User>();
        
        users_adapter = new QuestUsersAdapter(this, R.layout.row_quest_user, users);
        setListAdapter(users_adapter);
       
        users_loader = new ListLoader<User>("users", this, users_adapter, R.id.progress_wrapper, true, true);   
        quest_loader = new ItemLoader<Quest>("quest", this, Quest.class, R.id.progress_wrapper_2, true, true);      
        
        setListAdapter(users_adapter);   
                                    
        users_loader.refresh();
        quest_loader.refresh();
    }
  
    @Override
    public ArrayList<User> fetchItems(String module_name) { 
        ArrayList<User> items = null;
        try {  // tworzenie nowej listy na podstawie danych z serwera
        	 	// Fetches the ranking for questId and placeId, which may be null; errors are
        	 	// logged and null is returned.
        	 	items = users = Quest.fetchRanking(questId, placeId, this);        	
        }
        catch (Exception e) {
			State.log("BACKGROUND_PROC "+e);
		} 
        return items;
    }
    
    @Override
    public Quest fetchItem(String module_name) { 
    	Quest item = null;
    	try {
        	item = quest = Quest.fetchQuestDetails(questId, placeId, this);
        } 
    	catch (Exception e) {
		State.log("BACKGROUND_PROC "+e);
        } 
        return item;
    }
 
    // position 0 is the header view, so adapter items start at position 1
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) { 
    	
        super.onListItemClick(l, v, position, id);
        // For example, tapping list position 3 opens the user at adapter index 2.
        int position_in_adapter_array = position - 1;
        Intent intent = new Intent(this, ShowUserActivity.class);
        
        // Position 0 is the header, which opens nothing.
        if ( position >= 1 ) {
        
        	intent.putExtra("userId", users_adapter.getItem(position_in_adapter_array).getId());
        	startActivity(intent);
        }
    }
    
    @Override
    public void updateItem(Quest quest_obj, String loader_name) {
        // Stored even when null, in which case the header views keep their previous contents.
        this.quest = quest_obj;

        if ( quest != null ) {        	
          	
        	TextView name = (TextView) findViewById(R.id.name);      	
        	TextView description = (TextView) findViewById(R.id.description);        	
        	ImageView image = (ImageView) findViewById(R.id.image);
        	ImageView image_badge = (ImageView) findViewById(R.id.image_badge);
        	TextView points = (TextView) findViewById(R.id.points_count);
        	TextView instructions = (TextView) findViewById(R.id.question);          	
        	View points_wrapper = (View) findViewById(R.id.points_badge_wrapper);
        	
        	name.setText( quest.getName() );
        	description.setText( quest.getDescription() ); 
        	
        	Bitmap bitmap = quest.getImage();        	        	
        	if ( bitmap != null ) image.setImageBitmap( bitmap );  
        	           
        	// Without a badge bitmap the badge view is removed from the layout, and it is shown
        	// again when a later quest has one.
        	if ( quest.getBadge() == null ) image_badge.setVisibility( View.GONE );
        	else {
        		image_badge.setVisibility( View.VISIBLE );
        		image_badge.setImageBitmap( quest.getBadge() );
        	}
        	
        	// The points wrapper is hidden for null or empty points, so an empty value never shows
        	// an empty badge.
        	if ( quest.getPoints() == null || quest.getPoints().length() == 0 ) {
        		
        		points_wrapper.setVisibility( View.GONE );
        	}
        	else {        		
           		points.setText( quest.getPoints() );
        		points_wrapper.setVisibility( View.VISIBLE );
        	}
        	
        	String instr = quest.getInstructions(); 
        	// Null or empty instructions leave the question view's current text unchanged.
        	if ( instr != null && instr.length() > 0 )
            	instructions.setText( quest.getInstructions() );     
                
        }    	
    }
    
    @Override
    public void onResume() {
    	  	
    	super.onResume();    	
        
        State state = (State) getApplication();
        // Shows any pending notification on resume, before the receiver is registered.
        state.showShortNotification(this);
        
        subscribeToIntents();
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
    	        state.showShortNotification(ShowAnswerQuestDetailsActivity.this);   			
    		}
    	}
    }
    
    private void subscribeToIntents() {
    	// FILTR INTENT-OW
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norlaria.intent.display_alert");
		// /FILTR INTENT-OW
		
		State.log(intentReceiver+"");
		
		// The guard prevents a second registration while a receiver is already active.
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
	        // Cleared even when nothing was registered, so the next resume registers a fresh
	        // receiver.
	        intentReceiver = null;
	}

	private class QuestUsersAdapter extends ArrayAdapter<User> {        
        
        private ArrayList<User> items;
        
        public QuestUsersAdapter(Context context, int textViewResourceId, ArrayList<User> items) {
                super(context, textViewResourceId, items);
                this.items = items;             
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.row_quest_user, null);
                }
                
                // The row's rank comes from its position, so the order of the fetched list is
                // taken as the ranking.
                User q = items.get(position);
                
                if (q != null) {                  
                	                	
                	TextView name = (TextView) v.findViewById(R.id.name);   
                	TextView position_view = (TextView) v.findViewById(R.id.position);  
                	TextView points = (TextView) v.findViewById(R.id.points); 
                	                	                 	           
                	// Converts the zero-based position to a one-based rank, so the first row shows
                	// "1.".
                	position_view.setText( (position+1) + ".");
                	
                	name.setText(q.getName() + "");                	
                	
                	// Negative points show a question mark, so -1 gives "? pkt." while 0 gives "0
                	// pkt.".
                	if ( q.getPoints() >= 0 ) points.setText(q.getPoints()+" pkt.");
                	else points.setText("? pkt.");                 	                		
                }
                return v;
        }
    }
}
