/*
 * Writes log lines under one fixed tag, and each level writes only when Log.isLoggable allows it
 * for that tag. Debug output is also allowed when ResourceManager reports a debuggable build.
 * println joins all arguments into one message, and when the last argument is a Throwable it adds
 * the stack trace below it.
 */
package jp.ne.calmebex.travel.hotel.app;

import android.util.Log;

import jp.ne.calmebex.travel.hotel.ResourceManager;

/**
 * ログ出力ユーティリティを提供します。
 * <p>
 * ログレベルをチェックし、確認される場合のみ出力します。
 * </p>
 *
 */
public class AppLog {
	/** ログ出力に使うタグ */
	public static final String LOG_TAG = "TabihikakuNet";

	public static final String DEFAULT_ERROR_MSG = "Unresolved error";
	
	public static boolean isEnable(int priority) {
		return Log.isLoggable(LOG_TAG, priority);
	}
	
	private static void println( int priority, Object... args) {
		if( args==null || args.length==0 ) return;

		int   len = args.length;
		Throwable tr = null;
		// A lone Throwable at a level above DEBUG becomes "Unresolved error:" plus its message
		// with the trace added; at DEBUG or lower it becomes the full trace text. Note that
		// args[0] overwrites the caller's varargs array.
		if( args[len-1] instanceof Throwable ) {
			tr = (Throwable)args[len-1];
			if( len==1 ) {
				if( priority>Log.DEBUG ) {
					args[0] = DEFAULT_ERROR_MSG+':'+tr.getMessage();
				} else {
					args[0] = Log.getStackTraceString(tr);
					tr = null; // includes tr.getMessage()
				}
			} else {
				// With more arguments the Throwable is left out of the join: error("x", uri, e)
				// logs "x" and the uri, a newline, then e's stack trace.
				--len;
			}
		}

		String  msg;
		if( len==1 && tr==null ) {
			msg = String.valueOf(args[0]);
		} else {
			StringBuilder  buf = new StringBuilder();
			for( int i=0; i<len; i++ ) buf.append(args[i]);
			if( tr!=null ) {
				buf.append('\n');
				buf.append(Log.getStackTraceString(tr));
			}
			
			msg = buf.toString();
		}
		Log.println(priority, LOG_TAG, msg);
	}
	
	public static boolean isDebugEnable() {
		return isEnable(Log.DEBUG) || ResourceManager.getInstance().isDebuggable();
	}
	
	public static void debug( Object... args) {
		if( isDebugEnable() ) println(Log.DEBUG, args);
	}
	
	public static boolean isInfoEnable() {
		return isEnable(Log.INFO);
	}
	
	public static void info( Object... args) {
		if( isInfoEnable() ) println(Log.INFO, args);
	}
	
	public static boolean isWarnEnable() {
		return isEnable(Log.WARN);
	}

	public static void warn(Object... args){
		if(isWarnEnable()) println(Log.WARN, args);
	}

	public static boolean isErrorEnable() {
		return isEnable(Log.ERROR);
	}
	
	public static void error( Object... args) {
		if( isErrorEnable() ) println(Log.ERROR, args);
	}
}
