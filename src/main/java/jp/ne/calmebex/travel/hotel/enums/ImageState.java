/*
 * Enumerates the two image states, ON and OFF, as a closed set.
 */
package jp.ne.calmebex.travel.hotel.enums;

public enum ImageState {
    ON,
    OFF,;
}
