/*
 * Binds Users entries to rows of list_item_layout, and fills in from the database any entry whose
 * name is still null. getView either starts a one-time read of users/<uid> or binds the row. The
 * read's answer copies the record into the same entry object, keeps the entry's block list in step
 * with block_users/<uid>, and calls notifyDataSetChanged. Once the name is set, getView writes the
 * name, five formatted counts and the pictures. Callbacks change list entries in place, so the
 * constructor's list is the state they share with getView. One adapter-wide HtmlImage fetches
 * pictures that are not yet loaded and redraws the list as each arrives.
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

public class LiveAdapter extends ArrayAdapter<Users> {
    private static final String TAG ="LiveAdapter" ;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * One loader shared by every row and attached to no row's view. It only fetches profile
     * pictures for rows that show the placeholder, and its callback redraws the whole list.
     */
    private HtmlImage iv_back_profile;
    /**
     * The inflater and the shared loader come from the given context. ArrayAdapter keeps the given
     * list, so entries filled in by database callbacks are the same objects that getView later
     * reads.
     */
    public LiveAdapter(Context context, int resource, ArrayList<Users> objects) {
        super(context, resource, objects);
        mContext= context;
        inflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iv_back_profile = new HtmlImage(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only fresh rows are inflated and have their views looked up. A recycled row reuses the
        // Holder kept in its tag, so the cast below relies on every row having come through this
        // branch.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.list_item_layout,parent,false);
            Holder h=new Holder();
            h.tv_user_name =convertView.findViewById(R.id.tv_user_name);
            h.tv_view =convertView.findViewById(R.id.tv_view);
            h.tv_share =convertView.findViewById(R.id.tv_share);
            h.tv_likes =convertView.findViewById(R.id.tv_likes);
            h.tv_dislike =convertView.findViewById(R.id.tv_dislike);
            h.tv_comments =convertView.findViewById(R.id.tv_comments);
            h.iv_user_pic =convertView.findViewById(R.id.iv_user_pic);
            h.iv_back_pic =convertView.findViewById(R.id.iv_back_pic);
            convertView.setTag(h);
        }
        final Holder h= (Holder) convertView.getTag();
        final Users u = getItem(position);
        Log.e(TAG, "getView: "+u.getUid() );
        // A null name marks an entry not yet read. This pass sets none of the row's views, so a
        // recycled row keeps what it showed before. The read's notifyDataSetChanged later binds
        // the entry through the else branch.
        if(u.getName()==null){
            Log.e(TAG, "getView: u.getName()="+u.getName());
            Query q = FirebaseDatabase.getInstance().getReference("users/"+u.getUid());
            // Read once. Each getView before the answer starts another read, and the first
            // answer loads the entry.
            q.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Users s=dataSnapshot.getValue(Users.class);
                    // A missing record leaves the entry unloaded. An entry an earlier read loaded is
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
                    // The entry's own block list is changed in place by the listener below. None
                    // of the copied fields touch it.
                    final ArrayList<String> blockUsersArrayList = u.getBlockUser();

                    // Firebase reports every child already under block_users/<uid> through
                    // onChildAdded, then keeps reporting later additions and removals. Each child
                    // key is taken as a blocked user id.
                    FirebaseDatabase.getInstance().getReference("block_users").child(u.getUid()).addChildEventListener(new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            if(dataSnapshot.exists())
                            {
                                String blockUserId = dataSnapshot.getKey();
                                Log.e(TAG, "onChildAdded: blockUserId"+blockUserId );
                                blockUsersArrayList.add(blockUserId);
                                // Sets back the same list object, then redraws so the change is
                                // shown.
                                u.setBlockUser(blockUsersArrayList);
                                notifyDataSetChanged();

                            }

                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                            Log.e(TAG, "onChildChanged: "+dataSnapshot);
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {
                            Log.e(TAG, "onChildRemoved: "+dataSnapshot);
                            // ArrayList.remove drops the first matching id. An id that was never
                            // added leaves the list unchanged.
                            blockUsersArrayList.remove(dataSnapshot.getKey());
                            u.setBlockUser(blockUsersArrayList);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                            Log.e(TAG, "onChildMoved: "+dataSnapshot );
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.e(TAG, "onCancelled: "+databaseError );
                        }
                    });

                    // Runs as soon as the listener is attached, without waiting for any block ids,
                    // so the now-named entry is bound through the else branch.
                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled: ");
                }
            });
        }
        else{
            h.tv_user_name.setText(u.getName());
            // counts above 999 are shown in thousands with a " k" suffix
            h.tv_view.setText(""+(u.getViewers()>999?u.getViewers()>1000?((u.getViewers() / 1000) + "." + String.format(Locale.US, "%03d", u.getViewers() % 1000) + " k"):((u.getViewers() / 1000) + " k"):(u.getViewers())));
            h.tv_share.setText(""+(u.getShare()>999?u.getShare()>1000?((u.getShare() / 1000) + "." + String.format(Locale.US, "%03d", u.getShare() % 1000) + " k"):((u.getShare() / 1000) + " k"):(u.getShare())));
            h.tv_likes.setText(""+(u.getLikes()>999?u.getLikes()>1000?((u.getLikes() / 1000) + "." + String.format(Locale.US, "%03d", u.getLikes() % 1000) + " k"):((u.getLikes() / 1000) + " k"):(u.getLikes())));
            h.tv_dislike.setText(""+(u.getDisLikes()>999?u.getDisLikes()>1000?((u.getDisLikes() / 1000) + "." + String.format(Locale.US, "%03d", u.getDisLikes() % 1000) + " k"):((u.getDisLikes() / 1000) + " k"):(u.getDisLikes())));
            h.tv_comments.setText(""+(u.getComments()>999?u.getComments()>1000?((u.getComments() / 1000) + "." + String.format(Locale.US, "%03d", u.getComments() % 1000) + " k"):((u.getComments() / 1000) + " k"):(u.getComments())));
            // When the row's picture view reports this profile URL as loaded, both pictures are
            // set from URLs. The back picture uses the cover URL, or the profile URL when the
            // cover is an empty string.
            if(h.iv_user_pic.isLoaded(u.getProfile_url())){
                h.iv_user_pic.setSrcUrl(u.getProfile_url());
                if(!u.getCover_profile_url().equals(""))
                    h.iv_back_pic.setSrcUrl(u.getCover_profile_url());
                else
                    h.iv_back_pic.setSrcUrl(u.getProfile_url());
            }
            else if(u.getProfile_url()!=null&&u.getProfile_url().length()>20){
                // Otherwise a profile URL over 20 characters is fetched by the shared loader while
                // the row shows the placeholder icon, and the callback redraws the list so the row
                // is bound again. A null or shorter URL changes neither picture.
                iv_back_profile.setSrcUrl(u.getProfile_url(), new HtmlImage.LoadImageListener() {
                    @Override
                    public void post(Bitmap bitmap, String url) {
                        notifyDataSetChanged();
                    }
                });
                h.iv_user_pic.setImageResource(R.drawable.user_icon);
            }
        }
        return convertView;
    }
    /**
     * Views looked up once per inflated row and kept in its tag.
     */
    private class Holder{
        Label tv_user_name,tv_view,tv_share,tv_likes,tv_dislike,tv_comments;
        HtmlImage iv_user_pic,iv_back_pic;
    }
}
