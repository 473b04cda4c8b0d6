package renlato.overshare.util;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

/**
 * Shortcuts for the user records under "users".
 */
public class FirebaseUtil {

    /**
     * Merges map into "users/<uid>": the given keys are written, the others kept.
     */
    public static void updateChildren(String uid, Map<String, Object> map) {
        FirebaseDatabase.getInstance().getReference("users").child(uid).updateChildren(map);
    }
}
