/*
 * Builds the URL strings the client uses for the server's JSON API, a few web pages and the
 * websocket, all as static methods with no instances. Nearly every builder starts from getHost()
 * and appends a relative path plus query values, so the base server is chosen in one place.
 * getHost() and getSockyUrl() read the production flag and the norlaria.host and norlaria.socket
 * system properties on each call, so a property set before a request is picked up by the next URL
 * built. The only class state is that private flag, which the code here sets to true and never
 * changes.
 */
package com.norlaria.global;

import com.norlaria.model.User;

public class Routes {
	static final String PRD_HOST = "https://app-main.example/";
	static final String TST_HOST = "https://app-test.example/";
	
	public static final String postPlaceCreate = null;
	/**
	 * Private and never reassigned in this class, so getHost() and getSockyUrl() always take their
	 * production branch and consult the system properties.
	 */
	private static boolean production = true;
	
	public static boolean isProduction(){
		return production;
	}
	
	/**
	 * The system properties norlaria.host and norlaria.socket point the app at another server.
	 */
	public static String getHost() {
		return production ? System.getProperty("norlaria.host", PRD_HOST) : TST_HOST;
	}
	
	public static String getSignInUrl() {
		return getHost()+"api/v1/current_user.json";
	}

	/**
	 * Quests url.
	 */
	public static String getQuestsUrl(double lat, double lng) {
		return getHost() + "api/v1/quests.json?lat="+lat+"&lng="+lng;
	}
	
	/**
	 * Answer quest url.
	 * 
	 * @param placeId
	 * @param answer
	 * @return
	 */
	public static String getAnswerQuestUrl(String placeId, String answer) {
		return String.format("%sapi/v1/places/%s/answers.json", getHost(), placeId);
	}

	/**
	 * Get featured quest url.
	 */
	public static String getQuestsFeaturedUrl() {
		return getHost() + "api/v1/quests/featured.json";
	}

	/**
	 * Places url.
	 * 
	 * @param page_number
	 *            page number
	 */
	public static String getPlacesUrl(double lat, double lng, int page_number) {
		return getHost() + "api/v1/places.json?lat="+lat+"&lng="+lng+"&page=" + page_number;
	}
	
	public static String getQuestPlacesUrl(String questId, double lat, double lng, int page_number) {
		return getHost() + "api/v1/quests/"+questId+"/places.json?lat="+lat+"&lng="+lng+"&page=" + page_number;
	}

	/**
	 * Quest url, optionally scoped to a place.
	 * 
	 * @param questId
	 *            quest id
	 * @param place_id
	 *            place id, may be null or empty
	 */
	public static String getQuestUrl(String questId, String place_id) {
		if (place_id != null && place_id.length() > 0){
			return getHost() + "api/v1/quests/" + questId +".json?place_id="+ place_id;
		}
		return getHost() + "api/v1/quests/" + questId+".json?";
	}

	/**
	 * @param placeId
	 */
	public static String getPlaceQuestsUrl(String placeId) {
		return getHost()+"api/v1/places/"+placeId+"/quests.json";
	}

	/**
	 * Place url.
	 * 
	 * @param placeId
	 *            place id
	 */
	public static String getPlaceUrl(String placeId) {
		return getHost()+"api/v1/places/" + placeId + ".json";
	}

	public static String getPlaceCheckinsUrl(String placeId) {
		return getHost()+"api/v1/places/" + placeId + "/checkins.json";
	}

	/**
	 * Get place photos url.
	 * @param placeId
	 */
	public static String getPlacePhotosUrl(String placeId, int page_number) {
		return getHost()+"api/v1/places/" + placeId + "/photos.json?page="+page_number;
	}

	public static String getPlacePostsUrl(String placeId, int page) {
		return getHost()+"api/v1/places/" + placeId + "/posts.json?page="+page;
	}
	
	public static String postPlacePostsUrl(String placeId) {
		return getHost()+"api/v1/places/" + placeId + "/posts.json";
	}

	public static String getRankingPageUrl() {
		return getHost()+"users";
	}

	public static String getTermsPageUrl() {
		return getHost() + "terms";
	}

	public static String getInfoPageUrl() {
		return getHost() + "info";
	}

	public static String getStreamItemsUrl(double lat, double lng, int page) {
		return getHost()+"api/v1/activities.json?lat="+lat+"&lng="+lng+"&page="+page;
	}

	/**
	 * @param activityId
	 */
	public static String getStreamItemUrl(String activityId) {
		return getHost()+"api/v1/activities/" + activityId + ".json";
	}

	/**
	 * @param placeId
	 */
	public static String getPlaceStreamItemsUrl(String placeId, int page_number) {
		return getHost()+"api/v1/places/" + placeId + "/activities.json?page="+page_number;
	}

	public static String getStreamItemsCurrentUserUrl(int page_number) {
		return getHost()+"api/v1/current_user/activities.json?page="+page_number;
	}

	public static String getNotificationsUrl(int page_number) {
		return getHost() + "api/v1/notifications.json?page="+page_number;
	}

	public static String getCurrentUserAchievementsUrl() {
		return getHost()+"api/v1/current_user/achievements.json";
	}

	public static String getUserAchievementsUrl(String userId) {
		return getHost()+"api/v1/users/"+userId+"/achievements.json";
	}

	public static String getSignUpHost() {
		return getHost()+"api/v1/users.json";
	}

	/**
	 * @param itemId
	 * @param setRead
	 *            also mark the notification as read
	 */
	public static String getDismissInfo(String itemId, boolean setRead) {
		if (setRead){
			return getHost()+"api/v1/notifications/" + itemId +"/invalidate?read=true";
		}
		return getHost()+"api/v1/notifications/" + itemId +"/invalidate";
	}

	/**
	 * @param id
	 */
	public static String getNotifiactionUrl(String id) {
		return getHost()+"api/v1/notifications/" + id +".json";
	}

	/**
	 * @param itemId
	 */
	public static String getCommentsUrl(String itemId) {
		return getHost()+"api/v1/activities/" + itemId + "/comments.json";
	}

	/**
	 * @param postId
	 */
	public static String postActivityCommentsUrl(String postId) {
		return getHost()+"api/v1/activities/" + postId + "/comments.json";
	}

	/**
	 * @param placeId
	 */
	public static String getPostPlacePhotosUrl(String placeId) {
		return getHost()+"api/v1/places/" + placeId + "/photos.json";
	}

	public static String getCurrentUserAchievementUrl(String achievementId) {
		return getHost()+"api/v1/current_user/achievements/"+achievementId+".json";
	}

	/**
	 * @param questId
	 * @param placeId
	 *            place id, may be null or empty
	 */
	public static String getQuestRankingUrl(String questId, String placeId) {
		return (placeId != null && placeId.length() > 0) ? getHost()+"api/v1/quests/"+questId+"/ranking.json?place_id="+placeId : getHost()+"api/v1/quests/"+questId+"/ranking.json";
	}
	
	/**
	 * @param placeId
	 */
	public static String getPostPlaceCheckinsUrl(String placeId) {
	return getHost()+"api/v1/places/" + placeId + "/checkins.json";
	}

	public static String getPostUsersProfile(String fake_id) {
		return getHost()+"api/v1/users/" + fake_id + ".json";
	}

	public static String getFriendsUrl() {
		return getHost()+"api/v1/current_user/friends.json";
	}

	/**
	 * @param userId
	 * @param relatedUser
	 */
	public static String getUser(String userId, User relatedUser) {
		return getHost()+"api/v1/users/"+userId+".json?related_user_id="+relatedUser.getId();
	}

	/**
	 * @param userId
	 * @param page
	 */
	public static String getStreamItemsUserUrl(String userId, int page) {
		return getHost()+"api/v1/users/" + userId + "/activities.json?page=" + page;
	}

	/**
	 * @param userId
	 */
	public static String getUserFriendsUrl(String userId) {
		return getHost()+"api/v1/users/"+userId+"/friends.json";
	}

	public static String getSockyUrl() {
		return production ? System.getProperty("norlaria.socket", "ws://socket-main.example:8080/client_id/") : "ws://socket-test.example:8080/client_id/";
	}

	public static String getPlaceCategoriesUrl() {
		return getHost()+"api/v1/place_categories.json";
	}

	public static String postPlaceCreate() {
		return getHost()+"api/v1/places.json";
	}

	/**
	 * @param activityId
	 * @param commentId
	 */
	public static String getCommentUrl(String activityId, String commentId) {
		return getHost()+"api/v1/activities/" + activityId + "/comments/"+commentId+".json";
	}

	public static String postFriendshipUrl() {
		return getHost()+"api/v1/friendships.json";
	}

	/**
	 * @param id
	 */
	public static String getFriendshipUrl(String id) {
		return getHost()+"api/v1/friendships/" + id;
	}

	/**
	 * @param id
	 */
	public static String getConfirmFriendshipUrl(String id) {
		return getHost()+"api/v1/friendships/" + id+"/confirm";
	}
	
	/**
	 * @param id
	 */
	public static String getDeclineFriendshipUrl(String id) {
		return getHost()+"api/v1/friendships/" + id+"/decline";
	}

	public static String getUnreadCountUrl() {
		return getHost()+"api/v1/notifications/unread_count";
	}

	/**
	 * @param query
	 */
	public static String getSearchUrl(String query) {
		return getHost()+"api/v1/users.json?query="+query;
	}

	/**
	 * @param uids
	 */
	public static String getSearchFBUrl(String uids) {
		return getHost()+"api/v1/users.json?uids="+uids;
	}
	
	public static String getsetupRelationsFBUrl(String uids) {
		return getHost()+"api/v1/users/facebookers.json?uids="+uids;
	}
}
