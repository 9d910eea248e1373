/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service that can't be had
 * here). It keeps a small in-memory account: authorize signs it in at once, request answers
 * "me/friends" from stubs/data/facebook_friends.json and keeps "me/feed" posts with new ids, and
 * logout ends the session.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private final List<Bundle> wallPosts = new ArrayList<Bundle>();

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorize(activity, permissions, 0, listener);
    }

    /**
     * Signs in at once and calls onComplete with a made-up token, ignoring activityCode. The SDK
     * instead runs single sign-on or a login dialog and reports later.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        accessToken = appId + "-" + System.nanoTime();
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    /**
     * Empty here; in the SDK this finishes a single sign-on that authorize started.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String request(String graphPath, Bundle params, String httpMethod)
            throws MalformedURLException, IOException {
        if (accessToken == null) {
            return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"not signed in\"}}";
        }
        if (graphPath.equals("me/friends")) {
            InputStream in = Facebook.class.getResourceAsStream("/facebook_friends.json");
            if (in == null) {
                throw new IOException("facebook_friends.json missing");
            }
            try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "{\"data\":[]}";
            }
        }
        if (graphPath.equals("me/feed") && "POST".equals(httpMethod)) {
            synchronized (wallPosts) {
                wallPosts.add(params);
                return "{\"id\":\"me_" + wallPosts.size() + "\"}";
            }
        }
        throw new MalformedURLException("unknown graph path " + graphPath);
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        accessToken = null;
        return "true";
    }
}
