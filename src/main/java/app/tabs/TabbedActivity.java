/*
 * Activity base with tabs. onCreate builds the tab host, and saving and restoring instance state
 * delegate to it. Every onResume lazily creates a preferences helper and an ActivityNavigator,
 * then calls lockIfNeeded.
 */
package app.tabs;

import android.os.Bundle;

import com.lannomex.android.bormdm.app.PrefManager;

import base.BaseActivity;
import enrollment.ActivityNavigator;

public abstract class TabbedActivity extends BaseActivity
{
private ActivityNavigator connectionWatcher;
private PrefManager preferences;
CompatTabHost tabManager;
private void setupConnectionWatcher()
{
if (preferences == null)
{
preferences = new PrefManager(this.getApplicationContext());
}
if (connectionWatcher == null)
{
connectionWatcher = new ActivityNavigator(this, preferences);
}
connectionWatcher.lockIfNeeded(this);
}
@Override
public void onCreate(Bundle bundle)
{
super.onCreate(bundle);
tabManager = CompatTabHost.create(this);
}
@Override
protected void onRestoreInstanceState(Bundle bundle)
{
super.onRestoreInstanceState(bundle);
tabManager.restoreState(bundle);
}
@Override
protected void onResume()
{
super.onResume();
setupConnectionWatcher();
}
@Override
protected void onSaveInstanceState(Bundle bundle)
{
super.onSaveInstanceState(bundle);
tabManager.saveState(bundle);
}
protected CompatTabHost getTabManager()
{
// Called on every access; the action bar setup inside initTabs runs only the first time.
tabManager.initTabs();
return tabManager;
}
}
