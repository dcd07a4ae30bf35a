/*
 * Enumerates three review orderings, NEW, HIGH and LOW, as a closed set.
 */
package jp.ne.calmebex.travel.hotel.enums;

public enum ReviewOrder {
    NEW,
    HIGH,
    LOW,;
}
