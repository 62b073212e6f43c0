package org.lanrenia.helloapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.model_adapters.StreetAdapter;
import org.lanrenia.helloapp.models.Feeds;

/**
 * The feed: the posts whose keys are under FriendsPost/<me>, newest first. The newest page stays
 * live; older pages are read once each when the list is scrolled to its end. Keys come from
 * push(), so their order is the order the posts were made in.
 */
public class StreetFragment extends Fragment {

    private static final int TOTAL_ITEMS_TO_LOAD = 10;

    private FirebaseDatabase database;
    private FirebaseAuth mAuth;
    private DatabaseReference mFriendsPost;
    private Query mPostQuery;
    private ChildEventListener mPostListener;
    private String mCurrentUser;

    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private StreetAdapter streetAdapter;
    private ArrayList<Feeds> _feeds;
    private boolean mLoading, mAllLoaded;

    public StreetFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_street, container, false);

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();
        mFriendsPost = database.getReference("FriendsPost").child(mCurrentUser);

        _feeds = new ArrayList<>();
        mLoading = false;
        mAllLoaded = false;
        streetAdapter = new StreetAdapter(getContext(), _feeds);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecycler = (RecyclerView) view.findViewById(R.id.streetList);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(streetAdapter);
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!mLoading && !mAllLoaded && !_feeds.isEmpty()
                        && mLayoutManager.findLastVisibleItemPosition() == _feeds.size() - 1) {
                    loadMorePosts();
                }
            }
        });

        loadPosts();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPostQuery.removeEventListener(mPostListener);
        // Dropping the adapter recycles the rows, which lets go of their listeners.
        mRecycler.setAdapter(null);
    }

    private void loadPosts() {
        mPostQuery = mFriendsPost.orderByKey().limitToLast(TOTAL_ITEMS_TO_LOAD);
        mPostListener = mPostQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Only a key newer than the top row is a new post. An older one enters the window
                // when a newer one is removed, and is reached by paging like the rest.
                if (_feeds.isEmpty() || dataSnapshot.getKey().compareTo(_feeds.get(0).getPost_key()) > 0) {
                    _feeds.add(0, dataSnapshot.getValue(Feeds.class));
                    streetAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A post also leaves the window when a newer one pushes it out; only one that is
                // gone from FriendsPost leaves the list.
                final String post_key = dataSnapshot.getKey();
                mFriendsPost.child(post_key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            for (int i = 0; i < _feeds.size(); i++) {
                                if (_feeds.get(i).getPost_key().equals(post_key)) {
                                    _feeds.remove(i);
                                    streetAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the page before the last row. endAt includes the last row itself, so one more is
     * asked for and that one is dropped.
     */
    private void loadMorePosts() {
        mLoading = true;
        final String lastKey = streetAdapter.getLastItemId();
        mFriendsPost.orderByKey().endAt(lastKey).limitToLast(TOTAL_ITEMS_TO_LOAD + 1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<Feeds> olderPosts = new ArrayList<>();
                for (DataSnapshot post : dataSnapshot.getChildren()) {
                    if (!post.getKey().equals(lastKey)) {
                        olderPosts.add(post.getValue(Feeds.class));
                    }
                }
                Collections.reverse(olderPosts);

                if (olderPosts.isEmpty()) {
                    mAllLoaded = true;
                } else {
                    streetAdapter.addAll(olderPosts);
                }
                mLoading = false;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mLoading = false;
            }
        });
    }
}
