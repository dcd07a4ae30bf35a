/*
 * Callbacks a host activity gives CompanyFragment: the shared search data and closing the
 * fragment.
 */
package jp.ne.calmebex.travel.hotel.sub;

import jp.ne.calmebex.travel.hotel.app.SharedData;

public interface ConditioListener {
	/**
	 * SharedDataを取得する
	 * 
	 * @return SharedData
	 */
	public SharedData getSharedData();

	/**
	 * ダイアログフラグメント終了
	 */
	public void endFragment();
}
