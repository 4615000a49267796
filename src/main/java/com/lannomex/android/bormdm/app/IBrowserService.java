/*
 * Declares a Binder interface reporting a browser's current URL and page title as strings. The
 * stub decodes a transaction code, verifies the descriptor token, calls the implementing getter
 * and replies with a no-exception header and then the string. Callers must match these codes and
 * the descriptor.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBrowserService extends IInterface {

    String getCurrentUrl() throws RemoteException;

    String getPageTitle() throws RemoteException;

    public static abstract class BrowserServiceStub extends Binder implements IBrowserService {

        private static final String DESCRIPTOR = "com.lannomex.android.bormdm.app.IBrowserService";
        /**
         * URL uses the first call code and title the one after it.
         */
        private static final int TRANSACTION_getCurrentUrl = IBinder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_getPageTitle = IBinder.FIRST_CALL_TRANSACTION + 1;

        public BrowserServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String result;

            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Replies to descriptor queries so the other process can check the interface.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getCurrentUrl:
                    data.enforceInterface(DESCRIPTOR);
                    result = this.getCurrentUrl();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_getPageTitle:
                    // The token check runs before the getter, so a mismatched parcel never reaches
                    // it.
                    data.enforceInterface(DESCRIPTOR);
                    result = this.getPageTitle();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                default:
                    // Codes not listed here fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
