/*
 * Maps one plan entry of a search response (name, room, meal, price, booking URL and a nested site
 * object) into fields set once in the constructor. The nested site is built by handing a SiteInfo
 * constructor, looked up once for the class, to JSONUtil.to. PlanSearchResult in turn builds its
 * plan list of these objects through JSONUtil.toList.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

/**
 * プラン検索結果情報です。
 */
public class PlanInfo {

    // static fields.

    /** SiteInfo のコンストラクタ */
    private static final Constructor<SiteInfo> SITE_INFO_CONSTRUCTOR = JSONUtil.getConstructor(SiteInfo.class);



    // instance fields.

    /** プラン名 */
    private final String name;

    /** 部屋タイプ */
    private final String room;

    /** 食事 */
    private final String meal;

    /** 料金（円） */
    private final Number price;

    /** サイト情報 */
    private final SiteInfo site;

    /** 予約ページ URL */
    private final String url;



    /**
     * コンストラクタです。
     *
     * @param jsonObject  各フィールドの情報が示される JSONObject
     */
    public PlanInfo(JSONObject jsonObject) {
        name        = (String) JSONUtil.get(jsonObject, "name");
        room        = (String) JSONUtil.get(jsonObject, "room");
        meal        = (String) JSONUtil.get(jsonObject, "meal");
        // price is kept as Number, so whichever numeric wrapper the JSON parser produced is
        // accepted without conversion.
        price       = (Number) JSONUtil.get(jsonObject, "price");
        // The constructor handle comes from a static field, so the reflective lookup happens once
        // for the class, not once per plan.
        site        = JSONUtil.to(jsonObject, "site", SITE_INFO_CONSTRUCTOR);
        url         = (String) JSONUtil.get(jsonObject, "url");
    }

    /**
     * Fields are joined with commas, and site is printed through SiteInfo's own toString.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString())
            .append("{");
        buf
            .append("name="+name)
            .append(",room="+room)
            .append(",meal="+meal)
            .append(",price="+price)
            .append(",site="+site)
            .append(",url="+url)
            ;
        buf.append("}");
        return buf.toString();
    }


    /**
     * プラン名を取得します。
     *
     * @return プラン名
     */
    public String getName() {
        return name;
    }


    /**
     * 部屋タイプを取得します。
     *
     * @return 部屋タイプ
     */
    public String getRoom() {
        return room;
    }


    /**
     * 食事を取得します。
     *
     * @return 食事
     */
    public String getMeal() {
        return meal;
    }


    /**
     * 料金（円）を取得します。
     *
     * @return 料金（円）
     */
    public Number getPrice() {
        return price;
    }


    /**
     * サイト情報を取得します。
     *
     * @return サイト情報
     */
    public SiteInfo getSite() {
        return site;
    }


    /**
     * 予約ページ URLを取得します。
     *
     * @return 予約ページ URL
     */
    public String getUrl() {
        return url;
    }
}
