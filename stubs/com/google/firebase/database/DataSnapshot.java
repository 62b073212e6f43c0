// Stand-in for the Firebase Realtime Database client: an immutable view of a location's data,
// read when its event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Query mQuery;
    private final Object mNode;

    DataSnapshot(Query query, Object node) {
        mQuery = query;
        mNode = node;
    }

    public boolean exists() {
        return mNode != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(getRef().child(path), FirebaseDatabase.nodeAt(mNode, DatabaseReference.clean(path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : mQuery.entries(mNode)) {
            children.add(new DataSnapshot(getRef().child(e.getKey()), e.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return mNode instanceof Map ? ((Map<?, ?>) mNode).size() : 0;
    }

    public String getKey() {
        return getRef().getKey();
    }

    public DatabaseReference getRef() {
        return mQuery.getRef();
    }

    public Object getValue() {
        return plain(mNode);
    }

    public <T> T getValue(Class<T> valueType) {
        // This converts with Jackson, reading fields of any visibility, so Firebase's
        // @PropertyName and @Exclude annotations are not applied the way the Firebase client
        // applies them.
        return mNode == null ? null : FirebaseDatabase.MAPPER.convertValue(plain(mNode), valueType);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            map.put(e.getKey(), plain(e.getValue()));
        }
        return map;
    }
}
