/*
 * Holds one place: name, address, coordinates as doubles, update time and photo URL. Its
 * identifier for BaseModel is the owner's uId, not an id of the place.
 */
package com.dornezo.familylocator.data.entity;

/**
 * A place of a user (uId); updateTime is in milliseconds.
 */
public class PlaceEntity extends BaseModel {

    private String uId;
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private long updateTime;
    private String photoUrl;

    /**
     * Two places of the same user return the same identifier.
     */
    @Override
    public String getIdentifier() {
        return uId;
    }

    /**
     * The name follows the field uId. There is no getter, so the id is read back only through
     * getIdentifier.
     */
    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
