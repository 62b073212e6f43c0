// Stand-in for the Firebase Realtime Database client: a location in the in-memory tree that can be
// written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    static String clean(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    /**
     * Paths are not checked here. The Firebase client throws DatabaseException for keys that
     * contain '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String path) {
        String p = clean(path);
        return new DatabaseReference(mDb, mPath.isEmpty() ? p : p.isEmpty() ? mPath : mPath + "/" + p);
    }

    public DatabaseReference push() {
        return child(mDb.pushId());
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public Task<Void> setValue(Object value) {
        return mDb.write(Collections.singletonMap(mPath, value), null, this);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return mDb.write(resolve(update), null, this);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        mDb.write(resolve(update), listener, this);
    }

    private Map<String, Object> resolve(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            values.put(child(e.getKey()).mPath, e.getValue());
        }
        return values;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
