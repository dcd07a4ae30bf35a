package jp.ne.calmebex.travel.hotel.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host shim: an empty shadow of ViewAnimator, so that the real one runs; Robolectric's keeps its
 * own index of the shown child, which goes wrong once children before it are removed (the review
 * photo gallery drops old pages as it turns).
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
