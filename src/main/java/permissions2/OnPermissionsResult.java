/*
 * Callback that receives two string arrays, one of granted and one of denied permissions.
 */
package permissions2;

public interface OnPermissionsResult {

    void onResult(String[] grantedPermissions, String[] deniedPermissions);
}
