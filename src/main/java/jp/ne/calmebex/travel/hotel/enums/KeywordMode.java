/*
 * Enumerates three keyword scopes, ALL, HOTEL and PLAN; Keyword stores one as its mode.
 */
package jp.ne.calmebex.travel.hotel.enums;

public enum KeywordMode {
    ALL,
    HOTEL,
    PLAN,;
}
