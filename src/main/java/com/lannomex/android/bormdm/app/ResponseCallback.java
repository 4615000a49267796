package com.lannomex.android.bormdm.app;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The callback a client app hands to the login service (IBorSecureLoginService.login); it is the
 * {@link ILoginCallback} binder interface under the name the service's AIDL uses.
 */
public interface ResponseCallback extends ILoginCallback {

    abstract class LoginCallbackStub extends ILoginCallback.LoginCallbackStub implements ResponseCallback {

        /**
         * The local object when in-process, otherwise a proxy that sends each call over the
         * binder through {@link ILoginCallback}'s proxy.
         */
        public static ResponseCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface("com.lannomex.android.bormdm.app.ILoginCallback");
            if (localInterface instanceof ResponseCallback) {
                return (ResponseCallback) localInterface;
            }
            final ILoginCallback remote = ILoginCallback.LoginCallbackStub.asInterface(obj);
            return new ResponseCallback() {
                @Override
                public void onResult(String jwtToken) throws RemoteException {
                    remote.onResult(jwtToken);
                }

                @Override
                public IBinder asBinder() {
                    return remote.asBinder();
                }
            };
        }
    }
}
