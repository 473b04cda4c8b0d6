/*
 * Lists users with name, counters, profile and cover pictures, loading each user's record on first
 * display and then tracking their block list. An item whose name is null is unloaded: getView
 * reads users/<uid> once, copies the record into the same Users object, attaches a child listener
 * on block_users/<uid> that adds and removes keys in the user's block list, and redraws. Counters
 * over 999 are shown in thousands. Pictures not yet loaded are fetched by the adapter's own
 * HtmlImage, whose callback redraws the list.
 */
package renlato.overshare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;
import java.util.Locale;

import renlato.overshare.R;
import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class GlobalAdapter extends ArrayAdapter<Users> {
    private static final String TAG = "LiveAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * View-less HtmlImage shared by all rows, used only to fetch profile pictures; each completed
     * fetch redraws the list.
     */
    private HtmlImage iv_back_profile;

    public GlobalAdapter(Context context, int resource, ArrayList<Users> objects) {
        super(context, resource, objects);
        this.mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iv_back_profile = new HtmlImage(mContext);

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only a fresh row is inflated and has its eight child views looked up; recycled rows
        // reuse the tagged Holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_layout, parent, false);
            Holder h = new Holder();
            h.tv_user_name = (Label) convertView.findViewById(R.id.tv_user_name);
            h.tv_view = (Label) convertView.findViewById(R.id.tv_view);
            h.tv_share = (Label) convertView.findViewById(R.id.tv_share);
            h.tv_likes = (Label) convertView.findViewById(R.id.tv_likes);
            h.tv_dislike = (Label) convertView.findViewById(R.id.tv_dislike);
            h.tv_comments = (Label) convertView.findViewById(R.id.tv_comments);
            h.iv_user_pic = (HtmlImage) convertView.findViewById(R.id.iv_user_pic);
            h.iv_back_pic = (HtmlImage) convertView.findViewById(R.id.iv_back_pic);
            convertView.setTag(h);
        }
        final Holder h = (Holder) convertView.getTag();

        final Users u = getItem(position);
        // details not loaded yet: fetch the user record, track its block list and refresh the list
        if (u.getName() == null) {
            // The record path comes from the uid, the only field an unloaded item needs.
            Query q = FirebaseDatabase.getInstance().getReference("users/" + u.getUid());
            // Read once. Each getView before the answer starts another read, and the first
            // answer loads the item.
            q.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Users s = dataSnapshot.getValue(Users.class);
                    // A missing record leaves the item unloaded. An item an earlier read loaded is
                    // left as it is, so its block list is tracked once.
                    if (s == null || u.getName() != null) return;

                    u.setToken(s.getToken());
                    u.setRubies(s.getRubies());
                    u.setO_points(s.getO_points());
                    u.setDob(s.getDob());

                    u.setGender(s.getGender());

                    u.setLive_status(s.isLive_status());
                    u.setLive_url(s.getLive_url());

                    u.setName(s.getName());
                    u.setProfile_url(s.getProfile_url());
                    u.setCover_profile_url(s.getCover_profile_url());
                    u.setViewers(s.getViewers());

                    u.setLikes(s.getLikes());
                    u.setDisLikes(s.getDisLikes());

                    u.setShare(s.getShare());
                    u.setComments(s.getComments());
                    u.setComment_off(s.isComment_off());
                    // The list is taken from the item itself, so added and removed keys change the
                    // user's own block list, and setBlockUser is handed that same list each time.
                    final ArrayList<String> blockUsersArrayList = u.getBlockUser();
                    // When attached, a child listener reports each existing key under
                    // block_users/<uid> through onChildAdded, and then each later addition or
                    // removal. The block list therefore follows the database for as long as the
                    // listener stays attached.
                    FirebaseDatabase.getInstance().getReference("block_users").child(u.getUid()).addChildEventListener(new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            // Each child key is one blocked user's id; the child's value is not
                            // read.
                            if (dataSnapshot.exists()) {
                                String blockUserId = dataSnapshot.getKey();
                                Log.e(TAG, "onChildAdded: blockUserId" + blockUserId);
                                blockUsersArrayList.add(blockUserId);
                                u.setBlockUser(blockUsersArrayList);
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                            // Changed and moved children only log; only additions and removals
                            // alter the block list.
                            Log.e(TAG, "onChildChanged: " + dataSnapshot);
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            Log.e(TAG, "onChildRemoved: " + dataSnapshot);
                            // remove(Object) takes out the first entry equal to the removed key
                            // and does nothing if no entry matches.
                            blockUsersArrayList.remove(dataSnapshot.getKey());
                            u.setBlockUser(blockUsersArrayList);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                            Log.e(TAG, "onChildMoved: " + dataSnapshot);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e(TAG, "onCancelled: " + databaseError);
                        }
                    });
                    // This redraw shows the copied fields right away; changes to the block list
                    // trigger their own redraws.
                    notifyDataSetChanged();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read only logs; the item stays unloaded and a later getView
                    // reads it again.
                    Log.e(TAG, "onCancelled: ");
                }
            });
        } else {
            h.tv_user_name.setText(u.getName());
            // Counts above 999 print in thousands with three decimals, so 12345 gives "12.345 k"
            // and 1001 gives "1.001 k". Exactly 1000 gives "1 k", and 999 or less prints as the
            // plain number.
            h.tv_view.setText(u.getViewers() > 999 ? u.getViewers() > 1000 ? u.getViewers() / 1000 + "." + String.format(Locale.US, "%03d", u.getViewers() % 1000) + " k" : u.getViewers() / 1000 + " k" : u.getViewers() + "");
            // Shares, likes, dislikes and comments below use the same formula as viewers.
            h.tv_share.setText(u.getShare() > 999 ? u.getShare() > 1000 ? u.getShare() / 1000 + "." + String.format(Locale.US, "%03d", u.getShare() % 1000) + " k" : u.getShare() / 1000 + " k" : u.getShare() + "");
            h.tv_likes.setText(u.getLikes() > 999 ? u.getLikes() > 1000 ? u.getLikes() / 1000 + "." + String.format(Locale.US, "%03d", u.getLikes() % 1000) + " k" : u.getLikes() / 1000 + " k" : u.getLikes() + "");
            h.tv_dislike.setText(u.getDisLikes() > 999 ? u.getDisLikes() > 1000 ? u.getDisLikes() / 1000 + "." + String.format(Locale.US, "%03d", u.getDisLikes() % 1000) + " k" : u.getDisLikes() / 1000 + " k" : u.getDisLikes() + "");
            h.tv_comments.setText(u.getComments() > 999 ? u.getComments() > 1000 ? u.getComments() / 1000 + "." + String.format(Locale.US, "%03d", u.getComments() % 1000) + " k" : u.getComments() / 1000 + " k" : u.getComments() + "");
            // Both pictures are set only when isLoaded reports the profile URL.
            if (h.iv_user_pic.isLoaded(u.getProfile_url())) {
                h.iv_user_pic.setSrcUrl(u.getProfile_url());
                // equals is called on the cover URL itself, so a loaded item's cover URL must be
                // non-null; an empty string means no cover, and the profile picture is used in its
                // place.
                if (!u.getCover_profile_url().equals("")) {
                    h.iv_back_pic.setSrcUrl(u.getCover_profile_url());
                } else {
                    h.iv_back_pic.setSrcUrl(u.getProfile_url());
                }

            } else {
                // Only URLs longer than 20 characters are fetched. The row shows the user icon
                // while the shared HtmlImage loads the picture, and its callback redraws the list
                // for a new isLoaded check.
                if (u.getProfile_url() != null && u.getProfile_url().length() > 20) {
                    iv_back_profile.setSrcUrl(u.getProfile_url(), new HtmlImage.LoadImageListener() {
                        @Override
                        public void post(Bitmap bitmap, String src) {
                            notifyDataSetChanged();
                        }
                    });
                    h.iv_user_pic.setImageResource(R.drawable.user_icon);
                }
            }
        }
        return convertView;
    }

    private class Holder {
        Label tv_user_name, tv_view, tv_share, tv_likes, tv_dislike, tv_comments;
        HtmlImage iv_user_pic, iv_back_pic;
    }
}
