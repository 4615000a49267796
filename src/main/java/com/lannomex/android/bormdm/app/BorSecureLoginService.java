/*
 * A bound service that offers an AIDL interface to other apps. Through it they can make reflective
 * method calls, run a username and password login, and start FCM registration. Before acting, the
 * reflective calls and login check that the calling uid shares this app's signing certificate,
 * using isCallerTrusted. login stores the caller's callback in a field. When the login finishes,
 * requestListener sends a small JSON status to whichever callback was stored last.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import enrollment.EnrollmentCallback;
import enrollment.EnrollmentListener;
import enrollment.EnrollmentTask;
import enrollment.FcmEnroller;
import app.reflect.ReflectiveMethodCaller;

import org.json.JSONException;
import org.json.JSONObject;

public class BorSecureLoginService extends Service {

    /**
     * These helpers are created on first use and reused across binder calls.
     */
    private FcmEnroller gcmRegistrar;
    private EnrollmentCallback authenticator;
    private ReflectiveMethodCaller edmInvoker;
    private ResponseCallback responseCallback;

    /**
     * Passes on only the success flag and errorMessage, through buildResponse. resultJsonMessage
     * is not forwarded. Remote and JSON errors are logged, and the caller hears nothing further.
     */
    private final EnrollmentListener requestListener = new EnrollmentListener() {
        @Override
        public void onEnrollmentResult(boolean success, String resultJsonMessage, String errorMessage) {
            try {
                responseCallback.onResult(buildResponse(success, errorMessage).toString());
            } catch (RemoteException e) {
                AppLogger.error(BorSecureLoginService.class.getSimpleName(),
                        "Remote exception onRequestEnded", e);
            } catch (JSONException e) {
                AppLogger.error(BorSecureLoginService.class.getSimpleName(),
                        "JsonException at onRequestEnded", e);
            }
        }
    };

    private final IBorSecureLoginService.Stub binder = new IBorSecureLoginService.Stub() {

        @Override
        public MethodParameter invokeEdmMethod(String methodName, MethodParameter parameter) throws RemoteException {
            // An untrusted caller gets null instead of an exception.
            if (!isCallerTrusted(Binder.getCallingUid())) return null;
            if (edmInvoker == null) edmInvoker = new ReflectiveMethodCaller(getApplicationContext());
            return edmInvoker.invokeOnManager(methodName, parameter);
        }

        @Override
        public MethodParameter invokeMethodByClassName(String className, String methodName, MethodParameter parameter) throws RemoteException {
            if (!isCallerTrusted(Binder.getCallingUid())) return null;
            if (edmInvoker == null) edmInvoker = new ReflectiveMethodCaller(getApplicationContext());
            return edmInvoker.invokeOnInstance(className, methodName, parameter);
        }

        @Override
        public MethodParameter invokeMethodParameter(String className, String methodName, MethodParameter parameter) throws RemoteException {
            if (!isCallerTrusted(Binder.getCallingUid())) return null;
            if (edmInvoker == null) edmInvoker = new ReflectiveMethodCaller(getApplicationContext());
            return edmInvoker.invokeChained(className, methodName, parameter);
        }

        @Override
        public void login(String username, String password, ResponseCallback responseCallback) throws RemoteException {
            // An untrusted caller returns here without any callback being invoked.
            if (!isCallerTrusted(Binder.getCallingUid())) return;
            BorSecureLoginService.this.responseCallback = responseCallback;

            if (authenticator == null) {
                authenticator = new EnrollmentCallback(getApplicationContext(), requestListener);
            }

            authenticator.setUserName(username);

            EnrollmentTask enrollmentTask = new EnrollmentTask(getApplicationContext(), authenticator);
            // Arguments in order are the "username-auth" mode tag, the server URL from Util, the
            // username and the password.
            enrollmentTask.execute("username-auth", Util.getServerUrl(getApplicationContext()), username, password);
        }

        @Override
        public void registrationInit() {
            if (gcmRegistrar == null) {
                String storeRegId = new PreferenceStore(getApplicationContext()).getRegistrationId();

                AppLogger.verbose(BorSecureLoginService.class.getSimpleName(),
                        "isGcmEnrolled=" + !storeRegId.equals(""));

                gcmRegistrar = new FcmEnroller(getApplicationContext());
            }

            gcmRegistrar.enroll();
        }
    };

    private boolean isCallerTrusted(int uid) {
        return isCallerTrusted(this, uid);
    }

    /** True when the app of uid is signed like the agent; the agent's binder services serve only such callers. */
    static boolean isCallerTrusted(Context context, int uid) {
        return context.getPackageManager().checkSignatures(uid, Process.myUid()) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * For example, (false, "Bad credentials") gives {"status":"fail","message":"Bad credentials"}.
     * A null message leaves the "message" key out.
     */
    private JSONObject buildResponse(boolean success, String message) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("status", success? "success" : "fail");

        if (message != null) {
            json.put("message", message);
        }

        return json;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
