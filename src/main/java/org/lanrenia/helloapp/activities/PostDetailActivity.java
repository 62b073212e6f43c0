/*
 * Displays one post from Street/Post/<post_key> together with its owner's name and photo. A value
 * listener on the post fills the text and image, then registers a second listener on the owner's
 * Users node, whose uid is read from the post. Both listeners go through the shared listeners
 * object, which onDestroy clears with removeAll.
 */
package org.lanrenia.helloapp.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.Listeners;

/**
 * Shows the one post at Street/Post/<post_key> with its owner's name and photo, opened from a
 * share notification.
 */
public class PostDetailActivity extends AppCompatActivity {

    /**
     * Key of the post under Street/Post, read once from the "post_key" extra in onCreate.
     */
    private String post_key;

    private TextView postUserName, mStatus;
    private ImageView postProfile, mCardPhoto;

    private FirebaseDatabase database;
    private DatabaseReference mPostDatabase;
    private Listeners listeners = new Listeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        getSupportActionBar().setTitle("Post");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        post_key = getIntent().getExtras().getString("post_key");

        database = FirebaseDatabase.getInstance();
        mPostDatabase = database.getReference("Street").child("Post").child(post_key);

        postProfile = (ImageView) findViewById(R.id.post_profile);
        postUserName = (TextView) findViewById(R.id.userName);
        mStatus = (TextView) findViewById(R.id.cardStatus);
        mCardPhoto = (ImageView) findViewById(R.id.cardImage);

        // The listener runs again on every change to the post, so edits appear while the screen is
        // open. A snapshot for a missing post leaves every view unchanged.
        listeners.add("post", mPostDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    // Every post is expected to carry its owner's uid, because getValue() is
                    // dereferenced without a null check.
                    String user_uid = dataSnapshot.child("uid").getValue().toString();

                    // Only one text field is shown, in this order of precedence: status, then
                    // share_text, then image_status. If none of them exists, the previous text
                    // stays.
                    if (dataSnapshot.hasChild("status")) {
                        mStatus.setText(dataSnapshot.child("status").getValue().toString());
                    } else if (dataSnapshot.hasChild("share_text")) {
                        mStatus.setText(dataSnapshot.child("share_text").getValue().toString());
                    } else if (dataSnapshot.hasChild("image_status")) {
                        mStatus.setText(dataSnapshot.child("image_status").getValue().toString());
                    }

                    // post_image takes precedence over shared_image. When neither exists,
                    // image_url stays null and the image view is hidden instead of keeping an old
                    // picture.
                    String image_url = null;
                    if (dataSnapshot.hasChild("post_image")) {
                        image_url = dataSnapshot.child("post_image").getValue().toString();
                    } else if (dataSnapshot.hasChild("shared_image")) {
                        image_url = dataSnapshot.child("shared_image").getValue().toString();
                    }

                    if (image_url != null) {
                        mCardPhoto.setVisibility(View.VISIBLE);
                        // If the image fails to load, the placeholder drawable is shown instead.
                        Picasso.with(PostDetailActivity.this).load(image_url).error(R.drawable.placeholder).into(mCardPhoto);
                    } else {
                        mCardPhoto.setVisibility(View.GONE);
                    }

                    // This listener is registered only after the first post snapshot arrives,
                    // because the owner's uid comes from that snapshot. Each later post update
                    // calls add again under the same "owner" name.
                    listeners.add("owner", database.getReference("Users").child(user_uid), new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                String name = dataSnapshot.child("name").getValue().toString();
                                // The owner's node is expected to hold both name and thumbnail,
                                // which are written during signup (the thumbnail by the
                                // profile-photo step).
                                String thumbnail = dataSnapshot.child("thumbnail").getValue().toString();

                                postUserName.setText(name);
                                // The generic user drawable is shown while the thumbnail loads and
                                // again if loading fails.
                                Picasso.with(PostDetailActivity.this).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(postProfile);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listeners.removeAll();
    }
}
