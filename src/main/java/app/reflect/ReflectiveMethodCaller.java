/*
 * Calls methods by name through reflection on one of three receivers. These are the enterprise
 * device manager obtained in the constructor, the object returned by a static getInstance(Context)
 * of a named class, or the object returned by a no-argument method of the manager. Each entry
 * point wraps the outcome in a MethodParameter. The values array is empty when the method is not
 * found or any exception occurs; otherwise it holds one element, the return value, which is null
 * for a void method.
 */
package app.reflect;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.MethodParameter;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.lang.reflect.Method;

/**reflective access to methods*/
public class ReflectiveMethodCaller  {

	//EnterpriseDeviceManager as helper
	private EnterpriseDeviceManager manager;
	
	private final Context context;

	public ReflectiveMethodCaller(Context context) {
		manager = EnterpriseDeviceManager.getInstance(context);
		this.context = context;
	}
	
	/**
	 * Scans public methods, inherited ones included, and returns the first whose name matches,
	 * ignoring parameter types. With overloads the choice depends on getMethods order, which is
	 * unspecified. Returns null when nothing matches.
	 */
	private java.lang.reflect.Method findMethod(Class clazz, String methodName) {
		java.lang.reflect.Method caller = null;
		for(java.lang.reflect.Method method : clazz.getMethods()) {
			if(methodName.equals(method.getName())) {
				caller = method;
				break;
			}
		}
		return caller;
	}

	public MethodParameter invokeOnManager(String methodName, MethodParameter parameter) {
		MethodParameter result = new MethodParameter();
		try {
			Class clazz = Class.forName(manager.getClass().getName());

			java.lang.reflect.Method caller = findMethod(clazz, methodName);
			
			if(caller == null) {
				result.setValues(new Object[0]);
			}
			else
			{
				caller.setAccessible(true);
				// The parameter values become the argument list, so a count or type mismatch
				// throws and yields the empty result.
				Object returnValue = caller.invoke(manager, parameter.getValues());
				
				result.setValues(new Object[] {returnValue});
			}
		} catch (Exception e) {
			Log.e("MethodCaller",  "Exception: "+e.getMessage(), e);
			result.setValues(new Object[0]);
		}
		return result;
	}
	
	public MethodParameter invokeOnInstance(String instanceClassName, String methodName, MethodParameter parameter) {
		MethodParameter result = new MethodParameter();
		try {
			Class clazz = Class.forName(instanceClassName);
			
			// getInstance is found only if it is declared on that exact class with a single
			// Context parameter. It is invoked with a null receiver, as a static method.
			Method m = clazz.getDeclaredMethod("getInstance", Context.class);
			m.setAccessible(true);
			
			Object instance = m.invoke(null, context);
			
			clazz = Class.forName(instance.getClass().getName());
			
			java.lang.reflect.Method caller = findMethod(clazz, methodName);
			
			if(caller == null) {
				result.setValues(new Object[0]);
			}
			else
			{
				caller.setAccessible(true);
				Object returnValue = caller.invoke(instance, parameter.getValues());
				
				result.setValues(new Object[] {returnValue});
			}
		} catch (Exception e) {
			Log.e("MethodCaller",  "Exception: "+e.getMessage(), e);
			result.setValues(new Object[0]);
		}
		return result;
	}
	
	public MethodParameter invokeChained(String firstName, String methodName, MethodParameter parameter) {
		MethodParameter result = new MethodParameter();
		try {
			Class clazz = Class.forName(manager.getClass().getName());
			// firstName must be a declared no-argument method of the manager's class. Its result
			// becomes the receiver of the second call, and a null result throws and yields the
			// empty result.
			Method firstMethod = clazz.getDeclaredMethod(firstName);
			firstMethod.setAccessible(true);
			
			Object returnValue = firstMethod.invoke(manager);
			
			
			clazz = Class.forName(returnValue.getClass().getName());

			java.lang.reflect.Method caller = findMethod(clazz, methodName);
			
			if(caller == null) {
				result.setValues(new Object[0]);
			}
			else
			{
				caller.setAccessible(true);
				returnValue = caller.invoke(returnValue, parameter.getValues());
				result.setValues(new Object[] {returnValue});
			}
		} catch (Exception e) {
			Log.e("MethodCaller",  "Exception: "+e.getMessage(), e);
			result.setValues(new Object[0]);
		}
		return result;
	}
}
