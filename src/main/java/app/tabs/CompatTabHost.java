/*
 * Base for tab hosts bound to one activity. create and newTab always build the action-bar
 * implementations, so subclasses supply only setup, add, remove and the paired save and restore of
 * tab state.
 */
package app.tabs;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CompatTabHost
{
protected AppCompatActivity activity;
protected CompatTabHost(AppCompatActivity activity)
{
this.activity = activity;
}
protected abstract void initTabs();
public abstract void addTab(CompatTab tab);
public abstract void removeTab(CompatTab tab);
protected abstract void saveState(Bundle bundle);
protected abstract void restoreState(Bundle bundle);
public static CompatTabHost create(AppCompatActivity activity)
{
return new ActionBarTabHost(activity);
}
public CompatTab newTab(String tag)
{
return new ActionBarCompatTab(activity, tag);
}
}
