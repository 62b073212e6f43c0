// Stand-in for the Firebase Realtime Database client: a location with ordering, filters and limits,
// and the listeners registered on it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase mDb;
    final String mPath;
    private String mOrderChild;
    private boolean mHasStart, mHasEnd;
    private Object mStart, mEnd;
    private int mLimit;

    Query(FirebaseDatabase db, String path) {
        mDb = db;
        mPath = path;
    }

    private Query copy() {
        Query q = new Query(mDb, mPath);
        q.mOrderChild = mOrderChild;
        q.mHasStart = mHasStart;
        q.mHasEnd = mHasEnd;
        q.mStart = mStart;
        q.mEnd = mEnd;
        q.mLimit = mLimit;
        return q;
    }

    /**
     * Calling an order method again replaces the order here. Firebase throws when a query combines
     * orderBy calls.
     */
    public Query orderByChild(String path) {
        Query q = copy();
        q.mOrderChild = DatabaseReference.clean(path);
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.mOrderChild = null;
        return q;
    }

    /**
     * Only String bounds exist here, and a repeated call just overwrites the last one. Firebase
     * also takes number, boolean and null bounds, and it throws when startAt or equalTo is set
     * twice.
     */
    public Query startAt(String value) {
        Query q = copy();
        q.mHasStart = true;
        q.mStart = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.mHasEnd = true;
        q.mEnd = value;
        return q;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    /**
     * A limit of zero or less means no limit here, as entries and view show. Firebase throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.mLimit = limit;
        return q;
    }

    /**
     * The flag is ignored here because there is only the in-memory tree. Firebase instead keeps
     * the location's data downloaded and up to date.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDb, mPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(new Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        register(new Registration(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(new Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        unregister(listener);
    }

    private void register(Registration r) {
        synchronized (mDb) {
            mDb.mRegistrations.add(r);
            r.post(new Handler(Looper.getMainLooper()), null, view(mDb.read(mPath)));
        }
    }

    private void unregister(Object listener) {
        synchronized (mDb) {
            Iterator<Registration> it = mDb.mRegistrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if ((r.mValue == listener || r.mChild == listener) && r.mQuery.mPath.equals(mPath)) {
                    r.mActive = false;
                    it.remove();
                }
            }
        }
    }

    /** The children of node that pass the filters, in this query's order, limited. */
    List<Map.Entry<String, Object>> entries(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                Object v = orderValue(e);
                if ((!mHasStart || compareOrdered(v, mStart) >= 0) && (!mHasEnd || compareOrdered(v, mEnd) <= 0)) {
                    list.add(e);
                }
            }
        }
        Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = mOrderChild == null ? 0 : compareValues(orderValue(a), orderValue(b));
                return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
            }
        });
        if (mLimit > 0 && list.size() > mLimit) {
            list = list.subList(list.size() - mLimit, list.size());
        }
        return list;
    }

    /** What this query sees of the node at its location. */
    Object view(Object node) {
        if (!(node instanceof Map) || !(mHasStart || mHasEnd || mLimit > 0)) {
            return node;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : entries(node)) {
            result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> e) {
        return mOrderChild == null ? e.getKey() : FirebaseDatabase.nodeAt(e.getValue(), mOrderChild);
    }

    private int compareOrdered(Object value, Object bound) {
        return mOrderChild == null ? compareKeys((String) value, String.valueOf(bound)) : compareValues(value, bound);
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    static int compareKeys(String a, String b) {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    static final class Registration {
        private static final int UNCHANGED = -1, VALUE = 0, REMOVED = 1, ADDED = 2, MOVED = 3, CHANGED = 4;

        final Query mQuery;
        final ValueEventListener mValue;
        final ChildEventListener mChild;
        final boolean mOnce;
        boolean mActive = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            mQuery = query;
            mValue = value;
            mChild = child;
            mOnce = once;
        }

        void dispatch(Object oldRoot, Object newRoot, Handler handler) {
            Object before = FirebaseDatabase.nodeAt(oldRoot, mQuery.mPath);
            Object after = FirebaseDatabase.nodeAt(newRoot, mQuery.mPath);
            if (mOnce || Objects.equals(before, after)) {
                return;
            }
            before = mQuery.view(before);
            after = mQuery.view(after);
            if (!Objects.equals(before, after)) {
                post(handler, before, after);
            }
        }

        /** Posts the events that turn what the listener saw (before) into after. */
        void post(Handler handler, Object before, Object after) {
            if (mValue != null) {
                post(handler, VALUE, new DataSnapshot(mQuery, after), null);
                return;
            }
            List<Map.Entry<String, Object>> now = mQuery.entries(after);
            Map<String, Object> nowByKey = new HashMap<>();
            for (Map.Entry<String, Object> e : now) {
                nowByKey.put(e.getKey(), e.getValue());
            }
            Map<String, Object> old = new HashMap<>();
            for (Map.Entry<String, Object> e : mQuery.entries(before)) {
                old.put(e.getKey(), e.getValue());
                if (!nowByKey.containsKey(e.getKey())) {
                    post(handler, REMOVED, child(e), null);
                }
            }
            for (int type = ADDED; type <= CHANGED; type++) {
                String previous = null;
                for (Map.Entry<String, Object> e : now) {
                    Object was = old.get(e.getKey());
                    int happened = eventType(was, e.getValue());
                    if (happened == type || type == MOVED && happened == CHANGED && movedBy(was, e.getValue())) {
                        post(handler, type, child(e), previous);
                    }
                    previous = e.getKey();
                }
            }
        }

        private static int eventType(Object was, Object is) {
            return was == null ? ADDED : was.equals(is) ? UNCHANGED : CHANGED;
        }

        private boolean movedBy(Object was, Object is) {
            return mQuery.mOrderChild != null && !Objects.equals(FirebaseDatabase.nodeAt(was, mQuery.mOrderChild),
                    FirebaseDatabase.nodeAt(is, mQuery.mOrderChild));
        }

        private DataSnapshot child(Map.Entry<String, Object> e) {
            return new DataSnapshot(mQuery.getRef().child(e.getKey()), e.getValue());
        }

        private void post(Handler handler, final int type, final DataSnapshot snapshot, final String previous) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mActive) {
                        return;
                    }
                    if (mOnce) {
                        synchronized (mQuery.mDb) {
                            mActive = false;
                            mQuery.mDb.mRegistrations.remove(Registration.this);
                        }
                    }
                    switch (type) {
                        case VALUE:
                            mValue.onDataChange(snapshot);
                            break;
                        case ADDED:
                            mChild.onChildAdded(snapshot, previous);
                            break;
                        case CHANGED:
                            mChild.onChildChanged(snapshot, previous);
                            break;
                        case REMOVED:
                            mChild.onChildRemoved(snapshot);
                            break;
                        default:
                            mChild.onChildMoved(snapshot, previous);
                    }
                }
            });
        }
    }
}
