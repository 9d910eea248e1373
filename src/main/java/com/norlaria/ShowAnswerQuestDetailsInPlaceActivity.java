/*
 * Shows one quest at a place as a list header with the quest's name, description, images, points
 * and question, followed by a ranking of users. Two loaders are built in onCreate with this
 * activity as their host. The activity supplies the ranking through fetchItems
 * (Quest.fetchRanking) and the details through fetchItem (Quest.fetchQuestDetails), and updateItem
 * writes the quest into the header views. The header button opens NewAnswerActivity for a result,
 * and a successful answer closes this screen with RESULT_OK. The refresh menu item reloads both
 * parts, and a display_alert receiver is registered only between onResume and onPause.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.PlaceModule;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.Quest;
import com.norlaria.model.User;

import java.util.ArrayList;

public class ShowAnswerQuestDetailsInPlaceActivity extends ListActivity implements ListActivityType<User>, ItemActivityType<Quest>, RefreshableActivityType{
	
	/**
	 * Intent extra keys the caller must use; onCreate reads the quest id, place id and place name
	 * under them.
	 */
	public static final String QUEST_ID = "questId";
	public static final String PLACE_ID = "placeId";
	public static final String PLACE_NAME = "placeName";
	/**
	 * These stay empty strings when the intent has no extras; a bundle that lacks a key gives null
	 * instead.
	 */
	private String questId = "";
	private String placeId = "";
	private String placeName = "";

	//maszynka proForma do listy użytkowników
	private QuestUsersAdapter users_adapter;
	private ListLoader<User> users_loader;
	//maszynka proForma do pobierania singla quest
	private ItemLoader<Quest> quest_loader;
	
	private IntentReceiver intentReceiver;
	
	private ArrayList<User> users = null;
	/**
	 * Set by both fetchItem and updateItem; the new-answer button does nothing while it is null.
	 */
	private Quest quest;
	
	//NAVIGACJA
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	/**
	 * Only the refresh item does anything, but every selection returns true, so the menu event
	 * always counts as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case R.id.refresh:
				refresh();
			break;
		}
		return true;
	}
	
	public void refresh(){
		users_loader.refresh();
		quest_loader.refresh();
	}
	
	//POWRÓT Z MODALOWEGO DIALOGU NA PLACE
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		//powrót z okna dodawania nowej odpowiedzi
		if(requestCode == PlaceModule.ANSWER){
			// Request code ANSWER is the new-answer screen started from the header button. Only
			// RESULT_OK closes this screen and passes RESULT_OK on; other result codes keep it
			// open.
			if(resultCode==RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}else{
			//do ładowania list
			users_loader.onActivityResult(requestCode, resultCode, data, this);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no extras, the three ids keep their empty defaults and both fetches run with them.
		Bundle extras = getIntent().getExtras();
		State.log("extrasy " + extras);
		if(extras != null){
			questId = extras.getString(QUEST_ID);
			placeId = extras.getString(PLACE_ID);
			placeName = extras.getString(PLACE_NAME);
		}
		setContentView(R.layout.show_answer_quest_details);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.showQuestDetailsLinearLayout);
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);
		linearLayout.startAnimation(animation);
		//inicjalizuj nagłówek listy
		LayoutInflater inflater = getLayoutInflater();
		// The header is inflated without a parent and becomes list row 0, which shifts every user
		// position by one in onListItemClick.
		View header = inflater.inflate(R.layout.row_answer_quest_users_in_place_header, null);
		
		// nagłówek 
		View quest_header = header.findViewById(R.id.quest_header_ref);
		// zapuszcza dodawanie nowej odpowiedzi
		ImageButton new_answer = (ImageButton) header.findViewById(R.id.button_new_answer);
		// callback pod new_answer
		new_answer.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The question comes from the quest, so nothing opens until it has loaded.
				if (quest == null) return;
				// The extra keys sent here ("PlaceId", "QuestId", "placeName", "Question") are the
				// names NewAnswerActivity receives, and they differ in case from this activity's
				// own keys.
				Intent intent = new Intent(ShowAnswerQuestDetailsInPlaceActivity.this, NewAnswerActivity.class);
				//przekaż place_id
				intent.putExtra("PlaceId", placeId);
				//przekaż quest_id
				intent.putExtra("QuestId", questId);
				//przekaż nazwę miejsca
				intent.putExtra("placeName", placeName);
				//przekaż pytanie questu
				intent.putExtra("Question", quest.getInstructions());
				// Request code ANSWER must match the check in onActivityResult.
				ShowAnswerQuestDetailsInPlaceActivity.this.startActivityForResult(intent, PlaceModule.ANSWER);
			}
		});
		
		
		//callback pod header wracającz z ekranu
		quest_header.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Tapping the quest header just closes the screen without setting a result.
				finish();
			}
		});
		
		//Inicjalizuj listę
		ListView lv = getListView();
		// The header is added before the list adapter is set, which older ListView releases
		// require.
		lv.addHeaderView(header);
		//Inicjalizuj array 
		users = new ArrayList<User>();
		//paczka adapterów dla poszczególnych zdarzeń
		users_adapter = new QuestUsersAdapter(this, R.layout.row_quest_user, users);
		//wpłuń dane do listy
		setListAdapter(users_adapter);
		
		//inicjalizuj Lister
		users_loader = new ListLoader<User>("users", this, users_adapter, R.id.progress_wrapper, true, true);
		// Both loaders get the same flags but separate progress view ids, progress_wrapper for the
		// ranking and progress_wrapper_2 for the quest.
		quest_loader = new ItemLoader<Quest>("quest", this, Quest.class, R.id.progress_wrapper_2, true, true);
		//przypisz adapter
		setListAdapter(users_adapter);
		
		//pobierz dane
		users_loader.refresh();
		quest_loader.refresh();
	}
	
	/**
	 * Ranking source for the users loader. Any exception from Quest.fetchRanking is logged and
	 * null is returned, while a success is also stored in the users field. module_name is not
	 * used.
	 */
	public ArrayList<User> fetchItems(String module_name){
		ArrayList<User> users = null;
		try{
			users = Quest.fetchRanking(questId, placeId, ShowAnswerQuestDetailsInPlaceActivity.this);
			this.users = users;
		}catch(Exception e){
			State.log("BACKGROUND_PROC " + e);
		}
		return users;
	}
	
	/**
	 * Same pattern for the quest: fetch with the current questId and placeId, log and return null
	 * on exception, and keep the result in quest so the header button can read its instructions.
	 */
	public Quest fetchItem(String module_name){
		Quest quest = null;
		try{
			quest = Quest.fetchQuestDetails(questId, placeId, ShowAnswerQuestDetailsInPlaceActivity.this);
			this.quest = quest;
		}catch(Exception e){
			State.log("BACKGROUND_PROC " + e);
		}
		return quest;
	}
	
	/**
	 * Row adapter; items is the same list the superclass was constructed with.
	 */
	private class QuestUsersAdapter extends ArrayAdapter<User>{
		private ArrayList<User> items;
		
		public QuestUsersAdapter(Context context, int textViewResourceId, ArrayList<User> items){
			super(context, textViewResourceId, items);
			this.items = items;
		}
	
		public View getView(int position, View convertView, ViewGroup parent){
			// Reuses the recycled row the ListView passes in and inflates row_quest_user only when
			// there is none.
			View v = convertView;
			if(v==null){
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_quest_user, null);
			}
			User q = items.get(position);
			if(q != null){
				TextView name = (TextView) v.findViewById(R.id.name);
				TextView position_view = (TextView) v.findViewById(R.id.position);
				TextView points = (TextView) v.findViewById(R.id.points);
				

				name.setText(String.valueOf(q.getName()));
				// Rank is the adapter position plus one, so the user at index 2 shows "3.".
				position_view.setText(String.valueOf(position+1) + ".");
				// Negative points mean unknown: 12 gives "12 pkt.", 0 gives "0 pkt.", and -1 gives
				// "? pkt.".
				if(q.getPoints() >= 0) points.setText(String.valueOf(q.getPoints()) + " pkt." );
				else points.setText("? pkt.");
			}
			return v;
		}
	}
	
	/**
	 * Na kliknięcie wyświetl profil usera
	 */
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		
		//wyświetl profil wybranego użytkownika (pozycja 0 to nagłówek)
		Intent intent = new Intent(ShowAnswerQuestDetailsInPlaceActivity.this, ShowUserActivity.class);
		// Position 0 is the header and opens nothing. A tap on position 3 reads adapter item 2 and
		// passes that user's id to ShowUserActivity.
		if(position>=1){
			User selected_user = users_adapter.getItem(position-1);
			intent.putExtra("userId", selected_user.getId());
			startActivity(intent);
		}
	}

	/**
	 * Writes the loaded quest into the header views and keeps it in quest. A null quest is still
	 * stored but leaves the header untouched.
	 */
	public void updateItem(Quest n, String name) {
		quest = n;
		//przejdź tylko wtedy, gdy quest jest prawdziwy
		if(quest!=null){
			TextView quest_name = (TextView) findViewById(R.id.name);
			TextView quest_description = (TextView) findViewById(R.id.description);
			ImageView image = (ImageView) findViewById(R.id.image);
			ImageView image_badge = (ImageView) findViewById(R.id.image_badge);
			TextView points = (TextView) findViewById(R.id.points_count);
			TextView instructions = (TextView) findViewById(R.id.question);
			View points_wrapper = (View) findViewById(R.id.points_badge_wrapper);
			
			//przypisz wartosci
			//nazwa
			quest_name.setText(quest.getName());
			//description
			quest_description.setText(quest.getDescription());
			//zdjęcie questu
			
			Bitmap quest_img = quest.getImage();
			if(quest_img!=null){
				image.setImageBitmap(quest_img);
			}
			//jesli badge jest nullem, to ukryj
			if(quest.getBadge() == null){
				image_badge.setVisibility(ImageView.GONE);
			}else{
				image_badge.setImageBitmap(quest.getBadge());
			}
			//jesli punktów nie ma lub puste, ukryj cała ramkę
			if(quest.getPoints()==null || quest.getPoints().length()==0){
				// Points are text here: null or "" hides the whole points frame, while "15" is
				// written and makes the frame visible again.
				points_wrapper.setVisibility(ImageView.GONE);
			}else{
				points.setText(quest.getPoints());
				points_wrapper.setVisibility(ImageView.VISIBLE);
			}
			
			String instr = quest.getInstructions();
			// An empty or null question leaves the question view's existing text in place.
			if(instr != null && instr.length() > 0){
				instructions.setText(String.valueOf(quest.getInstructions()));
			}
		}
	}
	
	
	//Broadcast Receiver
	public void onResume(){
		super.onResume();
		State app = (State) getApplication();
		// Shows the short notification on each resume, in addition to the ones triggered by
		// broadcasts.
		app.showShortNotification(this);
		subscribeToIntents();
	}
	
	public void onPause(){
		super.onPause();
		unsubscribeToIntents();
	}
	
	private void subscribeToIntents(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norlaria.intent.display_alert");

		State.log(String.valueOf(intentReceiver));
		
		// The null check stops a repeated resume from registering a second receiver;
		// unsubscribeToIntents clears the field so the next resume registers a fresh one.
		if(intentReceiver == null){
			intentReceiver = new IntentReceiver();
			registerReceiver(intentReceiver, intentFilter);
			State.log("++ BroadCastReceiver " + getClass().getName());
		}
	}
	
	private void unsubscribeToIntents(){
		if(intentReceiver!=null){
			State.log("-- BroadCastReceiver " + getClass().getName());
			unregisterReceiver(intentReceiver);
		}
		intentReceiver=null;
	}
	
	private class IntentReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// Only the display_alert action is in the filter, so this is the only branch reached.
			if(action.equals("com.norlaria.intent.display_alert")){
				State app = (State) getApplication();
				app.showShortNotification(ShowAnswerQuestDetailsInPlaceActivity.this);
			}
		}
	}
}
