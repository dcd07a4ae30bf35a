/*
 * Holds one review entry, the evaluation_detail_* fields of a JSON object: site code, title,
 * author, rating, creation date and body. The date is parsed at construction while title and body
 * keep their raw text, and the getters turn <BR> into newlines each time they are called.
 * ReviewSearchResult creates one per element of each evaluation_detail array.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.util.Date;

import org.json.JSONObject;

public class ReviewInfo
{

    /** 列名：サイトコード */
    public static final String C_SITECD = "evaluation_detail_site_cd";
    /** 列名：タイトル */
    public static final String C_TITLE = "evaluation_detail_title";
    /** 列名：作者（評価者） */
    public static final String C_AUTHOR = "evaluation_detail_author";
    /** 列名：評価 */
    public static final String C_RATING = "evaluation_detail_rating";
    /** 列名：クチコミ作成日 */
    public static final String C_CREATEDAT = "evaluation_detail_created_at";
    /** 列名：本文 */
    public static final String C_BODY = "evaluation_detail_body";
    /** 列名先頭文字列 */
    public static final String C_TOP_STR = "evaluation_detail_";

    /** サイトコードと名称の対応表 */
    private String[][] providerList = {
        {"BIG", ""},
        {"TMP", ""},
        {"JLN", "じゃらん.net"},
        {"RKT", ""},
        {"IKY", ""}
    };

    /** サイトコード */
    private final String siteCd;
    /** タイトル */
    private final String title;
    /** 作者（評価者） */
    private final String author;
    /** 評価 */
    private final String rating;
    /** クチコミ作成日 */
    private final Date createdAt;
    /** 本文 */
    private final String body;

    public ReviewInfo(JSONObject jsonObject){
        // rating is read as a String, not a number, so a JSON numeric rating would make this cast
        // throw ClassCastException.
        siteCd             = (String) JSONUtil.get(jsonObject, C_SITECD);
        title           = (String) JSONUtil.get(jsonObject, C_TITLE);
        author          = (String) JSONUtil.get(jsonObject, C_AUTHOR);
        rating              = (String) JSONUtil.get(jsonObject, C_RATING);
        // The creation date is parsed with a year/month/day pattern separated by slashes; any
        // conversion happens here once, not in getCreatedAt.
        createdAt        = JSONUtil.toDate(jsonObject, C_CREATEDAT, "yyyy/MM/dd");
        body                  = (String) JSONUtil.get(jsonObject, C_BODY);
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString())
            .append("{");
        buf
            .append("title="+title)
            .append("author="+author)
            .append("rating="+rating)
            .append("createdAt="+createdAt)
            .append("body="+body)
            ;
        buf.append("}");
        return buf.toString();
    }


    /**
     * サイトコードを取得します。
     *
     * @return サイトコード
     */
    public String getSiteCd() {
        return siteCd;
    }

    /**
     * 提供サイトを取得します。
     *
     * @return 提供サイト
     */
    public String getProvider() {
        // サイトコードに対応する名称を探す
        String provider = "";
        // Every row is checked without stopping, so the last matching row would win; the codes in
        // the table are distinct, so at most one matches. JLN gives its name, while BIG, TMP, RKT,
        // IKY, an unknown code or a null siteCd all give the empty string.
        for (String[] row: providerList)
        {
            if (row[0].equals(siteCd))
            {
                provider = row[1];
            }
        }
        return provider;
    }

    /**
     * タイトルを取得します。
     *
     * @return タイトル
     */
    public String getTitle()
    {
        // The replacement is made on a new string on each call, so the stored title keeps its
        // tags; only the exact uppercase <BR> is matched.
        return title == null ? null : title.replace("<BR>","\n");
    }

    /**
     * 作者（評価者）を取得します。
     *
     * @return 作者（評価者）
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * 評価を取得します。
     *
     * @return 評価
     */
    public String getRating()
    {
        return rating;
    }

    /**
     * クチコミ作成日を取得します。
     *
     * @return クチコミ作成日
     */
    public Date getCreatedAt()
    {
        return createdAt;
    }

    /**
     * 本文を取得します。
     *
     * @return 本文
     */
    public String getBody()
    {
        return body == null ? null : body.replace("<BR>","\n");
    }

}
