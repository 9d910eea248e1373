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
import android.widget.EditText;
import android.widget.Toast;

import com.norlaria.global.State;
import com.norlaria.model.User;

/**
 * E-mail and password form. On a successful sign-in the screen closes with RESULT_OK; otherwise
 * it stays open with a message.
 */
public class ShowSignInActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_signin);
		final EditText email_input = (EditText) findViewById(R.id.email);
		final EditText password_input = (EditText) findViewById(R.id.password);
		email_input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		// Hide the soft keyboard when enter is pressed in the password field
		password_input.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(password_input.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(State.isNetworkAvailable(getApplicationContext()))
				{
					(new SignInTask()).execute(email_input.getText().toString(), password_input.getText().toString());
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public class SignInTask extends AsyncTask<String, Void, Integer>
	{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			this.dialog = ProgressDialog.show(ShowSignInActivity.this, "", getString(R.string.wait), true);
		}

		@Override
		protected Integer doInBackground(String... credentials)
		{
			return User.signin(credentials[0], credentials[1], ShowSignInActivity.this);
		}

		@Override
		protected void onPostExecute(Integer status)
		{
			dialog.dismiss();
			if(status == 200)
			{
				ShowSignInActivity.this.setResult(RESULT_OK);
				ShowSignInActivity.this.finish();
			}
			else if(status == 401)
			{
				Toast.makeText(ShowSignInActivity.this, "Nieprawidłowy e-mail lub hasło.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(ShowSignInActivity.this, R.string.restore_session_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
