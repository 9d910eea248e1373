/*
 * Shows the signed-in user's notifications as a paged list. The first page comes through a list
 * loader, and an EndlessAdapter wraps the row adapter to fetch and append later pages. page_number
 * is shared by fetchItems and cacheInBackground, and refresh resets it. Tapping an unread
 * notification marks it read, lowers the unread count and sends a dismiss request; tapping any
 * notification then opens a screen chosen by its type.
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
import com.norlaria.global.EndlessAdapter;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.State;
import com.norlaria.model.Notification;
import com.norlaria.model.User;

import java.util.ArrayList;

/* Load more jest realizowane za pomoca przewijania, jesli uzytkownik
 * przewinie do końca listy to znów uruchomi akcję szukającą nowych 
 * informacji */

public class ShowProfileNotificationsActivity extends ListActivity implements ListActivityType<Notification> {

	private ListLoader<Notification> notifications_loader;

	/**
	 * Holds the last page returned by fetchItems; the adapter keeps the list it was built with.
	 */
	private ArrayList<Notification> notifications = null;
	private NotificationsAdapter notifications_adapter;
	private EndlessAdapter endless_adapter;
	
	/**
	 * Page number to request. fetchItems uses it as it stands, and cacheInBackground increments it
	 * first, so after the initial load the first scroll asks for page 2.
	 */
	private int page_number = 1;
	/**
	 * Result of the latest background page fetch, read afterwards by appendCachedData.
	 */
	private ArrayList<Notification> next_page = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A deleted stream item reloads the list from page 1; every other result is passed to the
		// loader.
		if(requestCode == ShowStreamItemActivity.SHOW_STREAM_ITEM && resultCode == ShowStreamItemActivity.RESULT_ITEM_DELETED)
            refresh();
		else
			notifications_loader.onActivityResult(requestCode,resultCode,data,this);
	}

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
        }
        return true;
    }

	@Override
	public void refresh() {
		((State) getApplication()).registerToGPS();
		// Reset before the loader's fetch reads it, and together with keepOn(true) so that
		// scrolling resumes from page 2 after an earlier empty page stopped appending.
		page_number = 1;
		notifications_loader.refresh();
		endless_adapter.keepOn(true);
	}
	
	@Override
	public ArrayList<Notification> fetchItems(String loaderName) {
		ArrayList<Notification> items = null;
		try {
			// Fetches the page for page_number. On page 1 it also calls User.fetchCurrentUser and
			// discards the returned user.
			items = Notification.fetchNotifications(this, this.page_number);
			this.notifications = items;
			if(this.page_number == 1)
				User.fetchCurrentUser(this);
			
			State.log("ilosc powiadomień: " + this.notifications);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e);
			// Returns null when the page fetch itself throws. Returns the fetched page when only
			// the page-1 user fetch throws, and in that case notifications already holds the page.
			return items;
		}
		return this.notifications;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_notifications);
		
		notifications = new ArrayList<Notification>();
		notifications_adapter = new NotificationsAdapter(this,R.layout.row_notification,notifications);
		// The loader gets the inner row adapter, not the endless wrapper, so first-page items go
		// straight into it.
		notifications_loader = new ListLoader<Notification>("achievements", this,this.notifications_adapter,R.id.progress_wrapper,true,true);
		endless_adapter = new EndlessAdapter(this,
				notifications_adapter, R.layout.row_pending) {

			@Override
			protected boolean cacheInBackground() throws Exception {
				// Increments before fetching, e.g. from 1 to 2 on the first scroll. The new value
				// stays even if the fetch throws.
				page_number += 1;
				next_page = Notification.fetchNotifications(ShowProfileNotificationsActivity.this, page_number);
				State.log("kesz in background " + String.valueOf(next_page));
				// Returns true only for a non-empty page; false tells the wrapper that there is no
				// more data to append.
				if(next_page != null && next_page.size() != 0)
					return true;
				else
					return false;
			}

			@Override
			protected void appendCachedData() {
				// Adds items one at a time through the wrapped adapter's add, which also grows the
				// list the adapter was built with.
				NotificationsAdapter adapter = (NotificationsAdapter) getWrappedAdapter();
				for (int i = 0; i < next_page.size(); i++)
					adapter.add(next_page.get(i));
			}

		};
		
		setListAdapter(this.endless_adapter);
		notifications_loader.refresh();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		Notification n = this.notifications_adapter.getItem(position);
		// A null or empty readAt means unread. The first tap stores a non-empty value, lowers the
		// current user's count by one, sends the dismiss request and hides the unread marker in
		// this row.
		if(n.getReadAt() == null || n.getReadAt().length() == 0)
		{
			n.setReadAt("niewazne kiedy, wazne ze przeczytano");
			((State)getApplication()).getCurrentUser().changeEmailCount(-1);
			ImageView new_msg_image = (ImageView) v.findViewById(R.id.new_message_image);
			Notification.sendDismissInfoThreaded(n.getId(),true,(State)getApplication());
			new_msg_image.setVisibility(View.INVISIBLE);
		}
		
		String notificationId = n.getId();
		// A null type opens nothing. Quest-completed and friend-request types open their screens
		// with notificationId added. Both comment types open the stream item for result, so a
		// deletion there reloads this list. Any other type opens nothing.
		if(n.getType() != null)
		{
			Intent intent;
			if(n.getType().equals("Notification::CompleteQuestNotification"))
			{
				intent = new Intent(this, ShowNotQuestCompletedActivity.class);
				intent.putExtra("achievementId", n.getAchievementId());
			}
			else if(n.getType().equals("Notification::FriendRequestNotification"))
			{
				intent = new Intent(this, ShowUserActivity.class);
				intent.putExtra("userId", n.getPartnerUserId());
			}
			else if	(n.getType().equals("Notification::OtherActivityCommentedNotification") ||
					n.getType().equals("Notification::MyActivityCommentedNotification"))
			{
				intent = new Intent(this, ShowStreamItemActivity.class);
				intent.putExtra("streamItemId", n.getActivityId());
				startActivityForResult(intent,ShowStreamItemActivity.SHOW_STREAM_ITEM);
				return;
			}
			else
			{
				return;
			}
			intent.putExtra("notificationId", notificationId); 
			startActivity(intent);
		}
	}

	private class NotificationsAdapter extends ArrayAdapter<Notification> {

		private ArrayList<Notification> items;

		public NotificationsAdapter(Context context, int textViewResourceId,
				ArrayList<Notification> items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_notification, null);
			}
			Notification q = items.get(position);
			if (q != null) 
			{
				TextView time = (TextView) v.findViewById(R.id.time);
				TextView description = (TextView) v.findViewById(R.id.description);
				ImageView image = (ImageView) v.findViewById(R.id.image);
				ImageView new_msg_image = (ImageView) v.findViewById(R.id.new_message_image);
				description.setText(q.getDescription());
				time.setText(State.getTimeString(q.getCreatedAt()));
				Bitmap bitmap = q.getImage();
				image.setImageBitmap(bitmap);
				// The marker's visibility is set in both branches because rows are recycled and
				// may show a previous notification's state.
				if(q.getReadAt() == null || q.getReadAt().length() == 0)
					new_msg_image.setVisibility(View.VISIBLE);
				else
					new_msg_image.setVisibility(View.INVISIBLE);
					
				
				if(!q.isImgFetched()) // pobierz obrazek w
										// backgroundzie jesli
										// nie zostal pobrany
				{
					DownloadBitmapTask t = new DownloadBitmapTask(
							image, ShowProfileNotificationsActivity.this);
					t.execute(q);
				}
				
			}
			return v;
		}
	}
}
