/*
 * A mutable track record that can be copied field by field or flattened into a Parcel, so it can
 * be put into intents and bundles. Two ints and eight strings make up its whole state. The copy
 * constructor, the Parcel constructor and writeToParcel all touch the same ten fields, so a new
 * field must be added to all three.
 */
package ru.syvitro.playerforvk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track. Network tracks carry VK's id, owner_id and url with an empty uri; downloaded tracks
 * carry the file path in uri, an empty url and no id. _id is the item's number in its list and
 * section the tab it came from.
 */
public class MusicItem implements Parcelable {

    private int _id;
    private String id;
    private String owner_id;
    private String artist;
    private String title;
    private String duration;
    private String url;
    private String uri;
    private String image;
    private int section;

    /**
     * Leaves every string null and both ints 0.
     */
    public MusicItem() {
    }

    public MusicItem(int _id) {
        this._id = _id;
    }

    /**
     * Copies all ten fields; strings are immutable, so changing the copy never changes the source.
     */
    public MusicItem(MusicItem item) {
        _id = item._id;
        id = item.id;
        owner_id = item.owner_id;
        artist = item.artist;
        title = item.title;
        duration = item.duration;
        url = item.url;
        uri = item.uri;
        image = item.image;
        section = item.section;
    }

    /**
     * Reads in the same order writeToParcel writes. Swapping two reads of the same type would
     * silently exchange their values, and a type mismatch would misread every later field.
     */
    protected MusicItem(Parcel in) {
        _id = in.readInt();
        id = in.readString();
        owner_id = in.readString();
        artist = in.readString();
        title = in.readString();
        duration = in.readString();
        url = in.readString();
        uri = in.readString();
        image = in.readString();
        section = in.readInt();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild single items and arrays of them from a
     * Parcel.
     */
    public static final Creator<MusicItem> CREATOR = new Creator<MusicItem>() {
        @Override
        public MusicItem createFromParcel(Parcel in) {
            return new MusicItem(in);
        }

        @Override
        public MusicItem[] newArray(int size) {
            return new MusicItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout that the Parcel constructor mirrors.
        dest.writeInt(_id);
        dest.writeString(id);
        dest.writeString(owner_id);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(duration);
        dest.writeString(url);
        dest.writeString(uri);
        dest.writeString(image);
        dest.writeInt(section);
    }

    @Override
    public int describeContents() {
        // 0 means the flattened item holds no file descriptors.
        return 0;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getImage() {
        return image;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
