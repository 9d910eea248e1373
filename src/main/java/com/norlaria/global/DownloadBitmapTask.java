package com.norlaria.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.norlaria.model.HasImage;

import java.lang.ref.WeakReference;

/**
 * Fetches one HasImage's bitmap off the UI thread and sets it on the view only if that view is
 * still alive.
 */
public class DownloadBitmapTask extends AsyncTask<HasImage, Void, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;
	private final Context context;
	private final AvatarList list;
	
    public DownloadBitmapTask(ImageView imageView, Context a_context) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference= new WeakReference<ImageView>(imageView);
        this.context= a_context;
        // A null list means nothing is redrawn after the bitmap is set.
        this.list= null;
    }
    
    public DownloadBitmapTask(ImageView imageView, Context a_context, AvatarList list) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference= new WeakReference<ImageView>(imageView);
        this.context= a_context;
        this.list= list;
    }

    // Fetch image in background.
    @Override
    protected Bitmap doInBackground(HasImage... params) {
    	// Only the first argument is used, and execute must be given at least one or this throws.
    	return params[0].fetchImage(context);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task still runs this step but clears the view's image instead of showing the
        // result.
        if (isCancelled()) {
            bitmap= null;
        }
        
        if (imageViewReference != null) {
            ImageView imageView= imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            // The list is redrawn even when the view has already been collected.
            if (list != null) list.redrawList();
        }
    }
}
