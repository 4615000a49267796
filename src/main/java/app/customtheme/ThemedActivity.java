/*
 * Base activity that applies the stored theme in onCreate and keeps the returned uuid. On each
 * resume it asks CustomThemeHelper whether the stored theme differs and, if so, restarts itself.
 */
package app.customtheme;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ThemedActivity extends AppCompatActivity {
    private String themeUuid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeUuid = CustomThemeHelper.applyActivityTheme(this, getSupportActionBar());
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyThemeIfChanged();
    }

    /**
     * Restarts with a new instance from the same intent rather than Activity.recreate, so no saved
     * instance state reaches the new onCreate.
     */
    public void recreateActivity() {
        // After recreation, we force android not to do any animation between activities.
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    private void applyThemeIfChanged() {
        if (CustomThemeHelper.shouldApplyTheme(this, themeUuid)) {
            recreateActivity();
        }
    }
}
