/*
 * Lists friends in an ArrayAdapter filled through a list loader, and downloads missing avatars in
 * the background. onCreate builds the adapter and the loader, then refreshes when a network is
 * present. The loader calls fetchItems, which returns either the signed-in user's friends or the
 * friends of the user given in the intent. Tapping a row opens that user's profile, and the menu
 * offers reload and a user search screen.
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
import com.norlaria.model.User;

import java.util.ArrayList;

public class ShowProfileFriendsActivity extends ListActivity implements ListActivityType<User> {

	private ListLoader<User> users_loader;

	/**
	 * Starts as an empty list given to the adapter. fetchItems later replaces this field, while
	 * the adapter keeps the list it was built with.
	 */
	private ArrayList<User> users = null;
	private UsersAdapter users_adapter;

	@Override
	public void refresh() {
		// Reloads through the loader and re-registers GPS. There is no network check here, so the
		// menu refresh runs without one; only onCreate checks first.
		users_loader.refresh();
        ((State) getApplication()).registerToGPS();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu_show_users, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			refresh();
			break;
		case R.id.search_users:
			Intent intent = new Intent(this, ShowUsersActivity.class);
			// Uses request code 0; the result reaches the loader through onActivityResult.
			startActivityForResult(intent, 0);
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_friends);
		this.users = new ArrayList<User>();
		this.users_adapter = new UsersAdapter(this, R.layout.row_user, users);
		setListAdapter(this.users_adapter);
		// The loader receives the same adapter the list displays.
		this.users_loader = new ListLoader<User>("friends", this, this.users_adapter, R.id.progress_wrapper, true, true);
		
		if(State.isNetworkAvailable(getApplicationContext()))
            refresh();
		else
		{
			String msg = getResources().getString(R.string.no_internet_connection);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result, including one from the user search screen, is passed to the loader.
		users_loader.onActivityResult(requestCode,resultCode,data,this);
	}

	public ArrayList<User> fetchItems(String loaderName) {
		try 
		{
			// With a "userId" extra the list is that user's friends, else the signed-in user's.
			String userId = getIntent().getStringExtra("userId");
			this.users = userId == null ? User.fetchFriends(this) : User.fetchUserFriends(userId, this);
			State.log("ilosc user\ufffdw: " + this.users);
		}   
		catch (Exception e) 
		{
			// A failed fetch is only logged. The method then returns the users field unchanged,
			// which may be the earlier result or the initial empty list.
			State.log("BACKGROUND_PROC " + e.getMessage());
		}
		return this.users;
	}



	private class UsersAdapter extends ArrayAdapter<User> {

		private ArrayList<User> items;

		public UsersAdapter(Context context, int textViewResourceId,
				ArrayList<User> items) 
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
				v = vi.inflate(R.layout.row_user, null);
			}
			// Each row reads its user from the adapter's own list by position.
			User q = items.get(position);
			if (q != null) 
			{
				TextView name = (TextView) v.findViewById(R.id.name);
				TextView description = (TextView) v
						.findViewById(R.id.description);
				ImageView image = (ImageView) v.findViewById(R.id.image);
				name.setText(q.getName());
				// The description is always cleared, so a recycled row does not show text from
				// another user.
				description.setText("");
				Bitmap bitmap = q.getImage();
				// The image is set even when the bitmap is null, which clears an avatar left over
				// from a recycled row.
				image.setImageBitmap(bitmap); 
				if(!q.isImgFetched()) // pobierz obrazek w backgroundzie jesli nie zostal pobrany
				{
					DownloadBitmapTask t = new DownloadBitmapTask(image,ShowProfileFriendsActivity.this);
					t.execute(q);
				}
			}
			return v;
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		if(State.isNetworkAvailable(getApplicationContext()))
		{
			State.log("friend-selected");
			super.onListItemClick(l, v, position, id);
			// The id of the tapped adapter item is passed to ShowUserActivity as the userId extra.
			String userId = this.users_adapter.getItem(position).getId();
			Intent intent = new Intent(this, ShowUserActivity.class);
			intent.putExtra("userId", userId);
			startActivity(intent);
		}
		else
		{
			String msg = getResources().getString(R.string.no_internet_connection);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
}
