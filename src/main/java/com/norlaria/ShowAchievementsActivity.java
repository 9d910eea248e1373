/*
 * Lists the user's achievements and opens ShowAchievementActivity for the one the user taps. A
 * ListLoader calls fetchItems to get the data and fills AchievementsAdapter with it. The refresh
 * menu item and onCreate both trigger a reload through the same loader. Activity results are
 * forwarded to the loader as well.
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
import android.widget.Toast;

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.State;
import com.norlaria.model.Achievement;
import com.norlaria.model.HasImage;

import java.util.ArrayList;

public class ShowAchievementsActivity extends ListActivity  implements ListActivityType<Achievement>  {
	/**
	 * Starts as the list given to the adapter; fetchItems later points this field at the freshly
	 * fetched list, while the adapter keeps the list it was built with.
	 */
	private ArrayList<Achievement> achievements = null;
	private AchievementsAdapter achievements_adapter;
	private ListLoader<Achievement> achievements_module;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards all results to the loader and does not call super.
		achievements_module.onActivityResult(requestCode, resultCode, data, this);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
        Intent intent = new Intent(this, ShowAchievementActivity.class);

        // The row position indexes the adapter's current contents, so the id matches the row the
        // user sees.
        String streamItemId = achievements_adapter.getItem(position).getId();
        
        // ShowAchievementActivity reads this same extra key to decide what to load.
        intent.putExtra("achievementId", streamItemId);
        startActivity(intent);
		super.onListItemClick(l, v, position, id);
	}
	
	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			refresh();
			break;
		}
		return true;
	}

	
	
	public void refresh() {
		achievements_module.refresh();
	}
	
	 @Override
	public ArrayList<Achievement> fetchItems(String module_name) {
		// Stays null if the fetch throws, since the exception is only logged.
		ArrayList<Achievement> my_achievements = null;
		try {
			my_achievements = Achievement.fetchAchievements(this);
			this.achievements = my_achievements;
			// Logs the list itself, not its size.
			State.log("ilosc achievement\u00f3w: " + achievements);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e.getMessage());
		}
		return my_achievements;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!State.isNetworkAvailable(getApplicationContext())) {
			String msg = getResources().getString(
					R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
					.show();
		}
	

		setContentView(R.layout.show_achievements);

		achievements = new ArrayList<Achievement>();
		// The adapter shares this list, so the loader's updates to the adapter show up in it.
		achievements_adapter = new AchievementsAdapter(this,R.layout.row_achievement, achievements);
		setListAdapter(achievements_adapter);

		achievements_module = new ListLoader<Achievement>("achievements", this, achievements_adapter, R.id.progress_wrapper, true, true);
		
		// The first load starts as soon as the list is wired up.
		achievements_module.refresh();
	}
	
	private class AchievementsAdapter extends ArrayAdapter<Achievement> {

		/**
		 * Same list object that was passed to the ArrayAdapter constructor, so get(position)
		 * matches the adapter's own items.
		 */
		private ArrayList<Achievement> items;

		public AchievementsAdapter(Context context, int textViewResourceId, ArrayList<Achievement> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list provides one and inflates row_achievement only
			// when it does not.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_achievement, null);
			}
			final Achievement q = items.get(position);
			if (q != null) {
				TextView name = (TextView) v.findViewById(R.id.name);
				TextView place_name = (TextView) v.findViewById(R.id.place_name);
				TextView content = (TextView) v.findViewById(R.id.description);
				
				ImageView image = (ImageView) v.findViewById(R.id.image);
				name.setText(q.getName());
				// Shows the held bitmap at once, then starts a download for that row only if the
				// image has not been fetched yet.
				Bitmap bitmap = q.getImage();
				image.setImageBitmap(bitmap);
				if (!q.isImgFetched()) {
					DownloadBitmapTask t = new DownloadBitmapTask(image, ShowAchievementsActivity.this);
					t.execute(new HasImage[] { q });
				}
				
				
				place_name.setText(q.getPlaceName());
				// The description line shows the completion time formatted by
				// State.getFullTimeString.
				content.setText("uko\u0144czona " + State.getFullTimeString(q.getCreatedAt()));

			}
			return v;
		}
	}
	

}
