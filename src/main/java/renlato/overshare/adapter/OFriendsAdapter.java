/*
 * Lists Users entries as friends_list_layout rows that show a name, a level and a profile picture.
 * For an entry whose name is null, getView starts a one-time read of users/<uid>, copies the
 * answer into that entry, and calls notifyDataSetChanged. The next bind shows the data. An
 * adapter-wide HtmlImage downloads pictures that are not loaded yet and redraws the list when each
 * arrives, so rows show the placeholder until then.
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

public class OFriendsAdapter extends ArrayAdapter<Users> {

    private static final String TAG = "OFriendsAdapter";
    private LayoutInflater inflater;
    private Context mContext;

    /**
     * Shared by all rows and bound to none. It only downloads profile pictures and triggers a
     * redraw when one is ready.
     */
    private HtmlImage iv_back_profile;

    public OFriendsAdapter(Context context, int resource, ArrayList<Users> objects) {
        super(context, resource, objects);
        mContext= context;

        inflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iv_back_profile = new HtmlImage(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up only for a newly inflated row. Recycled rows reuse the Holder in
        // their tag.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.friends_list_layout,parent,false);
            Holder h=new Holder();
            h.tv_user_name =convertView.findViewById(R.id.tv_user_name);
            h.tv_Level =convertView.findViewById(R.id.tv_Level);
            h.iv_user_pic =convertView.findViewById(R.id.iv_friends_pic);
            convertView.setTag(h);
        }
        final Holder h= (Holder) convertView.getTag();
        final Users u = getItem(position);
        Log.e(TAG, "getView: "+u.getUid() );
        // An entry without a name is only requested on this pass, and the row's views stay as they
        // were until the redraw that follows the answer.
        if(u.getName()==null){
            Log.e(TAG, "getView: u.getName()="+u.getName());
            Query q = FirebaseDatabase.getInstance().getReference("users/"+u.getUid());
            // A one-time read, dropped after its answer. Only the fields set here are copied, and
            // the entry's other fields keep their values.
            q.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Users s=dataSnapshot.getValue(Users.class);
                    // A missing record leaves the entry unloaded.
                    if(s==null) return;
                    u.setToken(s.getToken());
                    u.setDob(s.getDob());
                    u.setGender(s.getGender());
                    u.setLive_status(s.isLive_status());
                    u.setLive_url(s.getLive_url());
                    u.setName(s.getName());
                    u.setProfile_url(s.getProfile_url());
                    // The level is copied here and is what the row's level label shows.
                    u.setLevel(s.getLevel());
                    u.setViewers(s.getViewers());
                    u.setLikes(s.getLikes());
                    u.setDisLikes(s.getDisLikes());
                    u.setShare(s.getShare());
                    u.setComments(s.getComments());
                    // Redraws so the now-named entry goes through the else branch.
                    notifyDataSetChanged();
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled: ");
                }
            });
        }else{
        h.tv_user_name.setText(u.getName());
        // Made visible on every bind, whatever state the inflated or recycled row had.
        h.tv_Level.setVisibility(View.VISIBLE);
        h.tv_Level.setText("Lvel: "+u.getLevel());
        // If the picture view reports this URL as loaded, it is set straight from the URL with no
        // placeholder.
        if(h.iv_user_pic.isLoaded(u.getProfile_url()))
            h.iv_user_pic.setSrcUrl(u.getProfile_url());
        else if(u.getProfile_url()!=null&&u.getProfile_url().length()>20){
            // Only URLs longer than 20 characters are downloaded. Null or shorter ones show the
            // placeholder.
            iv_back_profile.setSrcUrl(u.getProfile_url(), new HtmlImage.LoadImageListener() {
                @Override
                public void post(Bitmap bitmap, String url) {
                    notifyDataSetChanged();
                }
            });
            // The placeholder shows until the shared loader's callback redraws the list and the
            // row is bound again.
            h.iv_user_pic.setImageResource(R.drawable.user_icon);
        }
        else
            h.iv_user_pic.setImageResource(R.drawable.user_icon);
    }
        return convertView;
    }
    /**
     * Looked-up views of one row, kept in the row's tag.
     */
    private class Holder{
        Label tv_user_name,tv_Level;
        HtmlImage iv_user_pic;
    }
}
