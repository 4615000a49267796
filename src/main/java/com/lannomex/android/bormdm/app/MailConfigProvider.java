package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of BorSecureMailService: the company mail app asks it for the mail user name
 * (the agent's token) and the server address. Transaction codes: 1 getMailUsername,
 * 2 getServerUrl; each returns a string.
 */
public interface MailConfigProvider extends IInterface {
    String DESCRIPTOR = "com.lannomex.android.bormdm.app.MailConfigProvider";

    String getMailUsername() throws RemoteException;

    String getServerUrl() throws RemoteException;

    /** The service side. */
    abstract class MailCallback extends Binder implements MailConfigProvider {

        public MailCallback() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static MailConfigProvider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MailConfigProvider) {
                return (MailConfigProvider) local;
            }
            return new Proxy(obj);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    String value = code == 1 ? getMailUsername() : getServerUrl();
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /** The client side, for an app that binds to the service. */
        private static class Proxy implements MailConfigProvider {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private String call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getMailUsername() throws RemoteException {
                return call(1);
            }

            @Override
            public String getServerUrl() throws RemoteException {
                return call(2);
            }
        }
    }
}
