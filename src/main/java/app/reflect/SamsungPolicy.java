/*
 * Forwards policy calls by name to the remote login service held by LoginServiceBinder.
 * invokeMethod sends the stored admin package with the call, while invokeEdm uses the enterprise
 * device manager path without it. Every call first asks for the binding again. A RemoteException,
 * or a service that is not yet connected, is logged and turns into null. The typed helpers unwrap
 * a one-element result, and any other length counts as no value.
 */
package app.reflect;

import android.content.Context;
import android.os.RemoteException;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MethodParameter;

public class SamsungPolicy {

	private final Context context;
	private String adminPackage;
	
	
	public SamsungPolicy(Context context, String adminPackage) {
		this.context = context;
		this.adminPackage = adminPackage;

		//bind to login service
		LoginServiceBinder.bind(context);
	}
	
	
	public MethodParameter invokeMethod(String methodName, Object ... values) {
		// bind does nothing while service is set, so calling it each time is cheap. A first call
		// can still find service null, which is caught as NullPointerException below.
		LoginServiceBinder.bind(context);
		
		MethodParameter parameter = new MethodParameter();
		parameter.setValues(values);
		try {
			return LoginServiceBinder.service.invokeMethodParameter(adminPackage, methodName, parameter);
		} catch (RemoteException e) {
			AppLogger.warn("SamsungRestrictionPolicy", "RemoteException at SamsungPolicy.invokeMethod: "+e.getMessage());
		}catch (NullPointerException e) {
			AppLogger.warn("SamsungRestrictionPolicy", "NullPointerException at SamsungPolicy.invokeMethod: "+e.getMessage());
		}
		return null;
	}

	public <T> T invokeEdm(String methodName, Object ... values)  {
		LoginServiceBinder.bind(context);
		
		MethodParameter parameter = new MethodParameter();
		parameter.setValues(values);
		
		try {
			MethodParameter returnValue = LoginServiceBinder.service.invokeEdmMethod(methodName, parameter);
			// Only a single returned value is unwrapped. The cast is unchecked, so a wrong T
			// surfaces as a ClassCastException where the caller uses the result.
			if(returnValue != null && returnValue.getValues().length == 1) {
				
				@SuppressWarnings("unchecked")
				T sameValue = (T) returnValue.getValues()[0];
				return sameValue;
			}
		} catch (RemoteException e) {
			AppLogger.warn("SamsungRestrictionPolicy", "RemoteException at SamsungPolicy.invokeEdmMethodGeneric: "+e.getMessage());
		}catch (NullPointerException e) {
			AppLogger.warn("SamsungRestrictionPolicy", "NullPointerException at SamsungPolicy.invokeEdmMethodGeneric: "+e.getMessage());
		}
		return null;
	}


	public boolean invokeBoolean(String methodName, Object ... values) {
		MethodParameter returnValue = invokeMethod(methodName, values);
		if(returnValue != null && returnValue.getValues().length == 1) {
			Boolean value = (Boolean)returnValue.getValues()[0];
			return value;
		}
		// A missing result or a wrong length yields false, which cannot be told apart from a false
		// reply.
		return false;
	}
	

	@SuppressWarnings("unchecked")
	public <T> T invokeObject(String methodName, Object ... values) {
		MethodParameter returnValue = invokeMethod(methodName, values);
		if(returnValue != null && returnValue.getValues().length == 1) {
			return (T)returnValue.getValues()[0];
		}
		return null;
	}
	
	public boolean invokeSucceeded(String methodName, Object ... values) {
		MethodParameter returnValue = invokeMethod(methodName, values);
		// Success means only that the remote call returned a result object, whatever values it
		// holds.
		return returnValue != null;
	}


	/**
	 * Later invokeMethod calls send the new package; invokeEdm never sends it.
	 */
	public void setAdminPackage(String adminPackage) {
		this.adminPackage = adminPackage;
	}
}
