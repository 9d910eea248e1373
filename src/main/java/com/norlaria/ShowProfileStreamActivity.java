/*
 * Shows the current user's stream as a list that loads more pages as it scrolls. The stream_loader
 * fills stream_adapter with the page that fetchItems returns for the current page_number. The
 * EndlessAdapter that wraps stream_adapter adds the later pages: cacheInBackground raises
 * page_number and fetches into next_page, then appendCachedData adds those items. refresh resets
 * paging, and it runs when a row's item comes back deleted or the refresh menu entry is picked. A
 * receiver for the display_alert action is registered in onResume and removed in onPause, and it
 * shows a short notification while the screen is active.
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

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.EndlessAdapter;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.HasImage;
import com.norlaria.model.StreamItem;
import com.norlaria.model.User;

import java.util.ArrayList;

public class ShowProfileStreamActivity extends ListActivity implements
		ListActivityType<StreamItem>, RefreshableActivityType {

	/**
	 * Backing list given to stream_adapter at creation; fetchItems later assigns each freshly
	 * fetched page to this field as well.
	 */
	private ArrayList<StreamItem> streamItems = null;
	private StreamItemsAdapter stream_adapter;
	private ListLoader<StreamItem> stream_loader;
	private EndlessAdapter endless_adapter;
	/**
	 * Number of the last page requested: 1 for the first load, raised by the endless adapter
	 * before each further fetch, and set back to 1 by refresh.
	 */
	private int page_number = 1;
	/**
	 * Hand-off between the background fetch and appendCachedData; it holds only the most recent
	 * extra page.
	 */
	private ArrayList<StreamItem> next_page = null;
	private IntentReceiver intentReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_profile_stream);
		streamItems = new ArrayList<StreamItem>();
		stream_adapter = new StreamItemsAdapter(this,
				R.layout.row_profile_stream_item, streamItems);
		endless_adapter = new EndlessAdapter(this, stream_adapter,
				R.layout.row_pending) {

			@Override
			protected boolean cacheInBackground() throws Exception {
				// Incrementing before the fetch means that after the initial page 1 the first
				// extra request asks for page 2, then 3, and so on.
				page_number += 1;
				next_page = StreamItem.fetchStreamItemsCurrentUser(ShowProfileStreamActivity.this, page_number);
				State.log("kesz in background " + String.valueOf(next_page));
				// A null or empty page yields false, which is how the end of the stream is
				// reported to the endless adapter.
				return next_page != null && next_page.size() != 0;
			}

			@Override
			protected void appendCachedData() {
				StreamItemsAdapter adapter = (StreamItemsAdapter) getWrappedAdapter();
				// Items go into the wrapped stream_adapter in server order, after the rows already
				// shown.
				for (int i = 0; i < next_page.size(); i++)
					adapter.add(next_page.get(i));
			}
		};

		// The list shows the endless wrapper, while the loader below fills the inner
		// stream_adapter directly.
		setListAdapter(endless_adapter);

		stream_loader = new ListLoader<StreamItem>("stream", this,
				stream_adapter, R.id.progress_wrapper, true, true);
		// Starts the first load, which fetches page 1 because page_number is still 1.
		stream_loader.refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		/*
		 * Reload the stream when the opened item has been deleted.
		 */
		if (requestCode == ShowStreamItemActivity.SHOW_STREAM_ITEM
				&& resultCode == ShowStreamItemActivity.RESULT_ITEM_DELETED) {
			// Any other result is passed on to the loader unchanged.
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
		// Reports the menu event as handled for every item, including ones other than refresh.
		return true;
	}

	@Override
	public ArrayList<StreamItem> fetchItems(String module_name) {
		ArrayList<StreamItem> items = null;
		try {
			// On success the same list is both returned and stored in streamItems; on an exception
			// it is only logged, and null is returned.
			items = streamItems = StreamItem.fetchStreamItemsCurrentUser(
					this, page_number);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e);
		}
		return items;
	}

	public void refresh() {
		((State) this.getApplication()).registerToGPS();
		// Reset before the loader refresh so that fetchItems asks for page 1 again rather than the
		// last scrolled page.
		page_number = 1;
		stream_loader.refresh();
		// Lets the pending row fetch again, in case an earlier empty page had ended paging.
		endless_adapter.keepOn(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, ShowStreamItemActivity.class);
		StreamItem s = stream_adapter.getItem(position);
		String streamItemId = s.getId();
		// A comment row opens the item it was written on, so its parent id is sent instead of its
		// own id.
		if (s.getType().equals("Activity::CreateCommentActivity"))
			streamItemId = s.getParentItemId();
		intent.putExtra("streamItemId", streamItemId);
		// The request code lets onActivityResult recognise a deletion from the detail screen.
		startActivityForResult(intent, ShowStreamItemActivity.SHOW_STREAM_ITEM);
		super.onListItemClick(l, v, position, id);
	}

	private class StreamItemsAdapter extends ArrayAdapter<StreamItem> {

		private ArrayList<StreamItem> items;

		public StreamItemsAdapter(Context context, int textViewResourceId,
				ArrayList<StreamItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused as they are; a new row is inflated only when there is none
			// to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_profile_stream_item, null);
			}
			StreamItem streamItem = items.get(position);
			if (streamItem != null) {
				TextView place_name = (TextView) v
						.findViewById(R.id.place_name);
				TextView time = (TextView) v.findViewById(R.id.time);
				TextView content = (TextView) v.findViewById(R.id.content);
				ImageView image = (ImageView) v.findViewById(R.id.image);
				TextView comment_count = (TextView) v
						.findViewById(R.id.comment_count);
				ImageView comment_icon = (ImageView) v
						.findViewById(R.id.comment_icon);

				int comments_count = streamItem.getCommentsCount();
				// For example, 3 comments show "(3)" with the icon; 0 hides both the count and the
				// icon.
				if (comments_count > 0) {
					comment_count.setText("(" + streamItem.getCommentsCount()
							+ ")");
					comment_count.setVisibility(View.VISIBLE);
					comment_icon.setVisibility(View.VISIBLE);
				} else {
					comment_count.setVisibility(View.GONE);
					comment_icon.setVisibility(View.GONE);
				}

				// INVISIBLE keeps the icon's space in the row, so rows with and without a photo
				// stay aligned.
				if (streamItem.getImageUrl().length() > 0) {
					((ImageView) v.findViewById(R.id.photo_icon))
							.setVisibility(View.VISIBLE);
				} else {
					((ImageView) v.findViewById(R.id.photo_icon))
							.setVisibility(View.INVISIBLE);
				}

				// Every row shows the current user's picture, because this stream belongs to that
				// user, so the download task is handed the user.
				User curr_user = ((State) getApplication()).getCurrentUser();
				Bitmap bitmap = curr_user.getImage();

				image.setImageBitmap(bitmap);

				// A download starts only while the user's image is still unfetched, so rows that
				// are drawn later reuse the stored bitmap.
				if (!curr_user.isImgFetched()) {
					DownloadBitmapTask t = new DownloadBitmapTask(image,
							ShowProfileStreamActivity.this);
					t.execute(new HasImage[] { curr_user });
				}

				if (streamItem.getPlaceName() != null) {
					place_name.setText(streamItem.getPlaceName());
					place_name.setVisibility(View.VISIBLE);
				} else {
					place_name.setVisibility(View.GONE);
				}

				// Creation time is formatted by State.getTimeString before display.
				time.setText(State.getTimeString(streamItem.getCreatedAt()));
				content.setText(streamItem.getContent());
			}
			return v;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		State app = ((State) getApplication());
		// The pending short notification is shown on every resume, before the receiver is
		// subscribed.
		app.showShortNotification(this);

		subscribeToIntents();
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
		// The null check prevents a second registration if subscribe runs twice without an
		// unsubscribe.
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
		// Cleared unconditionally so the next onResume registers a fresh receiver.
		intentReceiver = null;
	}

	private class IntentReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Only the display_alert action is acted on; any other action is ignored.
			if (intent.getAction().equals("com.norlaria.intent.display_alert")) {
				State app = ((State) getApplication());
				app.showShortNotification(ShowProfileStreamActivity.this);
			}
		}
	}
}
