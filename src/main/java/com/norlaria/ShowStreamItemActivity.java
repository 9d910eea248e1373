/*
 * Shows one stream item with its author, place, time, image and comments, and lets the viewer add
 * a comment, delete their own comments or post, and open related profiles, places and the full
 * photo. onCreate reads the item id, builds a list with a header row, and starts a ListLoader for
 * comments and an ItemLoader for the item details. This class implements the loaders' interfaces
 * with fetchItems, fetchItem and updateItem. Deletes and the place lookup run on plain threads and
 * hand their results back to the UI thread through runOnUiThread or a Handler. The header row is
 * list position 0, so a list position maps to comment index position - 1.
 */
package com.norlaria;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.ListActivityType;
import com.norlaria.global.ListLoader;
import com.norlaria.global.RefreshableActivityType;
import com.norlaria.global.State;
import com.norlaria.model.Comment;
import com.norlaria.model.Place;
import com.norlaria.model.StreamItem;
import com.norlaria.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

public class ShowStreamItemActivity extends ListActivity implements
		ListActivityType<Comment>, RefreshableActivityType, ItemActivityType<StreamItem> {
	public static final int SHOW_STREAM_ITEM = 123125644;
	/**
	 * The same map is handed to Comment.fetchComments and to getUserSmarty when rows are bound; it
	 * is created once in onCreate and kept across refreshes.
	 */
	private HashMap<String, User> commentUsers;
	/**
	 * Set by deletePostCallback after a successful post delete, so the activity that started this
	 * one can tell the item is gone.
	 */
	public static int RESULT_ITEM_DELETED = 19238201;
	/**
	 * Request code for NewCommentActivity; onActivityResult refreshes only for this code together
	 * with RESULT_OK.
	 */
	public static int NEW_COMMENT_ACTIVITY = 1235533;

	private ListLoader<Comment> comments_loader;
	private ItemLoader<StreamItem> item_loader;
	private String streamItemId;
	private CommentsAdapter comments_adapter;

	private StreamItem stream_item;
	/**
	 * Starts as the adapter's backing list; fetchItems later points this field at each newly
	 * fetched list.
	 */
	private ArrayList<Comment> comments = null;
	/**
	 * Calls deletePostCallback; the delete thread posts it with runOnUiThread so the alert and
	 * finish happen on the UI thread.
	 */
	private Runnable deletePostRunner;
	/**
	 * Written by the post-delete thread before deletePostRunner is posted; only "200" counts as
	 * success.
	 */
	private String delete_post_response = "";
	/**
	 * Written by the comment-delete worker and read back in the runnable it posts to the UI
	 * thread.
	 */
	String delete_comment_response = "";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    Bundle extras = getIntent().getExtras();
	    if (extras != null)
		{
	    	// Id used to fetch details and comments, sent as postId to NewCommentActivity and
	    	// passed to both delete calls.
	    	streamItemId  = extras.getString("streamItemId");
	    }
	    else {
	    	finish();
	    }

        setContentView(R.layout.show_stream_item);
        commentUsers = new HashMap<String, User>();

        // CREATE OUR ADAPTER /////////////////////////////////////
        comments = new ArrayList<Comment>();
        // The adapter and the comments field share one list at this point.
        this.comments_adapter = new CommentsAdapter(this, R.layout.row_comment, comments);

        LayoutInflater inflater = getLayoutInflater();
        // Header row above the comments; it holds the comment button and takes list position 0.
        View w1 = inflater.inflate(R.layout.row_comment_header, null);

        Button post = (Button)w1.findViewById(R.id.comment_button);
		post.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent i = new Intent(ShowStreamItemActivity.this, NewCommentActivity.class);
		    	i.putExtra("postId", streamItemId);
		    	// The result comes back to onActivityResult, which reloads both the item and the
		    	// comments on RESULT_OK.
		    	startActivityForResult(i, NEW_COMMENT_ACTIVITY);
			}
		});
        ListView lv = getListView();  //get list view from ListActivity
        lv.setClickable(true);
        // The header is added before setListAdapter; older platform versions reject addHeaderView
        // once an adapter is set.
        lv.addHeaderView(w1);
        setListAdapter(this.comments_adapter); //assign the adapter to the list view
        // A long press on a row then reaches onCreateContextMenu.
        registerForContextMenu(lv);

		// Each loader shows its progress in its own wrapper view, so the comments and the details
		// can load side by side.
		comments_loader = new ListLoader<Comment>("comments", this, comments_adapter, R.id.progress_wrapper, true, true);
		item_loader = new ItemLoader<StreamItem>("item_details", this, StreamItem.class, R.id.progress_wrapper_2, true, true);
        comments_loader.refresh();
        item_loader.refresh();

        deletePostRunner = new Runnable() {
			public void run() {
				deletePostCallback();
			}
		};
    }  // ON CREATE


    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the comment list gets a menu.
        if (v.getId()==getListView().getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header row has no comment and no menu.
            if (info.position == 0) return;
            // One is subtracted for the header: list position 3 is comment index 2.
            Comment c = (Comment) getListAdapter().getItem(info.position - 1);
        	menu.setHeaderTitle("Akcje");
            MenuInflater inflater = getMenuInflater();
            // Comments by the current user get comments_menu, others get comments_menu_user;
            // onContextItemSelected handles delete_comment and show_profile.
            if (c.getUser().getId().equals(((State)getApplication()).getCurrentUser().getId())) {
            	inflater.inflate(R.menu.comments_menu, menu);
            }
            else {
            	inflater.inflate(R.menu.comments_menu_user, menu);
            }

        }
    }

    public boolean onContextItemSelected (MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Same header offset as in onCreateContextMenu; the comment is final so the worker thread
        // can use it.
        final Comment c = (Comment) getListAdapter().getItem(info.position - 1);

		switch (item.getItemId()) {
			case R.id.delete_comment: {
				Runnable runner = new Runnable() {
					public void run() {
						// Cleared first, so a delete that throws is not read as an earlier success.
						delete_comment_response = null;
						try {
							// This network call runs on the worker thread started below.
							delete_comment_response = Comment.deleteComment(streamItemId, c.getId(), ShowStreamItemActivity.this);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							State.log("Error deleting comment");
						}

						// List and view changes must run on the UI thread, so the outcome is
						// posted there.
						runOnUiThread(new Runnable() {
							   public void run() {
									// A null reply (an exception was thrown) or any reply other
									// than "200" shows the error alert with that reply appended.
									if (delete_comment_response != null && delete_comment_response.equals("200")) {
									   State.alert("Usunięto komentarz", ShowStreamItemActivity.this);
									   CommentsAdapter adapter = (CommentsAdapter)getListAdapter();
									   adapter.remove(c);  // delete it from list
									   adapter.notifyDataSetChanged();
									   TextView comment_count = (TextView) findViewById(R.id.comment_count);
									   // The count shows the remaining comments, e.g. 5 comments
									   // with one deleted gives "(4)".
									   comment_count.setText("(" + String.valueOf(adapter.getCount()) + ")");
									}
									else {
										State.alert("Nie udało się usunąć komentarza. " + delete_comment_response, ShowStreamItemActivity.this);
									}
							   }
						  });
					}
				 };
				 // One thread is started per delete; this method returns before the reply arrives.
				 Thread thread =  new Thread(null, runner,"powiadomienie");
				 thread.start();

				break;
			}
			case R.id.show_profile: {
				String user_id = c.getUser().getId();

				Intent i = new Intent(this, ShowUserActivity.class);
				i.putExtra("userId", user_id);
				startActivity(i);
				break;

			}
		 }

		// Returns false for both handled ids and for any other.
		return false;
	}

    /**
     * Runs on the UI thread through deletePostRunner.
     */
    private void deletePostCallback() {
		if (delete_post_response != null && delete_post_response.equals("200")) {
			// Set only on success; on failure no result is set here before finishing.
			setResult(RESULT_ITEM_DELETED);
			State.alert("Informacja została usunięta.", this);
		}
		else {
			State.alert("Wystąpił błąd: " + delete_post_response, this);
		}
		// The screen closes whether or not the delete worked.
		finish();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
    }

    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Any other request or result, including a cancelled new comment, is passed on to
        // item_loader.
        if (requestCode == NEW_COMMENT_ACTIVITY && resultCode == RESULT_OK) {
        	refresh();
        }
    	else {
    		this.item_loader.onActivityResult(requestCode, resultCode, data, this);
    	}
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
		item_loader.refresh();
		comments_loader.refresh();
	}

    /**
     * Row adapter for comments; binding any row also rewrites the comment count in the header.
     */
    private class CommentsAdapter extends ArrayAdapter<Comment> {
        /**
         * Reports that not all items are enabled, yet isEnabled below accepts every position.
         */
        public boolean areAllItemsEnabled() 
        { 
            return false; 
        } 

        public boolean isEnabled(int position) 
        { 
            return true; 
        } 

        private ArrayList<Comment> items;
        public CommentsAdapter(Context context, int textViewResourceId, ArrayList<Comment> objects) {
                super(context, textViewResourceId, objects);
                // Keeps the list handed to the base ArrayAdapter, so items.get(position) reads the
                // rows the adapter shows.
                this.items = objects;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row view is reused when the list passes one in; otherwise a new row
                // is inflated.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_comment, null);
                }
                Comment q = items.get(position);
                if (q != null) {
                	TextView time = (TextView) v.findViewById(R.id.comment_time);
                	TextView content = (TextView) v.findViewById(R.id.comment_content);
                	ImageView image = (ImageView) v.findViewById(R.id.comment_image);
                	// update comments count
                    TextView comment_count = (TextView) findViewById(R.id.comment_count);
                    comment_count.setText("(" + String.valueOf(items.size()) + ")");

                	String name = q.getUser().getName();
                	String text = name + " " + q.getDescription();
                	SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                	// author name in bold
                	ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), text.indexOf(name), text.indexOf(name) + name.length(), 0);
                	content.setText(ssb);
                    // Author lookup goes through the shared commentUsers map.
                    User u = q.getUserSmarty(commentUsers);

                    time.setText(State.getTimeString(q.getCreatedAt()));

                    if (u != null) {
                        Bitmap bitmap = u.getImage();
                        // Shows whatever bitmap the user holds now; a download task for this row's
                        // ImageView starts only while isImgFetched is false.
                        image.setImageBitmap(bitmap);
                        if (! u.isImgFetched()) {
              	            DownloadBitmapTask t = new DownloadBitmapTask(image, ShowStreamItemActivity.this);
               	            t.execute(u);
            	        }
                    }
                }
                return v;
        }
    }  // class


	/**
	 * Loads comments for streamItemId; the argument is not read. On any exception it logs and
	 * returns null, and the comments field keeps its earlier list.
	 */
	public ArrayList<Comment> fetchItems(String comment) {
		ArrayList<Comment> items = null;
		try {
			items = Comment.fetchComments(commentUsers, streamItemId, ShowStreamItemActivity.this);
			comments = items;
			State.log("ilosc komci: " + comments);
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e.getMessage());
		}
		return items;
	}

	/**
	 * Loads item details for streamItemId and stores them in stream_item; on any exception it logs
	 * and returns null, and the argument is not read.
	 */
	public StreamItem fetchItem(String comment) {
		StreamItem item = null;
		try {
			item = StreamItem.fetchStreamItemDetails(streamItemId, ShowStreamItemActivity.this);
			stream_item = item;
		} catch (Exception e) {
			State.log("BACKGROUND_PROC " + e.getMessage());
		}
		return item;
	}

	
	/**
	 * A null item leaves every view untouched. The listeners below capture this parameter, which
	 * hides the stream_item field.
	 */
	public void updateItem(final StreamItem stream_item, String second_argument) {
		State.log("Activity = " + stream_item) ;
		if (stream_item != null) {
            TextView description = (TextView) findViewById(R.id.description);
            description.setText(stream_item.getContent());
            final User user = stream_item.getUser();
            State.log("User = " + user);

            TextView comment_count = (TextView) findViewById(R.id.comment_count);
            // Uses the item's own count; CommentsAdapter.getView later overwrites it with the size
            // of the loaded list.
            comment_count.setText("(" + stream_item.getCommentsCount() + ")");

            if (user != null) {
            	TextView name = (TextView) findViewById(R.id.user_name);
                ImageView image = (ImageView) findViewById(R.id.avatar);
                TextView ranking = (TextView) findViewById(R.id.stat1_n);
                TextView points = (TextView) findViewById(R.id.stat2_n);
                TextView achievements = (TextView) findViewById(R.id.stat3_n);
                TextView checkins = (TextView) findViewById(R.id.stat4_n);

                name.setText(user.getName());
                ranking.setText("#" + user.getPosition());
                points.setText(String.valueOf(user.getPoints()));
                achievements.setText(String.valueOf(user.getAchievements()));
                checkins.setText(String.valueOf(user.getCheckins()));

                // if current user is author of item, make it deletable
				if (user.getId().equals(((State)getApplication())
						.getCurrentUser().getId()) && stream_item.getType().equals("Activity::CreatePostActivity")) {   

					// The icon is shown only when the ids match and the type is exactly
					// "Activity::CreatePostActivity"; otherwise it keeps the visibility the layout
					// gives it.
					ImageView delete_view = (ImageView) findViewById(R.id.delete_icon);
					if (delete_view != null) {
						delete_view.setVisibility(android.view.View.VISIBLE);
						delete_view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								new AlertDialog.Builder(ShowStreamItemActivity.this)
										.setTitle("Usuwanie wpisu")
										.setMessage("Na pewno usunąć tę informację?")
										.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

												// Network is checked when the user confirms; without
												// it a toast is shown and nothing is deleted.
												if (State.isNetworkAvailable(getApplicationContext())) {
													new Thread(new Runnable() {
														public void run() {
															try {
																delete_post_response = StreamItem.deleteItem(streamItemId, ShowStreamItemActivity.this);
																// If deleteItem throws, the catch below runs the
																// callback instead, which reports the failure.
																runOnUiThread(deletePostRunner); // call callback
	
															} catch (Exception e) {
																e.printStackTrace();
																runOnUiThread(deletePostRunner);
															}
														}
													}).start();
												} else {
													String msg = getResources().getString(R.string.no_internet_connection);
													Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
												}
											}
										}).setNegativeButton("Nie", null).show();
							}
						});
					}
                }


                name.setText(user.getName());
                // The avatar download starts only while the user's image has not been fetched.
                if (! user.isImgFetched()) {
      	            DownloadBitmapTask t = new DownloadBitmapTask(image, ShowStreamItemActivity.this);
       	            t.execute(user);
    	        }
                
                View strem_item_header = (View) findViewById(R.id.relative_1);
        		// Tapping the item header opens the author's profile, but only while network is
        		// available.
        		strem_item_header.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				if (State.isNetworkAvailable(getApplicationContext())) {
        					String user_id = user.getId();
        					Intent intent = new Intent(ShowStreamItemActivity.this,ShowUserActivity.class);
         					intent.putExtra("userId", user_id);
        					startActivity(intent);
        				} 
        				else {
        					String msg = getResources().getString(R.string.no_internet_connection);
        					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        				}
        			}
        		});
            }
            
            
            // Place views are wired only when the item has a place name.
            if (stream_item.getPlaceName() != null) {
            	TextView place_name = (TextView) findViewById(R.id.place_name);

            	final ShowStreamItemActivity activity = this;
                place_name.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				if (State.isNetworkAvailable(getApplicationContext())) {
        					final ProgressDialog progressDialog = ProgressDialog.show(activity, "", 
        							getResources().getString(R.string.fetching_place));
        					// Created inside onClick on the UI thread, so handleMessage runs there
        					// and may dismiss the dialog and start activities.
        					final Handler handler = new Handler() {
        						public void handleMessage(Message msg) {
        							progressDialog.dismiss();
        					    	// A null object means the fetch threw an IOException or
        					    	// returned no place; both cases get the same toast as a
        					    	// non-Place object.
        					    	if (msg.obj != null) {
        					    		if (msg.obj instanceof Place) {
        				    				Place place = (Place) msg.obj;
        				    				String placeName = place.getName();
        				    				String placeId = place.getId();
        				    				double place_lat = place.getLat();
        				    				double place_lon = place.getLng();
        				    				
        				    				Intent intent = new Intent(getApplicationContext(), TabsPlaceActivity.class);
        		            				intent.putExtra("placeId", placeId);
        		            				intent.putExtra("placeName", placeName);
        		            				intent.putExtra("placeLatitude", place_lat);
        		            				intent.putExtra("placeLongitude", place_lon);
        		            				startActivity(intent);
        					    		} 
        					    		else {
        					    			Toast.makeText(
            					    				getApplicationContext(), 
            					    				getResources().getString(R.string.failed_fetching_place),
            					    				Toast.LENGTH_SHORT).show();
        					    		}
        					    	} 
        					    	else {
        					    		Toast.makeText(
        		    						getApplicationContext(), 
        		    						getResources().getString(R.string.failed_fetching_place),
        		    						Toast.LENGTH_SHORT).show();
        					    	}
        						}
        					};
        					
        					Thread fetchPlaceThread = new Thread(new Runnable() {
        						public void run() {
        				        	// fetch place
        							Place place = null;
        				            try {
										// The IOException is caught so a message is still sent and
										// the progress dialog is always dismissed.
										place = Place.fetchPlaceDetails(stream_item.getPlace_id(), getApplicationContext());
									} catch (IOException e) {
						            } 
        				            Message msg = Message.obtain();
        				            msg.obj = place;
        				            // deliver the result on the UI thread
        				            handler.sendMessage(msg);
        						}
        					});
        					fetchPlaceThread.start();
        				} else {
        					String msg = getResources().getString(R.string.no_internet_connection);
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        				}
        			}
        		});
                
                TextView atsign = (TextView) findViewById(R.id.at_sign);
                atsign.setText("@");
        		place_name.setText(stream_item.getPlaceName());
            }
            
            TextView time = (TextView) findViewById(R.id.post_time);
            time.setText(State.getTimeString(stream_item.getCreatedAt()));
            
            ImageView image = (ImageView) findViewById(R.id.item_image);
            Bitmap bitmap = stream_item.getImage();
            image.setImageBitmap(bitmap);
            // A download starts only when the image has not been fetched and the URL is non-empty.
            if (!stream_item.isImgFetched() && stream_item.getImageUrl().length() > 0) {
	            DownloadBitmapTask t = new DownloadBitmapTask(image, ShowStreamItemActivity.this);
 	            t.execute(stream_item);
            }

            if (stream_item.getImageUrl() != null && stream_item.getImageUrl().length() > 0) {
            	image.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
   						// The thumbnail URL is turned into the full-size one, e.g.
   						// ".../thumb/a.jpg" becomes ".../original/a.jpg"; the web view gets it
   						// with justPhoto set to "true".
   						String content_url = stream_item.getImageUrl().replace("/thumb/", "/original/");
   						Intent intent = new Intent(ShowStreamItemActivity.this, ShowWebViewActivity.class);
						intent.putExtra("contentUrl", content_url);
						intent.putExtra("contentTitle", "Foto");
						intent.putExtra("justPhoto", "true");
						startActivity(intent);
        			}
            	});
            }
        }	

	}


	/**
	 * Row taps only log; comment actions use the long-press menu.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		State.log("comment-selected");
	}


}
