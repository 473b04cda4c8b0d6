/*
 * Shows users in a grid with name, picture and live badge, filling in each user the first time it
 * is displayed. An item whose name is null counts as unloaded: getView reads its record once from
 * users/<uid>, copies the fields into the same Users object and calls notifyDataSetChanged, so the
 * next getView draws it through the loaded branch. Profile pictures take a second path: a URL that
 * isLoaded does not report is handed to the adapter's own HtmlImage, whose callback redraws the
 * grid so getView checks isLoaded again.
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

public class CoHostOFriendsAdapter extends ArrayAdapter<Users> {
    private static final String TAG = "OFriendsAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * View-less HtmlImage shared by all rows, used only to fetch profile pictures; each completed
     * fetch redraws the grid.
     */
    private HtmlImage iv_back_profile;

    public CoHostOFriendsAdapter(Context context, int resource, ArrayList<Users> objects) {
        super(context, resource, objects);
        this.mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iv_back_profile = new HtmlImage(mContext);

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // Views are inflated only when the grid has none to recycle; the Holder in the tag caches
        // the three child views.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_ofriends_list_layout, parent, false);
            Holder h = new Holder();
            h.tv_user_name = (Label) convertView.findViewById(R.id.tv_user_name);
            h.iv_user_pic = (HtmlImage) convertView.findViewById(R.id.iv_friends_pic);
            h.tv_Live = (Label) convertView.findViewById(R.id.tv_Live);
            convertView.setTag(h);
        }
        final Holder h = (Holder) convertView.getTag();

        final Users u = getItem(position);
        // details not loaded yet: fetch the user record and refresh the list
        if (u.getName() == null) {
            // A recycled row shows nothing of its previous user while this record loads.
            h.tv_user_name.setText(null);
            h.iv_user_pic.setImageResource(R.drawable.user_icon);
            h.tv_Live.setVisibility(View.GONE);
            Query q = FirebaseDatabase.getInstance().getReference("users/" + u.getUid());
            // Read once: the record is copied into this same item and the grid is redrawn.
            q.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Users s = dataSnapshot.getValue(Users.class);
                    // No record for this uid: the item stays unloaded.
                    if (s == null) return;

                    u.setToken(s.getToken());
                    u.setBio(s.getBio());
                    u.setDob(s.getDob());

                    u.setGender(s.getGender());

                    u.setLive_status(s.isLive_status());
                    u.setLive_url(s.getLive_url());

                    u.setName(s.getName());
                    u.setProfile_url(s.getProfile_url());
                    u.setViewers(s.getViewers());

                    u.setLikes(s.getLikes());
                    u.setDisLikes(s.getDisLikes());

                    u.setShare(s.getShare());
                    u.setComments(s.getComments());

                    // Redrawing runs getView again, and with the name now set the row takes the
                    // display branch. If the stored record has no name, getName stays null and the
                    // next getView reads the record again.
                    notifyDataSetChanged();

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read only logs; the row keeps its placeholder and the item stays
                    // unloaded, so a later getView reads it again.
                    Log.e(TAG, "onCancelled: ");
                }
            });
        } else {
            h.tv_user_name.setText(u.getName());
            // When isLoaded reports this URL, the picture is set straight on the row's own view.
            if (h.iv_user_pic.isLoaded(u.getProfile_url())) {
                h.iv_user_pic.setSrcUrl(u.getProfile_url());
            } else {
                // Null URLs and URLs of 20 characters or fewer are not loaded, and the default
                // icon stays.
                if (u.getProfile_url() != null && u.getProfile_url().length() > 20) {
                    iv_back_profile.setSrcUrl(u.getProfile_url(), new HtmlImage.LoadImageListener() {
                        @Override
                        public void post(Bitmap bitmap, String src) {
                            notifyDataSetChanged();
                        }
                    });
                }
                // The row shows the default icon until a redraw after the load runs the isLoaded
                // check again.
                h.iv_user_pic.setImageResource(R.drawable.user_icon);
            }
            // The live badge is set from live_status on every bind, since a recycled row may still
            // carry the previous user's badge.
            if (u.isLive_status())
                h.tv_Live.setVisibility(View.VISIBLE);
            else
                h.tv_Live.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class Holder {
        Label tv_user_name, tv_Live;
        HtmlImage iv_user_pic;
    }
}
