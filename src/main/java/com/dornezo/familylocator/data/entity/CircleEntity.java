package com.dornezo.familylocator.data.entity;

import java.util.List;

/**
 * A circle as the backend answers it: status is the signed-in user's sharing flag in it (1: on),
 * createPlace where it was created.
 */
public class CircleEntity extends BaseModel {

    private String id;
    private String name;
    private int status;
    private List<UserEntity> users;
    private PlaceEntity createPlace;

    @Override
    public String getIdentifier() {
        return id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<UserEntity> getUsers() {
        return users;
    }

    public void setUsers(List<UserEntity> users) {
        this.users = users;
    }

    public PlaceEntity getCreatePlace() {
        return createPlace;
    }
}
