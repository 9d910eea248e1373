/*
 * Shows the activity stream as a list that loads more pages as the user scrolls to its end. A
 * ListLoader fills the first page into a StreamItemsAdapter. An EndlessAdapter wrapped around that
 * adapter fetches later pages in the background and appends them. Both fetch through
 * StreamItem.fetchStreamItems, sharing the page_number and the streamUsers map. Tapping a row
 * opens that item for result, and a deletion result or the refresh menu entry resets paging to
 * page 1.
 */
package com.norlaria;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class ShowStreamActivity extends ListActivity implements ListActivityType<StreamItem>,
																RefreshableActivityType,
																AvatarList
{
	/**
	 * Loads the first page into stream_adapter, and receives the activity results that are not
	 * item deletions.
	 */
	private ListLoader<StreamItem> stream_loader;
	private EndlessAdapter endless_adapter;	
	private ArrayList<StreamItem> streamItems = null;
	private StreamItemsAdapter stream_adapter;
	/**
	 * Passed to every fetchStreamItems call and to getUserSmarty in getView, so all pages and rows
	 * work from the same user map.
	 */
	private HashMap<String, User> streamUsers;
	/**
	 * Last page requested. cacheInBackground increments it before each fetch and refresh resets it
	 * to 1, so fetchItems after a refresh asks for page 1 again.
	 */
	private int page_number = 1;
	private ArrayList<StreamItem> next_page = null;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.main_menu_show_users, menu);

		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Returns true when State.confirmExit handles the key; otherwise the key goes to normal
		// handling.
		return State.confirmExit(keyCode, event, this) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// SHOW_STREAM_ITEM is the request code used when opening an item. A deleted item reloads the
		// stream from page 1, and all other results go to the loader.
		if((requestCode == ShowStreamItemActivity.SHOW_STREAM_ITEM) && (resultCode == ShowStreamItemActivity.RESULT_ITEM_DELETED))
		{
			this.refresh();
		}
		else
		{
			stream_loader.onActivityResult(requestCode, resultCode, data, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.refresh:
				this.refresh();
				break;
			case R.id.search_users:
				Intent intent = new Intent(this, ShowUsersActivity.class);
				this.startActivityForResult(intent, 0);
				break;
		}

		return true;
	}

	public void refresh()
	{
		((State)this.getApplication()).registerToGPS();

		this.page_number = 1;
		stream_loader.refresh();
		// keepOn(true) re-enables the endless adapter, which stops asking for pages once
		// cacheInBackground has reported no more data.
		endless_adapter.keepOn(true);

		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		

		// A missing network only shows a toast; the screen is still built and the loader still
		// started.
		if(!State.isNetworkAvailable(this.getApplicationContext()))
		{
			String msg = this.getResources().getString(R.string.no_internet_connection);						
			Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}

		setContentView(R.layout.show_stream);

		streamItems = new ArrayList<StreamItem>();
		stream_adapter = new StreamItemsAdapter(this, R.layout.row_stream_item, streamItems);
		streamUsers = new HashMap<String, User>();
		stream_loader = new ListLoader<StreamItem>("stream", this, stream_adapter, R.id.progress_wrapper, true, true);

		// Loads the following pages when the end of the list is reached
		endless_adapter = new EndlessAdapter(this, stream_adapter, R.layout.row_pending)
									{
										@Override
										protected boolean cacheInBackground() throws Exception
										{
											// The page number is incremented before fetching, so
											// because page_number starts at 1, the first call asks
											// for page 2.
											ShowStreamActivity.this.page_number = ShowStreamActivity.this.page_number + 1;
											ShowStreamActivity.this.next_page = StreamItem.fetchStreamItems(streamUsers,
																											ShowStreamActivity.this,
																											ShowStreamActivity.this.page_number);
											State.log("kesz in background " + String.valueOf(ShowStreamActivity.this.next_page));

											// Returning false for a null or empty page tells the
											// endless adapter there is nothing more to load. An
											// exception from the fetch propagates out of this
											// method.
											return (ShowStreamActivity.this.next_page != null) && (ShowStreamActivity.this.next_page.size() != 0);
										}

										@Override
										protected void appendCachedData()
										{
											final StreamItemsAdapter adapter = (StreamItemsAdapter) getWrappedAdapter();

											for(int i = 0; i < ShowStreamActivity.this.next_page.size(); i++)
											{
												adapter.add(ShowStreamActivity.this.next_page.get(i));
											}
										}
									};
		this.setListAdapter(endless_adapter);
		stream_loader.refresh();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if(State.isNetworkAvailable(this.getApplicationContext()))
		{
			String streamItemId;
			final Intent intent = new Intent(this, ShowStreamItemActivity.class);
			final StreamItem s = stream_adapter.getItem(position);

			streamItemId = s.getId();

			// For a comment activity the parent item's id is opened instead, so tapping a comment
			// shows the item it belongs to.
			if(s.getType().equals("Activity::CreateCommentActivity"))
			{
				streamItemId = s.getParentItemId();
			}

			intent.putExtra("streamItemId", streamItemId);
			this.startActivityForResult(intent, ShowStreamItemActivity.SHOW_STREAM_ITEM);
			super.onListItemClick(l, v, position, id);
		}
		else
		{
			String msg = this.getResources().getString(R.string.no_internet_connection);						
			Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fetches the page at page_number. On any exception it logs and returns null instead of
	 * throwing.
	 */
	public ArrayList<StreamItem> fetchItems(final String query)
	{
		ArrayList<StreamItem> items = null;

		try
		{
			items = StreamItem.fetchStreamItems(streamUsers, this, page_number);
			streamItems = items;
		}
		catch(Exception e)
		{
			State.log("BACKGROUND_PROC " + e);
		}

		return items;
	}

	private class StreamItemsAdapter extends ArrayAdapter<StreamItem>
	{
		private ArrayList<StreamItem> items;

		public StreamItemsAdapter(Context context, int textViewResourceId,
				ArrayList<StreamItem> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;

			if(v == null)
			{
				LayoutInflater vi = (LayoutInflater)ShowStreamActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated only when no recycled view is given; reused rows get
				// their texts and visibilities set again below.
				v = vi.inflate(R.layout.row_stream_item, null);
			}

			StreamItem q = items.get(position);

			if(q != null)
			{
				TextView user_name = (TextView)v.findViewById(R.id.user_name);
				TextView place_name = (TextView)v.findViewById(R.id.place_name);
				TextView time = (TextView)v.findViewById(R.id.time);
				TextView comment_count = (TextView)v.findViewById(R.id.comment_count);
				ImageView comment_icon = (ImageView)v.findViewById(R.id.comment_icon);
				int comments_count = q.getCommentsCount();

				// The count and icon are hidden with GONE when there are no comments. With 3
				// comments the count reads "(3)".
				if(comments_count > 0)
				{
					comment_count.setText("(" + q.getCommentsCount() + ")");
					comment_count.setVisibility(View.VISIBLE);
					comment_icon.setVisibility(View.VISIBLE);
				}
				else
				{
					comment_count.setVisibility(View.GONE);
					comment_icon.setVisibility(View.GONE);
				}

				// The photo icon uses INVISIBLE rather than GONE, so it keeps its space in the row
				// whether or not the item has an image.
				if(q.getImageUrl().length() > 0)
				{
					((ImageView)v.findViewById(R.id.photo_icon)).setVisibility(View.VISIBLE);
				}
				else
				{
					((ImageView)v.findViewById(R.id.photo_icon)).setVisibility(View.INVISIBLE);
				}

				TextView content = (TextView)v.findViewById(R.id.content);
				ImageView image = (ImageView)v.findViewById(R.id.image);
				User u = q.getUserSmarty(streamUsers);

				if(u != null)
				{
					user_name.setText(q.getUser().getName());

					Bitmap bitmap = u.getImage();
					image.setImageBitmap(bitmap);

					// The cached bitmap is shown at once, and a DownloadBitmapTask is started only
					// while the user's image has not been fetched yet.
					if(!u.isImgFetched())
					{
						DownloadBitmapTask t = new DownloadBitmapTask(image, ShowStreamActivity.this, ShowStreamActivity.this);
						t.execute(u);
					}
				}

				if(q.getPlaceName() != null)
				{
					place_name.setText(q.getPlaceName());
				}
				else
				{
					// The place is cleared explicitly so that a recycled row doesn't keep another
					// item's place.
					place_name.setText("");
				}

				time.setText(State.getTimeString(q.getCreatedAt()));
				content.setText(q.getContent());
			}

			return v;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void redrawList()
	{
		// Part of AvatarList. It notifies only stream_adapter, which the endless adapter wraps.
		this.stream_adapter.notifyDataSetChanged();
		State.log("ODRYSOWUJE LIST\ufffd");

		return;
	}
}
