/*
 * Lists the signed-in user's notifications with the newest key at the top. One value listener on
 * AllNotifications/<me> rebuilds the shared _notifications list on every change, and the adapter
 * is then told to redraw. The listener reference is kept so onDestroyView can detach it and drop
 * the adapter.
 */
package org.lanrenia.helloapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.model_adapters.NotificationAdapter;
import org.lanrenia.helloapp.models.Notifications;

/**
 * The notifications page: AllNotifications/<me>, last key first, refilled on every change.
 */
public class NotificationsFragment extends Fragment {

    private FirebaseDatabase database;
    private FirebaseAuth mAuth;
    private DatabaseReference mNotificationsDatabase;
    /**
     * The object returned by addValueEventListener, kept because removing it in onDestroyView
     * needs that exact instance.
     */
    private ValueEventListener mNotificationsListener;
    private String mCurrentUser;

    private RecyclerView mRecycler;
    private NotificationAdapter notificationAdapter;
    /**
     * The same list instance is handed to NotificationAdapter, so the listener refills it in place
     * rather than replacing it.
     */
    private final ArrayList<Notifications> _notifications = new ArrayList<>();

    public NotificationsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user; getCurrentUser() is dereferenced directly.
        mCurrentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();
        mNotificationsDatabase = database.getReference("AllNotifications").child(mCurrentUser);

        notificationAdapter = new NotificationAdapter(getContext(), _notifications);
        mRecycler = (RecyclerView) view.findViewById(R.id.notificationList);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(notificationAdapter);

        // Fires once with the current contents and again after each change below the node.
        mNotificationsListener = mNotificationsDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The whole list is rebuilt from the snapshot each time, so removed notifications
                // disappear and nothing is duplicated.
                _notifications.clear();
                for (DataSnapshot notification : dataSnapshot.getChildren()) {
                    // Children arrive in key order, and inserting each at index 0 reverses that
                    // order. Keys a, b, c become c, b, a, so the last key comes first.
                    _notifications.add(0, notification.getValue(Notifications.class));
                }
                notificationAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the listener would keep filling the list and notifying an adapter whose
        // view is gone.
        mNotificationsDatabase.removeEventListener(mNotificationsListener);
        // Dropping the adapter recycles the rows, which lets go of their listeners.
        mRecycler.setAdapter(null);
    }
}
