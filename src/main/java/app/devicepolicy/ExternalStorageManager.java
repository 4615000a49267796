/*
 * Mounts or unmounts the volume at the fixed path /storage/sdcard1 by reaching the platform mount
 * service through reflection, and keeps a process-wide enabled flag. Both operations follow the
 * same chain: load ServiceManager, fetch the "mount" binder, wrap it with the IMountService stub's
 * asInterface, then invoke the volume method on the result. The static flag starts as true and is
 * only read and written through its accessors; neither mount method reads or changes it.
 */
package app.devicepolicy;

import android.os.IBinder;

import com.lannomex.android.bormdm.app.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExternalStorageManager  {
    /**
     * Static, so every instance in the process shares one value, and it returns to true when the
     * process restarts.
     */
    private static boolean externalStorageEnabled = true;

    // Uses the hidden mount service through reflection
    public void mountExternalStorage() {
        Class<?> serviceManagerClazz;
        try {
            serviceManagerClazz = Class.forName("android.os.ServiceManager");
            Object obj = serviceManagerClazz.newInstance();
            Method method = serviceManagerClazz.getDeclaredMethod("getService", String.class);
            IBinder binder = (IBinder) method.invoke(obj, "mount");
            Class<?> stub = Class.forName("android.os.storage.IMountService$Stub");
            method = stub.getDeclaredMethod("asInterface", IBinder.class);
            // Invoked with a null receiver, so asInterface must be static on the stub. The proxy
            // it returns is the object that exposes the volume methods.
            obj = method.invoke(null, binder);
            // getMethod, unlike getDeclaredMethod above, also finds public methods the proxy
            // inherits or implements from its interface.
            Method method2 = obj.getClass().getMethod("mountVolume", String.class);
            method2.invoke(obj, "/storage/sdcard1");
        } catch (ClassNotFoundException e) {
            AppLogger.logException("ExternalStorageManager", "ClassNotFoundException in mountExternalStorage ", e);
        } catch (InvocationTargetException e) {
            AppLogger.logException("ExternalStorageManager", "InvocationTargetException in mountExternalStorage ", e);
        } catch (NoSuchMethodException e) {
            AppLogger.logException("ExternalStorageManager", "NoSuchMethodException in mountExternalStorage ", e);
        } catch (InstantiationException e) {
            AppLogger.logException("ExternalStorageManager", "InstantiationException in mountExternalStorage ", e);
        } catch (IllegalAccessException e) {
            AppLogger.logException("ExternalStorageManager", "IllegalAccessException in mountExternalStorage ", e);
        }

    }

    public void unmountExternalStorage() {
        Class<?> serviceManagerClazz;
        try {
            serviceManagerClazz = Class.forName("android.os.ServiceManager");
            Object obj = serviceManagerClazz.newInstance();
            Method method = serviceManagerClazz.getDeclaredMethod("getService", String.class);
            IBinder binder = (IBinder) method.invoke(obj, "mount");
            Class<?> stub = Class.forName("android.os.storage.IMountService$Stub");
            method = stub.getDeclaredMethod("asInterface", IBinder.class);
            obj = method.invoke(null, binder);
            Method method2 = obj.getClass().getMethod("unmountVolume", String.class, boolean.class, boolean.class);
            method2.invoke(obj, "/storage/sdcard1", true, false);
        } catch (ClassNotFoundException e) {
            AppLogger.logException("ExternalStorageManager", "ClassNotFoundException in unmountExternalStorage ", e);
        } catch (InvocationTargetException e) {
            AppLogger.logException("ExternalStorageManager", "InvocationTargetException in unmountExternalStorage ", e);
        } catch (NoSuchMethodException e) {
            AppLogger.logException("ExternalStorageManager", "NoSuchMethodException in unmountExternalStorage ", e);
        } catch (InstantiationException e) {
            AppLogger.logException("ExternalStorageManager", "InstantiationException in unmountExternalStorage ", e);
        } catch (IllegalAccessException e) {
            AppLogger.logException("ExternalStorageManager", "IllegalAccessException in unmountExternalStorage ", e);
        }
    }

    public static boolean getExternalStorageEnabled() {
        return externalStorageEnabled;
    }

    public static void setExternalStorageEnabled(boolean externalStorageEnabled) {
        ExternalStorageManager.externalStorageEnabled = externalStorageEnabled;
    }
}
