/*
 * Plays the audio attached to one post and shows that post's comments as a live list, with a box
 * for writing new comments. onCreate reads the post and owner ids from the intent and builds the
 * database references from them. It then attaches a listener that copies the post's audio location
 * into the audio field, and builds the comment adapter. playMusic uses that field, so pressing
 * play only has a source once the post read has arrived. Each bound row attaches its own listeners
 * for the comment, its author, the block list, mark and reply counts. Those row listeners are
 * cleared when the row is rebound or recycled. onDestroy releases the player, the seek-bar ticks,
 * the call listener and all database listeners.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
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
import android.widget.ProgressBar;
import android.widget.SeekBar;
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

import java.io.IOException;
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

public class AudioPlayActivity extends AppCompatActivity {

    private MediaController mediaController;
    private VideoView videoView;
    private ImageView mButtonPlay;

    private SwipeRefreshLayout mRefreshLayout;

    /**
     * One player serves the whole activity: created in onCreate, reset on every play in playMusic,
     * paused and resumed around phone calls, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Shown by postComment before a write starts; postCommentText dismisses it on success, on
     * failure and on empty input.
     */
    private ProgressDialog mProgressDialog;

    private FirebaseDatabase database;
    /**
     * mDatabaseComments points at Street/Comments/<post_id> and feeds the adapter;
     * mCommentDatabase is its parent Street/Comments, used for pushing and deleting by post id.
     */
    private DatabaseReference mDatabase, mUserDatabase, mDatabaseComments, mCommentDatabase, mBlockDatabase, mCommentListeningDatabase;
    private DatabaseReference mFriendsDatabase, mCommentNotification, mDatabaseUsers, mDatabaseReply, mDatabaseComMark;
    private FirebaseAuth mAuth;
    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    /**
     * Replaced by every call to loadPostComments, so it always holds the adapter most recently
     * attached to the recycler, which is the one onDestroy stops.
     */
    private FirebaseRecyclerAdapter adapter;
    private Query mQueryCurrentPost;

    private ImageButton btnSent, btnPhoto;
    private EditText inputComment;

    private StorageReference mStorage;


    /**
     * post_id and user_id come from the intent; user_id is compared with the signed-in uid to
     * decide whether the post owner gets a comment notification; current_user is that signed-in
     * uid.
     */
    private String post_id, current_user, user_id;
    /**
     * Location handed to MediaPlayer.setDataSource; stays null until the post listener has
     * delivered a snapshot with an audio or shared_audio child.
     */
    private String audio;
    private ProgressBar mProgress;
    private SeekBar mSeekBar;
    private TextView mAudioLink;
    /**
     * The tick most recently posted by updateSeekBar, kept so onDestroy can remove the pending
     * one.
     */
    private Runnable runnable;
    /**
     * Built with no looper argument, so it runs its tasks on the thread that constructs the
     * activity, the main thread, where touching the seek bar is allowed.
     */
    private Handler myHandler = new Handler();

    //SaveInstance
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so it outlives this instance: the next AudioPlayActivity created in the same process
     * restores the scroll position saved by the last onPause.
     */
    private static Bundle mBundleRecyclerViewState;

    /**
     * Request code that onActivityResult matches to tell a gallery pick apart from a crop result.
     */
    private static final int GALLERY_REQUEST = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 77;

    private Uri mImageUri = null;
    private ImageView mPhotoHolder;
    /**
     * One flag shared by all rows. A heart tap sets it, and the ComMark read that follows clears
     * it after toggling the mark.
     */
    private boolean mProcessLove = false;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Remembers that a call paused the player, so only such a pause is undone when the line goes
     * idle.
     */
    private boolean ongoingCall = false;
    private Utilities utils;
    /**
     * Sampled once in onCreate; postComment relies on this value, so connectivity changes after
     * launch are not seen.
     */
    private boolean isConnected = false;
    /**
     * Holds the activity-level post listener, registered under the key "post"; onDestroy clears it
     * with removeAll.
     */
    private Listeners listeners = new Listeners();

    public AudioPlayActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_play);
        // NOSENSOR keeps the orientation from following the device sensor, so turning the phone
        // does not recreate the activity and restart the player and lists.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);


        //GET POST KEY
        user_id = getIntent().getExtras().getString("user_id");
        // Both extras are expected: with no extras at all getExtras() returns null and onCreate
        // throws before any view is set up.
        post_id = getIntent().getExtras().getString("post_id");

        //FIREBASE STUFFS
        mAuth = FirebaseAuth.getInstance();
        // A signed-in user is required; getCurrentUser() returns null otherwise and this line
        // throws.
        current_user = mAuth.getCurrentUser().getUid();
        // Registered before the player exists at the line creating it below, which is why the call
        // handler checks mediaPlayer for null.
        callStateListener();

        database = FirebaseDatabase.getInstance();
        mDatabase = database.getReference("Street").child("Post");
        mUserDatabase = database.getReference("Users");
        mBlockDatabase = database.getReference("BlockList");
        mDatabaseUsers = database.getReference("Users").child(current_user);
        mDatabaseReply = database.getReference("Street").child("Reply");
        // Depends on post_id read above; this reference is the query the adapter lists and the
        // node each row's comment listener reads.
        mDatabaseComments = database.getReference("Street").child("Comments").child(post_id);
        mCommentDatabase = database.getReference("Street").child("Comments");
        mDatabaseComMark = database.getReference("Street").child("ComMark");
        mCommentListeningDatabase = database.getReference("Street").child("CommListen");
        mCommentNotification = database.getReference("CommentNotification");
        mFriendsDatabase = database.getReference("Friends").child(current_user);

        videoView = findViewById(R.id.video_view);
        mButtonPlay = findViewById(R.id.btn_play);
        mSeekBar = findViewById(R.id.seekAudio);
        mProgress = findViewById(R.id.progress);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, so isConnected becomes false and comment
        // posting is refused.
        isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();


        mProgressDialog = new ProgressDialog(this);
        // The user may dismiss the dialog; the write still runs and its completion still shows a
        // toast.
        mProgressDialog.setCancelable(true);

        btnSent = findViewById(R.id.btnSend);
        inputComment = findViewById(R.id.inputComment);
        mRecycler = findViewById(R.id.audioCommentList);

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecycler.setHasFixedSize(true);
        // The recycler gets its own default, top-to-bottom manager; onPause and onResume save and
        // restore the state of whichever manager getLayoutManager() returns.
        mRecycler.setLayoutManager(new LinearLayoutManager(this));

        mediaPlayer = new MediaPlayer();

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        inputComment.requestFocus();
        btnSent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All sending goes through postComment, which checks connectivity before touching
                // the text.
                postComment();
            }
        });

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The refresh spinner is stopped after 2000 ms. Then the old adapter stops
                // listening, and a new adapter is built over the same query and starts listening.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                        adapter.stopListening();
                        loadPostComments();
                        adapter.startListening();
                    }
                }, 2000);

            }
        });

        // isTyping stays false, so every text change writes commenting=true to both the user node
        // and CommentAlert/<post_id>/<uid>.
        inputComment.addTextChangedListener(new TextWatcher() {
            boolean isTyping = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (!isTyping) {
                    mDatabaseUsers.child("commenting").setValue(true);
                    database.getReference("CommentAlert").child(post_id).child(current_user).child("commenting").setValue(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send icon shows a ready state only while the box holds at least one
                // character, whitespace included.
                if (inputComment.length() > 0) {
                    btnSent.setImageResource(R.drawable.ic_chat_send);
                } else {
                    btnSent.setImageResource(R.drawable.ic_post_empty);
                }
                //Statement to say there is no edittext activity
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each keystroke schedules its own reset. Keystrokes at 0 s, 1 s and 2 s
                        // write true immediately and false at 5 s, 6 s and 7 s, so the flag ends
                        // false 5 s after the last keystroke; the CommentAlert entry is not reset
                        // here.
                        mDatabaseUsers.child("commenting").setValue(false);
                    }
                }, 5000);
            }
        });

        // When both children exist, audio is preferred over shared_audio. A snapshot with neither,
        // or a missing post, leaves audio as it was.
        listeners.add("post", mDatabase.child(post_id), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    if (dataSnapshot.hasChild("audio")) {
                        audio = dataSnapshot.child("audio").getValue().toString();

                    } else if (dataSnapshot.hasChild("shared_audio")) {
                        audio = dataSnapshot.child("shared_audio").getValue().toString();
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Reached at the end of playback, so the button offers play again without any tap.
                mButtonPlay.setImageResource(R.drawable.ic_music_play);
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int i2) {
                // The spinner follows the player's buffering state; returning false leaves these
                // info events unhandled.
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

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {

            }
        });


        mButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A playing player is stopped rather than paused, so the next play starts over;
                // playMusic resets it before reuse.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mButtonPlay.setImageResource(R.drawable.ic_music_play);
                } else {
                    mButtonPlay.setImageResource(R.drawable.ic_music_stop);
                    playMusic();
                }
            }
        });

        // All three callbacks are empty, so dragging the bar does not move playback; the bar is
        // only driven by updateSeekBar.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The adapter must exist before startListening, and loadPostComments is what creates it.
        loadPostComments();
        adapter.startListening();

    }

    /**
     * Builds a new adapter over Street/Comments/<post_id> and attaches it to the recycler,
     * replacing any earlier one; callers start it listening afterwards.
     */
    private void loadPostComments() {


        FirebaseRecyclerOptions<Comments> options = new FirebaseRecyclerOptions.Builder<Comments>()
                .setQuery(mDatabaseComments, Comments.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<Comments, AudioCommentViewHolder>(options) {

            @NonNull
            @Override
            public AudioCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                View commView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.comment_row, parent, false);

                return new AudioCommentViewHolder(commView);

            }

            @Override
            protected void onBindViewHolder(@NonNull final AudioCommentViewHolder viewHolder, final int position, @NonNull final Comments model) {
                // The database key of the comment at this position; every listener and click
                // handler below is tied to it.
                final String comm_key = getRef(position).getKey();

                // A recycled holder may still carry listeners from the comment it showed before;
                // clearing them first stops that comment's updates from overwriting this row.
                viewHolder.listeners.removeAll();
                viewHolder.listeners.add("comment", mDatabaseComments.child(comm_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {

                            // Both time and uid are required: a comment missing either makes
                            // getValue() return null and toString() throw.
                            String time = dataSnapshot.child("time").getValue().toString();
                            final String user_key = dataSnapshot.child("uid").getValue().toString();

                            //GET THE TIME OF THE COMMENT
                            long commentTime = Long.parseLong(time);
                            GetTimeAgo getTimeAgo = new GetTimeAgo();
                            final String ago = getTimeAgo.getTimeAgo(commentTime, getApplicationContext());
                            viewHolder.setTime(ago);

                            // Listens to the whole BlockList node. If the author A has current
                            // user B under BlockList/A, or B has A under BlockList/B, the row is
                            // hidden; otherwise it is shown.
                            viewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.child(user_key).hasChild(current_user)
                                            || dataSnapshot.child(current_user).hasChild(user_key)) {
                                        viewHolder.mView.setVisibility(View.GONE);
                                    } else
                                        viewHolder.mView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                            // Photo comments reveal the image view and load the stored photo
                            // address, with a placeholder while it loads or if it fails.
                            if (dataSnapshot.hasChild("photo")) {
                                String photo = dataSnapshot.child("photo").getValue().toString();
                                viewHolder.mComImage.setVisibility(View.VISIBLE);
                                Picasso.with(AudioPlayActivity.this)
                                        .load(photo)
                                        .placeholder(R.drawable.placeholder)
                                        .error(R.drawable.placeholder)
                                        .into(viewHolder.mComImage);

                                viewHolder.mTextViewReply.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openReplyActivity(comm_key, user_key, post_id);
                                    }
                                });

                                viewHolder.markView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toast.makeText(AudioPlayActivity.this, "Working..", Toast.LENGTH_SHORT).show();
                                        Intent markIntent = new Intent(AudioPlayActivity.this, CommentMarkActivity.class);
                                        markIntent.putExtra("comm_id", comm_key);
                                        startActivity(markIntent);
                                    }
                                });

                            } else {
                                viewHolder.mComImage.setVisibility(View.GONE);
                            }

                            // Reply text and reply icon open the same screen with the comment,
                            // author and post ids.
                            viewHolder.mTextViewReply.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openReplyActivity(comm_key, user_key, post_id);
                                }
                            });

                            viewHolder.mReplyView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openReplyActivity(comm_key, user_key, post_id);
                                }
                            });

                            // The author's profile supplies name, thumbnail and verification
                            // badge; a missing profile leaves the row's earlier values untouched.
                            viewHolder.listeners.add("user", mUserDatabase.child(user_key), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        String name = (String) dataSnapshot.child("name").getValue();
                                        String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();

                                        viewHolder.setUsername(name);
                                        viewHolder.setThumbnail(getApplicationContext(), thumbnail);


                                        if (dataSnapshot.hasChild("verify")) {

                                            String verify = dataSnapshot.child("verify").getValue().toString();

                                            // Comparing the string form means both a boolean true
                                            // and the text "true" show the badge.
                                            if (verify.equals("true")) {
                                                viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                            } else {
                                                viewHolder.mVerifyView.setVisibility(View.GONE);
                                            }
                                        } else {
                                            viewHolder.mVerifyView.setVisibility(View.GONE);
                                        }

                                        viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Tapping your own name does nothing; anyone else's
                                                // opens their profile.
                                                if (mAuth.getCurrentUser().getUid().equals(user_key)) {
                                                } else {
                                                    Intent userProfile = new Intent(AudioPlayActivity.this, UserProfileActivity.class);
                                                    userProfile.putExtra("user_id", user_key);
                                                    startActivity(userProfile);
                                                }
                                            }
                                        });

                                        viewHolder.mOverFlow.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The position and key captured at bind time go to
                                                // the popup menu.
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

                // The comment text comes from the adapter's model, not from the comment listener
                // above.
                viewHolder.setComment(model.getComment());
                // Adds the heart listener to this holder's set, so it is cleared along with the
                // rest on rebind or recycle.
                viewHolder.setHeart(comm_key);

                // Open the list of marks for this comment
                viewHolder.markView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent markIntent = new Intent(AudioPlayActivity.this, CommentMarkActivity.class);
                        markIntent.putExtra("comm_id", comm_key);
                        startActivity(markIntent);
                    }
                });

                // A tap reads ComMark once and toggles the current user's entry under this
                // comment.
                viewHolder.heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mProcessLove = true;

                        mDatabaseComMark.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A single read of the ComMark node per tap. The flag lets only
                                // one read after a tap toggle the mark, and it is cleared in both
                                // branches.
                                if (mProcessLove) {
                                    // An existing entry under ComMark/<comm_key>/<uid> means the
                                    // comment is marked, so the tap removes it; otherwise it
                                    // writes uid there.
                                    if (dataSnapshot.child(comm_key).hasChild(mAuth.getCurrentUser().getUid())) {
                                        mDatabaseComMark.child(comm_key).child(mAuth.getCurrentUser().getUid()).removeValue();
                                        mProcessLove = false;

                                    } else {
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

                // The mark count is the number of users under ComMark/<comm_key>, and it updates
                // live as others toggle.
                viewHolder.listeners.add("markCount", mDatabaseComMark.child(comm_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int count = (int) dataSnapshot.getChildrenCount();
                        viewHolder.mHeartCount.setText(count + "");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The reply count is the number of children under Street/Reply/<comm_key>.
                viewHolder.listeners.add("replyCount", mDatabaseReply.child(comm_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int count = (int) dataSnapshot.getChildrenCount();
                        viewHolder.mReplyCount.setText(count + "");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // Same node as the mark count. A count of exactly 1 reads "mark"; 0, 2 or more
                // read "marks".
                viewHolder.listeners.add("markLabel", database.getReference("Street").child("ComMark").child(comm_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int count = (int) dataSnapshot.getChildrenCount();

                        if (count == 1) {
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

            // A row that leaves the list stops hearing the comment it showed.
            @Override
            public void onViewRecycled(@NonNull AudioCommentViewHolder holder) {
                holder.listeners.removeAll();
            }

        };

        // Setting the adapter replaces any earlier one, so the old adapter must already have
        // stopped listening, as the refresh handler does.
        mRecycler.setAdapter(adapter);

        //Stop the refresh layout if its refreshing
        if (mRefreshLayout.isRefreshing()) {
            // Also ends the refresh spinner here when this runs during a pull to refresh.
            mRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * The reply screen receives the comment id, its author and the post id as extras.
     */
    private void openReplyActivity(String comm_key, String user_key, String post_key) {
        Intent replyIntent = new Intent(AudioPlayActivity.this, ReplyActivity.class);
        replyIntent.putExtra("comm_id", comm_key);
        replyIntent.putExtra("user_id", user_key);
        replyIntent.putExtra("post_id", post_key);
        startActivity(replyIntent);
    }

    //Show popUpMenu
    private void showMenu(ImageView mOvertflow, int position, String key) {
        // The popup is anchored to the row's overflow icon and uses the user_post_menu items.
        PopupMenu popUpMenu = new PopupMenu(AudioPlayActivity.this, mOvertflow);
        MenuInflater menuInflater = popUpMenu.getMenuInflater();
        menuInflater.inflate(R.menu.user_post_menu, popUpMenu.getMenu());
        popUpMenu.setOnMenuItemClickListener(new MyMenuItemClickListener(position, key));
        popUpMenu.show();
    }

    //PopUpMenu Class
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Captured when the menu opens, so a later click acts on the comment that was tapped even
         * if the list has changed.
         */
        private int position;
        private String com_key;

        public MyMenuItemClickListener(int position, String com_key) {
            this.position = position;
            this.com_key = com_key;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_delete_post:

                    // The comment is read once before deleting so its author can be checked.
                    mCommentDatabase.child(post_id).child(com_key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A comment that is already gone has nothing to delete
                            if (!dataSnapshot.exists()) {
                                return;
                            }
                            // Only the author may delete: the stored uid must equal the signed-in
                            // uid, otherwise a toast refuses.
                            if (dataSnapshot.child("uid").getValue().toString().equals(mAuth.getCurrentUser().getUid())) {
                                mCommentDatabase.child(post_id).child(com_key).removeValue();
                            } else {
                                Toast.makeText(AudioPlayActivity.this, "Not your comment", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // True marks the delete item as handled; every other item falls through to
                    // false.
                    return true;
                default:
            }
            return false;
        }
    }

    //Open Gallery
    private void openGallery() {
        // ACTION_PICK with an image type asks the system for a single image; the result comes back
        // to onActivityResult under GALLERY_REQUEST.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, GALLERY_REQUEST);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removes this user's typing entry for the post, but only when leaving with Back; other
        // exits leave it in place.
        database.getReference("CommentAlert").child(post_id).child(current_user).removeValue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK) {
            // This local variable hides the field, so only the crop result below reaches
            // mImageUri.
            Uri mImageUri = data.getData();

            // The picked image goes to the cropper, which returns under CropImage's own request
            // code, not GALLERY_REQUEST.
            CropImage.activity(mImageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setRequestedSize(1020, 1020)
                    .start(this);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                // The cropped image's location is stored in the field and previewed in
                // mPhotoHolder.
                mImageUri = result.getUri();

                mPhotoHolder.setVisibility(View.VISIBLE);
                mPhotoHolder.setImageURI(mImageUri);
                inputComment.setMaxWidth(150);

            }
        }
    }

    /**
     * A 1000 ms slide on entry and a 1000 ms fade on return; the transition APIs need Lollipop.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupWindowAnimations() {
        Slide slide = new Slide();
        slide.setDuration(1000);
        getWindow().setEnterTransition(slide);

        // Return transition runs when this activity finishes
        Fade fade = new Fade();
        fade.setDuration(1000);
        getWindow().setReturnTransition(fade);
    }

    //SaveInstanceState
    @Override
    public void onPause() {
        super.onPause();

        // Save recycler view state
        mBundleRecyclerViewState = new Bundle();
        // The layout manager's own state, such as the scroll position, is stored in the static
        // bundle.
        Parcelable listState = mRecycler.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore recycler view state
        if (mBundleRecyclerViewState != null) {
            // Only runs after some onPause has filled the bundle, so the first resume restores
            // nothing.
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets go of what onCreate started: the seek bar updates, the player, the call-state
        // listener, the comment list and the post listener.
        myHandler.removeCallbacks(runnable);
        mediaPlayer.release();
        // LISTEN_NONE detaches the call listener, so calls after this no longer touch the player.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        adapter.stopListening();
        mRecycler.setAdapter(null);
        listeners.removeAll();
    }

    /**
     * Posting needs the connectivity sampled at launch; with it, the dialog is shown and
     * postCommentText takes over.
     */
    private void postComment() {

        if (!isConnected) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();

        } else {

            mProgressDialog.setMessage("Posting comment....");
            mProgressDialog.show();

            postCommentText();
        }
    }

    private void postCommentText() {
        // Trimmed first, so input of only spaces counts as empty and reaches the "Field is empty"
        // branch.
        final String commentEditText = inputComment.getText().toString().trim();


        if (!TextUtils.isEmpty(commentEditText)) {

            // push() creates a unique child key on the client before anything is written; the key
            // also goes into the notification.
            DatabaseReference keyRef = mCommentDatabase.child(post_id).push();
            final String comKey = keyRef.getKey();

            Map<String, Object> commentMap = new HashMap<>();
            commentMap.put("uid", mAuth.getCurrentUser().getUid());
            commentMap.put("comment", commentEditText);
            // The server replaces this placeholder with its own time in milliseconds, which the
            // row binder parses as a long.
            commentMap.put("time", ServerValue.TIMESTAMP);
            // The comment's key field holds the post id, not the comment's own key.
            commentMap.put("key", post_id);
            // One write, so no listener sees the comment without its time, and its outcome
            // decides the success or failure toast.
            keyRef.setValue(commentMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {

                        //Send Notification for comments, if you are not the owner of the post
                        if (!mAuth.getCurrentUser().getUid().equals(user_id)) {

                            //Path to the Notification Database
                            String key = database.getReference("AllNotifications").child(user_id).child(post_id).getKey();

                            //Get the date
                            String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

                            // The notification names the commenter, the post and the new comment,
                            // with the date formatted on the device in its local time zone.
                            HashMap<String, Object> commentNotificationMap = new HashMap<>();
                            commentNotificationMap.put("from", current_user);
                            commentNotificationMap.put("type", "comment");
                            commentNotificationMap.put("post", post_id);
                            commentNotificationMap.put("com_key", comKey);
                            commentNotificationMap.put("date", date);


                            // key is the last path segment, so it equals post_id: later comments
                            // on the same post write to the same AllNotifications entry and
                            // replace it.
                            Map commentDetails = new HashMap();
                            commentDetails.put("AllNotifications/" + user_id + "/" + key, commentNotificationMap);

                            // A separate write of the commenter's uid under
                            // CommentNotification/<owner>/<post_id>/from.
                            mCommentNotification.child(user_id).child(key).child("from").setValue(current_user);


                            // A multi-path update from the root writes the notification map at the
                            // path built above; its result is ignored.
                            database.getReference().updateChildren(commentDetails, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                }
                            });

                        }

                        // Only a successful write clears the text box; on failure the text stays
                        // for another try.
                        mProgressDialog.dismiss();

                        Toast.makeText(AudioPlayActivity.this, "Comment posted", Toast.LENGTH_SHORT).show();
                        inputComment.setText("");

                    } else {
                        mProgressDialog.dismiss();
                        Toast.makeText(AudioPlayActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            mProgressDialog.dismiss();
            Toast.makeText(this, "Field is empty", Toast.LENGTH_SHORT).show();
        }
    }

    private void playMusic() {
        // A stopped or completed player has to be reset before a new data source is set
        mediaPlayer.reset();
        // Marks the audio as music for the system's volume handling.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // audio is a path or URL read from the post; if it is null because the post read has
            // not arrived, no source is set and nothing plays.
            mediaPlayer.setDataSource(audio);
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing plays, so the button offers play again.
            mButtonPlay.setImageResource(R.drawable.ic_music_play);
            return;
        }

        // prepareAsync() buffers off the main thread; playback starts once the source is ready.
        // A source that cannot be prepared ends in the completion listener.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();

                // Starts the tick chain only after start(), because updateSeekBar stops
                // rescheduling once isPlaying() is false.
                updateSeekBar(mSeekBar);

                mButtonPlay.setImageResource(R.drawable.ic_music_stop);
                // Both max and progress are in milliseconds, so the bar's range matches the clip
                // length.
                mSeekBar.setMax(mediaPlayer.getDuration());
                mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
            }
        });
        mediaPlayer.prepareAsync();

    }

    /**
     * Sets the bar to the current position and, while playing, re-posts itself every 100 ms; a 30
     * s clip gives about 300 ticks, and the chain ends on the first tick after playback stops.
     */
    private void updateSeekBar(final SeekBar mSeekBar) {

        mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
        if (mediaPlayer.isPlaying()) {
            // A new runnable each tick overwrites the field, so onDestroy always removes the one
            // that is still pending.
            runnable = new Runnable() {
                @Override
                public void run() {
                    updateSeekBar(mSeekBar);
                }

            };
            myHandler.postDelayed(runnable, 100);
        }
    }

    //Function to control the Audio when a Phone Call is received
    private void callStateListener() {
        //Get the telephone manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //Listen for call state changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // OFFHOOK has no break and falls into RINGING, so answering or ringing both pause
                // and set ongoingCall.
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:

                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            ongoingCall = true;
                        }
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null) {
                            // Restarts only if a call paused the player, and clears the flag so
                            // the next idle event does nothing.
                            if (ongoingCall) {
                                ongoingCall = false;
                                mediaPlayer.start();
                            }
                        }
                        break;
                }

            }
        };

        // LISTEN_CALL_STATE delivers call state changes to the listener until onDestroy detaches
        // it.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    //Create the ViewHolder class
    public static class AudioCommentViewHolder extends RecyclerView.ViewHolder {

        /**
         * The row's root view, which the block check hides or shows as a whole.
         */
        View mView;
        TextView userName, mHeartCount, mCommentView, mReplyCount, mTextViewReply, markView;
        ImageView heart, mOverFlow, mComImage, mReplyView, mVerifyView;
        ImageButton mPlay;
        FirebaseAuth mAuth;
        DatabaseReference mDatabaseComMark, mCommentListeningDatabase;
        /**
         * Per-row listener set; the adapter clears it on each bind and when the row is recycled.
         */
        Listeners listeners = new Listeners();

        public AudioCommentViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            userName = mView.findViewById(R.id.userName);
            mHeartCount = mView.findViewById(R.id.heartCount);
            heart = mView.findViewById(R.id.heart);
            mOverFlow = mView.findViewById(R.id.commentMenu);
            mComImage = mView.findViewById(R.id.commentImage);
            mCommentView = mView.findViewById(R.id.userComment);
            mReplyView = mView.findViewById(R.id.replyView);
            mReplyCount = mView.findViewById(R.id.replyCount);
            mTextViewReply = mView.findViewById(R.id.textReply);
            markView = mView.findViewById(R.id.comMark);
            mVerifyView = mView.findViewById(R.id.verifyView);

            // Each holder builds its own ComMark reference, which setHeart uses so the holder
            // works without the activity's fields.
            mDatabaseComMark = FirebaseDatabase.getInstance().getReference().child("Street").child("ComMark");
            mCommentListeningDatabase = FirebaseDatabase.getInstance().getReference().child("Street").child("CommListen");

            mAuth = FirebaseAuth.getInstance();

        }

        public void setUsername(String username) {
            // Looks the view up again instead of using the userName field; both refer to the same
            // id.
            TextView userNameView = mView.findViewById(R.id.userName);
            userNameView.setText(username);
        }

        public void setComment(String comment) {
            TextView commentView = mView.findViewById(R.id.userComment);
            commentView.setText(comment);
        }

        public void setTime(String time) {
            // commentTime has no field and is looked up only here.
            TextView timeView = mView.findViewById(R.id.commentTime);
            timeView.setText(time);
        }

        public void setThumbnail(Context context, String thumbnail) {
            ImageView mImageView = mView.findViewById(R.id.profilePhoto);

            // The default user image shows while the thumbnail loads and when it is missing or
            // fails.
            Picasso.with(context)
                    .load(thumbnail)
                    .placeholder(R.drawable.user)
                    .error(R.drawable.user)
                    .into(mImageView);
        }

        /**
         * The heart is filled while the current user's uid is a child of ComMark/<comm_key>. The
         * listener stays attached while the row shows this comment, so the icon follows later
         * toggles.
         */
        public void setHeart(String comm_key) {
            listeners.add("heart", mDatabaseComMark.child(comm_key), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The uid is read at each update, so the icon reflects whoever is signed in
                    // when the data changes.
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
