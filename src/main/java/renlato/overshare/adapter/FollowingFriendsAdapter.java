/*
 * Lists followed users with name, level and profile picture, loading each user's record the first
 * time it is shown. An item with a null name is unloaded: getView starts a one-time read of
 * users/<uid>, copies the fields, including level, into the same Users object and calls
 * notifyDataSetChanged, after which the row is drawn from the copied fields. Pictures load through
 * the adapter's own HtmlImage, whose callback triggers another redraw that re-checks isLoaded.
 */
package renlato.overshare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;

import renlato.overshare.R;
import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class FollowingFriendsAdapter extends ArrayAdapter<Users> {
    private static final String TAG = "FollowingFriendsAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * View-less HtmlImage shared by all rows, used only to fetch pictures; each completed fetch
     * redraws the whole list.
     */
    private HtmlImage iv_back_profile;

    public FollowingFriendsAdapter(Context context, int resource, ArrayList<Users> objects) {
        super(context, resource, objects);
        this.mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iv_back_profile = new HtmlImage(mContext);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.friends_list_layout, parent, false);
            Holder h = new Holder();
            h.tv_user_name = (Label) convertView.findViewById(R.id.tv_user_name);
            h.tv_Level = (Label) convertView.findViewById(R.id.tv_Level);
            h.iv_user_pic = (HtmlImage) convertView.findViewById(R.id.iv_friends_pic);
            convertView.setTag(h);
        }
        final Holder h = (Holder) convertView.getTag();

        final Users u = getItem(position);
        // details not loaded yet: fetch the user record and refresh the list
        if (u.getName() == null) {
            // The uid is the only field an unloaded item needs, because it forms the path of the
            // record.
            Query q = FirebaseDatabase.getInstance().getReference("users/" + u.getUid());
            // A one-time read: it is dropped after its answer, so no listener outlives the list.
            q.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Users s = dataSnapshot.getValue(Users.class);
                    // A missing record leaves the name null, so the item is read again on its next
                    // getView.
                    if (s != null) {
                        u.setToken(s.getToken());

                        u.setDob(s.getDob());
                        u.setBio(s.getBio());

                        u.setGender(s.getGender());

                        u.setLive_status(s.isLive_status());
                        u.setLive_url(s.getLive_url());

                        u.setName(s.getName());
                        u.setProfile_url(s.getProfile_url());

                        u.setLevel(s.getLevel());
                        u.setViewers(s.getViewers());

                        u.setLikes(s.getLikes());
                        u.setDisLikes(s.getDisLikes());

                        u.setShare(s.getShare());
                        u.setComments(s.getComments());

                        // Only a successful copy triggers a redraw; after it, getName is non-null
                        // unless the stored record itself has no name.
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read only logs, and the item stays unloaded.
                    Log.e(TAG, "onCancelled: ");
                }
            });
        } else {
            h.tv_user_name.setText(u.getName());
            h.tv_Level.setVisibility(View.VISIBLE);
            // The level is shown as "Lvl: " followed by the value of getLevel, so level 7 reads
            // "Lvl: 7".
            h.tv_Level.setText("Lvl: " + u.getLevel());
            // A URL that isLoaded reports goes straight onto the row's view; any other URL leaves
            // the row on the user icon.
            if (h.iv_user_pic.isLoaded(u.getProfile_url())) {
                h.iv_user_pic.setSrcUrl(u.getProfile_url());
            } else {
                // Null URLs and URLs of 20 characters or fewer are not loaded; the row shows the
                // placeholder.
                if (u.getProfile_url() != null && u.getProfile_url().length() > 20) {
                    // The fetch goes to the shared HtmlImage rather than the row's view, and its
                    // callback only redraws the list, so a picture reaches a row only through the
                    // isLoaded check on a later bind.
                    iv_back_profile.setSrcUrl(u.getProfile_url(), new HtmlImage.LoadImageListener() {
                        @Override
                        public void post(Bitmap bitmap, String src) {
                            notifyDataSetChanged();
                        }
                    });
                    h.iv_user_pic.setImageResource(R.drawable.user_icon);
                } else {
                    h.iv_user_pic.setImageResource(R.drawable.user_icon);
                }
            }


        }
        return convertView;
    }

    private class Holder {
        Label tv_user_name, tv_Level;
        HtmlImage iv_user_pic;
    }
}
