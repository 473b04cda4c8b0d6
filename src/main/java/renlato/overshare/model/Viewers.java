package renlato.overshare.model;

import android.graphics.Bitmap;

/**
 * A viewer of a broadcast. Only uid is known at first; name, bio and profile_url are filled from
 * "users/<uid>", and profile_bitmap keeps the picture once loaded.
 */
public class Viewers {

    private String uid, name, bio, profile_url;
    private Bitmap profile_bitmap;

    public Viewers() {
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

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getProfile_url() {
        return profile_url;
    }

    public void setProfile_url(String profile_url) {
        this.profile_url = profile_url;
    }

    public Bitmap getProfile_bitmap() {
        return profile_bitmap;
    }

    public void setProfile_bitmap(Bitmap profile_bitmap) {
        this.profile_bitmap = profile_bitmap;
    }
}
