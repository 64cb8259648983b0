package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Opens YouTube links in the YouTube app. */
public final class YouTubeUtils {

    public static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/))([A-Za-z0-9_-]{6,})");

    private YouTubeUtils() {
    }

    /** The video id of a YouTube URL (youtu.be/ID, youtube.com/watch?v=ID, /embed/ID, /v/ID, /shorts/ID), or null. */
    public static String getVideoId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = VIDEO_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** An intent that plays the video in the YouTube app. */
    public static Intent createAppIntent(Context context, String videoId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        intent.setPackage(YOUTUBE_PACKAGE);
        return intent;
    }
}
