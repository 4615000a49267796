/*
 * Defines a Binder interface through which another process asks for the logged-in user's name and
 * info, contacts, messages, and message files. Stub is the receiving side: onTransact checks the
 * descriptor token, reads the arguments, calls the matching abstract method and writes the reply.
 * Proxy is the calling side: each method writes the token and arguments into a Parcel, sends it
 * over mRemote with a fixed transaction code, then reads the reply. Message and file results come
 * back through IMessageCallback and IMessageFileCallback binders passed as arguments, not through
 * the reply. A process-wide default implementation, set once through setDefaultImpl, handles calls
 * whose transact returns false.
 */
package com.lannomex.android.bormdm.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBorSecureMessageService extends IInterface {
    public abstract static class Stub extends Binder implements IBorSecureMessageService {
        /**
         * Proxy writes this token at the start of every request and onTransact checks it with
         * enforceInterface, so both sides must use the same string; Proxy repeats it as a literal,
         * which must change along with this constant.
         */
        private static final String DESCRIPTOR = "com.lannomex.android.bormdm.app.IBorSecureMessageService";
        /**
         * Each Proxy method passes its code as a literal and onTransact switches on the same
         * literals, so a code changed on one side only sends calls to the wrong method. The
         * numbers do not follow the order of these declarations.
         */
        static final int TRANSACTION_getAllContacts = 2;
        static final int TRANSACTION_getLoggedInInfo = 6;
        static final int TRANSACTION_getLoggedInUserName = 1;
        static final int TRANSACTION_getMessageFile = 5;
        static final int TRANSACTION_getMessageFileWithUdid = 8;
        static final int TRANSACTION_getMessages = 4;
        static final int TRANSACTION_getOldMessages = 3;
        static final int TRANSACTION_requestContacts = 7;

        /**
         * Used for a binder from another process: every method runs as a blocking transact that
         * waits for the reply, except where the default implementation takes over.
         */
        private static class Proxy implements IBorSecureMessageService {
            /**
             * Static, so one value serves every Proxy instance; it is set only through
             * Stub.setDefaultImpl and used when transact returns false.
             */
            public static IBorSecureMessageService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.lannomex.android.bormdm.app.IBorSecureMessageService";
            }

            /**
             * The reply holds an exception marker and then one string, which match
             * writeNoException and writeString in case 1 of onTransact.
             */
            public String getLoggedInUserName() throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorSecureMessageService");
                    // A false transact with a default implementation set sends the call to that
                    // object, and the reply parcel is never read; otherwise the reply is parsed
                    // below.
                    if (!this.mRemote.transact(1, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().getLoggedInUserName();
                        return _result;
                    }
                    // readException throws again any exception the remote side wrote in place of
                    // the no-exception marker, so it must come before readString.
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    // Runs on every path, including the delegated return and a thrown
                    // RemoteException, so both obtained parcels always go back to the pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getAllContacts() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorSecureMessageService");
                    // The inverse of the test in getLoggedInUserName: when the remote handled the
                    // call or there is no default, the reply is checked and the method returns;
                    // only a false transact with a default set reaches the delegated call.
                    if (this.mRemote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().getAllContacts();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getOldMessages(IMessageCallback messagesCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    IBinder iBinder;
                    _data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorSecureMessageService");
                    // A null callback is sent as a null binder, and case 3 of onTransact then
                    // hands a null callback to the implementation.
                    if (messagesCallback != null) {
                        iBinder = messagesCallback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    if (this.mRemote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().getOldMessages(messagesCallback);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void getMessages(String contactUuid, IMessageCallback messagesCallback) throws RemoteException {
                IBinder iBinder;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorSecureMessageService");
                    // The string is written before the binder, the same order in which case 4 of
                    // onTransact reads them.
                    _data.writeString(contactUuid);
                    if (messagesCallback != null) {
                        iBinder = messagesCallback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    if (this.mRemote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().getMessages(contactUuid, messagesCallback);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes message id, password and download path in that order, then the callback
             * binder; case 5 reads them in the same order. The result arrives later through the
             * callback, not in the reply.
             */
            public void getMessageFile(String messageUuid, String password, String downloadPath, IMessageFileCallback callback) throws RemoteException {
                IBinder iBinder;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorSecureMessageService");
                    _data.writeString(messageUuid);
                    _data.writeString(password);
                    _data.writeString(downloadPath);
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    if (this.mRemote.transact(5, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().getMessageFile(messageUuid, password, downloadPath, callback);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getLoggedInInfo() throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorSecureMessageService");
                    if (!this.mRemote.transact(6, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        _result = Stub.getDefaultImpl().getLoggedInInfo();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The boolean travels as an int. With the default false, a reply of 1 gives true and a
             * reply of 0 leaves false.
             */
            public boolean requestContacts() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorSecureMessageService");
                    if (!this.mRemote.transact(7, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().requestContacts();
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Adds the udid string between password and download path; case 8 reads four strings
             * in exactly this order before the binder.
             */
            public void getMessageFileWithUdid(String messageUuid, String password, String udid, String downloadPath, IMessageFileCallback callback) throws RemoteException {
                IBinder iBinder;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorSecureMessageService");
                    _data.writeString(messageUuid);
                    _data.writeString(password);
                    _data.writeString(udid);
                    _data.writeString(downloadPath);
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    if (this.mRemote.transact(8, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().getMessageFileWithUdid(messageUuid, password, udid, downloadPath, callback);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public abstract void getAllContacts() throws RemoteException;

        public abstract String getLoggedInInfo() throws RemoteException;

        public abstract String getLoggedInUserName() throws RemoteException;

        public abstract void getMessageFile(String messageUuid, String password, String downloadPath, IMessageFileCallback callback) throws RemoteException;

        public abstract void getMessageFileWithUdid(String messageUuid, String password, String udid, String downloadPath, IMessageFileCallback callback) throws RemoteException;

        public abstract void getMessages(String contactUuid, IMessageCallback messagesCallback) throws RemoteException;

        public abstract void getOldMessages(IMessageCallback messagesCallback) throws RemoteException;

        public abstract boolean requestContacts() throws RemoteException;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
         * asInterface in the same process returns it directly and no Parcel is built.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is registered under DESCRIPTOR
         * and implements this type is returned as it is. Any other binder, for example one from
         * another process, is wrapped in a new Proxy.
         */
        public static IBorSecureMessageService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBorSecureMessageService)) {
                return new Proxy(obj);
            }
            return (IBorSecureMessageService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads arguments in the order its Proxy method wrote them and calls the
         * subclass's implementation. It writes the no-exception marker before any result, because
         * the Proxy reads them in that order. Returning true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This one code is answered with the descriptor string alone instead of going through
            // the switch.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        data.enforceInterface(DESCRIPTOR);
                        String _result = getLoggedInUserName();
                        reply.writeNoException();
                        reply.writeString(_result);
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        getAllContacts();
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        getOldMessages(IMessageCallback.MessagesCallbackStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        getMessages(data.readString(), IMessageCallback.MessagesCallbackStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        getMessageFile(data.readString(), data.readString(), data.readString(), IMessageFileCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        String _result2 = getLoggedInInfo();
                        reply.writeNoException();
                        reply.writeString(_result2);
                        return true;
                    case 7:
                        data.enforceInterface(DESCRIPTOR);
                        boolean _result3 = requestContacts();
                        reply.writeNoException();
                        // The boolean result is written as 1 or 0, reusing the code variable,
                        // which the Proxy turns back into true for any nonzero value.
                        if (_result3) {
                            code = 1;
                        } else {
                            code = 0;
                        }
                        reply.writeInt(code);
                        return true;
                    case 8:
                        data.enforceInterface(DESCRIPTOR);
                        getMessageFileWithUdid(data.readString(), data.readString(), data.readString(), data.readString(), IMessageFileCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    // Codes outside 1 to 8 go to Binder's own handling.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Once a default is stored, any later call throws, even with null. A null argument while
         * none is stored returns false and stores nothing.
         */
        public static boolean setDefaultImpl(IBorSecureMessageService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IBorSecureMessageService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Does nothing and returns null or false from every method, asBinder included; it is one
     * object that can be passed to setDefaultImpl.
     */
    class Default implements IBorSecureMessageService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getLoggedInUserName() throws RemoteException {
            return null;
        }

        @Override
        public void getAllContacts() throws RemoteException {
        }

        @Override
        public void getOldMessages(IMessageCallback messagesCallback) throws RemoteException {
        }

        @Override
        public void getMessages(String contactUuid, IMessageCallback messagesCallback) throws RemoteException {
        }

        @Override
        public void getMessageFile(String messageUuid, String password, String downloadPath, IMessageFileCallback callback) throws RemoteException {
        }

        @Override
        public String getLoggedInInfo() throws RemoteException {
            return null;
        }

        @Override
        public boolean requestContacts() throws RemoteException {
            return false;
        }

        @Override
        public void getMessageFileWithUdid(String messageUuid, String password, String udid, String downloadPath, IMessageFileCallback callback) throws RemoteException {
        }
    }

    void getAllContacts() throws RemoteException;

    String getLoggedInInfo() throws RemoteException;

    String getLoggedInUserName() throws RemoteException;

    void getMessageFile(String messageUuid, String password, String downloadPath, IMessageFileCallback callback) throws RemoteException;

    void getMessageFileWithUdid(String messageUuid, String password, String udid, String downloadPath, IMessageFileCallback callback) throws RemoteException;

    void getMessages(String contactUuid, IMessageCallback messagesCallback) throws RemoteException;

    void getOldMessages(IMessageCallback messagesCallback) throws RemoteException;

    boolean requestContacts() throws RemoteException;
}
