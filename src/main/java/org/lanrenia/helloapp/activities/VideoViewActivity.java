/*
 * Shows one post's video and its live comment thread, and lets the signed-in user post, mark,
 * reply to and delete comments. onCreate reads user_id and post_id from the launching intent and
 * builds the database references. It then keeps a listener on Street/Post/<post_id> that passes
 * the video URL to playVideo, and calls loadPostComments to build a FirebaseRecyclerAdapter over
 * Street/Comments/<post_id>. Each bound row attaches its own value listeners (comment, block list,
 * author, heart, marks, replies) to its holder's Listeners, which are cleared on rebind and on
 * recycle. postComment writes a new comment node and, on another user's post, a notification.
 * onDestroy detaches the post listener, the adapter and the call-state listener that pauses
 * playback during phone calls.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Fade;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.classes.Utilities;
import org.lanrenia.helloapp.dialogs.CommentMarkActivity;
import org.lanrenia.helloapp.dialogs.ReplyActivity;
import org.lanrenia.helloapp.models.Comments;

public class VideoViewActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener{

    private TextView mAudioLink;
    private ProgressDialog mProgressDialog;
    private DatabaseReference mDatabase, mUserDatabase, mBlockDatabase, mDatabaseUsers, mCommentDatabase;
    private FirebaseAuth mAuth;
    /**
     * Uid of the post's owner, from the intent extra "user_id"; postCommentText sends the comment
     * notification to this user unless the commenter is that same user.
     */
    private String user_id;
    /**
     * Key of the post under Street/Post; it also names the comment list Street/Comments/<post_id>
     * and the CommentAlert entry for this screen.
     */
    private String post_id;
    private VideoView videoView;
    private ImageView mButtonPlay;
    private ProgressBar mProgress;
    private MediaController mediaController;
    private MediaPlayer mediaPlayer;
    private ImageButton btnSent, btnPhoto;
    private LinearLayoutManager mLayoutManager;
    private Uri mImageUri = null;
    private ImageView mPhotoHolder;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecycler;
    private EditText inputComment;
    private String current_user;
    private Query mQueryCurrentPost;
    private DatabaseReference mCommentListeningDatabase, mDatabaseReply, mDatabaseComments;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private Handler myHandler = new android.os.Handler();
    private DatabaseReference mFriendsDatabase, mDatabaseComMark, mCommentNotification;
    private Utilities utils;
    /**
     * Set on a mark tap and cleared by that tap's one-time ComMark read.
     */
    private boolean mProcessLove = false;
    private FirebaseRecyclerAdapter adapter;
    /**
     * Holds the activity-level listener on the post, registered under the name "post"; onDestroy
     * calls removeAll on it.
     */
    private final Listeners mListeners = new Listeners();
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 77;
    private static final int GALLERY_REQUEST = 1;
    private FirebaseDatabase database;
    private StorageReference mStorage;
    /**
     * Measured once in onCreate from the active network; postComment checks this stored value, so
     * a connection lost or regained later is not seen until the screen is created again.
     */
    private boolean isConnected = false;

    /**
     * True only while playback was paused by a ringing or off-hook call, so the idle state resumes
     * the video only in that case.
     */
    private boolean ongoingCall = false;
    private Runnable runnable;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so the saved list position outlives this instance: a later VideoViewActivity
     * restores whatever position was last saved in onPause, whichever post that was.
     */
    private static Bundle mBundleRecyclerViewState;

    /**
     * Order matters here: the extras and the current uid must be read before the references that
     * embed them are built, and loadPostComments must create the adapter before startListening is
     * called on it. getExtras and getCurrentUser are dereferenced with no null check, so the
     * screen needs both extras and a signed-in user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        //Change Action bar title text
        getSupportActionBar().setTitle("Video");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        user_id = getIntent().getExtras().getString("user_id");
        post_id = getIntent().getExtras().getString("post_id");
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser().getUid();
        // Registers for call-state changes before the video view is looked up; the listener checks
        // videoView for null before using it.
        callStateListener();

        database = FirebaseDatabase.getInstance();
        mDatabase = database.getReference("Street").child("Post");

        mUserDatabase = database.getReference("Users");

        mBlockDatabase = database.getReference("BlockList");

        mDatabaseUsers = database.getReference("Users").child(current_user);

        mDatabaseReply = database.getReference("Street").child("Reply");

        // Two comment references exist: this one is fixed to the current post and backs the
        // adapter and the per-row listeners, while mCommentDatabase is the parent Street/Comments,
        // to which writes and deletes append post_id themselves.
        mDatabaseComments = database.getReference("Street").child("Comments").child(post_id);

        mCommentDatabase = database.getReference("Street").child("Comments");

        mDatabaseComMark = database.getReference("Street").child("ComMark");

        mCommentListeningDatabase = database.getReference("Street").child("CommListen");

        mCommentNotification = database.getReference("CommentNotification");

        mFriendsDatabase = database.getReference("Friends").child(current_user);

        videoView = (VideoView) findViewById(R.id.video_view);
        mButtonPlay = (ImageView) findViewById(R.id.btnPlay);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        //CHECK FOR INTERNET CONNECTION
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connected only when an active network exists and is connected or connecting; a null
        // active network counts as offline.
        isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        //ProgressDialog for data upload
        mProgressDialog = new ProgressDialog(VideoViewActivity.this);
        mProgressDialog.setCancelable( true );

        btnSent = (ImageButton)findViewById(R.id.btnSend);
        inputComment = (EditText)findViewById(R.id.inputComment);
        mRecycler = (RecyclerView)findViewById(R.id.videoCommentList);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));

        mediaPlayer = new MediaPlayer();
        mediaController = new MediaController(this);

        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        //Set the cursor on inputComment
        inputComment.requestFocus();

        btnSent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postComment();
            }
        });

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Reload the comments after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // Runs 2000 ms after the pull: it hides the spinner, then swaps adapters.
                        // Stopping the old adapter before loadPostComments replaces the field
                        // keeps it from listening on with no reference left, and the new adapter
                        // shows nothing until it is started.
                        mRefreshLayout.setRefreshing(false);
                        adapter.stopListening();
                        loadPostComments();
                        adapter.startListening();
                    }
                }, 2000);
            }
        });

        //Mark the user as commenting while typing
        inputComment.addTextChangedListener(new TextWatcher() {
            // isTyping is never set to true in the shown code, so the guard always passes and
            // every text change writes both commenting flags.
            boolean isTyping = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Raises the flag in two places, Users/<uid>/commenting and
                // CommentAlert/<post_id>/<uid>/commenting. Only the first is reset by the delayed
                // task below; the CommentAlert entry is removed in onBackPressed.
                if(!isTyping) {
                    mDatabaseUsers.child("commenting").setValue(true);
                    database.getReference("CommentAlert").child(post_id).child(current_user).child("commenting").setValue(true);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(inputComment.length() > 0) {
                    btnSent.setImageResource(R.drawable.ic_chat_send);
                }else{
                    btnSent.setImageResource(R.drawable.ic_post_empty);
                }

                // Each change schedules its own reset 5000 ms later, and keystrokes in between set
                // the flag back to true. Example: keys at 0 s, 4 s and 6 s give false at 5 s, true
                // again at 6 s, and false from 9 s on, while the last reset still fires at 11 s.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDatabaseUsers.child("commenting").setValue(false);
                    }
                }, 5000);
            }
        });

        // This listener stays attached until the screen is destroyed, so every change to the post
        // runs the video setup again.
        mListeners.add("post", mDatabase.child(post_id), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
              // A missing post does nothing and leaves any loaded video in place. post_video wins
              // over shared_video when both exist. With neither, nothing plays and the play button
              // keeps its earlier handler. Playback starts on every change to the post node, not
              // just on the first read, and the play button's handler captures the URL from the
              // latest read.
              if (dataSnapshot.exists()){

                  //IF THE ORIGINAL POST HAS ATTACHED VIDEO

                  if (dataSnapshot.hasChild("post_video")) {
                      final String video = dataSnapshot.child("post_video").getValue().toString();
                      playVideo(video);
                      mButtonPlay.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              mButtonPlay.setVisibility(View.GONE);
                              playVideo(video);
                          }
                      });
                  }

                  //IF THE POST HAS SHARED VIDEO

                  else if (dataSnapshot.hasChild("shared_video")) {
                      final String video = dataSnapshot.child("shared_video").getValue().toString();
                      playVideo(video);
                      mButtonPlay.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              mButtonPlay.setVisibility(View.GONE);
                              playVideo(video);
                          }
                      });
                  }
              }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        videoView.setOnPreparedListener(this);
        // At the end of playback the play button is shown again; tapping it hides the button and
        // calls playVideo again with the captured URL.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mButtonPlay.setVisibility(View.VISIBLE);

            }
        });

        //Buffering for Video
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Shows the spinner between the buffering-start and buffering-end reports;
                // returning false marks the event as not handled, as MediaPlayer.OnInfoListener
                // defines.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        mProgress.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        mProgress.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });

        // The adapter exists only after loadPostComments, so startListening has to follow it; the
        // refresh handler and onDestroy use the same field.
        loadPostComments();
        adapter.startListening();


    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    //PLAY THE VIDEO MESSAGE;
    private void playVideo(String video) {
        // The progress bar is shown and hidden again within this one call. Visible buffering comes
        // from the info listener set in onCreate. seekTo(1) asks for the position 1 ms into the
        // video before start is called.
        mProgress.setVisibility(ProgressBar.VISIBLE);
        videoView.setVideoPath(video);
        videoView.seekTo(1);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);
        videoView.start();
        mProgress.setVisibility(ProgressBar.GONE);
    }

    /**
     * Builds a new adapter over Street/Comments/<post_id> and attaches it. The caller must stop
     * the previous adapter before and call startListening afterwards, as each call replaces it.
     */
    private void loadPostComments() {

        // The query is the whole Street/Comments/<post_id> node with no ordering clause, so rows
        // follow key order, which for push keys is creation order; each child is mapped to
        // Comments.
        FirebaseRecyclerOptions<Comments> options = new FirebaseRecyclerOptions.Builder<Comments>()
                .setQuery(mDatabaseComments, Comments.class).build();

        adapter = new FirebaseRecyclerAdapter<Comments, VideoViewActivity.VideoCommentViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final VideoCommentViewHolder viewHolder, final int position, @NonNull Comments model) {
                // The row's key, taken from the adapter's snapshot at this position, ties every
                // listener below to the same comment.
                final String comm_key = getRef(position).getKey();
                // Clearing first stops a reused holder from hearing the comment it showed before;
                // otherwise another comment's data could repaint this row.
                viewHolder.listeners.removeAll();

                // Everything that needs the author's uid waits for this listener, because the uid
                // is read from the comment node rather than from the model; the listeners added
                // inside it are added again each time the comment changes.
                viewHolder.listeners.add("comment", mDatabaseComments.child(comm_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){

                            //Display the time
                            String time = dataSnapshot.child("time").getValue().toString();
                            // time and uid are read with toString after only an exists check on
                            // the comment.
                            final String user_key = dataSnapshot.child("uid").getValue().toString();

                            GetTimeAgo getTimeAgo = new GetTimeAgo();
                            // time holds the server timestamp in milliseconds written by
                            // postCommentText; it is passed with the application context to
                            // GetTimeAgo, and the result becomes the row's time text.
                            String lastTime = getTimeAgo.getTimeAgo(Long.parseLong(time), getApplicationContext());

                            viewHolder.setTime(lastTime);

                            //Hide the comment when either user has blocked the other
                            viewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // The whole BlockList is read on every change to it. The row
                                    // is hidden when the commenter's entry lists the current user,
                                    // or when the current user's entry lists the commenter.
                                    // Example: BlockList/A/B exists, A wrote the comment and B is
                                    // viewing, so the row is hidden; the same holds with the roles
                                    // swapped.
                                    if (dataSnapshot.child(user_key).hasChild(current_user)
                                            || dataSnapshot.child(current_user).hasChild(user_key)) {
                                        viewHolder.mView.setVisibility(View.GONE);
                                    } else {
                                        viewHolder.mView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                            // A comment with a photo child shows the photo, using the placeholder
                            // while it loads and on error; without one the image view is hidden,
                            // so a recycled row shows no earlier picture.
                            if (dataSnapshot.hasChild("photo")){

                                final String photo = dataSnapshot.child("photo").getValue().toString();
                                viewHolder.mComImage.setVisibility(View.VISIBLE);
                                Picasso.with(VideoViewActivity.this).load(photo).placeholder(R.drawable.placeholder)
                                        .error(R.drawable.placeholder).into(viewHolder.mComImage);

                                viewHolder.mTextViewReply.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openReplyActivity(comm_key, user_key, post_id);
                                    }
                                });

                                // A view keeps only its last click handler, so this handler and
                                // the one set after binding replace each other, and whichever is
                                // set later wins; the two differ only by the "Working.." toast.
                                viewHolder.markView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toast.makeText(VideoViewActivity.this, "Working..", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(VideoViewActivity.this, CommentMarkActivity.class);
                                        intent.putExtra("comm_id", comm_key);
                                        startActivity(intent);
                                    }
                                });
                            }else {
                                viewHolder.mComImage.setVisibility(View.GONE);
                            }

                            // The reply text and the reply icon both open ReplyActivity with this
                            // comment, its author and the post; the photo branch sets the same
                            // handler on the text, so the outcome is the same either way.
                            viewHolder.mTextViewReply.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openReplyActivity(comm_key, user_key, post_id);
                                }
                            });

                            viewHolder.mReplyView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openReplyActivity(comm_key, user_key, post_id);
                                }
                            });

                            //Display the value of the username
                            viewHolder.listeners.add("user", mUserDatabase.child(user_key), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // When the user node is missing, the name, photo, badge and
                                    // menu handler are left as they were.
                                    if (dataSnapshot.exists()){
                                        String user_name = (String) dataSnapshot.child("name").getValue();
                                        String thumb_image = (String) dataSnapshot.child("thumbnail").getValue();

                                        viewHolder.setUsername(user_name);
                                        viewHolder.setThumbnail(getApplicationContext(), thumb_image);

                                        if (dataSnapshot.hasChild("verify")){
                                            String verify = dataSnapshot.child("verify").getValue().toString();
                                            // The badge shows only when verify, read as a string,
                                            // equals "true"; any other value or a missing child
                                            // hides it.
                                            if (verify.equals("true")){
                                                viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                            }else {
                                                viewHolder.mVerifyView.setVisibility(View.GONE);
                                            }
                                        }else {
                                            viewHolder.mVerifyView.setVisibility(View.GONE);
                                        }

                                        //Check for username and open it's profile
                                        viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Tapping your own name does nothing; other names
                                                // open UserProfileActivity for the comment's author.
                                                if (!mAuth.getCurrentUser().getUid().equals(user_key)) {
                                                    Intent intent = new Intent(VideoViewActivity.this, UserProfileActivity.class);
                                                    intent.putExtra("user_id", user_key);
                                                    startActivity(intent);
                                                }
                                            }
                                        });

                                        viewHolder.mOverFlow.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // The overflow menu is wired only after the author
                                                // loads; the delete it offers checks ownership again
                                                // against the database.
                                                showMenu(viewHolder.mOverFlow, position, comm_key);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                // The comment text comes from the model the adapter deserialized, so it appears at
                // once, while the rest of the row waits for its listeners.
                viewHolder.setComment(model.getComment());
                viewHolder.setHeart(comm_key);

                // Opens CommentMarkActivity with the comment key under "comm_id"; for photo
                // comments, see the note in the photo branch on which handler wins.
                viewHolder.markView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(VideoViewActivity.this, CommentMarkActivity.class);
                        intent.putExtra("comm_id", comm_key);
                        startActivity(intent);
                    }
                });

                //Mark button toggles the current user's mark on the comment
                viewHolder.heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProcessLove = true;
                        // A one-time read of the current ComMark data decides between add and
                        // remove.
                        mDatabaseComMark.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (mProcessLove){
                                    // Toggles on Street/ComMark/<comm_key>/<uid>: if present it is
                                    // removed, if absent it is written as {uid: uid}. Example:
                                    // with marks from two other users, a tap adds a third child,
                                    // and the count listener shows 3 with the label "marks"; a
                                    // second tap removes it again and brings the count back to 2.
                                    // The whole ComMark node is downloaded to check this one
                                    // child.
                                    if (dataSnapshot.child(comm_key).hasChild(mAuth.getCurrentUser().getUid())){
                                        mDatabaseComMark.child(comm_key).child(mAuth.getCurrentUser().getUid()).removeValue();
                                        mProcessLove = false;
                                    }else {

                                        mDatabaseComMark.child(comm_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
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

                //Display the count for Heart Comments
                viewHolder.listeners.add("markCount", mDatabaseComMark.child(comm_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The count is the number of users who marked this comment, one child
                        // each; a missing node counts as 0.
                        final long comm_count = dataSnapshot.getChildrenCount();
                        viewHolder.mHeartCount.setText(comm_count + "");

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                //Display the count for Reply Comments
                viewHolder.listeners.add("replyCount", mDatabaseReply.child(comm_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Replies are counted as children of Street/Reply/<comm_key>, so the row
                        // shows 0 while that node is missing.
                        final long reply_count = dataSnapshot.getChildrenCount();
                        viewHolder.mReplyCount.setText(reply_count + "");

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                //Set Plural or Singular on "mark"
                viewHolder.listeners.add("markLabel", database.getReference("Street").child("ComMark").child(comm_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final long comMark_count = dataSnapshot.getChildrenCount();

                        // Only exactly one mark reads "mark"; 0 and 2 or more read "marks". This
                        // listens on the same node as the count listener, through a separate
                        // reference built from the root.
                        if (comMark_count == 1) {
                            viewHolder.markView.setText("mark");
                        } else {
                            viewHolder.markView.setText("marks");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            @Override
            @NonNull
            public VideoCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Every row uses comment_row, inflated without attaching to the parent, because
                // RecyclerView adds it itself.
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.comment_row, parent, false);

                return new VideoViewActivity.VideoCommentViewHolder(itemView);
            }

            // A row that leaves the list stops hearing the comment it showed.
            @Override
            public void onViewRecycled(@NonNull VideoCommentViewHolder viewHolder) {
                viewHolder.listeners.removeAll();
            }
        };
        mRecycler.setAdapter(adapter);
    }

    //View holder class for comments
    public static class VideoCommentViewHolder extends RecyclerView.ViewHolder {

        DatabaseReference mDatabaseComMark, mCommentListeningDatabase;
        FirebaseAuth mAuth;
        /**
         * Per-row registry of the value listeners bound for the current comment, under the names
         * "comment", "block", "user", "heart", "markCount", "replyCount" and "markLabel";
         * removeAll runs on bind and on recycle.
         */
        Listeners listeners = new Listeners();

        ImageView heart, mOverFlow, mComImage, mReplyView, mVerifyView;

        View mView;
        TextView userName, mHeartCount, mCommentView, mReplyCount, mTextViewReply, markView;
        ImageButton mPlay;

        public VideoCommentViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            userName = (TextView) mView.findViewById(R.id.userName);
            mHeartCount = (TextView) mView.findViewById(R.id.heartCount);
            heart = (ImageView) mView.findViewById(R.id.heart);
            mOverFlow = (ImageView) mView.findViewById(R.id.commentMenu);
            mComImage = (ImageView) mView.findViewById(R.id.commentImage);
            mCommentView = (TextView) mView.findViewById(R.id.userComment);
            mReplyView = (ImageView) mView.findViewById(R.id.replyView);
            mReplyCount = (TextView) mView.findViewById(R.id.replyCount);
            mTextViewReply = (TextView) mView.findViewById(R.id.textReply);
            markView = (TextView) mView.findViewById(R.id.comMark);
            mVerifyView = (ImageView) mView.findViewById(R.id.verifyView);

            // These are the same paths as the activity's mDatabaseComMark and
            // mCommentListeningDatabase, built again here because a static nested class cannot
            // reach the activity's instance fields.
            mDatabaseComMark = FirebaseDatabase.getInstance().getReference().child("Street").child("ComMark");

            mCommentListeningDatabase = FirebaseDatabase.getInstance().getReference().child("Street").child("CommListen");

            mAuth = FirebaseAuth.getInstance();
        }

        public void setUsername(String username) {
            TextView user_name = (TextView) mView.findViewById(R.id.userName);
            user_name.setText(username);

        }
        public void setComment(String comment) {
            TextView user_comment = (TextView) mView.findViewById(R.id.userComment);
            user_comment.setText(comment);
        }

        public void setTime(String time) {
            TextView commentTime = (TextView) mView.findViewById(R.id.commentTime);
            commentTime.setText(time);
        }

        public void setThumbnail(final Context ctx, final String thumbnailUrl) {
            final ImageView profilePhoto = (ImageView) mView.findViewById(R.id.profilePhoto);

            Picasso.with(ctx).load(thumbnailUrl).placeholder(R.drawable.user).error(R.drawable.user).into(profilePhoto);
        }

        /**
         * Shows the filled heart when the current user's uid is a child of
         * Street/ComMark/<comm_key> and the outline otherwise, updating on each change, so a tap
         * shows up once its write lands. A signed-in user is required, since getCurrentUser is
         * dereferenced.
         */
        public void setHeart(String comm_key){
            listeners.add("heart", mDatabaseComMark.child(comm_key), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild(mAuth.getCurrentUser().getUid())){
                        heart.setImageResource(R.drawable.ic_marked);
                    }else {
                        heart.setImageResource(R.drawable.ic_mark);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Passes the comment key, its author's uid and the post key to ReplyActivity under the extras
     * "comm_id", "user_id" and "post_id".
     */
    private void openReplyActivity(String com_key, String uid, String post_id) {

        Intent intent = new Intent(VideoViewActivity.this, ReplyActivity.class);
        intent.putExtra("comm_id", com_key);
        intent.putExtra("user_id", uid);
        intent.putExtra("post_id", post_id);
        startActivity(intent);
    }

    /**
     * Each tap builds a new popup from user_post_menu, whose listener captures the row position
     * and comment key from bind time.
     */
    private void showMenu(ImageView anchorView, int position, String key) {
        PopupMenu popup = new PopupMenu(VideoViewActivity.this, anchorView);
        //Inflating our menu resource
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.user_post_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(position, key));
        popup.show();
    }

    //Click listener for popup menu item
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;
        private String com_key;

        public MyMenuItemClickListener(int position, String key) {
            this.position = position;
            this.com_key = key;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Only action_delete_post is handled, and it reports the click as consumed; any other
            // item falls through to false.
            switch (item.getItemId()) {

                case R.id.action_delete_post:
                    mCommentDatabase.child(post_id).child(com_key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The comment may already be gone
                            if (!dataSnapshot.exists()) {
                                return;
                            }
                            // Ownership is rechecked at click time from the stored uid, so only
                            // the comment's author removes it and others get a toast; the row then
                            // leaves the list through the adapter's own listener.
                            String com_uid = dataSnapshot.child("uid").getValue().toString();
                            if (com_uid.equals(mAuth.getCurrentUser().getUid())) {
                                mCommentDatabase.child(post_id).child(com_key).removeValue();
                            } else {
                                Toast.makeText(VideoViewActivity.this, "Not your comment", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // true is returned before the read completes, so the menu closes whatever the
                    // outcome.
                    return true;

                default:
            }
            return false;
        }
    }

    private void openGallery() {
        // Asks for any image type; the result comes back through onActivityResult with
        // GALLERY_REQUEST.
        Intent intent = new Intent( Intent.ACTION_PICK );
        intent.setType( "image/*" );
        startActivityForResult( intent, GALLERY_REQUEST );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clears this user's CommentAlert entry for the post after the back key; the entry is
        // cleared only in this method.
        database.getReference("CommentAlert").child(post_id).child(current_user).removeValue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two-step flow: the gallery result launches the cropper, and the cropper's result arrives
        // later in this same method under CROP_IMAGE_ACTIVITY_REQUEST_CODE. A cancelled pick,
        // whose resultCode is not OK, stops at the first step.
        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {

            Uri uri = data.getData();

            // Crops with guidelines shown and asks for an output of 1020 by 1020 pixels.
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setRequestedSize(1020, 1020)
                    .start(this);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                // The cropped image's URI is kept in mImageUri and previewed, and the comment
                // field's maximum width is set to 150 pixels.
                mImageUri = result.getUri();

                mPhotoHolder.setVisibility(View.VISIBLE);
                mPhotoHolder.setImageURI(mImageUri);
                inputComment.setMaxWidth(150);

            }
        }
    }

    //Add animation to enter and exit of the activity
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupWindowAnimations() {
        // Slides in on entry and fades on return, 1000 ms each; this needs API 21, as the
        // annotation states.
        Slide slide = new Slide();
        slide.setDuration(1000);
        getWindow().setEnterTransition(slide);

        Fade goExit = new Fade();
        goExit.setDuration(1000);
        getWindow().setReturnTransition(goExit);
    }

    @Override
    public void onPause() {
        super.onPause();

        //save RecyclerView state
        mBundleRecyclerViewState = new Bundle();
        // Saves the layout manager state, which includes the scroll position, in the static bundle
        // each time the screen pauses.
        Parcelable listState = mRecycler.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        //restore RecyclerView state
        if (mBundleRecyclerViewState != null) {
            // Runs on every resume, including the first one after onCreate whenever an earlier
            // instance saved a state.
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }
    }


    private void postComment() {
        // With no connection only a toast appears; otherwise the progress dialog stays up until
        // postCommentText dismisses it on each of its branches.
        if (!isConnected){
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();

        }else {
            mProgressDialog.setMessage("Posting comment....");
            mProgressDialog.show();

            postCommentText();
        }
    }

    private void postCommentText() {
        // Leading and trailing spaces are trimmed, so a comment made only of spaces counts as
        // empty.
        final String comment = inputComment.getText().toString().trim();
        if (!TextUtils.isEmpty(comment)) {
            // push creates a new key that sorts by creation time under Street/Comments/<post_id>;
            // the four children are written by separate setValue calls, so listeners may see the
            // node before all of its fields arrive.
            DatabaseReference dbPush = mCommentDatabase.child(post_id).push();
            final String comKey = dbPush.getKey();
            dbPush.child("uid").setValue(mAuth.getCurrentUser().getUid());
            dbPush.child("comment").setValue(comment);
            dbPush.child("time").setValue(ServerValue.TIMESTAMP);
            // Success or failure is judged only on this last write, of "key"; the three earlier
            // writes have no completion handler.
            dbPush.child("key").setValue(post_id).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {

                        // No notification is sent when you comment on your own post.
                        if (!mAuth.getCurrentUser().getUid().equals(user_id)) {
                            // getKey returns the last path segment, so notification_id is post_id
                            // itself: each owner has one AllNotifications entry per post, and a
                            // newer comment by anyone overwrites the previous entry.
                            String notification_id = database.getReference("AllNotifications").child(user_id).child(post_id).getKey();

                            // Local device time as text, in the default locale: month
                            // abbreviation, day, two-digit year, then 12-hour time with an AM/PM
                            // marker.
                            String current_date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

                            HashMap<String, Object> notificationMap = new HashMap<>();
                            notificationMap.put("from", current_user);
                            notificationMap.put("type", "comment");
                            notificationMap.put("post", post_id);
                            notificationMap.put("com_key", comKey);
                            notificationMap.put("date", current_date);

                            Map<String, Object> updatedMap = new HashMap<>();
                            // The slash-joined key makes updateChildren, called on the root, write
                            // the whole map at AllNotifications/<owner>/<post_id>; the
                            // CommentNotification write beside it is separate.
                            updatedMap.put("AllNotifications/" + user_id + "/" + notification_id, notificationMap);
                            mCommentNotification.child(user_id).child(notification_id).child("from").setValue(current_user);

                            database.getReference().updateChildren(updatedMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                }
                            });
                        }

                        // The dialog is dismissed and the field cleared without waiting for the
                        // notification writes to finish.
                        mProgressDialog.dismiss();
                        Toast.makeText(VideoViewActivity.this, "Comment posted", Toast.LENGTH_SHORT).show();
                        inputComment.setText("");
                    }else {
                        mProgressDialog.dismiss();
                        Toast.makeText(VideoViewActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();

                    }
                }
            });
        } else {
            // Empty input also dismisses the dialog that postComment showed.
            mProgressDialog.dismiss();
            Toast.makeText(this, "Field is empty", Toast.LENGTH_SHORT).show();
        }
    }

    private void callStateListener() {
        // get the telephony manager
        telephonyManager =
                (TelephonyManager) getSystemService(VideoViewActivity.this.TELEPHONY_SERVICE);

        // Create a new PhoneStateListener
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook both pause playback; idle resumes only if a call had paused
                // it. Example: a video is playing and a call rings, so playback pauses and
                // ongoingCall becomes true; when the call ends the flag is cleared and playback
                // starts again. An idle report with no earlier call pause changes nothing.
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (videoView != null) {
                            videoView.pause();
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Phone idle. Start playing.
                        if (videoView != null) {
                            if (ongoingCall) {
                                ongoingCall = false;
                                videoView.start();
                            }
                        }
                        break;
                }
            }
        };
        // Call-state listening stays active until onDestroy switches it to LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Stops the post listener, the comments adapter and the call-state listener started in
     * onCreate; dropping the adapter recycles its rows, which removes their listeners.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListeners.removeAll();
        adapter.stopListening();
        mRecycler.setAdapter(null);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

}
