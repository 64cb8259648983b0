/*
 * Splits a permission request result into arrays of granted and denied names, matching each
 * permission to the grant code at the same index.
 */
package permissions2;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import java.util.ArrayList;

public class PermissionResult {

    public final String[] granted;
    public final String[] denied;

    public PermissionResult(String[] permissions, int[] grantResults) {
        // Entries are paired by index, so arrays of unequal length cannot be matched and are
        // rejected before any sorting.
        if (permissions.length != grantResults.length) {
            throw new IllegalArgumentException(
                    "Both arrays of permissions and grantResults must have equal lengths.");
        }

        ArrayList<String> grantedList = new ArrayList<>();
        ArrayList<String> deniedList = new ArrayList<>();

        for (int n = 0; n < permissions.length; n++) {
            // Any code other than PERMISSION_GRANTED counts as denied; e.g. permissions [A, B]
            // with results [GRANTED, DENIED] give granted [A] and denied [B].
            if (grantResults[n] == PERMISSION_GRANTED) {
                grantedList.add(permissions[n]);
            } else {
                deniedList.add(permissions[n]);
            }
        }

        granted = grantedList.toArray(new String[grantedList.size()]);
        denied = deniedList.toArray(new String[deniedList.size()]);
    }

    /**
     * True when at least one permission was denied; empty input gives false.
     */
    public boolean hasDenied() {
        return denied.length > 0;
    }
}
