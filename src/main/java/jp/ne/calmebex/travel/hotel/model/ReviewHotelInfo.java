package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;

/**
 * クチコミ検索結果情報です。
 */
public class ReviewHotelInfo {
    
    // static fields.

    /** EvaluationInfo のコンストラクタ */
    private static final Constructor<EvaluationInfo> REVIEW_INFO_CONSTRUCTOR = JSONUtil.getConstructor(EvaluationInfo.class);
    /** PictureInfo のコンストラクタ */
    private static final Constructor<PictureInfo> PICTURE_INFO_CONSTRUCTOR = JSONUtil.getConstructor(PictureInfo.class);

    // instance fields.

    /** 写真情報 一覧 */
    private final List<PictureInfo> pictureInfoList;

    /** 総合評価情報 */
    private final List<EvaluationInfo> evaluationInfoList;


    /**
     * コンストラクタです。
     *
     * @param jsonObject  各フィールドの情報が示される JSONObject
     */
    public ReviewHotelInfo(JSONObject jsonObject) {
        // Here each picture_info element is parsed directly as a PictureInfo. ReviewSearchResult
        // instead parses the picture_detail arrays nested inside those elements.
        pictureInfoList           = JSONUtil.toList(jsonObject, "picture_info", PICTURE_INFO_CONSTRUCTOR);
        // REVIEW_INFO_CONSTRUCTOR builds EvaluationInfo objects from the evaluation_info array.
        evaluationInfoList        = JSONUtil.toList(jsonObject, "evaluation_info", REVIEW_INFO_CONSTRUCTOR);
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString())
            .append("{");
        buf
            .append("picture_info="+pictureInfoList)
            .append(",evaluation_info="+evaluationInfoList)
            ;
        buf.append("}");
        return buf.toString();
    }

    /**
     * 写真情報 一覧を取得します。
     *
     * @return 写真情報 一覧
     */
    public List<PictureInfo> getPictureInfoList() {
        return pictureInfoList;
    }
    /**
     * 総合評価情報を取得します。
     *
     * @return 総合評価情報
     */
    public List<EvaluationInfo> getEvaluationInfoList() {
        return evaluationInfoList;
    }

}
