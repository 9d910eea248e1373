/*
 * Lists the achievements of the user named by the userId extra, one row per achievement with its
 * name, place, finish time and an image fetched in the background. onCreate requires a non-empty
 * userId and closes otherwise. It then binds an AchievementsAdapter to an empty list and starts a
 * ListLoader, which this class serves through fetchItems. The options-menu refresh and every
 * activity result both go back through that loader.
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

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.State;
import com.norlaria.model.Achievement;

import java.util.ArrayList;

public class ShowUserAchievementsActivity extends ListActivity implements
		ListActivityType<Achievement> {
	private AchievementsAdapter achievements_adapter;
	private ArrayList<Achievement> achievements = null;
	private ListLoader<Achievement> achievements_module;
	private String userId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		State.log("extrasy " + extras);
		if (extras != null) {
			userId = extras.getString("userId");
		}
		// Missing extras and an empty id both end here; the return keeps the rest of onCreate from
		// running on a finishing activity.
		if (userId == null || userId.length() == 0) {
			finish();
			return;
		}

		setContentView(R.layout.show_user_achievements);

		// CREATE OUR ADAPTER /////////////////////////////////////
		achievements = new ArrayList<Achievement>();

		this.achievements_adapter = new AchievementsAdapter(this,
				R.layout.row_achievement, achievements);

		// The adapter starts empty, so no rows show until the loader fills it.
		setListAdapter(this.achievements_adapter);

		this.achievements_module = new ListLoader<Achievement>(
				"achievements", this, achievements_adapter,
				R.id.progress_wrapper, true, true);
		achievements_module.refresh();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request and result code is handed to the loader.
		this.achievements_module.onActivityResult(requestCode, resultCode, data,
				this);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping a row only shows an informational alert.
		State.alert("Szczegóły są dostępne tylko dla zdobywcy odznaki.",
				this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			refresh();
			break;
		default:
			break;
		}
		// Returns true for every item, refresh or not.
		return true;
	}

	public void refresh() {
		((State) getApplication()).registerToGPS();
		this.achievements_module.refresh();
	}

	private class AchievementsAdapter extends ArrayAdapter<Achievement> {

		private ArrayList<Achievement> items;

		public AchievementsAdapter(Context context, int textViewResourceId,
				ArrayList<Achievement> objects) {
			super(context, textViewResourceId, objects);
			// Keeps the list handed to the base ArrayAdapter, so items.get(position) reads the
			// rows the adapter shows.
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_achievement, null);
			}

			Achievement q = items.get(position);
			if (q != null) {
				TextView name = (TextView) v.findViewById(R.id.name);
				TextView place_name = (TextView) v
						.findViewById(R.id.place_name);
				TextView content = (TextView) v
						.findViewById(R.id.description);
				ImageView image = (ImageView) v.findViewById(R.id.image);

				name.setText(q.getName());

				Bitmap bitmap = q.getImage();
				image.setImageBitmap(bitmap);

				// A download task for this row's ImageView starts only while the achievement's
				// image has not been fetched.
				if (!q.isImgFetched()) {
					DownloadBitmapTask t = new DownloadBitmapTask(image,
							ShowUserAchievementsActivity.this);
					t.execute(q);
				}
				place_name.setText(q.getPlaceName());
				content.setText("ukończona "
						+ State.getFullTimeString(q.getCreatedAt()));
			}
			return v;
		}

	}

	@Override
	public ArrayList<Achievement> fetchItems(String second_argument) {
		ArrayList<Achievement> items = null;
		try {
			items = Achievement.fetchUserAchievements(userId,
					ShowUserAchievementsActivity.this);
			achievements = items;
			State.log("ilosc achievementów: " + achievements);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e.getMessage());
		}
		return items;
	}

}
