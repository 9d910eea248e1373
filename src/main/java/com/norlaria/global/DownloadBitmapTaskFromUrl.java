package com.norlaria.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Like DownloadBitmapTask, but for a bare image URL. A null or empty URL leaves the view as it is.
 */
public class DownloadBitmapTaskFromUrl extends AsyncTask<String, Void, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;
	private final Context context;

	public DownloadBitmapTaskFromUrl(ImageView imageView, Context a_context) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.context = a_context;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		String url = params[0];
		if (url == null || url.length() == 0) {
			return null;
		}
		return MyNet.getBitmapFromURL(url, context);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		if (bitmap != null && !isCancelled() && imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
