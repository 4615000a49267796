package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The messages callback of IBorSecureMessageService under the name the service uses; it is
 * {@link IMessagesCallback} (same descriptor and transaction codes: 1 onSuccess, 2 onError).
 */
public interface IMessageCallback extends IMessagesCallback {
    String DESCRIPTOR = "com.lannomex.android.bormdm.app.IMessagesCallback";

    abstract class MessagesCallbackStub extends IMessagesCallback.MessagesCallbackStub implements IMessageCallback {

        public MessagesCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IMessageCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMessageCallback) {
                return (IMessageCallback) local;
            }
            final IMessagesCallback remote = IMessagesCallback.MessagesCallbackStub.asInterface(obj);
            return new IMessageCallback() {
                @Override
                public void onSuccess(String json) throws RemoteException {
                    remote.onSuccess(json);
                }

                @Override
                public void onError(int code, String message) throws RemoteException {
                    remote.onError(code, message);
                }

                @Override
                public IBinder asBinder() {
                    return remote.asBinder();
                }
            };
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess(data.readString());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode = data.readInt();
                    onError(errorCode, data.readString());
                    return true;
                case INTERFACE_TRANSACTION:
                    if (reply != null) {
                        reply.writeString(DESCRIPTOR);
                    }
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
