/*
 * Persists user lists as UTF-8 JSON files through ResourceManager, with a separate file for
 * favorites, history, keywords and selection data. Each save method rebuilds the whole JSON text
 * from the given objects and writes it in one call. Each read method parses a file back into fresh
 * model objects. Favorites and history share one record format of hotelNo, hotelName, hotelAddress
 * and hotelUrl, so history entries are Favorite objects too.
 */
package jp.ne.calmebex.travel.hotel.data;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.enums.KeywordMode;
import jp.ne.calmebex.travel.hotel.model.Favorite;
import jp.ne.calmebex.travel.hotel.model.JSONUtil;
import jp.ne.calmebex.travel.hotel.model.Keyword;
import jp.ne.calmebex.travel.hotel.model.SelectionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

	private static final String FAVORITE_FILE_NAME = "favorite.dat";
	private static final String HISTORY_FILE_NAME = "history.dat";
	private static final String KEYWORD_FILE_NAME = "keyword.dat";
	private static final String SELECTION_FILE_NAME = "selection.dat";

	public List<Favorite> readFavorite() {
		final JSONArray array = ResourceManager.getInstance().readJSONArray(FAVORITE_FILE_NAME, "UTF-8");
      	// A null array from the reader is passed on as null, not as an empty list, so callers can
      	// tell missing data apart from zero entries.
      	if (array == null) return null;
		// The list is presized to the element count, and entries keep their stored order.
		final List<Favorite> list = new ArrayList<Favorite>(array.length());
		for (int i = 0, c = array.length(); i < c; i++) {
			final Favorite favorite = new Favorite();
			// Each element must be a JSON object and each field a String; otherwise the cast
			// throws ClassCastException and the whole read fails.
			final JSONObject json = (JSONObject) JSONUtil.get(array, i);
			final String hotelNo = (String) JSONUtil.get(json, "hotelNo");
			final String hotelName = (String) JSONUtil.get(json, "hotelName");
			final String hotelAddress = (String) JSONUtil.get(json, "hotelAddress");
			final String hotelUrl = (String) JSONUtil.get(json, "hotelUrl");
			favorite.setHotelNo(hotelNo);
			favorite.setHotelName(hotelName);
			favorite.setHotelAddress(hotelAddress);
			favorite.setHotelUrl(hotelUrl);
			list.add(favorite);
		}
		return list;
	}

	public void saveFavorite(List<Favorite> favorite) {
		final JSONArray array = new JSONArray();
		// A null list is saved as an empty array, "[]", so a later read returns an empty list
		// rather than null.
		if (favorite != null) {
			for (Favorite item : favorite) {
				final JSONObject json = new JSONObject();
				try {
					json.put("hotelNo", item.getHotelNo());
					json.put("hotelName", item.getHotelName());
					json.put("hotelAddress", item.getHotelAddress());
					json.put("hotelUrl", item.getHotelUrl());
				} catch (JSONException ex) {
					// JSONException is checked, so it is rethrown unchecked; because this happens
					// before writeFile, nothing is written when it occurs.
					throw new IllegalArgumentException(ex);
				}
				array.put(json);
			}
		}
		final ResourceManager rm = ResourceManager.getInstance();
		rm.writeFile(FAVORITE_FILE_NAME, "UTF-8", array.toString());
	}

	public List<Keyword> readKeyword() {
		final JSONArray array = ResourceManager.getInstance().readJSONArray(KEYWORD_FILE_NAME, "UTF-8");
      	if (array == null) return null;
		final List<Keyword> list = new ArrayList<Keyword>(array.length());
		for (int i = 0, c = array.length(); i < c; i++) {
			final Keyword keyword = new Keyword();
			final JSONObject json = (JSONObject) JSONUtil.get(array, i);
			final String text = (String) JSONUtil.get(json, "text");
			final String mode = (String) JSONUtil.get(json, "mode");
			keyword.setText(text);
			// valueOf needs an exact enum constant name: an unknown name throws
			// IllegalArgumentException, and a null name throws NullPointerException.
			keyword.setMode(KeywordMode.valueOf(mode));
			list.add(keyword);
		}
		return list;
	}

	public void saveKeyword(List<Keyword> keywords) {
		final JSONArray array = new JSONArray();
		if (keywords != null) {
			for (Keyword item : keywords) {
				final JSONObject json = new JSONObject();
				try {
					json.put("text", item.getText());
					// readKeyword turns this field back into a KeywordMode with valueOf, so its
					// stored text must be a constant name.
					json.put("mode", item.getMode());
				} catch (JSONException ex) {
					throw new IllegalArgumentException(ex);
				}
				array.put(json);
			}
		}
		final ResourceManager rm = ResourceManager.getInstance();
		rm.writeFile(KEYWORD_FILE_NAME, "UTF-8", array.toString());
	}

	public SelectionInfo readSelection() {
		final JSONObject obj = ResourceManager.getInstance().readJSONObject(SELECTION_FILE_NAME, "UTF-8");
      	// Returns null when the reader yields no object; otherwise wraps the object in a
      	// SelectionInfo.
      	return obj == null ? null : new SelectionInfo(obj);
	}

	public void saveSelection(SelectionInfo selection) {
		final ResourceManager rm = ResourceManager.getInstance();
		// selection must be non-null; its getJSON output is written as the whole file content.
		rm.writeFile(SELECTION_FILE_NAME, "UTF-8", selection.getJSON());
	}

	/**
	 * Uses the same record format and the same null rule as readFavorite, but reads the history
	 * file.
	 */
	public List<Favorite> readHistory() {
		final JSONArray array = ResourceManager.getInstance().readJSONArray(HISTORY_FILE_NAME, "UTF-8");
      	if (array == null) return null;
		final List<Favorite> list = new ArrayList<Favorite>(array.length());
		for (int i = 0, c = array.length(); i < c; i++) {
			final Favorite item = new Favorite();
			final JSONObject json = (JSONObject) JSONUtil.get(array, i);
			final String hotelNo = (String) JSONUtil.get(json, "hotelNo");
			final String hotelName = (String) JSONUtil.get(json, "hotelName");
			final String hotelAddress = (String) JSONUtil.get(json, "hotelAddress");
			final String hotelUrl = (String) JSONUtil.get(json, "hotelUrl");
			item.setHotelNo(hotelNo);
			item.setHotelName(hotelName);
			item.setHotelAddress(hotelAddress);
			item.setHotelUrl(hotelUrl);
			list.add(item);
		}
		return list;
	}

	public void saveHistory(List<Favorite> history) {
		final JSONArray array = new JSONArray();
		// As in saveFavorite, a null list writes an empty array.
		if (history != null) {
			for (Favorite item : history) {
				final JSONObject json = new JSONObject();
				try {
					json.put("hotelNo", item.getHotelNo());
					json.put("hotelName", item.getHotelName());
					json.put("hotelAddress", item.getHotelAddress());
					json.put("hotelUrl", item.getHotelUrl());
				} catch (JSONException ex) {
					throw new IllegalArgumentException(ex);
				}
				array.put(json);
			}
		}
		final ResourceManager rm = ResourceManager.getInstance();
		rm.writeFile(HISTORY_FILE_NAME, "UTF-8", array.toString());
	}

}
