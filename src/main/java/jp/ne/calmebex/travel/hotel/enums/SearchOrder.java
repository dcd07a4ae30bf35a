/*
 * Enumerates four orderings for search results: OSUSUME, LOW, HIGH and RATE.
 */
package jp.ne.calmebex.travel.hotel.enums;

public enum SearchOrder {
    OSUSUME,
    LOW,
    HIGH,
    RATE,;
}
