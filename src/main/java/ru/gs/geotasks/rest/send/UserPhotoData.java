/*
 * Identifies a user photo by id, name and uuid; the constructor takes uuid before name.
 */
package ru.gs.geotasks.rest.send;

public class UserPhotoData{
    public Long id;
    public String name;
    public String uuid;

    public UserPhotoData() {
    }

    public UserPhotoData(Long id, String uuid, String name) {
        this.id = id;
        this.name = name;
        this.uuid = uuid;
    }
}
