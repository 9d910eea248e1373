/*
 * Fills a host-owned ArrayAdapter with a list fetched off the UI thread. refresh shows the
 * spinner, checks location and sign-in on the shared State application, then starts a thread whose
 * runnable calls the host's fetchItems and posts fetchItemsCallback to the UI thread. The callback
 * rebuilds the adapter from the result and hides the spinner. The host is held weakly, cast to
 * Activity and Context, and must forward onActivityResult here after the splash sign-in screen.
 */
package com.norlaria.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.norlaria.ShowSplashActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ListLoader<T> {
	/**
	 * Overwritten by the worker thread with whatever fetchItems returns, null included, and read
	 * only in the UI-thread callback.
	 */
	private ArrayList<T> items= null;
	private String name= "";
	private int spinner_id= -1;
	private boolean requiresUser= false;
	private boolean requiresLoc= false;
    public final int REQUIRE_USER= 123321;
    public final int REQUIRE_LOCATION= 567765;
	
	/**
	 * Touched only on the UI thread, in fetchItemsCallback.
	 */
	ArrayAdapter<T> item_adapter;
	
	WeakReference<ListActivityType<T>> activity;
	private Runnable fetchItemsRunner;
	private Runnable fetchItemsCallbackRunner;
	
	public ListLoader(String a_name, 
				ListActivityType<T> host,
				ArrayAdapter<T> a_item_adapter,
				int a_spinner_id,
				boolean a_requires_user,
				boolean a_requires_loc) {
		this.requiresUser= a_requires_user;
		this.requiresLoc= a_requires_loc;
		this.name= a_name;
		this.items= new ArrayList<T>();
		this.item_adapter= a_item_adapter;
		this.activity= new WeakReference<ListActivityType<T>>(host);
		this.spinner_id= a_spinner_id;
		
		fetchItemsRunner= new Runnable() {
	        @Override
	        public void run() {
	    		if (activity.get() != null) {
	    			items= activity.get().fetchItems(name);
	    			activity.get().runOnUiThread(fetchItemsCallbackRunner);
	    		}
	        }
		};
		
		fetchItemsCallbackRunner= new Runnable() {
            @Override
            public void run() {
        		fetchItemsCallback();
            }
		};
	}
	
	/**
	 * Clears the adapter first, so a null or empty result leaves it empty. For example, with 3
	 * fetched items the adapter ends up holding exactly those 3, in list order.
	 */
	protected void fetchItemsCallback() {
		item_adapter.notifyDataSetInvalidated();
		item_adapter.clear();
		if (items != null) {
	    	if (items.size() > 0) {
				item_adapter.notifyDataSetChanged();
		            for (int i= 0; i < items.size(); i++) {
		            	item_adapter.add(items.get(i));
		            }
		        }
		}
		item_adapter.notifyDataSetChanged();
		this.hideSpinner();
	}

	/**
	 * Does nothing when spinner_id is negative or the host is gone.
	 */
	private void hideSpinner() {
		if ((this.spinner_id >= 0) && (activity.get() != null)) {
			activity.get().findViewById(this.spinner_id).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same flow as ItemLoader.refresh, but startActivityForResult is called through the host
	 * interface.
	 */
	public void refresh() {
		ListActivityType<T> host= this.activity.get();
		if (host != null) {
			activity.get().findViewById(this.spinner_id);
			this.showSpinner();
			
	        State app= (State) host.getApplication();
	        if (requiresLoc && (app.getCurrentLocation() == null)) {
        		// No return here, so loading continues even without a location.
        		State.showNoLocExitDialog((Activity) host);
	        }
	        if (requiresUser) { 
	            if (! app.isUserSignedIn()) {
	            	// The splash screen opens only when setLoginOpen returns false; otherwise
	            	// nothing loads and the spinner stays.
	            	if (! app.setLoginOpen()) {
		    			Intent intent= new Intent((Context) host, ShowSplashActivity.class);
		    			host.startActivityForResult(intent, REQUIRE_USER);
	            	}
	            } else {
	    			Thread thread= new Thread(null, fetchItemsRunner, "fetching items");
		    		thread.start();
	            }
	        } else { // does not require login
    			Thread thread= new Thread(null, fetchItemsRunner, "fetching items");
	    		thread.start();
	    	}
	        
		}
	}

	private void showSpinner() {
		if ((this.spinner_id >= 0) && (activity.get() != null)) {
			activity.get().findViewById(this.spinner_id).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * After a successful sign-in this calls the host's refresh, not this loader's, so the host's
	 * refresh must call back into this loader to load data.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data, Activity host) {
        // SIGN-IN REQUEST
        State app= (State) host.getApplication();
        switch (requestCode) {
        case REQUIRE_USER:
            app.clearLoginOpen();
            if (!app.isUserSignedIn()) {
                host.finish();
            } else {
            	((ListActivityType) host).refresh();
            }
            return true;
        }
        return false;
	}
}
