// Stand-in for androidx.appcompat.app.ActionBar (AndroidX appcompat, not served here).
// Wraps the framework android.app.ActionBar of an activity.
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = 2;

    final Activity activity;
    final android.app.ActionBar bar;

    ActionBar(Activity activity, android.app.ActionBar bar) {
        this.activity = activity;
        this.bar = bar;
    }

    public void addTab(Tab tab) {
        bar.addTab(tab.tab);
    }

    /** The selected tab, or null when none is selected. */
    public Tab getSelectedTab() {
        android.app.ActionBar.Tab selected = bar.getSelectedTab();
        return selected == null ? null : (Tab) selected.getTag();
    }

    public CharSequence getTitle() {
        CharSequence title = bar.getTitle();
        // AppCompat's bar shows the activity's title until one is set on it.
        return title != null ? title : activity.getTitle();
    }

    public void hide() {
        bar.hide();
    }

    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    public void removeTab(Tab tab) {
        bar.removeTab(tab.tab);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        bar.setBackgroundDrawable(drawable);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    public void setHomeAsUpIndicator(Drawable indicator) {
        bar.setHomeAsUpIndicator(indicator);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    public void setSelectedNavigationItem(int position) {
        bar.setSelectedNavigationItem(position);
    }

    public void setStackedBackgroundDrawable(Drawable drawable) {
        bar.setStackedBackgroundDrawable(drawable);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    /** ActionBar.TabListener. */
    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction transaction);

        void onTabUnselected(Tab tab, FragmentTransaction transaction);

        void onTabReselected(Tab tab, FragmentTransaction transaction);
    }

    /** ActionBar.Tab over a framework tab; the framework tab's tag points back here. */
    public static class Tab {
        final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
            tab.setTag(this);
        }

        public View getCustomView() {
            return tab.getCustomView();
        }

        public int getPosition() {
            return tab.getPosition();
        }

        public Tab setCustomView(View view) {
            tab.setCustomView(view);
            return this;
        }

        /** The framework callbacks are handed on with wrapped transactions. */
        public Tab setTabListener(final TabListener listener) {
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabSelected(Tab.this, new FragmentTransaction(ft));
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabUnselected(Tab.this, new FragmentTransaction(ft));
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabReselected(Tab.this, new FragmentTransaction(ft));
                }
            });
            return this;
        }

        /** The tab's text from a string resource. */
        public Tab setText(int resId) {
            tab.setText(resId);
            return this;
        }
    }
}
