/*
 * Collects name-value pairs in insertion order, for example for the parameter list of
 * HTTPRequestor.get; append returns the builder so calls can be chained. Duplicate keys are kept
 * as separate pairs. The list is created on the first append, so toList returns null before any
 * append or after clear, and it returns the builder's own list.
 */
package jp.ne.calmebex.travel.hotel.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * リクエスト用のパラメータ組み立て.
 */
public class ParameterBuilder {
    /** パラメータの保存リスト. */
    private List<NameValuePair> list = null;

    /**
     * パラメータの追加.
     * @param key キー
     * @param value 値
     * @return ParameterBuilder
     */
    public ParameterBuilder append(String key, String value) {
        if (this.list == null) {
            this.list = new ArrayList<NameValuePair>();
        }
        this.list.add(new BasicNameValuePair(key, value));
        return this;
    }

    /**
     * パラメータのクリア.
     */
    public void clear() {
        this.list = null;
    }

    /**
     * List への変換.
     * @return List
     */
    public List<NameValuePair> toList() {
        return this.list;
    }
}
