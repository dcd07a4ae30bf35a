/*
 * Holds the search conditions the user has entered, carries them from screen to screen and turns
 * them into hotel, plan and review queries. A new instance reads page sizes from Setting and fills
 * defaults, and copy() gives the next screen an instance with its own kodawari and site lists.
 * searchHotels and searchPlans do one-time preparation and then delegate to their *WithPage method
 * for page 1. Calling a *WithPage method directly skips that preparation. Each *WithPage method
 * builds a condition from the non-null fields and hands it, with the callback, to HotelAPI or
 * ReviewAPI.
 */
package jp.ne.calmebex.travel.hotel.app;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.data.HotelAPI;
import jp.ne.calmebex.travel.hotel.data.HotelSearchConditionBuilder;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.data.PlanSearchConditionBuilder;
import jp.ne.calmebex.travel.hotel.data.ReviewAPI;
import jp.ne.calmebex.travel.hotel.enums.KeywordMode;
import jp.ne.calmebex.travel.hotel.enums.ReviewOrder;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;
import jp.ne.calmebex.travel.hotel.enums.SearchOrder;
import jp.ne.calmebex.travel.hotel.model.AreaInfo;
import jp.ne.calmebex.travel.hotel.model.GroupedKodawariInfo;
import jp.ne.calmebex.travel.hotel.model.LocationCoverInfo;
import jp.ne.calmebex.travel.hotel.model.MealConditionInfo;
import jp.ne.calmebex.travel.hotel.model.PrefectureInfo;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;
import jp.ne.calmebex.travel.hotel.model.RoomTypeInfo;
import jp.ne.calmebex.travel.hotel.model.SiteInfo;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.ThrowTools;

/**
 * ページ遷移に伴い引き継がれるユーザーが入力した情報。
 */
public class SharedData implements Cloneable {
    /** {@link android.content.Intent}に付与する拡張データのキー。 */
    public static final String EXTRA_KEY_SHARED_DATA
        = SharedData.class.getName();
    /** デフォルトの宿泊数。 */
    private static final Number DEFAULT_NIGHTS = 1;
    /** デフォルトの大人人数。 */
    private static final Number DEFAULT_ROOM_CAPACITY = 2;
    /** デフォルトの部屋数。 */
    private static final Number DEFAULT_ROOM_NUMBER = 1;

    /** 検索の種類。 */
    private SearchMode searchMode = null;
    /** 絞り込み順の順番。 */
    private SearchOrder searchOrder = null;
    /** 宿泊者評判の順番。 */
    private ReviewOrder reviewOrder = ReviewOrder.NEW;
    /** ホテル検索のページ毎の結果数。 */
    private Number resultsPerPageOfHotel = null;
    /** プラン検索のページ毎の結果数。 */
    private Number resultsPerPageOfPlan = null;
    /** 宿泊者評判のページ毎の結果数。 */
    private Number resultsPerPageOfReview = null;
    /** 絞り込みのエリア地方。 */
    private RegionInfo region = null;
    /** 絞り込みの都道府県。 */
    private PrefectureInfo prefecture = null;
    /** 絞り込みの詳細地区。 */
    private AreaInfo area = null;
    /** チェックイン日。 */
    private Date date = null;
    /** 宿泊数。 */
    private Number nights = null;
    /** 大人人数。 */
    private Number roomCapacity = null;
    /** 部屋数。 */
    private Number roomNumber = null;
    /** 値段下限。 */
    private Number priceMin = null;
    /** 値段上限。 */
    private Number priceMax = null;
    /** こだわりの設定値。 */
    private List<GroupedKodawariInfo> kodawari = null;
    /** 予約元の設定値。 */
    private List<SiteInfo> site = null;
    /** 位置情報の利用フラグ。 */
    private boolean location = false;
    /** 位置情報の緯度。 */
    private double locationLatitude = 0.0;
    /** 位置情報の経度。 */
    private double locationLongitude = 0.0;
    /** 位置情報の精度 (m)。 */
    private float locationAccuracy = 0;
    /** 位置情報のカバー範囲。 */
    private LocationCoverInfo locationCover = null;
    /** スペシャルコード指定。 */
    private String specialCode = null;
    /** スペシャルコードの説明。 */
    private String specialName = null;
    /** キーワード指定。 */
    private String keyword = null;
    /** キーワード指定のモード。 */
    private KeywordMode keywordMode = null;
    /** ホテル番号指定。 */
    private String hotelNo = null;
    /** 食事条件。 */
    private MealConditionInfo mealCondition = null;
    /** 部屋タイプ。 */
    private RoomTypeInfo roomType = null;

    /**
     * インスタンスを生成する。
     */
    public SharedData() {
        // Page sizes are read from Setting only here, and an instance keeps them until its setters
        // are called.
        Setting setting = ResourceManager.get(Setting.class);
        setResultsPerPageOfHotel(setting.getResultsPerPageOfHotel());
        setResultsPerPageOfPlan(setting.getResultsPerPageOfPlan());
        setResultsPerPageOfReview(setting.getResultsPerPageOfReview());

        // A fresh instance therefore starts with today as check-in, 1 night, 2 adults, 1 room and
        // the master data's default location cover.
        fillDefault();
    }

    /**
     * このインスタンスのコピーを返す。
     *
     * @return コピー
     */
    public SharedData copy() {
        try {
            // super.clone() copies every field by reference, so the two lists are replaced below
            // by new ArrayLists. Adding or removing entries in the copy then leaves this instance
            // alone, while the list elements, the Date and the other objects stay shared.
            SharedData result = (SharedData)super.clone();
            List<GroupedKodawariInfo> kodawari = result.getKodawari();
            if (kodawari != null) {
                result.setKodawari(new ArrayList<GroupedKodawariInfo>(kodawari));
            }
            List<SiteInfo> site = result.getSite();
            if (site != null) {
                result.setSite(new ArrayList<SiteInfo>(site));
            }
            return result;
        } catch (CloneNotSupportedException e) {
            // Cannot normally happen because the class implements Cloneable; the checked exception
            // is rethrown as an AssertionError built by ThrowTools.initCause.
            throw ThrowTools.initCause(new AssertionError(), e);
        }
    }

    /**
     * 未入力項目をデフォルトの値で補填する。
     */
    public void fillDefault() {
        // Only null fields are filled, so calling this again keeps anything already entered. The
        // location cover default comes from MasterData rather than a constant.
        if (getLocationCover() == null) {
            MasterData masterData = ResourceManager.get(MasterData.class);
            setLocationCover(masterData.getDefaultLocationCover());
        }

        if (getDate() == null) {
            // new Date() is the current moment, time of day included.
            setDate(new Date());
        }

        if (getNights() == null) {
            setNights(DEFAULT_NIGHTS);
        }

        if (getRoomCapacity() == null) {
            setRoomCapacity(DEFAULT_ROOM_CAPACITY);
        }

        if (getRoomNumber() == null) {
            setRoomNumber(DEFAULT_ROOM_NUMBER);
        }
    }

    /**
     * 1回目のホテル検索前に呼び出される。
     * 2回目以降の検索では絞り込み機能の画面で設定された値のみが保持され、
     * 1回目の検索で設定された値をリセットする。
     */
    private void clearFirstSearch() {
        // Each block clears the values that belong to modes other than the current one. Area
        // fields survive only AREA and SELECTION, location only LOCATION, the date-to-special-code
        // group only AREA and LOCATION, the keyword only KEYWORD and the hotel number only
        // FAVORITE. A null searchMode matches none of these, so every group is cleared.
        if ((searchMode != SearchMode.AREA)
                && (searchMode != SearchMode.SELECTION)) {
            region = null;
            prefecture = null;
            area = null;
        }
        if (searchMode != SearchMode.LOCATION) {
            // Clearing both the flag and the cover stops searchHotelsWithPage from sending
            // coordinates, since it needs both.
            location = false;
            locationCover = null;
        }
        if ((searchMode != SearchMode.AREA)
                && (searchMode != SearchMode.LOCATION)) {
            // In KEYWORD mode, for example, date and nights stay null afterwards and are left out
            // of the hotel condition. searchHotels refills only the capacity and the room count.
            date = null;
            nights = null;
            roomCapacity = null;
            roomNumber = null;
            priceMin = null;
            priceMax = null;
            mealCondition = null;
            kodawari = null;
            site = null;
            specialCode = null;
        }
        if (searchMode != SearchMode.KEYWORD) {
            keyword = null;
            // The mode goes back to ALL rather than null, so outside KEYWORD mode it is never null
            // after this runs.
            keywordMode = KeywordMode.ALL;
        }
        if (searchMode != SearchMode.FAVORITE) {
            hotelNo = null;
        }
    }

    /**
     * 指定されていない場合は予約元の項目にデフォルト値を指定する。
     */
    private void fillSites() {
        // Only a null list is replaced; an empty list is kept, and getSiteIds then sends no site
        // filter. The list from HotelAPI.getSites() is stored in the field, so later searches
        // reuse it.
        if (site == null) {
            HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
            site = hotelAPI.getSites();
        }
    }

    /**
     * ホテル一覧を検索する。
     *
     * @param callback 検索完了のコールバック
     */
    public void searchHotels(HTTPRequestor callback) {
        // clearFirstSearch must come before the defaults below, because it may null roomCapacity
        // and roomNumber, which these lines then refill with 2 and 1.
        clearFirstSearch();

        // Each new hotel search starts sorted by OSUSUME, so a sort chosen on an earlier result
        // list is dropped. searchHotelsWithPage itself keeps whatever searchOrder holds, so later
        // pages keep the current sort.
        searchOrder = SearchOrder.OSUSUME;
        if (roomCapacity == null) {
            roomCapacity = DEFAULT_ROOM_CAPACITY;
        }
        if (roomNumber == null) {
            roomNumber = DEFAULT_ROOM_NUMBER;
        }
        searchHotelsWithPage(1, callback);
    }

    /**
     * ページ指定してホテル一覧を検索する。
     *
     * @param pageno ページ番号(1ベース)
     * @param callback 検索完了のコールバック
     */
    public void searchHotelsWithPage(
            int pageno, HTTPRequestor callback) {
        // Replaces a null site list before getSiteIds reads it below.
        fillSites();

        HotelSearchConditionBuilder condition
                = new HotelSearchConditionBuilder();
        // Each optional value is appended only when non-null, so absent values add nothing to the
        // condition. Region, prefecture and area may all be sent together.
        if (region != null) {
            condition.appendRegion(region.getCode());
        }
        if (prefecture != null) {
            condition.appendPrefecture(prefecture.getCode());
        }
        if (area != null) {
            condition.appendArea(area.getCode());
        }
        // Coordinates are sent only when setLocation has set the flag and a cover exists. The
        // cover's meter value is converted with intValue().
        if (location && (locationCover != null)) {
            condition.appendLocation(locationLatitude, locationLongitude
                , locationCover.getMeter().intValue());
        }
        if (specialCode != null) {
            condition.appendSpecial(specialCode);
        }
        if (keyword != null) {
            condition.appendKeyword(keyword, keywordMode);
        }
        if (hotelNo != null) {
            condition.appendHotel(hotelNo);
        }
        if (date != null) {
            condition.appendDate(date);
        }
        if (nights != null) {
            condition.appendNights(nights.intValue());
        }
        if (roomCapacity != null) {
            condition.appendCapacity(roomCapacity.intValue());
        }
        if (roomNumber != null) {
            condition.appendRoomNumber(roomNumber.intValue());
        }
        if (priceMin != null) {
            condition.appendPriceMin(priceMin.intValue());
        }
        if (priceMax != null) {
            condition.appendPriceMax(priceMax.intValue());
        }
        if (mealCondition != null) {
            condition.appendMealCondition(mealCondition.getId());
        }
        // Kodawari entries are split into hotel and plan groups by their flags. A group with no
        // entries yields null and is not appended.
        List<Number> hotelKodawari = getHotelKodawariIds();
        if (hotelKodawari != null) {
            condition.appendHotelKodawari(hotelKodawari);
        }
        List<Number> planKodawari = getPlanKodawariIds();
        if (planKodawari != null) {
            condition.appendPlanKodawari(planKodawari);
        }
        List<String> sites = getSiteIds();
        if (sites != null) {
            condition.appendSite(sites);
        }
        if (resultsPerPageOfHotel != null) {
            condition.appendResultsPerPage(resultsPerPageOfHotel.intValue());
        }
        // The page number is always sent as given; callers pass 1 for the first page.
        condition.appendPage(pageno);
        if (searchOrder != null) {
            condition.appendOrder(searchOrder);
        }
        // A fixed value of 3 is added to every list search; searchHotelInfo does not add it.
        condition.appendExt_kbn(3);

        // The method returns nothing, so results come back only through callback.
        HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
        hotelAPI.searchHotels(condition, callback);
    }

    /**
     * プラン一覧を検索する。
     *
     * @param callback 検索完了のコールバック
     */
    public void searchPlans(HTTPRequestor callback) {
        // A keyword kept from a hotel search, or any mode other than PLAN including null, is
        // discarded and the mode is switched to PLAN. A keyword already in PLAN mode is kept.
        if (keywordMode != KeywordMode.PLAN) {
            keyword = null;
            keywordMode = KeywordMode.PLAN;
        }
        searchPlansWithPage(1, callback);
    }

    /**
     * ページ指定してプランを検索する。
     *
     * @param pageno ページ番号(1ベース)
     * @param callback 検索完了のコールバック
     */
    public void searchPlansWithPage(
            int pageno, HTTPRequestor callback) {
        fillSites();

        PlanSearchConditionBuilder condition
                = new PlanSearchConditionBuilder();
        // Unlike the hotel search, no area, location, hotel kodawari or fixed extra value is sent,
        // but the room type is.
        if (specialCode != null) {
            condition.appendSpecial(specialCode);
        }
        if (keyword != null) {
            condition.appendKeyword(keyword, keywordMode);
        }
        if (date != null) {
            condition.appendDate(date);
        }
        if (nights != null) {
            condition.appendNights(nights.intValue());
        }
        if (roomCapacity != null) {
            condition.appendCapacity(roomCapacity.intValue());
        }
        if (roomNumber != null) {
            condition.appendRoomNumber(roomNumber.intValue());
        }
        if (priceMin != null) {
            condition.appendPriceMin(priceMin.intValue());
        }
        if (priceMax != null) {
            condition.appendPriceMax(priceMax.intValue());
        }
        if (mealCondition != null) {
            condition.appendMealCondition(mealCondition.getId());
        }
        if (roomType != null) {
            condition.appendRoomType(roomType.getId());
        }
        List<Number> planKodawari = getPlanKodawariIds();
        if (planKodawari != null) {
            condition.appendPlanKodawari(planKodawari);
        }
        List<String> sites = getSiteIds();
        if (sites != null) {
            condition.appendSite(sites);
        }
        if (resultsPerPageOfPlan != null) {
            condition.appendResultsPerPage(resultsPerPageOfPlan.intValue());
        }
        condition.appendPage(pageno);
        if (searchOrder != null) {
            condition.appendOrder(searchOrder);
        }

        HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
        // The hotel number is passed separately rather than in the condition, and it is null
        // unless one has been set.
        hotelAPI.searchPlans(hotelNo, condition, callback);
    }

    /**
     * 宿泊者評判を検索する。
     *
     *@param callback 検索完了のコールバック
     */
    public void searchReviews(HTTPRequestor callback) {
        searchReviewsWithPage(1, callback);
    }

    /**
     * ページ指定して宿泊者評判を検索する。
     *
     * @param pageno ページ番号(1ベース)
     * @param callback 検索完了のコールバック
     */
    public void searchReviewsWithPage(
            int pageno, HTTPRequestor callback) {
        ReviewAPI reviewAPI = ResourceManager.get(ReviewAPI.class);
        // reviewOrder is sent as its ordinal, so reordering the ReviewOrder constants changes the
        // value sent, and a null reviewOrder throws NullPointerException here.
        // resultsPerPageOfReview is passed as a Number and may be null.
        reviewAPI.searchReviews(
            hotelNo, resultsPerPageOfReview, reviewOrder.ordinal()
            , pageno, callback);
    }

    /**
     * ホテルの拘りの条件値を取得する。
     *
     * @return ホテルの拘りの条件値
     */
    private List<Number> getHotelKodawariIds() {
        // Null and empty lists both give null, so callers can skip appending with one check.
        if ((kodawari == null) || kodawari.isEmpty()) {
            return null;
        }

        List<Number> result = null;
        for (GroupedKodawariInfo info : kodawari) {
            // getPlanKodawariIds checks isPlan() on the same list, so an entry for which both
            // flags are true appears in both results.
            if (info.isHotel()) {
                // The result list is created only on the first match, so null comes back when
                // nothing matches; a list of two plan-only entries, for example, gives null here.
                if (result == null) {
                    result = new ArrayList<Number>();
                }
                result.add(info.getValue());
            }
        }
        return result;
    }

    /**
     * プランの拘りの条件値を取得する。
     *
     * @return プランの拘りの条件値
     */
    private List<Number> getPlanKodawariIds() {
        // Same logic as getHotelKodawariIds, but it selects entries whose isPlan() is true.
        if ((kodawari == null) || kodawari.isEmpty()) {
            return null;
        }

        List<Number> result = null;
        for (GroupedKodawariInfo info : kodawari) {
            if (info.isPlan()) {
                if (result == null) {
                    result = new ArrayList<Number>();
                }
                result.add(info.getValue());
            }
        }
        return result;
    }

    /**
     * 予約元の条件値を取得する。
     *
     * @return 予約元の条件値
     */
    private List<String> getSiteIds() {
        if ((site == null) || site.isEmpty()) {
            return null;
        }

        // Sized to the site list, in its order, with one code per SiteInfo and duplicates kept.
        List<String> result = new ArrayList<String>(site.size());
        for (SiteInfo info : site) {
            result.add(info.getCode());
        }
        return result;
    }

    /**
     * @return 検索の種類。
     */
    public SearchMode getSearchMode() {
        return searchMode;
    }

    /**
     * @param searchMode 検索の種類。
     */
    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * @return 絞り込み順の順番。
     */
    public SearchOrder getSearchOrder() {
        return searchOrder;
    }

    /**
     * @param searchOrder 絞り込み順の順番。
     */
    public void setSearchOrder(SearchOrder searchOrder) {
        this.searchOrder = searchOrder;
    }

    /**
     * ホテル単一検索を行う。
     *
     * @param callback 検索完了した時のコールバック
     * @param hotelNo ホテル番号
     */
    public void searchHotelInfo(String hotelNo, HTTPRequestor callback) {
        // The condition holds only the hotel number, ignoring every stored condition and leaving
        // this instance unchanged.
        HotelSearchConditionBuilder condition
            = new HotelSearchConditionBuilder();
        condition.appendHotel(hotelNo);
        HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
        hotelAPI.searchHotels(condition, callback);
    }

    /**
     * @return 宿泊者評判の順番。
     */
    public ReviewOrder getReviewOrder() {
        return reviewOrder;
    }

    /**
     * @param reviewOrder 宿泊者評判の順番。
     */
    public void setReviewOrder(ReviewOrder reviewOrder) {
        this.reviewOrder = reviewOrder;
    }

    /**
     * @return ホテル検索のページ毎の結果数。
     */
    public Number getResultsPerPageOfHotel() {
        return resultsPerPageOfHotel;
    }

    /**
     * @param resultsPerPageOfHotel ホテル検索のページ毎の結果数。
     */
    public void setResultsPerPageOfHotel(Number resultsPerPageOfHotel) {
        this.resultsPerPageOfHotel = resultsPerPageOfHotel;
    }

    /**
     * @return プラン検索のページ毎の結果数。
     */
    public Number getResultsPerPageOfPlan() {
        return resultsPerPageOfPlan;
    }

    /**
     * @param resultsPerPageOfPlan プラン検索のページ毎の結果数。
     */
    public void setResultsPerPageOfPlan(Number resultsPerPageOfPlan) {
        this.resultsPerPageOfPlan = resultsPerPageOfPlan;
    }

    /**
     * @return 宿泊者評判のページ毎の結果数。
     */
    public Number getResultsPerPageOfReview() {
        return resultsPerPageOfReview;
    }

    /**
     * @param resultsPerPageOfReview 宿泊者評判のページ毎の結果数。
     */
    public void setResultsPerPageOfReview(Number resultsPerPageOfReview) {
        this.resultsPerPageOfReview = resultsPerPageOfReview;
    }

    /**
     * @return 絞り込みのエリア地方。
     */
    public RegionInfo getRegion() {
        return region;
    }

    /**
     * @return 絞り込みの都道府県。
     */
    public PrefectureInfo getPrefecture() {
        return prefecture;
    }

    /**
     * @return 絞り込みの詳細地区。
     */
    public AreaInfo getArea() {
        return area;
    }

    /**
     * 絞り込みのエリア地方を設定する。
     *
     * @param region 絞り込みのエリア地方
     */
    public void setRegion(RegionInfo region) {
        // Choosing a region drops the prefecture and area, so they cannot stay paired with a
        // different region.
        this.region = region;
        prefecture = null;
        area = null;
    }

    /**
     * 絞り込みの都道府県を設定する。
     *
     * @param region 絞り込みのエリア地方
     * @param prefecture 絞り込みの都道府県
     */
    public void setPrefecture(RegionInfo region, PrefectureInfo prefecture) {
        this.region = region;
        this.prefecture = prefecture;
        // A previously chosen area is cleared, so it is not sent with the new prefecture.
        area = null;
    }

    /**
     * 絞り込みの詳細地区を設定する。
     *
     * @param region 絞り込みのエリア地方
     * @param prefecture 絞り込みの都道府県
     * @param area 絞り込みの詳細地区
     */
    public void setArea(RegionInfo region, PrefectureInfo prefecture
            , AreaInfo area) {
        // All three levels are set together, and nothing here checks that they match each other.
        this.region = region;
        this.prefecture = prefecture;
        this.area = area;
    }

    /**
     * @return チェックイン日。
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date チェックイン日。
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return 宿泊数。
     */
    public Number getNights() {
        return nights;
    }

    /**
     * @param nights 宿泊数。
     */
    public void setNights(Number nights) {
        this.nights = nights;
    }

    /**
     * @return 大人人数。
     */
    public Number getRoomCapacity() {
        return roomCapacity;
    }

    /**
     * @param roomCapacity 大人人数。
     */
    public void setRoomCapacity(Number roomCapacity) {
        this.roomCapacity = roomCapacity;
    }

    /**
     * @return 部屋数。
     */
    public Number getRoomNumber() {
        return roomNumber;
    }

    /**
     * @param roomNumber 部屋数。
     */
    public void setRoomNumber(Number roomNumber) {
        this.roomNumber = roomNumber;
    }

    /**
     * @return 値段下限。
     */
    public Number getPriceMin() {
        return priceMin;
    }

    /**
     * @param priceMin 値段下限。
     */
    public void setPriceMin(Number priceMin) {
        this.priceMin = priceMin;
    }

    /**
     * @return 値段上限。
     */
    public Number getPriceMax() {
        return priceMax;
    }

    /**
     * @param priceMax 値段上限。
     */
    public void setPriceMax(Number priceMax) {
        this.priceMax = priceMax;
    }

    /**
     * @return こだわりの設定値。
     */
    public List<GroupedKodawariInfo> getKodawari() {
        return kodawari;
    }

    /**
     * @param kodawari こだわりの設定値。
     */
    public void setKodawari(List<GroupedKodawariInfo> kodawari) {
        this.kodawari = kodawari;
    }

    /**
     * @return 予約元の設定値。
     */
    public List<SiteInfo> getSite() {
        return site;
    }

    /**
     * @param site 予約元の設定値。
     */
    public void setSite(List<SiteInfo> site) {
        this.site = site;
    }

    /**
     * @return 位置情報の利用フラグ。
     */
    public boolean isLocation() {
        return location;
    }

    /**
     * @return 位置情報の緯度。
     */
    public double getLocationLatitude() {
        return locationLatitude;
    }

    /**
     * @return 位置情報の経度。
     */
    public double getLocationLongitude() {
        return locationLongitude;
    }

    /**
     * @return 位置情報の精度 (m)
     */
    public float getLocationAccuracy() {
        return locationAccuracy;
    }

    /**
     * @param locationLatitude 位置情報の緯度。
     * @param locationLongitude 位置情報の経度。
     * @param locationAccuracy 位置情報の精度 (m)
     */
    public void setLocation(double locationLatitude, double locationLongitude
            , float locationAccuracy) {
        // Setting coordinates also turns location use on; within this class only clearFirstSearch
        // turns it off. The accuracy is stored but not sent by the searches here.
        this.location = true;
        this.locationLatitude = locationLatitude;
        this.locationLongitude = locationLongitude;
        this.locationAccuracy = locationAccuracy;
    }

    /**
     * @return 位置情報のカバー範囲。
     */
    public LocationCoverInfo getLocationCover() {
        return locationCover;
    }

    /**
     * @param locationCover 位置情報のカバー範囲。
     */
    public void setLocationCover(LocationCoverInfo locationCover) {
        this.locationCover = locationCover;
    }

    /**
     * @return スペシャルコード指定。
     */
    public String getSpecialCode() {
        return specialCode;
    }

    /**
     * @param specialCode スペシャルコード指定。
     */
    public void setSpecialCode(String specialCode) {
        this.specialCode = specialCode;
    }

    /**
     * @return スペシャルコードの説明。
     */
    public String getSpecialName() {
        return specialName;
    }

    /**
     * @param specialName スペシャルコードの説明。
     */
    public void setSpecialName(String specialName) {
        this.specialName = specialName;
    }

    /**
     * @return キーワード指定。
     */
    public String getKeyword() {
        return keyword;
    }

    /**
     * @return キーワード指定のモード。
     */
    public KeywordMode getKeywordMode() {
        return keywordMode;
    }

    /**
     * @param keyword キーワード指定。
     * @param keywordMode キーワード指定のモード。
     */
    public void setKeyword(String keyword, KeywordMode keywordMode) {
        // Keyword and mode are set together; searchPlans drops the keyword unless the mode is
        // PLAN.
        this.keyword = keyword;
        this.keywordMode = keywordMode;
    }

    /**
     * @return ホテル番号指定。
     */
    public String getHotelNo() {
        return hotelNo;
    }

    /**
     * @param hotelNo ホテル番号指定。
     */
    public void setHotelNo(String hotelNo) {
        this.hotelNo = hotelNo;
    }

    /**
     * @return 食事条件。
     */
    public MealConditionInfo getMealCondition() {
        return mealCondition;
    }

    /**
     * @param mealCondition 食事条件。
     */
    public void setMealCondition(MealConditionInfo mealCondition) {
        this.mealCondition = mealCondition;
    }

    /**
     * @return 部屋タイプ。
     */
    public RoomTypeInfo getRoomType() {
        return roomType;
    }

    /**
     * @param roomType 部屋タイプ。
     */
    public void setRoomType(RoomTypeInfo roomType) {
        this.roomType = roomType;
    }
}
