/*
 * Wraps one shared FirebaseAnalytics instance behind static helpers. Each helper packs its
 * parameters into a Bundle and logs a named event, or sets the user id, a user property or the
 * current screen. init must run before anything else, because every helper and EventBuilder.log
 * goes through the static analytics field, and that field stays null until init assigns it. Before
 * then, each helper throws a NullPointerException.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

    /**
     * Public and mutable, so any caller can swap the instance that every helper and
     * EventBuilder.log share.
     */
    public static FirebaseAnalytics analytics;

    public static FirebaseAnalytics getAnalytics() { return analytics; }

    public static void init(Context ctx) {
        analytics = FirebaseAnalytics.getInstance(ctx);
    }

    public static void logAppOpen() {
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
    }

    public static void logViewItemList(String type, String category) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * The LOGIN event goes out with an empty Bundle, and only then is the id attached. The id
     * therefore applies to later events, and setUserId also writes its Preferences flag.
     */
    public static void logLogin(String userId) {
        Bundle bundle = new Bundle();

        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

        setUserId(userId);
    }

    public static void logSignUp() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "form");
        analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    /**
     * The same name is passed both as the screen name and as the screen class override.
     */
    public static void setScreen(Activity activity, String name) {
        analytics.setCurrentScreen(activity, name, name);
    }

    public static void logSelectContent(String category, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logShare(String category, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * The flag picks the content type and the points go in as an int VALUE; for example, (false,
     * 20) logs survey_completed with content type survey and value 20.
     */
    public static void logSurveyCompleted(boolean playful, int points) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, playful ? "playful" : "survey");
        bundle.putInt(FirebaseAnalytics.Param.VALUE, points);
        analytics.logEvent("survey_completed", bundle);
    }

    public static void logSurveyNotEligible() { analytics.logEvent("survey_not_eligible", new Bundle()); }

    /**
     * Besides setting the analytics user id, stores app_firebase_user_id_set as true; nothing in
     * this class sets it back to false.
     */
    public static void setUserId(String user) {
        analytics.setUserId(user);
        Preferences.putBoolean("app_firebase_user_id_set", true);
    }

    public static void setUserProperty(String prop, String value) {
        analytics.setUserProperty(prop, value);
    }

    /**
     * Each put call writes into params and returns the same builder, so calls chain before log. A
     * Bundle given to the constructor is kept by reference, so the caller's later changes to it
     * are logged too. Each call to log logs the event again.
     */
    public static class EventBuilder {
        public String eventName;
        public Bundle params;

        public EventBuilder(String eventName) {
            this(eventName, new Bundle());
        }

        public EventBuilder(String eventName, Bundle params) {
            this.eventName = eventName;
            this.params = params;
        }

        public EventBuilder putLong(String key, long value) {
            params.putLong(key, value);
            return this;
        }

        public EventBuilder putString(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public void log() {
            getAnalytics().logEvent(eventName, params);
        }
    }
}
