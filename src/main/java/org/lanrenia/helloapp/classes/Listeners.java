package org.lanrenia.helloapp.classes;

import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The live database listeners that one list row or one screen holds, each under a name. A listener
 * added under a name replaces the one that had it, and removeAll drops them all, so a row bound to
 * another item, or a screen that is destroyed, no longer hears what it showed before.
 */
public class Listeners {

    private final Map<String, Query> mQueries = new HashMap<>();
    private final Map<String, ValueEventListener> mListeners = new HashMap<>();

    public void add(String name, Query query, ValueEventListener listener) {
        remove(name);
        mQueries.put(name, query);
        mListeners.put(name, query.addValueEventListener(listener));
    }

    public void remove(String name) {
        Query query = mQueries.remove(name);
        if (query != null) {
            query.removeEventListener(mListeners.remove(name));
        }
    }

    public void removeAll() {
        for (String name : new ArrayList<>(mQueries.keySet())) {
            remove(name);
        }
    }
}
