package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * クチコミ検索結果情報です。
 */
public class ReviewHotelInfo {
    
    // static fields.

    /** EvaluationInfo のコンストラクタ */
    private static final Constructor<EvaluationInfo> EVALUATION_INFO_CONSTRUCTOR = JSONUtil.getConstructor(EvaluationInfo.class);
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
        // Each picture_info element holds a picture_detail array, and every detail becomes one
        // PictureInfo in a single flat list, as in ReviewSearchResult.
        List<JSONObject> pictureInfos = JSONUtil.toList(jsonObject, "picture_info");
        List<PictureInfo> pictures = null;
        if (pictureInfos != null) {
            pictures = new ArrayList<PictureInfo>();
            for (JSONObject pictureInfo : pictureInfos) {
                pictures.addAll(JSONUtil.toList(pictureInfo, "picture_detail", PICTURE_INFO_CONSTRUCTOR));
            }
        }
        pictureInfoList           = pictures;
        evaluationInfoList        = JSONUtil.toList(jsonObject, "evaluation_info", EVALUATION_INFO_CONSTRUCTOR);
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
