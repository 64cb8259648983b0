/*
 * Single-method callback that receives an array of permission names.
 */
package permissions2;

public interface OnGranted {

    void onGranted(String[] permissions);
}
