/*
 * Shows one post from the Street/Post node in a dialog-sized window and lets the signed-in user
 * republish it with text of their own. onCreate reads the post id and author id from the intent,
 * then attaches three database listeners. One fills in the author's name, photo and badge, one
 * fills in the sharer's name and photo, and the third works out the post's type, shows the
 * matching preview views and binds the send button to one of seven share methods. Each share
 * method pushes a new record under the same Street/Post node, adds its key to the sharer's
 * FriendsPost feed and to each friend's, and then returns to MainActivity. The send handler also
 * records the sharer under Post_Shared for the original post.
 */
package org.lanrenia.helloapp.dialogs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.MainActivity;
import org.lanrenia.helloapp.classes.Listeners;

/**
 * The screen lives from onCreate until a share write completes or the user leaves; both the
 * success and failure callbacks of every share method start MainActivity and call finish.
 */
public class ShareActivity extends AppCompatActivity {

    /**
     * Holds the sharer's own text, which each share method trims and stores as share_text; its
     * length also drives the send icon.
     */
    private EditText mShareText;
    /**
     * The send button's click listener is set, and replaced, each time the post listener receives
     * data, so it always matches the latest post type.
     */
    private ImageView mButtonSend, mProfilePhoto;
    private TextView mUsername;

    private FirebaseAuth mAuth;


    /**
     * These views show the original post's preview and the original author; the two fields above
     * show the signed-in sharer.
     */
    private ImageView mPostImage, sharedProfilePhoto;
    private TextView mPostText, mTitleView, sharedUsername;
    private RelativeLayout mPostAudio;
    private VideoView mPostVideo;

    /**
     * post_key and user_uid stay null until onCreate reads them from the intent; mCurrentUser is
     * the signed-in uid and is read once.
     */
    private String post_key = null,user_uid = null, mCurrentUser;
    private FirebaseDatabase database;
    /**
     * mDatabase (Street/Post) is both where the original post is read and where every share record
     * is pushed; mFriendsDatabase is the sharer's Friends node, whose child keys are used as
     * friend uids.
     */
    private DatabaseReference mDatabase, mUserDatabase, mDatabaseUser, mDatabaseUsers, mSharedDatabase, mFriendsDatabase ;
    /**
     * Collects the author, sharer and post listeners registered in onCreate under those names, so
     * onDestroy can remove them together.
     */
    private Listeners mListeners = new Listeners();

    private ImageView mVerifyView;

    /**
     * Blocks the screen while a share record is being written and is dismissed in both completion
     * branches.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Touches outside the window do not finish the activity, so only sending or navigating
        // away closes it.
        setFinishOnTouchOutside(false);

        // Set after setContentView so the window spans the full width but is only as tall as its
        // content; the dim amount of zero leaves the screen behind undimmed.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
        // NOSENSOR keeps the device's natural orientation and ignores the rotation sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        getWindow().setDimAmount(0.0f);

        // getString returns the given default, which is the null initial field value, when a key
        // is missing, so callers must start this screen with both post_id and user_id extras.
        post_key = getIntent().getExtras().getString("post_id",post_key);
        user_uid = getIntent().getExtras().getString("user_id",user_uid);

        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user; the uid read here keys the sharer's Users, Friends and
        // FriendsPost entries.
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();
        mDatabaseUsers = database.getReference("Users");
        mSharedDatabase= database.getReference("Post_Shared");
        // The original author's profile node, read by the author listener below.
        mUserDatabase = database.getReference("Users").child(user_uid);
        mDatabase = database.getReference("Street").child("Post");
        // Friends of the sharer, not of the author; only the child keys are used when fanning a
        // share out.
        mFriendsDatabase = database.getReference("Friends").child(mCurrentUser);
        mDatabaseUser = database.getReference("Users").child(mCurrentUser);

        mProgress = new ProgressDialog(this);
        // Not cancelable, so the back button cannot dismiss the dialog while a write is pending.
        mProgress.setCancelable(false);

        mProfilePhoto = (ImageView)findViewById(R.id.profilePhoto);
        mUsername = (TextView)findViewById(R.id.userName);
        mPostText = (TextView)findViewById(R.id.text);
        mTitleView = (TextView)findViewById(R.id.titleView);
        mPostAudio = (RelativeLayout)findViewById(R.id.audio);
        mPostVideo = (VideoView) findViewById(R.id.video);
        mPostImage = (ImageView) findViewById(R.id.image);
        mShareText = (EditText)findViewById(R.id.sharedText);
        mButtonSend = (ImageView)findViewById(R.id.sendPost);
        sharedProfilePhoto = (ImageView)findViewById(R.id.sharedProfile);
        sharedUsername = (TextView)findViewById(R.id.sharedUserName);
        mVerifyView = (ImageView)findViewById(R.id.verifyView);


        // Fills in the original author's header; the title changes when the signed-in user is
        // sharing their own post.
        mListeners.add("author", mUserDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String name = (String) dataSnapshot.child("name").getValue();
                String mThumbImage = (String) dataSnapshot.child("thumbnail").getValue();
                boolean watcherAchievement = (boolean)dataSnapshot.child("watcher").getValue();
                String status = dataSnapshot.child("online").getValue().toString();

                // Both values are uids; equal means the signed-in user is the author.
                if (user_uid.equals(mCurrentUser)) {
                    mTitleView.setText("Share Your Post");
                } else {
                    mTitleView.setText("Share "+name+"'s Post");
                }

                // The badge shows only when a verify child exists and its text is "true"; a
                // boolean true also passes, because its toString is "true".
                if (dataSnapshot.hasChild("verify")) {
                    String verifyAcc = dataSnapshot.child("verify").getValue().toString();
                    if (verifyAcc.equals("true")) {
                        mVerifyView.setVisibility(View.VISIBLE);
                    } else {
                        mVerifyView.setVisibility(View.GONE);
                    }

                } else {
                    mVerifyView.setVisibility(View.GONE);
                }

                    sharedUsername.setText(name);

                // The user drawable is shown while the thumbnail loads and again if loading fails.
                Picasso.with(ShareActivity.this).load(mThumbImage).placeholder(R.drawable.user).error(R.drawable.user).into(sharedProfilePhoto);


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Fills in the sharer's own name and photo, read from the signed-in user's Users node.
        mListeners.add("sharer", mDatabaseUser, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String name = (String) dataSnapshot.child("name").getValue();
                String mThumbImage = (String) dataSnapshot.child("thumbnail").getValue();

                mUsername.setText(name);

                Picasso.with(ShareActivity.this).load(mThumbImage).placeholder(R.drawable.user).error(R.drawable.user).into(mProfilePhoto);

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        // Reads the original post and selects which of the seven share methods the send button
        // will call.
        mListeners.add("post", mDatabase.child(post_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // If the post node does not exist, nothing is shown and the send button gets no
                // listener, so tapping it does nothing.
                if (dataSnapshot.exists()) {

                    // The checks run in order status-only, audio, image, then video, so a post
                    // with several media children takes the first match. For example, a post with
                    // status and post_image fails this test and goes to the image branch, which
                    // shows image_status instead of status. A post with none of these children
                    // gets no send listener.
                    if (dataSnapshot.hasChild("status") && !dataSnapshot.hasChild("post_image") && !dataSnapshot.hasChild("post_video") && !dataSnapshot.hasChild("audio")) {

                     final String status = dataSnapshot.child("status").getValue().toString();
                     final String time = dataSnapshot.child("time").getValue().toString();

                        mPostText.setText(status);
                        mPostAudio.setVisibility(View.GONE);
                        mPostImage.setVisibility(View.GONE);
                        mPostVideo.setVisibility(View.GONE);

                        // setOnClickListener replaces any earlier listener, so a later change to
                        // the post rebinds the button to the new type.
                        mButtonSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                shareStatus(status, time);

                                // Runs as soon as shareStatus returns, without waiting for its
                                // push to complete. The entry is keyed by the sharer's uid, so
                                // repeated shares by one user overwrite a single entry under the
                                // post.
                                mSharedDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                            }
                        });


                    } else if (dataSnapshot.hasChild("audio")) {

                        // Reached whenever an audio child exists, even if image or video children
                        // are also present; time is the original post's time string, passed on as
                        // postedTime.
                        final String audio = dataSnapshot.child("audio").getValue().toString();
                        final String time = dataSnapshot.child("time").getValue().toString();

                        // With a caption, the caption is shown and copied into the share; the
                        // audio row is shown and the image and video views are hidden.
                        if (dataSnapshot.hasChild("audio_status")) {
                            final String audio_status = dataSnapshot.child("audio_status").getValue().toString();
                            mPostText.setText(audio_status);
                            mPostAudio.setVisibility(View.VISIBLE);
                            mPostImage.setVisibility(View.GONE);
                            mPostVideo.setVisibility(View.GONE);

                            mButtonSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    shareStatusWithAudio(audio_status, audio, time);

                                    mSharedDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                                }
                            });

                        } else {

                            // With no caption, mPostText keeps whatever it held before.
                            mPostAudio.setVisibility(View.VISIBLE);
                            mPostImage.setVisibility(View.GONE);
                            mPostVideo.setVisibility(View.GONE);

                            mButtonSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Used for audio posts without a caption. No audio_status is
                                    // stored.
                                    shareAudio(audio, time);

                                    mSharedDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                                }
                            });

                        }

                    } else if (dataSnapshot.hasChild("post_image")) {

                        // Reached only when the post has no audio child.
                        final String image = dataSnapshot.child("post_image").getValue().toString();
                        final String time = dataSnapshot.child("time").getValue().toString();

                        if (dataSnapshot.hasChild("image_status")) {

                            final String image_status = dataSnapshot.child("image_status").getValue().toString();
                            mPostText.setText(image_status);
                            mPostAudio.setVisibility(View.GONE);
                            mPostImage.setVisibility(View.VISIBLE);
                            mPostVideo.setVisibility(View.GONE);
                            // A failed load shows the placeholder drawable; no placeholder is set
                            // for the loading phase.
                            Picasso.with(ShareActivity.this).load(image).error(R.drawable.placeholder).into(mPostImage);

                            mButtonSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    shareImageWithStatus(image_status, image, time);

                                    mSharedDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                                }
                            });

                        } else {

                            mPostAudio.setVisibility(View.GONE);
                            mPostImage.setVisibility(View.VISIBLE);
                            mPostVideo.setVisibility(View.GONE);

                            Picasso.with(ShareActivity.this).load(image).error(R.drawable.placeholder).into(mPostImage);

                            mButtonSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    shareImage(image, time);

                                    mSharedDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                                }
                            });

                        }

                    } else if (dataSnapshot.hasChild("post_video")) {

                        // Reached only when the post has neither an audio nor a post_image child.
                        final String video = dataSnapshot.child("post_video").getValue().toString();
                        final String time = dataSnapshot.child("time").getValue().toString();

                        if (dataSnapshot.hasChild("video_status")) {
                            final String video_status =  dataSnapshot.child("video_status").getValue().toString();
                            mPostText.setText(video_status);
                            mPostAudio.setVisibility(View.GONE);
                            mPostImage.setVisibility(View.GONE);
                            mPostVideo.setVisibility(View.VISIBLE);
                            mPostVideo.seekTo(1);

                            mButtonSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    shareVideoWithStatus(video_status, video, time);

                                    mSharedDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                                }
                            });

                        } else {

                            mPostAudio.setVisibility(View.GONE);
                            mPostImage.setVisibility(View.GONE);
                            mPostVideo.setVisibility(View.VISIBLE);
                            mPostVideo.seekTo(1);

                            mButtonSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    shareVideo(video, time);

                                    mSharedDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                                }
                            });

                        }

                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // Only the send icon reacts to typing; the click listener is bound by the post listener
        // whatever the text length.
        mShareText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Checks the untrimmed length, so text made only of spaces still shows the active
                // send icon, even though it is stored trimmed.
                if (mShareText.length() > 0) {
                    mButtonSend.setImageResource(R.drawable.ic_chat_send);
                } else {
                    mButtonSend.setImageResource(R.drawable.ic_post_empty);
                }
            }
        });

    }

    /**
     * Writes a share of a captionless video post. The record carries the video under shared_video
     * alongside the fields common to all share methods.
     */
    private void shareVideo(final String video, final String postedTime) {

        // The dialog is shown before any work, and its message is set while it is already showing.
        mProgress.show();
        mProgress.setMessage("please wait...");

        // Trimmed, so text made only of spaces is stored as an empty share_text; nothing requires
        // it to be non-empty.
        final String shareText = mShareText.getText().toString().trim();

        // push creates a new unique child key on the client before any network call, so post_id is
        // known before the write starts.
        DatabaseReference newShare = mDatabase.push();

        final String post_id = newShare.getKey();

        // SimpleDateFormat uses the device's default locale and time zone. It gives the month
        // abbreviation, the day without padding, a two-digit year, three spaces, then 12-hour time
        // with an AM/PM marker.
        DateFormat dateFormat = new SimpleDateFormat("MMM d, yy,   h:mm a");
        Date date = Calendar.getInstance().getTime();
        final String currentdate = dateFormat.format(date);

        // Every share record has uid and new_share set to the sharer and poster set to the
        // original author; only the media or caption keys differ between the seven methods.
        Map newPost = new HashMap();
        newPost.put("share_text", shareText);
        newPost.put("shared_video", video);
        newPost.put("uid", mCurrentUser);
        newPost.put("new_share", mCurrentUser);
        newPost.put("poster", user_uid);
        newPost.put("date", currentdate);
        // postedTime keeps the original post's time string, while time below becomes the share's
        // own timestamp.
        newPost.put("postedTime", postedTime);
        // A placeholder that the server replaces with its own time in milliseconds since the epoch
        // when it applies the write.
        newPost.put("time", ServerValue.TIMESTAMP);

        // Feeds are updated only if the share record was written; on failure nothing else is
        // written.
        newShare.setValue(newPost).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    // The sharer's own feed entry is written first, so it does not depend on the
                    // friends read below.
                    database.getReference("FriendsPost").child(mCurrentUser).child(post_id).child("post_key").setValue(post_id);

                    // Add the new post to the feed of every friend the list holds now, read once.
                    mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                for (DataSnapshot ds:dataSnapshot.getChildren()) {

                                    String friendKey = ds.getKey();

                                    // Each feed entry is keyed by post_id.
                                    database.getReference("FriendsPost").child(friendKey).child(post_id).child("post_key").setValue(post_id);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Dismisses and finishes right away, without waiting for the friends read
                    // above to return.
                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {

                    // The failure branch also returns to MainActivity, showing a short error toast
                    // first.
                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    Toast.makeText(ShareActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        });


    }

    /**
     * Same write-and-fan-out sequence as shareVideo, but the media URL goes under shared_image.
     */
    private void shareImage(final String image, final String postedTime) {

        mProgress.show();
        mProgress.setMessage("please wait...");

        final String shareText = mShareText.getText().toString().trim();

        DatabaseReference newShare = mDatabase.push();

        final String post_id = newShare.getKey();

        DateFormat dateFormat = new SimpleDateFormat("MMM d, yy,   h:mm a");
        Date date = Calendar.getInstance().getTime();
        final String currentdate = dateFormat.format(date);

        Map newPost = new HashMap();
        newPost.put("share_text", shareText);
        // Only the image URL is copied; the original caption is not, because this path is for
        // image posts without image_status.
        newPost.put("shared_image", image);
        newPost.put("uid", mCurrentUser);
        newPost.put("new_share", mCurrentUser);
        newPost.put("poster", user_uid);
        newPost.put("date", currentdate);
        newPost.put("postedTime", postedTime);
        newPost.put("time", ServerValue.TIMESTAMP);

        newShare.setValue(newPost).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    // Adds the share to the sharer's own FriendsPost feed, keyed by the new
                    // post_id.
                    database.getReference("FriendsPost").child(mCurrentUser).child(post_id).child("post_key").setValue(post_id);

                    // Reads the friend list once at this moment; friends added later do not
                    // receive this share.
                    mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                for (DataSnapshot ds:dataSnapshot.getChildren()) {

                                    String friendKey = ds.getKey();

                                    database.getReference("FriendsPost").child(friendKey).child(post_id).child("post_key").setValue(post_id);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    Toast.makeText(ShareActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        });


    }

    /**
     * Same sequence for captionless audio posts; the media URL goes under shared_audio.
     */
    private void shareAudio(final String audio, final String postedTime) {

        mProgress.show();
        mProgress.setMessage("please wait...");

        final String shareText = mShareText.getText().toString().trim();

        DatabaseReference newShare = mDatabase.push();

        final String post_id = newShare.getKey();

        DateFormat dateFormat = new SimpleDateFormat("MMM d, yy,   h:mm a");
        Date date = Calendar.getInstance().getTime();
        final String currentdate = dateFormat.format(date);

        Map newPost = new HashMap();
        newPost.put("share_text", shareText);
        newPost.put("shared_audio", audio);
        newPost.put("uid", mCurrentUser);
        newPost.put("new_share", mCurrentUser);
        newPost.put("poster", user_uid);
        newPost.put("date", currentdate);
        newPost.put("postedTime", postedTime);
        newPost.put("time", ServerValue.TIMESTAMP);

        newShare.setValue(newPost).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    // The sharer's own feed entry, written before the friend fan-out like the
                    // other methods.
                    database.getReference("FriendsPost").child(mCurrentUser).child(post_id).child("post_key").setValue(post_id);

                    mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                for (DataSnapshot ds:dataSnapshot.getChildren()) {

                                    String friendKey = ds.getKey();

                                    database.getReference("FriendsPost").child(friendKey).child(post_id).child("post_key").setValue(post_id);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    Toast.makeText(ShareActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        });

    }

    /**
     * Video share that also copies the original caption; it is called from the video branch when
     * video_status exists.
     */
    private void shareVideoWithStatus(final String videoStatus, final String sharedVideo, final String postedTime) {

        mProgress.show();
        mProgress.setMessage("please wait...");

        final String shareText = mShareText.getText().toString().trim();

        DatabaseReference newShare = mDatabase.push();

        final String post_id = newShare.getKey();

        DateFormat dateFormat = new SimpleDateFormat("MMM d, yy,   h:mm a");
        Date date = Calendar.getInstance().getTime();
        final String currentdate = dateFormat.format(date);

        Map newPost = new HashMap();
        newPost.put("share_text", shareText);
        newPost.put("shared_video", sharedVideo);
        // Stored under the same video_status key the original post uses.
        newPost.put("video_status", videoStatus);
        newPost.put("uid", mCurrentUser);
        newPost.put("new_share", mCurrentUser);
        newPost.put("poster", user_uid);
        newPost.put("date", currentdate);
        newPost.put("postedTime", postedTime);
        newPost.put("time", ServerValue.TIMESTAMP);

        newShare.setValue(newPost).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    database.getReference("FriendsPost").child(mCurrentUser).child(post_id).child("post_key").setValue(post_id);

                    mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                for (DataSnapshot ds:dataSnapshot.getChildren()) {

                                    String friendKey = ds.getKey();

                                    database.getReference("FriendsPost").child(friendKey).child(post_id).child("post_key").setValue(post_id);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    Toast.makeText(ShareActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        });

    }

    /**
     * Image share that also copies the original caption; it is called from the image branch when
     * image_status exists.
     */
    private void shareImageWithStatus(final String imageStatus, final String sharedImage, final String postedTime) {

        mProgress.show();
        mProgress.setMessage("please wait...");

        final String shareText = mShareText.getText().toString().trim();

        DatabaseReference newShare = mDatabase.push();

        final String post_id = newShare.getKey();

        DateFormat dateFormat = new SimpleDateFormat("MMM d, yy,   h:mm a");
        Date date = Calendar.getInstance().getTime();
        final String currentdate = dateFormat.format(date);

        Map newPost = new HashMap();
        newPost.put("share_text", shareText);
        newPost.put("shared_image", sharedImage);
        // Stored under the same image_status key the original post uses.
        newPost.put("image_status", imageStatus);
        newPost.put("uid", mCurrentUser);
        newPost.put("new_share", mCurrentUser);
        newPost.put("poster", user_uid);
        newPost.put("date", currentdate);
        newPost.put("postedTime", postedTime);
        newPost.put("time", ServerValue.TIMESTAMP);

        newShare.setValue(newPost).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    database.getReference("FriendsPost").child(mCurrentUser).child(post_id).child("post_key").setValue(post_id);

                    mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                for (DataSnapshot ds:dataSnapshot.getChildren()) {

                                    String friendKey = ds.getKey();

                                    database.getReference("FriendsPost").child(friendKey).child(post_id).child("post_key").setValue(post_id);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    Toast.makeText(ShareActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        });

    }

    /**
     * Like shareAudio, but the original caption is copied as "audio_status".
     */
    private void shareStatusWithAudio(final String audioStatus, final String sharedAudio, final String postedTime) {

        mProgress.show();
        mProgress.setMessage("please wait...");

        final String shareText = mShareText.getText().toString().trim();

        DatabaseReference newShare = mDatabase.push();

        final String post_id = newShare.getKey();

        DateFormat dateFormat = new SimpleDateFormat("MMM d, yy,   h:mm a");
        Date date = Calendar.getInstance().getTime();
        final String currentdate = dateFormat.format(date);

        Map newPost = new HashMap();
        newPost.put("share_text", shareText);
        newPost.put("shared_audio", sharedAudio);
        // The caption keeps its key name audio_status, matching the original post's field.
        newPost.put("audio_status", audioStatus);
        newPost.put("uid", mCurrentUser);
        newPost.put("new_share", mCurrentUser);
        newPost.put("poster", user_uid);
        newPost.put("date", currentdate);
        newPost.put("postedTime", postedTime);
        newPost.put("time", ServerValue.TIMESTAMP);

        newShare.setValue(newPost).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    database.getReference("FriendsPost").child(mCurrentUser).child(post_id).child("post_key").setValue(post_id);

                    mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                for (DataSnapshot ds:dataSnapshot.getChildren()) {

                                    String friendKey = ds.getKey();

                                    database.getReference("FriendsPost").child(friendKey).child(post_id).child("post_key").setValue(post_id);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    Toast.makeText(ShareActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        });

    }

    /**
     * Shares a text-only post as shared_status. It is also the only share method that writes a
     * notification to the original author, once the record has been stored.
     */
    private void shareStatus(final String status, final String postedTime) {

        mProgress.show();
        mProgress.setMessage("please wait...");

        final String shareText = mShareText.getText().toString().trim();

        DatabaseReference newShare = mDatabase.push();

        final String post_id = newShare.getKey();

        DateFormat dateFormat = new SimpleDateFormat("MMM d, yy,   h:mm a");
        Date date = Calendar.getInstance().getTime();
        final String currentdate = dateFormat.format(date);

        Map newPost = new HashMap();
        newPost.put("share_text", shareText);
        newPost.put("shared_status", status);
        newPost.put("uid", mCurrentUser);
        newPost.put("new_share", mCurrentUser);
        newPost.put("poster", user_uid);
        newPost.put("date", currentdate);
        newPost.put("postedTime", postedTime);
        newPost.put("time", ServerValue.TIMESTAMP);

        newShare.setValue(newPost).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {

                    database.getReference("FriendsPost").child(mCurrentUser).child(post_id).child("post_key").setValue(post_id);
                    // The path ends in post_key, the original post's id, and not in the new
                    // share's id.
                    DatabaseReference newRef = database.getReference("AllNotifications").child(user_uid).child(post_key);
                    // getKey returns the last path segment, so newNotificationId equals post_key.
                    // The notification therefore sits at AllNotifications/<author uid>/<original
                    // post id>, and a later share of the same post by anyone overwrites it.
                    String newNotificationId = newRef.getKey();


                    // Same format as the share's date, computed again at completion time.
                    String currentDate = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

                    final HashMap<String, String> notificationData = new HashMap<>();
                    notificationData.put("from", mCurrentUser);
                    notificationData.put("type", "share");
                    // Points the notification at the original post, not at the new share record.
                    notificationData.put("post", post_key);
                    notificationData.put("date", currentDate);

                    final HashMap notifyInfo = new HashMap();
                    // updateChildren with a slash-separated path key writes only that one path,
                    // leaving the author's other notifications untouched.
                    notifyInfo.put("AllNotifications/" + user_uid + "/" + newNotificationId, notificationData);
                    database.getReference().updateChildren(notifyInfo);


                    // Fans out to friends after the notification is sent; as in the other methods,
                    // the screen finishes without waiting for this read.
                    mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {

                                for (DataSnapshot ds:dataSnapshot.getChildren()) {

                                    String friendKey = ds.getKey();


                                    database.getReference("FriendsPost").child(friendKey).child(post_id).child("post_key").setValue(post_id);

                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();

                } else {

                    mProgress.dismiss();
                    Intent intent = new Intent(ShareActivity.this, MainActivity.class);
                    startActivity(intent);
                    Toast.makeText(ShareActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // super.onDestroy is called before the listeners are removed.
        super.onDestroy();
        // The author, sharer and post listeners of onCreate stop with the screen.
        mListeners.removeAll();
    }
}
