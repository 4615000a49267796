package display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.WeakHashMap;

public final class DisplayHelper {
	/**
	 * The map holds contexts through weak keys, so a destroyed Activity context can still be
	 * collected. One helper exists per context.
	 */
	private static final WeakHashMap<Context, DisplayHelper> instances =
			new WeakHashMap<Context, DisplayHelper>();
	private final Context context;

	private DisplayHelper(Context context) {
		Context applicationContext = context.getApplicationContext();
		this.context = applicationContext != null ? applicationContext : context;
	}

	public static DisplayHelper getInstance(Context context) {
		// WeakHashMap is not thread-safe. Doing the lookup and insert under one lock keeps two
		// threads from creating different helpers for the same context.
		synchronized (instances) {
			DisplayHelper instance = instances.get(context);
			if (instance == null) {
				instance = new DisplayHelper(context);
				instances.put(context, instance);
			}
			
			return instance;
		}
	}


	public Display[] getDisplays() {
		// DisplayManager arrived in API 17. Older devices expose only the default display through
		// WindowManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			return manager.getDisplays();
		}
		else {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			return new Display[] {windowManager.getDefaultDisplay()};
		}
	}
	
}
