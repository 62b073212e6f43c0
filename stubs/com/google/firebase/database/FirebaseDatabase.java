// Stand-in for the Firebase Realtime Database client: one in-memory tree per process, with events
// posted to the main Looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    // Nodes are never changed once built: a write copies the maps along its path, so snapshots
    // can share them.
    private Object mRoot;
    final List<Query.Registration> mRegistrations = new ArrayList<>();
    private long mPushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(String path) {
        return nodeAt(mRoot, path);
    }

    synchronized Task<Void> write(Map<String, Object> values, final DatabaseReference.CompletionListener listener,
                                  final DatabaseReference ref) {
        Object oldRoot = mRoot;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String[] parts = e.getKey().isEmpty() ? new String[0] : e.getKey().split("/");
            mRoot = setAt(mRoot, parts, 0, normalize(e.getValue()));
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (Query.Registration r : new ArrayList<>(mRegistrations)) {
            r.dispatch(oldRoot, mRoot, handler);
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The task succeeds on the next main-loop turn with no server round trip, so a write here
        // never fails, whereas Firebase can reject one under its security rules.
        handler.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
                if (listener != null) {
                    listener.onComplete(null, ref);
                }
            }
        });
        return source.getTask();
    }

    // A push key: the count of keys made so far, zero-padded, so that keys sort in creation order.
    synchronized String pushId() {
        // Firebase's push IDs are 20 characters built from a timestamp and random characters,
        // whereas these are 'k' followed by 19 digits.
        return String.format(Locale.US, "k%019d", ++mPushCount);
    }

    static Object nodeAt(Object node, String path) {
        if (path.isEmpty()) {
            return node;
        }
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    private static Object setAt(Object node, String[] parts, int i, Object value) {
        if (i == parts.length) {
            return value;
        }
        Map<String, Object> children = new HashMap<>();
        if (node instanceof Map) {
            children.putAll((Map<String, Object>) node);
        }
        Object child = setAt(children.get(parts[i]), parts, i + 1, value);
        if (child == null) {
            children.remove(parts[i]);
        } else {
            children.put(parts[i], child);
        }
        return children.isEmpty() ? null : children;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (!(value instanceof Map)) {
            return normalize(MAPPER.convertValue(value, Map.class));
        }
        Map<?, ?> map = (Map<?, ?>) value;
        // Any map holding the .sv key becomes this device's clock reading, whatever its value. The
        // real database fills in server time and also supports increment placeholders.
        if (map.containsKey(".sv")) {
            return System.currentTimeMillis();
        }
        Map<String, Object> node = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) {
                node.put(String.valueOf(e.getKey()), child);
            }
        }
        return node.isEmpty() ? null : node;
    }
}
