/*
 * Posts a comment to the post named by the "postId" extra. The send button starts a worker thread.
 * If the text is empty, the thread only shows an alert on the UI thread. Otherwise it calls
 * Comment.postComment, shows a thank-you or failure message and sets the matching result. The
 * activity then finishes.
 */
package com.norlaria;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.norlaria.global.State;
import com.norlaria.model.Comment;

public class NewCommentActivity extends Activity {

	/**
	 * The id of the post being commented on, read from the "postId" extra.
	 */
	private String postId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();   	
		if (extras != null) {
			postId = extras.getString("postId");
		} else {
			finish();
		}
		
		setContentView(R.layout.new_comment);
		// A final copy, so the worker runnable can capture it.
		final String pID = postId;
		final EditText edittext= (EditText) findViewById(R.id.edit_text);
		edittext.setOnKeyListener(new View.OnKeyListener()
        {

        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event)
        	{
        		if ( (event.getAction() == KeyEvent.ACTION_DOWN) &&
        				(keyCode == KeyEvent.KEYCODE_ENTER) )
        		{
        			InputMethodManager inputManager = (InputMethodManager)
        					getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 



        			// The keyboard is hidden using whichever view has focus, and the Enter
        			// key-down is consumed so no newline is inserted.
        			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
        					InputMethodManager.HIDE_NOT_ALWAYS);
        			return true;
        		}
        		return false;
        	}
        });
		
		final Button send_post = (Button) findViewById(R.id.send_post);

		send_post.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final String comment = edittext.getText().toString();
				// Disabled on the tap itself, so a second quick tap cannot post the comment again.
				if (comment.length() > 0) send_post.setEnabled(false);

		  	  Runnable r = new Runnable(){
					
				   public void run() {
							 runOnUiThread(
					                    new Runnable() {
					                        public void run() {
					        					// For empty text only the alert appears. The button
					        					// stays enabled, and the check below stops the
					        					// worker before anything is posted.
					        					if (comment == null || comment.length() == 0)
					        					      State.alert("Jeszcze nic nie napisa\u0142e\u015b", NewCommentActivity.this);
					        					else
							        					send_post.setEnabled(false);
					                        }
					                    }
					            );

						if (comment != null && comment.length() > 0){
							// A blocking post on the worker thread. The status string is handed to
							// the UI thread.
							final String result = Comment.postComment(pID, comment, (State)getApplication());
							runOnUiThread(
				                    new Runnable() {
				                        public void run() {
				        	
				       						


				        	     			 // "200", "201" and "406" all count as success. For
				        	     			 // example, "406" thanks the user and returns
				        	     			 // RESULT_OK. Any other status is appended to the
				        	     			 // failure message.
				        	     			 if (result.equals("200") || result.equals("406") || result.equals("201")){
				        	     				// The message is shown with the Application as its
				        	     				// context, which outlives this activity; the
				        	     				// activity finishes right after.
				        	     				State.alert_l("Dzi\u0119kujemy za komentarz.\nZdobywasz punkty do rankingu.", NewCommentActivity.this.getApplication());
				        	     			     setResult(RESULT_OK);

				        	     			 } else {
				        	     				 State.alert_l("Nie uda\u0142o si\u0119 doda\u0107 komentarza " + result, NewCommentActivity.this.getApplication());
							      	             setResult(RESULT_CANCELED);
				        	     			 }
				        	     			 
				                        	
				        	     			 
				        	    			 // Reached after both outcomes of a post; an empty
				        	    			 // comment never gets here.
				        	    			 finish();
				                        }
				                    }
				            );
						}
				   }

		  	  };
				Thread thread =  new Thread(null, r,"powiadomienie");
				thread.start();
			}
		});
	}
}
