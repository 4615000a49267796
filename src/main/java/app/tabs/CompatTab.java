/*
 * Base for tabs keyed by a tag string; ActionBarTabHost uses the tag to find an existing fragment
 * for the tab. Setters return the tab so calls can be chained.
 */
package app.tabs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class CompatTab
{
final FragmentActivity activity;
final String tag;
protected CompatTab(FragmentActivity activity, String tag)
{
this.activity = activity;
this.tag = tag;
}
public abstract CompatTab setText(int resId);
public abstract CompatTabListener getListener();
public abstract Fragment getFragment();
public abstract Object getTabObject();
public abstract CompatTab setFragment(Fragment fragment);
public abstract CompatTab setListener(CompatTabListener listener);
public String getTag()
{
return tag;
}
}
