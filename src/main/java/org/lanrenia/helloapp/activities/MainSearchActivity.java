/*
 * Lists every user from the "Users" node and narrows the list as the user types. loadUsers
 * attaches a child listener that appends each user to _search. The text watcher runs filter on
 * every edit and hands the adapter the case-insensitive matches. Tapping a row opens either the
 * user's own home screen or the tapped user's profile, and onDestroy detaches the child listener
 * kept in mUsersListener.
 */
package org.lanrenia.helloapp.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.model_adapters.SearchAdapter;
import org.lanrenia.helloapp.models.NewSearch;

public class MainSearchActivity extends AppCompatActivity {

    /**
     * Master list of every user received. filter reads it but never changes it, so clearing the
     * search text brings all users back.
     */
    private final ArrayList<NewSearch> _search = new ArrayList<>();
    //Firebase...
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers;
    private FirebaseDatabase database;
    private String mCurrentUser;
    private Query mSearchQuery;
    /**
     * Kept so that onDestroy can remove exactly this listener instance.
     */
    private ChildEventListener mUsersListener;

    private EditText mSearchText;
    private RecyclerView mRecycler;

    private LinearLayoutManager mLayoutManager;
    private SearchAdapter searchAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_search);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // initiate Firebase  auth
        database = FirebaseDatabase.getInstance();
        mDatabaseUsers = database.getReference("Users");
        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser().getUid();

        mSearchText = (EditText) findViewById(R.id.searchView);
        mRecycler = (RecyclerView) findViewById(R.id.searchList);
        mRecycler.setHasFixedSize(true);
        mRecycler.smoothScrollToPosition(0);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        // Reverse layout places adapter position 0 at the bottom, with later positions above it.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        searchAdapter = new SearchAdapter(this, _search);
        mRecycler.setLayoutManager(mLayoutManager);
        // open the own home page or another user's profile
        searchAdapter.setOnitemClickListener(new SearchAdapter.OnitemClickListener() {
            @Override
            public void onItemClickListener(View v, View n, NewSearch newSearch, int position) {
                String search_user_id = newSearch.getUid();
                // The user's own entry opens UserHomeActivity with no extras; any other uid is
                // passed as "user_id" to UserProfileActivity.
                if (mCurrentUser.equals(search_user_id)) {
                    Intent profileIntent = new Intent(MainSearchActivity.this, UserHomeActivity.class);
                    startActivity(profileIntent);
                } else {
                    Intent profileIntent = new Intent(MainSearchActivity.this, UserProfileActivity.class);
                    profileIntent.putExtra("user_id", search_user_id);
                    startActivity(profileIntent);
                }
            }
        });
        mRecycler.setAdapter(searchAdapter);
        loadUsers();

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, deletions included, with the whole current text.
                filter(s.toString());
            }
        });


    }

    private void loadUsers() {
        // onChildAdded fires once for each existing user and then for each new one, and each call
        // appends. Changes and removals are not reflected in the list. onDestroy removes the
        // listener.
        mUsersListener = database.getReference("Users").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Firebase maps the user node onto NewSearch by matching field names.
                NewSearch newSearch = dataSnapshot.getValue(NewSearch.class);
                _search.add(newSearch);
                // Refreshes the whole list for each user, so the first load redraws once per
                // existing user.
                searchAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void filter(String text) {
        // Case-insensitive substring match over the full list: "an" matches both "Anna" and
        // "Joan". Empty text matches every user, because any string contains the empty string.
        ArrayList<NewSearch> filterList = new ArrayList<>();
        for (NewSearch item : _search) {
            if (item.getName().toLowerCase().contains(text.toLowerCase())) {
                filterList.add(item);
            }
        }
        // Only the adapter receives the narrowed list; _search is untouched, so each later filter
        // starts again from all users.
        searchAdapter.filterList(filterList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal matches the listener instance, and this reference points at the same "Users"
        // path the listener was added on.
        database.getReference("Users").removeEventListener(mUsersListener);
        // Dropping the adapter recycles the rows, which lets go of their listeners.
        mRecycler.setAdapter(null);
    }
}
