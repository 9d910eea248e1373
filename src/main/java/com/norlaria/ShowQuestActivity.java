/*
 * Shows one quest, identified by the questId extra, as a header and a paged list of the quest's
 * places. quest_loader fetches the quest through fetchItem and hands it to updateItem. An
 * answer-type quest is forwarded to ShowAnswerQuestActivity, and this screen then closes. Any
 * other quest fills the header, and on the first such update it starts the places load that
 * onCreate deliberately leaves out. places_loader fills places_adapter, while
 * endless_places_adapter fetches and appends later pages in the same way as the stream screen.
 * Tapping the header opens the answer-quest details, and tapping a place opens its tabbed view.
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
import com.norlaria.model.HasImage;
import com.norlaria.model.Place;
import com.norlaria.model.Quest;

import java.util.ArrayList;

public class ShowQuestActivity extends ListActivity implements
		ListActivityType<Place>, ItemActivityType<Quest>,
		RefreshableActivityType {

	private ArrayList<Place> places = null;
	private ArrayList<Place> next_page = null;

	private QuestPlacesAdapter places_adapter;
	private ListLoader<Place> places_loader;
	private EndlessAdapter endless_places_adapter;

	private ItemLoader<Quest> quest_loader;
	private Quest quest;
	/**
	 * Stays null when the intent has no extras, and is then passed as null to every fetch and to
	 * the activities started from here.
	 */
	private String questId;

	private int page_number = 1;
	private LinearLayout linearLayout;
	/**
	 * True until updateItem first receives a non-answer quest; it makes that update trigger the
	 * initial places load exactly once.
	 */
	private boolean firstRun = true;

	private IntentReceiver intentReceiver;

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

    /**
     * Reloads both the header and the places from page 1; because firstRun is already false by
     * then, updateItem does not reload the places a second time.
     */
    @Override
    public void refresh() {
        ((State) this.getApplication()).registerToGPS();
        page_number = 1;
        places_loader.refresh();
        quest_loader.refresh();
        endless_places_adapter.keepOn(true);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every result, whatever its request code, is handed to the places loader.
		places_loader.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		State.log("extrasy " + extras);
		if (extras != null) {
			questId = extras.getString("questId");
		}

		setContentView(R.layout.show_quest);

		linearLayout = (LinearLayout) findViewById(R.id.showQuestLinearLayout);

		View quest_header = (View) findViewById(R.id.quest_header);
		quest_header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShowQuestActivity.this,
						ShowAnswerQuestDetailsActivity.class);
				intent.putExtra("questId", questId);
				startActivity(intent);
			}
		});

		places = new ArrayList<Place>();
		places_adapter = new QuestPlacesAdapter(this, R.layout.row_quest_place,
				places);
		// Set only briefly; the endless wrapper replaces it as the list adapter further down.
		setListAdapter(places_adapter);
		places_loader = new ListLoader<Place>("places", this, places_adapter,
				R.id.progress_wrapper, true, true);

		// The quest header has its own progress area, separate from the places list.
		quest_loader = new ItemLoader<Quest>("quest", this, Quest.class,
				R.id.progress_wrapper_2, true, true);

		endless_places_adapter = new EndlessAdapter(this, places_adapter,
				R.layout.row_pending) {

			@Override
			protected boolean cacheInBackground() throws Exception {
				page_number += 1;
				next_page = Place.fetchFromQuest(questId,
						ShowQuestActivity.this, page_number);
				State.log("kesz in background " + String.valueOf(next_page));
				return next_page != null && next_page.size() != 0;
			}

			@Override
			protected void appendCachedData() {
				QuestPlacesAdapter adapter = (QuestPlacesAdapter) getWrappedAdapter();
				for (int i = 0; i < next_page.size(); i++)
					adapter.add(next_page.get(i));
			}
		};

		// From here the list shows the wrapper, while both loaders keep working on the inner
		// places_adapter.
		setListAdapter(endless_places_adapter);

		// Only the quest is requested here, because an answer quest leaves this screen before any
		// places are needed.
		quest_loader.refresh();
	}

	@Override
	public ArrayList<Place> fetchItems(String module_name) {
		ArrayList<Place> items = null;
		try {
			// On an exception the error is logged and null is returned; otherwise the fetched page
			// is also stored in places.
			items = places = Place.fetchFromQuest(questId, this, page_number);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e);
		}
		return items;
	}

	@Override
	public Quest fetchItem(String module_name) {
		Quest item = null;
		try {
			// The quest is stored as well as returned; the second argument is passed as null.
			item = quest = Quest.fetchQuestDetails(questId, null, this);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e);
		}
		return item;
	}

	private class QuestPlacesAdapter extends ArrayAdapter<Place> {

		private ArrayList<Place> items;

		public QuestPlacesAdapter(Context context, int textViewResourceId,
				ArrayList<Place> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_quest_place, null);
			}
			Place place = items.get(position);
			if (place != null) {
				TextView name = (TextView) v.findViewById(R.id.name);
				TextView address = (TextView) v.findViewById(R.id.address);
				ProgressBar progress = (ProgressBar) v
						.findViewById(R.id.progress_indicator);
				TextView distance = (TextView) v.findViewById(R.id.distance);
				ImageView image = (ImageView) v.findViewById(R.id.image);

				// A recycled row has its text and image overwritten, so no data from the previous
				// place remains.
				name.setText(place.getName());
				address.setText(place.getAddress());
				progress.setVisibility(View.GONE);
				Bitmap bitmap = place.getImage();
				image.setImageBitmap(bitmap);

				// Starts a download only while the place's image is unfetched; until then the
				// bitmap set above is shown.
				if (!place.isImgFetched()) {
					DownloadBitmapTask t = new DownloadBitmapTask(image,
							ShowQuestActivity.this);
					t.execute(new HasImage[] { place });
				}

				// The distance text is built by the place itself, using this activity as context.
				distance.setText(place
						.getDistanceString(ShowQuestActivity.this));
			}
			return v;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// All four values are read from the same position, so the place screen receives one
		// consistent place.
		String placeId = places_adapter.getItem(position).getId();
		double lat = places_adapter.getItem(position).getLat();
		double lon = places_adapter.getItem(position).getLng();
		String name = places_adapter.getItem(position).getName();
		Intent intent = new Intent(this, TabsPlaceActivity.class);
		intent.putExtra("placeId", placeId);
		intent.putExtra("placeLatitude", lat);
		intent.putExtra("placeLongitude", lon);
		intent.putExtra("placeName", name);
		startActivity(intent);

	}

	@Override
	public void updateItem(Quest quest, String loader_name) {
		this.quest = quest;
		if (quest != null) {
			// An answer quest is shown by its own activity; the "NO" transition extra and the
			// no-animation flag make the switch appear seamless, and finish removes this screen
			// from the back stack.
			if (quest.getQuestType().equals("Quest::AnswerQuest")) {
				Intent intent = new Intent(ShowQuestActivity.this,
						ShowAnswerQuestActivity.class);
				intent.putExtra("questId", questId);
				intent.putExtra("transition", "NO");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // remove
																	// animation
																	// from
																	// showQuestActivity
																	// transition
				startActivityForResult(intent, PlaceModule.ANSWER);
				finish();
			} else {
				// Places are deferred until now so that they load only for quests that stay on
				// this screen.
				if (firstRun) {
					// the pending row may have moved the page on already
					page_number = 1;
					places_loader.refresh();
					firstRun = false;
				}
				TextView name = (TextView) findViewById(R.id.name);
				TextView description = (TextView) findViewById(R.id.description);
				ImageView image = (ImageView) findViewById(R.id.image);
				ProgressBar progress = (ProgressBar) findViewById(R.id.quest_progress_indicator);
				name.setText(quest.getName());
				description.setText(quest.getDescription());
				Bitmap bitmap = quest.getImage();
				// When the quest has no bitmap, the image view keeps whatever it showed before.
				if (bitmap != null)
					image.setImageBitmap(bitmap);
				int totalSteps = quest.getTotalSteps();
				int completedSteps = quest.getCompletedSteps();
				// For example, 2 of 5 completed steps gives a bar maximum of 5 with progress at 2;
				// a negative value in either count hides the bar.
				if (completedSteps >= 0 && totalSteps >= 0) {
					progress.setMax(totalSteps);
					progress.setProgress(completedSteps);
				} else
					progress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		// The fade runs on every resume, including the first, and starts before super.onResume.
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade);
		linearLayout.startAnimation(animation);

		super.onResume();

		subscribeToIntents();

		State app = ((State) getApplication());
		app.showShortNotification(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		unsubscribeToIntents();
	}

	// Broadcast receiver

	private void subscribeToIntents() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norlaria.intent.display_alert");

		State.log(String.valueOf(intentReceiver));
		// The null check stops a repeated resume from registering a second receiver.
		if (intentReceiver == null) {
			intentReceiver = new IntentReceiver();
			this.registerReceiver(intentReceiver, intentFilter);
			State.log("++ BroadCastReceiver " + getClass().getName());
		}
	}

	private void unsubscribeToIntents() {
		if (intentReceiver != null) {
			State.log("-- BroadCastReceiver " + getClass().getName());
			this.unregisterReceiver(intentReceiver);
		}
		// Cleared whether or not a receiver existed, so the next subscribe always starts fresh.
		intentReceiver = null;
	}

	private class IntentReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Only the display_alert broadcast triggers the notification; other actions are
			// ignored.
			if (intent.getAction().equals("com.norlaria.intent.display_alert")) {
				State app = ((State) getApplication());
				app.showShortNotification(ShowQuestActivity.this);
			}
		}
	}
}
