/*
 * Defines a cross-process callback that delivers one token string. asInterface returns the local
 * object when the binder lives in the same process and otherwise wraps it in a proxy. The proxy
 * packs the descriptor token and the string into a parcel and sends it as a one-way call with code
 * 1, falling back to defaultImpl when the binder does not handle it.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILoginCallback extends IInterface {

    void onResult(String jwtToken) throws RemoteException;

    abstract class LoginCallbackStub extends Binder implements ILoginCallback {

        public static ILoginCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A binder from this process returns its own object here, so the proxy is needed
                // only across processes.
                IInterface localInterface = obj.queryLocalInterface("com.lannomex.android.bormdm.app.ILoginCallback");
                return (localInterface instanceof ILoginCallback) ? (ILoginCallback) localInterface : new LoginCallbackProxy(obj);
            }
        }

        public static ILoginCallback getDefaultImpl()  {
            return LoginCallbackProxy.defaultImpl;
        }

        static private class LoginCallbackProxy implements ILoginCallback {

            private IBinder remote;
            /**
             * Stays null unless set elsewhere, in which case the fallback below is skipped.
             */
            public static ILoginCallback defaultImpl;

            LoginCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(String jwtToken) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.lannomex.android.bormdm.app.ILoginCallback");
                    data.writeString(jwtToken);
                    // Flag 1 is the one-way flag, so no reply parcel is passed and the call
                    // returns without waiting for the receiver.
                    boolean handled = this.remote.transact(1, data, (Parcel)null, 1);
                    if (!handled && LoginCallbackStub.getDefaultImpl() != null) {
                        LoginCallbackStub.getDefaultImpl().onResult(jwtToken);
                        return;
                    }
                } finally {
                    // The parcel goes back to the pool on every path, including the fallback
                    // return.
                    data.recycle();
                }

            }
        }
    }

}
