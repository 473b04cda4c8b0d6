package renlato.overshare.model;

import android.graphics.Bitmap;

/**
 * One entry of the "live_notification" preference: the user who went live, when (the epoch
 * milliseconds NotificationService stores, as text) and, once loaded, that user's picture.
 */
public class Notification {

    private String id, name, time, profile;
    private Bitmap bitmap;

    public Notification() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
