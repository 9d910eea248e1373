/*
 * Shows one user's profile: stats, avatar, a friendship control and a three-row menu that opens
 * related screens. onCreate reads the user id from the launching intent, builds the menu list and
 * hands the activity to an ItemLoader; fetchItem and updateItem are its ItemActivityType
 * callbacks, one fetching the User and one filling the views. Refresh, from the menu or after a
 * failed friendship request, reruns that loader. updateItem ends in updateFriendshipStatus, which
 * picks buttons and text from how the current user relates to the shown one. Each friendship
 * button sends its request on a new thread and posts the result back to the UI thread, where the
 * control is redrawn.
 */
package com.norlaria;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.Friendship;
import com.norlaria.model.User;

public class ShowUserActivity extends ListActivity implements
		RefreshableActivityType, ItemActivityType<User> {

	/**
	 * Latest profile. fetchItem and updateItem both assign it, and the friendship callbacks change
	 * its friendship before calling updateFriendshipStatus again, which rereads it.
	 */
	private User user;

	/**
	 * Written by the invite worker thread and read by the UI runnable it posts. Null there means
	 * the invite request failed and an alert is shown.
	 */
	private Friendship request_response = null;

	/**
	 * Every result goes to the loader, passing this activity along.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		user_loader.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh item is handled, but every item returns true.
		switch (item.getItemId()) {
		case R.id.refresh:
			this.refresh();
			break;

		}
		return true;
	}

	public void refresh() {
		((State) getApplication()).registerToGPS();
		user_loader.refresh();
	}

	/**
	 * Read from the USER_ID extra. It is compared with the current user's id to decide whether the
	 * friendship control applies.
	 */
	private String userId;

	/**
	 * Row order must match the positions in onCreate's click listener: 0 opens the stream, 1 the
	 * friends list and 2 the achievements.
	 */
	static final String[] OPTIONS = new String[] { "Aktywność", "Znajomi",
			"Ukończone misje", };

	public static final String USER_ID = "userId";

	private ItemLoader<User> user_loader;

	/**
	 * The loaderID argument is not used. Any exception is printed and null is returned, which
	 * updateItem treats as nothing to show.
	 */
	public User fetchItem(String loaderID) {
		try {
			user = User.fetchUser(userId,
					((State) getApplication()).getCurrentUser(), this);
			return user;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	};

	public void updateItem(User item, String loaderID) {
		// A null item still clears the field but leaves the views as they were.
		user = item;
		if (user != null) {

			TextView name = ((TextView) findViewById(R.id.user_name));
			TextView description = (TextView) findViewById(R.id.description);

			ImageView image = (ImageView) findViewById(R.id.avatar);

			TextView ranking = (TextView) findViewById(R.id.stat1_n);
			TextView points = (TextView) findViewById(R.id.stat2_n);
			TextView achievements = (TextView) findViewById(R.id.stat3_n);
			TextView checkins = (TextView) findViewById(R.id.stat4_n);

			// The position gets a "#" prefix, so position 3 shows as "#3".
			ranking.setText("#" + user.getPosition());
			points.setText(String.valueOf(user.getPoints()));
			achievements.setText(String.valueOf(user.getAchievements()));
			checkins.setText(String.valueOf(user.getCheckins()));

			name.setText(user.getName());
			description.setText(user.getDescription());

			Bitmap bitmap = user.getImage();
			// The avatar is replaced only by a real bitmap, so a null image keeps whatever the
			// layout shows.
			if (bitmap != null)
				image.setImageBitmap(bitmap);

			this.updateFriendshipStatus();

		}

	}

	/**
	 * Handles four cases: own profile, no friendship (invite), confirmed, and a pending request. A
	 * pending request is either sent by the current user (cancel) or received from the shown user
	 * (confirm or decline).
	 */
	private void updateFriendshipStatus() {

		State app = (State) getApplication();
		final String currUserId = app.getCurrentUser().getId();

		final Button positive_button = (Button) findViewById(R.id.friendship_positive);
		final Button negative_button = (Button) findViewById(R.id.friendship_negative);
		final TextView friendship_text = (TextView) findViewById(R.id.friendship_text);

		// On one's own profile only the friendship text is hidden, and the buttons keep their
		// layout visibility.
		if (userId.equals(currUserId)) {
			friendship_text.setVisibility(View.GONE);
			return;
		} else {

			Friendship f = user.getFriendship();
			// No friendship record for another user, so offer an invite.
			if (f == null && !user.getId().equals(currUserId)) {

				positive_button.setEnabled(true);
				positive_button.setVisibility(View.VISIBLE);

				State.log("User " + user.getId() + user.getName());

				positive_button
						.setText(com.norlaria.model.Friendship.getInviteButtonText());
				negative_button.setVisibility(View.GONE);

				friendship_text.setText(com.norlaria.model.Friendship
						.getInviteText());

				positive_button
						.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View v) {
								// Disabling the button before the request starts keeps a second
								// tap from sending another invite.
								ShowUserActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										positive_button.setEnabled(false);
										friendship_text
												.setText(com.norlaria.model.Friendship
														.pleaseWaitText());
									}
								});

								Runnable createFriendshipRunner = new Runnable() {
									public void run() {
										// The network call runs off the UI thread, and its result
										// is parked in a field for the UI runnable below.
										ShowUserActivity.this.request_response = com.norlaria.model.Friendship
												.postCreate(
														ShowUserActivity.this.user,
														(State) ShowUserActivity.this
																.getApplication());
										ShowUserActivity.this
												.runOnUiThread(new Runnable() {
													public void run() {

														// On success the new friendship is stored on the
														// user, and the redraw takes whichever branch its
														// state and sender select.
														if (ShowUserActivity.this.request_response != null) {
															ShowUserActivity.this.user
																	.setFriendship(ShowUserActivity.this.request_response);
															updateFriendshipStatus();
														} else {
															State.alert(
																	"Wystąpił błąd.",
																	ShowUserActivity.this);
														}

													}
												});
									}
								};
								Thread thread = new Thread(
										null,
										createFriendshipRunner,
										"powiadomienie");
								thread.start();
							}
						});

			} else if (f.getState().equals("confirmed")) {

				// A confirmed friendship needs no action, so both buttons are hidden.
				friendship_text.setText(Friendship.getConfirmedText());
				negative_button.setVisibility(View.GONE);
				positive_button.setVisibility(View.GONE);

			} else if (f.getSenderId().equals(currUserId)
					&& f.getReceiverId().equals(user.getId())) {

				// The current user sent a request that is still pending, so only a cancel button
				// is offered.
				friendship_text.setText(Friendship.getInvitedText());
				positive_button.setVisibility(View.GONE);

				negative_button.setText(Friendship.getCancelButtonText());
				negative_button.setEnabled(true);
				negative_button.setVisibility(View.VISIBLE);
				negative_button
						.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View v) {
								ShowUserActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										negative_button.setEnabled(false);
										friendship_text
												.setText(com.norlaria.model.Friendship
														.pleaseWaitText());
									}
								});

								Runnable friendshipRunner = new Runnable() {
									public void run() {
										final String response = com.norlaria.model.Friendship
												.deleteFriendship(
														ShowUserActivity.this.user,
														(State) ShowUserActivity.this
																.getApplication());
										ShowUserActivity.this
												.runOnUiThread(new Runnable() {
													public void run() {

														// Success only when the reply is exactly "OK".
														// Otherwise the alert appends the reply, or "null"
														// through String.valueOf when there was none.
														if (response != null
																&& response
																		.equals("OK")) {
															// With no friendship left, the redraw falls back to
															// the invite branch.
															ShowUserActivity.this.user
																	.setFriendship(null);
															updateFriendshipStatus();

														} else {
															State.alert(
																	"Wystąpił błąd. "
																			+ String.valueOf(response),
																	ShowUserActivity.this);
														}
													}
												});
									}
								};
								Thread thread = new Thread(
										null,
										friendshipRunner,
										"powiadomienie");
								thread.start();
							}
						});

			} else if (f.getReceiverId().equals(currUserId)
					&& f.getSenderId().equals(user.getId())) {

				// The shown user invited the current user, so both confirm and decline are
				// offered.
				friendship_text.setText(Friendship.getReceivedText());
				positive_button.setVisibility(View.VISIBLE);
				negative_button.setVisibility(View.VISIBLE);
				positive_button.setText(Friendship.getConfirmButtonText());
				positive_button.setEnabled(true);
				negative_button.setText(Friendship.getDeclineButtonText());
				negative_button.setEnabled(true);

				positive_button
						.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(View v) {
								ShowUserActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										negative_button.setEnabled(false);
										positive_button.setEnabled(false);
										friendship_text
												.setText(com.norlaria.model.Friendship
														.pleaseWaitText());
									}
								});

								Runnable friendshipRunner = new Runnable() {
									public void run() {
										final String response = com.norlaria.model.Friendship
												.confirmFriendship(
														ShowUserActivity.this.user,
														(State) ShowUserActivity.this
																.getApplication());
										ShowUserActivity.this
												.runOnUiThread(new Runnable() {
													public void run() {
														if (response != null
																&& response
																		.equals("OK")) {
															// After a successful confirm the views switch to the
															// confirmed text directly, without storing a
															// friendship on the user.
															friendship_text
																	.setText(Friendship
																			.getConfirmedText());
															negative_button
																	.setVisibility(View.GONE);
															positive_button
																	.setVisibility(View.GONE);
														} else {
															State.alert(
																	"Wystąpił błąd. "
																			+ String.valueOf(response),
																	ShowUserActivity.this);

															// After a failure the whole profile is reloaded,
															// restoring the control from server data.
															refresh();
														}
													}
												});
									}
								};
								Thread thread = new Thread(
										null,
										friendshipRunner,
										"powiadomienie");
								thread.start();
							}
						});

				negative_button
						.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(View v) {
								ShowUserActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										negative_button.setEnabled(false);
										positive_button.setEnabled(false);
										friendship_text
												.setText(com.norlaria.model.Friendship
														.pleaseWaitText());
									}
								});

								Runnable friendshipRunner = new Runnable() {
									public void run() {

										final String response = com.norlaria.model.Friendship
												.declineFriendship(
														ShowUserActivity.this.user,
														(State) ShowUserActivity.this
																.getApplication());
										ShowUserActivity.this
												.runOnUiThread(new Runnable() {
													public void run() {
														if (response != null
																&& response
																		.equals("OK")) {

															// A declined request leaves no friendship, so the
															// control returns to the invite state.
															ShowUserActivity.this.user
																	.setFriendship(null);
															updateFriendshipStatus();
														} else {
															State.alert(
																	"Wystąpił błąd. "
																			+ String.valueOf(response),
																	ShowUserActivity.this);

															refresh();
														}
													}
												});
									}
								};
								Thread thread = new Thread(
										null,
										friendshipRunner,
										"powiadomienie");
								thread.start();
							}
						});
			}
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		State.log("extrasy " + extras);
		if (extras != null) {
			userId = extras.getString(USER_ID);
		}
		// finish() does not end this method, so the layout and loader below are still set up.
		if (userId == null || userId.length() == 0) {
			this.finish();
		}

		setContentView(R.layout.show_user_profile);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row_profile_simple, OPTIONS));

		user_loader = new ItemLoader<User>("user_stats", this, User.class,
				R.id.progress_wrapper, true, true);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		// The first load starts here, after the loader exists and before the click listener is
		// attached.
		user_loader.refresh();
		
		
		// Positions follow OPTIONS. Any other row only shows its text in an alert.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent, View view,
			    int position, long id) {
				  if (position==0){
					  Intent myIntent = new Intent(ShowUserActivity.this, ShowUserStreamActivity.class);
					  // The literal key equals USER_ID's value.
					  myIntent.putExtra("userId", userId);
					  ShowUserActivity.this.startActivity(myIntent);					  
				  }
				  else if (position==1){
					  Intent myIntent = new Intent(ShowUserActivity.this, ShowProfileFriendsActivity.class);
					  myIntent.putExtra("userId", userId);
					  ShowUserActivity.this.startActivity(myIntent);					  
				  }
				  else if (position==2){
					  Intent myIntent = new Intent(ShowUserActivity.this, ShowUserAchievementsActivity.class);
					  myIntent.putExtra("userId", userId);
					  ShowUserActivity.this.startActivity(myIntent);					  
				  }
				  else {
					  State.alert(((TextView) view).getText().toString(), ShowUserActivity.this);					  
				  }
			  }
			});
		
		
	}
}
