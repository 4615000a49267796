/*
 * Stores one custom theme as a JSON config in preferences and applies it to activities. The type
 * constants select a section (text, button, toolbar, system, background, icon) and a color key
 * inside it, and single colors are accepted only as six-digit hex strings. saveTheme compares an
 * incoming config with the stored one section by section and stamps each stored config with a
 * fresh uuid. It then either recreates the top activity at once or leaves that to a
 * ThemeIconDownloadTask when the logo must be fetched. ThemedActivity gets the uuid back from
 * applyActivityTheme and later passes it to shouldApplyTheme to detect a newer config. All access
 * goes through the static themeStore.
 */
package app.customtheme;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.BorSecureApp;
import com.lannomex.android.bormdm.app.PrefManager;
import com.deskcenter.mobile.R;

import app.colorres.ColorResources;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import tint.DrawableTint;

public class CustomThemeHelper {

    /**
     * Selectors passed to getColorFor and getTypeObject. Each PRIMARY/SECONDARY pair shares one
     * section and picks primaryColor or secondaryColor from it, the two SYSTEM types pick
     * navigationBar or statusBar inside system, BACKGROUND reads background, and ICON reads icon.
     * They are boxed and compared with equals, so a plain int argument matches by value.
     */
    public static final Integer TEXT_PRIMARY = 1;
    public static final Integer TEXT_SECONDARY = 2;
    public static final Integer BUTTON_PRIMARY = 3;
    public static final Integer BUTTON_SECONDARY = 4;
    public static final Integer TOOLBAR_PRIMARY = 5;
    public static final Integer TOOLBAR_SECONDARY = 6;
    public static final Integer SYSTEM_NAVIGATION = 7;
    public static final Integer SYSTEM_STATUS = 8;
    public static final Integer BACKGROUND = 9;
    public static final Integer ICON = 10;
    /**
     * Matches only # followed by exactly six hex digits, such as #1A2B3C. Eight-digit alpha forms
     * and names like red fail here, so parseColor returns null for them even though
     * Color.parseColor would accept them.
     */
    private final static Pattern hexColorPattern = Pattern.compile("^#(?:[0-9a-fA-F]{6})$");
    /**
     * Created by ensureThemeStore from the first Context it receives and reused afterwards. Every
     * method that reads or writes it calls ensureThemeStore first, and later Context arguments no
     * longer matter once it exists.
     */
    private static PrefManager themeStore;

    /**
     * Uses a global layout listener because the overflow button may not exist yet when the theme
     * is applied. On each layout pass it searches the decor view for a view whose content
     * description equals the AppCompat overflow text, tints the first match, then unregisters. If
     * nothing matches, the listener stays and tries again on the next pass.
     */
    private static void tintOverflowIcon(Activity activity, Integer color) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }
                // The cast requires the first matching view to be an AppCompatImageView.
                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(color);
                // Unregistering here stops the tint from being reapplied on every later layout.
                removeLayoutListener(decorView, this);
            }
        });
    }

    /**
     * Runs only on API 21 and above, where Window has bar color setters. Each bar is set on its
     * own and left as the theme set it when its color is missing or not valid hex.
     */
    private static void applySystemBarColors(JSONObject json, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Integer color = getColorFor(json, SYSTEM_NAVIGATION);
            if (color != null) {
                window.setNavigationBarColor(color);
            }

            color = getColorFor(json, SYSTEM_STATUS);
            if (color != null) {
                window.setStatusBarColor(color);
            }
        }
    }

    private static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Reports whether a caller that last applied the theme with id defaultUuid is out of date; a
     * null id means it applied none. Example: stored uuid b and caller a gives true, stored config
     * and caller null gives true, nothing stored and caller a gives true, nothing stored and
     * caller null gives false. Any failure, such as a stored config without uuid, is logged and
     * returns false.
     */
    public static boolean shouldApplyTheme(Context context, String defaultUuid) {
        try {
            ensureThemeStore(context);

            JSONObject customTheme = themeStore.getCustomThemeConfig();

            if (customTheme != null) {
                return defaultUuid == null || !defaultUuid.equals(customTheme.getString("uuid"));
            } else {
                return defaultUuid != null;
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "shouldThemeApplied:" + ex);
        }

        return false;
    }

    /**
     * Does nothing while another task has isRunning set. The arguments become the task's params
     * array, in the order doInBackground casts them.
     */
    private static void startLogoDownload(Context context, PrefManager preferences, String path, String signature, boolean isRecreate) {
        if (!ThemeIconDownloadTask.isRunning) {
            new ThemeIconDownloadTask().execute(context, preferences, path, signature, isRecreate);
        }
    }

    /**
     * A new random uuid is put into the caller's JSONObject itself before saving, so activities
     * holding the previous id see a change through shouldApplyTheme.
     */
    private static void storeThemeJson(Context context, JSONObject data, boolean recreate) {
        try {
            ensureThemeStore(context);
            data.put("uuid", newUuid());
            themeStore.setCustomThemeConfig(data);

            if (recreate) {
                recreateTopActivity(context);
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "storeCustomThemeJson:" + ex);
        }
    }

    /**
     * With no previous config, the config is stored and the top activity is recreated, unless a
     * logo path is present; then the logo download is started as well. With a previous config,
     * nothing happens when no section differs. A changed icon section takes the download route,
     * and any other change stores and recreates at once. The top-level uuid is not among the
     * compared sections, so it never counts as a difference.
     */
    public static void saveTheme(Context context, JSONObject data) {
        try {
            ensureThemeStore(context);
            JSONObject previousCustomTheme = themeStore.getCustomThemeConfig();

            if (previousCustomTheme == null) {
                String newLogoPath = extractLogoPath(data);

                if (newLogoPath == null) {
                    storeThemeJson(context, data, true);
                } else {
                    String newLogoSignature = extractLogoSignature(data);
                    // If a download is already running, startLogoDownload will skip, so the config
                    // is stored with an immediate recreate. Otherwise recreation is left to the
                    // new task, which is told to recreate even if its download fails.
                    storeThemeJson(context, data, ThemeIconDownloadTask.isRunning);
                    startLogoDownload(context, themeStore, newLogoPath, newLogoSignature, !ThemeIconDownloadTask.isRunning);
                }
            } else {
                if (hasAnyDifferentValues(previousCustomTheme, data)) {
                    if (isIconUpdated(previousCustomTheme, data)) {
                        String newLogoPath = extractLogoPath(data);
                        String newLogoSignature = extractLogoSignature(data);
                        // Same split as the first-save case. The new path may be null here when
                        // the icon section was removed, and the task then only clears the old
                        // logo.
                        storeThemeJson(context, data, ThemeIconDownloadTask.isRunning);
                        startLogoDownload(context, themeStore, newLogoPath, newLogoSignature, !ThemeIconDownloadTask.isRunning);
                    } else {
                        storeThemeJson(context, data, true);
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "storeCustomThemeJson:" + ex);
        }
    }

    private static void ensureThemeStore(Context context) {
        if (themeStore == null)
            themeStore = new PrefManager(context);
    }

    /**
     * Anything failing isHexColor gives null instead of an exception, so callers treat a malformed
     * color like an absent one.
     */
    private static Integer parseColor(String color) {
        if (isHexColor(color)) {
            return Color.parseColor(color);
        }

        return null;
    }

    /**
     * Acts only when a config or a saved logo path exists, and always clears the config. With a
     * saved logo and no running task, a task with null path and signature deletes the logo file,
     * clears its path and recreates the activity. While a task runs, only the saved path is
     * cleared here before recreating directly. With no logo, it just recreates.
     */
    public static void deleteStaleThemeData(Context context) {
        try {
            ensureThemeStore(context);
            JSONObject customThemeConfig = themeStore.getCustomThemeConfig();
            String previousLogoPath = themeStore.getCustomThemeLogoPath();

            if (customThemeConfig != null || previousLogoPath != null) {
                themeStore.setCustomThemeConfig(null);

                if (previousLogoPath != null && !ThemeIconDownloadTask.isRunning) {
                    startLogoDownload(context, themeStore, null, null, true);
                } else if (previousLogoPath != null) {
                    themeStore.setCustomThemeLogoPath(null);
                    recreateTopActivity(context);
                } else {
                    recreateTopActivity(context);
                }
            }
        } catch (Exception ex) {
            AppLogger.errorWithException("CustomThemeHelper", "deleteCustomThemeDataIfRequired:", ex);
        }
    }

    /**
     * Null when no config is stored or when that type's color is absent or not valid hex.
     */
    public static Integer getThemeColor(Context context, Integer type) {
        ensureThemeStore(context);
        JSONObject customTheme = themeStore.getCustomThemeConfig();

        if (customTheme != null) {
            return getColorFor(customTheme, type);
        }

        return null;
    }

    /**
     * Finds the section through getTypeObject, then the key: primaryColor for the three PRIMARY
     * types, secondaryColor for the three SECONDARY types, color inside navigationBar or statusBar
     * for the system types, and value for BACKGROUND only when its type is color. Example:
     * {"toolbar":{"secondaryColor":"#FFFFFF"}} gives white for TOOLBAR_SECONDARY and null for
     * TOOLBAR_PRIMARY. ICON and unknown types give null.
     */
    public static Integer getColorFor(JSONObject customTheme, Integer type) {
        try {
            JSONObject themeJson = getTypeObject(customTheme, type);

            if (themeJson == null) return null;

            if ((type.equals(TEXT_PRIMARY) || type.equals(BUTTON_PRIMARY) || type.equals(TOOLBAR_PRIMARY)) && themeJson.has("primaryColor")) {
                return parseColor(themeJson.getString("primaryColor"));
            } else if ((type.equals(TEXT_SECONDARY) || type.equals(BUTTON_SECONDARY) || type.equals(TOOLBAR_SECONDARY)) && themeJson.has("secondaryColor")) {
                return parseColor(themeJson.getString("secondaryColor"));
            } else if ((type.equals(SYSTEM_NAVIGATION) || type.equals(SYSTEM_STATUS))) {
                JSONObject systemJson = null;

                if (type.equals(SYSTEM_NAVIGATION) && themeJson.has("navigationBar")) {
                    systemJson = themeJson.getJSONObject("navigationBar");
                } else if (type.equals(SYSTEM_STATUS) && themeJson.has("statusBar")) {
                    systemJson = themeJson.getJSONObject("statusBar");
                }

                if (systemJson != null && systemJson.has("color")) {
                    return parseColor(systemJson.getString("color"));
                }
            } else if (type.equals(BACKGROUND) && themeJson.has("type") && themeJson.getString("type").equals("color")) {
                return parseColor(themeJson.getString("value"));
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "getCustomThemeColor:" + ex);
        }

        return null;
    }

    private static String getThemeId(JSONObject customTheme) {
        try {
            return customTheme.getString("uuid");
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "getCustomThemeId:" + ex);
        }

        return null;
    }

    /**
     * Reads the attribute from the AppTheme style resource rather than the activity's current
     * theme, and recycles the TypedArray after extracting the drawable.
     */
    private static Drawable getThemeDrawable(Activity context, int attr) {
        TypedArray a = context.obtainStyledAttributes(com.deskcenter.mobile.R.style.AppTheme, new int[]{attr});
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }

    /**
     * Expects background.value to hold a colors array and an integer orientation. For example,
     * {"colors":["#000000","#FFFFFF"],"orientation":6} gives a left-to-right gradient from black
     * to white. Entries go straight to Color.parseColor without the hex check, so one bad entry
     * throws, and the method logs it and returns null.
     */
    private static GradientDrawable buildBackgroundGradient(JSONObject customTheme) {
        try {
            JSONObject themeJson = getTypeObject(customTheme, BACKGROUND);

            if (themeJson != null) {
                JSONObject backgroundValue = themeJson.getJSONObject("value");
                JSONArray colorsJson = backgroundValue.getJSONArray("colors");
                int orientation = backgroundValue.getInt("orientation");
                int[] colors = new int[colorsJson.length()];
                for (int i = 0; i < colorsJson.length(); i++) {
                    colors[i] = Color.parseColor(colorsJson.getString(i));
                }

                return new GradientDrawable(toGradientOrientation(orientation), colors);
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "getGradientBackground:" + ex);
        }

        return null;
    }

    /**
     * Returns the saved logo file path, which may be null. When no file is saved but the config
     * has both path and signature, it starts a download that recreates the activity when done, so
     * the logo shows on the next creation while this call still returns null.
     */
    public static String getLogoPath(Context context) {
        try {
            ensureThemeStore(context);

            String logoPath = themeStore.getCustomThemeLogoPath();
            JSONObject customTheme = loadThemeJson(context);

            if (logoPath == null && customTheme != null) {
                String path = extractLogoPath(customTheme);
                String signature = extractLogoSignature(customTheme);

                if (path != null && signature != null) {
                    startLogoDownload(context, themeStore, path, signature, true);
                }
            }

            return logoPath;
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "getLogoPath:" + ex);
        }

        return null;
    }

    /**
     * A missing or empty icon.path both give null, so callers need only a null check.
     */
    public static String extractLogoPath(JSONObject customTheme) {
        try {
            JSONObject themeJson = getTypeObject(customTheme, ICON);

            if (themeJson != null) {
                String path = themeJson.has("path") ? themeJson.getString("path") : null;
                return path != null && !path.isEmpty() ? path : null;
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "getCustomThemeColor:" + ex);
        }

        return null;
    }

    /**
     * Same empty-to-null rule as extractLogoPath, applied to icon.signature.
     */
    public static String extractLogoSignature(JSONObject customTheme) {
        try {
            JSONObject themeJson = getTypeObject(customTheme, ICON);

            if (themeJson != null) {
                String signature = themeJson.has("signature") ? themeJson.getString("signature") : null;
                return signature != null && !signature.isEmpty() ? signature : null;
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "getLogoSignature:" + ex);
        }

        return null;
    }

    /**
     * Steps through the eight GradientDrawable directions in 45-degree turns starting from
     * TOP_BOTTOM. Any value outside 0 to 7 falls back to TOP_BOTTOM, the same as 0.
     */
    private static Orientation toGradientOrientation(int orientation) {
        switch (orientation) {
            case 0:
                return Orientation.TOP_BOTTOM;
            case 1:
                return Orientation.TR_BL;
            case 2:
                return Orientation.RIGHT_LEFT;
            case 3:
                return Orientation.BR_TL;
            case 4:
                return Orientation.BOTTOM_TOP;
            case 5:
                return Orientation.BL_TR;
            case 6:
                return Orientation.LEFT_RIGHT;
            case 7:
                return Orientation.TL_BR;
            default:
                return Orientation.TOP_BOTTOM;
        }
    }

    /**
     * Used below API 21. It resolves the AppCompat ActionBar styleable through the theme's
     * actionBarStyle, takes the resource id at index attr, and loads it through ColorResources. An
     * unset attribute passes id 0 on.
     */
    private static Drawable getToolbarDrawable(Activity context, int attr) {
        TypedArray a = context.obtainStyledAttributes(null, androidx.appcompat.R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        int resId = a.getResourceId(attr, 0);
        Drawable drawable = ColorResources.getDrawable(context, resId);
        a.recycle();
        return drawable;
    }

    /**
     * Null when nothing has been saved or after deleteStaleThemeData cleared the config.
     */
    public static JSONObject loadThemeJson(Context context) {
        ensureThemeStore(context);
        return themeStore.getCustomThemeConfig();
    }

    /**
     * Returns null for an absent section or an unknown type. A section that is not a JSON object
     * is logged and also gives null.
     */
    private static JSONObject getTypeObject(JSONObject customTheme, Integer type) {
        JSONObject themeJson = null;

        try {
            if ((type.equals(TEXT_PRIMARY) || type.equals(TEXT_SECONDARY)) && customTheme.has("text")) {
                themeJson = customTheme.getJSONObject("text");
            } else if ((type.equals(BUTTON_PRIMARY) || type.equals(BUTTON_SECONDARY)) && customTheme.has("button")) {
                themeJson = customTheme.getJSONObject("button");
            } else if ((type.equals(TOOLBAR_PRIMARY) || type.equals(TOOLBAR_SECONDARY)) && customTheme.has("toolbar")) {
                themeJson = customTheme.getJSONObject("toolbar");
            } else if ((type.equals(SYSTEM_NAVIGATION) || type.equals(SYSTEM_STATUS)) && customTheme.has("system")) {
                themeJson = customTheme.getJSONObject("system");
            } else if (type.equals(BACKGROUND) && customTheme.has("background")) {
                themeJson = customTheme.getJSONObject("background");
            } else if (type.equals(ICON) && customTheme.has("icon")) {
                themeJson = customTheme.getJSONObject("icon");
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "getTypeObject:" + ex);
        }

        return themeJson;
    }

    /**
     * Checks text, toolbar, button, system and background in turn, then icon through
     * isIconUpdated. A section counts as changed when present on only one side or when its JSON
     * text differs. Other top-level keys are ignored, and any error yields false, which saveTheme
     * treats as no change.
     */
    private static boolean hasAnyDifferentValues(JSONObject previousCustomTheme, JSONObject newCustomTheme) {
        try {
            // if not have that objects previously.. but has now
            if ((!previousCustomTheme.has("text") && newCustomTheme.has("text")) ||
                    (previousCustomTheme.has("text") && !newCustomTheme.has("text"))) {
                return true;
            } else if (previousCustomTheme.has("text") && newCustomTheme.has("text")) {
                if (!previousCustomTheme.getJSONObject("text").toString().equals(newCustomTheme.getJSONObject("text").toString())) {
                    return true;
                }
            }

            if ((!previousCustomTheme.has("toolbar") && newCustomTheme.has("toolbar")) ||
                    (previousCustomTheme.has("toolbar") && !newCustomTheme.has("toolbar"))) {
                return true;
            } else if (previousCustomTheme.has("toolbar") && newCustomTheme.has("toolbar")) {
                if (!previousCustomTheme.getJSONObject("toolbar").toString().equals(newCustomTheme.getJSONObject("toolbar").toString())) {
                    return true;
                }
            }

            if ((!previousCustomTheme.has("button") && newCustomTheme.has("button")) ||
                    (previousCustomTheme.has("button") && !newCustomTheme.has("button"))) {
                return true;
            } else if (previousCustomTheme.has("button") && newCustomTheme.has("button")) {
                if (!previousCustomTheme.getJSONObject("button").toString().equals(newCustomTheme.getJSONObject("button").toString())) {
                    return true;
                }
            }

            if ((!previousCustomTheme.has("system") && newCustomTheme.has("system")) ||
                    (previousCustomTheme.has("system") && !newCustomTheme.has("system"))) {
                return true;
            } else if (previousCustomTheme.has("system") && newCustomTheme.has("system")) {
                if (!previousCustomTheme.getJSONObject("system").toString().equals(newCustomTheme.getJSONObject("system").toString())) {
                    return true;
                }
            }

            if ((!previousCustomTheme.has("background") && newCustomTheme.has("background")) ||
                    (previousCustomTheme.has("background") && !newCustomTheme.has("background"))) {
                return true;
            } else if (previousCustomTheme.has("background") && newCustomTheme.has("background")) {
                if (!previousCustomTheme.getJSONObject("background").toString().equals(newCustomTheme.getJSONObject("background").toString())) {
                    return true;
                }
            }

            return isIconUpdated(previousCustomTheme, newCustomTheme);
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "hasAnyDifferentValues:" + ex);
        }

        return false;
    }

    /**
     * Three-way result: null when there is no background section or it lacks a type string, true
     * for gradient, false for any other type. applyBackground then treats false as a plain color.
     */
    private static Boolean isBackgroundGradient(JSONObject customTheme) {
        try {
            JSONObject background = getTypeObject(customTheme, BACKGROUND);

            if (background != null) {
                return background.getString("type").equals("gradient");
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "isBackgroundGradient:" + ex);
        }

        return null;
    }

    /**
     * Same presence-then-JSON-text check as the other sections, for icon only. An error yields
     * false.
     */
    private static boolean isIconUpdated(JSONObject previousCustomTheme, JSONObject newCustomTheme) {
        try {
            if ((!previousCustomTheme.has("icon") && newCustomTheme.has("icon")) ||
                    (previousCustomTheme.has("icon") && !newCustomTheme.has("icon"))) {
                return true;
            } else if (previousCustomTheme.has("icon") && newCustomTheme.has("icon")) {
                if (!previousCustomTheme.getJSONObject("icon").toString().equals(newCustomTheme.getJSONObject("icon").toString())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "isIconUpdated:" + ex);
        }

        return false;
    }

    private static boolean isHexColor(String colorStr) {
        return colorStr != null && !colorStr.isEmpty() && hexColorPattern.matcher(colorStr).matches();
    }

    /**
     * Finds the current activity through the BorSecureApp application object, so the context's
     * application must be that class. The call is posted to the activity's UI thread because
     * ThemeIconDownloadTask calls this from its worker thread. Nothing happens when there is no
     * current activity or it is not a ThemedActivity.
     */
    public static void recreateTopActivity(Context context) {
        final Activity topActivity = ((BorSecureApp) context
                .getApplicationContext()).getCurrentActivity();

        if (topActivity != null) {
            topActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (topActivity instanceof ThemedActivity) {
                        ((ThemedActivity) topActivity).recreateActivity();
                    }
                }
            });
        }
    }

    /**
     * TOOLBAR_PRIMARY colors the main and stacked bar backgrounds. TOOLBAR_SECONDARY colors the
     * title, up arrow and overflow icon. Each part is skipped when its color is absent, and
     * everything is skipped without an action bar.
     */
    private static void applyActionBarTheme(Activity activity, JSONObject theme, ActionBar actionBar) {
        if (actionBar != null) {
            Integer color = getColorFor(theme, TOOLBAR_PRIMARY);

            //set background color of toolbar
            if (color != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
                actionBar.setStackedBackgroundDrawable(new ColorDrawable(color));
            }

            color = getColorFor(theme, TOOLBAR_SECONDARY);

            if (color != null) {
                //set toolbar title color
                SpannableString spannableTitle = new SpannableString(actionBar.getTitle());
                // The span covers the whole title from 0 to its length, so the text stays the same
                // and only its color changes.
                spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(spannableTitle);

                // Changing color of back arrow and overflow icon (three dots)
                Drawable upArrow = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getToolbarDrawable(activity, androidx.appcompat.R.styleable.ActionBar_homeAsUpIndicator) : getThemeDrawable(activity, android.R.attr.homeAsUpIndicator);
                if (upArrow != null) {
                    DrawableTint.setTint(upArrow, color);

                    actionBar.setHomeAsUpIndicator(upArrow);
                }

                tintOverflowIcon(activity, color);
            }
        }
    }

    /**
     * Applies the bars, then the background, then the action bar, and returns the config's uuid
     * for the caller to keep. It returns null when nothing is stored or a step throws; later steps
     * are then skipped, but earlier ones stay applied.
     */
    public static String applyActivityTheme(Activity activity, ActionBar actionBar) {
        try {
            JSONObject theme = loadThemeJson(activity);

            if (theme != null) {
                Window window = activity.getWindow();
                applySystemBarColors(theme, window);
                applyBackground(theme, window);
                applyActionBarTheme(activity, theme, actionBar);
                return getThemeId(theme);
            }
        } catch (Exception ex) {
            AppLogger.error("CustomThemeHelper", "setActivityTheme:" + ex);
        }

        return null;
    }

    /**
     * A null from isBackgroundGradient leaves the window background as the theme set it, as does
     * an invalid color or a failed gradient.
     */
    private static void applyBackground(JSONObject theme, Window window) {
        Boolean isGradient = isBackgroundGradient(theme);

        if (isGradient == null) {
            return;
        }

        if (!isGradient) {
            Integer color = getColorFor(theme, BACKGROUND);

            if (color != null) {
                window.getDecorView().setBackgroundColor(color);
            }
        } else {
            GradientDrawable background = buildBackgroundGradient(theme);

            if (background != null) {
                window.getDecorView().setBackground(background);
            }
        }
    }

    /**
     * UUID.randomUUID gives a random version 4 id, so two saves practically never share one.
     */
    private static String newUuid() {
        return UUID.randomUUID().toString();
    }
}
