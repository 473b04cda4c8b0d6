/*
 * Looks up users whose stored name equals the typed text, lists them, and opens a profile dialog
 * when one is tapped. The click handler in onCreate checks the input before it calls searchUser.
 * searchUser clears the shared userList, runs a one-shot query, and refills the list in the
 * callback before notifying the adapter. showProfile fills a dialog from the tapped Users object,
 * and its follow button writes the relation under two database paths.
 */
package renlato.overshare;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.om.html.htmlimage.HtmlImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import renlato.overshare.adapter.SearchUsersAdapter;
import renlato.overshare.model.Users;
import renlato.overshare.view.Label;

public class SearchUsersActivity extends AppCompatActivity {

    private static final String TAG = "SearchUsersActivity";
    private ImageView iv_back, iv_search;
    private EditText et_userName;
    private FirebaseDatabase database;
    private FirebaseUser fUser;
    private ListView list;
    /**
     * The adapter holds this same list object, so searches change it in place and then call
     * notifyDataSetChanged instead of replacing it.
     */
    private ArrayList<Users>userList;
    private SearchUsersAdapter adapter;
    private ProgressDialog pd;
    private LinearLayout layout_empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_users);
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        database=FirebaseDatabase.getInstance();
        iv_back=(ImageView)findViewById(R.id.iv_back);
        iv_search=(ImageView)findViewById(R.id.iv_search);
        et_userName=(EditText)findViewById(R.id.et_userName);
        list=(ListView)findViewById(R.id.search_list);
        layout_empty=(LinearLayout)findViewById(R.id.layout_empty);
        // Cannot be dismissed by the user, so it stays up until one of the two query callbacks
        // calls dismiss.
        pd=new ProgressDialog(this);
        pd.setMessage("Searching user..");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        userList=new ArrayList<>();
        adapter=new SearchUsersAdapter(this,R.layout.friends_list_layout,userList);
        list.setAdapter(adapter);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed before the checks: "  abc " becomes "abc", length 3, which
                // gets the length toast, while "abcd" goes on to searchUser.
                String name=et_userName.getText().toString().trim();
                Log.e(TAG, "onClick: name="+name.length());
               if(name.isEmpty()){
                    Toast.makeText(SearchUsersActivity.this, "Enter user name", Toast.LENGTH_SHORT).show();
                }
                else if(name.length()<4){
                    Toast.makeText(SearchUsersActivity.this, "Name must be 4 charater long", Toast.LENGTH_SHORT).show();
                }else {
                    searchUser(name);
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item comes from the adapter's backing list, so the Users object includes the
                // uid set in searchUser.
                Users user= (Users) parent.getItemAtPosition(position);
                Log.e(TAG, "onItemClick: "+user.getUid());
                showProfile(user);

            }
        });

    }

    private void searchUser(String name) {
        pd.show();
        // Cleared before the query runs, so results from an earlier search never mix with the new
        // ones.
        userList.clear();
        // equalTo matches only children whose name value is exactly the given string; there is no
        // prefix or partial matching.
        Query q = FirebaseDatabase.getInstance().getReference("users").orderByChild("name").equalTo(name);
        // A single-value listener fires once and then detaches, so later changes in the database
        // do not update the list.
        q.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e(TAG, "onDataChange: "+dataSnapshot);
                pd.dismiss();
                // If nothing matches, the loop is skipped and the list stays empty, which shows
                // the empty placeholder below.
                if (dataSnapshot.exists()) {
                    // each child key is the uid of a matching user
                    for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        String uid=postSnapshot.getKey();
                        Log.e(TAG, "onDataChange: uid="+uid );
                        // The match holds the whole record, so the row and showProfile have every
                        // field at once.
                        Users user=postSnapshot.getValue(Users.class);
                        // The record's key supplies the uid, and showProfile's follow writes
                        // depend on it.
                        user.setUid(uid);
                        userList.add(user);
                    }
                }
                // Shows the empty layout only when this search found nothing.
                if (userList.size()>0) {
                    layout_empty.setVisibility(View.GONE);
                }else {
                    layout_empty.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // On failure the list stays cleared and the placeholder keeps whatever visibility
                // the last search gave it.
                pd.dismiss();
                adapter.notifyDataSetChanged();
            }
        });
    }


    private void showProfile(final Users user) {
        final Dialog dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.show_profile_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        ImageView iv_cancel=(ImageView)dialog.findViewById(R.id.iv_cancel);
        HtmlImage iv_user_pic=(HtmlImage)dialog.findViewById(R.id.iv_user_pic);
        // A null or empty URL skips loading, and the image view keeps its layout default.
        if(user.getProfile_url()!=null && !user.getProfile_url().equals("")) {
            iv_user_pic.setSrcUrl(user.getProfile_url());
        }
        Label tv_user_name=(Label)dialog.findViewById(R.id.tv_user_name);
        // String concatenation turns a null gender into the text "null", giving "name( null )".
        tv_user_name.setText(user.getName()+"( "+user.getGender()+" )");
        Label tv_token=(Label)dialog.findViewById(R.id.tv_token);
        // The empty-string prefix turns the token into text, so a null token shows as "null".
        tv_token.setText(""+user.getToken());
        Label tv_bio=(Label)dialog.findViewById(R.id.tv_bio);
        tv_bio.setText(user.getBio());
        Label tv_block=(Label)dialog.findViewById(R.id.tv_block);
        Label tv_follow=(Label)dialog.findViewById(R.id.tv_follow);
        // This dialog only offers follow; the block action is hidden.
        tv_block.setVisibility(View.GONE);
        iv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each follow writes two edges, following/<current uid>/<target uid> and
                // followers/<target uid>/<current uid>, each key mapped to its own value.
                // updateChildren merges, so following again rewrites the same keys and adds no
                // duplicates.
                Map<String, Object> map1 = new HashMap<String, Object>();
                map1.put(user.getUid(), user.getUid());
                database.getReference("following/" + fUser.getUid()).updateChildren(map1);

                Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put(fUser.getUid(), fUser.getUid());
                database.getReference("followers/" + user.getUid()).updateChildren(map2);
                // The writes are not awaited, so this toast appears whether or not they succeed.
                Toast.makeText(SearchUsersActivity.this, "Followed", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        dialog.show();
        // Applied after show, it sizes the dialog window to full width and to the height of its
        // content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }


}
