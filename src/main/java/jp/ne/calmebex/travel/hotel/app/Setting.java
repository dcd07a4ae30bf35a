/*
 * Holds the app's fixed settings, read once from Setting.plist in the assets when constructed.
 * Each getter looks up one key in that dictionary and casts the value: strings for endpoints,
 * accounts, keys and URLs, Number for the page sizes. A value stored under a key with another type
 * makes the cast throw ClassCastException.
 */
package jp.ne.calmebex.travel.hotel.app;

import java.util.Map;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.model.PlistUtil;

public class Setting {
	/* メンバ変数 */
	private final Map<String,Object>  plistDictionary;
		
	/* コンストラクタ */
	public Setting() {
		// The dictionary is loaded in the constructor and never reloaded, so changes to the asset
		// show up only in a new instance.
		this.plistDictionary = ResourceManager.getInstance().readPlistDictionaryFromAssets("Setting.plist");
	}
	
	/* パブリック公開 */
	/** ホテルＡＰＩのエンドポイント */
	public String getEndPointOfHotelAPI() {
		return (String)PlistUtil.get(plistDictionary, "endPointOfHotelAPI");
	}
	/** 口コミＡＰＩのエンドポイント */
	public String getEndPointOfReviewAPI() {
		return (String)PlistUtil.get(plistDictionary, "endPointOfReviewAPI");
	}
	/** セレクONLYＡＰＩのエンドポイント */
	public String getEndPointOfSelectionAPI() {
		return (String)PlistUtil.get(plistDictionary, "endPointOfSelectionAPI");
	}
	/** ホテルの検索結果１ページあたりの取得件数 */
	public Number getResultsPerPageOfHotel() {
		// Returned as Number so callers choose intValue or longValue themselves; the plan and
		// review page sizes below work the same way.
		return (Number)PlistUtil.get(plistDictionary, "resultsPerPageOfHotel");
	}
	/** プランの検索結果１ページあたりの取得件数 */
	public Number getResultsPerPageOfPlan() {
		return (Number)PlistUtil.get(plistDictionary, "resultsPerPageOfPlan");
	}
	/** 口コミの検索結果１ページあたりの取得件数 */
	public Number getResultsPerPageOfReview() {
		return (Number)PlistUtil.get(plistDictionary, "resultsPerPageOfReview");
	}
	/** GoogleAnalticsのアカウントID */
	public String getAccountOfGoogleAnalytics() {
		return (String)PlistUtil.get(plistDictionary, "accountOfGoogleAnalytics");
	}
	/** トップページの「お知らせ」のURL */
	public String getUrlOfInfomations() {
		return (String)PlistUtil.get(plistDictionary, "urlOfInfomations");
	}
	/** URL短縮サービス bitlyのエンドポイント */
	public String getEndPointOfBitly(){
		return (String) PlistUtil.get(plistDictionary, "endPointOfBitly");
	}
	/** URL短縮サービス bitlyのアカウント */
	public String getAccountOfBitly(){
		return (String) PlistUtil.get(plistDictionary, "accountOfBitly");
	}
	/** URL短縮サービス bitlyのAPIキー */
	public String getApiKeyOfBitly(){
		return (String) PlistUtil.get(plistDictionary, "apiKeyOfBitly");
	}
}
