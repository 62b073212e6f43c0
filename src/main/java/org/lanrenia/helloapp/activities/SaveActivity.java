/*
 * Shows the signed-in user's saved posts as a live list of post cards. The adapter reads the saved
 * keys under SavePosts/<uid>, and each row looks up the full post under Street/Post/<key>. The row
 * then picks one card layout by checking, in a fixed order, which media child the post has. It
 * also attaches live listeners for the author, the block list and the mark, comment, share, listen
 * and view counters. onCreate must build the database references before loadSavedPost creates the
 * adapter, and loadSavedPost must run before adapter.startListening(). onPause and onResume keep
 * the scroll position in a static Bundle, and onDestroy stops the adapter.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.dialogs.CommentsActivity;
import org.lanrenia.helloapp.dialogs.MarkActivity;
import org.lanrenia.helloapp.dialogs.ShareActivity;
import org.lanrenia.helloapp.models.Street;

/**
 * Activity hosting the saved-posts list. Most fields below are assigned once in onCreate and then
 * read by the adapter's row callbacks, which all run on the main thread.
 */
public class SaveActivity extends AppCompatActivity {

    private RelativeLayout mEmptyView;

    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;

    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Raw-typed field holding the typed adapter built in loadSavedPost. It stays null until that
     * method runs, so onCreate's startListening call and onDestroy's stopListening call both
     * depend on loadSavedPost having run first.
     */
    private FirebaseRecyclerAdapter adapter;

    /**
     * Root reference field; the references actually read below are each built from the database
     * instance in onCreate.
     */
    private DatabaseReference mRootRef;
    /**
     * Street/Post holds the full post records, keyed by post id. Each row looks up its saved key
     * here to find what to draw.
     */
    private DatabaseReference mDatabase;
    private DatabaseReference mDatabaseUsers;
    /**
     * Street/Marks holds one child per post, and under it one child per user who marked that post.
     * The mark counter counts those children, and the mark button toggles the current user's
     * child.
     */
    private DatabaseReference mDatabaseMark;
    /**
     * Street/Loves reference, kept alongside the other per-post counters.
     */
    private DatabaseReference mDatabaseLove;
    /**
     * Friends node. The shared-post branch reads it whole to decide whether to show the add-user
     * icon beside the original poster.
     */
    private DatabaseReference mFriendsDatabase;
    private DatabaseReference mFriendsPost;
    /**
     * Post_Shared holds one child per post, with one child per user who shared it. Its child count
     * is shown in shareCount.
     */
    private DatabaseReference mSharedDatabase;
    /**
     * Street/Comments holds one child per post. The number of children under a post is its comment
     * count.
     */
    private DatabaseReference mDatabaseComments;
    /**
     * BlockList is read whole for each row. A row is hidden when either user has the other listed
     * under their own uid.
     */
    private DatabaseReference mBlockDatabase;
    private DatabaseReference mMarkDatabase;
    /**
     * Street/view_count holds one child per post, with one child per uid that opened the video
     * player from a row. The count therefore counts distinct viewers, not plays.
     */
    private DatabaseReference mViewDatabase;
    /**
     * Street/Listening_Count holds one child per post, with one child per uid that opened the
     * audio player. Writing the same uid again does not raise the count.
     */
    private DatabaseReference mListeningCount;
    /**
     * SavePosts/<uid> is the adapter's query. Each child key is a post id, and the delete menu
     * item removes entries from here only.
     */
    private DatabaseReference mSaveDatabase;
    private Query mPostQuery;
    private ProgressDialog mProgress;

    private FirebaseAuth mAuth;
    private FirebaseDatabase database;

    /**
     * Uid captured once in onCreate. It builds the SavePosts path and is compared against in the
     * block and friends checks, so it does not follow an account change while the screen is open.
     */
    private String mCurrentUser;
    /**
     * Released before the name tap opens a profile screen, but only when it is non-null.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Key under which onPause stores the layout manager's state inside mBundleRecyclerViewState.
     */
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so it outlives this activity instance. A later SaveActivity instance can restore the
     * last scroll position in onResume even after this one is destroyed.
     */
    private static Bundle mBundleRecyclerViewState;

    /**
     * Limit each tap's one-time read to a single toggle. Each flag is set on a tap and cleared
     * after one toggle.
     */
    private boolean mProcessMark = false;
    private boolean mProcessLove = false;
    private boolean mProcessListen = false;
    private boolean isConnected = false;

    private MediaController mediaController;

    private boolean isPlaying = false;
    private boolean mProcessPaddy = false;
    /**
     * Sets up the screen in a required order: references first, because the adapter's query uses
     * mSaveDatabase; then the list and its layout manager; then the adapter; then startListening.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        // Both action bar calls need the activity theme to supply an action bar.
        // getSupportActionBar() returns null when the theme provides none.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Saved Posts");
        // NOSENSOR ignores the device's orientation sensor, so turning the phone does not rotate
        // this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mAuth = FirebaseAuth.getInstance();
        // A signed-in user is a precondition here: getCurrentUser() returns null when nobody is
        // signed in, and getUid() on it throws. The uid read here is reused for every per-user
        // path below.
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();
        mDatabase = database.getReference("Street").child("Post");
        mPostQuery = database.getReference("FriendsPost").child(mCurrentUser).limitToLast(5);
        mDatabaseUsers = database.getReference("Users");
        mBlockDatabase = database.getReference("BlockList");
        mSharedDatabase = database.getReference("Post_Shared");
        mDatabaseMark = database.getReference("Street").child("Marks");
        mMarkDatabase = database.getReference("Street").child("Marks");
        mViewDatabase = database.getReference("Street").child("view_count");
        mDatabaseComments = database.getReference("Street").child("Comments");
        mDatabaseLove = database.getReference("Street").child("Loves");
        mListeningCount = database.getReference("Street").child("Listening_Count");
        mFriendsDatabase = database.getReference("Friends");
        // Each child key under SavePosts/<uid> is treated as a post id and looked up under
        // Street/Post in onBindViewHolder.
        mSaveDatabase = database.getReference("SavePosts").child(mCurrentUser);

        // keepSynced keeps these locations downloaded and fresh in the local cache even when no
        // listener is attached. Rows binding later can therefore fill from cached post, user and
        // mark data.
        mDatabase.keepSynced(true);
        mDatabaseUsers.keepSynced(true);
        mDatabaseMark.keepSynced(true);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh reloads nothing, because every row already updates through its live
        // listeners. It only shows a toast and then hides the spinner after a delay.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(SaveActivity.this, "Refreshed", Toast.LENGTH_SHORT).show();

                // The Handler is created on the main thread, so the Runnable runs there 2000 ms
                // later and may touch the SwipeRefreshLayout directly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });
        mRecycler = (RecyclerView) findViewById(R.id.saveList);
        mLayoutManager = new LinearLayoutManager(this);
        // reverseLayout draws the last adapter position at the top, and FirebaseUI orders a plain
        // reference's children by key. For saved keys A, B and C the screen therefore shows C, B,
        // A from the top down.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        // Declares that the RecyclerView's own size does not depend on the adapter contents, so
        // item changes do not force the list to re-measure itself.
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(mLayoutManager);
        // Must precede startListening, because this call is what assigns the adapter field.
        loadSavedPost();
        // Starts the FirebaseUI query on SavePosts/<uid>. Rows appear as its children arrive, and
        // onDestroy stops it again.
        adapter.startListening();

    }

    /**
     * Builds a FirebaseUI adapter that parses each SavePosts/<uid> child as a Street model and
     * binds it into a street_row card, then installs that adapter on the list. The saved copy only
     * supplies the username and post image. Everything else comes from the live post under
     * Street/Post.
     */
    private void loadSavedPost() {
        FirebaseRecyclerOptions<Street> options = new FirebaseRecyclerOptions.Builder<Street>()

                .setQuery(mSaveDatabase, Street.class)
                .build();
        // Every Firebase listener a row needs is registered through viewHolder.listeners under a
        // fixed name. Those registrations are cleared on each bind and on recycle, so a row only
        // reacts to the post it currently shows.
        adapter = new FirebaseRecyclerAdapter<Street, SavedViewHolder>(options) {

            @NonNull
            @Override
            public SavedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                // Inflating with attachToRoot false takes layout parameters from the parent but
                // leaves attaching the card to RecyclerView, which adds it itself.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.street_row, parent, false);

                return new SavedViewHolder(view);
            }

            // A row that leaves the list stops hearing the post it showed.
            @Override
            public void onViewRecycled(@NonNull SavedViewHolder viewHolder) {
                viewHolder.listeners.removeAll();
            }

            // Binds one saved entry. The post listener chooses the card layout and sets the click
            // targets once the post data arrives. The counter listeners, the mark toggle and the
            // saved copy's username and image are set up directly in this method.
            @Override
            protected void onBindViewHolder(@NonNull final SavedViewHolder viewHolder, int position, @NonNull Street model) {

                // The saved entry's key is the post id. It is used both for the Street/Post lookup
                // and for every per-post counter path below.
                final String post_key = getRef(position).getKey();
                // A reused holder can still carry the previous post's listeners. Clearing them
                // first keeps two posts from writing into the same row.
                viewHolder.listeners.removeAll();

                // This listener stays attached while the row shows this post. Any later edit to the
                // post re-runs the whole block below and rewrites the row's visibility and text.
                // Firebase delivers these callbacks on the main thread, which is why views are
                // touched directly.
                viewHolder.listeners.add("post", mDatabase.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        // When the post record no longer exists, nothing in this block runs, and
                        // the row keeps only what the saved copy and the counters set.
                        if (snapshot.exists()) {
                            // Every post must carry uid, time and date. A missing child makes
                            // getValue() return null, and toString() then throws inside the
                            // callback.
                            final String user_id = snapshot.child("uid").getValue().toString();
                            final String timestamp = snapshot.child("time").getValue().toString();
                            final String date = snapshot.child("date").getValue().toString();

                            // The absolute date is stored into the hidden postDate view, while the
                            // visible postTime shows the relative time computed just below.
                            viewHolder.postDate.setVisibility(View.GONE);
                            viewHolder.postTime.setVisibility(View.VISIBLE);
                            viewHolder.postDate.setText(date);
                            // The time child is stored as the text of a long. parseLong throws
                            // NumberFormatException if the text is not a plain integer.
                            long time = Long.parseLong(timestamp);
                            String lastSeenTime = GetTimeAgo.getTimeAgo(time, SaveActivity.this);
                            viewHolder.setTime(lastSeenTime);

                            // Layout branches are tested in a fixed order, and the first match
                            // wins. The order is audio, new_paddy, voice, text-only status,
                            // post_image, new_share, then post_video. For example, a post with
                            // both status and post_image fails the status test, which excludes
                            // those media keys, and draws as an image card.
                            if (snapshot.hasChild("audio")) {

                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);

                                // audio_status is the optional caption for an audio post. When
                                // present it is shown in mStatus, and the shared and photo parts
                                // of the card are hidden.
                                if (snapshot.hasChild("audio_status")) {

                                    String status = snapshot.child("audio_status").getValue().toString();
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setText(status);
                                    viewHolder.mRelative.setVisibility(View.VISIBLE);
                                    viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                    viewHolder.love.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.shareCount.setVisibility(View.VISIBLE);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);
                                    viewHolder.mVideoLayout.setVisibility(View.GONE);
                                    viewHolder.mCardPhoto.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);

                                }
                                // This set of visibility calls applies to every audio post,
                                // captioned or not. It shows the audio layout with its love
                                // counter and hides the video, photo and shared sections.
                                viewHolder.mRelative.setVisibility(View.VISIBLE);
                                viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                viewHolder.love.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);
                                viewHolder.mStatus.setVisibility(View.VISIBLE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                            } else if (snapshot.hasChild("new_paddy")) {
                                viewHolder.mProfileLayout.setVisibility(View.VISIBLE);
                                viewHolder.mStatus.setVisibility(View.VISIBLE);

                                viewHolder.mCardVideo.setVisibility(View.GONE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.tvLoveCount.setVisibility(View.GONE);
                                viewHolder.love.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.GONE);

                                // Uid of the user the post is about. It is used for the profile
                                // lookup and for the profile card's click target.
                                final String paddy_id = snapshot.child("new_paddy").getValue().toString();

                                // Live listener on the other user's profile, so the card's name,
                                // images and country follow later edits to that profile.
                                viewHolder.listeners.add("paddy", mDatabaseUsers.child(paddy_id), new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {

                                        if (snapshot.exists()) {

                                            // The author lookup is only attached when the other
                                            // user has a name. mStatus then reads "<author name>
                                            // paddy <other name>".
                                            if (snapshot.hasChild("name")) {
                                                final String paddy_name = snapshot.child("name").getValue().toString();

                                                viewHolder.newName.setText(paddy_name);

                                                // Registered inside the paddy callback, so it is
                                                // added again under the same key each time the other
                                                // user's profile changes.
                                                viewHolder.listeners.add("paddyAuthor", mDatabaseUsers.child(user_id), new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                                                        // The author's profile must have a name child;
                                                        // otherwise getValue() is null and toString()
                                                        // throws.
                                                        final String username = snapshot.child("name").getValue().toString();
                                                        viewHolder.mStatus.setText(username + " paddy " + paddy_name);
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                    }
                                                });
                                            }
                                            // cover, thumbnail and country are each optional and
                                            // only set when present. Both images fall back to a
                                            // placeholder drawable while loading or on a failed
                                            // load.
                                            if (snapshot.hasChild("cover")) {
                                                String cover = snapshot.child("cover").getValue().toString();
                                                Picasso.with(SaveActivity.this).load(cover)
                                                        .placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(viewHolder.newCover);
                                            }
                                            if (snapshot.hasChild("thumbnail")) {
                                                String photo = snapshot.child("thumbnail").getValue().toString();
                                                Picasso.with(SaveActivity.this).load(photo)
                                                        .placeholder(R.drawable.user).error(R.drawable.user).into(viewHolder.newPhoto);
                                            }
                                            if (snapshot.hasChild("country")) {
                                                String country = snapshot.child("country").getValue().toString();

                                                viewHolder.newCountry.setText(country);
                                            }
                                        }

                                        // Set even when the profile snapshot is empty. Tapping the
                                        // card opens UserProfileActivity for the other user's uid.
                                        viewHolder.mProfileLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                Intent postIntent = new Intent(SaveActivity.this, UserProfileActivity.class);
                                                postIntent.putExtra("user_id", paddy_id);
                                                startActivity(postIntent);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                            } else if (snapshot.hasChild("voice")) {

                                viewHolder.mRelative.setVisibility(View.VISIBLE);
                                viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                viewHolder.love.setVisibility(View.VISIBLE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);
                                viewHolder.mStatus.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);
                            } else if (snapshot.hasChild("status") && !snapshot.hasChild("post_image")
                                    && !snapshot.hasChild("post_video") && !snapshot.hasChild("audio")) {

                                String status = snapshot.child("status").getValue().toString();

                                viewHolder.mStatus.setText(status);
                                viewHolder.mStatus.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                viewHolder.mRelative.setVisibility(View.GONE);
                                viewHolder.tvLoveCount.setVisibility(View.GONE);
                                viewHolder.love.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);
                            } else if (snapshot.hasChild("post_image")) {

                                // image_status is the optional caption shown above the photo.
                                if (snapshot.hasChild("image_status")) {

                                    String status = snapshot.child("image_status").getValue().toString();

                                    viewHolder.mVideoLayout.setVisibility(View.GONE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.shareCount.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setText(status);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);
                                    viewHolder.tvLoveCount.setVisibility(View.GONE);
                                    viewHolder.love.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                }

                                // post_image holds the picture location passed to Picasso. It
                                // loads asynchronously and shows the placeholder until it arrives
                                // or if it fails.
                                String cardPhoto = snapshot.child("post_image").getValue().toString();
                                viewHolder.setPost_image(SaveActivity.this, cardPhoto);
                                viewHolder.mCardPhoto.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.tvLoveCount.setVisibility(View.GONE);
                                viewHolder.love.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);
                            } else if (snapshot.hasChild("new_share")) {

                                final String poster = snapshot.child("poster").getValue().toString();
                                String posted_time = snapshot.child("postedTime").getValue().toString();
                                viewHolder.sharedLayout.setVisibility(View.VISIBLE);
                                viewHolder.share.setVisibility(View.GONE);
                                viewHolder.shareCount.setVisibility(View.GONE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mRelative.setVisibility(View.GONE);

                                // The header keeps the share's own relative time, and sharedTime
                                // shows how long ago the original was posted. postedTime must
                                // parse as a long, like time above.
                                long postedTime = Long.parseLong(posted_time);
                                String sharedTimeAgo = GetTimeAgo.getTimeAgo(postedTime, SaveActivity.this);
                                viewHolder.postTime.setText(lastSeenTime);
                                viewHolder.sharedTime.setText(sharedTimeAgo);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);

                                //shared posts: status, image, audio or video

                                if (snapshot.hasChild("shared_status")) {

                                    String sharedStatus = snapshot.child("shared_status").getValue().toString();
                                    String shareText = snapshot.child("share_text").getValue().toString();
                                    viewHolder.mStatus.setText(shareText);
                                    viewHolder.sharedStatus.setText(sharedStatus);
                                    viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);

                                } else if (snapshot.hasChild("shared_image")) {

                                    // shared_image is the original picture's location.
                                    // image_status, when present, becomes the original caption in
                                    // sharedStatus.
                                    String sharedImage = snapshot.child("shared_image").getValue().toString();
                                    String shareText = snapshot.child("share_text").getValue().toString();
                                    if (snapshot.hasChild("image_status")) {

                                        String status = snapshot.child("image_status").getValue().toString();

                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(status);
                                    }
                                    viewHolder.sharedImage.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                                    viewHolder.tvLoveCount.setVisibility(View.GONE);
                                    viewHolder.love.setVisibility(View.GONE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.mStatus.setText(shareText);
                                    Picasso.with(SaveActivity.this).load(sharedImage)
                                            .placeholder(R.drawable.placeholder).into(viewHolder.sharedImage);
                                } else if (snapshot.hasChild("shared_audio")) {

                                    String shareText = snapshot.child("share_text").getValue().toString();
                                    if (snapshot.hasChild("audio_status")) {

                                        String status = snapshot.child("audio_status").getValue().toString();

                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(status);
                                    }
                                    viewHolder.mStatus.setText(shareText);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.VISIBLE);
                                    viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                    viewHolder.love.setVisibility(View.VISIBLE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);
                                    // Opens the audio player for this post, then records the
                                    // current uid under Listening_Count/<post>/<uid>/uid. Tapping
                                    // three times still leaves a single child, so the listen
                                    // counter counts distinct users.
                                    viewHolder.sharedMusicButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent intent = new Intent(SaveActivity.this, AudioPlayActivity.class);
                                            intent.putExtra("post_id", post_key);
                                            intent.putExtra("user_id", user_id);
                                            startActivity(intent);

                                            mListeningCount.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                        }
                                    });
                                } else if (snapshot.hasChild("shared_video")) {

                                    // shared_video is the original clip's location. video_status,
                                    // when present, becomes the original caption.
                                    String sharedVideo = snapshot.child("shared_video").getValue().toString();
                                    String shareText = snapshot.child("share_text").getValue().toString();
                                    if (snapshot.hasChild("video_status")) {

                                        String status = snapshot.child("video_status").getValue().toString();

                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(status);
                                    }

                                    viewHolder.mStatus.setText(shareText);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedVideoView.setVideoPath(sharedVideo);
                                    // seekTo(1) positions the inline player at the 1 ms mark
                                    // without starting playback. The clip is actually watched in
                                    // VideoViewActivity when the play button is tapped.
                                    viewHolder.sharedVideoView.seekTo(1);
                                    viewHolder.sharedButtonPlay.setVisibility(View.VISIBLE);
                                    viewHolder.tvLoveCount.setVisibility(View.GONE);
                                    viewHolder.love.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.VISIBLE);
                                    viewHolder.mVideoSeen.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.VISIBLE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);
                                    viewHolder.sharedButtonPlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent postIntent = new Intent(SaveActivity.this, VideoViewActivity.class);
                                            postIntent.putExtra("post_id", post_key);
                                            postIntent.putExtra("user_id", user_id);
                                            startActivity(postIntent);

                                            // Records the current uid under
                                            // view_count/<post>/<uid>/uid. Repeated taps overwrite
                                            // the same child, so the view counter stays at one per
                                            // user.
                                            mViewDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                        }
                                    });

                                    // Shows the play button again when inline playback of the
                                    // shared clip reaches the end.
                                    viewHolder.sharedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {

                                            viewHolder.sharedButtonPlay.setVisibility(View.VISIBLE);

                                        }
                                    });
                                }
                                // Reads the whole Friends node and hides the add-user icon when
                                // either user lists the other, or when the current user is the
                                // original poster. For example, Friends/<me>/<poster> existing
                                // hides it. When Friends has no data at all, the icon's visibility
                                // is left unchanged.
                                viewHolder.listeners.add("friends", mFriendsDatabase, new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        if (dataSnapshot.exists()) {
                                            if (dataSnapshot.child(mCurrentUser).hasChild(poster)) {

                                                viewHolder.sharedAddUser.setVisibility(View.GONE);

                                            } else if (dataSnapshot.child(poster).hasChild(mCurrentUser)) {
                                                viewHolder.sharedAddUser.setVisibility(View.GONE);

                                            } else if (poster.equals(mCurrentUser)) {
                                                viewHolder.sharedAddUser.setVisibility(View.GONE);

                                            } else {
                                                viewHolder.sharedAddUser.setVisibility(View.VISIBLE);

                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                //show the name and user image of shared post
                                viewHolder.listeners.add("poster", mDatabaseUsers.child(poster), new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        // Both values are cast straight to String and are null
                                        // when the poster has no such child. Picasso loading a
                                        // null path shows the placeholder without starting a
                                        // request.
                                        String name = (String) dataSnapshot.child("name").getValue();
                                        String image = (String) dataSnapshot.child("thumbnail").getValue();

                                        viewHolder.sharedUsername.setText(name);

                                        Picasso.with(SaveActivity.this).load(image)
                                                .placeholder(R.drawable.user).into(viewHolder.sharedProfile);

                                        viewHolder.sharedUsername.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // Tapping the original poster's name or photo opens
                                                // their profile, but only when the poster is someone
                                                // other than the current user. Tapping your own does
                                                // nothing.
                                                if (!mAuth.getCurrentUser().getUid().equals(poster)) {

                                                    Intent loginIntent = new Intent(SaveActivity.this, UserProfileActivity.class);
                                                    loginIntent.putExtra("user_id", poster);
                                                    startActivity(loginIntent);
                                                }
                                            }
                                        });
                                        viewHolder.sharedProfile.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                if (!mAuth.getCurrentUser().getUid().equals(poster)) {

                                                    Intent loginIntent = new Intent(SaveActivity.this, UserProfileActivity.class);
                                                    loginIntent.putExtra("user_id", poster);
                                                    startActivity(loginIntent);
                                                }
                                            }
                                        });

                                        // verify may be stored as the text "true" or as a boolean.
                                        // toString() yields "true" for both, so either form shows
                                        // the verified badge, and anything else hides it.
                                        if (dataSnapshot.hasChild("verify")) {
                                            String verify = dataSnapshot.child("verify").getValue().toString();
                                            if (verify.equals("true")) {
                                                viewHolder.sharedVerifyView.setVisibility(View.VISIBLE);
                                            } else {
                                                viewHolder.sharedVerifyView.setVisibility(View.GONE);
                                            }
                                        } else {
                                            viewHolder.sharedVerifyView.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                            } else if (snapshot.hasChild("post_video")) {

                                // video_status is the optional caption shown above the video.
                                if (snapshot.hasChild("video_status")) {

                                    String status = snapshot.child("video_status").getValue().toString();

                                    viewHolder.mStatus.setText(status);
                                    viewHolder.shareCount.setVisibility(View.VISIBLE);
                                    viewHolder.share.setVisibility(View.VISIBLE);
                                    viewHolder.mButton.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);
                                }

                                String cardVideo = snapshot.child("post_video").getValue().toString();

                                viewHolder.mVideoLayout.setVisibility(View.VISIBLE);
                                // The path is handed to the inline player, and seekTo(1) parks it
                                // at 1 ms until the user taps play.
                                viewHolder.mCardVideo.setVideoPath(cardVideo);
                                viewHolder.mCardVideo.seekTo(1);
                                viewHolder.mSeenCount.setVisibility(View.VISIBLE);
                                viewHolder.mVideoSeen.setVisibility(View.VISIBLE);
                                viewHolder.mButton.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.share.setVisibility(View.VISIBLE);
                                viewHolder.mRelative.setVisibility(View.GONE);
                                viewHolder.tvLoveCount.setVisibility(View.GONE);
                                viewHolder.love.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);

                                // Shows the play button again when inline playback ends.
                                viewHolder.mCardVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {

                                        viewHolder.mButton.setVisibility(View.VISIBLE);
                                    }
                                });

                                // Opens VideoViewActivity for this post and author, then records
                                // the current uid as a viewer of this post.
                                viewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent postIntent = new Intent(SaveActivity.this, VideoViewActivity.class);
                                        postIntent.putExtra("post_id", post_key);
                                        postIntent.putExtra("user_id", user_id);
                                        startActivity(postIntent);

                                        mViewDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                    }
                                });
                            }

                            // Set for every post that exists, whatever its branch. It opens the
                            // audio player and records the current uid as a listener of this post.
                            viewHolder.musicButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(SaveActivity.this, AudioPlayActivity.class);
                                    intent.putExtra("post_id", post_key);
                                    intent.putExtra("user_id", user_id);
                                    startActivity(intent);
                                    mListeningCount.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                }
                            });

                            // Hands the card's menu icon, the bind-time position, the post id and
                            // the author uid to showMenu.
                            viewHolder.cardMenu.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    showMenu(viewHolder.cardMenu, position, post_key, user_id);

                                }
                            });
                            // Opens ShareActivity with the post id and author uid.
                            viewHolder.share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent shareIntent = new Intent(SaveActivity.this, ShareActivity.class);
                                    shareIntent.putExtra("post_id", post_key);
                                    shareIntent.putExtra("user_id", user_id);
                                    startActivity(shareIntent);
                                }
                            });

                            // The comment icon and the comment label below open the same
                            // CommentsActivity for this post.
                            viewHolder.comment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(SaveActivity.this, CommentsActivity.class);
                                    intent.putExtra("post_id", post_key);
                                    intent.putExtra("user_id", user_id);
                                    startActivity(intent);
                                }
                            });

                            viewHolder.tvComment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(SaveActivity.this, CommentsActivity.class);
                                    intent.putExtra("post_id", post_key);
                                    intent.putExtra("user_id", user_id);
                                    startActivity(intent);
                                }
                            });
                            //Block list of user-----------------------

                            viewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    if (dataSnapshot.child(user_id).hasChild(mCurrentUser)
                                            || dataSnapshot.child(mCurrentUser).hasChild(user_id)) {
                                        viewHolder.mView.setVisibility(View.GONE);
                                    } else {
                                        viewHolder.mView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                            // Live listener on the author's profile, filling the name, thumbnail
                            // and verified badge and setting the name and photo click targets.
                            viewHolder.listeners.add("author", mDatabaseUsers.child(user_id), new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {

                                    // A missing name or thumbnail gives null. setUsername then
                                    // shows empty text, and the thumbnail load falls back to the
                                    // user placeholder.
                                    final String name = (String) snapshot.child("name").getValue();
                                    final String image = (String) snapshot.child("thumbnail").getValue();

                                    viewHolder.setUsername(name);
                                    viewHolder.setThumbnail(SaveActivity.this, image);

                                    if (snapshot.hasChild("verify")) {
                                        String verify = snapshot.child("verify").getValue().toString();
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
                                        public void onClick(View v) {

                                            // Tapping your own name opens UserHomeActivity, and
                                            // any other name opens UserProfileActivity for that
                                            // uid. Either way mediaPlayer is released first if it
                                            // was set.
                                            if (mAuth.getCurrentUser().getUid().equals(user_id)) {
                                                Intent intent = new Intent(SaveActivity.this, UserHomeActivity.class);
                                                startActivity(intent);
                                                if (mediaPlayer != null) {
                                                    mediaPlayer.release();
                                                }
                                            } else {
                                                Intent intent = new Intent(SaveActivity.this, UserProfileActivity.class);
                                                intent.putExtra("user_id", user_id);
                                                startActivity(intent);
                                                if (mediaPlayer != null) {
                                                    mediaPlayer.release();
                                                }
                                            }

                                        }
                                    });

                                    // Same routing as the name tap, without releasing mediaPlayer.
                                    viewHolder.mProfile.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if (mAuth.getCurrentUser().getUid().equals(user_id)) {
                                                Intent intent = new Intent(SaveActivity.this, UserHomeActivity.class);
                                                startActivity(intent);

                                            } else {
                                                Intent intent = new Intent(SaveActivity.this, UserProfileActivity.class);
                                                intent.putExtra("user_id", user_id);
                                                startActivity(intent);
                                            }
                                        }
                                    });

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                // The mark count is the number of users under Marks/<post>, because each marker is
                // stored as one child keyed by uid. For example, one child shows "1 Mark" and
                // three show "3 Marks". With no marks it shows "0 Marks".
                viewHolder.listeners.add("marks", mDatabaseMark.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {
                            // Concatenating with "" turns the long child count into text. Exactly
                            // one child selects the singular label.
                            viewHolder.tvMarkCount.setText("" + dataSnapshot.getChildrenCount());
                            if (dataSnapshot.getChildrenCount() == 1) {
                                viewHolder.tvMark.setText("Mark");
                            } else {
                                viewHolder.tvMark.setText("Marks");
                            }
                        } else {
                            viewHolder.tvMarkCount.setText("0");
                            viewHolder.tvMark.setText("Marks");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // Counts one per child under Comments/<post>, and shows "0" when the post has no
                // comments.
                viewHolder.listeners.add("comments", mDatabaseComments.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {
                            viewHolder.tvCommentCount.setText("" + dataSnapshot.getChildrenCount());
                        } else {
                            viewHolder.tvCommentCount.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The share count is the number of users under Post_Shared/<post>, where
                // ShareActivity records each user who shared it.
                viewHolder.listeners.add("shares", mSharedDatabase.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {

                            viewHolder.shareCount.setText("" + dataSnapshot.getChildrenCount());

                        } else {
                            viewHolder.shareCount.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The listen count, the number of uids under Listening_Count/<post>, is what
                // tvLoveCount shows.
                viewHolder.listeners.add("listens", mListeningCount.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {

                            viewHolder.tvLoveCount.setText("" + dataSnapshot.getChildrenCount());

                        } else {
                            viewHolder.tvLoveCount.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The slide-in animation plays on every bind, including when a recycled row is
                // bound again while scrolling.
                YoYo.with(Techniques.SlideInDown).playOn(viewHolder.streetCard);
                // Username and image from the saved copy. The author listener above also writes
                // this TextView, so once its data arrives it replaces this username.
                viewHolder.setUsername(model.getUsername());
                viewHolder.setPost_image(SaveActivity.this, model.getPost_image());
                // Keeps the mark icon in step with whether the current user has marked this post.
                viewHolder.setMark(post_key);

                // Tapping the mark label opens MarkActivity for this post id.
                viewHolder.tvMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(SaveActivity.this, MarkActivity.class);
                        intent.putExtra("post_id", post_key);
                        startActivity(intent);
                    }
                });
                // Counts the distinct viewers recorded under view_count/<post>, and shows "0" when
                // none are recorded.
                viewHolder.listeners.add("views", mViewDatabase.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {
                            viewHolder.mSeenCount.setText("" + dataSnapshot.getChildrenCount());
                        } else {
                            viewHolder.mSeenCount.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // Each tap reads Marks once. The callback adds or removes the current user's mark
                // and clears the flag. The flag is shared by every row in the activity.
                viewHolder.mark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mProcessMark = true;
                        mProcessLove = true;
                        // The single read covers all of Street/Marks, not just this post. If
                        // Marks/<post>/<uid> exists it is removed; otherwise
                        // Marks/<post>/<uid>/uid is written. For example, with two marks including
                        // the current user's, the live marks listener then shows "1 Mark".
                        mDatabaseMark.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (mProcessMark) {
                                    if (dataSnapshot.child(post_key).hasChild(mAuth.getCurrentUser().getUid())) {

                                        mDatabaseMark.child(post_key).child(mAuth.getCurrentUser().getUid()).removeValue();
                                        mProcessMark = false;
                                    } else {
                                        mDatabaseMark.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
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
        };
        // Installs the adapter. onCreate then calls startListening, which is what begins filling
        // the rows.
        mRecycler.setAdapter(adapter);

    }

    /**
     * Shows save_post_menu anchored to the card's menu icon. The handler carries the bind-time
     * position, post id and author uid.
     */
    private void showMenu(ImageView imageView, int position, String post_key, String user_id) {

        PopupMenu popup = new PopupMenu(SaveActivity.this, imageView);
        popup.getMenuInflater().inflate(R.menu.save_post_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new SaveActivity.MyMenuItemClickListener(position, post_key, user_id));
        popup.show();

    }

    /**
     * Inner rather than static so it can reach the activity's mSaveDatabase. Each popup gets its
     * own instance carrying its row's values.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private int position;
        private String post_key, user_id;

        public MyMenuItemClickListener(int position, String post_key, String user_id) {
            this.position = position;
            this.post_key = post_key;
            this.user_id = user_id;

        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Only action_delete_post is handled and consumed with true. Any other item returns
            // false so the menu does not treat it as handled.
            switch (item.getItemId()) {

                case R.id.action_delete_post:

                    // Removes only SavePosts/<uid>/<post>; the post itself under Street/Post is
                    // untouched. FirebaseUI then drops the row from the list.
                    mSaveDatabase.child(post_key).removeValue();
                    return true;
            }
            return false;
        }
    }

    /**
     * Holds the views of one street_row card. It is static, so the Firebase references it
     * needs are created in the constructor instead of borrowed from the activity.
     */
    public static class SavedViewHolder extends RecyclerView.ViewHolder {

        /**
         * Per-holder references. setMark reads mDatabaseMark and mAuth, while the other references
         * are only created.
         */
        DatabaseReference mDatabaseMark;
        DatabaseReference mDatabaseLove;
        DatabaseReference mDownloadCount;
        DatabaseReference mListeningCount;
        StorageReference mStorage;
        FirebaseAuth mAuth;
        /**
         * Per-row listener set, cleared at the start of each bind and when the row is recycled.
         */
        Listeners listeners = new Listeners();
        /**
         * The whole card. The block listener hides this view to hide the row.
         */
        View mView;
        TextView tvListenCount;

        ImageView mark;
        ImageView mCardPhoto;
        VideoView mCardVideo, mAudioView;
        ImageView mVideoSeen;
        TextView mSeenCount;
        ImageView mProfile;
        ImageView cardMenu;
        ImageView comment;
        TextView tvMark;
        TextView tvMarkCount;
        TextView tvCommentCount;
        TextView tvComment;
        TextView userName;
        TextView postTime;
        TextView postDate;
        CardView streetCard;
        ImageView love;
        TextView tvLoveCount;
        TextView mStatus;
        ImageView mButton;
        ImageButton musicButton;
        RelativeLayout mRelative;
        RelativeLayout mVideoLayout;
        ImageView mVerifyView;
        //new paddy profile
        ImageView newPhoto;
        ImageView newCover;
        TextView newName;
        TextView newCountry;
        CardView mProfileLayout;
        //new shares
        ImageView share;
        TextView shareCount;
        LinearLayout sharedLayout;
        TextView sharedUsername;
        ImageView sharedProfile;
        TextView sharedStatus;
        TextView sharedTime;
        ImageView sharedImage;
        VideoView sharedVideoView;
        RelativeLayout sharedVideoLayout;
        RelativeLayout sharedAudioLayout;
        ImageView sharedVerifyView;
        ImageButton sharedMusicButton;
        SeekBar sharedSeekBar;
        ImageView sharedButtonPlay;
        ImageView sharedAddUser;
        TextView sharedConnectionView;

        /**
         * Resolves every child view once, so binding never searches the layout. The row's Firebase
         * references are also created here, one set per holder.
         */
        public SavedViewHolder(@NonNull View itemView) {
            super(itemView);

            mView = itemView;

            mDatabaseMark = FirebaseDatabase.getInstance().getReference().child("Street").child("Marks");
            mDatabaseLove = FirebaseDatabase.getInstance().getReference().child("Street").child("Loves");
            mDownloadCount = FirebaseDatabase.getInstance().getReference().child("Street").child("Download_Count");
            mListeningCount = FirebaseDatabase.getInstance().getReference().child("Street").child("Listening_Count");
            mStorage = FirebaseStorage.getInstance().getReference();
            mAuth = FirebaseAuth.getInstance();
            // Keeps Street/Marks cached locally so each row's mark icon can be set without a fresh
            // download.
            mDatabaseMark.keepSynced(true);

            mark = (ImageView) mView.findViewById(R.id.mark);
            mCardPhoto = (ImageView) mView.findViewById(R.id.cardImage);
            mCardVideo = (VideoView) mView.findViewById(R.id.cardVideo);
            mAudioView = (VideoView) mView.findViewById(R.id.audioView);
            mVideoSeen = (ImageView) mView.findViewById(R.id.view);
            mSeenCount = (TextView) mView.findViewById(R.id.viewCount);
            mProfile = (ImageView) mView.findViewById(R.id.cardProfile);
            cardMenu = (ImageView) mView.findViewById(R.id.cardMenu);
            comment = (ImageView) mView.findViewById(R.id.comment);
            tvMark = (TextView) mView.findViewById(R.id.tvMark);
            tvMarkCount = (TextView) mView.findViewById(R.id.markCount);
            tvCommentCount = (TextView) mView.findViewById(R.id.commentCount);
            tvComment = (TextView) mView.findViewById(R.id.tvComment);
            userName = (TextView) mView.findViewById(R.id.userName);
            postTime = (TextView) mView.findViewById(R.id.tvTime);
            postDate = (TextView) mView.findViewById(R.id.tvDate);
            streetCard = (CardView) mView.findViewById(R.id.streetCard);
            love = (ImageView) mView.findViewById(R.id.love);
            tvLoveCount = (TextView) mView.findViewById(R.id.loveCount);
            mStatus = (TextView) mView.findViewById(R.id.cardStatus);
            mButton = (ImageView) mView.findViewById(R.id.btn_play);
            musicButton = (ImageButton) mView.findViewById(R.id.btnMusic);
            mRelative = (RelativeLayout) mView.findViewById(R.id.audioLayout);
            mVideoLayout = (RelativeLayout) mView.findViewById(R.id.videoLayout);
            mVerifyView = (ImageView) mView.findViewById(R.id.verifyView);

            newPhoto = (ImageView) mView.findViewById(R.id.photo);
            newCover = (ImageView) mView.findViewById(R.id.cover);
            newName = (TextView) mView.findViewById(R.id.nameView);
            newCountry = (TextView) mView.findViewById(R.id.countryView);
            mProfileLayout = (CardView) mView.findViewById(R.id.profileLayout);

            share = (ImageView) mView.findViewById(R.id.share);
            shareCount = (TextView) mView.findViewById(R.id.shareCount);
            sharedLayout = (LinearLayout) mView.findViewById(R.id.sharedLayout);
            sharedUsername = (TextView) mView.findViewById(R.id.sharedUserName);
            sharedProfile = (ImageView) mView.findViewById(R.id.sharedProfile);
            sharedStatus = (TextView) mView.findViewById(R.id.sharedStatus);
            sharedTime = (TextView) mView.findViewById(R.id.sharedTime);
            sharedImage = (ImageView) mView.findViewById(R.id.sharedCardImage);
            sharedVideoView = (VideoView) mView.findViewById(R.id.sharedCardVideo);
            sharedVideoLayout = (RelativeLayout) mView.findViewById(R.id.sharedVideoLayout);
            sharedAudioLayout = (RelativeLayout) mView.findViewById(R.id.sharedAudioLayout);
            sharedVerifyView = (ImageView) mView.findViewById(R.id.sharedVerifyView);
            sharedMusicButton = (ImageButton) mView.findViewById(R.id.btnSharedMusic);
            sharedSeekBar = (SeekBar) mView.findViewById(R.id.sharedSeekBar);
            sharedButtonPlay = (ImageView) mView.findViewById(R.id.btn_shared_play);
            sharedAddUser = (ImageView) mView.findViewById(R.id.addUser);
            sharedConnectionView = (TextView) mView.findViewById(R.id.sharedConnectionView);
        }


        /**
         * Looks up cardStatus on each call, the same view held in mStatus.
         */
        public void setStatus(String status) {

            TextView post_status = (TextView) mView.findViewById(R.id.cardStatus);
            post_status.setText(status);
        }

        /**
         * Writes an image caption into the cardStatus view.
         */
        public void setImage_status(String image_status) {
            TextView post_status = (TextView) mView.findViewById(R.id.cardStatus);
            post_status.setText(image_status);
        }

        /**
         * Writes an audio caption into the cardStatus view.
         */
        public void setAudio_status(String audio_status) {
            TextView post_status = (TextView) mView.findViewById(R.id.cardStatus);
            post_status.setText(audio_status);
        }

        /**
         * Writes into the same userName view that the author listener and the saved copy both
         * fill.
         */
        public void setUsername(String username) {

            TextView post_Username = (TextView) mView.findViewById(R.id.userName);
            post_Username.setText(username);
        }

        /**
         * Writes the relative time text into tvTime.
         */
        public void setTime(String time) {

            TextView post_Time = (TextView) mView.findViewById(R.id.tvTime);
            post_Time.setText(time);

        }

        public void setDate(String date) {
            TextView post_Date = (TextView) mView.findViewById(R.id.tvDate);
            postTime.setText(date);
        }

        /**
         * Picasso loads asynchronously into cardImage, showing the placeholder while loading and
         * on a failed or unreadable path.
         */
        public void setPost_image(Context context, String post_image) {

            ImageView post_Image = (ImageView) mView.findViewById(R.id.cardImage);
            Picasso.with(context).load(post_image)
                    .placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(post_Image);
        }

        /**
         * Takes a FragmentActivity as the Picasso context. SaveActivity qualifies because
         * AppCompatActivity extends FragmentActivity.
         */
        public void setThumbnail(FragmentActivity activity, String thumbnail) {

            ImageView userThumbnail = (ImageView) mView.findViewById(R.id.cardProfile);
            Picasso.with(activity).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(userThumbnail);

        }

        /**
         * Listens to all of Street/Marks and shows the filled icon when the current user's uid is
         * under this post, or the outline icon otherwise. It needs a signed-in user whenever the
         * callback fires.
         */
        public void setMark(final String post_key) {


            listeners.add("mark", mDatabaseMark, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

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

        }

    }

    /**
     * Saves the list's scroll state on every pause into a fresh static Bundle, replacing the
     * previous one.
     */
    @Override
    public void onPause() {
        super.onPause();
        mBundleRecyclerViewState = new Bundle();
        // The layout manager's state records the first visible item and its offset, which onResume
        // hands back.
        Parcelable listState = mRecycler.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    /**
     * Restores the last saved scroll state, if any pause has stored one. The layout manager keeps
     * it pending and applies it on the next layout, even if rows have not arrived yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    /**
     * Stops the saved-posts adapter started in onCreate; dropping the adapter recycles its rows,
     * which removes their listeners.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the FirebaseUI query listener; adapter must not be null here, which loadSavedPost
        // in onCreate ensures.
        adapter.stopListening();
        mRecycler.setAdapter(null);
    }
}
