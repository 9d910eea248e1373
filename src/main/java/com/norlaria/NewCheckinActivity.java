/*
 * Checks the user in at a place whose id and name come from the starting intent. The button reads
 * the private checkbox, then starts a worker thread that calls Place.postCheckin. That result is
 * stored in a field and read by a UI-thread runnable posted afterwards. Status "200" or "201"
 * returns RESULT_OK with the server's message; any other status returns RESULT_CANCELED. The
 * activity finishes either way.
 */
package com.norlaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaria.global.State;
import com.norlaria.model.Place;
import com.norlaria.model.ResultWithStatus;

public class NewCheckinActivity extends Activity {
        /**
         * Written by the worker thread and read only inside the UI runnable that the worker posts
         * after the call returns.
         */
        private ResultWithStatus result;
        private String placeId;
        private String placeName;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    		Bundle extras = getIntent().getExtras();   	
    		if (extras != null) {
    			this.placeId = extras.getString("placeId");
    			this.placeName = extras.getString("placeName");
    		} else {
    			finish();
    		}

            setContentView(R.layout.new_checkin);
            
            View spinner = (View) findViewById(R.id.im_doing_checkin);
			// Hidden until a check-in request begins.
			spinner.setVisibility(View.GONE);

			
			TextView name = (TextView) findViewById(R.id.name);
			name.setText(placeName);

   
			
			final Button checkin = (Button) findViewById(R.id.checkin_button);
			
			checkin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
			
					CheckBox friends_checkbox = (CheckBox) findViewById(R.id.checkbox_private);
					// Read on the UI thread at tap time, so the worker thread gets a fixed value.
					final boolean is_private = friends_checkbox.isChecked();
					
									  final State app = (State)getApplication();
									  final View spinner = (View) findViewById(R.id.im_doing_checkin);

					  
					  Runnable r = new Runnable(){
						
							   public void run() {
								     // The worker thread cannot touch views, so showing the
								     // spinner and disabling the button are posted to the UI
								     // thread. The tap has already disabled the button.
								     runOnUiThread(
							                    new Runnable() {
							                        public void run() {
							                        	spinner.setVisibility(View.VISIBLE);
							        					checkin.setEnabled(false);
							                        }
							                    }
							            );

								        // This is a blocking call on the worker thread. The
								        // runnable posted next runs after the earlier spinner
								        // runnable, because runOnUiThread posts from this thread
								        // reach the UI thread in order.
								        result = Place.postCheckin(placeId, is_private, false, app);
								        runOnUiThread(
								                    new Runnable() {
								                        public void run() {
								                        	
								                        	spinner.setVisibility(View.GONE);
								       						


								        	     			 // Both "200" and "201" count as success. For
								        	     			 // example, "201" returns RESULT_OK with
								        	     			 // result.result under the "message" extra.
								        	     			 if ((result.status.equals("200") || result.status.equals("201") )){

															     // Reuses the intent that started this activity, so
															     // the caller gets back its placeId and placeName
															     // extras along with the message.
															     Intent intent = getIntent();
															     intent.putExtra("message", result.result);
								        	     			       setResult(RESULT_OK, intent);

								        	     			 } else {
								      	       	                // Any other status returns no data, and the activity
								      	       	                // still finishes below.
								      	       	                setResult(RESULT_CANCELED);
								        	     			 }
								        	     			 

								        	    				finish();
								                                
								                        }
								                    }
								            );
							   }

					  };
						Thread thread =  new Thread(null, r,"powiadomienie");

					  
								// When offline, only a toast appears. The button stays enabled and
								// the thread is never started, so the user can tap again.
								if (State.isNetworkAvailable(getApplicationContext())){
									checkin.setEnabled(false);
									thread.start();
					              } else {
							      	    	String msg = getResources().getString(R.string.no_internet_connection);
						        			 Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							        	 }
					  

		                    }
				});
        }
        
        @Override
        public void onActivityResult(int reqCode, int resultCode, Intent data) {
            // Only logs. This activity starts no activity for a result.
            super.onActivityResult(reqCode, resultCode, data);

            State.log("activity Result !!");
        } 

        @Override
        public void onResume(){
            super.onResume();
             
            
            State.log("wznaawiane apy");
        }
    	 
       

}
