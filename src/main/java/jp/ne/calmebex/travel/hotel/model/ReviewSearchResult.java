/*
 * Parses a review search response: status and message are always read, and only when the message
 * is empty are the hit count, elapsed time, review list and picture list read as well. Two private
 * helpers walk the first hotel_info element, one through evaluation_info and its evaluation_detail
 * arrays, the other through picture_info and its picture_detail arrays, turning each detail into a
 * ReviewInfo or PictureInfo. The review helper is the only place reviewCount changes, which is why
 * that field is not final.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.utils.MiscUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * クチコミ検索結果情報です。
 */
public class ReviewSearchResult {

    // instance fields.
    /** ステータスコード */
    private final Number status;

    /** メッセージ（エラー時） */
    private final String message;

    /** 検索結果件数 */
    private final Number hits;

    /** 総口コミ件数 */
    private int reviewCount = 0;
    
    /** 掛かった時間 */
    private final String completed_in;

    /** クチコミ詳細 一覧 */
    private final List<ReviewInfo> reviewInfoList;

    /** 写真情報 一覧 */
    private final List<PictureInfo> pictureInfoList;


    /**
     * コンストラクタです。
     *
     * @param jsonObject  各フィールドの情報が示される JSONObject
     */
    public ReviewSearchResult(JSONObject jsonObject) {
        status               = (Number) JSONUtil.get(jsonObject, "status");
        message              = (String) JSONUtil.get(jsonObject, "message");
        // A non-empty message is treated as an error reply: hits becomes 0, and the time and both
        // lists become null, so the list getters return null in that case.
        if (MiscUtil.isEmpty(message))
        {
            hits                = (Number) JSONUtil.get(jsonObject, "hits");
            completed_in             = (String) JSONUtil.get(jsonObject, "completed_in");
            reviewInfoList = getReviewInfoList(jsonObject);
            pictureInfoList = getPictureInfoList(jsonObject);
        } else {
            hits = 0;
            completed_in = null;
            reviewInfoList = null;
            pictureInfoList = null;
        }
    }

    /**
     * Not the public getter of the same name; this overload takes the JSON and is called only from
     * the constructor, after reviewCount's initializer has set it to 0.
     */
    private List<ReviewInfo> getReviewInfoList(JSONObject jsonObject)
    {
        List<ReviewInfo> list = new ArrayList<ReviewInfo>();

        try 
        {
            // hotel_infoが戻ってくるが、実質的には1件なので[0]に依存
            JSONArray evalInfo = ((JSONObject)jsonObject.optJSONArray("hotel_info").get(0)).optJSONArray("evaluation_info");

            int len = evalInfo.length();
            
            for ( int i = 0; i < len; i++ )
            {
                // For two evaluation_info entries with review_count 3 and 5, reviewCount ends at
                // 8, while the list holds however many evaluation_detail entries they carry.
                JSONObject obj = evalInfo.getJSONObject(i);
                
                // 総口コミ件数を加算
                reviewCount += Integer.parseInt(obj.getString("review_count"));
                
                // 口コミ詳細の一覧を取得
                JSONArray detailList = obj.getJSONArray( "evaluation_detail" );

                int dLen = detailList.length();

                for ( int j = 0; j < dLen; j++ )
                {
                    JSONObject detail = detailList.getJSONObject(j);
    
                    // 口コミ情報を生成
                    ReviewInfo info = new ReviewInfo(detail);
    
                    // 口コミ保存
                    list.add(info);
                }
            }

        } 
        catch (Exception e) 
        {
            // Any failure, such as a missing hotel_info, an empty hotel_info array or a
            // non-numeric review_count, is only printed, and the reviews gathered before it are
            // returned; reviewCount likewise keeps what was added up to that point.
            e.printStackTrace();
        }

        return list;
    }

    private List<PictureInfo> getPictureInfoList(JSONObject jsonObject)
    {
        List<PictureInfo> list = new ArrayList<PictureInfo>();

        try 
        {
            // hotel_infoが戻ってくるが、実質的には1件なので[0]に依存
            JSONArray picInfo = ((JSONObject)jsonObject.optJSONArray("hotel_info").get(0)).optJSONArray("picture_info");

            int len = picInfo.length();
            
            for ( int i = 0; i < len; i++ )
            {
                // 写真詳細の一覧を取得
                JSONArray detailList = picInfo.getJSONObject(i).getJSONArray( "picture_detail" );

                int dLen = detailList.length();

                for ( int j = 0; j < dLen; j++ )
                {
                    JSONObject detail = detailList.getJSONObject(j);
    
                    // 写真情報を生成
                    PictureInfo info = new PictureInfo(detail);
    
                    // 写真保存
                    list.add(info);
                }
            }

        } 
        catch (Exception e) 
        {
            // As with reviews, a failure returns the pictures built so far, so this list is never
            // null when the message was empty.
            e.printStackTrace();
        }

        return list;
    }


    /**
     * Only the scalar fields are printed; the review and picture lists are left out.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString())
            .append("{");
        buf
            .append("completed_in="+completed_in)
            .append(",hits="+hits)
            .append(",status="+status)
            ;
        buf.append("}");
        return buf.toString();
    }


    /**
     * 時間を取得します。
     *
     * @return 時間
     */
    public String getCompleted_in() {
        return completed_in;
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
     * クチコミ詳細 一覧を取得します。
     *
     * @return クチコミ詳細 一覧
     */
    public List<ReviewInfo> getReviewInfoList() {
        return reviewInfoList;
    }

    /**
     * 総口コミ件数を取得します。
     *
     * @return 総口コミ件数
     */
    public int getReviewCount() {
        return reviewCount;
    }

    /**
     * 写真情報 一覧を取得します。
     *
     * @return 写真情報 一覧
     */
    public List<PictureInfo> getPictureInfoList() {
        return pictureInfoList;
    }

    public Number getstatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

}
