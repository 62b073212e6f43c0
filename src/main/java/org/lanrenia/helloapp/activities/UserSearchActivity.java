/*
 * Searches users by name prefix and lists the matches with FirebaseUI's FirebaseRecyclerAdapter.
 * loadSearch builds a new query and adapter for the given text; on every edit, the text watcher
 * stops the old adapter, rebuilds through loadSearch and starts the new one. Each bound row keeps
 * a live BlockList listener in its own Listeners and hides itself when either user has blocked the
 * other; that listener is cleared on rebind and on recycle. Tapping another user's row stores a
 * date under SearchHistory and opens UserProfileActivity.
 */
package org.lanrenia.helloapp.activities;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Search;

public class UserSearchActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mSearchHistoryDatabase;
    private FirebaseDatabase database;

    private DatabaseReference mBlockDatabase;

    private EditText mSearchText;

    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;

    private FirebaseRecyclerAdapter adapter;

    private Query mSearchQuery;

    private String mCurrentUser;

    private final ArrayList<Search> _search = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);
        getSupportActionBar().setTitle("Search");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mAuth = FirebaseAuth.getInstance();
        // A signed-in user is required; its uid is used for the block checks and the history
        // paths.
        mCurrentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();

        mDatabaseUsers = database.getReference("Users");

        mSearchHistoryDatabase = database.getReference("SearchHistory");
        mBlockDatabase = database.getReference("BlockList");

        mSearchText = (EditText) findViewById(R.id.searchView);
        mRecycler = (RecyclerView) findViewById(R.id.searchList);
        mRecycler.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        // reverseLayout puts the first adapter item at the bottom, so the query's ascending name
        // order reads descending from the top.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecycler.setLayoutManager(mLayoutManager);


        // Each change shows the text in a toast and rebuilds the query from it.
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                Toast.makeText(UserSearchActivity.this, editable, Toast.LENGTH_SHORT).show();
                // stopListening must run before loadSearch replaces the adapter field and
                // startListening after it, so the old query stops and the new one starts.
                adapter.stopListening();
                loadSearch(editable.toString());
                adapter.startListening();

            }
        });

        // Builds the first adapter from the current, normally empty, text; the watcher above
        // relies on the adapter already existing.
        loadSearch(mSearchText.getText().toString());

        adapter.startListening();

    }



    private void loadSearch(String _name) {

        // Prefix match on the user's name
        Query _profile = mDatabaseUsers.orderByChild("name").startAt(_name).endAt(_name + "\uf8ff");

        FirebaseRecyclerOptions<Search> options = new FirebaseRecyclerOptions.Builder<Search>()
                .setQuery(_profile, Search.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<Search, UserSearchViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final UserSearchViewHolder userSearchViewHolder, int i, @NonNull final Search search) {

                // Holders are reused for other users, so the previous block listener is removed
                // first; otherwise it would keep toggling this row for the old user.
                userSearchViewHolder.listeners.removeAll();

                userSearchViewHolder.setName(search.getName());
                userSearchViewHolder.setThumbnail(getApplication(),search.getThumbnail());
                userSearchViewHolder.setUid(search.getUid());

                // Date in the default locale's format, taken when the row is bound, not when it is
                // tapped.
                final String currentDate = DateFormat.getDateInstance().format(new Date());

                userSearchViewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Tapping one's own row does nothing: no history entry is written and no
                        // profile opens.
                        if (!mAuth.getCurrentUser().getUid().equals(search.getUid())) {

                            // History is keyed by the searched uid, so searching the same user
                            // again overwrites its date.
                            mSearchHistoryDatabase.child(mCurrentUser).child(search.getUid()).child("date").setValue(currentDate);

                            Intent intent = new Intent(UserSearchActivity.this, UserProfileActivity.class);
                            intent.putExtra("user_id", search.getUid());
                            startActivity(intent);
                        }

                    }
                });

                // The row listens to the whole BlockList and keeps its visibility up to date as
                // blocks change, until it is bound to another user.
                userSearchViewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Hide the row if either user has blocked the other
                        if (dataSnapshot.child(search.getUid()).hasChild(mCurrentUser)
                                || dataSnapshot.child(mCurrentUser).hasChild(search.getUid())) {

                            userSearchViewHolder.mView.setVisibility(View.GONE);


                        } else {

                            userSearchViewHolder.mView.setVisibility(View.VISIBLE);

                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }

            @NonNull
            @Override
            public UserSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_row, parent, false);

                return new UserSearchViewHolder(view);
            }

            // A row that leaves the list stops hearing the BlockList.
            @Override
            public void onViewRecycled(@NonNull UserSearchViewHolder userSearchViewHolder) {
                userSearchViewHolder.listeners.removeAll();
            }

        };

        mRecycler.setAdapter(adapter);

    }

    /**
     * Stops the adapter started in onCreate; dropping the adapter recycles its rows, which removes
     * their listeners.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.stopListening();
        mRecycler.setAdapter(null);
    }

    public static class UserSearchViewHolder extends RecyclerView.ViewHolder {

        View mView;

        /**
         * Per-row registry for the block listener, emptied on each bind and on recycle.
         */
        Listeners listeners = new Listeners();

        TextView userName;

        ImageView userPhoto;

        public UserSearchViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            userName = (TextView) mView.findViewById(R.id.userName);

            userPhoto = (ImageView) mView.findViewById(R.id.profilePhoto);

        }

        public void setName(String name) {

            TextView userName = (TextView) mView.findViewById(R.id.userName);

            userName.setText(name);


        }

        public void setThumbnail(Application ctx,String thumbnail) {

            ImageView userPhoto = (ImageView) mView.findViewById(R.id.profilePhoto);

            // Picasso shows the user drawable while loading and when loading fails; the
            // Application serves as its context.
            Picasso.with(ctx).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user)
                    .into(userPhoto);


        }

        public void setUid(String uid) {


        }
    }

}
