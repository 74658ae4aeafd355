/*
 * A plain holder for an album's id, owner id and title, all strings filled through setters;
 * nothing is checked, so any field stays null until it is set.
 */
package ru.syvitro.playerforvk.model;

/**
 * One of the user's VK audio albums.
 */
public class PlayList {

    private String id;
    private String ownerID;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
