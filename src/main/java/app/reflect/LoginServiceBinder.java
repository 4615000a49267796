/*
 * Holds one process-wide binding to the secure login service in the static service field, which
 * the ServiceConnection sets on connect and clears on disconnect. bind starts a binding only while
 * that field is null, and binds through the application context. Binding is asynchronous, so
 * service can still be null right after bind returns, and callers must handle a null service.
 */
package app.reflect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lannomex.android.bormdm.app.IBorSecureLoginService;

public final class LoginServiceBinder {

	public static IBorSecureLoginService service;
	
	private final static ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			service = IBorSecureLoginService.Stub.asInterface(serviceBinder);

			Log.d("LoginService", "onServiceConnected() connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			Log.d("LoginService", "onServiceDisconnected() disconnected");
		}
	};

	public static void bind(Context context) {
		if(service == null) {
			Intent bindIntent = new Intent(IBorSecureLoginService.class.getName());
			bindIntent.setPackage("com.lannomex.android.bormdm.app.samsung");
			Log.d("LoginService", "initService() bound with " + context.getApplicationContext().bindService(bindIntent, connection, Context.BIND_AUTO_CREATE));
		}	
	};
}
