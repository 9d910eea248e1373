/*
 * Shows one user's activity stream as a paged list with endless loading. onCreate reads the user
 * id, wraps a StreamItemsAdapter in an EndlessAdapter and starts a ListLoader whose fetchItems
 * callback gets the current page. The EndlessAdapter overrides fetch later pages in
 * cacheInBackground and add them in appendCachedData. page_number and next_page are shared by
 * those steps, and streamUsers is shared by every fetch and row. Tapping a row opens
 * ShowStreamItemActivity for a result; a deletion there triggers refresh, which starts again at
 * page 1.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.AvatarList;
import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.EndlessAdapter;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.StreamItem;
import com.norlaria.model.User;

import java.util.ArrayList;
import java.util.HashMap;

public class ShowUserStreamActivity extends ListActivity implements ListActivityType<StreamItem>, RefreshableActivityType, AvatarList {

	private IntentReceiver intentReceiver;

	/**
	 * List given to the StreamItemsAdapter; fetchItems also assigns the fetched page to this
	 * field.
	 */
	private ArrayList<StreamItem> streamItems = null;

	private ListLoader<StreamItem> stream_loader;

	private EndlessAdapter endless_adapter;

	private String userId;

	/**
	 * Users referenced by stream items, keyed by String. It is passed to every page fetch and to
	 * getUserSmarty when a row is drawn.
	 */
	private HashMap<String, User> streamUsers;

	private StreamItemsAdapter stream_adapter;

	/**
	 * Last page requested. cacheInBackground increments it before fetching, so after the first
	 * page the next request is page 2; refresh resets it to 1.
	 */
	private int page_number = 1;

	/**
	 * Handoff from cacheInBackground to appendCachedData.
	 */
	private ArrayList<StreamItem> next_page = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a network only a toast is shown, and setup still continues.
		if (!State.isNetworkAvailable(getApplicationContext())) {

			String msg = getResources().getString(R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}

		Bundle extras = getIntent().getExtras();
		State.log("extrasy " + extras);
		if (extras != null) {
			userId = extras.getString("userId");
		}

		if (userId == null || userId.length() == 0) {
			// The return stops the views and loader from being built without a user id.
			this.finish();
			return;
		}

		streamUsers = new HashMap<String, User>();

		setContentView(R.layout.show_user_stream);

		streamItems = new ArrayList<StreamItem>();
		stream_adapter = new StreamItemsAdapter(this, R.layout.row_profile_stream_item, streamItems);
		endless_adapter = new EndlessAdapter(this, stream_adapter, R.layout.row_pending) {

			@Override
			protected boolean cacheInBackground() throws Exception {
				page_number += 1;
				next_page = StreamItem.fetchStreamItemsUser(userId, streamUsers, ShowUserStreamActivity.this, page_number);
				State.log("kesz in background " + String.valueOf(next_page));

				// Returns false for a null or empty page, telling the EndlessAdapter there is
				// nothing more to append.
				return (next_page != null && next_page.size() != 0);
			}

			@Override
			protected void appendCachedData() {
				StreamItemsAdapter adapter = (StreamItemsAdapter) getWrappedAdapter();
				// Items go through the wrapped adapter's add one at a time.
				for (int i = 0; i < next_page.size(); i++) {
					adapter.add(next_page.get(i));

				}
			}
		};
		setListAdapter(endless_adapter);

		this.stream_loader = new ListLoader<StreamItem>("stream", this, stream_adapter, R.id.progress_wrapper, true, true);

		this.stream_loader.refresh();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A deleted item reloads the whole stream; every other result goes to the loader.
		if (requestCode == ShowStreamItemActivity.SHOW_STREAM_ITEM && resultCode == ShowStreamItemActivity.RESULT_ITEM_DELETED) {
			refresh();
		} else
			stream_loader.onActivityResult(requestCode, resultCode, data, this);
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

	public ArrayList<StreamItem> fetchItems(String id) {
		try {
			// Uses the current page_number, which is 1 after refresh. An exception is logged and
			// null returned.
			streamItems = StreamItem.fetchStreamItemsUser(userId, streamUsers, this, page_number);

			return streamItems;

		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e);
		}
		return null;
	}

	public void refresh() {
		((State) getApplication()).registerToGPS();
		page_number = 1;
		stream_loader.refresh();
		// Re-enables endless loading in case an earlier empty page stopped it.
		endless_adapter.keepOn(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (State.isNetworkAvailable(getApplicationContext())) {
			Intent intent = new Intent(this, ShowStreamItemActivity.class);
			StreamItem s = stream_adapter.getItem(position);
			String streamItemId = s.getId();
			// comments open their parent item
			if (s.getType().equals("Activity::CreateCommentActivity"))
				streamItemId = s.getParentItemId();
			intent.putExtra("streamItemId", streamItemId);

			// Started for result so onActivityResult can detect a deletion.
			startActivityForResult(intent, ShowStreamItemActivity.SHOW_STREAM_ITEM);

			super.onListItemClick(l, v, position, id);
		} else {
			String msg = getResources().getString(R.string.no_internet_connection);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		State app = (State) getApplication();
		app.showShortNotification(this);
		subscribeToIntents();
	}

	@Override
	public void onPause() {
		super.onPause();
		unsubscribeToIntents();
	}

	private void subscribeToIntents() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norlaria.intent.display_alert");
		State.log(String.valueOf(intentReceiver));
		// The null check prevents a second registration. onPause unregisters and clears the field
		// so the next onResume registers again.
		if (intentReceiver == null) {
			intentReceiver = new IntentReceiver();
			registerReceiver(intentReceiver, intentFilter);
			State.log("++ BroadCastReceiver " + getClass().getName());
		}
	}

	private void unsubscribeToIntents() {
		if (intentReceiver != null) {
			State.log("-- BroadCastReceiver " + getClass().getName());
			unregisterReceiver(intentReceiver);
		}

		intentReceiver = null;

	}

	private class IntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.norlaria.intent.display_alert")) {
				State app = (State) getApplication();
				app.showShortNotification(ShowUserStreamActivity.this);

			}
		}
	}

	private class StreamItemsAdapter extends ArrayAdapter<StreamItem> {

		private ArrayList<StreamItem> items;

		public StreamItemsAdapter(Context context, int textViewResourceId, ArrayList<StreamItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused. New rows inflate row_stream_item rather than the layout
			// passed to the constructor.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_stream_item, null);
			}
			StreamItem q = items.get(position);
			if (q != null) {

				TextView place_name = (TextView) v.findViewById(R.id.place_name);
				TextView time = (TextView) v.findViewById(R.id.time);
				TextView user_name = (TextView) v.findViewById(R.id.user_name);
				TextView content = (TextView) v.findViewById(R.id.content);
				ImageView image = (ImageView) v.findViewById(R.id.image);

				TextView comment_count = (TextView) v.findViewById(R.id.comment_count);
				ImageView comment_icon = (ImageView) v.findViewById(R.id.comment_icon);
				int comments_count = q.getCommentsCount();
				// A count of 4 shows as "(4)"; zero hides both the count and the icon.
				if (comments_count > 0) {
					comment_count.setText("(" + q.getCommentsCount() + ")");
					comment_count.setVisibility(View.VISIBLE);
					comment_icon.setVisibility(View.VISIBLE);
				} else {
					comment_count.setVisibility(View.GONE);
					comment_icon.setVisibility(View.GONE);
				}

				// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned with or
				// without a photo.
				if (q.getImageUrl().length() > 0) {
					((ImageView) v.findViewById(R.id.photo_icon)).setVisibility(View.VISIBLE);
				} else {
					((ImageView) v.findViewById(R.id.photo_icon)).setVisibility(View.INVISIBLE);
				}

				// The user is resolved through the shared streamUsers map. Its bitmap is set even
				// when null, and a DownloadBitmapTask is started only while the image has not been
				// fetched.
				User u = q.getUserSmarty(streamUsers);
				if (u != null) {
					user_name.setText(q.getUser().getName());

					Bitmap bitmap = u.getImage();

					image.setImageBitmap(bitmap);

					if (!u.isImgFetched()) {
						DownloadBitmapTask t = new DownloadBitmapTask(image,
								ShowUserStreamActivity.this, ShowUserStreamActivity.this);
						t.execute(u);
					}
				}

				// Rows without a place collapse the place line with GONE.
				if (q.getPlaceName() != null) {
					place_name.setText(q.getPlaceName());
					place_name.setVisibility(View.VISIBLE);
				} else
					place_name.setVisibility(View.GONE);
				time.setText(State.getTimeString(q.getCreatedAt()));

				content.setText(q.getContent());

			}
			return v;
		}

	}

	public void redrawList() {
		// Makes the list redraw its rows through getView, picking up data changed on the shared
		// items and users.
		stream_adapter.notifyDataSetChanged();
		State.log("ODRYSOWUJE LIST\ufffd");
	}

}
