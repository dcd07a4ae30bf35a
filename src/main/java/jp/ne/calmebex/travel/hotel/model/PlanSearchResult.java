/*
 * Wraps one page of a plan search response: an error code, hit count, current page, total page
 * count and the list of plans, each plan built as a PlanInfo from the plans array. All fields are
 * set in the constructor and only read afterwards.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;

/**
 * 宿泊プラン検索結果情報です。
 */
public class PlanSearchResult {
     
    // static fields.

    /** PlanInfo のコンストラクタ */
    private static final Constructor<PlanInfo> PLAN_INFO_CONSTRUCTOR = JSONUtil.getConstructor(PlanInfo.class);



    // instance fields.

    /** エラーコード */
    private final String error;

    /** 検索結果件数 */
    private final Number hits;

    /** ページ番号 */
    private final Number page;

    /** 総ページ数 */
    private final Number pages;

    /** プランリスト */
    private final List<PlanInfo> plans;



    /**
     * コンストラクタです。
     *
     * @param jsonObject  各フィールドの情報が示される JSONObject
     */
    public PlanSearchResult(JSONObject jsonObject) {
        // The constructor does not branch on error, so the counts and plans are read whether or
        // not an error code is present.
        error                       = (String) JSONUtil.get(jsonObject, "error");
        hits                        = (Number) JSONUtil.get(jsonObject, "hits");
        page                        = (Number) JSONUtil.get(jsonObject, "page");
        pages                       = (Number) JSONUtil.get(jsonObject, "pages");
        // The PlanInfo constructor handle is passed in so JSONUtil.toList can build one PlanInfo
        // per element of the plans array.
        plans                       = JSONUtil.toList(jsonObject, "plans", PLAN_INFO_CONSTRUCTOR);
    }

    /**
     * The plan list is rendered by its own toString, which prints every PlanInfo, so the output
     * grows with the page size.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString())
            .append("{");
        buf
            .append("error="+error)
            .append(",hits="+hits)
            .append(",page="+page)
            .append(",pages="+pages)
            .append(",plans="+plans)
            ;
        buf.append("}");
        return buf.toString();
    }


    /**
     * エラーコードを取得します。
     *
     * @return エラーコード
     */
    public String getError() {
        return error;
    }


    /**
     * 検索結果件数を取得します。
     *
     * @return 検索結果件数
     */
    public Number getHits() {
        return hits;
    }


    /**
     * ページ番号を取得します。
     *
     * @return ページ番号
     */
    public Number getPage() {
        return page;
    }

    /**
     * 総ページ数を取得します。
     *
     * @return 総ページ数
     */
    public Number getPages() {
        return pages;
    }


    /**
     * プランリストを取得します。
     *
     * @return プランリスト
     */
    public List<PlanInfo> getPlans() {
        return plans;
    }
}
