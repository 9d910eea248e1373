/*
 * Splash screen that tries to restore the last session and otherwise offers sign-in and sign-up.
 * On creation it calls trySigningIn, which reads the stored email and encrypted password from
 * preferences and decrypts the password. It then signs in on a worker thread and reports the
 * response code to a UI-thread handler. The buttons are wired only when a current location is
 * known, and each opens its screen for result. onActivityResult closes the splash screen once
 * State reports a signed-in user.
 */
package com.norlaria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.norlaria.global.SimpleCrypto;
import com.norlaria.global.State;
import com.norlaria.model.User;

public class ShowSplashActivity extends Activity
{
	public static final int SIGNIN = 1;
	public static final int SIGNUP = 2;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		final State app = (State)ShowSplashActivity.this.getApplication();

		// Finishes whenever a user is signed in, whichever screen returned and whatever its result
		// code.
		if(app.isUserSignedIn())
		{
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_splash);

		// loginAttempts is static on State, so it counts across recreations of this screen and
		// stops automatic sign-in after MAX_LOGIN_ATTEMPTS tries.
		if(State.loginAttempts < State.MAX_LOGIN_ATTEMPTS)
		{
			this.trySigningIn();
			State.loginAttempts++;
		}

		final ImageButton signin = (ImageButton) findViewById(R.id.signin);
		final ImageButton signup = (ImageButton) findViewById(R.id.signup);
		final State app = (State)ShowSplashActivity.this.getApplication();

		State.log(String.valueOf(app.getCurrentLocation()));

		// Without a known location the sign-in and sign-up buttons get no listeners, and an exit
		// dialog is shown instead.
		if(app.getCurrentLocation() == null)
		{
			State.showNoLocExitDialog(this);
		}
		else
		{
			signin.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						ShowSplashActivity.this.startActivityForResult(new Intent(ShowSplashActivity.this, ShowSignInActivity.class), SIGNIN);
					}
				}
			);
			signup.setOnClickListener
			(	
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						ShowSplashActivity.this.startActivityForResult(new Intent(ShowSplashActivity.this, ShowSignUpActivity.class), SIGNUP);
					}
				}
			);
		}
	}

	// Restores the previous session from the stored credentials, if any
	private void trySigningIn()
	{
		final String loading_msg = this.getResources().getString(R.string.restoring_session);
		final ProgressDialog progressDialog = ProgressDialog.show(ShowSplashActivity.this, "", loading_msg);
		// The handler is built on the UI thread, so handleMessage dismisses the dialog there. A
		// response code of 200 closes the splash screen, and any other code leaves it open.
		final Handler handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					progressDialog.dismiss();

					if(msg.arg1 == 200)
					{
						ShowSplashActivity.this.finish();
					}

					return;
				}
			};
		final SharedPreferences settings = ((State)this.getApplication()).getSharedPreferences("norlaria_prefsv7", MODE_PRIVATE);
		final String last_user_name = settings.getString("user_email", null);
		final String last_password = settings.getString("user_password", null);

		// Sign-in runs only when both a stored email and a password that decrypts to non-null are
		// present. Every other path dismisses the dialog at once.
		if(last_password != null)
		{
			final String decryptedPassword = SimpleCrypto.decrypt("YOUR_ENCRYPTION_KEY", last_password);

			if((last_user_name != null) && (decryptedPassword != null))
			{
				new Thread
				(	
					new Runnable()
					{
						public void run()
						{
							int responseCode = User.signin(last_user_name, decryptedPassword, ShowSplashActivity.this.getApplicationContext());

							Message msg = Message.obtain();
							msg.arg1 = responseCode;

							handler.sendMessage(msg);
						 }
					 }
				).start();
			}
			else
			{
				progressDialog.dismiss();
			}
		}
		else
		{
			progressDialog.dismiss();
		}
		
		return;
	}
}
