package jp.ne.calmebex.travel.hotel.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shim: getParent() answers the activity's real mParent (Robolectric's answers null), so the
 * screens started inside MainActivity's tabs see their tab host.
 */
@Implements(Activity.class)
public class ShadowTabHostActivity extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
