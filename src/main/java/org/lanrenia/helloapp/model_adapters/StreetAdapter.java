/*
 * Shows a list of Feeds posts as RecyclerView rows and fills each row from the Firebase Realtime
 * Database rather than from the list items. onCreateViewHolder sets up the shared database
 * references and needs a signed-in user. onBindViewHolder then reads Street/Post/<key> and picks a
 * layout from the child keys the post holds. It also attaches live listeners for the author,
 * marks, comments, shares, listening count and view count. Each StreetViewHolder registers those
 * listeners in its Listeners set, which is cleared on rebind and on recycle. Taps write marks,
 * friend relations, saved posts and view or listen records, or open other activities.
 */
package org.lanrenia.helloapp.model_adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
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
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.AudioPlayActivity;
import org.lanrenia.helloapp.activities.PostReportActivity;
import org.lanrenia.helloapp.activities.UserHomeActivity;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.activities.VideoViewActivity;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.dialogs.CommentsActivity;
import org.lanrenia.helloapp.dialogs.MarkActivity;
import org.lanrenia.helloapp.dialogs.ShareActivity;
import org.lanrenia.helloapp.models.Feeds;

/**
 * Rows are inflated once by onCreateViewHolder and then rebound many times. The only thing a Feeds
 * item gives a row is its post key; every text, image and visibility comes from database callbacks
 * that may run long after the bind returns.
 */
public class StreetAdapter extends RecyclerView.Adapter<StreetAdapter.StreetViewHolder> {

    private RecyclerView mRecycler;
    private RelativeLayout mEmptyView;
    /**
     * This is the caller's own list, not a copy. addAll appends into it, and getItemCount and
     * every bind read from it by position, so a change made to it outside the adapter must be
     * followed by a matching notify call.
     */
    private List<Feeds> postList;
    /**
     * Used to inflate rows, load images with Picasso, show toasts and start every activity that a
     * tap opens.
     */
    private Context context;

    private DatabaseReference mDatabase, mDatabaseMark, mMarkDatabase, mUsersDatabase, mDatabaseComments;
    private DatabaseReference mViewDatabase, mFriendsPost, mDatabaseLove, mBlockDatabase, mRootRef;

    private DatabaseReference mDatabaseUsers;

    private Query mPostQuery;
    private LinearLayoutManager mLayoutManager;
    /**
     * mProcessMark, mProcessLove and mProcessPaddy live on the adapter, not on a row. A tap in any
     * row sets the same flag that every other row's handlers read.
     */
    private boolean mProcessMark = false;
    private boolean mProcessLove = false;
    private boolean mProcessListen = false;

    private DatabaseReference mSharedDatabase, mListeningCount, mFriendsDatabase;


    /**
     * Set in onCreateViewHolder, which always runs before the first bind. It is used to place
     * writes under the current user's nodes and to compare post authors, posters and block entries
     * against that user.
     */
    private String mCurrentUser;
    private FirebaseDatabase database;
     private FirebaseAuth mAuth;
    private boolean isConnected = false;
    private int selectedPosition;
    private boolean isPlaying = false;
    private MediaController mediaController;
    /**
     * Public so code outside the adapter can set it. The author-name tap releases it when it is
     * non-null.
     */
    public MediaPlayer mediaPlayer;
    private static boolean isCalled = false;
    private Handler myHandler = new Handler();
    private Runnable runnable;

    private ProgressDialog mProgress;
    private DatabaseReference mSaveDatabase;
    /**
     * Reset to "not_friends" each time a row is created, and set to "friends" once the add-user
     * notification write completes.
     */
    private String mCurrent_state;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private boolean ongoingCall = false;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Guards addUser so that its single Friends read acts only once per tap, the same way
     * mProcessMark guards the mark toggle.
     */
    private boolean mProcessPaddy = false;

    /**
     * Stores the two arguments and touches no database. References are set up later, when the
     * first row is created.
     */
    public StreetAdapter(Context context, List<Feeds> postList) {
        this.postList = postList;
        this.context = context;
    }

    /**
     * Appends the new posts and notifies them as inserted from the old size. For example, 10
     * existing posts plus 5 new ones insert positions 10 to 14.
     */
    public void addAll(ArrayList<Feeds> posts) {
        int initialSize = postList.size();
        postList.addAll(posts);
        notifyItemRangeInserted(initialSize, posts.size());
    }

    /**
     * Returns the post key of the last list entry. On an empty list, get(-1) throws
     * IndexOutOfBoundsException, so callers must check the size first.
     */
    public String getLastItemId(){
        return postList.get(postList.size()-1).getPost_key();
    }
    
    /**
     * Inflates street_row and, on every call, reassigns all the adapter's database references to
     * the same paths, so their values do not depend on which call set them last. getCurrentUser()
     * must be non-null: with nobody signed in, getUid() throws NullPointerException before any row
     * exists.
     */
    @NonNull
    @Override
    public StreetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        View itemView = LayoutInflater.from(context).inflate(R.layout.street_row, parent, false);
        final StreetViewHolder holder = new StreetViewHolder(itemView);

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();

        mRootRef = database.getReference();
        mDatabase = database.getReference("Street").child("Post");
        // The last ten entries of FriendsPost/<current uid> ordered by key. keepSynced below keeps
        // just that window of the user's feed index in the local cache.
        mPostQuery = database.getReference("FriendsPost").child(mCurrentUser).limitToLast(10);
        mFriendsPost = database.getReference("FriendsPost").child(mCurrentUser);
        mDatabaseUsers = database.getReference("Users");
        mBlockDatabase = database.getReference("BlockList");
        mSharedDatabase = database.getReference("Post_Shared");
        // mDatabaseMark and mMarkDatabase point at the same Street/Marks path. The bind code and
        // the mark tap use mDatabaseMark.
        mDatabaseMark = database.getReference("Street").child("Marks");
        mMarkDatabase = database.getReference("Street").child("Marks");
        mViewDatabase = database.getReference("Street").child("view_count");
        mDatabaseComments = database.getReference("Street").child("Comments");
        mDatabaseLove = database.getReference("Street").child("Loves");
        mListeningCount = database.getReference("Street").child("Listening_Count");
        mFriendsDatabase = database.getReference("Friends");
        // Saved posts are kept per user, so the menu's save action writes under SavePosts/<current
        // uid>.
        mSaveDatabase = database.getReference("SavePosts").child(mCurrentUser);
        mCurrent_state = "not_friends";

        // keepSynced keeps these paths current in the client's local cache even while no listener
        // is attached, so a rebinding row can be filled from cache at once.
        mDatabase.keepSynced(true);
        mDatabaseUsers.keepSynced(true);
        mDatabaseMark.keepSynced(true);
        mPostQuery.keepSynced(true);

        return holder;
    }

    // A row that leaves the list stops hearing the post it showed.
    @Override
    public void onViewRecycled(@NonNull StreetViewHolder holder) {
        holder.listeners.removeAll();
    }

    /**
     * Every bind attaches live listeners for this post's content, marks, comments, listening count
     * and views. Each fires now and again on every change to its path, until the holder is bound
     * again or recycled and drops them.
     */
    @Override
    public void onBindViewHolder(@NonNull  final StreetViewHolder viewHolder, final int position) {
        // Cleared first because a reused holder still carries the listeners of the post it showed
        // before. Without this, callbacks for the old post would keep writing into views that now
        // belong to this one.
        viewHolder.listeners.removeAll();


        // Only the key comes from the list. Everything else on the row is read from
        // Street/Post/<key> and the related nodes below.
        final String post_key = postList.get(position).getPost_key();

        // The post's own listener decides the row's layout and, for some post types, attaches
        // further listeners. Those nested listeners therefore exist only once the post data has
        // arrived, and they are re-added each time the post changes.
        viewHolder.listeners.add("post", mDatabase.child(post_key), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // When the post no longer exists, the row keeps what its previous binding showed,
                // apart from what the count listeners below set.
                if (dataSnapshot.exists()){

                    // uid, time and date must all be present. getValue() on a missing child
                    // returns null, and toString() then throws NullPointerException inside the
                    // callback.
                    final String user_id = dataSnapshot.child("uid").getValue().toString();
                    final String postedTime = dataSnapshot.child("time").getValue().toString();

                    final String date = dataSnapshot.child("date").getValue().toString();

                    // The relative time is shown. The absolute date is still written into postDate
                    // but stays hidden.
                    viewHolder.postDate.setVisibility(View.GONE);
                    viewHolder.postTime.setVisibility(View.VISIBLE);

                    viewHolder.postDate.setText(date);

                    // time holds epoch milliseconds, as ServerValue.TIMESTAMP writes it in
                    // addUser. parseLong throws NumberFormatException if the stored value is not a
                    // whole number.
                    String lastSeenTime = GetTimeAgo.getTimeAgo(Long.parseLong(postedTime), context);

                    viewHolder.setTime(lastSeenTime);
                    // Child keys are tested in a fixed order and only the first match applies. A
                    // post with both audio and status is laid out as audio. One with status and
                    // post_image reaches the image branch through the extra checks in the status
                    // test, unless it also has new_paddy or voice. Each branch sets visibilities
                    // because a reused holder keeps what its last post left; any view a branch
                    // does not mention keeps that old state.
                    if (dataSnapshot.hasChild("audio")) {

                        viewHolder.mProfileLayout.setVisibility(View.GONE);
                        // An audio post shows no view counter, and its share controls stay
                        // available.
                        viewHolder.mVideoSeen.setVisibility(View.GONE);
                        viewHolder.share.setVisibility(View.VISIBLE);
                        viewHolder.tvShare.setVisibility(View.VISIBLE);

                        // cardStatus is made visible in both cases, but its text is set only when
                        // audio_status exists.
                        if (dataSnapshot.hasChild("audio_status")) {
                            final String audio_status = dataSnapshot.child("audio_status").getValue().toString();
                            viewHolder.mStatus.setVisibility(View.VISIBLE);
                            viewHolder.setAudio_status(audio_status);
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
                        // These lines run with or without a caption, so for audio posts the audio
                        // layout and the listening count in tvLoveCount are shown every time.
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
                    } else if (dataSnapshot.hasChild("new_paddy")) {
                        viewHolder.mProfileLayout.setVisibility(View.VISIBLE);
                        viewHolder.mCardPhoto.setVisibility(View.GONE);
                        viewHolder.mRelative.setVisibility(View.GONE);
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

                        // Used as the Users key for the profile card and as the user_id extra when
                        // the card is tapped.
                        final String paddy_id = dataSnapshot.child("new_paddy").getValue().toString();

                        // Nested listener on the added user's profile. It fills the card's name,
                        // cover, photo and country, setting each field only when present, so a
                        // missing field keeps what the card showed for an earlier post.
                        viewHolder.listeners.add("paddy", mDatabaseUsers.child(paddy_id), new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {

                                    if (dataSnapshot.hasChild("name")){
                                        final String userName = dataSnapshot.child("name").getValue().toString();
                                        viewHolder.newName.setText(userName);

                                        // Attached only when the added user has a name, and added
                                        // again each time that profile changes. It builds the
                                        // caption from both names, for example "<poster name>
                                        // paddy <added name>".
                                        viewHolder.listeners.add("paddyPoster", mDatabaseUsers.child(user_id), new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot user_snap) {
                                                // A poster without a name shows as "null".
                                                String name = (String) user_snap.child("name").getValue();

                                                viewHolder.mStatus.setText(name + " paddy " + userName);
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }


                                        });
                                    }

                                    // cover and thumbnail are image URLs for Picasso. The
                                    // placeholder drawable shows while loading and replaces the
                                    // image if the load fails.
                                    if (dataSnapshot.hasChild("cover")) {

                                        String thump = dataSnapshot.child("cover").getValue().toString();
                                        Picasso.with(context).load(thump).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(viewHolder.newCover);

                                    }

                                    if (dataSnapshot.hasChild("thumbnail")) {

                                        String thump = dataSnapshot.child("thumbnail").getValue().toString();
                                        Picasso.with(context).load(thump).placeholder(R.drawable.user).error(R.drawable.user).into(viewHolder.newPhoto);

                                    }

                                    // Country text is set only when present; without it, the text
                                    // the view already held remains.
                                    if (dataSnapshot.hasChild("country")){
                                        String country = dataSnapshot.child("country").getValue().toString();
                                        viewHolder.newCountry.setText(country);

                                    }


                                }
                                // The click handler is set even when the profile snapshot does not
                                // exist, so tapping the card opens the added user's profile by id
                                // either way.
                                viewHolder.mProfileLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(context, UserProfileActivity.class);

                                        intent.putExtra("user_id", paddy_id);
                                        context.startActivity(intent);
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    } else if (dataSnapshot.hasChild("voice")) {

                        // voice posts show the audio layout and the listening count but no caption
                        // or media. Playback starts from musicButton, whose click handler is set
                        // below for every post type.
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
                        viewHolder.tvShare.setVisibility(View.VISIBLE);
                        viewHolder.shareCount.setVisibility(View.VISIBLE);
                    } else if (dataSnapshot.hasChild("status") && !dataSnapshot.hasChild("post_image") && !dataSnapshot.hasChild("post_video") && !dataSnapshot.hasChild("audio")) {
                        // A text-only post shows just cardStatus and the share controls; the
                        // audio, video and profile areas are hidden.
                        String status = dataSnapshot.child("status").getValue().toString();
                        viewHolder.setStatus(status);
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
                        viewHolder.tvShare.setVisibility(View.VISIBLE);
                    } else if (dataSnapshot.hasChild("post_image")){


                        // With image_status, the caption fills cardStatus and the listening and
                        // view counts are hidden. Without it, the caption is hidden.
                        if (dataSnapshot.hasChild("image_status")){
                            String imageStatus = dataSnapshot.child("image_status").getValue().toString();
                            viewHolder.mVideoLayout.setVisibility(View.GONE);
                            viewHolder.mStatus.setVisibility(View.VISIBLE);
                            viewHolder.shareCount.setVisibility(View.VISIBLE);
                            viewHolder.setImage_status(imageStatus);
                            viewHolder.sharedLayout.setVisibility(View.GONE);
                            viewHolder.tvLoveCount.setVisibility(View.GONE);
                            viewHolder.love.setVisibility(View.GONE);
                            viewHolder.mSeenCount.setVisibility(View.GONE);
                            viewHolder.mVideoSeen.setVisibility(View.GONE);
                        } else {
                            viewHolder.mStatus.setVisibility(View.GONE);
                        }

                        // setPost_image loads the URL into cardImage, the same view as mCardPhoto.
                        String post_image = dataSnapshot.child("post_image").getValue().toString();
                        viewHolder.setPost_image(context, post_image);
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
                        viewHolder.tvShare.setVisibility(View.VISIBLE);
                        viewHolder.mRelative.setVisibility(View.GONE);
                    }else if (dataSnapshot.hasChild("new_share")){

                        // A share is a post of its own: uid is the sharer and poster is the author
                        // of the shared content. poster and postedTime must both exist, or
                        // toString() throws.
                        final String poster = dataSnapshot.child("poster").getValue().toString();

                        String sharedPostedTime = dataSnapshot.child("postedTime").getValue().toString();

                        // The share card replaces the row's own media, and the row's share button,
                        // label and count are hidden.
                        viewHolder.sharedLayout.setVisibility(View.VISIBLE);
                        viewHolder.share.setVisibility(View.GONE);
                        viewHolder.tvShare.setVisibility(View.GONE);
                        viewHolder.shareCount.setVisibility(View.GONE);
                        viewHolder.mVideoLayout.setVisibility(View.GONE);
                        viewHolder.mProfileLayout.setVisibility(View.GONE);
                        viewHolder.mRelative.setVisibility(View.GONE);
                        viewHolder.mCardPhoto.setVisibility(View.GONE);

                        // The original's age comes from its own postedTime, which is parsed as
                        // epoch milliseconds just like time.
                        String sharedTimeAgo = GetTimeAgo.getTimeAgo(Long.parseLong(sharedPostedTime), context);

                        // postTime keeps the age of the share itself, while sharedTime shows how
                        // long ago the original was posted.
                        viewHolder.postTime.setText(lastSeenTime);
                        viewHolder.sharedTime.setText(sharedTimeAgo);
                        viewHolder.mVideoSeen.setVisibility(View.GONE);

                        // The sub-branches test shared_status, shared_image, shared_audio and
                        // shared_video in that order. Each one that matches needs share_text, the
                        // sharer's own words, which go into cardStatus.
                        if (dataSnapshot.hasChild("shared_status")) {

                            final String status = dataSnapshot.child("shared_status").getValue().toString();

                            final String shareText = dataSnapshot.child("share_text").getValue().toString();
                            // In a shared status, cardStatus gets the sharer's words and
                            // sharedStatus gets the original text.
                            viewHolder.mStatus.setText(shareText);
                            viewHolder.sharedStatus.setText(status);
                            viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                            viewHolder.mStatus.setVisibility(View.VISIBLE);
                            viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                            viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                            viewHolder.sharedImage.setVisibility(View.GONE);


                        } else if (dataSnapshot.hasChild("shared_image")) {
                            final String sharedImage = dataSnapshot.child("shared_image").getValue().toString();

                            final String shareText = dataSnapshot.child("share_text").getValue().toString();

                            // The original caption is set only if image_status exists. Otherwise
                            // sharedStatus keeps the visibility and text it had from the holder's
                            // previous post.
                            if (dataSnapshot.hasChild("image_status")){

                                String imageStatus = dataSnapshot.child("image_status").getValue().toString();

                                viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                viewHolder.sharedStatus.setText(imageStatus);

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
                            // The shared image shows a placeholder while loading but sets no
                            // separate error image.
                            Picasso.with(context).load(sharedImage).placeholder(R.drawable.placeholder).into(viewHolder.sharedImage);


                        } else if (dataSnapshot.hasChild("shared_audio")) {

                            String shareText = dataSnapshot.child("share_text").getValue().toString();
                            if (dataSnapshot.hasChild("audio_status")){

                                String audioStatus = dataSnapshot.child("audio_status").getValue().toString();

                                viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                viewHolder.sharedStatus.setText(audioStatus);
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
                            // The shared audio opens in AudioPlayActivity with this share's key,
                            // not the original's. It records the user under Listening_Count/<share
                            // key>/<uid>, one entry per user however often they tap.
                            viewHolder.sharedMusicButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent musicIntent = new Intent(context, AudioPlayActivity.class);
                                    musicIntent.putExtra("post_id", post_key);
                                    musicIntent.putExtra("user_id", user_id);
                                    context.startActivity(musicIntent);


                                    mListeningCount.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());



                                }
                            });


                        } else if (dataSnapshot.hasChild("shared_video")) {
                            final String sharedVideo = dataSnapshot.child("shared_video").getValue().toString();
                            String shareText = dataSnapshot.child("share_text").getValue().toString();
                            if (dataSnapshot.hasChild("video_status")){

                                String videoStatus = dataSnapshot.child("video_status").getValue().toString();

                                viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                viewHolder.sharedStatus.setText(videoStatus);
                            }

                            viewHolder.mStatus.setText(shareText);
                            viewHolder.mStatus.setVisibility(View.VISIBLE);
                            // The shared video's URL is loaded into the inline VideoView and
                            // positioned at 1 ms but not started here. The play button opens
                            // VideoViewActivity instead.
                            viewHolder.sharedVideoView.setVideoPath(sharedVideo);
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
                                public void onClick(View view) {
                                    Intent videoIntent = new Intent(context, VideoViewActivity.class);
                                    videoIntent.putExtra("post_id", post_key);
                                    videoIntent.putExtra("user_id", user_id);
                                    context.startActivity(videoIntent);


                                    // view_count/<post>/<uid> holds one entry per viewer, so the
                                    // views listener counts distinct users, not plays. For
                                    // example, three users opening the video five times in all
                                    // give 3.
                                    mViewDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                }
                            });
                            // When inline playback finishes, the play overlay is shown again.
                            viewHolder.sharedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    viewHolder.sharedButtonPlay.setVisibility(View.VISIBLE);

                                }
                            });
                        }

                        // Listens to the entire Friends node to decide the add-user button. It is
                        // hidden when either user lists the other, or when the poster is the
                        // current user, and shown otherwise. If Friends does not exist at all, the
                        // button keeps its previous visibility.
                        viewHolder.listeners.add("friends", mFriendsDatabase, new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()){
                                    if (dataSnapshot.child(mCurrentUser).hasChild(poster)){
                                        viewHolder.sharedAddUser.setVisibility(View.GONE);
                                    } else if (dataSnapshot.child(poster).hasChild(mCurrentUser)){
                                        viewHolder.sharedAddUser.setVisibility(View.GONE);
                                    }else if (poster.equals(mCurrentUser)){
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

                        viewHolder.sharedAddUser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // addUser toggles the entry Friends/<poster>/<current uid>. When
                                // it adds the entry, it also publishes a new_paddy post and sends
                                // a notification.
                                addUser(poster, viewHolder.sharedAddUser);

                            }
                        });
                        // Fills the share card's author header. name and thumbnail are cast to
                        // String, so a stored non-string value throws ClassCastException.
                        // onlineView is the same dot the author listener below writes, so
                        // whichever callback runs last decides it.
                        viewHolder.listeners.add("sharedPoster", mDatabaseUsers.child(poster), new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {


                                String name = (String) dataSnapshot.child("name").getValue();
                                String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();


                                viewHolder.sharedUsername.setText(name);
                                Picasso.with(context).load(thumbnail).placeholder(R.drawable.user).into(viewHolder.sharedProfile);

                                if (dataSnapshot.hasChild("online")) {
                                    String onlineStatus = dataSnapshot.child("online").getValue().toString();

                                    // Only the exact string "true" shows the dot. A missing online
                                    // child leaves the dot as it was.
                                    if (onlineStatus.equals("true")){
                                        viewHolder.onlineView.setVisibility(View.VISIBLE);
                                    }else {
                                        viewHolder.onlineView.setVisibility(View.GONE);
                                    }
                                }

                                viewHolder.sharedUsername.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Tapping your own name on a shared card does nothing; any
                                        // other poster's name opens their profile.
                                        if(!mAuth.getCurrentUser().getUid().equals(poster)) {

                                            Intent intent = new Intent(context, UserProfileActivity.class);

                                            intent.putExtra("user_id", poster);
                                            context.startActivity(intent);
                                        }
                                    }
                                });

                                viewHolder.sharedProfile.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(!mAuth.getCurrentUser().getUid().equals(poster)) {

                                            Intent intent = new Intent(context, UserProfileActivity.class);

                                            intent.putExtra("user_id", poster);
                                            context.startActivity(intent);
                                        }
                                    }
                                });


                                // Any value other than the string "true", or no verify child at
                                // all, hides the badge.
                                if (dataSnapshot.hasChild("verify")) {
                                    String verifyStatus = dataSnapshot.child("verify").getValue().toString();

                                    if (verifyStatus.equals("true")){
                                        viewHolder.sharedVerifyView.setVisibility(View.VISIBLE);
                                    }else {
                                        viewHolder.sharedVerifyView.setVisibility(View.GONE);
                                    }
                                } else{
                                    viewHolder.sharedVerifyView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    } else if (dataSnapshot.hasChild("post_video")){
                        // video_status goes through setStatus into cardStatus; without it, the
                        // caption is hidden.
                        if (dataSnapshot.hasChild("video_status")){

                            String videoStatus = dataSnapshot.child("video_status").getValue().toString();
                            viewHolder.setStatus(videoStatus);
                            viewHolder.shareCount.setVisibility(View.VISIBLE);
                            viewHolder.share.setVisibility(View.VISIBLE);
                            viewHolder.mButton.setVisibility(View.VISIBLE);
                            viewHolder.mStatus.setVisibility(View.VISIBLE);
                            viewHolder.sharedLayout.setVisibility(View.GONE);
                        } else {
                            viewHolder.mStatus.setVisibility(View.GONE);
                        }
                        String post_video = dataSnapshot.child("post_video").getValue().toString();


                        viewHolder.mVideoLayout.setVisibility(View.VISIBLE);
                        viewHolder.mCardVideo.setVisibility(View.VISIBLE);
                        // The video is loaded into the inline VideoView and positioned at 2 ms but
                        // not started. Playback happens in VideoViewActivity when mButton is
                        // tapped.
                        viewHolder.mCardVideo.setVideoPath(post_video);

                        viewHolder.mCardVideo.seekTo(2);
                        viewHolder.mSeenCount.setVisibility(View.VISIBLE);
                        viewHolder.mVideoSeen.setVisibility(View.VISIBLE);

                        viewHolder.mButton.setVisibility(View.VISIBLE);
                        viewHolder.shareCount.setVisibility(View.VISIBLE);
                        viewHolder.share.setVisibility(View.VISIBLE);
                        viewHolder.tvShare.setVisibility(View.VISIBLE);
                        viewHolder.mRelative.setVisibility(View.GONE);
                        viewHolder.tvLoveCount.setVisibility(View.GONE);
                        viewHolder.love.setVisibility(View.GONE);

                        viewHolder.sharedLayout.setVisibility(View.GONE);
                        viewHolder.mProfileLayout.setVisibility(View.GONE);
                        viewHolder.mCardPhoto.setVisibility(View.GONE);

                        viewHolder.mCardVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                viewHolder.mButton.setVisibility(View.VISIBLE);
                            }
                        });
                        viewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent videoIntent = new Intent(context, VideoViewActivity.class);
                                videoIntent.putExtra("post_id", post_key);
                                videoIntent.putExtra("user_id", user_id);
                                context.startActivity(videoIntent);


                                // The same one-entry-per-user view record as for shared videos,
                                // under this post's key.
                                mViewDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                            }
                        });
                    }

                    // Set for every post type, whichever layout is showing. It opens
                    // AudioPlayActivity and records the current user under
                    // Listening_Count/<post>/<uid>.
                    viewHolder.musicButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent musicIntent = new Intent(context, AudioPlayActivity.class);
                            musicIntent.putExtra("post_id", post_key);
                            musicIntent.putExtra("user_id", user_id);
                            context.startActivity(musicIntent);

                            mListeningCount.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());



                        }
                    });
                    // The position, post key and author captured at bind time travel to the menu
                    // listener with this tap.
                    viewHolder.cardMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMenu(viewHolder.cardMenu, position, post_key, user_id);
                        }
                    });

                    // Opens ShareActivity for this post and its author.
                    viewHolder.share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, ShareActivity.class);
                            intent.putExtra("post_id", post_key);
                            intent.putExtra("user_id", user_id);
                            context.startActivity(intent);
                        }
                    });

                    // The comment icon, the latest-comment preview, its container and the comment
                    // label all open CommentsActivity with the same post and author extras.
                    viewHolder.comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, CommentsActivity.class);
                            intent.putExtra("post_id", post_key);
                            intent.putExtra("user_id", user_id);
                            context.startActivity(intent);
                        }
                    });

                    viewHolder.commentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, CommentsActivity.class);
                            intent.putExtra("post_id", post_key);
                            intent.putExtra("user_id", user_id);
                            context.startActivity(intent);
                        }
                    });

                    viewHolder.mRelativeComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, CommentsActivity.class);
                            intent.putExtra("post_id", post_key);
                            intent.putExtra("user_id", user_id);
                            context.startActivity(intent);
                        }
                    });

                    viewHolder.tvComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, CommentsActivity.class);
                            intent.putExtra("post_id", post_key);
                            intent.putExtra("user_id", user_id);
                            context.startActivity(intent);
                        }
                    });

                    // Hide the post when either side has blocked the other
                    viewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The listener covers the whole BlockList node, so any block change
                            // anywhere re-runs this check for every bound row. A hidden row still
                            // counts in getItemCount.
                            if (dataSnapshot.child(user_id).hasChild(mCurrentUser)
                                    || dataSnapshot.child(mCurrentUser).hasChild(user_id)){
                                viewHolder.mView.setVisibility(View.GONE);
                            } else {
                                viewHolder.mView.setVisibility(View.VISIBLE);

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Fills the author header. name and thumbnail are cast to String, so a
                    // non-string value throws ClassCastException. online is applied only when
                    // present, so a profile without it keeps the dot state the holder last had.
                    viewHolder.listeners.add("user", mDatabaseUsers.child(user_id), new ValueEventListener() {

                        @Override
                        public void onDataChange(@NonNull  DataSnapshot dataSnapshot) {

                            if (dataSnapshot.exists()){
                                final String userName = (String) dataSnapshot.child("name").getValue();
                                String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();



                                viewHolder.setUsername(userName);
                                viewHolder.setThumbnail(context, thumbnail);
                                if (dataSnapshot.hasChild("online")) {
                                    String onlineStatus = dataSnapshot.child("online").getValue().toString();

                                    if (onlineStatus.equals("true")){
                                        viewHolder.onlineView.setVisibility(View.VISIBLE);
                                    }else {
                                        viewHolder.onlineView.setVisibility(View.GONE);
                                    }
                                }
                                if (dataSnapshot.hasChild("verify")) {
                                    String verifyStatus = dataSnapshot.child("verify").getValue().toString();

                                    if (verifyStatus.equals("true")){
                                        viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                    }else {
                                        viewHolder.mVerifyView.setVisibility(View.GONE);
                                    }
                                }else{
                                    viewHolder.mVerifyView.setVisibility(View.GONE);


                                }

                                viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Your own name leads to UserHomeActivity and anyone
                                        // else's to their profile; either way, the adapter's
                                        // mediaPlayer is released if it was set.
                                        if(mAuth.getCurrentUser().getUid().equals(user_id)) {

                                            Intent i = new Intent(context, UserHomeActivity.class);
                                            context.startActivity(i);
                                            if (mediaPlayer != null) {
                                                mediaPlayer.release();
                                            }

                                        } else {
                                            Intent intent = new Intent(context, UserProfileActivity.class);

                                            intent.putExtra("user_id", user_id);
                                            context.startActivity(intent);
                                            if (mediaPlayer != null) {
                                                mediaPlayer.release();
                                            }

                                        }
                                    }
                                });
                                // The avatar navigates like the name but leaves mediaPlayer alone.
                                viewHolder.mProfile.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if(mAuth.getCurrentUser().getUid().equals(user_id)) {

                                            Intent i = new Intent(context, UserHomeActivity.class);
                                            context.startActivity(i);

                                        } else {
                                            Intent intent = new Intent(context, UserProfileActivity.class);

                                            intent.putExtra("user_id", user_id);
                                            context.startActivity(intent);

                                        }
                                    }
                                });
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull  DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // Counts the children of Street/Marks/<post>, one per user who marked it. For example,
        // three keys show "3" with the label "Marks".
        viewHolder.listeners.add("marks", mDatabaseMark.child(post_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    viewHolder.tvMarkCount.setText("" + dataSnapshot.getChildrenCount());
                    viewHolder.markPhoto.setVisibility(View.VISIBLE);

                    // The label is singular only for exactly one mark.
                    if (dataSnapshot.getChildrenCount() == 1){
                        viewHolder.tvMark.setText("Mark");
                    } else {
                        viewHolder.tvMark.setText("Marks");
                    }
                    // Each marker's listener replaces the one before it in the single markPhoto
                    // view, so the last marker's thumbnail is the one shown.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                        String uid = snapshot.getKey();


                        viewHolder.listeners.add("marker", mDatabaseUsers.child(uid), new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()){

                                    String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();

                                    Picasso.with(context).load(thumbnail).error(R.drawable.user).placeholder(R.drawable.user).into(viewHolder.markPhoto);

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                }else{
                    // With no marks, the count is 0, the label is plural and the marker photo is
                    // hidden.
                    viewHolder.tvMarkCount.setText("0");
                    viewHolder.tvMark.setText("Marks");
                    viewHolder.markPhoto.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Counts the post's comments. A second listener on the same path, just below, renders the
        // comment preview.
        viewHolder.listeners.add("commentCount", mDatabaseComments.child(post_key), new ValueEventListener() {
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

        // The preview window shows only while comments exist, and hides again once the last one is
        // removed.
        viewHolder.listeners.add("comments", mDatabaseComments.child(post_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    viewHolder.mRelativeComment.setVisibility(View.VISIBLE);
                    // Each comment's listener replaces the one before it on the same commentView and
                    // commentPhoto, so the row shows the last comment.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                        String comment_key = snapshot.getKey();

                        // Each comment is read again through its own listener, so a later edit to
                        // it updates the preview text.
                        viewHolder.listeners.add("comment", mDatabaseComments.child(post_key).child(comment_key), new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()){

                                    // A comment with a photo child shows "Photo..." instead of
                                    // text. Otherwise the comment child must exist, and uid must
                                    // exist in both cases, or toString() throws.
                                    if (dataSnapshot.hasChild("photo")){
                                        viewHolder.commentView.setText("Photo...");

                                    }else {
                                        String comment = dataSnapshot.child("comment").getValue().toString();
                                        viewHolder.commentView.setText(comment);

                                    }

                                    String u_id = dataSnapshot.child("uid").getValue().toString();
                                    viewHolder.listeners.add("commenter", mDatabaseUsers.child(u_id), new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            // A commenter without a thumbnail gets the user
                                            // placeholder.
                                            String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();

                                            Picasso.with(context).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(viewHolder.commentPhoto);
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                }else {
                    viewHolder.mRelativeComment.setVisibility(View.GONE);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The share count is the number of users under Post_Shared/<post>, where ShareActivity
        // records each user who shared it.
        viewHolder.listeners.add("shares", mSharedDatabase.child(post_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getChildrenCount() is 0 when the path does not exist, so no exists() check is
                // needed for this count.
                viewHolder.shareCount.setText("" + dataSnapshot.getChildrenCount());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The listening count is shown in tvLoveCount, 0 while nobody has listened.
        viewHolder.listeners.add("listening", mListeningCount.child(post_key), new ValueEventListener() {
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

        // setMark adds one more listener to this holder, on the whole Marks node, which swaps the
        // mark icon between marked and unmarked.
        viewHolder.setMark(post_key);

        // Tapping the label opens MarkActivity for this post.
        viewHolder.tvMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, MarkActivity.class);
                i.putExtra("post_id", post_key);
                context.startActivity(i);
            }
        });

        // mSeenCount shows how many distinct users opened the video, counted as one child per
        // viewer under view_count/<post>.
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

        // Toggles the current user's mark on this post; the marks and setMark listeners then
        // redraw the count and icon from the change.
        viewHolder.mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both flags are set before the whole Marks node is read once, with the current
                // data.
                mProcessMark = true;
                mProcessLove = true;

                // The flag makes the toggle run only once per click
                mDatabaseMark.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A callback that finds the flag already cleared does nothing.
                        if (mProcessMark){

                            // The whole Marks node is read to test Marks/<post>/<uid>. If that
                            // entry is present, the post is marked and the tap removes it; if
                            // absent, the tap writes Marks/<post>/<uid>/uid.
                            if (dataSnapshot.child(post_key).hasChild(mAuth.getCurrentUser().getUid())){

                                mDatabaseMark.child(post_key).child(mAuth.getCurrentUser().getUid()).removeValue();

                                // The flag is cleared in the same callback as the write.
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



    @Override
    public int getItemCount() {

        // Counts every entry in postList, including rows the block listener has hidden.
        return postList.size();
    }

    /**
     * Toggles whether the current user is listed under Friends/<poster>, after reading the whole
     * Friends node once. Removing deletes only that entry. Adding also creates a new_paddy post
     * under Street/Post, indexes it in the feeds of the current user and each of their friends,
     * and sends the poster a request notification.
     */
    private void addUser(final String poster, final ImageView sharedAddUser) {


        mProcessPaddy = true;

        mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (mProcessPaddy) {

                    // The entry tested and toggled is Friends/<poster>/<current uid>, not the
                    // reverse direction.
                    if (dataSnapshot.child(poster).hasChild(mAuth.getCurrentUser().getUid())) {

                        // Removing the relation writes nothing else: an earlier new_paddy post,
                        // its feed entries and its notification stay.
                        mFriendsDatabase.child(poster).child(mAuth.getCurrentUser().getUid()).removeValue();
                        mProcessPaddy = false;
                    } else {
                        mFriendsDatabase.child(poster).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                        String saveCurrentDate;



                        Calendar calendar = Calendar.getInstance();

                        // The pattern gives abbreviated month, day, two-digit year, then 12-hour
                        // time with AM/PM, in the device's default locale. The same string goes
                        // into the post's date and into the notification.
                        SimpleDateFormat currentDate = new SimpleDateFormat("MMM d, yy,   h:mm a");
                        saveCurrentDate = currentDate.format(calendar.getTime());



                        // push() makes a time-ordered unique key on the client, and the post's
                        // four fields are then written one by one.
                        final  DatabaseReference paddy_post = mDatabase.push();

                        final String post_key = paddy_post.getKey();

                        paddy_post.child("new_paddy").setValue(poster);
                        paddy_post.child("uid").setValue(mCurrentUser);
                        // ServerValue.TIMESTAMP is replaced by the server's clock in epoch
                        // milliseconds, which is what onBindViewHolder parses from time.
                        paddy_post.child("time").setValue(ServerValue.TIMESTAMP);
                        // The fan-out waits only on the date write, the last of the four. On
                        // success, the key goes first to the current user's own FriendsPost, then
                        // to each friend's.
                        paddy_post.child("date").setValue(saveCurrentDate).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {

                                    mRootRef.child("FriendsPost").child(mCurrentUser).child(post_key).child("post_key").setValue(post_key);
                                    // The current user's friend list is read once, and the post
                                    // key is written to every friend's FriendsPost.
                                    mFriendsDatabase.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {

                                            if (snapshot.exists()){

                                                // Each child key of Friends/<current uid> is taken
                                                // as a friend's uid. With no friends, only the
                                                // current user's own feed gets the post.
                                                for (DataSnapshot friendsPost : snapshot.getChildren()){
                                                    String uid = friendsPost.getKey();

                                                    mRootRef.child("FriendsPost").child(uid).child(post_key).child("post_key").setValue(post_key);

                                                }


                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {

                                        }
                                    });

                                }
                            }
                        });



                        // The notification id is pushed under PaddyNotifications/<poster> and
                        // reused for AllNotifications, so both copies share one key.
                        String newNotifcationRef = mRootRef.child("PaddyNotifications").child(poster).push().getKey();

                        HashMap notficationData = new HashMap();
                        notficationData.put("from", mCurrentUser);

                        notficationData.put("type", "request");

                        notficationData.put("date", saveCurrentDate);

                        // updateChildren applies both paths as one atomic multi-path update, so
                        // both copies are stored or neither is.
                        Map requestMap = new HashMap();
                        requestMap.put("PaddyNotifications/" + poster + "/" + newNotifcationRef, notficationData);
                        requestMap.put("AllNotifications/" + poster + "/" + newNotifcationRef, notficationData);

                        mRootRef.updateChildren(requestMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                // On error a toast is shown, but the state and icon below are set
                                // in either case.
                                if (databaseError != null) {
                                    Toast.makeText(context, "There was some error in sending the request", Toast.LENGTH_SHORT).show();
                                }
                                mCurrent_state = "friends";
                                sharedAddUser.setImageResource(R.drawable.ic_add_user);

                            }
                        });

                        // Cleared once this click is handled.
                        mProcessPaddy = false;

                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Builds a popup from post_menu, anchored at the row's menu icon; the listener keeps the post
     * key and author for whichever action is chosen.
     */
    private void showMenu(ImageView cardMenu, final int position, final String post_key, final String user_id) {
        PopupMenu popupMenu = new PopupMenu(context, cardMenu);
        popupMenu.getMenuInflater().inflate(R.menu.post_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new MyMenuItemClickListener(position, post_key, user_id));

        popupMenu.show();
    }

    /**
     * Handles the three post_menu actions. Any other item returns false, so the menu treats it as
     * unhandled.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;
        private String user_id;
        private String post_key;

        public MyMenuItemClickListener(int position, String post_key, String user_id) {
            this.position = position;
            this.post_key = post_key;
            this.user_id = user_id;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()){
                case R.id.action_save_post:
                    // Saving indexes the key under SavePosts/<current uid>/<post>; saving the same
                    // post twice overwrites the same entry.
                    mSaveDatabase.child(post_key).child("post_key").setValue(post_key);
                    Toast.makeText(context, "Saving Post...", Toast.LENGTH_SHORT).show();
                    return  true;

                case R.id.action_report_post:
                    Intent intent = new Intent(context, PostReportActivity.class);
                    intent.putExtra("post_id", post_key);
                    context.startActivity(intent);
                    return true;

                case R.id.action_delete_post:
                    // Setting null deletes FriendsPost/<current uid>/<post>, which removes the
                    // post from this user's feed index only. Street/Post/<post> and other users'
                    // feeds stay.
                    mFriendsPost.child(post_key).setValue(null);

                    return  true;
                default:
            }
            return false;
        }
    }



    /**
     * Holds the looked-up views of one street_row plus its Listeners set. The adapter's bind code
     * writes directly into these package-private fields.
     */
    public class StreetViewHolder extends RecyclerView.ViewHolder{

        View mView;
        /**
         * Every database listener a bind attaches is registered here, so removeAll can clear them
         * on the next bind or on recycle.
         */
        Listeners listeners = new Listeners();
         TextView tvListenCount;
        /**
         * mDatabaseMark is the Street/Marks path that setMark listens to.
         */
        DatabaseReference mDatabaseMark, mDatabaseLove, mDownloadCount, mListeningCount;
        StorageReference mStorage;
        FirebaseAuth mAuth;

        ImageView mark;
        ImageView markPhoto, mCardPhoto;
        VideoView mCardVideo;
        VideoView mAudioView;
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
        RelativeLayout mRelative, mVideoLayout;
        ImageView mVerifyView;

        ImageView newPhoto;
        ImageView  newCover;
        TextView newName;
        TextView newCountry;
        CardView mProfileLayout;

        ImageView share;
        TextView tvShare;
        TextView shareCount;
        LinearLayout sharedLayout;
        TextView sharedUsername;
        ImageView sharedProfile;
        TextView sharedStatus;
        TextView sharedTime;
        ImageView sharedImage;
        VideoView sharedVideoView;
        RelativeLayout sharedVideoLayout, sharedAudioLayout;
        ImageView sharedVerifyView;
        ImageButton sharedMusicButton;
        SeekBar sharedSeekBar;
        ImageView sharedButtonPlay;
        ImageView sharedAddUser;
        TextView sharedConnectionView;
        ImageView onlineView;

        RelativeLayout mRelativeComment;
        ImageView commentPhoto;
        TextView commentView;

        /**
         * Looks up every row view once, so binds use fields instead of searching the layout. An id
         * missing from the layout leaves its field null.
         */
        public StreetViewHolder(@NonNull View itemView) {

            super(itemView);

            mView = itemView;
            mDatabaseMark = FirebaseDatabase.getInstance().getReference().child("Street").child("Marks");
            mDatabaseLove = FirebaseDatabase.getInstance().getReference().child("Street").child("Loves");
            mDownloadCount = FirebaseDatabase.getInstance().getReference().child("Street").child("Download_Count");
            mListeningCount = FirebaseDatabase.getInstance().getReference().child("Street").child("Listening_Count");
            mStorage = FirebaseStorage.getInstance().getReference();
            mAuth = FirebaseAuth.getInstance();

            mDatabaseMark.keepSynced(true);
            mark = (ImageView) mView.findViewById(R.id.mark);
            markPhoto = (ImageView) mView.findViewById(R.id.markPhoto);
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
            tvShare = (TextView) mView.findViewById(R.id.tvShare);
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
            onlineView = (ImageView) mView.findViewById(R.id.onlineView);


            mRelativeComment = (RelativeLayout) mView.findViewById(R.id.commentWindow);
            commentPhoto = (ImageView) mView.findViewById(R.id.commentPhoto);
            commentView = (TextView) mView.findViewById(R.id.commentView);
        }

        /**
         * setStatus, setImage_status and setAudio_status all write the cardStatus view that
         * mStatus holds, looking it up again on each call.
         */
        public void setStatus(String Status){

            TextView post_Status = (TextView) mView.findViewById(R.id.cardStatus);
            post_Status.setText(Status);
        }

        public void setImage_status(String image_status){

            TextView imageStatus = (TextView) mView.findViewById(R.id.cardStatus);
            imageStatus.setText(image_status);
        }

        public void setAudio_status(String audio_status){

            TextView audioStatus = (TextView) mView.findViewById(R.id.cardStatus);
            audioStatus.setText(audio_status);
        }

        public void setUsername(String username){

            TextView name = (TextView) mView.findViewById(R.id.userName);
            name.setText(username);
        }

        /**
         * Writes the same tvTime view that postTime holds.
         */
        public void setTime(String time){

            TextView postTime = (TextView) mView.findViewById(R.id.tvTime);
            postTime.setText(time);
        }

        public void setDate(String date){

            TextView postDate = (TextView) mView.findViewById(R.id.tvDate);
            postDate.setText(date);
        }

        /**
         * Loads the URL into cardImage, the view mCardPhoto holds, with the placeholder shown
         * while loading and on failure.
         */
        public void setPost_image(Context context, String url){

            ImageView image = (ImageView) mView.findViewById(R.id.cardImage);
            Picasso.with(context).load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(image);


        }

        /**
         * Loads the author avatar into cardProfile, the view mProfile holds, with the user
         * drawable as placeholder and as error image.
         */
        public void setThumbnail(Context context, String thumbnail){

            ImageView thump = (ImageView) mView.findViewById(R.id.cardProfile);
            Picasso.with(context).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(thump);
        }

       /**
        * Listens to the whole Marks node, until the holder is bound again, and shows the marked
        * icon while the current user's key sits under this post. It requires a signed-in user.
        */
       public void setMark(final String post_key){
            listeners.add("mark", mDatabaseMark, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Each callback needs a signed-in user. The test looks only at this post's
                    // children inside the whole-node snapshot.
                    if (dataSnapshot.child(post_key).hasChild(mAuth.getCurrentUser().getUid())){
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

}
