/*
 * Maps the stored user row for Room and also carries the per-circle fields of a member. The nine
 * stored columns match the INSERT and cursor mapping in UserDao_Impl. status and currentPlace are
 * marked @Ignore, so Room neither writes nor reads them. A user loaded from the table therefore
 * has status 0 and currentPlace null.
 */
package com.dornezo.familylocator.data.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * The signed-in user (the `user` table) and a circle member in the backend's answers, where
 * status (1: shares the location in that circle) and currentPlace are filled as well.
 */
@Entity(tableName = "user")
public class UserEntity extends BaseModel {

    /**
     * The key that the DAO's REPLACE strategy matches on. Inserting a user whose uid is already
     * stored overwrites that row instead of adding a second one.
     */
    @PrimaryKey
    @NonNull
    private String uid;
    private String name;
    private String photoUrl;
    private String phoneNumber;
    private String email;
    private String token;
    private String provider;
    private String fcmToken;
    /**
     * Kept as an int. It is bound with bindLong and read back with getInt.
     */
    private int isRegister;

    /**
     * Has a getter but no setter, so it stays 0 on any object built by hand or by the DAO.
     */
    @Ignore
    private int status;
    @Ignore
    private PlaceEntity currentPlace;

    @Override
    public String getIdentifier() {
        return uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public int getIsRegister() {
        return isRegister;
    }

    public void setIsRegister(int isRegister) {
        this.isRegister = isRegister;
    }

    public int getStatus() {
        return status;
    }

    public PlaceEntity getCurrentPlace() {
        return currentPlace;
    }

    public void setCurrentPlace(PlaceEntity currentPlace) {
        this.currentPlace = currentPlace;
    }
}
