// Stand-in for the Pollfish survey SDK (com.pollfish.Pollfish, not served): initWith never shows a survey
// and reports the user not eligible.
package com.pollfish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.builder.Params;

public class Pollfish {

    public static void initWith(Activity activity, Params params) {
        if (params.userNotEligibleListener != null) {
            new Handler(Looper.getMainLooper()).post(params.userNotEligibleListener::onUserNotEligible);
        }
    }

    public static void hide() {
    }
}
