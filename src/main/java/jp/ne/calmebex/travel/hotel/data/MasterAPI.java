/*
 * Loads the fixed choice lists used by search screens (person, room and night counts, budgets,
 * room types, meal conditions and kodawari lists) from one bundled JSON asset when the object is
 * built. Each list is read from its own key. Whatever is missing, whether the whole asset or a
 * single key, ends up as an empty unmodifiable list through wrap, so no getter returns null. The
 * grouped kodawari are read as an array of arrays, giving one inner list per group.
 */
package jp.ne.calmebex.travel.hotel.data;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.model.GroupedKodawariInfo;
import jp.ne.calmebex.travel.hotel.model.JSONUtil;
import jp.ne.calmebex.travel.hotel.model.KodawariInfo;
import jp.ne.calmebex.travel.hotel.model.MealConditionInfo;
import jp.ne.calmebex.travel.hotel.model.RoomTypeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class MasterAPI {
    private static final String ASSETS_BASE_PATH = "MasterAPI.bundle/";

    private static final String MASTER_API = "master.json";

    private final List<Number> numbersOfPersons;
    private final List<Number> numbersOfRooms;
    private final List<Number> budgets;
    private final List<Number> numbersOfNights;
    private final List<RoomTypeInfo> roomTypes;
    private final List<MealConditionInfo> mealCond;
    private final List<KodawariInfo> hotelKodawari;
    private final List<KodawariInfo> planKodawari;
    private final List<List<GroupedKodawariInfo>> kodawari;

    /**
     * Returns the list as it is, or a new empty unmodifiable list in place of null.
     */
    private static <T> List<T> wrap(List<T> list) {
        return (list == null) ? Collections.unmodifiableList(new ArrayList<T>()) : list;
    }

    public MasterAPI() {
        ResourceManager rm = ResourceManager.getInstance();

        // The locals start as null so that anything left unset when the asset or a key is missing
        // falls through to wrap at the end.
        List<Number> numbersOfPersons = null;
        List<Number> numbersOfRooms = null;
        List<Number> budgets = null;
        List<Number> numbersOfNights = null;
        List<RoomTypeInfo> roomTypes = null;
        List<MealConditionInfo> mealCond = null;
        List<KodawariInfo> hotelKodawari = null;
        List<KodawariInfo> planKodawari = null;
        List<List<GroupedKodawariInfo>> kodawari = null;

        JSONObject jsonObject = rm.readJSONObjectFromAssets(ASSETS_BASE_PATH + MASTER_API);
        if (jsonObject != null) {
            // The plain number arrays use the JSONUtil overload that takes no element constructor.
            numbersOfPersons = JSONUtil.toList(jsonObject, "numbers_of_persons");
            numbersOfRooms = JSONUtil.toList(jsonObject, "numbers_of_rooms");
            budgets = JSONUtil.toList(jsonObject, "budgets");
            numbersOfNights = JSONUtil.toList(jsonObject, "numbers_of_nights");
            roomTypes = JSONUtil.toList(jsonObject, "room_types", JSONUtil.getConstructor(RoomTypeInfo.class));
            mealCond = JSONUtil.toList(jsonObject, "meal_cond", JSONUtil.getConstructor(MealConditionInfo.class));

            // One constructor lookup serves both hotel and plan kodawari, because both lists hold
            // KodawariInfo.
            Constructor<KodawariInfo> kodawariConstructor = JSONUtil.getConstructor(KodawariInfo.class);
            hotelKodawari = JSONUtil.toList(jsonObject, "hotel_kodawari", kodawariConstructor);
            planKodawari = JSONUtil.toList(jsonObject, "plan_kodawari", kodawariConstructor);

            Constructor<GroupedKodawariInfo> groupedKodawariConstructor = JSONUtil.getConstructor(GroupedKodawariInfo.class);

            // The cast assumes the "kodawari" value is an array. A null passes the cast and skips
            // the block, while any other type would throw ClassCastException.
            JSONArray kodawariJsonArray = (JSONArray)JSONUtil.get(jsonObject, "kodawari");
            if (kodawariJsonArray != null) {
                int len = kodawariJsonArray.length();
                // Builds one inner list for each index of the outer array, so the groups keep
                // their JSON order. Only the outer list is made unmodifiable here.
                kodawari = new ArrayList<List<GroupedKodawariInfo>>(len);
                for (int i = 0; i < len; i++) {
                    kodawari.add(JSONUtil.toList(kodawariJsonArray, i, groupedKodawariConstructor));
                }
                kodawari = Collections.unmodifiableList(kodawari);
            }
        }

        // Each final field is assigned exactly once, after parsing, with any null replaced by an
        // empty list.
        this.numbersOfPersons = wrap(numbersOfPersons);
        this.numbersOfRooms = wrap(numbersOfRooms);
        this.budgets = wrap(budgets);
        this.numbersOfNights = wrap(numbersOfNights);
        this.roomTypes = wrap(roomTypes);
        this.mealCond = wrap(mealCond);
        this.hotelKodawari = wrap(hotelKodawari);
        this.planKodawari = wrap(planKodawari);
        this.kodawari = wrap(kodawari);
    }

    public List<Number> getNumbersOfPersons() {
        return numbersOfPersons;
    }

    public List<Number> getNumbersOfRooms() {
        return numbersOfRooms;
    }

    public List<Number> getBudgets() {
        return budgets;
    }

    public List<Number> getNumbersOfNights() {
        return numbersOfNights;
    }

    public List<RoomTypeInfo> getRoomTypes() {
        return roomTypes;
    }

    public List<MealConditionInfo> getMealCond() {
        return mealCond;
    }

    public List<KodawariInfo> getHotelKodawari() {
        return hotelKodawari;
    }

    public List<KodawariInfo> getPlanKodawari() {
        return planKodawari;
    }

    public List<List<GroupedKodawariInfo>> getKodawari() {
        return kodawari;
    }

}
