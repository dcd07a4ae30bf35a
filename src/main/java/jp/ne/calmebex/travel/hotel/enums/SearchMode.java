/*
 * Enumerates five search modes, AREA through FAVORITE, as a closed set of choices.
 */
package jp.ne.calmebex.travel.hotel.enums;

public enum SearchMode {
    AREA,
    LOCATION,
    SELECTION,
    KEYWORD,
    FAVORITE,;
}
