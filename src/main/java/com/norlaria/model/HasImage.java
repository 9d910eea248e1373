/*
 * Common contract for models that download a bitmap and expose an id.
 */
package com.norlaria.model;

import android.content.Context;
import android.graphics.Bitmap;

public interface HasImage {

	Bitmap fetchImage(Context context);
	String getId();
}
