/*
 * Holds one user's profile, live-stream and account-flag data as a plain serializable bean whose
 * fields are public and also reachable through get/set/is pairs. The services in this document
 * fill it in two ways: by mapping a database snapshot with getValue(Users.class), or by calling
 * setters on a fresh instance. ChatNotificationService then passes it to another component as a
 * Serializable Intent extra. copy overwrites this instance from another one, field by field, but
 * the list of blocked users ends up shared rather than duplicated. No method checks or derives a
 * value; each accessor reads or writes exactly one field.
 */
package renlato.overshare.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Users implements Serializable {

    /**
     * String fields stay null unless a snapshot or a setter supplies them, so readers such as the
     * notification titles built from name can receive null.
     */
    public String uid, profile_url, name, cover_profile_url, liveStatus_city, liveStatus_country, live_url,
            bio, dob, gender;
    /**
     * These ints default to 0 when a record lacks them, and nothing in this class bounds them;
     * token and panic_token are stored exactly as given.
     */
    public int cameraId, token, panic_token, viewers;
    public boolean live_status;
    /**
     * select is private, so unlike the public fields around it, it is reachable only through
     * isSelect and setSelect; copy carries it over.
     */
    private boolean select;
    public int rubies, level, o_points, comments;
    public int following, followers;
    /**
     * Starts as an empty list, so a freshly built instance returns a list rather than null from
     * getBlockUser. setBlockUser and copy can later replace it with null or with another object's
     * list.
     */
    public ArrayList<String> blockUser = new ArrayList<>();

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getDisLikes() {
        return disLikes;
    }

    public void setDisLikes(int disLikes) {
        this.disLikes = disLikes;
    }

    /**
     * likes, disLikes and share are public and default to 0; the accessors above read these fields
     * even though they are declared after them.
     */
    public int likes, disLikes, share;

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    /**
     * These three flags are private and exposed only through the is/set pairs below.
     * OFriendsRemoveService reads un_friend_purchase to decide whether a removed friend triggers a
     * notification.
     */
    private boolean comment_off, comment_off_purchase, un_friend_purchase;
    /**
     * Kept as a long, but each of the three notifiers in this document casts it to int for the
     * Android notification id. The cast keeps only the low 32 bits, so 4294967297 becomes 1.
     */
    public long notification_id;

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public String getProfile_url() {
        return profile_url;
    }

    public void setProfile_url(String profile_url) {
        this.profile_url = profile_url;
    }

    public String getCover_profile_url() {
        return cover_profile_url;
    }

    public void setCover_profile_url(String cover_profile_url) {
        this.cover_profile_url = cover_profile_url;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public int getPanic_token() {
        return panic_token;
    }

    public void setPanic_token(int panic_token) {
        this.panic_token = panic_token;
    }

    public int getRubies() {
        return rubies;
    }

    public void setRubies(int rubies) {
        this.rubies = rubies;
    }

    public int getO_points() {
        return o_points;
    }

    public void setO_points(int o_points) {
        this.o_points = o_points;
    }

    public int getViewers() {
        return viewers;
    }

    public void setViewers(int viewers) {
        this.viewers = viewers;
    }

    public boolean isLive_status() {
        return live_status;
    }

    public void setLive_status(boolean live_status) {
        this.live_status = live_status;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getLiveStatus_city() {
        return liveStatus_city;
    }

    public void setLiveStatus_city(String liveStatus_city) {
        this.liveStatus_city = liveStatus_city;
    }

    public String getLiveStatus_country() {
        return liveStatus_country;
    }

    public void setLiveStatus_country(String liveStatus_country) {
        this.liveStatus_country = liveStatus_country;
    }

    public String getLive_url() {
        return live_url;
    }

    public void setLive_url(String live_url) {
        this.live_url = live_url;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isComment_off() {
        return comment_off;
    }

    public void setComment_off(boolean comment_off) {
        this.comment_off = comment_off;
    }

    public boolean isComment_off_purchase() {
        return comment_off_purchase;
    }

    public void setComment_off_purchase(boolean comment_off_purchase) {
        this.comment_off_purchase = comment_off_purchase;
    }

    public boolean isUn_friend_purchase() {
        return un_friend_purchase;
    }

    public void setUn_friend_purchase(boolean un_friend_purchase) {
        this.un_friend_purchase = un_friend_purchase;
    }

    public long getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(long notification_id) {
        this.notification_id = notification_id;
    }

    /**
     * Overwrites all thirty fields of this object with the values from data, going through the
     * getters and setters. A null data throws NullPointerException on the first getter call.
     */
    public void copy(Users data) {
        setUid(data.getUid());
        setToken(data.getToken());
        setPanic_token(data.getPanic_token());
        setRubies(data.getRubies());
        setO_points(data.getO_points());
        setDob(data.getDob());
        setGender(data.getGender());
        setLive_status(data.isLive_status());
        setName(data.getName());
        setBio(data.getBio());
        setProfile_url(data.getProfile_url());
        setCover_profile_url(data.getCover_profile_url());
        setViewers(data.getViewers());
        setSelect(data.isSelect());
        setLiveStatus_city(data.getLiveStatus_city());
        setLiveStatus_country(data.getLiveStatus_country());
        setLive_url(data.getLive_url());
        setLikes(data.getLikes());
        setDisLikes(data.getDisLikes());
        setShare(data.getShare());
        setComments(data.getComments());
        setFollowing(data.getFollowing());
        setFollowers(data.getFollowers());
        setCameraId(data.getCameraId());
        // Only the list reference is copied, so afterwards both objects hold the same ArrayList,
        // and a uid added through one shows up in the other.
        setBlockUser(data.getBlockUser());
        setLevel(data.getLevel());
        setComment_off(data.isComment_off());
        setComment_off_purchase(data.isComment_off_purchase());
        setUn_friend_purchase(data.isUn_friend_purchase());
        setNotification_id(data.getNotification_id());
    }

    public ArrayList<String> getBlockUser() {
        return blockUser;
    }

    /**
     * Stores the given list itself, not a copy; passing null makes getBlockUser return null.
     */
    public void setBlockUser(ArrayList<String> blockUser) {
        this.blockUser = blockUser;
    }
}
