/*
 * Models one photo of a place, as parsed by Gson from a paged list. fetchPhotos downloads every
 * thumbnail right after parsing, so callers get photos with bitmaps already loaded. The
 * original-size URL is stored but never downloaded here.
 */
package com.norlaria.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norlaria.global.MyNet;
import com.norlaria.global.Routes;
import com.norlaria.global.State;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpResponse;

public class Photo {
	private String id = "";
	private String name = "";
	/**
	 * The JSON thumbnail URL is mapped to imageUrl, and it is the only URL fetchImage downloads.
	 */
	@SerializedName("thumb_image_url")
	private String imageUrl = "";
	@SerializedName("original_image_url")
	private String originalImageUrl = "";
	private Bitmap image;

	/**
	 * Makes one request for the list and then one blocking bitmap request per photo, in order, so
	 * a page of 10 photos costs 11 requests. Errors from the list request propagate, and bitmap
	 * failures are left to MyNet.
	 */
	public static ArrayList<Photo> fetchPhotos(String placeId, Context c, int page_number) throws Exception {
		State app = (State) c.getApplicationContext();
		ArrayList<Photo> retVal = null;
		String host = Routes.getPlacePhotosUrl(placeId, page_number);
		State.log(host);
		Gson gson = new Gson();
		HttpResponse response = MyNet.authenticatedGet(host, app);
		InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
		Type collectionType = new TypeToken<Collection<Photo>>() {
		}.getType();
		Collection<Photo> places = gson.fromJson(reader, collectionType);
		reader.close();
		retVal = new ArrayList<Photo>(places);
		State.log("pobralem " + String.valueOf(retVal.size()) + "obrazk\u00f3w");
		for (int i = 0; i < retVal.size(); i++) {
			retVal.get(i).fetchImage(c);
		}
		return retVal;
	}

	/**
	 * Package-private so only fetchPhotos and this package trigger it; with an empty URL, image
	 * stays null, and getImage has no default fallback.
	 */
	void fetchImage(Context context) {
		if (imageUrl != null && imageUrl.length() != 0) {
			image = MyNet.getBitmapFromURL(imageUrl, context);
			State.log("pobralem bitmap\u0119 " + image);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setOriginalImageUrl(String originalImageUrl) {
		this.originalImageUrl = originalImageUrl;
	}

	public String getOriginalImageUrl() {
		return originalImageUrl;
	}

}
