/*
 * Loads region, prefecture, area and site lists from bundled JSON assets once, when the object is
 * built, and sends hotel and plan search requests to a configured endpoint. The constructor reads
 * the regions first. For each region code it reads that region's prefectures and keeps every
 * prefecture in one flat list, then reads the areas for each prefecture code. Lookups go through
 * maps keyed by those codes. The search methods join the endpoint with a relative API path and
 * hand the builder's parameters, plus a shared handler that turns the JSON reply into a result
 * object, to the caller's HTTPRequestor.
 */
package jp.ne.calmebex.travel.hotel.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.Setting;
import jp.ne.calmebex.travel.hotel.model.AreaInfo;
import jp.ne.calmebex.travel.hotel.model.HotelSearchResult;
import jp.ne.calmebex.travel.hotel.model.JSONUtil;
import jp.ne.calmebex.travel.hotel.model.PlanSearchResult;
import jp.ne.calmebex.travel.hotel.model.PrefectureInfo;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;
import jp.ne.calmebex.travel.hotel.model.SiteInfo;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.JSONResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelAPI {
    /**
     * Every master asset path starts with this folder. The API path constants serve as asset file
     * names for the master lists and as URL paths for the searches.
     */
    private static final String ASSETS_BASE_PATH = "HotelAPI.bundle/";

    private static final String REGIONS_API = "regions.json";
    /**
     * The placeholder is filled with the URL-encoded region code, so code "1" reads the asset
     * "HotelAPI.bundle/regions/1/prefectures.json".
     */
    private static final String PREFECTURES_API = "regions/%s/prefectures.json";
    private static final String AREAS_API = "prefectures/%s/areas.json";
    private static final String SITES_API = "sites.json";

    private static final String HOTELS_SEARCH_API = "hotels/search.json";
    private static final String PLANS_SEARCH_API = "hotels/%s/plans/search.json";

    private static final String ENCODING = "UTF-8";

    private final String endPoint;
    private final List<RegionInfo> regions;
    private final Map<String, List<PrefectureInfo>> prefectures;
    private final Map<String, List<AreaInfo>> areas;
    private final List<SiteInfo> sites;

    /**
     * Percent-encodes a code so it can sit inside a path. UTF-8 is a charset every Java platform
     * must support, so the checked exception is only rethrown unchecked to satisfy the signature.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, ENCODING);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Reads the JSON object at the asset path and converts its array under name into T instances,
     * using the constructor JSONUtil finds for clazz. An unreadable asset, or a conversion that
     * gives null, yields an empty unmodifiable list, so the constructor never stores null here.
     */
    private static <T> List<T> toList(ResourceManager rm, String path, String name, Class<T> clazz) {
        List<T> result = null;
        JSONObject jsonObject = rm.readJSONObjectFromAssets(path);
        if (jsonObject != null) {
            result = JSONUtil.toList(jsonObject, name, JSONUtil.getConstructor(clazz));
        }
        if (result == null) {
            result = Collections.unmodifiableList(new ArrayList<T>());
        }
        return result;
    }

    public HotelAPI() {
        ResourceManager rm = ResourceManager.getInstance();

        // A trailing slash is added so that plain concatenation in request works: "base" becomes
        // "base/", and a hotel search then requests "base/hotels/search.json".
        String endPoint = rm.getComponent(Setting.class).getEndPointOfHotelAPI();
        if (!endPoint.endsWith("/")) {
            endPoint += "/";
        }
        this.endPoint = endPoint;

        regions = toList(rm, ASSETS_BASE_PATH + REGIONS_API, "regions", RegionInfo.class);

        // Gathers the prefectures of all regions so the area loop below can run once over them
        // after every region is loaded.
        List<PrefectureInfo> prefectureList = new ArrayList<PrefectureInfo>();

        // Keyed by region code. A repeated region code replaces the earlier map entry, while its
        // prefectures are still added to the flat list.
        prefectures = new HashMap<String, List<PrefectureInfo>>(regions.size());
        for (RegionInfo region : regions) {
            String code = region.getCode();
            List<PrefectureInfo> list = toList(rm,
                    ASSETS_BASE_PATH + String.format(PREFECTURES_API, encode(code)),
                    "prefectures",
                    PrefectureInfo.class);
            prefectures.put(code, list);
            prefectureList.addAll(list);
        }

        // Sized to the number of prefectures, since one area list is stored per prefecture code.
        areas = new HashMap<String, List<AreaInfo>>(prefectureList.size());
        for (PrefectureInfo prefecture : prefectureList) {
            String code = prefecture.getCode();
            areas.put(code,
                    toList(rm,
                            ASSETS_BASE_PATH + String.format(AREAS_API, encode(code)),
                            "areas",
                            AreaInfo.class));
        }

        sites = toList(rm, ASSETS_BASE_PATH + SITES_API, "sites", SiteInfo.class);
    }

    private static final String LOG_PREFIX = HotelAPI.class.getSimpleName();

    /**
     * Builds the full URL from endPoint and the relative api path, logs it with the parameters,
     * and sets UTF-8 on the requestor before issuing the GET with the given handler.
     */
    private void request(HTTPRequestor requestor, String api, List<? extends NameValuePair> parameters,
            ResponseHandler<?> handler) {
        String url = endPoint + api;
        AppLog.debug(LOG_PREFIX, " request:", url, " ", parameters);
        requestor.setEncoding(ENCODING);
        requestor.get(url, parameters, handler);
    }

    public List<RegionInfo> getRegions() {
        return regions;
    }

    /**
     * Linear scan that returns the first region whose code equals regionCode, or null when none
     * matches, including when regionCode is null.
     */
    public RegionInfo getRegion(String regionCode) {
        RegionInfo regionInfo = null;
        for (RegionInfo region : regions) {
            String code = region.getCode();
            if (code.equals(regionCode)) {
                regionInfo = region;
                break;
            }
        }
        return regionInfo;
    }

    /**
     * Returns null for a region code not loaded in the constructor, unlike getRegions and
     * getSites, which always return a list.
     */
    public List<PrefectureInfo> getPrefectures(String region) {
        return prefectures.get(region);
    }

    /**
     * Returns null for an unknown prefecture code.
     */
    public List<AreaInfo> getAreas(String prefecture) {
        return areas.get(prefecture);
    }

    public List<SiteInfo> getSites() {
        return sites;
    }

    /**
     * A single static instance serves every hotel search. The anonymous subclass holds no fields,
     * so handleJSON only wraps the JSON object it receives into a HotelSearchResult.
     */
    private static final ResponseHandler<HotelSearchResult> HOTELS_SEARCH_RESPONSE_HANDLER =
        new JSONResponseHandler<HotelSearchResult>() {
            @Override
            protected HotelSearchResult handleJSON(JSONObject jsonObject) throws JSONException {
                return new HotelSearchResult(jsonObject);
            }
        };

    public void searchHotels(HotelSearchConditionBuilder condition, HTTPRequestor requestor) {
        request(requestor, HOTELS_SEARCH_API, condition.toParameters(), HOTELS_SEARCH_RESPONSE_HANDLER);
    }

    private static final ResponseHandler<PlanSearchResult> PLANS_SEARCH_RESPONSE_HANDLER =
        new JSONResponseHandler<PlanSearchResult>() {
            @Override
            protected PlanSearchResult handleJSON(JSONObject jsonObject) throws JSONException {
                return new PlanSearchResult(jsonObject);
            }
        };

    /**
     * The hotel identifier is URL-encoded into the path, so hotel "123" requests
     * "hotels/123/plans/search.json" under the endpoint.
     */
    public void searchPlans(String hotel, PlanSearchConditionBuilder condition, HTTPRequestor requestor) {
        request(requestor, String.format(PLANS_SEARCH_API, encode(hotel)), condition.toParameters(),
                PLANS_SEARCH_RESPONSE_HANDLER);
    }
}
