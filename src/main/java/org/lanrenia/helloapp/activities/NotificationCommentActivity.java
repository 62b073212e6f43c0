/*
 * Shows one comment on a post, opened from a notification, together with the post above it and the
 * replies below it. It also lets the user mark the comment, mark replies, play the post's audio
 * and send a new reply. onCreate reads post_key, com_key and user_id from the intent extras,
 * builds database references from them, and registers value listeners through the shared Listeners
 * object so the views fill in as data arrives. loadPostComment builds the reply list adapter, and
 * postReply pushes a reply and can write a notification entry. playAudio, the call-state listener
 * and onDestroy all share one MediaPlayer field, which is replaced with a new instance after every
 * release.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Replies;

public class NotificationCommentActivity extends AppCompatActivity {

    /**
     * Keys from the intent extras. post_key and com_key pick the post and comment nodes, and
     * user_uid names the user who gets a notification in postReply unless that user is the one
     * replying.
     */
    private String post_key, com_key, user_uid;
    /**
     * Uid of the signed-in user, read once in onCreate and written as the "from" field of
     * notifications. onCreate calls getUid on getCurrentUser with no null check, so a signed-in
     * user is required.
     */
    private String mCurrentUser;

    private TextView postUserName, postTime, postDate, tvMark, tvMarkCount, tvListenCount, tvLoveCount, tvComment,
            tvCommentCount, mStatus, commentStatus, commentUserName, mCommentTime, mCommentView,
            mReplyCount, mTextViewReply, mAudioLink;
    private ImageView postProfile, mark, mVerifyView, comment, mCardPhoto, love, mButtonPlay,
            heart, commentProfile, mCommentPhoto, mProfile, mComVerifyView, mReplyView;
    private EditText mReplyInput;
    /**
     * References built in onCreate. mNewReplyDatabase and mReplyRef both point at
     * Street/Reply/com_key, and mReplyDatabase and mDatabaseReply both point at Street/Reply.
     * mUserDatabase and mDatabaseUsers are reassigned inside listeners.
     */
    private DatabaseReference mDatabaseUsers, mUserDatabase, mNewReplyDatabase, mDatabaseComMark, mDatabaseReply, mDatabaseRepMark, mPostDatabase, mReplyDatabase;
    private DatabaseReference mCommentRef, mCommentListeningDatabase, mCommentCount, mListenCount, mMarkCount, mMarks, mReplyRef, mReplyNotification;
    private Query mQuery;
    /**
     * Raw-typed adapter that is null until loadPostComment runs, so onCreate must call
     * loadPostComment before adapter.startListening.
     */
    private FirebaseRecyclerAdapter adapter;
    private FirebaseDatabase database;
    private RelativeLayout mRelative;
    private TextView mHeartCount;
    private FirebaseAuth mAuth;
    /**
     * Set true by a click on the comment heart and cleared once the one-shot read after that click
     * has toggled the mark.
     */
    private boolean mProcessLove = false;
    /**
     * Same role as mProcessLove but for reply hearts; one flag is shared by every row of the list.
     */
    private boolean mProcessMark = false;
    /**
     * Computed once in onCreate and not refreshed, so playAudio and postReply act on the
     * connection state from when the screen opened.
     */
    private boolean isConnected = false;
    private ImageButton mButtonSend;
    private StorageReference mStorage;
    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mRefreshLayout;
    private ProgressDialog mProgress;
    /**
     * Set when the phone rings or goes off hook while a player exists, and cleared when the call
     * state returns to idle.
     */
    private boolean ongoingCall = false;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Named registrations for this screen's own listeners; onDestroy calls removeAll on it.
     */
    private Listeners listeners = new Listeners();

    /**
     * Static, so the saved scroll state outlives this instance; any later instance in the same
     * process restores whatever the last paused one stored.
     */
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "recycler_state";

    /**
     * The one player used by the play button, playAudio, the completion listener and the
     * call-state listener. After each stop and release it is swapped for a fresh MediaPlayer.
     */
    private MediaPlayer mediaPlayer;

    private static final String LOG_TAG = "Record_log";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_comment);
        getSupportActionBar().setTitle("Comments");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // getExtras() is dereferenced directly, so the launching intent must carry these three
        // extras.
        post_key = getIntent().getExtras().getString("post_key");
        com_key = getIntent().getExtras().getString("com_key");
        user_uid = getIntent().getExtras().getString("user_id");

        database = FirebaseDatabase.getInstance();
        // For post_key "p1" and com_key "c1", mCommentRef is Street/Comments/p1/c1, while
        // mCommentCount is Street/Comments/p1, whose child count is the number of comments on the
        // post.
        mCommentRef = database.getReference("Street").child("Comments").child(post_key).child(com_key);
        mPostDatabase = database.getReference("Street").child("Post").child(post_key);
        mCommentCount = database.getReference("Street").child("Comments").child(post_key);
        mListenCount = database.getReference("Street").child("Listening_Count").child(post_key);
        mMarkCount = database.getReference("Street").child("Marks").child(post_key);
        // mMarks is the whole Marks node, not the post's subtree; its listener looks up
        // child(post_key) for the current uid.
        mMarks = database.getReference("Street").child("Marks");
        mDatabaseComMark = database.getReference("Street").child("ComMark");
        mCommentListeningDatabase = database.getReference("Street").child("CommListen").child(post_key);
        mDatabaseReply = database.getReference("Street").child("Reply");
        mReplyRef = database.getReference("Street").child("Reply").child(com_key);
        mNewReplyDatabase = database.getReference("Street").child("Reply").child(com_key);
        mReplyDatabase = database.getReference("Street").child("Reply");
        mReplyNotification = database.getReference("ReplyNotification");
        mDatabaseRepMark = database.getReference("Street").child("ReplyMarks");

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser().getUid();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A connection that is still being set up also counts as connected here; no active network
        // gives false.
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // This registers the call-state listener before mediaPlayer is created a few lines below.
        // Its null checks make any call event in between a no-op.
        callStateListener();

        postProfile = (ImageView) findViewById(R.id.post_profile);
        postUserName = (TextView) findViewById(R.id.userName);
        postTime = (TextView) findViewById(R.id.tvTime);
        postDate = (TextView) findViewById(R.id.tvDate);
        love = (ImageView) findViewById(R.id.love);
        mStatus = (TextView) findViewById(R.id.cardStatus);
        mark = (ImageView) findViewById(R.id.mark);
        mVerifyView = (ImageView) findViewById(R.id.verifyView);
        comment = (ImageView) findViewById(R.id.comment);
        tvMark = (TextView) findViewById(R.id.tvMark);
        tvListenCount = (TextView) findViewById(R.id.playCount);
        tvComment = (TextView) findViewById(R.id.tvComment);
        tvMarkCount = (TextView) findViewById(R.id.markCount);
        tvCommentCount = (TextView) findViewById(R.id.commentCount);
        postTime = (TextView) findViewById(R.id.tvTime);
        postDate = (TextView) findViewById(R.id.tvDate);
        mCardPhoto = (ImageView) findViewById(R.id.cardImage);
        love = (ImageView) findViewById(R.id.love);
        tvLoveCount = (TextView) findViewById(R.id.loveCount);
        mStatus = (TextView) findViewById(R.id.cardStatus);
        mButtonPlay = (ImageView) findViewById(R.id.btnPlay);
        mRelative = (RelativeLayout) findViewById(R.id.audioLayout);
        mHeartCount = (TextView) findViewById(R.id.heartCount);
        heart = (ImageView) findViewById(R.id.heart);
        commentStatus = (TextView) findViewById(R.id.userComment);
        commentProfile = (ImageView) findViewById(R.id.profilePhoto);
        commentUserName = (TextView) findViewById(R.id.user_Name);
        mCommentTime = (TextView) findViewById(R.id.commentTime);
        mComVerifyView = (ImageView) findViewById(R.id.comVerifyView);
        mCommentView = (TextView) findViewById(R.id.userComment);
        mReplyView = (ImageView) findViewById(R.id.replyView);
        mReplyCount = (TextView) findViewById(R.id.replyCount);
        mTextViewReply = (TextView) findViewById(R.id.textReply);
        mCommentPhoto = (ImageView) findViewById(R.id.commentImage);
        mReplyInput = (EditText) findViewById(R.id.inputComment);
        mButtonSend = (ImageButton) findViewById(R.id.btnSend);
        mProgress = new ProgressDialog(this);
        mRecycler = (RecyclerView) findViewById(R.id.replyList);
        mediaPlayer = new MediaPlayer();
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull to refresh only shows a toast and hides the spinner after 2000 ms; it reloads no
        // data.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(NotificationCommentActivity.this, "Refresh", Toast.LENGTH_SHORT).show();

                //Stop Refresh after 2 second
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        mRecycler.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        // This later call overrides the setHasFixedSize(true) just above, so the list is laid out
        // as having a variable size.
        mRecycler.setHasFixedSize(false);
        // With nested scrolling off, the reply list does not scroll on its own inside the
        // surrounding scrolling layout.
        mRecycler.setNestedScrollingEnabled(false);
        mRecycler.setLayoutManager(mLayoutManager);

        // Builds the adapter over Street/Reply/com_key. startListening begins delivery of reply
        // rows, and onDestroy stops it.
        loadPostComment();
        adapter.startListening();

        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postReply();
            }
        });

        mReplyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // length() counts spaces, while postReply trims the text, so input made only of
                // spaces shows the send icon but posts nothing.
                if (mReplyInput.length() > 0) {
                    mButtonSend.setImageResource(R.drawable.ic_chat_send);
                } else {
                    mButtonSend.setImageResource(R.drawable.ic_post_empty);
                }
            }
        });

        // The post listener picks a layout from the first child found, in the order audio, voice,
        // post_image, status. For example, a post holding both post_image and status is shown as
        // an image. The node is expected to hold uid and date.
        listeners.add("post", mPostDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // This local user_uid is the post author's uid and hides the field of the same
                // name inside this listener; the author lookup below uses it.
                String user_uid = dataSnapshot.child("uid").getValue().toString();
                String date = dataSnapshot.child("date").getValue().toString();

                // The raw date string is shown in postTime; postDate is not set here.
                postTime.setText(date);


                if (dataSnapshot.hasChild("audio")) {

                    final String audio = dataSnapshot.child("audio").getValue().toString();
                    if (dataSnapshot.hasChild("audio_status")) {

                        String audio_status = dataSnapshot.child("audio_status").getValue().toString();
                        mStatus.setText(audio_status);
                        mStatus.setTextSize(16);
                        mRelative.setVisibility(View.VISIBLE);
                        tvLoveCount.setVisibility(View.VISIBLE);
                        love.setVisibility(View.VISIBLE);
                        mCardPhoto.setVisibility(View.GONE);
                        mStatus.setVisibility(View.VISIBLE);

                    } else {
                        mRelative.setVisibility(View.VISIBLE);
                        tvLoveCount.setVisibility(View.VISIBLE);
                        love.setVisibility(View.VISIBLE);
                        mCardPhoto.setVisibility(View.GONE);
                        mStatus.setVisibility(View.VISIBLE);
                    }
                    // The click listener is set again on each post update, so it always captures
                    // the latest audio URL. A tap stops playback if the player is running and
                    // otherwise starts it.
                    mButtonPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mediaPlayer.isPlaying()){
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                // a released player cannot be reused, so start over with a fresh one
                                mediaPlayer = new MediaPlayer();
                                mButtonPlay.setImageResource(R.drawable.ic_audio_play);
                            }
                            else
                                playAudio(audio);
                        }
                    });

                } else if (dataSnapshot.hasChild("voice")) {
                    mRelative.setVisibility(View.VISIBLE);
                    tvLoveCount.setVisibility(View.VISIBLE);
                    love.setVisibility(View.VISIBLE);
                    mCardPhoto.setVisibility(View.GONE);
                    mStatus.setVisibility(View.GONE);

                } else if (dataSnapshot.hasChild("post_image")) {

                    if (dataSnapshot.hasChild("image_status")) {
                        String image_status = dataSnapshot.child("image_status").getValue().toString();
                        mStatus.setText(image_status);
                        mCardPhoto.setVisibility(View.VISIBLE);
                    }

                    String image_url = dataSnapshot.child("post_image").getValue().toString();
                    mRelative.setVisibility(View.GONE);
                    tvLoveCount.setVisibility(View.GONE);
                    love.setVisibility(View.GONE);
                    mCardPhoto.setVisibility(View.VISIBLE);

                    Picasso.with(NotificationCommentActivity.this).load(image_url).error(R.drawable.placeholder).into(mCardPhoto);
                } else if (dataSnapshot.hasChild("status")) {

                    String status = dataSnapshot.child("status").getValue().toString();
                    mStatus.setText(status);
                    mRelative.setVisibility(View.GONE);
                    tvLoveCount.setVisibility(View.GONE);
                    love.setVisibility(View.GONE);
                    mCardPhoto.setVisibility(View.GONE);
                }

                // The author listener is added again, under the same name "postUser", on each post
                // update, and reads the thumbnail, name and optional verify flag of that user.
                mUserDatabase = database.getReference("Users").child(user_uid);
                listeners.add("postUser", mUserDatabase, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String thumbnail = dataSnapshot.child("thumbnail").getValue().toString();
                        String userName = dataSnapshot.child("name").getValue().toString();

                        postUserName.setText(userName);
                        Picasso.with(NotificationCommentActivity.this).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(postProfile);

                        // The badge shows only when verify exists and its text is exactly "true";
                        // any other value, or no value, hides it.
                        if (dataSnapshot.hasChild("verify")) {
                            String verifyStatus = dataSnapshot.child("verify").getValue().toString();
                            if (verifyStatus.equals("true")) {
                                mVerifyView.setVisibility(View.VISIBLE);
                            } else {
                                mVerifyView.setVisibility(View.GONE);
                            }
                        } else {
                            mVerifyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        listeners.add("markCount", mMarkCount, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Counts one child per user who marked the post. A count of 1 gives "Mark", while
                // 0 or 2 gives "Marks".
                tvMarkCount.setText(dataSnapshot.getChildrenCount() + "");

                if (dataSnapshot.getChildrenCount() == 1) {
                    tvMark.setText("Mark");
                } else {
                    tvMark.setText("Marks");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        listeners.add("commentCount", mCommentCount, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                tvCommentCount.setText(dataSnapshot.getChildrenCount() + "");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        listeners.add("listenCount", mListenCount, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children of Listening_Count/post_key are counted, and the number is shown in
                // tvLoveCount beside the play controls.
                tvLoveCount.setText(dataSnapshot.getChildrenCount() + "");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        listeners.add("marks", mMarks, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Looks for the current uid under Marks/post_key to choose between the filled and
                // the empty mark icon.
                if (dataSnapshot.child(post_key).hasChild(mAuth.getCurrentUser().getUid())) {
                    mark.setImageResource(R.drawable.ic_marked);
                } else {
                    mark.setImageResource(R.drawable.ic_mark);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        listeners.add("commentRef", mCommentRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Fills the comment card. time is parsed with Long.parseLong, so it must be stored as a
        // whole number, and it is shown as the text that GetTimeAgo.getTimeAgo returns.
        listeners.add("comment", mCommentRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String uid = dataSnapshot.child("uid").getValue().toString();
                long time = Long.parseLong(dataSnapshot.child("time").getValue().toString());

                String lastSeenTime = GetTimeAgo.getTimeAgo(time, getApplicationContext());
                mCommentTime.setText(lastSeenTime);

                // commentStatus and mCommentView are both bound to R.id.userComment, so they are
                // the same TextView. The four branches cover text and photo, text only, photo
                // only, and neither.
                if (dataSnapshot.hasChild("comment") && dataSnapshot.hasChild("photo")) {

                    String comment = dataSnapshot.child("comment").getValue().toString();
                    String photo = dataSnapshot.child("photo").getValue().toString();
                    commentStatus.setText(comment);
                    mCommentPhoto.setVisibility(View.VISIBLE);
                    Picasso.with(NotificationCommentActivity.this).load(photo).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(mCommentPhoto);
                } else if (dataSnapshot.hasChild("comment") && !dataSnapshot.hasChild("photo")) {
                    String comment = dataSnapshot.child("comment").getValue().toString();

                    mCommentView.setVisibility(View.VISIBLE);
                    mCommentView.setText(comment);
                } else if (dataSnapshot.hasChild("photo") && !dataSnapshot.hasChild("comment")) {
                    String photo = dataSnapshot.child("photo").getValue().toString();
                    mCommentPhoto.setVisibility(View.VISIBLE);
                    mCommentView.setVisibility(View.GONE);
                    Picasso.with(NotificationCommentActivity.this).load(photo).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(mCommentPhoto);

                } else {
                    mCommentView.setVisibility(View.VISIBLE);

                }

                // Loads the comment author's name, thumbnail and verify flag, as the post author
                // listener does, but into the comment card's views.
                mDatabaseUsers = database.getReference("Users").child(uid);
                listeners.add("commentUser", mDatabaseUsers, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String thumbnail = dataSnapshot.child("thumbnail").getValue().toString();
                        String userName = dataSnapshot.child("name").getValue().toString();
                        commentUserName.setText(userName);
                        Picasso.with(NotificationCommentActivity.this).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(commentProfile);

                        if (dataSnapshot.hasChild("verify")) {
                            String verifyStatus = dataSnapshot.child("verify").getValue().toString();
                            if (verifyStatus.equals("true")) {
                                mComVerifyView.setVisibility(View.VISIBLE);
                            } else {
                                mComVerifyView.setVisibility(View.GONE);
                            }
                        } else {
                            mComVerifyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Chooses the comment heart icon by whether the current uid is a child of ComMark/com_key.
        listeners.add("heart", mDatabaseComMark.child(com_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(mAuth.getCurrentUser().getUid())) {
                    heart.setImageResource(R.drawable.ic_marked);
                } else {
                    heart.setImageResource(R.drawable.ic_mark);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Listens to the same ComMark/com_key node as "heart" but shows its child count, one child
        // per user who marked the comment.
        listeners.add("heartCount", mDatabaseComMark.child(com_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mHeartCount.setText(dataSnapshot.getChildrenCount() + "");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Shows the number of replies, which is the child count of Street/Reply/com_key.
        listeners.add("replyCount", mReplyRef, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mReplyCount.setText(dataSnapshot.getChildrenCount() + "");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This is set before the read is made so that the snapshot it delivers is acted
                // on.
                mProcessLove = true;

                // This reads the whole ComMark node, not only com_key, and then looks inside
                // child(com_key) for the current uid.
                mDatabaseComMark.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A single read of ComMark per click; the flag lets only one read after a
                        // click toggle the mark.
                        if (mProcessLove) {
                            if (dataSnapshot.child(com_key).hasChild(mAuth.getCurrentUser().getUid())) {

                                // Already marked: removing the uid child lowers the count that the
                                // "heartCount" listener shows by one.
                                mDatabaseComMark.child(com_key).child(mAuth.getCurrentUser().getUid()).removeValue();
                                mProcessLove = false;

                            } else {
                                // Not marked: this writes ComMark/com_key/uid/uid = uid, which
                                // adds one child for "heartCount" and switches the icon through
                                // "heart".
                                mDatabaseComMark.child(com_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                mProcessLove = false;

                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }
        });

    }

    /**
     * Streams the given URL through the shared player. With no connection it only shows a toast.
     */
    private void playAudio(String audio) {

        if (!isConnected) {
            Toast.makeText(NotificationCommentActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
        } else {
            // reset() returns the player to its idle state, which setDataSource requires even if
            // it was used before.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(audio);
            } catch (IOException e) {
                // On a bad source the method returns with the player idle, and the button keeps
                // the play icon.
                e.printStackTrace();
                return;
            }
            // prepareAsync() buffers off the main thread, and start() waits until the source is
            // ready. A source that cannot be prepared ends in the completion listener below.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();

                    mButtonPlay.setImageResource(R.drawable.ic_audio_stop);
                }
            });
            mediaPlayer.prepareAsync();

            // When playback ends, the icon is reset and the player is stopped and released, then
            // replaced with a fresh one. The new player has no listeners until the next playAudio
            // call sets them.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mButtonPlay.setImageResource(R.drawable.ic_audio_play);
                    mp.stop();
                    mp.release();
                    mediaPlayer = new MediaPlayer();
                }
            });
        }
    }

    /**
     * Builds the reply list from every child of Street/Reply/com_key mapped to Replies. Each row
     * shows its author, relative time, text and its own heart with a mark count.
     */
    private void loadPostComment() {

        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Replies>()
                .setQuery(mNewReplyDatabase, Replies.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<Replies, NotificationCommentViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final NotificationCommentViewHolder viewHolder, int position, @NonNull Replies model) {

                // The reply's key from the adapter's snapshot; it identifies this reply both under
                // Street/Reply/com_key and under ReplyMarks.
                final String reply_key = getRef(position).getKey();

                // A recycled holder may still hold listeners for the reply it showed before, so
                // they are cleared before this reply's listeners are added.
                viewHolder.listeners.removeAll();
                viewHolder.listeners.add("reply", mNewReplyDatabase.child(reply_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // time is parsed as a number; postReply stores it as
                        // ServerValue.TIMESTAMP, which the server fills in as milliseconds.
                        final long time = Long.parseLong(dataSnapshot.child("time").getValue().toString());
                        final String uuid = dataSnapshot.child("uid").getValue().toString();

                        String lastSeenTime = GetTimeAgo.getTimeAgo(time, getApplicationContext());
                        viewHolder.setTime(lastSeenTime);

                        mUserDatabase = database.getReference("Users");
                        viewHolder.listeners.add("user", mUserDatabase.child(uuid), new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Row authors are read from "profile_photo", while the post and
                                // comment cards read "thumbnail".
                                final String userName = (String) dataSnapshot.child("name").getValue();
                                final String thumb_image = (String) dataSnapshot.child("profile_photo").getValue();

                                viewHolder.setUsername(userName);
                                viewHolder.setThumbnail(getApplicationContext(), thumb_image);


                                if (dataSnapshot.hasChild("verify")) {
                                    String verifyStatus = dataSnapshot.child("verify").getValue().toString();
                                    if (verifyStatus.equals("true")) {
                                        viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                    } else {
                                        viewHolder.mVerifyView.setVisibility(View.GONE);
                                    }
                                } else {
                                    viewHolder.mVerifyView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                viewHolder.setComment(model.getReply());
                // setHeart registers the row's "heart" listener, which switches the icon by
                // whether the current uid appears under ReplyMarks/reply_key.
                viewHolder.setHeart(reply_key);

                // The child count of ReplyMarks/reply_key, one child per user who marked the
                // reply, becomes the row's heart count.
                viewHolder.listeners.add("markCount", mDatabaseRepMark.child(reply_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        viewHolder.mHeartCount.setText(dataSnapshot.getChildrenCount() + "");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                viewHolder.heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before the read so that its result is acted on, and cleared by
                        // whichever branch toggles the mark.
                        mProcessMark = true;

                        // This reads the whole ReplyMarks node and toggles the current uid under
                        // reply_key: an existing child is removed, and otherwise uid/uid = uid is
                        // written.
                        mDatabaseRepMark.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (mProcessMark) {
                                    if (dataSnapshot.child(reply_key).hasChild(mAuth.getCurrentUser().getUid())) {
                                        mDatabaseRepMark.child(reply_key).child(mAuth.getCurrentUser().getUid()).removeValue();
                                        mProcessMark = false;
                                    } else {
                                        mDatabaseRepMark.child(reply_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                        mProcessMark = false;
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }
                });

            }

            @Override
            @NonNull
            public NotificationCommentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                // Inflates reply_row without attaching it, since RecyclerView adds the view
                // itself.
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.reply_row, viewGroup, false);

                return new NotificationCommentViewHolder(view);
            }

            // A row that leaves the list stops hearing the reply it showed.
            @Override
            public void onViewRecycled(@NonNull NotificationCommentViewHolder holder) {
                holder.listeners.removeAll();
            }
        };

        mRecycler.setAdapter(adapter);
    }

    /**
     * Posts the trimmed input as a reply under Street/Reply/com_key. It does nothing when the text
     * is empty, and only shows a toast when offline.
     */
    private void postReply() {

        final String reply = mReplyInput.getText().toString().trim();
        if (!isConnected) {
            Toast.makeText(NotificationCommentActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(reply)) {

            mProgress.setMessage("Post reply....");
            mProgress.show();

            // push() makes a new unique child key, and that key becomes reply_key for the
            // notification.
            DatabaseReference newPost = mReplyDatabase.child(com_key).push();
            final String reply_key = newPost.getKey();
            Map<String, Object> replyMap = new HashMap<>();
            replyMap.put("uid", mAuth.getCurrentUser().getUid());
            replyMap.put("reply", reply);
            replyMap.put("time", ServerValue.TIMESTAMP);
            // "key" stores the parent comment's key, not the new reply's key.
            replyMap.put("key", com_key);
            // The four fields go out as one write, so no row sees the reply without its time. The
            // success toast and the notification follow the result of that write.
            newPost.setValue(replyMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    if (task.isSuccessful()) {
                        // The current user gets no notification for replying to themselves, and
                        // everyone else listed as user_uid does.
                        if (!(mAuth.getCurrentUser().getUid()).equals(user_uid)) {

                            // getKey() here is just com_key, so the entry lives at
                            // AllNotifications/user_uid/com_key, and each new reply on the same
                            // comment overwrites the same entry.
                            DatabaseReference userNotificationRef = database.getReference("AllNotifications").child(user_uid).child(com_key);
                            final String userNotificationKey = userNotificationRef.getKey();

                            // Short month, day, two-digit year, then hour and minute with AM or
                            // PM, with three spaces before the time, in the device's default
                            // locale and time zone.
                            String currentDate = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

                            HashMap NotificationData = new HashMap();
                            NotificationData.put("from", mCurrentUser);
                            NotificationData.put("type", "reply");
                            NotificationData.put("reply_key", reply_key);
                            NotificationData.put("com_key", com_key);
                            NotificationData.put("post_key", post_key);
                            NotificationData.put("date", currentDate);

                            Map replyDetails = new HashMap();
                            replyDetails.put("AllNotifications/" + user_uid + "/" + userNotificationKey, NotificationData);

                            // A separate write of only the sender uid to
                            // ReplyNotification/user_uid/com_key, made apart from the
                            // updateChildren call below.
                            mReplyNotification.child(user_uid).child(userNotificationKey).child("from").setValue(mCurrentUser);

                            // A key holding slashes in updateChildren writes NotificationData at
                            // that full path from the root. The completion result is ignored.
                            database.getReference().updateChildren(replyDetails, new DatabaseReference.CompletionListener() {

                                @Override
                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                }
                            });
                        }

                        // The dialog closes and the success toast shows once the reply is written,
                        // whether or not the notification writes finish. The input is cleared only
                        // on success.
                        mProgress.dismiss();
                        Toast.makeText(NotificationCommentActivity.this, "Reply posted", Toast.LENGTH_SHORT).show();
                        mReplyInput.setText("");
                    } else {
                        // On failure the typed text stays in the input, so the user can send it
                        // again.
                        mProgress.dismiss();
                        Toast.makeText(NotificationCommentActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Listens to the phone's call state so the shared player stops when a call starts. onDestroy
     * unregisters it with LISTEN_NONE.
     */
    private void callStateListener() {

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                switch (state) {

                    case TelephonyManager.CALL_STATE_IDLE:
                        // Stops the player again on return to idle, but only if an earlier ring or
                        // off-hook event set ongoingCall; playback is not resumed.
                        if (mediaPlayer != null && ongoingCall) {
                            ongoingCall = false;
                            mediaPlayer.stop();
                        }
                        break;

                    // OFFHOOK has no body and falls through, so answering or placing a call is
                    // handled the same way as ringing.
                    case TelephonyManager.CALL_STATE_OFFHOOK:

                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            ongoingCall = true;
                        }

                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // keep the reply list scroll position for when the screen comes back
        mBundleRecyclerViewState = new Bundle();
        // Saves the layout manager's state, which includes the first visible position, into the
        // static bundle.
        Parcelable listState = mRecycler.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bundle is null only until the first onPause in this process. After that it holds the
        // state saved by the last instance that paused.
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets go of what onCreate started: the reply list, the screen's listeners, the call-state
        // listener and the player.
        adapter.stopListening();
        // Detaching the adapter drops the list's hold on it after stopListening has ended its
        // updates.
        mRecycler.setAdapter(null);
        listeners.removeAll();
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Releases whichever player the field holds now, which may be the fresh one created after
        // a stop or a completion.
        mediaPlayer.release();
    }

    /**
     * Static, so a row holds no reference to the activity; it gets its data through the setters
     * and the listeners added in onBindViewHolder. Each holder owns a Listeners object, which is
     * cleared on bind and recycle.
     */
    public static class NotificationCommentViewHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView mOverFlow, heart, mVerifyView;
        TextView mReplyCount, mHeartCount, replyUserName, mReplyView, mTextViewReply;

        DatabaseReference mDatabaseComMark, mCommentListeningDatabase, mDatabaseRepMark;
        FirebaseAuth mAuth;
        Listeners listeners = new Listeners();

        public NotificationCommentViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

            replyUserName = (TextView) mView.findViewById(R.id.userName);

            mHeartCount = (TextView) mView.findViewById(R.id.heartCount);

            mOverFlow = (ImageView) mView.findViewById(R.id.commentMenu);

            heart = (ImageView) mView.findViewById(R.id.heart);
            mReplyView = (TextView) mView.findViewById(R.id.userReply);
            mTextViewReply = (TextView) mView.findViewById(R.id.textReply);
            mVerifyView = (ImageView) mView.findViewById(R.id.verifyView);
            // This holder's mDatabaseComMark points at Street/Love, not at the ComMark node used
            // by the activity. setHeart uses mDatabaseRepMark.
            mDatabaseComMark = FirebaseDatabase.getInstance().getReference().child("Street").child("Love");
            mCommentListeningDatabase = FirebaseDatabase.getInstance().getReference().child("Street").child("CommListen");
            mDatabaseRepMark = FirebaseDatabase.getInstance().getReference().child("Street").child("ReplyMarks");
            mAuth = FirebaseAuth.getInstance();
        }

        /**
         * Each setter looks up its view by id on every call instead of using the fields set in the
         * constructor.
         */
        public void setUsername(String userName) {
            TextView user_name = (TextView) mView.findViewById(R.id.userName);
            user_name.setText(userName);
        }

        public void setComment(String comment) {
            TextView userComment = (TextView) mView.findViewById(R.id.userReply);
            userComment.setText(comment);
        }

        public void setTime(String time) {
            TextView reply_time = (TextView) mView.findViewById(R.id.commentTime);
            reply_time.setText(time);
        }

        public void setThumbnail(Context ctx, String thumbnail) {

            ImageView reply_profile = (ImageView) mView.findViewById(R.id.profilePhoto);
            // The user placeholder stays in place while loading and is also shown when the image
            // fails to load.
            Picasso.with(ctx).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(reply_profile);
        }

        public void setHeart(final String love_key) {
            // Registered under "heart" in this row's own listeners. It redraws the icon whenever
            // marks on love_key change, until the row is rebound or recycled.
            listeners.add("heart", mDatabaseRepMark.child(love_key), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild(mAuth.getCurrentUser().getUid())) {
                        heart.setImageResource(R.drawable.ic_marked);
                    } else {
                        heart.setImageResource(R.drawable.ic_mark);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

    }
}
