package app.usage;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * This is a stub for the devices which don't support the AppNetworkDataManager class.
 */
public class NotSupportedStub {
	/**
	 * Always throws. A subclass that can collect the data overrides this method.
	 */
	public void enforce(List<String> appList, Integer delay) throws
		NotSupportedException {
		throw new NotSupportedException();
	}
}
