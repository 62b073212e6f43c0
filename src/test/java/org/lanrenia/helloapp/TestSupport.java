package org.lanrenia.helloapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Helpers the tests share: a fresh database, auth and storage for each test, users and data. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Drops the stand-ins' singletons, so each test starts with no data, accounts or listeners. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class, FirebaseStorage.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs what was posted to the main thread: database events, task results, clicks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes an account, signs it in and writes its Users node as the registration flow does. */
    public static String signUp(String name) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(name.toLowerCase() + "@example.org", "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ref("Users/" + uid).setValue(map("uid", uid, "email", name.toLowerCase() + "@example.org",
                "name", name, "time", "Dec 1, 2026", "country", "Kenya", "city", "Nairobi",
                "thumbnail", "file:///nonexistent/" + name + ".jpg", "profile_photo", "file:///nonexistent/" + name + ".jpg",
                "online", "true", "verify", "false"));
        idle();
        return uid;
    }

    /** Signs an existing account in (the password signUp gives). */
    public static void signIn(String name) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(name.toLowerCase() + "@example.org", "secret1");
        idle();
    }

    /** How many database listeners are registered now. */
    public static int listeners() throws Exception {
        Field registrations = FirebaseDatabase.class.getDeclaredField("mRegistrations");
        registrations.setAccessible(true);
        return ((List<?>) registrations.get(FirebaseDatabase.getInstance())).size();
    }

    public static String me() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The value at path now, after running what was posted. */
    public static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return result[0];
    }

    /** Whether view or one of its descendants is a TextView showing text on screen. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes a post under Street/Post as MainPostActivity does, and fans it out to FriendsPost. */
    public static String post(String uid, Object... fields) {
        DatabaseReference post = ref("Street/Post").push();
        Map<String, Object> values = map(fields);
        values.put("uid", uid);
        values.put("date", "Dec 1, 26,   9:00 AM");
        values.put("time", System.currentTimeMillis());
        post.setValue(values);
        ref("FriendsPost/" + uid + "/" + post.getKey() + "/post_key").setValue(post.getKey());
        idle();
        return post.getKey();
    }
}
