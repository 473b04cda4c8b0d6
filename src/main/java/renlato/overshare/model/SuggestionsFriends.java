/*
 * Holds one suggested user for a selectable list: the uid, the display fields, the token count as
 * a long, and a flag for whether the user is chosen.
 */
package renlato.overshare.model;

/**
 * A user offered on the suggestions screen, with whether the user is chosen to be followed.
 */
public class SuggestionsFriends {

    private String uId, name, bio, profile;
    private long token;
    /**
     * False for a new instance, so no user starts out chosen; setSelected changes it for each row.
     */
    private boolean selected;

    public SuggestionsFriends() {
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public long getToken() {
        return token;
    }

    public void setToken(long token) {
        this.token = token;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
