/*
 * Builds a multiple-permission request for ResultContract: createIntent packs the names into a
 * request intent, getSynchronousResult answers early only when every permission already passes its
 * check, and parseResult maps each returned name to whether it was granted.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link ResultContract} that handles multiple permission requests, providing a mapping of the
 * requested permission to whether or not the user granted that permission
 */
public final class RequestMultiplePermissions extends ResultContract<String[], Map<String, Boolean>> {
    /**
     * parseResult reads the names back from this same permissions extra.
     */
    public static Intent createRequestIntent(String[] input) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }

    /** {@inheritDoc} **/
    @Override
    public Intent createIntent(Context context, String[] input) {
        return createRequestIntent(input);
    }

    /** {@inheritDoc} **/
    @Override
    public ResultContract.SynchronousResult<Map<String, Boolean>> getSynchronousResult(
            Context context, String[] input) {
        // Null or empty input needs no request and finishes at once with an empty map.
        if (input == null || input.length == 0) {
            return new ResultContract.SynchronousResult<>(Collections.<String, Boolean>emptyMap());
        }
        boolean allGranted = true;
        Map<String, Boolean> resultMap = new r.a_2<>();
        for (String perm : input) {
            // A permission counts as granted only when f0.a_2.a returns 0; for input A (0) and B
            // (nonzero) the map is A=true, B=false and null is returned.
            boolean granted = f0.a_2.a(context, perm) == 0;
            resultMap.put(perm, granted);
            if (!granted) {
                allGranted = false;
            }
        }
        if (allGranted) {
            // All permissions are already granted, so the result is known right away
            return new ResultContract.SynchronousResult<Map<String, Boolean>>(resultMap);
        }
        // Some permissions are not granted yet: there is no synchronous result
        return null;
    }

    /** {@inheritDoc} **/
    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A failed or cancelled result, a missing intent, or either missing array all give an
        // empty map, never null.
        if (resultCode != Activity.RESULT_OK) return Collections.emptyMap();
        if (intent == null) {
            return Collections.emptyMap();
        }
        String[] permissions =
                intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults =
                intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }

        Map<String, Boolean> result = new HashMap<>();
        int size = permissions.length;
        // Names pair with codes by index: names {A, B} with codes {GRANTED, DENIED} give A=true,
        // B=false.
        for (int i = 0; i < size; i++) {
            result.put(permissions[i],  grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return result;
    }
}
