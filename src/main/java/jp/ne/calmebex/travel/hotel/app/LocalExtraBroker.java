package jp.ne.calmebex.travel.hotel.app;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.WeakHashMap;

import jp.ne.calmebex.travel.hotel.ResourceManager;

/**
 * デフォルトのインテント経由で渡すことに制限があるElementの書き込みと読み込みをサポートします。
 * <p>
 * 値はIDで一時的に保持され、インテントにはそのIDのみが登録されます。
 * </p>
 */
public class LocalExtraBroker {
	
	/** 一時的なデータを保持するためのマップ */
	private final Map<String,Object>  holder = new WeakHashMap<String,Object>();
	/**
	 * The identity hash prefix keeps IDs from different broker instances apart.
	 */
	private final String prefix = Integer.toHexString(hashCode())+'-';
	/**
	 * Seeded from the clock so a new instance does not reuse earlier IDs; incremented on each put.
	 */
	private long  sequence = System.currentTimeMillis();
	
	/**
	 * 指定値を自動的なキーIDで一時的に登録します。
	 * @param value 指定値
	 * @return キーID
	 */
	public String put(Object value) {
		// The map holds keys weakly, so the entry lasts only while this ID string is strongly
		// reachable elsewhere.
		String  id = prefix+Long.toHexString(sequence++);
		put(id, value);
		return id;
	}
	
	/**
	 * 指定値をIDで一時的に登録します。
	 * @param id ID
	 * @param value 指定値
	 */
	public void put(String id, Object value) {
		// A null ID is ignored without error.
		if( id!=null ) holder.put(id, value);
	}
	
	/**
	 * 指定IDの一時的な値を取得します。
	 * @param <T> 状態オブジェクトの型
	 * @param id ID
	 * @return 一時値
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String id) {
		return id==null ? null : (T)holder.get(id);
	}
	
	/**
	 * インテントに値を自動的なIDで登録します。
	 * @param intent インテント
	 * @param key インテントキー
	 * @param value 指定値
	 * @return 登録されたID
	 */
	public static String put(Intent intent, String key, Object value) {
		// The static helpers use the instance from ResourceManager, so writer and reader must
		// resolve the same broker.
		LocalExtraBroker  broker = ResourceManager.get(LocalExtraBroker.class);
		String  id = broker.put(value);
		intent.putExtra(key, id);
		return id;
	}
	
	/**
	 * 指定インテントキーから値を取得します。
	 * @param <T> 状態オブジェクトの型
	 * @param intent インテント
	 * @param key インテントキー
	 * @return 一時値
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Intent intent, String key) {
		Bundle  bundle = intent.getExtras();
		Object  value = null;
		if( bundle!=null ) {
			LocalExtraBroker  broker = ResourceManager.get(LocalExtraBroker.class);
			// A missing key or unknown ID yields null.
			value = broker.get(bundle.getString(key));
		}
		return (T)value;
	}
	
	/**
	 * 指定インテントキーからIDを取得します。
	 * @param intent インテント
	 * @param key インテントキー
	 * @return ID
	 */
	public static String getId(Intent intent, String key) {
		Bundle  bundle = intent.getExtras();
		return bundle==null ? null : bundle.getString(key);
	}

}
