/*
 * Displays one notification, fetched by the id in the intent. An ItemLoader built in onCreate has
 * this activity as host, which supplies fetchItem (Notification.fetchNotificationDetails) and
 * updateItem (image, name, description and time). When the image is not yet fetched,
 * DownloadBitmapTask is given the image view. The dismiss button closes the screen and the refresh
 * item reloads it, while a display_alert receiver shows the app's short notification.
 */
package com.norlaria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlaria.global.DownloadBitmapTask;
import com.norlaria.global.ItemActivityType;
import com.norlaria.global.ItemLoader;
import com.norlaria.global.State;
import com.norlaria.model.Notification;

public class ShowNotFriendInviteActivity extends Activity implements ItemActivityType<Notification>{
	
	private ItemLoader<Notification> notification_loader; 
	private IntentReceiver intentReceiver;
	private Notification notification;
	/**
	 * Null when the intent has no extras or no "notificationId" key, and passed as it is to the
	 * fetch.
	 */
	private String notificationId;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// All activity results go to the loader; none are handled here.
		notification_loader.onActivityResult(requestCode, resultCode, data, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case R.id.refresh:
				refresh();
			break;
		}
		return true;
	}
	
	private void refresh(){
		notification_loader.refresh();
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		State.log("extrasy " +  extras);
		if(extras!=null){
			notificationId = extras.getString("notificationId");
		}
		setContentView(R.layout.show_notification_friend_invite);

		//one more button listener
		final Button dismiss_button = (Button) findViewById(R.id.dismiss_button);
		dismiss_button.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		//Inicjalizuj Lister
		notification_loader = new ItemLoader<Notification>("notification", this, Notification.class, R.id.progress_wrapper, true, true);
		notification_loader.refresh();
		
	}

	/**
	 * Exceptions from the fetch are logged and give null; module_name is ignored.
	 */
	public Notification fetchItem(String module_name){
		Notification notification = null;
		try{
			notification = Notification.fetchNotificationDetails(notificationId, ShowNotFriendInviteActivity.this);
			this.notification = notification;
		}catch(Exception e){
			State.log("BACKGROUND_PROC " + e);
		}
		return notification;
	}
	
	public void updateItem(Notification n, String name) {
		// A null notification leaves the views as laid out.
		if(n!=null){
			State.log("NAPIERAM! ATAKUJ\ufffd");
			ImageView image = (ImageView) findViewById(R.id.image);
			TextView name_text = (TextView) findViewById(R.id.name);
			TextView description_text = (TextView) findViewById(R.id.description);
			TextView time_text = (TextView) findViewById(R.id.time);
	
			Bitmap i = n.getImage();
			// The current bitmap is shown first, possibly null, and DownloadBitmapTask gets the
			// image view and this notification only when isImgFetched is false.
			image.setImageBitmap(i);
			if(n.isImgFetched()==false){
				DownloadBitmapTask t = new DownloadBitmapTask(image, ShowNotFriendInviteActivity.this);
				t.execute(n);
			}
			
			name_text.setText(n.getName());
			description_text.setText(n.getDescription());
			
			// The creation time is shown through State.getTimeString rather than as a raw value.
			time_text.setText(State.getTimeString(n.getCreatedAt()));
		}	
	}
	
	//Broadcast Receiver
	public void onStart(){
		super.onStart();
		// Subscribing in both onStart and onResume relies on the null check: on start followed by
		// resume, the first call registers and the second does nothing.
		subscribeToIntents();
	}

	public void onStop(){
		super.onStop();
		unsubscribeToIntents();
	}

	public void onResume(){
		super.onResume();
		subscribeToIntents();
	}

	public void onPause(){
		super.onPause();
		// Pause unregisters and clears the field, so the following onStop finds it null and does
		// nothing, and a resume without a stop registers a new receiver.
		unsubscribeToIntents();
	}
	
	private void subscribeToIntents(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norlaria.intent.display_alert");

		State.log(String.valueOf(intentReceiver));
		
		if(intentReceiver == null){
			intentReceiver = new IntentReceiver();
			registerReceiver(intentReceiver, intentFilter);
			State.log("++ BroadCastReceiver " + getClass().getName());
		}
	}
	
	private void unsubscribeToIntents(){
		if(intentReceiver!=null){
			State.log("-- BroadCastReceiver " + getClass().getName());
			unregisterReceiver(intentReceiver);
		}
		intentReceiver=null;
	}
	
	private class IntentReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(action.equals("com.norlaria.intent.display_alert")){
				State app = (State) getApplication();
				app.showShortNotification(ShowNotFriendInviteActivity.this);
			}
		}
	}
}
