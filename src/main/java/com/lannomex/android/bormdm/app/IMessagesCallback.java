/*
 * Defines a cross-process callback reporting either a JSON result or an error code with a message.
 * asInterface hands back the local implementation when one exists in this process, otherwise a
 * proxy over the binder. The proxy sends onSuccess as code 1 and onError as code 2, each one-way
 * with the descriptor token first, so the receiver must read the fields in the same order. When
 * the binder reports a code as unhandled, the call is repeated on defaultImpl if one is set.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessagesCallback extends IInterface {

    void onSuccess(String json) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    abstract class MessagesCallbackStub extends Binder implements IMessagesCallback {

        public static IMessagesCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // Passing the descriptor finds a same-process implementation so calls bypass
                // parceling.
                IInterface localInterface = obj.queryLocalInterface("com.lannomex.android.bormdm.app.IMessagesCallback");
                return (localInterface instanceof IMessagesCallback) ? (IMessagesCallback) localInterface : new MessagesCallbackProxy(obj);
            }
        }

        public static IMessagesCallback getDefaultImpl()  {
            return MessagesCallbackProxy.defaultImpl;
        }

        static private class MessagesCallbackProxy implements IMessagesCallback {

            private IBinder remote;
            /**
             * Shared by every proxy; while null, unhandled calls are silently dropped.
             */
            public static IMessagesCallback defaultImpl;

            MessagesCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onSuccess(String json) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.lannomex.android.bormdm.app.IMessagesCallback");
                    data.writeString(json);
                    // One-way transaction with no reply parcel, so a remote failure is not
                    // reported back here.
                    boolean handled = this.remote.transact(1, data, (Parcel)null, 1);
                    if (!handled && MessagesCallbackStub.getDefaultImpl() != null) {
                        MessagesCallbackStub.getDefaultImpl().onSuccess(json);
                        return;
                    }
                } finally {
                    data.recycle();
                }

            }

            @Override
            public void onError(int i, String s) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.lannomex.android.bormdm.app.IMessagesCallback");
                    // The int is written before the string; the receiving side must read them in
                    // that order.
                    data.writeInt(i);
                    data.writeString(s);
                    boolean handled = this.remote.transact(2, data, (Parcel)null, 1);
                    if (!handled && MessagesCallbackStub.getDefaultImpl() != null) {
                        MessagesCallbackStub.getDefaultImpl().onError(i, s);
                        return;
                    }
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
