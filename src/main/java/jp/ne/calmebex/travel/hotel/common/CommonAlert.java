/*
 * Shows fixed Japanese-text alert dialogs for connection, loading, error and empty-search
 * outcomes, plus a centered toast for out-of-memory errors. Each dialog method builds a fresh
 * AlertDialog with one OK button and shows it at once. The OK button's null listener only
 * dismisses the dialog, and the dialog cannot be cancelled, so the user has to tap OK. The methods
 * are static and keep no state between calls.
 */
package jp.ne.calmebex.travel.hotel.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.ne.calmebex.travel.hotel.R;

public class CommonAlert {
	
	/**
	 * This is the only alert with a title, and its message says the app needs an internet
	 * connection.
	 */
	public static void showHttpFailed(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("通信エラー");
		builder.setMessage("本アプリの利用には、インターネットへの接続が必要です。");
		builder.setPositiveButton("OK", null);
		// With cancelable off, neither the back key nor a tap outside closes the dialog, so OK is
		// the only way out.
		builder.setCancelable(false);

		builder.create().show();
	}
	
	public static void showWebFailed(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage("接続できません。");
		builder.setPositiveButton("OK", null);
		builder.setCancelable(false);

		builder.create().show();
	}
	
	public static void showResultFailed(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage("エラーが発生しました。");
		builder.setPositiveButton("OK", null);
		builder.setCancelable(false);

		builder.create().show();
	}
	
	public static void showDataInvalid(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage("読み込みに失敗しました。");
		builder.setPositiveButton("OK", null);
		builder.setCancelable(false);

		builder.create().show();
	}
	
	public static void showHotelNotFound(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage("条件に合う宿がありません。");
		builder.setPositiveButton("OK", null);
		builder.setCancelable(false);

		builder.create().show();
	}
	
	public static void showPlanNotFound(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage("条件に合うプランがありません。");
		builder.setPositiveButton("OK", null);
		builder.setCancelable(false);

		builder.create().show();
	}

	/**
	 * Walks the cause chain, so an OutOfMemoryError wrapped inside another exception is still
	 * found. It shows at most one toast and does nothing for any other kind of throwable,
	 * including null.
	 */
	public static void toastThrowable(Context context, Throwable throwable) {
		for ( Throwable current = throwable; current != null; current = current.getCause() ) {
			if ( current instanceof OutOfMemoryError ) {
				// Inflates the app's own toast layout with no parent and puts the low-memory
				// message into it. The toast then shows that view, centered, for the short
				// duration.
				View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
				((TextView) view.findViewById(R.id.toast_text)).setText("メモリが不足しています。");

				Toast toast = new Toast(context);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(view);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				break;
			}
		}
	}
}
