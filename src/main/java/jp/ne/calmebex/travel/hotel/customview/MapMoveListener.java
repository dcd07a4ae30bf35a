/*
 * Callbacks a map view fires after a tap, plus a shared tap flag.
 */
package jp.ne.calmebex.travel.hotel.customview;

public interface MapMoveListener {

    /* リージョンへの移動。 */
    public void moveToPref(String regionCode);

    public void setToArea(int color);

    public boolean isTapCheck();

    public void setTapCheck(boolean tapCheck);

}
