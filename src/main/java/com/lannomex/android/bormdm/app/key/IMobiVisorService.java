package com.lannomex.android.bormdm.app.key;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call, getLoginData; Stub is the service side and Proxy the client
 * side of the same transaction.
 */
public interface IMobiVisorService
        extends IInterface
{
    public abstract String getLoginData()
            throws RemoteException;

    public static abstract class Stub
            extends Binder
            implements IMobiVisorService
    {
        private static final String DESCRIPTOR = "com.lannomex.android.bormdm.app.key.IMobiVisorService";
        static final int TRANSACTION_getLoginData = 1;

        public Stub()
        {
            attachInterface(this, "com.lannomex.android.bormdm.app.key.IMobiVisorService");
        }

        public static IMobiVisorService asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            }
            // A binder from the same process returns the Stub itself, so the call skips parceling;
            // only a remote binder gets wrapped in a Proxy.
            IInterface localInterface = binder.queryLocalInterface("com.lannomex.android.bormdm.app.key.IMobiVisorService");
            if ((localInterface != null) && ((localInterface instanceof IMobiVisorService))) {
                return (IMobiVisorService)localInterface;
            }
            return new Proxy(binder);
        }

        /**
         * The fallback can be set only once, and a second call throws even when the first one
         * passed null. Null is refused and returns false without storing.
         */
        public static boolean setDefaultImpl(IMobiVisorService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null)
            {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);
                // This is the standard Binder interface-descriptor query code; the reply carries
                // only the descriptor string.
                case 1598968902:
                    reply.writeString("com.lannomex.android.bormdm.app.key.IMobiVisorService");
                    return true;
                case 1:
                    // Rejects a parcel whose interface token does not match, so a caller written
                    // against another interface cannot reach getLoginData.
                    data.enforceInterface("com.lannomex.android.bormdm.app.key.IMobiVisorService");
                    String loginData = getLoginData();
                    // The no-exception header must come before the string, because the proxy reads
                    // it with readException before readString.
                    reply.writeNoException();
                    reply.writeString(loginData);
                    return true;
            }
        }

        public static IMobiVisorService getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder()
        {
            return this;
        }

        private static class Proxy
                implements IMobiVisorService
        {
            private IBinder mRemote;
            public static IMobiVisorService sDefaultImpl;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.lannomex.android.bormdm.app.key.IMobiVisorService";
            }

            public String getLoginData()
                    throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.lannomex.android.bormdm.app.key.IMobiVisorService");
                    // The default implementation is used only when transact returns false, meaning
                    // the remote did not handle code 1. An exception thrown by the remote still
                    // comes out of readException.
                    if ((!this.mRemote.transact(1, data, reply, 0)) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getLoginData();
                    }
                    reply.readException();
                    String loginData = reply.readString();
                    return loginData;
                }
                finally
                {
                    // Both parcels go back to the pool on every path, including the early return
                    // through the default implementation.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: it returns null login data and no binder.
     */
    public static class Default
            implements IMobiVisorService
    {
        public String getLoginData()
        {
            return null;
        }

        public IBinder asBinder()
        {
            return null;
        }
    }
}
