/*
 * Models a place, as parsed by Gson, together with static helpers for the place endpoints. The
 * helpers fetch nearby places and a quest's places using the app's current location, fetch one
 * place's details together with its image, record a check-in, create a place, and add a post or a
 * photo. Write calls turn the HTTP status into a ResultWithStatus or a status string and catch
 * IOException themselves. Distance text is computed lazily from the current location and cached on
 * the instance, and getImage falls back to a shared default bitmap.
 */
package com.norlaria.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norlaria.R;
import com.norlaria.global.MyLocation;
import com.norlaria.global.MyNet;
import com.norlaria.global.Routes;
import com.norlaria.global.State;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Place implements HasImage {
    private String id = "";
    private String name = "";
    @SerializedName("full_address")
    private String address = "";
    private String description = "";
    private String completedSteps = "";
    private String totalSteps = "";
    @SerializedName("img_url")
    private String imageUrl = "";
    /**
     * Default to 0.0 when the JSON omits them, and the distance text is then computed from those
     * coordinates.
     */
    private Double lat = 0.0;
    private Double lng = 0.0;
    private Bitmap image;
    /**
     * Starts as true, and keeps that value when the JSON has no recently_visited key.
     */
    private boolean recently_visited = true; 
    /**
     * An empty string means "not computed yet" to getDistanceString.
     */
    private String distanceString = "";
    /**
     * Set at the start of fetchImage, so it records an attempt, not a successful download.
     */
    private boolean imgFetched = false;
    /**
     * No annotation, so it is filled from a JSON key named checkin_count.
     */
    private Integer checkin_count=0;

    public Integer getCheckinCount() {
		return checkin_count;
	}

	private static Bitmap default_image = null;
	
    /**
     * Needs a non-null current location on State at call time, since its coordinates go into the
     * URL. Images are not downloaded for list results, and exceptions propagate.
     */
    public static ArrayList<Place> fetchPlaces(Context c, int page_number) throws Exception {
        State app = (State) c.getApplicationContext();
        ArrayList<Place> retVal = null;
        String host = Routes.getPlacesUrl(app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude(), page_number);
        State.log(host);
        Gson gson = new Gson();
        HttpResponse response = MyNet.authenticatedGet(host, app);

        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
        Type collectionType = new TypeToken<Collection<Place>>() {
        }.getType();
        Collection<Place> places = gson.fromJson(reader, collectionType);
        reader.close();
        retVal = new ArrayList<Place>(places);
        return retVal;
    }

    /**
     * Blocks for the JSON and then the image download, in sequence; IOException from the first
     * request reaches the caller.
     */
    public static Place fetchPlaceDetails(String placeId, Context c) throws IOException {
        State app = (State) c.getApplicationContext();
        String host = Routes.getPlaceUrl(placeId);
        State.log(host);
        Gson gson = new Gson();
        HttpResponse response = MyNet.authenticatedGet(host, app);

        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
        Type type = new TypeToken<Place>() {
        }.getType();
        Place place = gson.fromJson(reader, type);
        reader.close();
        State.log("Pobra\u0142em szczeg\u00f3\u0142y questa z ID: " + placeId);
        place.fetchImage(c);
        return place;
    }

    /**
     * Same flow as fetchPlaces, but the URL also carries the quest id together with the current
     * coordinates.
     */
    public static ArrayList<Place> fetchFromQuest(String questId, Context c, int page_number) throws Exception {
        State app = (State) c.getApplicationContext();
        ArrayList<Place> retVal = null;
        String host = Routes.getQuestPlacesUrl(questId, app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude(), page_number);
        State.log(host);
        Gson gson = new Gson();
        HttpResponse response = MyNet.authenticatedGet(host, app);

        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
        Type collectionType = new TypeToken<Collection<Place>>() {
        }.getType();
        Collection<Place> places = gson.fromJson(reader, collectionType);
        reader.close();
        State.log("Pobra\u220fem " + String.valueOf(places.size()) + " miejsc.");
        retVal = new ArrayList<Place>(places);
        return retVal;
    }

    /**
     * Reads the URL through getImageUrl, so a value set by setImageUrl is used.
     */
    @Override
    public Bitmap fetchImage(Context context) {
        imgFetched = true;
        if (getImageUrl() != null && getImageUrl().length() != 0) {
            image = MyNet.getBitmapFromURL(getImageUrl(), context);
            State.log("pobralem bitmate " + image);
            return getImage();
        } else {
            return getImage();
        }
    }

    /**
     * Sends the current coordinates and flags as form fields. A 400 and a 500 each get their own
     * fixed message. Any other status, including other error codes, is parsed as a Checkin, and
     * isValidDistance picks between the two remaining messages. Only IOException is caught and
     * turned into null, which callers must handle; other runtime exceptions propagate.
     */
    public static ResultWithStatus postCheckin(final String placeId, final boolean is_private, final boolean for_fb, State app) {
        ResultWithStatus retVal = null;
        try {
            List<NameValuePair> nvalue = new ArrayList<NameValuePair>();
            nvalue.add(new BasicNameValuePair("checkin[lat]", String.valueOf(app.getCurrentLocation().getLatitude())));
            nvalue.add(new BasicNameValuePair("checkin[lng]", String.valueOf(app.getCurrentLocation().getLongitude())));
            nvalue.add(new BasicNameValuePair("checkin[silent]", String.valueOf(is_private)));
            nvalue.add(new BasicNameValuePair("publish_on_fb", String.valueOf(for_fb)));
            // The source field is always the fixed value "and".
            nvalue.add(new BasicNameValuePair("checkin[source]", "and"));
            HttpResponse response = MyNet.authenticatedPost(Routes.getPostPlaceCheckinsUrl(placeId), nvalue, app);
            retVal = new ResultWithStatus();
            int status = MyNet.getResponseStatus(response);
            retVal.status = String.valueOf(status);
            if (status == 400) {
                retVal.result = "Jesteś zbyt daleko lub próbujesz zaczekinować się dwa razy w tym samym czasie.";
            } else if (status == 500) {
                retVal.result = "Wyst\u0105pi\u0142 b\u0142\u0105d";
            } else {
                Gson gson = new Gson();
                InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
                Type collectionType = new TypeToken<Checkin>() {
                }.getType();
                Checkin checkin = gson.fromJson(reader, collectionType);
                reader.close();

                // An empty body makes Gson return null, which falls to the same "too far" branch
                // as an invalid distance.
                if (checkin != null && checkin.isValidDistance()) {
                    retVal.result = "Zdobywasz punkty do rankingu.\nSprawdź postęp w misjach w tym miejscu.";
                } else {
                    retVal.result = "Niestety, jesteś za daleko od miejsca, by dosta\u0107 punkty do rankingu i misji.";
                }

            }
            return retVal;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fields whose argument is null are left out of the multipart body. When fullAddress is null,
     * the current coordinates are sent instead, so a location must be available then. On success,
     * the result holds the status code and the raw response body as strings; on IOException it is
     * null.
     */
    public static ResultWithStatus postCreate(final String placeName, final Uri imageUri, final String categoryId, final String description, final String fullAddress, State app) {
        ResultWithStatus status = null;
        try {
            List<NameValuePair> nvalue = new ArrayList<NameValuePair>();
            if (placeName != null) {
                nvalue.add(new BasicNameValuePair("place[name]", placeName));
            }
            if (description != null) {
                nvalue.add(new BasicNameValuePair("place[description]", description));
            }
            if (fullAddress != null) {
                nvalue.add(new BasicNameValuePair("place[full_address]", fullAddress));
            } else {
                nvalue.add(new BasicNameValuePair("place[geo][lat]", String.valueOf(app.getCurrentLocation().getLatitude())));
                nvalue.add(new BasicNameValuePair("place[geo][lng]", String.valueOf(app.getCurrentLocation().getLongitude())));
            }
            // A categoryId of "-1" is treated like null: "12" is sent as place[place_category_id],
            // while "-1" sends no category field.
            if (categoryId != null && !categoryId.equals("-1")) {
                nvalue.add(new BasicNameValuePair("place[place_category_id]", categoryId));
            }
            String uriName = "place[image]";
            HttpResponse response = MyNet.authenticatedMultiPartPost(Routes.postPlaceCreate(), nvalue, uriName, imageUri, app);
            status = new ResultWithStatus();
            status.status = String.valueOf(MyNet.getResponseStatus(response));
            // If getResponseString returns null, String.valueOf turns it into the text "null" and
            // not a null reference.
            status.result = String.valueOf(MyNet.getResponseString(response));
            return status;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the HTTP status as text, such as "201", or "Failed" if an IOException occurs before
     * a status is read.
     */
    public static String postPost(String placeId, String content, State app) {
        String result = "Failed";
        try {
            List<NameValuePair> nvalue = new ArrayList<NameValuePair>();
            nvalue.add(new BasicNameValuePair("post[content]", content));
            HttpResponse response = MyNet.authenticatedPost(Routes.postPlacePostsUrl(placeId), nvalue, app);
            result = String.valueOf(MyNet.getResponseStatus(response));
            return result;
        } catch (IOException e) {
            return result;
        }
    }

    /**
     * Sends an empty field list, so the request carries only the image part named photo[image].
     */
    public static String postPhoto(String placeId, Uri uri, State app) {
        String result = "Failed";
        try {
            List<NameValuePair> nvalue = new ArrayList<NameValuePair>();
            String uriName = "photo[image]";
            HttpResponse response = MyNet.authenticatedMultiPartPost(Routes.getPostPlacePhotosUrl(placeId), nvalue, uriName, uri, app);
            result = String.valueOf(MyNet.getResponseStatus(response));
            return result;
        } catch (IOException e) {
            return result;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Computes the text from the app's current location on the first call and caches it, so later
     * calls return the same text even after the location changes. Only updateDistanceString or
     * setDistanceString refreshes it, and an empty result is recomputed on each call.
     */
    public String getDistanceString(Context c) {
    	if (distanceString == null || distanceString.length() == 0)
    	{
    		updateDistanceString(((State) c.getApplicationContext()).getCurrentLocation());
    	}
    	return distanceString;
    }
    public void setDistanceString(String distance) {
    	this.distanceString = distance;
    }
    
    /**
     * referencePoint must be non-null; it receives this place's lat and lng, which are 0.0 when
     * the JSON lacked them.
     */
    public void updateDistanceString(MyLocation referencePoint)
    {
    	distanceString = referencePoint.distanceToString(lat, lng);
    }

    /**
     * Returns the shared default, which is itself null before setDefaultBitmap has run, when no
     * image was downloaded.
     */
    public Bitmap getImage() {
        if (image == null) {
            return default_image;
        }
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setCompletedSteps(String completedSteps) {
        this.completedSteps = completedSteps;
    }

    public String getCompletedSteps() {
        return completedSteps;
    }

    public void setTotalSteps(String totalSteps) {
        this.totalSteps = totalSteps;
    }

    public String getTotalSteps() {
        return totalSteps;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLat() {
        return lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Double getLng() {
        return lng;
    }

    /**
     * Decodes the drawable into one bitmap shared by all places; calling it again replaces that
     * bitmap.
     */
    public static void setDefaultBitmap(State state) {
        default_image = BitmapFactory.decodeResource(state.getResources(), R.drawable.default_image_place);
    }

    public boolean isImgFetched() {
        return imgFetched;
    }

	public void setRecentlyVisited(boolean a_recently_visited) {
		this.recently_visited = a_recently_visited;
	}

	public boolean isRecentlyVisited() {
		return recently_visited;
	}

	public void setCheckinCount(Integer checkin_count) {
		this.checkin_count = checkin_count;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

}
