// Stand-in for androidx.appcompat.R (AndroidX appcompat, not served here). styleable.ActionBar:
// the action bar attributes in appcompat's order, so that index 15 (ActionBar_homeAsUpIndicator)
// is homeAsUpIndicator; the platform attributes of the same names stand in for appcompat's own.
package androidx.appcompat;

public final class R {
    private R() {
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] ActionBar = {
                android.R.attr.background,
                android.R.attr.backgroundSplit,
                android.R.attr.backgroundStacked,
                android.R.attr.contentInsetEnd,
                android.R.attr.contentInsetEndWithActions,
                android.R.attr.contentInsetLeft,
                android.R.attr.contentInsetRight,
                android.R.attr.contentInsetStart,
                android.R.attr.contentInsetStartWithNavigation,
                android.R.attr.customNavigationLayout,
                android.R.attr.displayOptions,
                android.R.attr.divider,
                android.R.attr.elevation,
                android.R.attr.height,
                android.R.attr.hideOnContentScroll,
                android.R.attr.homeAsUpIndicator,
                android.R.attr.homeLayout,
                android.R.attr.icon,
                android.R.attr.indeterminateProgressStyle,
                android.R.attr.itemPadding,
                android.R.attr.logo,
                android.R.attr.navigationMode,
                android.R.attr.popupTheme,
                android.R.attr.progressBarPadding,
                android.R.attr.progressBarStyle,
                android.R.attr.subtitle,
                android.R.attr.subtitleTextStyle,
                android.R.attr.title,
                android.R.attr.titleTextStyle,
        };

        public static final int ActionBar_homeAsUpIndicator = 15;
    }
}
