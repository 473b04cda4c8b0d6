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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import renlato.overshare.R;
import renlato.overshare.model.Notification;
import renlato.overshare.view.Label;

/**
 * Lists notifications with the sender's name, time and picture. A picture missing on the item is
 * looked up by the sender's id.
 */
public class NotificationAdapter extends ArrayAdapter<Notification> {

    private static final String TAG = "FollowFriendsAdapter";
    private LayoutInflater inflater;
    private Context mContext;

    private SimpleDateFormat dateFormate;

    public NotificationAdapter(Context context, int resource, ArrayList<Notification> objects) {
        super(context, resource, objects);
        mContext= context;

        inflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Gives for example "05/Mar 02:30 PM": a 12-hour clock with its AM/PM marker.
        dateFormate = new SimpleDateFormat("dd/MMM hh:mm a");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = inflater.inflate(R.layout.notification_list_item,parent,false);
            Holder h=new Holder();
            h.iv_notifi_user_profile =convertView.findViewById(R.id.iv_notifi_user_profile);
            h.tv_notifi_user_name =convertView.findViewById(R.id.tv_notifi_user_name);
            h.tv_time =convertView.findViewById(R.id.tv_time);
            convertView.setTag(h);
        }

        final Holder h= (Holder) convertView.getTag();
        final Notification noti = getItem(position);

        h.tv_notifi_user_name.setText(noti.getName());

        // getTime() is read as milliseconds since the epoch.
        h.tv_time.setText(dateFormate.format(new Date(Long.parseLong(noti.getTime()))));

        // The row's picture belongs to this notification, so a late answer for another is dropped.
        h.iv_notifi_user_profile.setTag(noti);
        if(noti.getProfile()==null){
            // The default picture, not a recycled row's (nor its late download), until this
            // sender's one is loaded.
            h.iv_notifi_user_profile.setSrcUrl(null);
            h.iv_notifi_user_profile.setImageResource(R.drawable.user_icon);

            Query q = FirebaseDatabase.getInstance().getReference("users/"+noti.getId()+"/profile_url");

            // Read once, since the listener is removed after the first value.
            q.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    final String s=dataSnapshot.getValue(String.class);

                    // No picture stored, or the row now shows another notification: nothing to load.
                    if(s!=null && !s.equals("") && h.iv_notifi_user_profile.getTag()==noti)
                    {
                        h.iv_notifi_user_profile.setSrcUrl(s, new HtmlImage.LoadImageListener() {
                            @Override
                            public void post(Bitmap bitmap, String url) {
                                // The URL and bitmap are stored only after the download ends,
                                // then the list is redrawn. Until then each bind of this row
                                // queries the database again.
                                noti.setProfile(s);
                                noti.setBitmap(bitmap);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled: ");
                }
            });
        }
        else
            h.iv_notifi_user_profile.setSrcUrl(noti.getProfile());

        return convertView;
    }
    private class Holder{
        Label tv_notifi_user_name,tv_time;
        HtmlImage iv_notifi_user_profile;
    }
}
