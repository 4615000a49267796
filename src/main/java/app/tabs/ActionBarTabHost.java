/*
 * Implements CompatTabHost over the support ActionBar in tab navigation mode. initTabs fetches and
 * configures the action bar once, and it must run before addTab, removeTab, saveState or
 * restoreState, because all of them use that action bar. saveState stores the selected tab
 * position under "tab_position", and restoreState reselects the tab at that position.
 */
package app.tabs;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

@SuppressLint(value = "NewApi")
public class ActionBarTabHost extends CompatTabHost {
    ActionBar actionBar;

    protected ActionBarTabHost(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void addTab(CompatTab tab) {
        String tag = tab.getTag();
        // A fragment already registered under the tab's tag, such as one the fragment manager kept
        // across recreation, is handed to the tab and detached if attached, so the tab starts
        // without its fragment shown.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        tab.setFragment(f);
        if (f != null && !f.isDetached()) {
            FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
            trans.detach(f);
            trans.commit();
        }
        // Checked before adding, since only setListener registers the ActionBar tab's listener.
        if (tab.getListener() == null) throw new IllegalStateException("CompatTab must have a CompatTabListener");
        actionBar.addTab((ActionBar.Tab) tab.getTabObject());
    }

    @Override
    protected void restoreState(Bundle bundle) {
        int position = bundle.getInt("tab_position");
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    protected void saveState(Bundle bundle) {
        bundle.putInt("tab_position", actionBar.getSelectedTab().getPosition());
    }

    @Override
    protected void initTabs() {
        if (actionBar == null) {
            actionBar = activity.getSupportActionBar();
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            // 2: tab navigation mode
            if (actionBar != null) actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
    }

    @Override
    public void removeTab(CompatTab tab) {
        actionBar.removeTab((ActionBar.Tab) tab.getTabObject());
    }
}
