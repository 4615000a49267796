// Stand-in for androidx.appcompat.app.ActionBar (AndroidX appcompat, not served here).
// Wraps the framework android.app.ActionBar of an activity. The callers use the obfuscated
// one-letter names; each is mapped below to the ActionBar method it stands for (the letters
// follow the alphabetical order of the original names).
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

public class ActionBar {
    final Activity activity;
    final android.app.ActionBar bar;

    ActionBar(Activity activity, android.app.ActionBar bar) {
        this.activity = activity;
        this.bar = bar;
    }

    /** addTab. */
    public void f(Tab tab) {
        bar.addTab(tab.tab);
    }

    /** getSelectedTab: null when no tab is selected. */
    public Tab k() {
        android.app.ActionBar.Tab selected = bar.getSelectedTab();
        return selected == null ? null : (Tab) selected.getTag();
    }

    /** getTitle. */
    public CharSequence m() {
        CharSequence title = bar.getTitle();
        // AppCompat's bar shows the activity's title until one is set on it.
        return title != null ? title : activity.getTitle();
    }

    /** hide. */
    public void n() {
        bar.hide();
    }

    /** newTab. */
    public Tab p() {
        return new Tab(bar.newTab());
    }

    /** removeTab. */
    public void v(Tab tab) {
        bar.removeTab(tab.tab);
    }

    /** setBackgroundDrawable. */
    public void w(Drawable drawable) {
        bar.setBackgroundDrawable(drawable);
    }

    /** setDisplayHomeAsUpEnabled. */
    public void y(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setDisplayShowHomeEnabled. */
    public void z(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    /** setDisplayShowTitleEnabled. */
    public void A(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    /** setHomeAsUpIndicator. */
    public void B(Drawable indicator) {
        bar.setHomeAsUpIndicator(indicator);
    }

    /** setHomeButtonEnabled. */
    public void C(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setNavigationMode (2: tabs). */
    public void D(int mode) {
        bar.setNavigationMode(mode);
    }

    /** setSelectedNavigationItem. */
    public void E(int position) {
        bar.setSelectedNavigationItem(position);
    }

    /** setStackedBackgroundDrawable. */
    public void G(Drawable drawable) {
        bar.setStackedBackgroundDrawable(drawable);
    }

    /** setTitle. */
    public void H(CharSequence title) {
        bar.setTitle(title);
    }

    /** ActionBar.TabListener: a = onTabSelected, b = onTabUnselected, c = onTabReselected. */
    public interface TabListener {
        void a(Tab tab, FragmentTransaction transaction);

        void b(Tab tab, FragmentTransaction transaction);

        void c(Tab tab, FragmentTransaction transaction);
    }

    /** ActionBar.Tab over a framework tab; the framework tab's tag points back here. */
    public static class Tab {
        final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
            tab.setTag(this);
        }

        /** getCustomView. */
        public View b() {
            return tab.getCustomView();
        }

        /** getPosition. */
        public int d() {
            return tab.getPosition();
        }

        /** setCustomView. */
        public Tab g(View view) {
            tab.setCustomView(view);
            return this;
        }

        /** setTabListener: the framework callbacks are handed on with wrapped transactions. */
        public Tab h(final TabListener listener) {
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.a(Tab.this, new FragmentTransaction(ft));
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.b(Tab.this, new FragmentTransaction(ft));
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.c(Tab.this, new FragmentTransaction(ft));
                }
            });
            return this;
        }

        /** setText from a string resource. */
        public Tab i(int resId) {
            tab.setText(resId);
            return this;
        }
    }
}
