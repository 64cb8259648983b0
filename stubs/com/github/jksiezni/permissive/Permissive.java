// Stand-in for the Permissive library (com.github.jksiezni.permissive.Permissive, not served; obfuscated
// com.github.jksiezni.permissive.a_2): checks a permission, asks for missing ones through the activity and
// calls the granted or refused listener.
package com.github.jksiezni.permissive;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import permissions2.OnGranted;
import permissions2.PermissionResult;

public class Permissive {

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public interface PermissionsRefusedListener {
        void onPermissionsRefused(String[] permissions);
    }

    public static class Request {
        private final String[] permissions;
        private OnGranted grantedListener;
        private PermissionsRefusedListener refusedListener;

        public Request(String... permissions) {
            this.permissions = permissions;
        }

        public Request whenPermissionsGranted(OnGranted listener) {
            grantedListener = listener;
            return this;
        }

        public Request whenPermissionsRefused(PermissionsRefusedListener listener) {
            refusedListener = listener;
            return this;
        }

        /** Asks the user for the permissions not yet granted; the listeners get the answer. */
        public void execute(Activity activity) {
            int[] results = new int[permissions.length];
            boolean missing = false;
            for (int i = 0; i < permissions.length; i++) {
                results[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
                missing |= results[i] != PackageManager.PERMISSION_GRANTED;
            }
            if (!missing || Build.VERSION.SDK_INT < 23) {
                deliver(new PermissionResult(permissions, results));
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.request = this;
            activity.getFragmentManager().beginTransaction().add(fragment, "permissive").commitAllowingStateLoss();
        }

        void deliver(PermissionResult result) {
            if (result.hasDenied()) {
                if (refusedListener != null) refusedListener.onPermissionsRefused(result.denied);
            } else if (grantedListener != null) {
                grantedListener.onGranted(result.granted);
            }
        }
    }

    /** Headless fragment that asks the system and hands the answer back to its request. */
    public static class RequestFragment extends Fragment {
        Request request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (request == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } else if (savedInstanceState == null) {
                requestPermissions(request.permissions, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (request != null && permissions.length > 0) {
                request.deliver(new PermissionResult(permissions, grantResults));
            }
        }
    }
}
