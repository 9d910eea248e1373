/*
 * Host contract for ListLoader: fetchItems runs on a worker thread and returns the rows, and the
 * other methods match Activity methods the loader calls.
 */
package com.norlaria.global;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

public interface ListActivityType<T> {
	public ArrayList<T> fetchItems(String name);
	
	public void runOnUiThread(Runnable runEx);
	
	public void refresh();
	
	public <V extends View> V findViewById(int spinner_id);
	public Application getApplication();
	public void startActivityForResult(Intent intent, int reqCode);
}
