/*
 * Adapts an ActionBar.Tab to the CompatTab API. Each ActionBar tab event opens a fresh fragment
 * transaction with the back stack disabled, lets the CompatTabListener fill it, and commits it;
 * the transaction the action bar passes in is not used. When a secondary toolbar theme color
 * exists, setText installs a bold custom TextView, which selection colors with the theme and
 * unselection turns gray. setListener must run before the tab is added, since it registers this
 * object with the ActionBar tab and ActionBarTabHost rejects a tab without a listener.
 */
package app.tabs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.customtheme.CustomThemeHelper;

@SuppressLint(value = "NewApi")
public class ActionBarCompatTab extends CompatTab implements ActionBar.TabListener
{
CompatTabListener listener;
AppCompatActivity activity2;
Fragment fragment;
ActionBar.Tab tabObject;
protected ActionBarCompatTab(AppCompatActivity activity, String tag)
{
super(activity, tag);
// Same object as the inherited activity, kept with its AppCompatActivity type for the support
// action bar and the theme color lookups.
this.activity2 = activity;
this.tabObject = activity.getSupportActionBar().newTab();
}
// Tab selected
@Override
public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
{
FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
trans.disallowAddToBackStack();
listener.onTabSelected(this, trans);
trans.commit();
View customView = tab.getCustomView();
Integer toolbarColor = CustomThemeHelper.getThemeColor(activity2, CustomThemeHelper.TOOLBAR_SECONDARY);
if (customView != null && toolbarColor != null) setTextColor((TextView)customView, toolbarColor);
}
// Tab unselected
@Override
public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
{
FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
trans.disallowAddToBackStack();
listener.onTabUnselected(this, trans);
trans.commit();
View customView = tab.getCustomView();
Integer toolbarColor = CustomThemeHelper.getThemeColor(activity2, CustomThemeHelper.TOOLBAR_SECONDARY);
// The theme color serves only as a condition here, so gray is applied only in the themed case
// where setText built a custom view.
if (customView != null && toolbarColor != null) setTextColor((TextView)customView, Color.GRAY);
}
// Tab reselected
@Override
public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
{
FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
trans.disallowAddToBackStack();
listener.onTabReselected(this, trans);
trans.commit();
}
@Override
public CompatTab setListener(CompatTabListener listener)
{
this.listener = listener;
this.tabObject.setTabListener(this);
return this;
}
@Override
public CompatTab setText(int resId)
{
if (CustomThemeHelper.getThemeColor(activity2, CustomThemeHelper.TOOLBAR_SECONDARY) != null)
{
TextView textView = new TextView(activity.getApplicationContext());
textView.setTypeface(null, Typeface.BOLD);
// Starts gray, the unselected look; onTabSelected later switches it to the theme color.
setTextColor(textView, Color.GRAY);
textView.setText(resId);
tabObject.setCustomView(textView);
}
else
{
tabObject.setText(resId);
}
return this;
}
@Override
public CompatTabListener getListener()
{
return listener;
}
@Override
public Fragment getFragment()
{
return fragment;
}
@Override
public Object getTabObject()
{
return this.tabObject;
}
@Override
public CompatTab setFragment(Fragment fragment)
{
this.fragment = fragment;
return this;
}
public TextView setTextColor(TextView view, Integer color)
{
view.setTextColor(color);
return view;
}
}
