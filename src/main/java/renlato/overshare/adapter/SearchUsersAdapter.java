/*
 * Shows a list of Users in rows built from friends_list_layout, each with a name, a level and a
 * picture. An item whose name is still null is filled by a one-time read of users/<uid> from
 * Firebase Realtime Database. The answer is copied into that same Users object, and
 * notifyDataSetChanged makes getView run again and take the filled branch. Pictures not yet shown
 * are fetched through the one adapter-wide HtmlImage, whose callback also redraws the list, while
 * the row shows the user_icon placeholder.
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

public class SearchUsersAdapter extends ArrayAdapter<Users> {
    private static final String TAG = "LiveAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * One HtmlImage for the whole adapter, built from the context and never added to a row; it is
     * used only to fetch pictures whose arrival triggers a redraw.
     */
    private HtmlImage iv_back_profile;

    public SearchUsersAdapter(Context context, int resource, ArrayList<Users> objects) {
        super(context, resource, objects);
        mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iv_back_profile = new HtmlImage(mContext);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflate only when the ListView hands in no recycled row; the Holder kept in the tag
        // spares later calls the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.friends_list_layout, parent, false);
            Holder h = new Holder();
            h.tv_user_name = (Label) convertView.findViewById(R.id.tv_user_name);
            h.tv_Level = (Label) convertView.findViewById(R.id.tv_Level);
            h.iv_user_pic = (HtmlImage) convertView.findViewById(R.id.iv_friends_pic);
            convertView.setTag(h);
        }

        // Every inflated row gets its Holder before this point, so the cast holds for fresh and
        // recycled rows alike.
        Holder h = (Holder) convertView.getTag();

        final Users u = getItem(position);
        // No view of the row is set in this branch. Each getView call made while the name is still
        // null starts another read.
        if (u.getName() == null) {
            // Details not loaded yet: fetch the user record and refresh the list
            Query q = FirebaseDatabase.getInstance().getReference("users/" + u.getUid());
            // A one-time read: it is dropped after its answer, so no listener outlives the list.
            q.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Users s = dataSnapshot.getValue(Users.class);
                    // A missing record leaves the item unloaded.
                    if (s == null) return;
                    // Fields are copied into u rather than replacing the list element, so the item
                    // keeps its place and identity in the list; the uid is not copied and keeps
                    // the key it was read by.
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
                    // If the record's name is itself null, the item still counts as unloaded and
                    // the next getView reads it again.
                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Only logged: the item keeps its null name, so the row is fetched again the
                    // next time it is drawn.
                    Log.e(TAG, "onCancelled: ");
                }
            });
        } else {
            h.tv_user_name.setText(u.getName());
            h.tv_Level.setVisibility(View.VISIBLE);
            // A level of 3, for example, shows as "Lvl: 3".
            h.tv_Level.setText("Lvl: "+u.getLevel());
            // If the row's own image view reports this URL as loaded, the URL is set on it
            // directly.
            if (h.iv_user_pic.isLoaded(u.getProfile_url())) {
                h.iv_user_pic.setSrcUrl(u.getProfile_url());
            } else if (u.getProfile_url() != null && u.getProfile_url().length() > 20) {
                // The fetch runs on the shared instance, not on the row's view. Its callback
                // redraws the whole list so the check above is made again for every visible row.
                iv_back_profile.setSrcUrl(u.getProfile_url(), new HtmlImage.LoadImageListener() {
                    @Override
                    public void post(Bitmap bitmap, String url) {
                        notifyDataSetChanged();
                    }
                });
                // The placeholder is shown until a later redraw reaches the first branch.
                h.iv_user_pic.setImageResource(R.drawable.user_icon);
            } else {
                h.iv_user_pic.setImageResource(R.drawable.user_icon);
            }
        }
        return convertView;
    }

    private class Holder {
        Label tv_user_name,tv_Level;
        HtmlImage iv_user_pic;
    }
}
