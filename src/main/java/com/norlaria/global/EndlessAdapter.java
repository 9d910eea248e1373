package com.norlaria.global;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.adapter.AdapterWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps an adapter and adds a pending row at the end. Showing that row starts a background load,
 * and this repeats until keepOn(false) or a load reports no more data.
 */
public abstract class EndlessAdapter extends AdapterWrapper {
    private View pendingView=null;
    private Context context=null;
    private AtomicBoolean keepOnAppending=new AtomicBoolean(true);
    private int pendingResource=-1;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        super(wrapped);
        this.context=context;
        this.pendingResource=pendingResource;
    }
    /**
     * Constructor wrapping a supplied ListAdapter
     */
    public EndlessAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    /**
     * Called when new data is needed.
     *
     * @return true if there might be more data, false otherwise
     * @throws Exception
     */
    abstract protected boolean cacheInBackground() throws Exception;

    /**
     * Called after new data is loaded via cacheInBackground().
     */
    abstract protected void appendCachedData();

    /**
     * Allows the code which knows when there is no more data to prevent
     * the AppendTask from being invoked.
     *
     * @param value true if there is more data, false otherwise
     */
    public void keepOn(boolean value) {
        keepOnAppending.set(value);
    }

    @Override
    public int getCount() {
    	// While more data may come, one extra row holds the pending view, e.g. 20 wrapped items
    	// give a count of 21.
    	if (keepOnAppending.get()) {
    		return(super.getCount() + 1); // one for "Loading..."
    	}

    	return(super.getCount());
    }

    @Override
    public int getItemViewType(int position) {
        // The row just past the wrapped items is the pending row, kept out of view recycling.
        return (position == getWrappedAdapter().getCount() ? IGNORE_ITEM_VIEW_TYPE
                : super.getItemViewType(position));
    }

    @Override
    public int getViewTypeCount() {
        // One extra type for the pending row.
        return(super.getViewTypeCount()+1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == super.getCount() && keepOnAppending.get()) {
            // A non-null pending view marks a load in flight, so repeated getView calls for that
            // row start only one AppendTask.
            if (pendingView == null) {
                pendingView= getPendingView(parent);

                AppendTask task= new AppendTask();

                task.execute();
            }

            return(pendingView);
        }
        
        return(super.getView(position, convertView, parent));
    }

    /**
     * Called if cacheInBackground () raises an exception. Default implementation
     * logs it. You can override this to call something else,
     * such as an AlertDialog to warn the user, if you wish. This method
     * runs on the UI thread, so do not block it.
     *
     * Note that if you return false, you may wish to call keepOn() later
     * to restart appending.
     *
     * @param pendingView the View representing the pending row
     * @param e the Exception that was triggered
     * @return false if no futher attempts to load data should be made,
     *         true otherwise
     */
    protected boolean onException(View pendingView, Exception e) {

        Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
        State.log(String.valueOf(e));
        // Returning false stops appending, so the pending row disappears after the next refresh.
        return(false);
    }

    /**
     * Inflates pending view using the pending resource
     * supplied in the constructor.
     */
    protected View getPendingView(ViewGroup parent) {
        if (context!=null) {
            LayoutInflater inflater=
                (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return(inflater.inflate(pendingResource, parent, false));
        }

        throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
    }
    /**
     * Returns context supplied in constructor. This can be
     * useful for loading off a pending view resource, getting
     * a layout inflater, etc. Can also be null if not supplied
     * in the constructor.
     */
    protected Context getContext() {
        return(context);
    }

    class AppendTask extends AsyncTask<Void, Void, Exception> {
        private boolean more;

        @Override
        protected Exception doInBackground(Void... params) {
            Exception result=null;

            try {
                // Runs off the UI thread. The returned flag decides whether the pending row keeps
                // being shown; it takes effect on the UI thread, with the data.
                more=cacheInBackground();
            }
            catch (Exception e) {
                result=e;
            }

            return(result);
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                // Runs on the UI thread, so the wrapped adapter is changed only there.
                keepOnAppending.set(more);
                appendCachedData();
            }
            else {
                keepOnAppending.set(onException(pendingView, e));
            }

            // Clearing it lets the next display of the pending row start another load. The notify
            // then recomputes the count with or without that row.
            pendingView=null;
            notifyDataSetChanged();
        }
    }
}
