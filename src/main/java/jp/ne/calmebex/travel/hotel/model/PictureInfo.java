/*
 * Holds the site code, the three picture URLs and the caption of one picture_detail entry, read
 * from a JSON object in the constructor through the public column-name constants. Like
 * PictureDetail, it precomputes imageUrls at construction. The provider name is not stored;
 * getProvider looks it up on each call in the providerList table from the stored site code.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.util.ArrayList;

import jp.ne.calmebex.travel.hotel.utils.MiscUtil;

import org.json.JSONObject;

/**
 * ReviewSearchResult and ReviewHotelInfo build one instance per picture_detail element they read.
 */
public class PictureInfo
{
    /** サイトコード名称一覧：じゃらん.net */
    private static final String C_SITE_CODE_JARAN = "JLN";
    /** サイトコード名称一覧：一休.com */
    private static final String C_SITE_CODE_IKKYU = "IKY";
    /** サイトコード名称一覧：楽天トラベル */
    private static final String C_SITE_CODE_RAKUTEN = "RKT";
    /** サイトコード名称一覧：るるぶトラベル */
    private static final String C_SITE_CODE_RURUBU = "RRB";
    /** サイトコード名称一覧：JTBトラベルメイト */
    private static final String C_SITE_CODE_JTB = "JTB";

    /** 列名：サイトコード */
    public static final String C_SITE_CODE = "site_code";
    /** 列名：写真 URL（S） */
    public static final String C_PICTURE_S = "picture_url_s";
    /** 列名：写真 URL（M） */
    public static final String C_PICTURE_M = "picture_url_m";
    /** 列名：写真 URL（L） */
    public static final String C_PICTURE_L = "picture_url_l";
    /** 列名：画像キャプション（プラン名略称） */
    public static final String C_CAPTION = "picture_caption";

    /** サイトコードと名称の対応表 */
    private String[][] providerList = {
        {C_SITE_CODE_JARAN, "じゃらん.net"},
        {C_SITE_CODE_IKKYU, "一休.com"},
        {C_SITE_CODE_RAKUTEN, "楽天トラベル"},
        {C_SITE_CODE_RURUBU, ""},
        {C_SITE_CODE_JTB, ""}
    };

    /** サイトコード */
    private final String siteCode;


    /** 写真 URL（S） */
    private final String urlS;

    /** 写真 URL（M） */
    private final String urlM;

    /** 写真 URL（L） */
    private final String urlL;


    /** 画像キャプション（プラン名略称） */
    private final String caption;

    /** 写真URL一覧（文字列リスト） */
    private final ArrayList<String> imageUrls;


    /**
     * Keys come from the public C_ constants, so other code can refer to the same names. A value
     * of a JSON type other than string makes the String cast throw ClassCastException.
     */
    public PictureInfo(JSONObject jsonObject)
    {
        siteCode          = (String) JSONUtil.get(jsonObject, C_SITE_CODE);
        urlS                  = (String) JSONUtil.get(jsonObject, C_PICTURE_S);
        urlM                  = (String) JSONUtil.get(jsonObject, C_PICTURE_M);
        urlL                  = (String) JSONUtil.get(jsonObject, C_PICTURE_L);
        caption               = (String) JSONUtil.get(jsonObject, C_CAPTION);

        imageUrls             = new ArrayList<String>();
        // Same rule as PictureDetail: a non-empty L URL goes first, and only for site code RKT are
        // non-empty M and S URLs appended after it, so an entry from any other site yields at most
        // one URL.
        if (!MiscUtil.isEmpty(urlL))
            imageUrls.add(urlL);
        if (C_SITE_CODE_RAKUTEN.equals(siteCode))
        {
            if (!MiscUtil.isEmpty(urlM))
                imageUrls.add(urlM);
            if (!MiscUtil.isEmpty(urlS))
                imageUrls.add(urlS);
        }
    }

    /**
     * Overrides Object.toString even without the annotation; each field is printed as its column
     * name, an equals sign and its value.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString())
            .append("{");
        buf
            .append(C_SITE_CODE+"="+siteCode)
            .append(C_PICTURE_S+"="+urlS)
            .append(C_PICTURE_M+"="+urlM)
            .append(C_PICTURE_L+"="+urlL)
            .append(C_CAPTION+"="+caption)
            ;
        buf.append("}");
        return buf.toString();
    }

    /**
     * サイトコードを取得します。
     *
     * @return サイトコード
     */
    public String getSiteCode()
    {
        return siteCode;
    }

    /**
     * 提供サイトを取得します。
     *
     * @return 提供サイト
     */
    public String getProvider() {
        String provider = "";
        // The first row whose code matches wins. An unknown or absent code gives an empty string, and so do
        // RRB and JTB, whose names are empty.
        for (String[] row: providerList)
        {
            // row[0] is never null in the table, so this call cannot throw even when siteCode is
            // null.
            if (row[0].equals(siteCode))
            {
                provider = row[1];
                break;
            }
        }
        return provider;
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
     * 画像キャプション（プラン名略称）を取得します。
     *
     * @return 画像キャプション（プラン名略称）
     */
    public String getCaption() {
        return caption;
    }


    /**
     * 写真URL一覧を取得します。
     *
     * @return 写真URL一覧
     */
    public ArrayList<String> getImageUrls() {
        // The same list object is returned each time, so a caller's changes to it persist in this
        // object.
        return imageUrls;
    }

}
