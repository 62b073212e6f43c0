/*
 * Shows the signed-in user's profile header above a UserFragment that lists the user's own posts.
 * onCreate binds the header views, adds the fragment once, and registers one live listener on
 * Users/<me>. Each change to that node rewrites the name, thumbnail and cover. The listener is
 * held in a Listeners instance so that onDestroy can remove it.
 */
package org.lanrenia.helloapp.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.fragments.UserFragment;

/**
 * The signed-in user's own page: the header from Users/<me> over the user's own posts.
 */
public class UserHomeActivity extends AppCompatActivity {

    private TextView username;
    private ImageView userPhoto, coverPhoto;

    /**
     * Used only to read the current uid in onCreate.
     */
    private FirebaseAuth mAuth;
    /**
     * Users/<uid> for the signed-in user, which is the node that fills the header.
     */
    private DatabaseReference mUserDatabase;
    /**
     * Holds the header's single named listener, so onDestroy can detach it.
     */
    private Listeners listeners = new Listeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home);
        getSupportActionBar().setTitle("Home");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser() must be non-null here, so this screen may only be opened after sign-in.
        mUserDatabase = FirebaseDatabase.getInstance().getReference("Users").child(mAuth.getCurrentUser().getUid());

        username = (TextView) findViewById(R.id.username);
        userPhoto = (ImageView) findViewById(R.id.userPhoto);
        coverPhoto = (ImageView) findViewById(R.id.coverPhoto);

        // After a recreation the fragment manager restores the earlier UserFragment itself, so
        // adding it again would stack a second list in userPostContainer.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.userPostContainer, new UserFragment())
                    .commit();
        }

        // Registered under "user", so registering again under that name would replace this
        // listener rather than add a second one.
        listeners.add("user", mUserDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String name = (String) dataSnapshot.child("name").getValue();
                String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();
                String cover = (String) dataSnapshot.child("cover").getValue();

                username.setText(name);
                // Picasso falls back to the user drawable both while loading and on error, so the
                // photo never stays blank.
                Picasso.with(UserHomeActivity.this).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(userPhoto);
                Picasso.with(UserHomeActivity.this).load(cover).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(coverPhoto);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here stops header updates from reaching views that are being destroyed.
        listeners.removeAll();
    }
}
