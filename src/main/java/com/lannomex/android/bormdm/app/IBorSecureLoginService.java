/*
 * Defines the Binder IPC contract for a login service. It covers login with two strings and a
 * callback, a registration start, and three calls that send an optional MethodParameter and get
 * one back. Stub is the receiving side: a service extends it, and onTransact turns each incoming
 * Parcel back into a call on its own methods. Proxy is the calling side: it writes the arguments
 * into a Parcel, sends it with a transaction code and reads the reply. Both sides must agree on
 * the descriptor, the transaction numbers and the field order, and Default supplies no-op results
 * for use as a fallback.
 */
package com.lannomex.android.bormdm.app;

public interface IBorSecureLoginService extends android.os.IInterface
{
  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends android.os.Binder implements com.lannomex.android.bormdm.app.IBorSecureLoginService
  {
    /**
     * Every Proxy call writes this interface token first, and enforceInterface in onTransact
     * checks it, so a parcel carrying another token is rejected.
     */
    private static final java.lang.String DESCRIPTOR = "com.lannomex.android.bormdm.app.IBorSecureLoginService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in the same process
      // returns it directly.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.lannomex.android.bormdm.app.IBorSecureLoginService interface,
     * generating a proxy if needed.
     */
    public static com.lannomex.android.bormdm.app.IBorSecureLoginService asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // When the binder lives in this process, the real object is returned and calls skip Parcel
      // encoding; otherwise a Proxy wraps the remote binder.
      if (((iin!=null)&&(iin instanceof com.lannomex.android.bormdm.app.IBorSecureLoginService))) {
        return (com.lannomex.android.bormdm.app.IBorSecureLoginService)iin;
      }
      return new com.lannomex.android.bormdm.app.IBorSecureLoginService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Dispatches on the transaction code. Each case reads the arguments in exactly the order Proxy
     * wrote them, calls the method, and writes the no-exception header before any result.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // This answers a descriptor query and is the only case that skips the token check.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_login:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.lannomex.android.bormdm.app.ResponseCallback _arg2;
          // The callback arrives as a binder and is wrapped by
          // ResponseCallback.LoginCallbackStub.asInterface before being passed to login.
          _arg2 = com.lannomex.android.bormdm.app.ResponseCallback.LoginCallbackStub.asInterface(data.readStrongBinder());
          this.login(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registrationInit:
        {
          data.enforceInterface(descriptor);
          this.registrationInit();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_invokeMethodParameter:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.lannomex.android.bormdm.app.MethodParameter _arg2;
          // A nullable parcelable is sent as an int flag followed by the object. A flag of 0 means
          // null and nothing more is read; any other value means the object's fields follow.
          if ((0!=data.readInt())) {
            _arg2 = com.lannomex.android.bormdm.app.MethodParameter.CREATOR.createFromParcel(data);
          }
          else {
            _arg2 = null;
          }
          // The result uses the same layout as the argument: 1 followed by the object, or just 0
          // for null. PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that it is writing a
          // return value.
          com.lannomex.android.bormdm.app.MethodParameter _result = this.invokeMethodParameter(_arg0, _arg1, _arg2);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_invokeMethodByClassName:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.lannomex.android.bormdm.app.MethodParameter _arg2;
          if ((0!=data.readInt())) {
            _arg2 = com.lannomex.android.bormdm.app.MethodParameter.CREATOR.createFromParcel(data);
          }
          else {
            _arg2 = null;
          }
          com.lannomex.android.bormdm.app.MethodParameter _result = this.invokeMethodByClassName(_arg0, _arg1, _arg2);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        // Uses the same layout as the two cases above, but with a single string before the
        // optional MethodParameter.
        case TRANSACTION_invokeEdmMethod:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.lannomex.android.bormdm.app.MethodParameter _arg1;
          if ((0!=data.readInt())) {
            _arg1 = com.lannomex.android.bormdm.app.MethodParameter.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          com.lannomex.android.bormdm.app.MethodParameter _result = this.invokeEdmMethod(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        // Unknown codes go to Binder.onTransact, which returns false for codes it does not handle.
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.lannomex.android.bormdm.app.IBorSecureLoginService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void login(java.lang.String clientId, java.lang.String edmName, com.lannomex.android.bormdm.app.ResponseCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(clientId);
          _data.writeString(edmName);
          // A null callback is sent as a null binder.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // transact returns false when the remote side did not handle the code. Only then, and
          // only if setDefaultImpl was called, is the call redirected to the local default.
          boolean _status = mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().login(clientId, edmName, callback);
            return;
          }
          // Rethrows any exception the remote side recorded in the reply header, before a result
          // is read.
          _reply.readException();
        }
        finally {
          // Parcels come from a pool, so both are returned here on every path, including the
          // fallback return and thrown exceptions.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registrationInit() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_registrationInit, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registrationInit();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public com.lannomex.android.bormdm.app.MethodParameter invokeMethodParameter(java.lang.String className, java.lang.String methodName, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.lannomex.android.bormdm.app.MethodParameter _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(className);
          _data.writeString(methodName);
          // Written as flag 1 plus the object's fields, or flag 0 alone for null, matching what
          // onTransact reads.
          if ((mparam!=null)) {
            _data.writeInt(1);
            mparam.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_invokeMethodParameter, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().invokeMethodParameter(className, methodName, mparam);
          }
          _reply.readException();
          // The reply flag decides whether a MethodParameter is rebuilt from the reply or null is
          // returned.
          if ((0!=_reply.readInt())) {
            _result = com.lannomex.android.bormdm.app.MethodParameter.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.lannomex.android.bormdm.app.MethodParameter invokeMethodByClassName(java.lang.String methodClass, java.lang.String className, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.lannomex.android.bormdm.app.MethodParameter _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The two strings go out as methodClass, then className. The Stub reads them by position
          // only, so the parameter names play no part on the wire.
          _data.writeString(methodClass);
          _data.writeString(className);
          if ((mparam!=null)) {
            _data.writeInt(1);
            mparam.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_invokeMethodByClassName, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().invokeMethodByClassName(methodClass, className, mparam);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.lannomex.android.bormdm.app.MethodParameter.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.lannomex.android.bormdm.app.MethodParameter invokeEdmMethod(java.lang.String methodClass, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.lannomex.android.bormdm.app.MethodParameter _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(methodClass);
          if ((mparam!=null)) {
            _data.writeInt(1);
            mparam.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_invokeEdmMethod, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().invokeEdmMethod(methodClass, mparam);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.lannomex.android.bormdm.app.MethodParameter.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Process-wide fallback used by every Proxy when transact reports that the code was not
       * handled. It is set once through setDefaultImpl.
       */
      public static com.lannomex.android.bormdm.app.IBorSecureLoginService sDefaultImpl;
    }
    /**
     * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order. Both sides must use the
     * same numbers, so inserting a method renumbers every method after it.
     */
    static final int TRANSACTION_login = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_registrationInit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_invokeMethodParameter = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_invokeMethodByClassName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_invokeEdmMethod = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    /**
     * The default can be set only once: a second call with a default already present throws
     * IllegalStateException. A null argument is ignored and returns false, so a later non-null
     * call still succeeds.
     */
    public static boolean setDefaultImpl(com.lannomex.android.bormdm.app.IBorSecureLoginService impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.lannomex.android.bormdm.app.IBorSecureLoginService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * These are the methods a Stub subclass implements and a Proxy forwards; any MethodParameter
   * argument may be null.
   */
  public void login(java.lang.String clientId, java.lang.String edmName, com.lannomex.android.bormdm.app.ResponseCallback callback) throws android.os.RemoteException;
  public void registrationInit() throws android.os.RemoteException;
  public com.lannomex.android.bormdm.app.MethodParameter invokeMethodParameter(java.lang.String className, java.lang.String methodName, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException;
  public com.lannomex.android.bormdm.app.MethodParameter invokeMethodByClassName(java.lang.String methodClass, java.lang.String className, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException;
  public com.lannomex.android.bormdm.app.MethodParameter invokeEdmMethod(java.lang.String methodClass, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException;
  /** Default implementation for IBorSecureLoginService. */
  public static class Default implements com.lannomex.android.bormdm.app.IBorSecureLoginService
  {
    /**
     * Every Default method does nothing or returns null, so a fallback call yields no result.
     */
    @Override public void login(java.lang.String clientId, java.lang.String edmName, com.lannomex.android.bormdm.app.ResponseCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void registrationInit() throws android.os.RemoteException
    {
    }
    @Override public com.lannomex.android.bormdm.app.MethodParameter invokeMethodParameter(java.lang.String className, java.lang.String methodName, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.lannomex.android.bormdm.app.MethodParameter invokeMethodByClassName(java.lang.String methodClass, java.lang.String className, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.lannomex.android.bormdm.app.MethodParameter invokeEdmMethod(java.lang.String methodClass, com.lannomex.android.bormdm.app.MethodParameter mparam) throws android.os.RemoteException
    {
      return null;
    }
    /**
     * Returns null because a Default is not backed by any binder.
     */
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
}
