/*
 * Wraps one page of a hotel search response: an error value, hit and page counters, and the hotels
 * on that page, each parsed into a HotelInfo. All fields are read once in the constructor and
 * never change.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONObject;

public class HotelSearchResult {

    /**
     * Resolved once, at class initialisation, and shared by every instance for building each
     * HotelInfo.
     */
    private static final Constructor<HotelInfo> HOTEL_INFO_CONSTRUCTOR = JSONUtil
            .getConstructor(HotelInfo.class);

    private final String error;
    private final Number hits;
    private final Number page;
    private final Number pages;
    private final List<HotelInfo> hotels;

    public HotelSearchResult(final JSONObject jsonObject) {
        // Null when the response carries no error key, so a null error is the normal case.
        this.error = JSONUtil.get(jsonObject, "error");
        this.hits = JSONUtil.get(jsonObject, "hits");
        this.page = JSONUtil.get(jsonObject, "page");
        this.pages = JSONUtil.get(jsonObject, "pages");
        // A response without hotels gives a null list; any element that is not a JSON object, or a
        // failing HotelInfo constructor, aborts the whole result.
        this.hotels = JSONUtil.toList(jsonObject, "hotels", HOTEL_INFO_CONSTRUCTOR);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("error=").append(this.error);
        buf.append(",hits=").append(this.hits);
        buf.append(",page=").append(this.page);
        buf.append(",pages=").append(this.pages);
        buf.append(",hotels=").append(this.hotels);
        buf.append("}");
        return buf.toString();
    }

    public String getError() {
        return this.error;
    }

    public Number getHits() {
        return this.hits;
    }

    public Number getPage() {
        return this.page;
    }

    public Number getPages() {
        return this.pages;
    }

    public List<HotelInfo> getHotels() {
        return this.hotels;
    }
}
