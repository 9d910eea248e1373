package com.norlaria;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.norlaria.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists device contacts that have an e-mail address so they can be invited by e-mail. query stays
 * empty here and does not filter the list.
 */
public class ShowUsersContactsActivity extends ListActivity implements
		ListActivityType<User> {

	private ArrayList<User> users = null;
	private UsersAdapter users_adapter;
	private ListLoader<User> users_loader;

	private String query = "";

	public void refresh() {
		users_loader.refresh();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_users_contacts);

		users = new ArrayList<User>();
		users_adapter = new UsersAdapter(this, R.layout.row_friend, users);
		this.setListAdapter(users_adapter);

		// Created after the adapter and before refresh(), which needs the loader for the first
		// load.
		users_loader = new ListLoader<User>("friends", this, users_adapter,
				R.id.progress_wrapper, true, true);

		refresh();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		sm.startSearch(query, false, getComponentName(), null, false);

		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			// hardware keyboard exposed: open the search box
			SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			sm.startSearch(query, false, getComponentName(), null, false);
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			// nothing to do when the hardware keyboard is hidden
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		users_loader.onActivityResult(requestCode, resultCode, data, this);
	}

	/**
	 * Builds one entry per contact that has at least one e-mail address; contacts without one are
	 * skipped. Each contact costs a second query for its addresses, and both cursors are closed
	 * before returning.
	 */
	public ArrayList<User> fetchItems(String loader) {

		Cursor people = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		String email = "";
		users = new ArrayList<User>();
		while (people.moveToNext()) {
			String contactId = people.getString(people
					.getColumnIndex(BaseColumns._ID));
			String name = people
					.getString(people
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			Cursor emails = getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID
							+ " = "
							+ contactId,
					null,
					null);

			// only the first e-mail address of each contact is used
			if (emails != null && emails.moveToNext()) {
				User user = new User();

				user.setName(name);
				email = emails
						.getString(emails
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				user.setDescription(email);

				/* - get user image*/
				ContentResolver cr = getContentResolver();
				long contactIdlong = Long.parseLong(contactId);
				Uri uri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						contactIdlong);
				// Null when the contact has no photo. In that case both the image and the image
				// URL are cleared.
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
						cr, uri);

				// spójrz czy ktoś ma takie zdjęcie
				if (input == null) {
					user.setImage(null);
					user.setImageUrl(null);
				}
				else {
					user.setImage(BitmapFactory.decodeStream(input));
					try { input.close(); } catch (IOException e) { }
				}
				
				users.add(user);
			}
			if (emails != null)
				emails.close();

		}
		people.close();

		return users;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		State.log("friend-selected");

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// Reads from users, the list fetchItems last built. The recipient is the description,
		// which holds the contact's first e-mail address.
		User u = users.get(position);

		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { u.getDescription() });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.invitation_email_subject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources()
				.getString(R.string.invitation_email_body));

		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		super.onListItemClick(l, v, position, id);
	}

	private class UsersAdapter extends ArrayAdapter<User> {
		private ArrayList<User> items;

		public UsersAdapter(Context context, int textViewResourceId,
				ArrayList<User> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (items.size() > 0) {
				SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				sm.stopSearch();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_friend, null);
			}
			User item = items.get(position);
			if (item != null) {
				TextView description = (TextView) v
						.findViewById(R.id.description);
				TextView name = (TextView) v.findViewById(R.id.name);
				ImageView image = (ImageView) v.findViewById(R.id.image);
				ImageView invite_icon = (ImageView) v
						.findViewById(R.id.invite_to_norlaria);
				// Contact rows never show the in-app invite icon, because tapping the row sends an
				// e-mail invitation instead.
				invite_icon.setVisibility(View.GONE);

				name.setText(item.getName());
				description.setText(item.getDescription());
				Bitmap bitmap = item.getImage();

				image.setImageBitmap(bitmap);

				if (!item.isImgFetched()) {
					DownloadBitmapTask task = new DownloadBitmapTask(image,
							ShowUsersContactsActivity.this);
					task.execute(item);
				}
			}
			return v;
		}
	}

}
