/*
 * Single-method contract that takes an Activity, permission names and a PermissiveMessenger to
 * issue a request.
 */
package permissions2;

import android.app.Activity;

import com.github.jksiezni.permissive.PermissiveMessenger;

public interface PermissionRequester {

    void request(Activity activity, String[] permissions, PermissiveMessenger messenger);
}
