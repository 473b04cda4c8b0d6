/*
 * Shows one picture per Viewers item in rows built from R.layout.image. An item with a null name
 * is filled once from users/<uid> in Firebase Realtime Database. Only the bio, name and profile
 * URL are copied, and then the list is redrawn. On a later draw the picture is downloaded into the
 * row's view, and the resulting bitmap is kept on the item so that following draws reuse it
 * instead of fetching again.
 */
package renlato.overshare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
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
import renlato.overshare.model.Viewers;

public class ViewersProfileAdapter extends ArrayAdapter<Viewers> {
    Context context;
    LayoutInflater layoutInflater;
    /**
     * The tag is the full class name, so log lines carry the package as well.
     */
    private static final String TAG = ViewersProfileAdapter.class.getName();

    public ViewersProfileAdapter(Context context, @NonNull int resource,
                                 @NonNull ArrayList<Viewers> objects) {
        super(context, resource, objects);
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflate only when no recycled row is given; the image view is cached in a Holder stored
        // as the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.image, parent, false);

            Holder h = new Holder();
            h.iv_profile = (HtmlImage) convertView.findViewById(R.id.iv_profile);
            convertView.setTag(h);
        }
        Holder h = (Holder) convertView.getTag();

        final Viewers details = getItem(position);
        // A null name marks an unloaded item. It shows the default image until the fetch updates
        // the item and redraws the list.
        if (details.getName() == null) {
            h.iv_profile.setImageResource(R.drawable.profile_default);
            // Details not loaded yet: fetch the user record and refresh the list
            Query q = FirebaseDatabase.getInstance().getReference("users/" + details.getUid());
            // Read once: later changes to the record are not copied in.
            q.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Users s = dataSnapshot.getValue(Users.class);
                    // No record for this uid: the item stays unloaded.
                    if (s == null) return;
                    // Only these three fields are filled from the Users record; anything else on
                    // the Viewers item keeps its value.
                    details.setBio(s.getBio());
                    details.setName(s.getName());
                    details.setProfile_url(s.getProfile_url());
                    // Once the name is non-null, the redraw sends this item to the picture branch
                    // below.
                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Only logged; the name stays null, so each later draw of this row reads
                    // again.
                    Log.e(TAG, "onCancelled: ");
                }
            });
        } else {
            // This is the first draw with a URL and nothing cached, so the picture is downloaded
            // straight into the row's view.
            if (details.getProfile_bitmap() == null && !details.getProfile_url().equals("")) {
                h.iv_profile.setSrcUrl(details.getProfile_url(), new HtmlImage.LoadImageListener() {
                    @Override
                    public void post(Bitmap bitmap, String url) {
                        // The bitmap is only stored on the item, with no redraw; later draws of
                        // this item use it through the next branch.
                        details.setProfile_bitmap(bitmap);
                    }
                });
            } else {
                // A cached bitmap is shown directly, with no new download.
                if (details.getProfile_bitmap() != null && !details.getProfile_url().equals("")) {
                    h.iv_profile.setImageBitmap(details.getProfile_bitmap());
                } else {
                    // When the URL is empty, the default picture is shown even if a bitmap was
                    // cached.
                    h.iv_profile.setImageResource(R.drawable.profile_default);
                }
            }
        }
        return convertView;
    }

    class Holder {
        HtmlImage iv_profile;
    }
}
