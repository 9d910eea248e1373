/*
 * Lets the user answer a quest's question at a place. The quest id, place id, question and place
 * name come from the starting intent's extras. The send button posts the typed answer through
 * QuestAnswer.answerQuest on a worker thread and maps the integer result on the UI thread. A 0
 * opens the success screen, a 1 shows an incorrect-answer dialog, and any other value shows a
 * dialog saying the user is too far away. When the success screen returns, the activity finishes
 * with Activity.RESULT_OK.
 */
package com.norlaria;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norlaria.global.State;
import com.norlaria.model.QuestAnswer;

import java.io.IOException;

public class NewAnswerActivity extends Activity implements View.OnClickListener {
	/**
	 * These are the extra keys a caller must use. onCreate reads all four straight from getExtras,
	 * so the starting intent must carry extras.
	 */
	public static final String QUEST_ID = "QuestId";
	public static final String PLACE_ID = "PlaceId";
	public static final String QUESTION = "Question";
	public static final String PLACE_NAME = "placeName";
	public static final int ANSWER_QUESTION = 1280;
	/**
	 * Inside this class this constant hides Activity.RESULT_OK, so onActivityResult names
	 * Activity.RESULT_OK explicitly.
	 */
	public static final int RESULT_OK = 1281;
	public static final int RESULT_CANCELLED = 1282;

	private String questId;
	private String placeId;
	private String placeName;
	private EditText answerEditText;
	/**
	 * The progress view. It is invisible after onCreate, visible while the request runs, and
	 * hidden again in each result branch.
	 */
	View spinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_answer);
		spinner = (View) findViewById(R.id.im_doing_checkin);
		spinner.setVisibility(View.INVISIBLE);
		findViewById(R.id.send_answer).setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		questId = extras.getString(QUEST_ID);
		placeId = extras.getString(PLACE_ID);
		placeName = extras.getString(PLACE_NAME);
		String question = extras.getString(QUESTION);
		TextView questionTextView = (TextView) findViewById(R.id.question_text);
		answerEditText = (EditText) findViewById(R.id.edit_text);
		
		
		answerEditText.setOnKeyListener(new View.OnKeyListener()
        {

        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event)
        	{
        		// Only the key-down of Enter is consumed: it closes the keyboard without inserting
        		// a newline. Other keys pass through.
        		if ( (event.getAction() == KeyEvent.ACTION_DOWN) &&
        				(keyCode == KeyEvent.KEYCODE_ENTER) )
        		{
        			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(answerEditText.getWindowToken(), 0);

        			return true;
        		}
        		return false;
        	}
        });
		
		questionTextView.setText(question);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning activity ends this one with Activity.RESULT_OK, whatever the request or
		// result code. Only the success screen is started for a result here.
		super.onActivityResult(requestCode, resultCode, data);
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		spinner.setVisibility(View.VISIBLE);
		final Resources resources = this.getResources();
		final NewAnswerActivity activity = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answerText = answerEditText.getText().toString();
				// A thrown IOException leaves the value at 3. 3 is neither 0 nor 1, so the failure
				// lands in the final branch and shows the too-far dialog.
				int result = 3;
				try {
					result = QuestAnswer.answerQuest(activity, placeId, questId, answerText);
				} catch (IOException e) {

				}

				// Each branch posts its work through runOnUiThread, because the spinner, the
				// dialogs and startActivityForResult need the UI thread.
				if (result == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							spinner.setVisibility(View.INVISIBLE);
							// The success screen receives the acceptance message and the place
							// name.
							Intent intent = new Intent(NewAnswerActivity.this, ShowAnswerCreatedActivity.class);
							String acceptedString = "Odpowiedź została zaakceptowana.\nSprawdź postęp w misjach.";
							intent.putExtra("message", acceptedString);
							intent.putExtra("place_name", placeName);
							startActivityForResult(intent, 0);
						}
					});
				} else if (result == 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							spinner.setVisibility(View.INVISIBLE);
							State.alertDialog("Hmm...", resources.getString(R.string.quest_answer_incorrect),
									"Spróbuj jeszcze raz", activity);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							spinner.setVisibility(View.INVISIBLE);
							State.alertDialog("Hmm...", "Może tak, może nie. Jesteś zbyt daleko od tego miejsca.",
									"Spróbuj jeszcze raz", activity);
						}
					});
				}
			}
		}).start();
	}

}
