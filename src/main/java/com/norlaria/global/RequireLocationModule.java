/*
 * Shows an alert and finishes the activity when the State application has no current location;
 * otherwise it does nothing.
 */
package com.norlaria.global;

import android.app.Activity;

public class RequireLocationModule
{
	public static void checkLocation (Activity a)
	{
		// Sprawdzmy, czy lokacja jest znana
		State app = (State) a.getApplication();
		MyLocation loc = app.getCurrentLocation();
		if (loc == null)
		{
			State.alert("Aplikacja nie mo\u017ce uzyska\u0107 danych o Twoim aktualnym po\u0142o\u017ceniu", a);
			a.finish();
		}
	}
}
