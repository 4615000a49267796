/*
 * Holds one Context in a final field that is visible within the package.
 */
package app.screenlock;

import android.content.Context;

public class ContextHolder {
	final Context context;
	public ContextHolder(Context context) {
		this.context = context;
	}
}
