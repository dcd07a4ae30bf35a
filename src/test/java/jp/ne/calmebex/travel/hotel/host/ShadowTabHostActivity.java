/*
 * getParent reads the private mParent field of the real activity. finish uses that same lookup to
 * choose between the parent's finishFromChild and Robolectric's own finish.
 * ShadowPlainActivityGroup and ShadowRealTabActivity inherit both.
 */
package jp.ne.calmebex.travel.hotel.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shim: getParent() answers the activity's real mParent (Robolectric's answers null), so the
 * screens started inside MainActivity's tabs see their tab host; and finish() of such a screen goes
 * to its parent's finishFromChild, as on a device (Robolectric's only marks it finished).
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

    @Implementation
    @Override
    protected void finish() {
        // A top-level activity such as MainActivity has no mParent and so takes Robolectric's
        // finish.
        Activity parent = getParent();
        if (parent != null) {
            parent.finishFromChild(realActivity);
        } else {
            super.finish();
        }
    }
}
