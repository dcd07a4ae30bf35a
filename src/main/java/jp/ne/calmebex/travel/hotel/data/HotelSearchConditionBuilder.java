/*
 * Collects hotel search criteria through chained calls. Each append method turns one criterion
 * into a short API parameter name and a string value. HotelAPI.searchHotels then reads the
 * collected pairs through the package-private toParameters. Each call adds its pair or pairs to
 * the shared ParameterBuilder, and the shown code does no checks on values or on repeated calls.
 */
package jp.ne.calmebex.travel.hotel.data;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.List;

import jp.ne.calmebex.travel.hotel.enums.KeywordMode;
import jp.ne.calmebex.travel.hotel.enums.SearchOrder;
import jp.ne.calmebex.travel.hotel.utils.ParameterBuilder;

import org.apache.http.NameValuePair;

public class HotelSearchConditionBuilder {
    /**
     * Receives the pairs from every append call made on this builder.
     */
    private ParameterBuilder builder = new ParameterBuilder();
    
    /**
     * Package-private, so only code in this package, such as HotelAPI, reads the finished
     * parameter list.
     */
    List<NameValuePair> toParameters() {
        return builder.toList();
    }

    public HotelSearchConditionBuilder appendRegion(String region) {
        builder.append("rg", region);
        return this;
    }

    public HotelSearchConditionBuilder appendPrefecture(String prefecture) {
        builder.append("pf", prefecture);
        return this;
    }

    public HotelSearchConditionBuilder appendArea(String area) {
        builder.append("ar", area);
        return this;
    }

    /**
     * The radius in metres becomes kilometres as a decimal. For example, latitude 35.0, longitude
     * 139.0 and 1500 m give "35.0,139.0,1.5km", and 1000 m gives "1.0km".
     */
    public HotelSearchConditionBuilder appendLocation(double latitude, double longitude, int meter) {
        builder.append("geocode", latitude + "," + longitude + "," + (meter / 1000.0) + "km");
        return this;
    }

    public HotelSearchConditionBuilder appendSpecial(String special) {
        builder.append("sc", special);
        return this;
    }

    /**
     * The keyword and its mode are always appended together. The mode is sent as its enum constant
     * name in lower case.
     */
    public HotelSearchConditionBuilder appendKeyword(String keyword, KeywordMode mode) {
        builder.append("q", keyword);
        builder.append("mode", mode.name().toLowerCase());
        return this;
    }

    public HotelSearchConditionBuilder appendHotel(String hotel) {
        builder.append("hotel_no", hotel);
        return this;
    }

    public HotelSearchConditionBuilder appendDate(Date date) {
        // The date is sent as a four-digit year, two-digit month and two-digit day with no
        // separators.
        builder.append("sd", DateFormat.format("yyyyMMdd", date).toString());
        return this;
    }

    public HotelSearchConditionBuilder appendNights(int nights) {
        builder.append("sn", String.valueOf(nights));
        return this;
    }

    public HotelSearchConditionBuilder appendCapacity(int capacity) {
        builder.append("cp", String.valueOf(capacity));
        return this;
    }

    public HotelSearchConditionBuilder appendRoomNumber(int roomNumber) {
        builder.append("rn", String.valueOf(roomNumber));
        return this;
    }

    public HotelSearchConditionBuilder appendPriceMin(int priceMin) {
        builder.append("pn", String.valueOf(priceMin));
        return this;
    }

    public HotelSearchConditionBuilder appendPriceMax(int priceMax) {
        builder.append("px", String.valueOf(priceMax));
        return this;
    }

    /**
     * Uses the Number's own toString, so an Integer 2 sends "2" while a Double 2.0 sends "2.0".
     */
    public HotelSearchConditionBuilder appendMealCondition(Number mealCondition) {
        builder.append("mc", mealCondition.toString());
        return this;
    }

    /**
     * Codes are joined with hyphens, so [1, 5, 12] sends "1-5-12" and an empty list sends an empty
     * value.
     */
    public HotelSearchConditionBuilder appendHotelKodawari(List<? extends Number> kodawari) {
        builder.append("ha", TextUtils.join("-", kodawari));
        return this;
    }

    public HotelSearchConditionBuilder appendPlanKodawari(List<? extends Number> kodawari) {
        builder.append("pa", TextUtils.join("-", kodawari));
        return this;
    }

    /**
     * Site codes are joined with hyphens in the same way, so ["a", "b"] sends "a-b".
     */
    public HotelSearchConditionBuilder appendSite(List<String> site) {
        builder.append("st", TextUtils.join("-", site));
        return this;
    }

    public HotelSearchConditionBuilder appendResultsPerPage(int resultsPerPage) {
        builder.append("rpp", String.valueOf(resultsPerPage));
        return this;
    }

    public HotelSearchConditionBuilder appendPage(int page) {
        builder.append("page", String.valueOf(page));
        return this;
    }

    /**
     * The sort order is sent as its enum constant name in lower case.
     */
    public HotelSearchConditionBuilder appendOrder(SearchOrder order) {
        builder.append("sr", order.name().toLowerCase());
        return this;
    }

    public HotelSearchConditionBuilder appendExt_kbn(int Ext_kbn) {
        builder.append("ext_kbn", String.valueOf(Ext_kbn));
        return this;
    }

}
