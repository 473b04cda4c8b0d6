/*
 * Lets the signed-in user see and top up a token count kept at users/<uid>/token. setUpUI lists
 * one row per PACKS entry and attaches a value listener that keeps the tokens field and the label
 * in step with the database. A row tap calls buy with that pack's size. On a paid answer, the new
 * total is computed from the last balance seen and written back; onDestroy detaches the listener.
 */
package renlato.overshare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import renlato.overshare.util.FirebaseUtil;
import renlato.overshare.view.Label;
import store.BillingClient;

/**
 * Shows the token balance and the token packs. A pack is bought through the store's billing; only
 * a paid answer adds its tokens to users/<uid>/token.
 */
public class TokensActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "TokensActivity";
    /**
     * Row position i maps to PACKS[i], and the store item id is "tokens_" plus the size: position
     * 1 buys "tokens_500".
     */
    private static final int[] PACKS = {100, 500, 1000, 5000};
    private ImageView iv_back;
    private Label tv_tokens;
    private ListView list_packs;
    private FirebaseUser user;
    private Query tokenQuery;
    private ValueEventListener tokenValueEventListener;
    /**
     * Last balance seen by the listener. It is 0 until the first answer, and also when no token
     * field exists.
     */
    private int tokens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tokens);
        setUpUI();
    }

    private void setUpUI() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_tokens = (Label) findViewById(R.id.tv_tokens);
        list_packs = (ListView) findViewById(R.id.list_packs);
        iv_back.setOnClickListener(this);
        user = FirebaseAuth.getInstance().getCurrentUser();

        ArrayList<String> packs = new ArrayList<>();
        for (int pack : PACKS) {
            packs.add(getString(R.string.tokens_pack, pack));
        }
        list_packs.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, packs));
        list_packs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                buy(PACKS[position]);
            }
        });

        tokenQuery = FirebaseDatabase.getInstance().getReference("users/" + user.getUid() + "/token");
        tokenValueEventListener = tokenQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node reads as 0. Otherwise the stored long is narrowed to int, so 1200
                // stays 1200.
                tokens = dataSnapshot.exists() ? (int) (long) dataSnapshot.getValue(Long.class) : 0;
                tv_tokens.setText(getString(R.string.tokens_balance, tokens));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: " + databaseError);
            }
        });
    }

    private void buy(final int pack) {
        BillingClient.purchase(this, "tokens_" + pack, new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseResult(String sku, boolean paid) {
                if (paid) {
                    Map<String, Object> map = new HashMap<>();
                    // The new total is the last balance seen plus the pack: 1200 plus a 500 pack
                    // writes 1700. The value listener then reports it and updates the label.
                    map.put("token", tokens + pack);
                    FirebaseUtil.updateChildren(user.getUid(), map);
                } else {
                    // An unpaid answer leaves the database unchanged and only logs and shows a
                    // toast.
                    Log.e(TAG, "onPurchaseResult: not paid " + sku);
                    Toast.makeText(TokensActivity.this, getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops onDataChange from writing to the label after the screen is gone.
        tokenQuery.removeEventListener(tokenValueEventListener);
        super.onDestroy();
    }
}
