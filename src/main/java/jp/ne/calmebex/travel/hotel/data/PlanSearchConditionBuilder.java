/*
 * Accumulates hotel-plan search criteria as short-keyed query parameters in one ParameterBuilder
 * and hands them over as name/value pairs through toParameters. Each append method writes one or
 * two keys and returns this, so calls can be chained in any order. Values reach the builder in the
 * order the methods are called.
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

public class PlanSearchConditionBuilder {

	/**
	 * Single parameter store that every append method writes into and toParameters reads from.
	 */
	private ParameterBuilder builder = new ParameterBuilder();

	/**
	 * Package-private, so only classes in this package read the accumulated list.
	 */
	List<NameValuePair> toParameters() {
		return builder.toList();
	}

	public PlanSearchConditionBuilder appendSpecial(String special) {
		builder.append("sc", special);
		return this;
	}

	/**
	 * Sends the text under q and the enum constant name, lowercased, under mode; mode must be
	 * non-null or name() throws.
	 */
	public PlanSearchConditionBuilder appendKeyword(String text, KeywordMode mode) {
		builder.append("q", text);
		builder.append("mode", mode.name().toLowerCase());
		return this;
	}

	public PlanSearchConditionBuilder appendDate(Date date) {
		// Formats the date as an eight-digit year, month and day string with no separators.
		builder.append("sd", DateFormat.format("yyyyMMdd", date).toString());
		return this;
	}

	public PlanSearchConditionBuilder appendNights(final int nights) {
		builder.append("sn", String.valueOf(nights));
		return this;
	}
    
	public PlanSearchConditionBuilder appendCapacity(final int capacity) {
		builder.append("cp", String.valueOf(capacity));
		return this;
	}

	public PlanSearchConditionBuilder appendRoomNumber(final int roomNumber) {
		builder.append("rn", String.valueOf(roomNumber));
		return this;
	}

	public PlanSearchConditionBuilder appendPriceMin(final int priceMin) {
		builder.append("pn", String.valueOf(priceMin));
		return this;
	}

	public PlanSearchConditionBuilder appendPriceMax(final int priceMax) {
		builder.append("px", String.valueOf(priceMax));
		return this;
	}

	public PlanSearchConditionBuilder appendMealCondition(final Number mealCondition) {
		// Number values go out through toString, so an Integer 2 becomes "2"; a null argument
		// throws.
		builder.append("mc", mealCondition.toString());
		return this;
	}

	public PlanSearchConditionBuilder appendRoomType(final Number roomType) {
		builder.append("rt", roomType.toString());
		return this;
	}

	public PlanSearchConditionBuilder appendPlanKodawari(final List<? extends Number> ids) {
		// Ids are joined with hyphens, so [3, 7, 12] becomes "3-7-12"; an empty list yields an
		// empty string.
		builder.append("pa", TextUtils.join("-", ids));
		return this;
	}

	public PlanSearchConditionBuilder appendSite(final List<String> siteCodes) {
		// Site codes use the same hyphen-joined form as the plan ids above.
		builder.append("st", TextUtils.join("-", siteCodes));
		return this;
	}

	public PlanSearchConditionBuilder appendResultsPerPage(final int resultsPerPage) {
		builder.append("rpp", String.valueOf(resultsPerPage));
		return this;
	}

	public PlanSearchConditionBuilder appendPage(final int page) {
		builder.append("page", String.valueOf(page));
		return this;
	}

	public PlanSearchConditionBuilder appendOrder(final SearchOrder order) {
		// Uses the same lowercased constant-name encoding as the keyword mode.
		builder.append("sr", order.name().toLowerCase());
		return this;
	}

}
