/*
 * Turns one picture record of a JSON response into an object whose fields are set once, in the
 * constructor, from keys such as site_code, picture_url_l and plan_id. The constructor also builds
 * imageUrls, the list of URLs to show, from the three size-specific URLs and the site code.
 * Everything else is read back through getters, and toString dumps the raw field values for
 * logging.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.util.ArrayList;

import jp.ne.calmebex.travel.hotel.utils.MiscUtil;

import org.json.JSONObject;

/**
 * 写真詳細情報です。
 */
public class PictureDetail {

    /** サイトコード：楽天トラベル */
    private static final String C_SITE_CODE_RAKUTEN = "RKT";

    /** サイトコード */
    private final String siteCode;

    /** 提供サイト */
    private final String provider;

    /** サイトホテルコード */
    private final String siteHotelCode;

    /** 写真 URL（S） */
    private final String urlS;

    /** 写真 URL（M） */
    private final String urlM;

    /** 写真 URL（L） */
    private final String urlL;

    /** 写真連結文字列 */
    private final String alt;

    /** 画像キャプション（プラン名略称） */
    private final String caption;

    /** 写真プラン ID */
    private final String planId;

    /** 写真プラン名 */
    private final String planName;

    /** 写真URL一覧（文字列リスト） */
    private final ArrayList<String> imageUrls;



    /**
     * コンストラクタです。
     *
     * @param jsonObject  各フィールドの情報が示される JSONObject
     */
    public PictureDetail(JSONObject jsonObject) {
        // Each value is cast to String, so a key whose JSON value is of another type makes
        // construction throw ClassCastException.
        siteCode                    = (String) JSONUtil.get(jsonObject, "site_code");
        provider                    = (String) JSONUtil.get(jsonObject, "picture_provider");
        siteHotelCode               = (String) JSONUtil.get(jsonObject, "site_hotel_code");
        urlS                        = (String) JSONUtil.get(jsonObject, "picture_url_s");
        urlM                        = (String) JSONUtil.get(jsonObject, "picture_url_m");
        urlL                        = (String) JSONUtil.get(jsonObject, "picture_url_l");
        alt                         = (String) JSONUtil.get(jsonObject, "picture_alt");
        caption                     = (String) JSONUtil.get(jsonObject, "picture_caption");
        planId                      = (String) JSONUtil.get(jsonObject, "plan_id");
        planName                    = (String) JSONUtil.get(jsonObject, "plan_name");

        // Order matters: a non-empty L URL comes first, and M then S follow only for site code
        // RKT. For RKT with all three URLs set the list is [L, M, S]; for RKT with L empty it is
        // [M, S]; for any other site with all three set it is just [L].
        imageUrls                   = new ArrayList<String>();
        if (!MiscUtil.isEmpty(urlL))
            imageUrls.add(urlL);
        // The constant is the receiver of equals, so a null siteCode fails the test instead of
        // throwing NullPointerException.
        if (C_SITE_CODE_RAKUTEN.equals(siteCode))
        {
            if (!MiscUtil.isEmpty(urlM))
                imageUrls.add(urlM);
            if (!MiscUtil.isEmpty(urlS))
                imageUrls.add(urlS);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Object.toString supplies the class name and hash code prefix; the fields follow inside
        // braces, labelled with their JSON key names.
        buf.append(super.toString())
            .append("{");
        buf
            .append("site_code="+siteCode)
            .append("picture_provider="+provider)
            .append("site_hotel_code="+siteHotelCode)
            .append("picture_url_s="+urlS)
            .append("picture_url_m="+urlM)
            .append("picture_url_l="+urlL)
            .append("picture_alt="+alt)
            .append("picture_caption="+caption)
            .append("plan_id="+planId)
            .append("plan_name="+planName)
            ;
        buf.append("}");
        return buf.toString();
    }

    /**
     * サイトコードを取得します。
     *
     * @return サイトコード
     */
    public String getSiteCode() {
        return siteCode;
    }

    /**
     * 提供サイトを取得します。
     *
     * @return 提供サイト
     */
    public String getProvider() {
        return provider;
    }

    /**
     * サイトホテルコードを取得します。
     *
     * @return サイトホテルコード
     */
    public String getSiteHotelCode() {
        return siteHotelCode;
    }

    /**
     * 写真 URL（S）を取得します。
     *
     * @return 写真 URL（S）
     */
    public String getUrlS() {
        return urlS;
    }

    /**
     * 写真 URL（M）を取得します。
     *
     * @return 写真 URL（M）
     */
    public String getUrlM() {
        return urlM;
    }

    /**
     * 写真 URL（L）を取得します。
     *
     * @return 写真 URL（L）
     */
    public String getUrlL() {
        return urlL;
    }

    /**
     * 写真連結文字列を取得します。
     *
     * @return 写真連結文字列
     */
    public String getAlt() {
        return alt;
    }

    /**
     * 画像キャプション（プラン名略称）を取得します。
     *
     * @return 画像キャプション（プラン名略称）
     */
    public String getCaption() {
        return caption;
    }

    /**
     * 写真プラン IDを取得します。
     *
     * @return 写真プラン ID
     */
    public String getPlanId() {
        return planId;
    }

    /**
     * 写真プラン名を取得します。
     *
     * @return 写真プラン名
     */
    public String getPlanName() {
        return planName;
    }

    /**
     * 写真URL一覧を取得します。
     *
     * @return 写真URL一覧
     */
    public ArrayList<String> getImageUrls() {
        // Returns the list held by this object, not a copy, so a change a caller makes to it is
        // seen by every later caller.
        return imageUrls;
    }
}
