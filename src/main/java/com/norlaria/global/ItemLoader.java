/*
 * Loads a single item of type T for an activity host without blocking the UI thread. refresh shows
 * the spinner, checks location and sign-in on the shared State application, then starts a thread
 * that runs fetchItemRunner. That runnable calls the host's fetchItem and posts
 * fetchItemCallbackRunner back to the UI thread, which hands the item to updateItem and hides the
 * spinner. The host is held weakly and is cast to Activity, so it must be an Activity as well as
 * an ItemActivityType. When sign-in is missing, a splash activity may be started, and the host
 * must forward its onActivityResult here to resume loading.
 */
package com.norlaria.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.norlaria.ShowSplashActivity;

import java.lang.ref.WeakReference;

public class ItemLoader<T> {
	private String name= "";
	private int spinner_id= -1;
	private boolean requiresUser= false;
	private boolean requiresLoc= false;
    /**
     * Request code passed to startActivityForResult in refresh and matched in onActivityResult.
     */
    public final int REQUIRE_USER= 123321;
    public final int REQUIRE_LOCATION= 567765;
	
	ArrayAdapter<T> item_adapter;
	
	/**
	 * Each use re-reads get() and does nothing once the host has been collected.
	 */
	WeakReference<ItemActivityType<T>> activity;
	private Runnable fetchItemRunner;
	private Runnable fetchItemCallbackRunner;
	
	/**
	 * Starts as an instance built through the type's no-arg constructor. It stays null if that
	 * fails, and is replaced by the fetch result on the worker thread.
	 */
	T item;
	
	public ItemLoader(String a_name, 
				ItemActivityType<T> host,
				Class<T> type,
				int a_spinner_id,
				boolean a_requires_user,
				boolean a_requires_loc) {
		this.requiresUser= a_requires_user;
		this.requiresLoc= a_requires_loc;
		this.name= a_name;
		try {
			this.item= type.newInstance();
		} catch (IllegalAccessException e) {
			State.log(String.valueOf(e));
		} catch (InstantiationException e) {
			State.log(String.valueOf(e));
		}
		this.activity= new WeakReference<ItemActivityType<T>>(host);
		this.spinner_id= a_spinner_id;
		
		fetchItemRunner= new Runnable() {
	        @Override
	        public void run() {
	    		if (activity.get() != null) {
	    			item= activity.get().fetchItem(name);
	    			((Activity) activity.get()).runOnUiThread(fetchItemCallbackRunner);
	    		}
	        }
		};
		
		fetchItemCallbackRunner= new Runnable() {
            @Override
            public void run() {
        		fetchItemCallback();
            }
		};
	}
	
	/**
	 * Runs on the UI thread; if the host is gone, the item is dropped and the spinner is left as
	 * it was.
	 */
	protected void fetchItemCallback() {
		if (activity.get()!= null) {
			activity.get().updateItem(item, name);
			this.hideSpinner();
		}
	}

	/**
	 * A negative spinner_id, the default -1, means there is no spinner to touch.
	 */
	public void hideSpinner() {
		if ((this.spinner_id >= 0) && (activity.get() != null)) {
			((Activity) activity.get()).findViewById(this.spinner_id).setVisibility(View.GONE);
		}
	}
	
	public void refresh() {
		ItemActivityType<T> host= this.activity.get();
		if (host != null) {
			((Activity)host).findViewById(this.spinner_id);
			this.showSpinner();
			
	        State app= (State) host.getApplication();
	        // Showing the dialog does not return, so the fetch below still starts without a
	        // location.
	        if (requiresLoc && (app.getCurrentLocation() == null)) {
        		State.showNoLocExitDialog((Activity) host);
	        }
	        if (requiresUser) { 
	            if (! app.isUserSignedIn()) {
	            	// The splash screen is started only when setLoginOpen returns false; otherwise
	            	// no fetch is started and the spinner stays visible.
	            	if (! app.setLoginOpen()) {
	    				Intent intent= new Intent((Context) host, ShowSplashActivity.class);
	    				((Activity) host).startActivityForResult(intent, REQUIRE_USER);
	            	}
	            } else {
	            	// Each refresh starts a new thread, and each thread overwrites the shared item
	            	// field.
	            	Thread thread= new Thread(null, fetchItemRunner, "fetching items");
		    		thread.start();
	            }
	        } else { // does not require login
    			Thread thread= new Thread(null, fetchItemRunner, "fetching items");
	    		thread.start();
	    	}
	        
		}
	}

	public void showSpinner() {
		if ((this.spinner_id >= 0) && (activity.get() != null)) {
			((Activity) activity.get()).findViewById(this.spinner_id).setVisibility(View.VISIBLE);
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data, Activity host) {
        // SIGN-IN REQUEST
        State app= (State) host.getApplication();
        switch (requestCode) {
        // Only the sign-in request is handled. The host finishes if the user is still not signed
        // in; otherwise it reloads, or this loader alone when the host has no refresh of its own.
        case REQUIRE_USER:
            // Clears the flag that setLoginOpen in refresh consulted, so a later refresh can open
            // the splash screen again.
            app.clearLoginOpen();
            if (!app.isUserSignedIn()) {
                host.finish();
            } else {
            	if (host instanceof RefreshableActivityType) ((RefreshableActivityType) host).refresh(); else refresh();
            }
            return true;
        }
        return false;
	}
}
