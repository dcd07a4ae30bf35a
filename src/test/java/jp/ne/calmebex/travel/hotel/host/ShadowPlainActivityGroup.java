package jp.ne.calmebex.travel.hotel.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host shim: an empty shadow of ActivityGroup, so that the real getCurrentActivity() runs
 * (Robolectric's answers null).
 */
@Implements(ActivityGroup.class)
public class ShadowPlainActivityGroup extends ShadowTabHostActivity {
}
