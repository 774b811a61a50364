package android.app;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the device's answer to Activity.getCurrentFocus, which Robolectric's activity shadow
 * gives only for a view a test sets: as on a device, the view that holds the focus in the window.
 */
@Implements(Activity.class)
public class ShadowFocusActivity extends ShadowActivity {

    @Implementation
    @Override
    protected View getCurrentFocus() {
        return realActivity.getWindow() == null ? null : realActivity.getWindow().getCurrentFocus();
    }
}
