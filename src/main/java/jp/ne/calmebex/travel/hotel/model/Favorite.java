/*
 * Mutable holder for a saved hotel. It can be created empty and filled through setters, or copied
 * from a HotelInfo. The image Drawable is never copied from HotelInfo; it is filled only through
 * setHotelImage and is left out of toString.
 */
package jp.ne.calmebex.travel.hotel.model;

import android.graphics.drawable.Drawable;

public class Favorite {

    // ホテルNO
    private String hotelNo = null;
    // ホテル名
    private String hotelName = null;
    // ホテル住所
    private String hotelAddress = null;
    // 画像URLMEDIUM
    private String hotelUrl = null;
    // ホテル画像
    private Drawable hotelImage = null;

    /**
     * Every field stays null until a setter is called.
     */
    public Favorite() {
    }

    /**
     * Copies number, name, address and the medium image URL; the image itself stays null, and a
     * null hotel throws NullPointerException.
     */
    public Favorite(final HotelInfo hotel) {
        this.hotelNo = hotel.getNo();
        this.hotelName = hotel.getName();
        this.hotelAddress = hotel.getAddress();
        this.hotelUrl = hotel.getImageURL();
    }

    /**
     * hotelImage is deliberately absent, so only the four text fields appear.
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append("{");
        buf.append("hotelNo=").append(this.hotelNo);
        buf.append(",hotelName=").append(this.hotelName);
        buf.append(",hotelAddress=").append(this.hotelAddress);
        buf.append(",hotelUrl=").append(this.hotelUrl);
        buf.append("}");
        return buf.toString();
    }

    public String getHotelNo() {
        return this.hotelNo;
    }

    public void setHotelNo(final String hotelNo) {
        this.hotelNo = hotelNo;
    }

    public String getHotelName() {
        return this.hotelName;
    }

    public void setHotelName(final String hotelName) {
        this.hotelName = hotelName;
    }

    public String getHotelAddress() {
        return this.hotelAddress;
    }

    public void setHotelAddress(final String hotelAddress) {
        this.hotelAddress = hotelAddress;
    }

    public String getHotelUrl() {
        return this.hotelUrl;
    }

    public void setHotelUrl(final String hotelUrl) {
        this.hotelUrl = hotelUrl;
    }

    public Drawable getHotelImage() {
        return this.hotelImage;
    }

    public void setHotelImage(final Drawable hotelImage) {
        this.hotelImage = hotelImage;
    }
}
