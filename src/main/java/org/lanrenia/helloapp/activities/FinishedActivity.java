/*
 * Displays the signed-in user's profile from their node under "Users": photo, name, status,
 * country, city, gender and the "time" value. It then moves on to MainActivity when the button is
 * pressed. onCreate registers a value listener on that node through a Listeners instance under the
 * key "user", and onDestroy calls removeAll on the same instance. This ties the registration to
 * the lifetime of this screen. Each change to the node reruns onDataChange and refills the views.
 */
package org.lanrenia.helloapp.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.Listeners;

public class FinishedActivity extends AppCompatActivity {

    private ImageView mProfile;
    private ImageView mCover;
    private TextView mUserName;
    private TextView displayStatus;
    private TextView tvCountry;
    private TextView tvCity;
    private TextView tvGender;
    private TextView tvDate;
    private Button mButton;

    private String currentUser;
    private FirebaseAuth mAuth;
    private FirebaseDatabase database;
    private Listeners listeners = new Listeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        // Requires a signed-in user: getCurrentUser returns null otherwise, and getUid would then
        // throw.
        currentUser = mCurrentUser.getUid();
        database = FirebaseDatabase.getInstance();

        mProfile = findViewById(R.id.profilePhoto);
        mCover = findViewById(R.id.coverPhoto);
        mUserName = findViewById(R.id.username);
        mButton = findViewById(R.id.btnFinish);
        displayStatus = findViewById(R.id.displayStatus);
        tvCountry = findViewById(R.id.tvCountry);
        tvCity = findViewById(R.id.tvCity);
        tvGender = findViewById(R.id.tvGender);
        tvDate = findViewById(R.id.tvDate);

        // The listener stays attached until the screen is destroyed, so the views refresh whenever
        // the user's node changes.
        listeners.add("user", database.getReference("Users").child(currentUser), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child is cast to String. A missing child gives null, but a stored number or
                // map would make the cast throw.
                String mCover = (String) dataSnapshot.child("cover").getValue();
                String mDisplayName = (String) dataSnapshot.child("name").getValue();
                String mPhoto = (String) dataSnapshot.child("thumbnail").getValue();
                String mStatus = (String) dataSnapshot.child("status").getValue();
                String mCountry = (String) dataSnapshot.child("country").getValue();
                String mCity = (String) dataSnapshot.child("city").getValue();
                String mGender = (String) dataSnapshot.child("gender").getValue();
                String mPosition = (String) dataSnapshot.child("position").getValue();
                String mWorkPlace = (String) dataSnapshot.child("work_place").getValue();
                String mEducation = (String) dataSnapshot.child("education").getValue();
                String mSince = (String) dataSnapshot.child("time").getValue();

                // The generic user drawable is shown when the photo cannot be loaded.
                Picasso.with(FinishedActivity.this).load(mPhoto).error(R.drawable.user).into(mProfile);
                // A null value from a missing child leaves the TextView empty.
                mUserName.setText(mDisplayName);
                displayStatus.setText(mStatus);
                tvCountry.setText(mCountry);
                tvCity.setText(mCity);
                tvGender.setText(mGender);
                tvDate.setText(mSince);
            }

            // A cancelled read shows no message and leaves the views as they were last filled.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FinishedActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing here removes this screen from the back stack, so pressing back in
                // MainActivity does not return to it.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener registered in onCreate so the database no longer calls back into
        // this destroyed screen.
        listeners.removeAll();
    }
}
