package display;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayHelperTest {

    @Test
    public void oneHelperPerContextListsTheDefaultDisplay() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayHelper helper = DisplayHelper.getInstance(context);
        assertSame(helper, DisplayHelper.getInstance(context));
        assertTrue(helper.getDisplays().length >= 1);
    }
}
