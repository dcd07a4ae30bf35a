/*
 * Checks at most once a day whether a preinstalled build, one whose version name ends in "p", has
 * an update. checkUpdate returns at once unless needUpdate holds, then GETs a URL formatted from a
 * resource and the version name. It reads the body as an ISO-8859-1 string and passes it to the
 * listener as a Uri. The last check time lives in default SharedPreferences, so the daily limit
 * holds across restarts.
 */
package jp.ne.calmebex.travel.hotel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.URI;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.ResponseHandlerBase;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public class PreInstallUpdateChecker {
/* メンバー変数 */
	/** ログ出力用のプレフィクス */
	private static final String LOG_PREFIX = PreInstallUpdateChecker.class.getSimpleName();

	/** アプリバージョンの末尾 */
	private static final String SUFFIX = "p";

	/** プリファレンスのキー定義 */
	private static final String KEY_LAST_UPDATE = "LastUpdateTime";

	/** プリインストールアプリのバージョンチェックをする間隔 */
	private static final long DAY_OF_MILLIS = 1000*60*60*24;

	/** 最終更新日時を保存するプリファレンス */
	private final SharedPreferences preference;

	/** アプリのバージョン */
	private final String version;

	private final String checkUrl;
	
/* コンストラクタ */
	/**
	 * バージョンチェックをするインスタンスを生成をします。
	 * @param context Context
	 */
	public PreInstallUpdateChecker(Context context) {
		this.preference = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			this.version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Without a version name neither the check URL nor the preinstall test can be built,
			// so construction fails.
			throw new IllegalStateException("version name incorrect.", e);
		}
		this.checkUrl = context.getString(R.string.PreInstallUpdateURL,version);
	}

/* パブリック公開 */
	/**
	 * アップデートの確認をします。
	 */
	public void checkUpdate(final UpdateListener listener) {
		if(!needUpdate()){return;}

		HTTPRequestor req = new HTTPRequestor(new HTTPRequestor.Listener() {
			
			@Override
			public void onSucceed(HTTPRequestor requestor, URI uri, Object content) {
				AppLog.debug(LOG_PREFIX+" uri:",content);
				setLastUpdateTime();
				listener.updateAvailable(Uri.parse((String) content));
			}
			
			@Override
			public void onFailed(HTTPRequestor requestor, URI uri, Throwable throwable) {
				if(throwable instanceof HttpResponseException){
					// An HTTP error status counts as a completed check and waits a day, while
					// other failures such as network errors save no time, so the next call tries
					// again.
					setLastUpdateTime();
					if(AppLog.isDebugEnable()){
						AppLog.debug(throwable);
					}
				}else{
					if(AppLog.isErrorEnable()){
						AppLog.error(throwable);
					}
				}
			}
		});
        AppLog.debug(LOG_PREFIX+" checkUpdate:", checkUrl);
		req.get(checkUrl, new UpdateResponseHandler());
	}

	/**
	 * プリインストールアプリかどうかを確認します。
	 * @return true:プリインストールアプリの場合。
	 */
	public boolean isPreInstallApplication() {
		return version.endsWith(SUFFIX);
	}

	/**
	 * アップデートの確認が必要かを判定します。
	 * 確認する間隔は{@link #DAY_OF_MILLIS}で設定されます。
	 * @return true:アップデートの確認が必要の場合。
	 */
	private boolean needUpdate(){
		return isPreInstallApplication()
				&& System.currentTimeMillis() > getLastUpdateTime() + DAY_OF_MILLIS;
	}

	/**
	 * 最終更新日時を保存します。
	 */
	private void setLastUpdateTime(){
		SharedPreferences.Editor e = preference.edit();
		e.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
		e.commit();
	}

	/**
	 * 最終更新日時を取得します。
	 */
	private long getLastUpdateTime(){
		// Defaults to -1 when nothing is saved yet, so the first call on a preinstalled build
		// always checks.
		return preference.getLong(KEY_LAST_UPDATE, -1);
	}

	/**
	 * アップデート確認のレスポンスを文字列として取得するハンドラ
	 *
	 */
	private static class UpdateResponseHandler extends ResponseHandlerBase<String>{

		@Override
		protected String handleEntity(HttpEntity entity) throws IOException {
			return EntityUtils.toString(entity, "ISO-8859-1");
		}
		
	}

	/**
	 * アップデートがあることを表すインターフェイス
	 *
	 */
	public interface UpdateListener {
		/**
		 * アップデートがあることを表すメソッド
		 *
		 * @param uri 新しいAPK
		 */
		void updateAvailable(Uri uri);
	}
}
