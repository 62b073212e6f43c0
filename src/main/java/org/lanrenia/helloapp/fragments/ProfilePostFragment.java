/*
 * Shows one user's posts as a live list of cards and lets the signed-in user mark, share, comment
 * on, play, report, save or befriend from each card. onCreateView reads the profile's user id from
 * the host intent, builds references into the Street, Users, Friends and related trees, and hands
 * a uid-filtered query to a FirebaseRecyclerAdapter. Each bind reads the post node again, picks
 * one card layout from the child keys it has, and attaches per-row listeners for the author,
 * counts and mark state through the holder's Listeners object, which is cleared on rebind and on
 * recycle. Taps either start other activities with post_id and user_id extras or write toggles
 * under Marks, Friends, Listening_Count, view_count and SavePosts.
 */
package org.lanrenia.helloapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.AudioPlayActivity;
import org.lanrenia.helloapp.activities.PostReportActivity;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.activities.VideoViewActivity;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.dialogs.CommentsActivity;
import org.lanrenia.helloapp.dialogs.MarkActivity;
import org.lanrenia.helloapp.dialogs.ShareActivity;
import org.lanrenia.helloapp.models.Posts;

/**
 * Fragment that lists, one card each, the posts whose uid equals the user_id extra of the host
 * activity. Its fields hold the Firebase references built in onCreateView and the toggle flags
 * that every row's click handlers share.
 */
public class ProfilePostFragment extends Fragment {

    /**
     * Kept public and empty because the framework recreates fragments through a no-argument
     * constructor. All setup happens in onCreateView.
     */
    public ProfilePostFragment() {
    }

    private RecyclerView mRecycler;
    /**
     * Raw FirebaseRecyclerAdapter built by loadUserPost. onCreateView starts it and onDestroyView
     * stops it.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Query for the Street/Post children whose uid equals user_id. It is the adapter's only data
     * source.
     */
    private Query mCurrentUserPost;

    private RelativeLayout mLayout;
    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;
    private FirebaseDatabase database;
    private DatabaseReference mDatabasePosts;
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mDatabaseComments;
    private DatabaseReference mDatabaseMark;
    private DatabaseReference mDatabaseCurrentUser;
    private Query mQueryCurrentUser;
    private DatabaseReference mUserDatabase;
    private DatabaseReference mFriendsDatabase;
    private DatabaseReference mViewDatabase;
    private DatabaseReference mCommentDatabase;
    private DatabaseReference mListeningCount;
    private DatabaseReference mFriendsPost;
    private DatabaseReference mSaveDatabase;
    private String mCurrent_state;


    /**
     * Id of the profile being shown, taken from the host intent. The play, share and comment
     * actions pass it on as the user_id extra.
     */
    private String user_id;
    /**
     * Uid of the signed-in user, read once in onCreateView. It is used for friend checks, the
     * FriendsPost fan-out and the SavePosts paths.
     */
    private String mCurrentUser;

    private LinearLayoutManager mLayoutManager;
    /**
     * Layout manager installed on the list and configured in onCreateView.
     */
    private LinearLayoutManager mLinearManager;


    private final String KEY_RECYCLER_STATE = "recycler_state";
    private static Bundle mBundleRecyclerViewState;
    private StorageReference mStorage;

    private SwipeRefreshLayout mRefreshLayout;

    /**
     * A mark tap sets this true. It is cleared once the one-shot Marks read has written or removed
     * the entry.
     */
    private boolean mProcessMark = false;
    private boolean mProcessListen = false;
    private boolean isConnected = false;
    /**
     * Gate for addUser. It is set before its one-shot Friends read and cleared once that read has
     * chosen add or remove.
     */
    private boolean mProcessPaddy = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_profile_post, container, false);

        // Requires a signed-in user. getCurrentUser() must be non-null here, or reading the uid
        // throws.
        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser().getUid();
        String currentUser = mAuth.getCurrentUser().getUid();


        // The host activity's intent must carry extras. The fallback is the field's current value,
        // which is still null on first creation, so a missing user_id extra leaves user_id null.
        user_id = getActivity().getIntent().getExtras().getString("user_id", user_id);


        database = FirebaseDatabase.getInstance();
        mDatabasePosts = database.getReference("Street").child("Post");
        // All matches share the same uid, so the database orders them by key, and the adapter
        // receives them in key order.
        mCurrentUserPost = mDatabasePosts.orderByChild("uid").equalTo(user_id);
        // Same Street/Post location as mDatabasePosts. The bind code reads single posts through
        // it, and addUser pushes new posts into it.
        mDatabase = database.getReference("Street").child("Post");
        mDatabaseUsers = database.getReference("Users");
        mDatabaseComments = database.getReference("Street").child("Comments");
        mUserDatabase = database.getReference("Users").child(currentUser);
        mDatabaseMark = database.getReference("Street").child("Marks");
        mFriendsDatabase = database.getReference("Friends");
        mViewDatabase = database.getReference("Street").child("view_count");
        mCommentDatabase = database.getReference("Street").child("Comments");
        mListeningCount = database.getReference("Street").child("Listening_Count");
        // Per-user branches keyed by the signed-in uid: FriendsPost receives feed entries from
        // addUser, and SavePosts backs the save menu action.
        mFriendsPost = database.getReference("FriendsPost").child(mCurrentUser);
        mSaveDatabase = database.getReference("SavePosts").child(mCurrentUser);


        // Each view creation starts as not_friends. addUser switches the value to friends after
        // its notification write completes.
        mCurrent_state = "not_friends";

        mRecycler = mView.findViewById(R.id.postList);

        mLinearManager = new LinearLayoutManager(getContext());
        // Reverse layout with stack from end puts the last query item at the top and starts the
        // list there. With chronological keys such as push ids, the most recent post shows first.
        mLinearManager.setReverseLayout(true);
        mLinearManager.setStackFromEnd(true);

        // Declares that adapter changes do not alter the RecyclerView's own size, so item changes
        // need no relayout of the list itself.
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(mLinearManager);
        // Order matters here. loadUserPost creates and attaches the adapter, and only then can
        // startListening run on the field.
        loadUserPost();
        adapter.startListening();

        mRefreshLayout = mView.findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The started adapter already receives query changes by itself, so a pull needs no reload
        // for rows to be current.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only shows a toast and stops the spinner after a short delay
                Toast.makeText(getContext(), "Refreshed", Toast.LENGTH_SHORT).show();
                // The Handler is created on the main thread, so after 2000 ms the runnable clears
                // the spinner on that thread, whether or not anything changed.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });


        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs the startListening() of onCreateView, so the query no longer holds this view;
        // dropping the adapter recycles the rows, which lets go of their listeners.
        adapter.stopListening();
        mRecycler.setAdapter(null);
    }


    /**
     * Builds the adapter for mCurrentUserPost and installs it on mRecycler. Each bind reads the
     * post node again by key instead of relying only on the mapped Posts object, so the card
     * follows later edits to that node.
     */
    private void loadUserPost() {

        // The options bind the query to Posts.class, and each child arrives in onBindViewHolder as
        // a mapped Posts object.
        FirebaseRecyclerOptions<Posts> options = new FirebaseRecyclerOptions.Builder<Posts>().setQuery(mCurrentUserPost, Posts.class).build();
        adapter = new FirebaseRecyclerAdapter<Posts, PostViewHolder>(options) {
            // Runs for a row when it first appears and again whenever the adapter reports that its
            // post changed. The final parameters are captured by the listeners created below.
            @Override
            protected void onBindViewHolder(@NonNull final PostViewHolder viewHolder, final int position, @NonNull Posts posts) {

                // getRef(position) is the database reference behind this row, so post_key is the
                // child key under Street/Post. Every path and click extra below uses it.
                final String post_key = getRef(position).getKey();
                // Drops the listeners of the post this holder showed before.
                viewHolder.listeners.removeAll();

                // Live listener on the whole post node, and each callback rebuilds the card from
                // the fresh snapshot. Visibilities are set in every branch because holders are
                // reused, so any view a branch leaves untouched keeps the state from the row's
                // previous post.
                viewHolder.listeners.add("post", mDatabase.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // An existing post must have uid, time and date children. getValue()
                            // on a missing child returns null, and toString() then throws.
                            final String postUid = dataSnapshot.child("uid").getValue().toString();
                            final String timeValue = dataSnapshot.child("time").getValue().toString();
                            final String date = dataSnapshot.child("date").getValue().toString();

                            // Only the relative time is shown. The absolute date text is filled in
                            // but stays hidden.
                            viewHolder.postDate.setVisibility(View.GONE);
                            viewHolder.postTime.setVisibility(View.VISIBLE);
                            viewHolder.postDate.setText(date);

                            GetTimeAgo getTimeAgo = new GetTimeAgo();
                            // time must hold a number, such as the server timestamp that addUser
                            // writes. A non-numeric string makes parseLong throw
                            // NumberFormatException.
                            long lastTime = Long.parseLong(timeValue);
                            String timeAgo = getTimeAgo.getTimeAgo(lastTime, getContext());
                            viewHolder.setTime(timeAgo);

                            // The branches are tested in this order and only the first match
                            // applies, so a post with both audio and post_image is drawn as an
                            // audio card. A new_share post that also had a status child and no
                            // media would be drawn as a plain status.
                            if (dataSnapshot.hasChild("audio")){

                                // Audio card: the profile card and the video view-counter icon are
                                // hidden and the share button is shown, and then the audio_status
                                // check sets the rest.
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);


                                // With audio_status, the caption shows above the audio controls,
                                // and the video, photo and reshare parts are hidden.
                                if(dataSnapshot.hasChild("audio_status")) {
                                    String audio_status = dataSnapshot.child("audio_status").getValue().toString();

                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setText(audio_status);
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
                                else {

                                    // Without audio_status, the caption is hidden, while the audio
                                    // controls, love counter and share count stay visible.
                                    viewHolder.mRelative.setVisibility(View.VISIBLE);
                                    viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                    viewHolder.love.setVisibility(View.VISIBLE);
                                    viewHolder.shareCount.setVisibility(View.VISIBLE);
                                    viewHolder.mVideoLayout.setVisibility(View.GONE);
                                    viewHolder.mCardPhoto.setVisibility(View.GONE);
                                    viewHolder.mStatus.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);
                                }

                            }
                            else if (dataSnapshot.hasChild("new_paddy")){

                                // A new_paddy card announces a new friendship. The profile preview
                                // card and caption are shown, and all media, love and share
                                // controls are hidden.
                                viewHolder.mProfileLayout.setVisibility(View.VISIBLE);
                                viewHolder.mStatus.setVisibility(View.VISIBLE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);
                                viewHolder.mRelative.setVisibility(View.GONE);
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


                                // new_paddy holds the uid of the new friend. addUser writes it
                                // there when the signed-in user adds a poster.
                                final String paddy_id = dataSnapshot.child("new_paddy").getValue().toString();

                                // Second-level listener on the friend's Users node that fills the
                                // preview card. It is registered under its own key, so a rebind's
                                // removeAll drops it along with the post listener.
                                viewHolder.listeners.add("paddy", mDatabaseUsers.child(paddy_id), new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        if (snapshot.exists()){
                                            // Only a friend who has a name gets the caption,
                                            // because the caption needs both names and is built
                                            // inside this check.
                                            if (snapshot.hasChild("name")){
                                                final String new_paddy_name =snapshot.child("name").getValue().toString();
                                                viewHolder.newName.setText(new_paddy_name);

                                                // Reads the profile owner's name. The query keeps
                                                // only posts whose uid equals user_id, so this is
                                                // the post's author. For author A and friend B the
                                                // caption reads "A paddy B".
                                                viewHolder.listeners.add("paddyAuthor", mDatabaseUsers.child(user_id), new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot snapshot) {
                                                        // Assumes the author's Users node has a name child.
                                                        // A missing one makes toString() throw.
                                                        String author = snapshot.child("name").getValue().toString();
                                                        viewHolder.mStatus.setText(author + " paddy "+ new_paddy_name);
                                                    }
                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                });

                                            }

                                            // Each profile field is applied only if present. A
                                            // missing cover, thumbnail or country leaves whatever
                                            // the view showed for its previous post.
                                            if (snapshot.hasChild("cover")){
                                                String cover = snapshot.child("cover").getValue().toString();
                                                // Picasso shows the placeholder while loading and
                                                // also when the load fails.
                                                Picasso.with(getActivity()).load(cover).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(viewHolder.newCover);

                                            }

                                            if (snapshot.hasChild("thumbnail")){
                                                String thumbnail = snapshot.child("thumbnail").getValue().toString();
                                                Picasso.with(getActivity()).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(viewHolder.newPhoto);
                                            }

                                            if (snapshot.hasChild("country")){
                                                String country = snapshot.child("country").getValue().toString();
                                                viewHolder.newCountry.setText(country);
                                            }
                                        }

                                        // The tap target is set on every callback, even when the
                                        // friend's node is missing, and it always opens that
                                        // friend's profile.
                                        viewHolder.mProfileLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Intent profileIntent = new Intent(getContext(), UserProfileActivity.class);
                                                profileIntent.putExtra("user_id", paddy_id);
                                                startActivity(profileIntent);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });


                            }
                            else if (dataSnapshot.hasChild("voice")){

                                // A voice card uses the audio controls and love counter of an
                                // audio post, with no caption and no reshare part, and it shows
                                // the share button.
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

                                
                            }
                            //if plain status then no image or video
                            else if (dataSnapshot.hasChild("status") && !dataSnapshot.hasChild("post_image") && !dataSnapshot.hasChild("post_video") && !dataSnapshot.hasChild("audio")) {

                                // Plain status card: the text and share controls remain. The
                                // audio, love, photo, video and view-counter parts are hidden.
                                final String status = dataSnapshot.child("status").getValue().toString();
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

                            } //imaged status
                            else if(dataSnapshot.hasChild("post_image")){

                                // When image_status is present it becomes the card text. Without
                                // it, the card text is hidden.
                                if(dataSnapshot.hasChild("image_status")){
                                    String image_status = dataSnapshot.child("image_status").getValue().toString();

                                    viewHolder.mVideoLayout.setVisibility(View.GONE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.shareCount.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setText(image_status);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);
                                    viewHolder.tvLoveCount.setVisibility(View.GONE);
                                    viewHolder.love.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                } else {
                                    viewHolder.mStatus.setVisibility(View.GONE);
                                }

                                // post_image is certain to exist in this branch. setPost_image
                                // loads it into cardImage, with the placeholder shown both while
                                // loading and on failure.
                                final String post_image = dataSnapshot.child("post_image").getValue().toString();
                                viewHolder.setPost_image(getContext(), post_image);
                                viewHolder.mCardPhoto.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mRelative.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);


                                // This second group hides the profile card and the love and view
                                // counters whether or not image_status was present, and it shows
                                // the share button.
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.tvLoveCount.setVisibility(View.GONE);
                                viewHolder.love.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);

                            } else if (dataSnapshot.hasChild("new_share")){
                                // A reshared post must carry poster and postedTime, since both are
                                // read without a presence check.
                                final String poster = dataSnapshot.child("poster").getValue().toString();
                                String postedTime = dataSnapshot.child("postedTime").getValue().toString();

                                // Reshared card: the resharer's own share button and count are
                                // hidden, and the inner sharedLayout shows the shared post.
                                viewHolder.sharedLayout.setVisibility(View.VISIBLE);
                                viewHolder.share.setVisibility(View.GONE);
                                viewHolder.shareCount.setVisibility(View.GONE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mRelative.setVisibility(View.GONE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);

                                GetTimeAgo getTimeAgoShare = new GetTimeAgo();
                                // Two relative times are shown. postTime gets this post's time
                                // computed above, and sharedTime gets the time computed from
                                // postedTime.
                                long lastTimeShare = Long.parseLong(postedTime);
                                String timeAgoshared = getTimeAgoShare.getTimeAgo(lastTimeShare, getContext());
                                viewHolder.postTime.setText(timeAgo);
                                viewHolder.sharedTime.setText(timeAgoshared);

                                viewHolder.mVideoSeen.setVisibility(View.GONE);

                                // Exactly one inner kind is chosen, tested in the order
                                // shared_status, shared_image, shared_audio, shared_video. Each
                                // kind needs share_text, which goes into mStatus, while the inner
                                // text goes into sharedStatus.
                                if(dataSnapshot.hasChild("shared_status")){
                                    final String post_status = dataSnapshot.child("shared_status").getValue().toString();
                                    final String share_text = dataSnapshot.child("share_text").getValue().toString();

                                    viewHolder.mStatus.setText(share_text);
                                    viewHolder.sharedStatus.setText(post_status);
                                    viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);


                                } else if (dataSnapshot.hasChild("shared_image")){
                                    final String shared_image = dataSnapshot.child("shared_image").getValue().toString();
                                    final String share_text = dataSnapshot.child("share_text").getValue().toString();


                                    // sharedStatus is set only when image_status exists. Otherwise
                                    // it keeps its previous visibility and text.
                                    if (dataSnapshot.hasChild("image_status")) {
                                        final String image_status = dataSnapshot.child("image_status").getValue().toString();
                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(image_status);
                                    }

                                    viewHolder.sharedImage.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                                    viewHolder.tvLoveCount.setVisibility(View.GONE);
                                    viewHolder.love.setVisibility(View.GONE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.mStatus.setText(share_text);
                                    Picasso.with(getContext()).load(shared_image).placeholder(R.drawable.placeholder).into(viewHolder.sharedImage);


                                } else if (dataSnapshot.hasChild("shared_audio")){
                                    final String share_text = dataSnapshot.child("share_text").getValue().toString();

                                    // When audio_status is present it becomes the inner caption.
                                    // tvLoveCount and love stay visible to show the listen count.
                                    if (dataSnapshot.hasChild("audio_status")){

                                        String audio_status = dataSnapshot.child("audio_status").getValue().toString();
                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(audio_status);
                                    }

                                    viewHolder.mStatus.setText(share_text);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.VISIBLE);
                                    viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                    viewHolder.love.setVisibility(View.VISIBLE);

                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);

                                    viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);

                                    // Opens the audio player for this post and records a listen.
                                    // The write sets Listening_Count/<post>/<uid>/uid to the uid,
                                    // so repeat taps by one user overwrite the same entry, and the
                                    // listens count rises at most once per user.
                                    viewHolder.sharedMusicButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v){

                                            Intent musicIntent = new Intent(getContext(), AudioPlayActivity.class);
                                            musicIntent.putExtra("post_id", post_key);
                                            musicIntent.putExtra("user_id", user_id);
                                            startActivity(musicIntent);

                                            mListeningCount.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());


                                        }
                                    });

                                } else if (dataSnapshot.hasChild("shared_video")){
                                    // shared_video is used directly as the VideoView path, so it
                                    // must be a playable URI or file path.
                                    String video = dataSnapshot.child("shared_video").getValue().toString();
                                    final String share_text = dataSnapshot.child("share_text").getValue().toString();

                                    if (dataSnapshot.hasChild("video_status")){
                                        String video_status = dataSnapshot.child("video_status").getValue().toString();
                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(video_status);
                                    }

                                    viewHolder.mStatus.setText(share_text);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedVideoView.setVideoPath(video);
                                    // Seeks to 1 ms without starting playback, which gives the
                                    // inline player a position before any play.
                                    viewHolder.sharedVideoView.seekTo(1);
                                    viewHolder.sharedButtonPlay.setVisibility(View.VISIBLE);
                                    viewHolder.tvLoveCount.setVisibility(View.GONE);
                                    viewHolder.love.setVisibility(View.GONE);
                                    // Shared videos count views, so the seen counter and its icon
                                    // are shown and the love counter is hidden.
                                    viewHolder.mSeenCount.setVisibility(View.VISIBLE);
                                    viewHolder.mVideoSeen.setVisibility(View.VISIBLE);

                                    viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.VISIBLE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);

                                    // The play button hides itself and hands playback to
                                    // VideoViewActivity, then records a view at
                                    // view_count/<post>/<uid>/uid. Like listens, this keeps one
                                    // entry per user.
                                    viewHolder.sharedButtonPlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            viewHolder.sharedButtonPlay.setVisibility(View.GONE);
                                            Intent videoIntent = new Intent(getContext(), VideoViewActivity.class);
                                            videoIntent.putExtra("post_id", post_key);
                                            videoIntent.putExtra("user_id", user_id);
                                            startActivity(videoIntent);

                                            mViewDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                        }
                                    });

                                    // Brings the play button back when this inline player finishes
                                    // a playback.
                                    viewHolder.sharedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            viewHolder.sharedButtonPlay.setVisibility(View.VISIBLE);
                                        }
                                    });

                                }

                                // Listens to the whole Friends node, so any friendship change
                                // anywhere reruns this check. The add button hides when a
                                // friendship exists in either direction or the poster is the
                                // signed-in user. For example, Friends/<me>/<poster> present hides
                                // it, while no entry either way and a different poster shows it.
                                viewHolder.listeners.add("friends", mFriendsDatabase, new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        // If the Friends node is empty, the button keeps its
                                        // previous visibility.
                                        if (snapshot.exists()){
                                            if (snapshot.child(mCurrentUser).hasChild(poster)){

                                                viewHolder.sharedAddUser.setVisibility(View.GONE);

                                            } else if (snapshot.child(poster).hasChild(mCurrentUser)){

                                                viewHolder.sharedAddUser.setVisibility(View.GONE);

                                            } else if (poster.equals(mCurrentUser)){
                                                viewHolder.sharedAddUser.setVisibility(View.GONE);

                                            }else{
                                                viewHolder.sharedAddUser.setVisibility(View.VISIBLE);


                                            }


                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                                // Toggles the request to the shared post's poster through addUser.
                                // The button is passed in so its icon can change once the
                                // notification write finishes.
                                viewHolder.sharedAddUser.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        addUser(poster, viewHolder.sharedAddUser);
                                    }
                                });

                                // Loads the poster's name and thumbnail. The casts to String
                                // assume those children are strings or absent, and when absent,
                                // null reaches the views.
                                viewHolder.listeners.add("poster", mDatabaseUsers.child(poster), new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        final String share_poster = (String) snapshot.child("name").getValue();
                                        final String share_photo = (String) snapshot.child("thumbnail").getValue();

                                        viewHolder.sharedUsername.setText(share_poster);
                                        Picasso.with(getContext()).load(share_photo).placeholder(R.drawable.user).into(viewHolder.sharedProfile);

                                        // Both the name and the photo open the poster's profile,
                                        // but only when the poster is not the signed-in user.
                                        // Tapping one's own reshared post does nothing.
                                        viewHolder.sharedUsername.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (!mAuth.getCurrentUser().getUid().equals(poster)){

                                                    Intent profileIntent = new Intent(getContext(), UserProfileActivity.class);
                                                    profileIntent.putExtra("user_id", poster);
                                                    startActivity(profileIntent);
                                                }

                                            }
                                        });
                                        viewHolder.sharedProfile.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (!mAuth.getCurrentUser().getUid().equals(poster)){

                                                    Intent profileIntent = new Intent(getContext(), UserProfileActivity.class);
                                                    profileIntent.putExtra("user_id", poster);
                                                    startActivity(profileIntent);
                                                }

                                            }
                                        });


                                        // Only a verify value whose string form is "true" shows
                                        // the badge. A boolean true or the string "true" both
                                        // count, and any other value, or no value, hides it.
                                        if (snapshot.hasChild("verify")){
                                            if (snapshot.child("verify").getValue().toString().equals("true")){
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

                            } else if (dataSnapshot.hasChild("post_video")) {

                                // When video_status is present it becomes the card text and shows
                                // the play and share controls. Without it, the card text is hidden.
                                if(dataSnapshot.hasChild("video_status")) {
                                    String video_status = dataSnapshot.child("video_status").getValue().toString();

                                    viewHolder.mStatus.setText(video_status);
                                    viewHolder.shareCount.setVisibility(View.VISIBLE);
                                    viewHolder.mButton.setVisibility(View.VISIBLE);
                                    viewHolder.share.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);
                                } else {
                                    viewHolder.mStatus.setVisibility(View.GONE);
                                }

                                // post_video becomes the inline player's path. mButton starts full
                                // playback in VideoViewActivity instead of in this VideoView.
                                final String post_video = dataSnapshot.child("post_video").getValue().toString();

                                viewHolder.mVideoLayout.setVisibility(View.VISIBLE);
                                viewHolder.mCardVideo.setVideoPath(post_video);
                                // Seeks to 1 ms without playing, the same as for shared videos.
                                viewHolder.mCardVideo.seekTo(1);
                                viewHolder.mButton.setVisibility(View.VISIBLE);
                                viewHolder.mSeenCount.setVisibility(View.VISIBLE);
                                viewHolder.mVideoSeen.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.share.setVisibility(View.VISIBLE);


                                viewHolder.mRelative.setVisibility(View.GONE);
                                viewHolder.tvLoveCount.setVisibility(View.GONE);
                                viewHolder.love.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);



                                // Each tap starts VideoViewActivity with the post and profile ids
                                // and writes the viewer's uid under view_count/<post>. A user is
                                // counted once however often they play.
                                viewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent videoIntent = new Intent(getContext(), VideoViewActivity.class);
                                        videoIntent.putExtra("post_id", post_key);
                                        videoIntent.putExtra("user_id", user_id);
                                        startActivity(videoIntent);

                                        mViewDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                    }
                                });
                            }

                            //music button click to launch Activity and play the audio post
                            viewHolder.musicButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    String music_sound = (String) dataSnapshot.child("audio").getValue();
                                    Intent musicIntent = new Intent(getContext(), AudioPlayActivity.class);
                                    musicIntent.putExtra("post_id", post_key);
                                    musicIntent.putExtra("user_id", user_id);
                                    startActivity(musicIntent);


                                    //record the current user as a listener of this post
                                     mListeningCount.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                }
                            });

                            //share button onClick to launch the share Activity for this post
                            viewHolder.share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent shareIntent = new Intent(getContext(), ShareActivity.class);
                                    shareIntent.putExtra("post_id", post_key);
                                    shareIntent.putExtra("user_id", user_id);
                                    startActivity(shareIntent);

                                }
                            });

                            // The comment icon and its label both open CommentsActivity with the
                            // same extras.
                            viewHolder.comment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent commentIntent = new Intent(getContext(), CommentsActivity.class);
                                    commentIntent.putExtra("post_id", post_key);
                                    commentIntent.putExtra("user_id", user_id);
                                    startActivity(commentIntent);
                                }
                            });

                            viewHolder.tvComment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent commentIntent = new Intent(getContext(), CommentsActivity.class);
                                    commentIntent.putExtra("post_id", post_key);
                                    commentIntent.putExtra("user_id", user_id);
                                    startActivity(commentIntent);
                                }
                            });


                            // Looks up the author by the post's uid. Once it fires, it replaces
                            // the username that the Posts model set at the end of this bind, and
                            // it sets the thumbnail and the verify badge by the same "true" string
                            // rule as the reshared poster.
                            viewHolder.listeners.add("user", mDatabaseUsers.child(postUid), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    String post_name = (String) snapshot.child("name").getValue();
                                    String thumb_image = (String) snapshot.child("thumbnail").getValue();
                                    viewHolder.setUsername(post_name);
                                    viewHolder.setThumbnail(getContext(), thumb_image);

                                    if (snapshot.hasChild("verify")){
                                        if (snapshot.child("verify").getValue().toString().equals("true")){
                                            viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                        }else{
                                            viewHolder.mVerifyView.setVisibility(View.GONE);
                                        }
                                    }else{
                                        viewHolder.mVerifyView.setVisibility(View.GONE);
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });


                        } else {
                            // No layout gives mLayout a view, so it stays null.
                            if (mLayout != null) {
                                mLayout.setVisibility(View.VISIBLE);
                            }
                            // A missing post node, for example one deleted while its row is still
                            // bound, produces this toast for that row.
                            Toast.makeText(getContext(), "No post yet ", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


                //mark counter method
                viewHolder.listeners.add("marks", mDatabaseMark.child(post_key), new ValueEventListener() {
                    // The count is the number of child uids under Marks/<post>. For example, three
                    // marks show "3 Marks", one shows "1 Mark" and none "0 Marks".
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()){

                            viewHolder.tvMarkCount.setText(snapshot.getChildrenCount()+"");
                            if (snapshot.getChildrenCount() == 1){
                                viewHolder.tvMark.setText("Mark");
                            }else {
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

                //comment counter method
                viewHolder.listeners.add("comments", mDatabaseComments.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()){

                            // Each comment is one child of Comments/<post>, so five children show
                            // 5.
                            viewHolder.tvCommentCount.setText(snapshot.getChildrenCount()+"");

                        } else {
                            viewHolder.tvCommentCount.setText("0");
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                //listening counter method
                viewHolder.listeners.add("listens", mListeningCount.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()){

                            viewHolder.tvLoveCount.setText(snapshot.getChildrenCount()+"");
                        } else {
                            viewHolder.tvLoveCount.setText("0");
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The slide-in runs on every bind, including rebinds of a visible row after the
                // adapter reports a change to it.
                YoYo.AnimationComposer animationComposer = YoYo.with(Techniques.SlideInDown);
                animationComposer.playOn(viewHolder.streetCard);


                //sets the data fetched from firebase
                viewHolder.setUsername(posts.getUsername());
                viewHolder.setPost_image(getContext(), posts.getPost_image());
                // setMark adds a holder-side listener on the whole Marks node that swaps the mark
                // icon. It is registered after removeAll, so it is dropped with the others on the
                // next rebind or recycle.
                viewHolder.setMark(post_key);

                //popup menu method to pop up when card tag is clicked
                viewHolder.cardMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the bound position and key, so the menu actions act on this row's
                        // post.
                        showMenu(viewHolder.cardMenu, position, post_key);
                    }
                });

                viewHolder.tvMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // MarkActivity receives only the post id.
                        Intent markIntent = new Intent(getContext(), MarkActivity.class);
                        markIntent.putExtra("post_id", post_key);
                        startActivity(markIntent);
                    }
                });

                // The play buttons write the view_count entries, one per viewer uid. The count is
                // kept current even on cards that hide it.
                viewHolder.listeners.add("views", mViewDatabase.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        if (snapshot.exists()){

                            viewHolder.mSeenCount.setText(snapshot.getChildrenCount()+"");
                        } else {
                            viewHolder.mSeenCount.setText("0");
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


                viewHolder.mark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The flag gates the one-shot read of Marks below, which acts once per
                        // tap. The flag is a fragment field, so all rows share it.
                        mProcessMark = true;

                        // Reads the entire Marks node once to decide the toggle. If Marks/<post>
                        // already holds the signed-in uid it is removed, otherwise the uid is
                        // written, so two taps from one user leave the count where it started.
                        mDatabaseMark.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // If a second tap starts another read before the first returns,
                                // the first callback to see the flag acts and clears it, and the
                                // later one does nothing.
                                if (mProcessMark) {

                                    if (snapshot.child(post_key).hasChild(mAuth.getCurrentUser().getUid())) {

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

            // A row that leaves the list stops hearing the post it showed.
            @Override
            public void onViewRecycled(@NonNull PostViewHolder holder) {
                holder.listeners.removeAll();
            }

            // Every row uses the street_row layout. The holder looks up all of its views once, in
            // its constructor.
            @Override
            @NonNull
            public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.street_row, parent, false);
                return new PostViewHolder(view);
            }
        };
        // Set the adapter
        mRecycler.setAdapter(adapter);

    }

    /**
     * Toggles the signed-in user's entry under Friends/<poster>. Removal only deletes that entry.
     * Adding also writes the entry, pushes a new_paddy post with a FriendsPost fan-out, and sends
     * a request notification to the poster.
     */
    private void addUser(final String poster, final ImageView sharedAddUser) {

        // Same one-shot guard as mProcessMark: a single read of the Friends snapshot decides add
        // or remove.
        mProcessPaddy = true;

        mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (mProcessPaddy) {

                    // The check looks only at Friends/<poster>/<me>. The reverse entry,
                    // Friends/<me>/<poster>, is not read here.
                    if (snapshot.child(poster).hasChild(mAuth.getCurrentUser().getUid())) {

                        // Removal writes nothing else, and no new_paddy post or notification is
                        // touched.
                        mFriendsDatabase.child(poster).child(mAuth.getCurrentUser().getUid()).removeValue();
                        mProcessPaddy = false;

                    } else  {

                        mFriendsDatabase.child(poster).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                        // Date text in the default locale: abbreviated month, day and two-digit
                        // year, then 12-hour time with an AM/PM marker. The new post and the
                        // notification share it.
                        String save_current_date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());
                        // push() makes a new unique, time-ordered key on the device, so post_key
                        // is known before any write.
                        DatabaseReference newPost = mDatabase.push();
                        final String post_key = newPost.getKey();
                        newPost.child("new_paddy").setValue(poster);
                        newPost.child("uid").setValue(mCurrentUser);
                        // The server replaces ServerValue.TIMESTAMP with its clock in
                        // milliseconds, which is the value the bind code parses as time.
                        newPost.child("time").setValue(ServerValue.TIMESTAMP);
                        // Only the date write has a completion listener. The new_paddy, uid and
                        // time writes are separate and not awaited.
                        newPost.child("date").setValue(save_current_date).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {

                                    // Fan-out: the post key goes into the signed-in user's own
                                    // FriendsPost list, then into the list of every uid that is a
                                    // child of Friends/<me>. With two friends, that makes three
                                    // FriendsPost entries.
                                    database.getReference("FriendsPost").child(mCurrentUser).child(post_key).child("post_key").setValue(post_key);

                                    mFriendsDatabase.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            if (snapshot.exists()) {
                                                for (DataSnapshot ds : snapshot.getChildren()) {

                                                    String friendUid = ds.getKey();
                                                    database.getReference("FriendsPost").child(friendUid).child(post_key).child("post_key").setValue(post_key);

                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                                }
                            }
                        });

                        // push().getKey() only creates a unique id, and nothing is written at this
                        // point.
                        final String notification_id = database.getReference("PaddyNotifications").child(poster).push().getKey();

                        HashMap<String, String> notify = new HashMap<>();
                        notify.put("from", mCurrentUser);
                        notify.put("type", "request");
                        notify.put("date",save_current_date);

                        // A multi-path update writes the same notification, under one id, to both
                        // PaddyNotifications and AllNotifications in a single atomic call, so
                        // either both appear or neither does.
                        Map ref = new HashMap();
                        ref.put("PaddyNotifications/" + poster + "/" + notification_id, notify);
                        ref.put("AllNotifications/" +poster + "/" + notification_id, notify);

                        database.getReference().updateChildren(ref, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                // An error shows a toast, but the state and icon below are still
                                // updated.
                                if (databaseError != null) {
                                    Toast.makeText(getContext(), "There was some error in sending the request", Toast.LENGTH_SHORT).show();
                                }

                                mCurrent_state = "friends";
                                sharedAddUser.setImageResource(R.drawable.ic_add_user);

                            }
                        });


                        // The gate clears right after the writes are started, not after they
                        // complete.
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
     * Shows the menu when card menu button is clicked
     */

    private void showMenu(ImageView view, int position, String post_key) {
        // Anchors a popup built from profile_post_menu on the card's menu icon. The listener
        // carries the row's key, so the chosen action targets that post.
        PopupMenu pop = new PopupMenu(getContext(), view);
        pop.getMenuInflater().inflate(R.menu.profile_post_menu, pop.getMenu());
        pop.setOnMenuItemClickListener(new MyMenuItemClickListener(position, post_key));
        pop.show();

    }

    /**
     * Inner, non-static class, so it can start activities and reach mSaveDatabase through the
     * fragment. It returns true for the two handled items and false otherwise.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private int position;
        private String post_key;

        public MyMenuItemClickListener(int position, String post_key) {
            this.position = position;
            this.post_key = post_key;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_report_post:
                    Intent reportIntent = new Intent(getContext(), PostReportActivity.class);
                    reportIntent.putExtra("post_id", post_key);
                    startActivity(reportIntent);
                    return true;
                // Saving writes the string "true" to SavePosts/<me>/<post>/date. The toast shows
                // at once, before the write completes, and saving twice overwrites the same entry.
                case R.id.action_save_post:
                    mSaveDatabase.child(post_key).child("date").setValue("true");

                    Toast.makeText(getContext(), "Saving Post...", Toast.LENGTH_SHORT).show();
                    return true;

                default:
            }

            return false;
        }

    }


    /**
     * Holds one card's views and its Listeners registry. It is static, so it holds no fragment
     * reference, and work that needs fragment state runs in onBindViewHolder.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        View mView;
        FirebaseAuth mAuth;
        ImageView mark;
        ImageView share;
        ImageView comment;
        ImageView love;
        ImageView mProfile;
        ImageView cardMenu;
        ImageView mVideoSeen;
        ImageView mVerifyView;
        TextView mSeenCount;
        ImageView mCardPhoto;
        VideoView mCardVideo;
        ImageButton musicButton;

        TextView tvMark;
        TextView tvMarkCount;
        TextView tvLoveCount;
        TextView tvCommentCount;
        TextView shareCount;
        TextView tvComment;
        TextView mStatus;
        TextView userName;
        TextView tvListenCount;
        TextView postTime;
        TextView postDate;
        ImageView mButton;
        CardView streetCard;
        RelativeLayout mRelative;

        

        LinearLayout sharedLayout;
        TextView sharedUsername;
        ImageView sharedProfile;
        TextView sharedStatus;
        TextView sharedTime;
        RelativeLayout mVideoLayout;
        RelativeLayout sharedVideoLayout;
        RelativeLayout sharedAudioLayout;
        ImageView sharedImage;
        ImageView sharedButtonPlay;
        ImageView sharedAddUser;
        VideoView sharedVideoView;
        ImageButton sharedMusicButton;
        SeekBar sharedSeekBar;
        ImageView sharedVerifyView;
        TextView sharedConnectionView;

        CardView mProfileLayout;
        TextView newName;
        ImageView newPhoto;
        ImageView newCover;
        TextView newCountry;


        DatabaseReference mListeningCount;
        DatabaseReference mDatabaseMark;
        DatabaseReference mDatabaseLove;
        DatabaseReference mDownloadCount;
        VideoView mAudioView;
        StorageReference mStorage;
        /**
         * Registry of the row's database listeners, filled by the bind code and setMark and
         * emptied through removeAll on rebind and recycle.
         */
        Listeners listeners = new Listeners();

        public PostViewHolder(final View itemView) {
            super(itemView);
            mView = itemView;

            mDatabaseMark = FirebaseDatabase.getInstance().getReference().child("Street").child("Marks");
            mDatabaseLove = FirebaseDatabase.getInstance().getReference().child("Street").child("Loves");
            mDownloadCount = FirebaseDatabase.getInstance().getReference().child("Street").child("Download_Count");
            mListeningCount = FirebaseDatabase.getInstance().getReference().child("Street").child("Listening_Count");
            mStorage = FirebaseStorage.getInstance().getReference();
            mAuth = FirebaseAuth.getInstance();


            // keepSynced(true) keeps the whole Street/Marks tree cached and synced on the device,
            // so mark checks read from local data. Each new holder repeats the call for the same
            // location.
            mDatabaseMark.keepSynced(true);

            // All view lookups happen once, here. findViewById returns null for an id that
            // street_row lacks, and the bind code uses these fields without checks.
            mark = (ImageView) mView.findViewById(R.id.mark);
            mCardPhoto = mView.findViewById(R.id.cardImage);
            mCardVideo = mView.findViewById(R.id.cardVideo);
            mVideoSeen = mView.findViewById(R.id.view);
            mSeenCount = mView.findViewById(R.id.viewCount);
            mProfile = mView.findViewById(R.id.cardProfile);
            cardMenu = mView.findViewById(R.id.cardMenu);
            comment = mView.findViewById(R.id.comment);
            tvMark = mView.findViewById(R.id.tvMark);
            tvListenCount = mView.findViewById(R.id.playCount);
            tvMarkCount = mView.findViewById(R.id.markCount);
            tvCommentCount = mView.findViewById(R.id.commentCount);
            tvComment = mView.findViewById(R.id.tvComment);
            userName = mView.findViewById(R.id.userName);
            postTime = mView.findViewById(R.id.tvTime);
            postDate = mView.findViewById(R.id.tvDate);
            streetCard = mView.findViewById(R.id.streetCard);
            love = mView.findViewById(R.id.love);
            tvLoveCount = mView.findViewById(R.id.loveCount);
            mStatus = mView.findViewById(R.id.cardStatus);
            mButton = mView.findViewById(R.id.btn_play);
            musicButton = mView.findViewById(R.id.btnMusic);
            mRelative = mView.findViewById(R.id.audioLayout);
            mVideoLayout = mView.findViewById(R.id.videoLayout);
            mVerifyView = mView.findViewById(R.id.verifyView);

            newPhoto = mView.findViewById(R.id.photo);
            newCover = mView.findViewById(R.id.cover);
            newName = mView.findViewById(R.id.nameView);
            newCountry = mView.findViewById(R.id.countryView);
            mProfileLayout = mView.findViewById(R.id.profileLayout);

            share = mView.findViewById(R.id.share);
            shareCount = mView.findViewById(R.id.shareCount);
            sharedLayout = mView.findViewById(R.id.sharedLayout);
            sharedUsername =  mView.findViewById(R.id.sharedUserName);
            sharedProfile = mView.findViewById(R.id.sharedProfile);
            sharedStatus = mView.findViewById(R.id.sharedStatus);
            sharedTime = mView.findViewById(R.id.sharedTime);
            sharedImage = mView.findViewById(R.id.sharedCardImage);
            sharedVideoView = mView.findViewById(R.id.sharedCardVideo);
            sharedVideoLayout = mView.findViewById(R.id.sharedVideoLayout);
            sharedAudioLayout = mView.findViewById(R.id.sharedAudioLayout);
            sharedVerifyView = mView.findViewById(R.id.sharedVerifyView);
            sharedMusicButton = mView.findViewById(R.id.btnSharedMusic);
            sharedSeekBar = mView.findViewById(R.id.sharedSeekBar);
            sharedAddUser = mView.findViewById(R.id.addUser);
            sharedButtonPlay = mView.findViewById(R.id.btn_shared_play);
            sharedConnectionView = mView.findViewById(R.id.sharedConnectionView);

        }

        /**
         * These setters look up their view by id on each call instead of using the cached fields.
         * setStatus, setImage_status and setAudio_status all write the same cardStatus view.
         */
        public void setStatus(String status) {
            TextView post_status = (TextView) mView.findViewById(R.id.cardStatus);
            post_status.setText(status);
        }

        public void setImage_status(String image_status) {
            TextView status = (TextView) mView.findViewById(R.id.cardStatus);
            status.setText(image_status);
        }

        public void setAudio_status(String audio_status) {
            TextView status = (TextView) mView.findViewById(R.id.cardStatus);
            status.setText(audio_status);
        }


        public void setUsername(String username) {
            TextView post_username = (TextView) mView.findViewById(R.id.userName);
            post_username.setText(username);
        }


        /**
         * Writes the relative time string into tvTime, the same view as the postTime field.
         */
        public void setTime(String time) {
            TextView post_time = (TextView) mView.findViewById(R.id.tvTime);
            post_time.setText(time);
        }

        public void setDate(String date) {
            TextView post_date = (TextView) mView.findViewById(R.id.tvDate);
            post_date.setText(date);
        }

        /**
         * Loads the URL into cardImage, showing the placeholder drawable while loading and on
         * failure.
         */
        public void setPost_image(final Context ctx, final String post_image) {
            final ImageView post_view = (ImageView) mView.findViewById(R.id.cardImage);

            Picasso.with(ctx).load(post_image)
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
                    .into(post_view);

        }


        /**
         * Loads the author's thumbnail into cardProfile, using the user drawable as both
         * placeholder and error image.
         */
        public void setThumbnail(Context ctx, String thumbnail) {
            ImageView post_thumbnail = (ImageView) mView.findViewById(R.id.cardProfile);

            Picasso.with(ctx).load(thumbnail)
                    .placeholder(R.drawable.user)
                    .error(R.drawable.user)
                    .into(post_thumbnail);
        }


        /**
         * Registered under the key "mark" on the whole Marks node, so a change to any post's marks
         * reruns the check for this row's post_key. The icon is ic_marked when Marks/<post>/<me>
         * exists and ic_mark otherwise.
         */
        public void setMark(final String post_key) {

            listeners.add("mark", mDatabaseMark, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                        // Needs a signed-in user at every callback, because the uid is read again
                        // each time.
                        if (snapshot.child(post_key).hasChild(mAuth.getCurrentUser().getUid())) {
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
