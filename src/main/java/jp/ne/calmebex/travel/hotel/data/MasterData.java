/*
 * Loads bundled property-list assets when the object is built and turns them into lookups. These
 * cover holiday names by date key, a list of location covers, on/off image names for kodawari and
 * sites, and image names for selection categories. Getters build the same keys the loaders
 * produced and put the matching asset folder in front of image names. A missing asset gives an
 * empty map or list, so lookups return null rather than throwing.
 */
package jp.ne.calmebex.travel.hotel.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.enums.ImageState;
import jp.ne.calmebex.travel.hotel.model.LocationCoverInfo;
import jp.ne.calmebex.travel.hotel.model.PlistUtil;

public class MasterData {
    private static final String ASSETS_BASE_PATH = "Data/";

    private static final String HOLIDAY_MASTER = "HolidayMaster.plist";
    private static final String LOCATION_COVER_MASTER = "LocationCoverMaster.plist";
    private static final String KODAWARI_IMAGE_MASTER = "KodawariImageMaster.plist";
    private static final String SITE_IMAGE_MASTER = "SiteImageMaster.plist";
    private static final String SELECTION_CATEGORY_IMAGE_MASTER = "SelectionCategoryImageMaster.plist";

    private static final String KODAWARI_IMAGE_PATH = "Image/kodawari/";
    private static final String SITE_IMAGE_PATH = "Image/site/";
    private static final String SELECTION_IMAGE_PATH = "Image/selection/";

    /**
     * Flattens a dictionary of year to an array of {month, day, name} into keys made of the year
     * text followed by a two-digit month and a two-digit day. For example, month 3 and day 5 add
     * "0305" after the year. A missing month or day adds "00" instead.
     */
    private static Map<String, String> toHolidayMaster(Map<String, Object> plistDictionary) {
        Map<String, String> result;
        if (plistDictionary == null) {
            result = new HashMap<String, String>();
        }
        else {
            result = new HashMap<String, String>(plistDictionary.size());
            for (Map.Entry<String, Object> entry : plistDictionary.entrySet()) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> plistArray = (List<Map<String, Object>>)PlistUtil.to(entry.getValue());
                String year = entry.getKey();
                if (plistArray != null) {
                    // One builder is reused for every entry, and its capacity of 8 matches a
                    // four-digit year plus four digits of month and day.
                    StringBuilder buf = new StringBuilder(8);
                    for (Map<String, Object> values : plistArray) {
                        // Clears the previous entry's key before the next key is built.
                        buf.setLength(0);
                        buf.append(year);

                        Number month = (Number)PlistUtil.get(values, "month");
                        Number day = (Number)PlistUtil.get(values, "day");
                        if (month == null) {
                            buf.append("00");
                        } else {
                            int m = month.intValue();
                            if (m < 10) {
                                buf.append("0").append(m);
                            } else {
                                buf.append(m);
                            }
                        }
                        if (day == null) {
                            buf.append("00");
                        } else {
                            int d = day.intValue();
                            if (d < 10) {
                                buf.append("0").append(d);
                            } else {
                                buf.append(d);
                            }
                        }

                        String value = (String)PlistUtil.get(values, "name");
                        // A repeated key replaces the earlier name. The stored name is null when
                        // the entry has no "name".
                        result.put(buf.toString(), value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Converts each array element into a map and wraps it in a LocationCoverInfo, keeping array
     * order. A null array gives an empty unmodifiable list.
     */
    private static List<LocationCoverInfo> toLocationCoverMaster(List<Object> plistArray) {
        if (plistArray != null) {
            List<LocationCoverInfo> result = new ArrayList<LocationCoverInfo>(plistArray.size());
            for (Object value : plistArray) {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>)PlistUtil.to(value);
                result.add(new LocationCoverInfo(values));
            }
            return Collections.unmodifiableList(result);
        } else {
            return Collections.unmodifiableList(new ArrayList<LocationCoverInfo>());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<ImageState, String>> toImageMaster(Map<String, Object> plistDictionary) {
        Map<String, Map<ImageState, String>> result;
        if (plistDictionary == null) {
            result = new HashMap<String, Map<ImageState, String>>();
        } else {
            result = new HashMap<String, Map<ImageState, String>>(plistDictionary.size());
            for (Map.Entry<String, Object> entry : plistDictionary.entrySet()) {
                Map<String, Object> values = (Map<String, Object>)PlistUtil.to(entry.getValue());
                if (values != null) {
                    Map<ImageState, String> map = new EnumMap<ImageState, String>(ImageState.class);
                    String on = (String)PlistUtil.get(values, ImageState.ON.name().toLowerCase());
                    String off = (String)PlistUtil.get(values, ImageState.OFF.name().toLowerCase());
                    map.put(ImageState.ON, on);
                    map.put(ImageState.OFF, off);
                    result.put(entry.getKey(), map);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> toMap(Map<String, Object> plistDictionary) {
        return
                plistDictionary == null ?
                        new HashMap<String, T>()
                        : (Map<String, T>)PlistUtil.to(plistDictionary);
    }

    private final Map<String, String> holidayMaster;
    private final List<LocationCoverInfo> locationCoverMaster;
    private final Map<String, Map<ImageState, String>> kodawariImageMaster;
    private final Map<String, Map<ImageState, String>> siteImageMaster;
    private final Map<String, String> selectionCategoryImageMaster;

    public MasterData() {
        ResourceManager rm = ResourceManager.getInstance();

        holidayMaster = toHolidayMaster(
                rm.readPlistDictionaryFromAssets(ASSETS_BASE_PATH + HOLIDAY_MASTER));

        locationCoverMaster = toLocationCoverMaster(
                rm.readPlistArrayFromAssets(ASSETS_BASE_PATH + LOCATION_COVER_MASTER));

        kodawariImageMaster = toImageMaster(
                rm.readPlistDictionaryFromAssets(ASSETS_BASE_PATH + KODAWARI_IMAGE_MASTER));

        siteImageMaster = toImageMaster(
                rm.readPlistDictionaryFromAssets(ASSETS_BASE_PATH + SITE_IMAGE_MASTER));

        selectionCategoryImageMaster = toMap(
                rm.readPlistDictionaryFromAssets(ASSETS_BASE_PATH + SELECTION_CATEGORY_IMAGE_MASTER));
    }

    public String getHolidayName(int year, int month, int day) {
        // Builds the same key format as toHolidayMaster: year Y with month 3 and day 5 gives Y
        // followed by "0305". Dates with no holiday return null.
        String key = String.format("%d%02d%02d", year, month, day);
        return holidayMaster.get(key);
    }

    public List<LocationCoverInfo> getLocationCoverItems() {
        return locationCoverMaster;
    }

    /**
     * Returns the first cover whose isDefault is true, or null when none is marked.
     */
    public LocationCoverInfo getDefaultLocationCover() {
        LocationCoverInfo locationCover = null;
        for (LocationCoverInfo lci : locationCoverMaster) {
            if (lci.isDefault()) {
                locationCover = lci;
                break;
            }
        }
        return locationCover;
    }

    /**
     * Returns null when the key, the state or the image name is missing. Otherwise it returns the
     * folder path joined with the file name.
     */
    private String getImage(Map<String, Map<ImageState, String>> master, String key, ImageState imageState, String path) {
        Map<ImageState, String> images = master.get(key);
        String image = (images == null) ? null : images.get(imageState);
        return (image == null) ? null : (path + image);
    }

    public String getHotelKodawariImage(Number hotelKodawari, ImageState imageState) {
        // Hotel kodawari keys take the prefix "h_", so 3 looks up "h_3". The key uses
        // Number.toString, so a Double 3.0 would look up "h_3.0".
        return getImage(kodawariImageMaster, "h_" + hotelKodawari, imageState, KODAWARI_IMAGE_PATH);
    }

    public String getPlanKodawariImage(Number planKodawari, ImageState imageState) {
        // Plan kodawari share the same image map but use the prefix "p_", so 3 looks up "p_3".
        return getImage(kodawariImageMaster, "p_" + planKodawari, imageState, KODAWARI_IMAGE_PATH);
    }

    public String getSiteImage(String site, ImageState imageState) {
        return getImage(siteImageMaster, site, imageState, SITE_IMAGE_PATH);
    }

    /**
     * Returns null for a category with no image; otherwise the selection image folder is put in
     * front of the name.
     */
    public String getSelectionCategoryImage(String selectionCategory) {
        String image = selectionCategoryImageMaster.get(selectionCategory);
        return (image == null) ? null : (SELECTION_IMAGE_PATH + image);
    }
}
