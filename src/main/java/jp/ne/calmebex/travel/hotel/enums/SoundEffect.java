/*
 * Enumerates sound effects; PANEL_ROTATE is the only constant it declares.
 */
package jp.ne.calmebex.travel.hotel.enums;

public enum SoundEffect {
    PANEL_ROTATE,;
}
