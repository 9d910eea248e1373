/*
 * Lets shared code refresh an activity and reach its UI thread and views.
 */
package com.norlaria.global;

import android.view.View;

public interface RefreshableActivityType {
	public void refresh ();
	void runOnUiThread (Runnable target);
	<V extends View> V findViewById (int id);
}
