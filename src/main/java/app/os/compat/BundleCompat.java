/*
 * Reads and writes IBinder values in a Bundle, calling the public getBinder/putBinder on API 18
 * and above and falling back to reflective calls to getIBinder/putIBinder below it. Each
 * reflective method is looked up at most once and cached in static fields. Once a lookup fails or
 * an invocation throws, reads return null and writes are silently dropped for the rest of the
 * process.
 */
package app.os.compat;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BundleCompat {

  public static IBinder getBinder(final Bundle bundle, final String key) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      return bundle.getBinder(key);
    else
      return ReflectiveBinderAccess.getBinderReflectively(bundle, key);
  }

  public static void putBinder(final Bundle bundle, final String key,
      final IBinder binder) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      bundle.putBinder(key, binder);
    else
      ReflectiveBinderAccess.putBinderReflectively(bundle, key, binder);
  }

  public static class ReflectiveBinderAccess {

    public static boolean getIBinderLookedUp;
    public static boolean putIBinderLookedUp;
    public static Method putIBinderMethod;
    public static Method getIBinderMethod;

    public static IBinder getBinderReflectively(final Bundle bundle,
        final String key) {
      // The flag is set whether or not the lookup succeeds, so a missing method costs one
      // NoSuchMethodException and every later call goes straight to the null check.
      if (!getIBinderLookedUp) {
        try {
          getIBinderMethod = Bundle.class.getMethod("getIBinder", String.class);
          getIBinderMethod.setAccessible(true);
        } catch (final NoSuchMethodException e) {
          // method unavailable, lookup is not retried
        }
        getIBinderLookedUp = true;
      }

      if (null != getIBinderMethod) {
        try {
          return (IBinder) getIBinderMethod.invoke(bundle, key);
        } catch (final InvocationTargetException | IllegalAccessException |
            IllegalArgumentException e) {
          // Clearing the reference disables reflection permanently: this read and all later reads
          // return null instead of retrying a failing call.
          getIBinderMethod = null;
        }
      }

      return null;
    }

    public static void putBinderReflectively(final Bundle bundle,
        final String key, final IBinder binder) {
      if (!putIBinderLookedUp) {
        try {
          putIBinderMethod = Bundle.class.getMethod("putIBinder", String.class,
              IBinder.class);
          putIBinderMethod.setAccessible(true);
        } catch (final NoSuchMethodException e) {
          // method unavailable, lookup is not retried
        }
        putIBinderLookedUp = true;
      }

      if (null != putIBinderMethod) {
        try {
          putIBinderMethod.invoke(bundle, key, binder);
        } catch (final InvocationTargetException | IllegalAccessException |
            IllegalArgumentException e) {
          // As with reads, after one failed invocation every later write does nothing.
          putIBinderMethod = null;
        }
      }
    }
  }
}
