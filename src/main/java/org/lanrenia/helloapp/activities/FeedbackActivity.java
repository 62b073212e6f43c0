/*
 * Collects a line of feedback from the signed-in user and stores it as a new record under the
 * "Feedback" node of the Firebase Realtime Database. onCreate looks up the Feedback and user
 * references, checks the network once and connects the button to feedbackTask. feedbackTask reads
 * the user's node once, then writes the user id, photo, name, time and text as separate children
 * of a freshly pushed key. The screen closes when the text write completes. While a send is under
 * way, the progress dialog also serves as the guard against sending twice.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.util.Date;

import org.lanrenia.helloapp.R;

public class FeedbackActivity extends AppCompatActivity {

    private EditText mFeedInput;
    private TextView mUsername;
    private Button mButton;
    private ProgressDialog mProgress;

    private boolean isConnected = false;

    private FirebaseAuth mAuth;
    private FirebaseUser mCurrentUser;
    private DatabaseReference mFeedbackDatabase;
    private DatabaseReference mDatabaseUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getSupportActionBar().setTitle("Feedback");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The orientation ignores the rotation sensor, so turning the device does not rotate the
        // screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser();
        mFeedbackDatabase = FirebaseDatabase.getInstance().getReference().child("Feedback");
        // A signed-in user is a precondition: with none, mCurrentUser is null and getUid throws
        // here.
        mDatabaseUsers = FirebaseDatabase.getInstance().getReference().child("Users").child(mCurrentUser.getUid());
        // Keeps the local cache of the whole Feedback node synchronized while the app runs, not
        // just this screen's writes.
        mFeedbackDatabase.keepSynced(true);

        //CHECK INTERNET CONNECTION
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Computed only once here, so a network change after the screen opens is not reflected in
        // later taps.
        isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        mProgress = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so it stays up until the send succeeds or
        // fails.
        mProgress.setCancelable(false);

        mFeedInput = (EditText) findViewById(R.id.inputFeedback);
        mUsername = (TextView) findViewById(R.id.tvUsername);
        mButton = (Button) findViewById(R.id.btnFeedback);

        // The name label is filled only when a user is present, and it stays empty otherwise.
        FirebaseUser mUser = mAuth.getCurrentUser();
        if (mUser != null) {
            mUsername.setText(mUser.getDisplayName());
        }

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackTask();
            }
        });
    }

    /**
     * Sends only when connected and the trimmed text is non-empty. Blank input does nothing and
     * shows no message. A tap while a send is under way does nothing.
     */
    private void feedbackTask() {
        final String feedback = mFeedInput.getText().toString().trim();
        if (!isConnected) {
            Toast.makeText(FeedbackActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(feedback) && !mProgress.isShowing()) {
            mProgress.setMessage("Sending your feedback");
            mProgress.show();

            // push() creates a unique, time-ordered child key on the client, before anything is
            // written to it.
            final DatabaseReference newFeedback = mFeedbackDatabase.push();
            // The time is stored as text in the device's default locale format, not as a numeric
            // timestamp.
            final String currentDate = DateFormat.getDateTimeInstance().format(new Date());
            // The user node supplies the name and photo. It is read once, so later changes to that
            // node leave the sent feedback as it is.
            mDatabaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each child is written on its own, and only the completion of the final
                    // "feedback" write is observed. The screen's outcome depends on that write
                    // alone.
                    newFeedback.child("user").setValue(mCurrentUser.getUid());
                    // A missing profile_photo or name child yields null, and setting null writes
                    // nothing at that location.
                    newFeedback.child("user_photo").setValue(dataSnapshot.child("profile_photo").getValue());
                    newFeedback.child("name").setValue(dataSnapshot.child("name").getValue());
                    newFeedback.child("time").setValue(currentDate);
                    newFeedback.child("feedback").setValue(feedback).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // On success the screen closes. On failure it stays open with the text
                            // still in the box so the user can retry.
                            if (task.isSuccessful()) {
                                mProgress.dismiss();
                                finish();
                            } else {
                                mProgress.dismiss();
                                Toast.makeText(FeedbackActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Reached when the user node cannot be read, for example when permission is
                    // denied. Nothing has been written under the new key by then.
                    mProgress.dismiss();
                    Toast.makeText(FeedbackActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
