/*
 * Lists one user's stories, read from UserSlideShow/<user_id> for the user_id extra, in a
 * dialog-sized window with a toolbar. A child listener appends each story to _stories, the list
 * handed to StoriesAdapter, and redraws the adapter; onDestroy removes that listener. The toolbar
 * title depends on whether user_id is the signed-in user.
 */
package org.lanrenia.helloapp.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.List;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.model_adapters.StoriesAdapter;
import org.lanrenia.helloapp.models.Stories;

public class StoriesActivity extends AppCompatActivity {

    private RecyclerView mRecycler;
    private DatabaseReference mDatabase,mDatabaseUsers, mSlideDatabase;
    /**
     * user_uid is the owner whose stories are shown; it is compared with mCurrentUser to pick the
     * title.
     */
    private String user_uid;

    private FirebaseRecyclerAdapter adapter;
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    private LinearLayoutManager mLayoutManager;
    private FirebaseAuth mAuth;
    private String mCurrentUser;
    private FirebaseDatabase database;
    private StoriesAdapter storiesAdapter;
    /**
     * Only onChildAdded fills this list, and StoriesAdapter is built on this same reference.
     */
    private List<Stories> _stories = new ArrayList<>();
    private Query mStoriesQuery;
    private ChildEventListener mStoriesListener;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_slide_show);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A touch outside does not close the window, which spans the width and wraps its content
        // height, and the screen behind it is not dimmed.
        setFinishOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setDimAmount(0);
        user_uid = getIntent().getExtras().getString("user_id");

        mRefreshLayout = findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mRefreshLayout.setRefreshing(false);

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();

        mDatabase = database.getReference().child("UserSlideShow").child(user_uid);
        mSlideDatabase = database.getReference().child("SlideShow");
        mDatabaseUsers = database.getReference().child("Users");
        mStoriesQuery = mSlideDatabase.orderByChild("uid").equalTo(user_uid);
        // keepSynced keeps a local copy of Users up to date even when no listener on it is
        // attached.
        mDatabaseUsers.keepSynced(true);

        mRecycler = findViewById(R.id.storyList);
        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setHasFixedSize(true);
        // The adapter is given _stories, the list onChildAdded appends to, so a notify call is
        // enough to show new items.
        storiesAdapter = new StoriesAdapter(this, _stories);

        mRecycler.setLayoutManager(mLayoutManager);

        // Viewing your own uid titles the bar "Your Stories"; any other uid gets "Stories".
        if(user_uid.equals(mCurrentUser)){
            getSupportActionBar().setTitle("Your Stories");
        }else{
            getSupportActionBar().setTitle("Stories");
        }

        mRecycler.setAdapter(storiesAdapter);

        // The adapter is set first, so the children that arrive as soon as the listener attaches
        // already have an adapter to notify.
        loadUserStories();

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {

                // A swipe only shows a toast and clears the spinner after 2000 ms; nothing is
                // reloaded, because the child listener already adds new stories live.
                Toast.makeText(StoriesActivity.this, "Refreshed", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);

            }
        });

    }

    /**
     * Each existing child arrives once through onChildAdded when attached, then each new child
     * after it. Changes, removals and moves are ignored, so the list only grows while the screen
     * is open; onDestroy removes the listener.
     */
    private void loadUserStories() {

        mStoriesListener = mDatabase.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // Each child is mapped onto Stories by field name and appended in arrival order,
                // so children k1 then k2 give the list [k1, k2].
                Stories stories = dataSnapshot.getValue(Stories.class);
                _stories.add(stories);
                // This redraws the whole list once per child, so attaching to N existing stories
                // causes N full refreshes.
                storiesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the listener would keep appending to _stories and notifying the adapter
        // after the screen is gone.
        mDatabase.removeEventListener(mStoriesListener);
        // Dropping the adapter recycles the rows, which lets go of their listeners.
        mRecycler.setAdapter(null);
    }

    /**
     * Holds only the row view; it has no fields or binding logic of its own.
     */
    public static class StoryViewHolder extends RecyclerView.ViewHolder {

        public StoryViewHolder(@NonNull View itemView) {
            super(itemView);

        }

    }

}
