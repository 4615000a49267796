/*
 * Defines a one-way callback that reports success or failure of a message-file request as a single
 * message string; the getMessageFile methods of IBorSecureMessageService take it as an argument.
 * Stub.asInterface either returns the object registered in this process under the interface name
 * or wraps the binder in a Proxy. The Proxy sends onSuccess as code 1 and onFailure as code 2,
 * without waiting for a reply.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessageFileCallback extends IInterface {
    public abstract void onFailure(String message) throws RemoteException;

    public abstract void onSuccess(String message) throws RemoteException;

    public static abstract class Stub extends Binder implements IMessageFileCallback {
        private static class Proxy implements IMessageFileCallback {
            /**
             * Static fallback shared by all proxies, read through getDefaultImpl when transact
             * returns false.
             */
            public static IMessageFileCallback defaultCallback;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.lannomex.android.bormdm.app.IMessageFileCallback
            public void onSuccess(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lannomex.android.bormdm.app.IMessageFileCallback");
                    data.writeString(message);
                    // Flag 1 is Binder's one-way flag, so no reply parcel is passed and the caller
                    // neither waits nor receives exceptions thrown on the receiving side.
                    if (!this.remote.transact(1, data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSuccess(message);
                    }
                } finally {
                    data.recycle();
                }
            }

            public void onFailure(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lannomex.android.bormdm.app.IMessageFileCallback");
                    data.writeString(message);
                    // Code 2 separates failure from success (code 1); the receiving side must
                    // dispatch on these same values.
                    if (!this.remote.transact(2, data, null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFailure(message);
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        public static IMessageFileCallback getDefaultImpl() {
            return Proxy.defaultCallback;
        }

        /**
         * Null gives null, a same-process object registered under the interface name is returned
         * directly, and any other binder gets a new Proxy.
         */
        public static IMessageFileCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.lannomex.android.bormdm.app.IMessageFileCallback");
            if (localInterface == null || !(localInterface instanceof IMessageFileCallback)) {
                return new Proxy(binder);
            }
            return (IMessageFileCallback) localInterface;
        }
    }
}
