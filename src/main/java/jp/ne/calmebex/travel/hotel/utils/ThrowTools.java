/*
 * Sets a throwable's cause and returns it, so it can be thrown inline.
 */
package jp.ne.calmebex.travel.hotel.utils;

public class ThrowTools {
	
	public static <T extends Throwable> T initCause(T t, Throwable cause) {
		t.initCause(cause);
		return t;
	}

}
