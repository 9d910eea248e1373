/*
 * Models one notification that Gson builds from server JSON, and provides static helpers that send
 * authenticated GET requests through MyNet to URLs built by Routes. The helpers fetch a paged
 * list, fetch the unread count, fetch one item's details, and report a dismissal, either inline or
 * on a new thread. The details fetch then downloads the icon and badge bitmaps in turn. getImage
 * falls back to one class-wide default bitmap, so setDefaultBitmap must run before any
 * notification without an icon is shown, or such notifications yield null.
 */
package com.norlaria.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norlaria.R;
import com.norlaria.global.MyNet;
import com.norlaria.global.Routes;
import com.norlaria.global.State;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpResponse;

public class Notification implements HasImage {
    /**
     * Fixed strings of the same form as the type field; getType returns the raw JSON text, so any
     * check against these needs exact string equality.
     */
    public final static String TYPE_COMMENT_COMMENT = "Notification::MyActivityCommentedNotification";
    public final static String TYPE_COMMENT_POST    = "Notification::OtherActivityCommentedNotification";
    public final static String TYPE_FRIEND          = "Notification::FriendRequestNotification";
    public final static String TYPE_QUEST           = "Notification::CompleteQuestNotification";
    
    private String id = "";
    /**
     * Gson maps each annotated JSON key to its field; fields without the annotation (id, points,
     * type) match JSON keys of the same name. Gson uses the implicit no-arg constructor, so a key
     * missing from the JSON leaves that field at its initial "" instead of null.
     */
    @SerializedName("created_at_utc")
    private String createdAt;
    @SerializedName("subject_string")
    private String name = "";
    @SerializedName("preview_body")
    private String description = "";
    @SerializedName("icon_url")
    private String imageUrl = "";
    /**
     * Never set from the notification JSON itself; filled by fetchImage or setImage, and null
     * until then.
     */
    private Bitmap image = null;
    
    @SerializedName("activity_id")
    private String activityId = "";
    @SerializedName("icon_badge_url")
    private String imageBadgeUrl = "";
    private Bitmap imageBadge = null;
    private String points = "";
    /**
     * Marks that a download was attempted, not that it succeeded: fetchImage sets it first, even
     * when the URL is empty or the download gives back null.
     */
    private boolean imgFetched = false;
    @SerializedName("achievement_id")
    private String  achievementId       = "";
    private String type = "";
    @SerializedName("partner_user_id")
    private String partnerUserId = "";
    @SerializedName("previewed_at_utc")
    private String previewedAt = "";
    @SerializedName("read_at_utc")
    private String readAt = "";
    
    /**
     * Shared by every instance and null until setDefaultBitmap decodes the drawable.
     */
    private static Bitmap default_image = null;
    
    /**
     * Runs sendDismissInfo on a new thread for each call and returns at once, with no handle, so
     * the caller cannot wait for the request or learn whether it worked.
     */
    public static void sendDismissInfoThreaded(final String id, final boolean setReadAt, final State app)
    {
    	Runnable sendDismissInfoRunner = new Runnable() {
			
			@Override
			public void run() {
				sendDismissInfo(id, setReadAt, app);
				
			}
		};
		
	    // A null thread group puts the new thread in the caller's group; the third argument only
	    // names the thread.
	    Thread thread =  new Thread(null, sendDismissInfoRunner, "powiadomienie");   
	    thread.start(); 
		    
    }
    
    
    /**
     * Blocks for one GET request whose URL is built from the id and the setReadAt flag; the
     * response is discarded, and any exception is only logged, so the caller never sees a failure.
     */
    public static void sendDismissInfo(String id, boolean setReadAt, State app)
    {
    	String host = Routes.getDismissInfo(id, setReadAt);
        State.log(host);
        try {

            MyNet.authenticatedGet(host, app);
        } catch (Exception e) {
        	State.log(e.getMessage());
        }
    	    
    }
    
    /**
     * The context's application object must be State, or the cast throws ClassCastException. The
     * whole response body is read as a JSON array, and network or parse errors reach the caller.
     * Unlike fetchNotificationDetails, no bitmaps are downloaded here.
     */
    public static ArrayList<Notification> fetchNotifications(Context c, int page_number) throws Exception {
        State app = (State) c.getApplicationContext();
        ArrayList<Notification> retVal = null;
        String host = Routes.getNotificationsUrl(page_number);
        State.log(host);
        Gson gson = new Gson();
        HttpResponse response = MyNet.authenticatedGet(host, app);

        // No charset is passed, so the body is decoded with the platform default charset.
        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
        // The anonymous TypeToken subclass keeps the generic element type, which Gson needs and
        // which erasure would otherwise lose.
        Type collectionType = new TypeToken<Collection<Notification>>() {
        }.getType();
        Collection<Notification> notifications = gson.fromJson(reader, collectionType);
        reader.close();
        State.log("Pobra\ufffdem " + String.valueOf(notifications.size()) +"powiadomie\ufffd.");
        // Copies the parsed items into a new ArrayList in the order they appear in the JSON array.
        retVal = new ArrayList<Notification>(notifications);
        State.log("Spaadam stad");
        return retVal;
    }

    /**
     * Expects the body to be nothing but an integer. Every failure, whether network, status or
     * parsing, is logged and gives 0, so 0 also means "unknown". For example "7" gives 7, but
     * "7\n" makes parseInt throw because it does not trim, so the result is 0.
     */
    public static int fetchUnreadCount(Context c) {
        State app = (State) c.getApplicationContext();
        int unreadNotificationsCount = 0;
        String host = Routes.getUnreadCountUrl();
        State.log(host);
        try {

            HttpResponse response = MyNet.authenticatedGet(host, app);
            String respStr = MyNet.getResponseString(response);
            State.log("UNREAD COUNT" + respStr);
            unreadNotificationsCount = Integer.parseInt(respStr);

        } catch (Exception e) {
            State.log("BLAD" + e.toString());
        }
        State.log("nieprzeczytanych wiadomo\ufffdci " + String.valueOf(unreadNotificationsCount));
        return unreadNotificationsCount;
    }

    /**
     * Makes up to three blocking requests in sequence: the JSON, then the icon, then the badge.
     * IOException from the first request propagates to the caller.
     */
    public static Notification fetchNotificationDetails(String notificationId, Context c) throws IOException {
        State app = (State) c.getApplicationContext();
        String host = Routes.getNotifiactionUrl(notificationId);
        State.log(host);
        Gson gson = new Gson();
        HttpResponse response = MyNet.authenticatedGet(host, app);

        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
        Type type = new TypeToken<Notification>() {
        }.getType();
        Notification notification = gson.fromJson(reader, type);
        reader.close();
        State.log("Pobra\ufffdem szczeg\ufffd\ufffdy notificationa z ID: " + notificationId);
        notification.fetchImage(c);
        notification.fetchImageBadge(c);
        return notification;
    }

    @Override
    public Bitmap fetchImage(Context context) {
        // Set before the URL check, so a notification with no icon URL also reports isImgFetched()
        // as true.
        imgFetched = true;
        // With a URL, the downloaded bitmap replaces image; if the download returns null, getImage
        // still falls back to the default.
        if (imageUrl != null && imageUrl.length() != 0) {
            image = MyNet.getBitmapFromURL(imageUrl, context);
            return getImage();
        } else {
            return getImage();
        }
    }

    /**
     * Unlike fetchImage, there is no default fallback and imgFetched is not touched; it returns
     * null when there is no badge URL.
     */
    public Bitmap fetchImageBadge(Context context) {
        if (imageBadgeUrl != null && imageBadgeUrl.length() != 0) {
            imageBadge = MyNet.getBitmapFromURL(imageBadgeUrl, context);
            return imageBadge;
        }
        return null;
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
     * Returns default_image when no icon was downloaded, which is itself null until
     * setDefaultBitmap has run.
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

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Decodes the drawable once and shares it with all instances; calling it again replaces the
     * shared bitmap.
     */
    public static void setDefaultBitmap(State state) {
        default_image = BitmapFactory.decodeResource(state.getResources(), R.drawable.default_image_notification);

    }

    public boolean isImgFetched() {
        return imgFetched;
    }

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setImageBadge(Bitmap imageBadge) {
		this.imageBadge = imageBadge;
	}

	public Bitmap getImageBadge() {
		return imageBadge;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getPoints() {
		return points;
	}

	public void setPartnerUserId(String partner_user) {
		this.partnerUserId = partner_user;
	}

	public String getPartnerUserId() {
		return partnerUserId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	


	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityId() {
		return activityId;
	}


	public void setAchievementId(String achievementId) {
		this.achievementId = achievementId;
	}

	public String getAchievementId() {
		return achievementId;
	}


	public void setPreviewedAt(String previewedAt) {
		this.previewedAt = previewedAt;
	}


	public String getPreviewedAt() {
		return previewedAt;
	}


	public void setReadAt(String readAt) {
		this.readAt = readAt;
	}


	public String getReadAt() {
		return readAt;
	}
}
