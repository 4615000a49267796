/*
 * Declares a Binder interface that hands out two file-path strings, with a stub that serves them
 * to other processes. onTransact matches the incoming code, checks the caller's interface token,
 * calls the subclass's getter and writes a no-exception header followed by the string. A client
 * must use the same descriptor and codes.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBorMdmFilesService extends IInterface {

    String getPrimaryFilesPath() throws RemoteException;

    String getSecondaryFilesPath() throws RemoteException;

    public static abstract class BorMdmFilesServiceStub extends Binder implements IBorMdmFilesService {

        private static final String DESCRIPTOR = "com.lannomex.android.bormdm.app.IBorMdmFilesService";
        /**
         * Primary is the first call code and secondary the next one; a client has to send exactly
         * these numbers.
         */
        private static final int TRANSACTION_getPrimaryFilesPath = IBinder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_getSecondaryFilesPath = Binder.FIRST_CALL_TRANSACTION + 1;

        public BorMdmFilesServiceStub() {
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
                // Answers interface queries with the descriptor so a remote side can confirm what
                // it is bound to.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getPrimaryFilesPath:
                    // Rejects a parcel whose leading token is not DESCRIPTOR before the getter is
                    // called.
                    data.enforceInterface(DESCRIPTOR);
                    result = this.getPrimaryFilesPath();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                case TRANSACTION_getSecondaryFilesPath:
                    data.enforceInterface(DESCRIPTOR);
                    result = this.getSecondaryFilesPath();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;

                default:
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
