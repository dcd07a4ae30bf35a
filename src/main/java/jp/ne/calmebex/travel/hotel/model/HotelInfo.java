/*
 * Immutable view of one hotel record from a JSON response. The constructor copies each scalar with
 * JSONUtil.get, turns string arrays into lists with JSONUtil.toList, and reads the image URL from
 * the "medium" key of the nested image_urls object. Getters return the stored values as they are,
 * without copying or conversion. A key missing from the JSON leaves its field or list null rather
 * than empty, so callers must check for null. A value of the wrong JSON type makes construction
 * fail with ClassCastException.
 */
package jp.ne.calmebex.travel.hotel.model;

import java.util.List;

import org.json.JSONObject;

public class HotelInfo {

    /**
     * String fields hold the raw JSON text and are null whenever their key is absent.
     */
    private final String no;
    private final String name;
    private final String nameKana;
    private final String address;
    /**
     * Typed as Number because org.json may hand back Integer, Long or Double depending on the
     * value, so callers should use intValue or doubleValue.
     */
    private final Number priceMin;
    private final Number priceMax;
    /**
     * Coordinates are stored as the parsed Number, with no range check on the latitude or
     * longitude.
     */
    private final Number latitude;
    private final Number longitude;
    private final String access;
    private final String detail;
    private final String parking;
    private final String rooms;
    private final String capacity;
    private final String checkIn;
    private final String checkOut;
    private final String age;
    /**
     * List fields are unmodifiable views, or null when the key is missing; elements are cast
     * without a check, so a non-string element fails only when it is read as a String.
     */
    private final List<String> roomInfos;
    private final List<String> equipments;
    private final String busing;
    private final List<String> services;
    private final List<String> leisures;
    private final List<String> barrierFreeServices;
    private final List<String> creditCards;
    private final String imageURL;
    private final String rating;

    public HotelInfo(final JSONObject jsonObject) {
        this.no = JSONUtil.get(jsonObject, "hotel_no");
        this.name = JSONUtil.get(jsonObject, "name");
        this.nameKana = JSONUtil.get(jsonObject, "name_kana");
        this.address = JSONUtil.get(jsonObject, "address");
        // A price sent as a quoted string, rather than a number, fails here with
        // ClassCastException.
        this.priceMin = JSONUtil.get(jsonObject, "min_price");
        this.priceMax = JSONUtil.get(jsonObject, "max_price");
        this.latitude = JSONUtil.get(jsonObject, "lat");
        this.longitude = JSONUtil.get(jsonObject, "lng");
        this.access = JSONUtil.get(jsonObject, "access");
        this.detail = JSONUtil.get(jsonObject, "detail");
        this.parking = JSONUtil.get(jsonObject, "parking");
        this.rooms = JSONUtil.get(jsonObject, "rooms");
        this.capacity = JSONUtil.get(jsonObject, "capacity");
        this.checkIn = JSONUtil.get(jsonObject, "check_in");
        this.checkOut = JSONUtil.get(jsonObject, "check_out");
        this.age = JSONUtil.get(jsonObject, "age");
        // The two-argument toList is used because these arrays hold plain values, not objects that
        // need a constructor.
        this.roomInfos = JSONUtil.toList(jsonObject, "room_infos");
        this.equipments = JSONUtil.toList(jsonObject, "equipments");
        this.busing = JSONUtil.get(jsonObject, "busing");
        this.services = JSONUtil.toList(jsonObject, "services");
        this.leisures = JSONUtil.toList(jsonObject, "leisures");
        this.barrierFreeServices = JSONUtil.toList(jsonObject, "barrier_free_services");
        this.creditCards = JSONUtil.toList(jsonObject, "credit_cards");
        // Yields null when image_urls is missing or has no medium entry; if image_urls is not an
        // object, the cast inside JSONUtil.get throws.
        this.imageURL = JSONUtil.get(jsonObject, "image_urls", "medium");
        this.rating = JSONUtil.get(jsonObject, "rating");
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        // Unlike the evaluation classes, the entries here are separated by commas.
        buf.append(super.toString()).append("{");
        buf.append("no=").append(this.no);
        buf.append(",name=").append(this.name);
        buf.append(",nameKana=").append(this.nameKana);
        buf.append(",address=").append(this.address);
        buf.append(",priceMin=").append(this.priceMin);
        buf.append(",priceMax=").append(this.priceMax);
        buf.append(",latitude=").append(this.latitude);
        buf.append(",longitude=").append(this.longitude);
        buf.append(",access=").append(this.access);
        buf.append(",detail=").append(this.detail);
        buf.append(",parking=").append(this.parking);
        buf.append(",rooms=").append(this.rooms);
        buf.append(",capacity=").append(this.capacity);
        buf.append(",checkIn=").append(this.checkIn);
        buf.append(",checkOut=").append(this.checkOut);
        buf.append(",age=").append(this.age);
        buf.append(",roomInfos=").append(this.roomInfos);
        buf.append(",equipments=").append(this.equipments);
        buf.append(",busing=").append(this.busing);
        buf.append(",services=").append(this.services);
        buf.append(",leisures=").append(this.leisures);
        buf.append(",barrierFreeServices=").append(this.barrierFreeServices);
        buf.append(",creditCards=").append(this.creditCards);
        buf.append(",imageURL=").append(this.imageURL);
        buf.append(",rating=").append(this.rating);
        buf.append("}");
        return buf.toString();
    }

    public String getNo() {
        return this.no;
    }

    public String getName() {
        return this.name;
    }

    public String getNameKana() {
        return this.nameKana;
    }

    public String getAddress() {
        return this.address;
    }

    public Number getPriceMin() {
        return this.priceMin;
    }

    public Number getPriceMax() {
        return this.priceMax;
    }

    public Number getLatitude() {
        return this.latitude;
    }

    public Number getLongitude() {
        return this.longitude;
    }

    public String getAccess() {
        return this.access;
    }

    public String getDetail() {
        return this.detail;
    }

    public String getParking() {
        return this.parking;
    }

    public String getRooms() {
        return this.rooms;
    }

    public String getCapacity() {
        return this.capacity;
    }

    public String getCheckIn() {
        return this.checkIn;
    }

    public String getCheckOut() {
        return this.checkOut;
    }

    public String getAge() {
        return this.age;
    }

    /**
     * Returns the shared unmodifiable list, so a caller cannot alter the record through it; the
     * result may be null.
     */
    public List<String> getRoomInfos() {
        return this.roomInfos;
    }

    public List<String> getEquipments() {
        return this.equipments;
    }

    public String getBusing() {
        return this.busing;
    }

    public List<String> getServices() {
        return this.services;
    }

    public List<String> getLeisures() {
        return this.leisures;
    }

    public List<String> getBarrierFreeServices() {
        return this.barrierFreeServices;
    }

    public List<String> getCreditCards() {
        return this.creditCards;
    }

    /**
     * This is the medium-size URL that Favorite copies into hotelUrl.
     */
    public String getImageURL() {
        return this.imageURL;
    }

    public String getRating() {
        return this.rating;
    }
}
