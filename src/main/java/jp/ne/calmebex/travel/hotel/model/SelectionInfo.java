/*
 * Keeps a selection-category response both as its full JSON text and as a list of
 * SelectionCategoryInfo objects built from the categories array.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;

/**
 * 絞り込みカテゴリ検索結果情報です。
 */
public class SelectionInfo {

    /** SelectionCategoryInfo のコンストラクタ */
    private static final Constructor<SelectionCategoryInfo> SELECTION_CATEGORY_INFO_CONSTRUCTOR = JSONUtil.getConstructor(SelectionCategoryInfo.class);



    /** 元の JSON */
    private final String json;

    /** 絞り込みカテゴリリスト */
    private final List<SelectionCategoryInfo> categories;


    /**
     * コンストラクタです。
     *
     * @param jsonObject  カテゴリ識別コードと値 の組み合わせ一式が示された JSONObject
     */
    public SelectionInfo(JSONObject jsonObject) {
        // The text is taken from the whole incoming object as JSONObject.toString renders it, so
        // getJSON returns every key, not just categories.
        json = jsonObject.toString();
        categories = JSONUtil.toList(jsonObject, "categories", SELECTION_CATEGORY_INFO_CONSTRUCTOR);
    }

    /**
     * The stored JSON text is left out; only the category list is printed.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString())
            .append("{");
        buf
            .append("categories="+categories)
            ;
        buf.append("}");
        return buf.toString();
    }

    /**
     * JSON を取得します。
     *
     * @return JSON
     */
    public String getJSON() {
        return json;
    }

    /**
     * 絞り込みカテゴリリストを取得します。
     *
     * @return 絞り込みカテゴリリスト
     */
    public List<SelectionCategoryInfo> getCategories() {
        return categories;
    }
}
