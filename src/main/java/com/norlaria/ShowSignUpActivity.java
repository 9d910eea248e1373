/*
 * Sign-up form that registers a new account in the background. The signup button starts a
 * SignUpTask when State reports a network. Its onPreExecute shows a blocking progress dialog,
 * doInBackground reads the form and calls User.register, and onPostExecute dismisses the dialog
 * and shows the returned text as a toast. The screen finishes with RESULT_OK only when the
 * application's stored user email then matches the typed email.
 */
package com.norlaria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norlaria.global.State;
import com.norlaria.model.User;

public class ShowSignUpActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_signup);
		final EditText user_name = (EditText) findViewById(R.id.screen_name);
		final EditText email_input = (EditText) findViewById(R.id.email);
		final EditText password_input = (EditText) findViewById(R.id.password);

		// The email field gets an email keyboard and the screen name capitalises each word; the
		// password field keeps whatever input type the layout gives it.
		email_input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		user_name.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		// Hide the soft keyboard when enter is pressed in the password field
		password_input.setOnKeyListener
		(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the ACTION_DOWN half of an Enter press is handled, so the keyboard is
				// hidden once per press. Returning true consumes that event, while other keys
				// return false and reach the field as usual.
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{				
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(password_input.getWindowToken(), 0);

					return true;
				}

				return false;
			}
		});

		final Button signup = (Button) findViewById(R.id.signup);
		signup.setOnClickListener
		(
			new View.OnClickListener() 
			{	
				public void onClick(final View v)
				{	
					// Without a network the task is never started and only a toast is shown.
					if(State.isNetworkAvailable(getApplicationContext()))
					{
						(new SignUpTask()).execute();
					}
					else
					{
						String msg = getResources().getString(R.string.no_internet_connection);						
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				}
			}
		);
	}

	public class SignUpTask extends AsyncTask<Void, Void, String>
	{		
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			this.dialog = ProgressDialog.show(ShowSignUpActivity.this, "", getString(R.string.wait), true);

			return;
		}
	
		@Override
		protected String doInBackground(Void... params)
		{
			final StringBuilder toast = new StringBuilder("");

			final EditText user_name = (EditText) findViewById(R.id.screen_name);
			final EditText email_input = (EditText) findViewById(R.id.email);
			final EditText password_input = (EditText) findViewById(R.id.password);
			final RadioGroup sex_input = (RadioGroup) findViewById(R.id.sex);

			String screen_name = user_name.getText().toString();
			String email = email_input.getText().toString();
			String password = password_input.getText().toString();
			// Sex is sent as a code: "2" when the female button is checked, otherwise "1", which
			// includes the case where nothing is checked.
			String sex = "1";

			if(sex_input.getCheckedRadioButtonId() == R.id.female)
			{
				sex = "2";
			}

			String message = "";

			try
			{
				// The same password is passed for both password parameters of User.register.
				message = User.register(screen_name, email, password, password, sex, ShowSignUpActivity.this);				
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
				// On failure the exception's message becomes the toast text, and the comma
				// replacement below is skipped.
				toast.append(e.getMessage());

				return toast.toString();
			}
			// The returned message is comma-separated, so "Email taken,Name too short" becomes two
			// toast lines.
			message = message.replaceAll(",", "\n");
			toast.append(message);
			
			return toast.toString();
		}

		@Override
		protected void onPostExecute(String result)
		{
			dialog.dismiss();

			if(result != null)
			{
				Toast.makeText(ShowSignUpActivity.this, result, Toast.LENGTH_SHORT).show();
			}

			final State app = (State)ShowSignUpActivity.this.getApplication();
			final EditText email_input = (EditText) findViewById(R.id.email);

			State.log(email_input.getText().toString());
			State.log(app.getUserEmail());

			// Success is judged by the application's stored user email matching the typed one, not
			// by the message text. Otherwise the form stays open for correction.
			if((app.getUserEmail() != null) && app.getUserEmail().equals(email_input.getText().toString()))
			{
				ShowSignUpActivity.this.setResult(RESULT_OK);
				ShowSignUpActivity.this.finish();
			}
		}		
	}
}
