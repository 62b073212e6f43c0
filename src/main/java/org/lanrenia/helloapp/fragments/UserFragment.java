/*
 * Lists the posts whose uid is the signed-in user through a FirebaseRecyclerAdapter that is built
 * in loadUserPost and started in onCreateView. Each bound row keeps its database listeners in the
 * holder's Listeners, under fixed names. Those listeners are cleared when the row is bound again
 * or recycled, and dropped with the adapter in onDestroyView. A post listener picks and fills the
 * card layout, while separate listeners fill the mark, comment, share, listen and view counts.
 * Clicks open other screens or write per-user records, addUser toggles a friend link and announces
 * it, and the overflow menu deletes a post along with its feed entries.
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
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import org.lanrenia.helloapp.activities.UserHomeActivity;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.activities.VideoViewActivity;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.dialogs.CommentsActivity;
import org.lanrenia.helloapp.dialogs.MarkActivity;
import org.lanrenia.helloapp.dialogs.ShareActivity;
import org.lanrenia.helloapp.models.Posts;

/**
 * Shows the signed-in user's own posts from Street/Post. Each card's layout depends on which
 * children the post node has.
 */
public class UserFragment extends Fragment {

    /**
     * The FirebaseDatabase instance that the fragment's references below are derived from. It is
     * also used directly for the FriendsPost and notification paths.
     */
    private FirebaseDatabase database;
    /**
     * Set in onCreateView. mDatabase is Street/Post, mDatabaseUsers is Users, mUserDatabase is
     * Users/<me>, mDatabaseMark is Street/Marks and mFriendsDatabase is Friends. mViewDatabase,
     * mCommentDatabase and mListeningCount are the per-post counters under Street. mFriendsPost
     * and mSaveDatabase are the signed-in user's own FriendsPost and SavePosts nodes.
     */
    private DatabaseReference mDatabase, mDatabaseUsers, mUserDatabase, mDatabaseMark, mFriendsDatabase, mViewDatabase, mCommentDatabase, mDatabaseCurrentUser, mFriendsPost, mSaveDatabase, mListeningCount;
    /**
     * Street/Comments. The comment count of a row is the child count at
     * Street/Comments/<post_key>.
     */
    private DatabaseReference mDatabaseComments;
    private FirebaseAuth mAuth;
    private StorageReference mStorage;
    private String mCurrent_state;
    /**
     * mProcessMark and mProcessPaddy gate the one-shot reads started by the mark button and by
     * addUser. Each is set true on click and cleared once the write for that click is issued.
     */
    private boolean mProcessMark = false, mProcessListen = false, isConnected = false, mProcessPaddy = false;
    /**
     * The signed-in uid, read once per onCreateView. It keys FriendsPost, SavePosts, the uid
     * filter and the friend checks.
     */
    private String mCurrentUser;
    /**
     * Created in loadUserPost, started in onCreateView and stopped in onDestroyView. It is
     * declared as a raw type, so it is used only through the adapter methods.
     */
    private FirebaseRecyclerAdapter adapter;

    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Street/Post filtered to the signed-in user's posts; this is the only query the adapter
     * reads.
     */
    private Query mQueryCurrentUser;
    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "recycler_state";

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private boolean ongoingCall = false;

    public UserFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post, container, false);

        //Firebase Setup and init
        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser() must be non-null here, so this fragment may only be shown after
        // sign-in.
        mCurrentUser = mAuth.getCurrentUser().getUid();
        // The same uid as mCurrentUser; it is used only to build mUserDatabase.
        String currentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();
        // Every post of every user lives here under a push key. The adapter reads it through the
        // uid filter, and addUser and the delete menu write to it.
        mDatabase = database.getReference("Street").child("Post");
        mDatabaseUsers = database.getReference("Users");
        mDatabaseComments = database.getReference("Street").child("Comments");
        mUserDatabase = database.getReference("Users").child(currentUser);
        mDatabaseMark = database.getReference("Street").child("Marks");
        mFriendsDatabase = database.getReference("Friends");
        // view_count/<post_key> holds one child per viewer uid. Its child count is shown in
        // mSeenCount.
        mViewDatabase = database.getReference("Street").child("view_count");
        mCommentDatabase = database.getReference("Street").child("Comments");
        // Listening_Count/<post_key> holds one child per listener uid. Its child count is shown in
        // tvLoveCount.
        mListeningCount = database.getReference("Street").child("Listening_Count");
        // FriendsPost/<me> is the signed-in user's feed index of post keys. The delete menu
        // removes the deleted post's key from it.
        mFriendsPost = database.getReference("FriendsPost").child(mCurrentUser);
        mSaveDatabase = database.getReference("SavePosts").child(mCurrentUser);


        // The same uid again, used as the equalTo value of the feed filter.
        String uid = mAuth.getCurrentUser().getUid();

        // The feed holds only posts whose "uid" child equals the signed-in user's id.
        mQueryCurrentUser = mDatabase.orderByChild("uid").equalTo(uid);
        // Starts as "not_friends" for each new view and is set to "friends" once a request from
        // addUser() completes.
        mCurrent_state = "not_friends";

        // keepSynced keeps these paths mirrored in the local cache even when no listener is
        // attached, so cards bind from cache when offline.
        mDatabase.keepSynced(true);
        // Users and Marks are also kept mirrored, so names, thumbnails and mark states resolve
        // from the cache when cards bind offline.
        mDatabaseUsers.keepSynced(true);
        mDatabaseMark.keepSynced(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        // Children with equal "uid" values are ordered by key, and keys made by push() sort by
        // creation time, so the last adapter item is the newest post. Reversing the layout and
        // stacking from the end shows it at the top.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);

        mRecycler = (RecyclerView) view.findViewById(R.id.postList);
        // The list's own size never depends on its content, so adapter changes don't trigger a
        // relayout of the RecyclerView.
        mRecycler.setHasFixedSize(true);
        // The reversed layout manager must be attached before the adapter, so the first rows
        // delivered are laid out newest at the top.
        mRecycler.setLayoutManager(mLayoutManager);



        loadUserPost();
        // The adapter is created inside loadUserPost(), so that call must come first. Without
        // startListening() the FirebaseRecyclerAdapter never queries and the list stays empty.
        adapter.startListening();

        // The swipe-to-refresh wrapper around the list; it has no link to the adapter.
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getContext() is read when the gesture fires, while the fragment is attached.
                Toast.makeText(getContext(), "Refreshed", Toast.LENGTH_SHORT).show();
                // Refresh only shows a toast and hides the spinner after 2000 ms. The list already
                // updates live through the adapter and listeners.
                new Handler().postDelayed(new Runnable() {
                    // new Handler() binds to the looper of the calling thread. onRefresh runs on
                    // the main thread, so run() may touch the view.
                    @Override
                    public void run() {
                        // Ends the spinner started by the swipe gesture.
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs the startListening() of onCreateView, so the query no longer holds this view;
        // dropping the adapter recycles the rows, which lets go of their listeners.
        adapter.stopListening();
        // Without dropping the adapter, rows kept by the RecyclerView would keep their listeners
        // after the view is gone.
        mRecycler.setAdapter(null);
    }


    /**
     * Builds the adapter over the current user's posts and attaches it. The caller must call
     * startListening() afterwards.
     */
    private void loadUserPost() {

        // Every snapshot of the query is parsed into a Posts object, which reaches
        // onBindViewHolder as its posts argument.
        FirebaseRecyclerOptions<Posts> options =
                new FirebaseRecyclerOptions.Builder<Posts>()
                        .setQuery(mQueryCurrentUser, Posts.class)
                        .build();

        // The anonymous adapter captures the fragment, so its callbacks can read the fragment's
        // references and start activities from it.
        adapter = new FirebaseRecyclerAdapter<Posts, PostViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final PostViewHolder viewHolder, final int position, @NonNull Posts posts) {
                // The key of the post node at this adapter position, which is the push key from
                // Street/Post. Every per-post path below (Marks, Comments, Post_Shared,
                // Listening_Count, view_count) is keyed by it.
                final String post_key = getRef(position).getKey();
                // Drops the listeners of the post this holder showed before.
                viewHolder.listeners.removeAll();

                // Listens to the whole post node. Any change to the post re-runs this callback and
                // re-applies the layout for the current holder.
                viewHolder.listeners.add("post", mDatabase.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Branch order decides the card type for a post with several children.
                        // Audio wins first, then new_paddy, voice, plain status, post_image,
                        // new_share and post_video. Only the first match is applied.
                        if (dataSnapshot.exists()) {
                            //STATIC T TIME/DATE
                            final String user_id = dataSnapshot.child("uid").getValue().toString();
                            // Every post node is expected to carry uid, time and date children.
                            // getValue() returns null for a missing child, and toString() is
                            // called on it directly.
                            final String time = dataSnapshot.child("time").getValue().toString();
                            final String date = dataSnapshot.child("date").getValue().toString();

                            // RecyclerView reuses holders across post types. Every branch below
                            // must therefore set the visibility of each view it doesn't use, or a
                            // recycled row keeps the layout of the post it showed before.
                            viewHolder.postDate.setVisibility(View.GONE);
                            // Only the relative time is shown; the date view is hidden on the line
                            // above.
                            viewHolder.postTime.setVisibility(View.VISIBLE);
                            // The absolute date is filled in but kept hidden; only the relative
                            // time is shown.
                            viewHolder.postDate.setText(date);
                            // getTimeAgo is static, so this instance is only used to reach it.
                            GetTimeAgo timeAgo = new GetTimeAgo();
                            // "time" is epoch milliseconds, as written by ServerValue.TIMESTAMP in
                            // addUser(), so it parses as a long.
                            String timeAgosString = timeAgo.getTimeAgo(Long.parseLong(time),getContext());
                            // For a time 5,400,000 ms (90 minutes) in the past, this writes "an
                            // hour ago" into tvTime.
                            viewHolder.setTime(timeAgosString);


                            //AUDIO
                            if (dataSnapshot.hasChild("audio")) {

                                // The profile card belongs only to new_paddy posts, so audio cards
                                // hide it.
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);

                                // audio_status is optional. When present it is shown as the card
                                // text, and the block after this if applies the audio layout
                                // either way.
                                if (dataSnapshot.hasChild("audio_status")) {
                                    String audio_status = dataSnapshot.child("audio_status").getValue().toString();

                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setText(audio_status);

                                    // These visibility calls are repeated after the if, so the
                                    // audio layout holds whether or not audio_status exists.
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

                                // Runs for every audio post. This shows the audio player area, the
                                // listen count and its icon, and hides the video, photo and shared
                                // sections.
                                viewHolder.mRelative.setVisibility(View.VISIBLE);
                                viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                viewHolder.love.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);
                                // Hiding mStatus when there is no caption keeps a recycled row
                                // from showing the text of its previous post.
                                viewHolder.mStatus.setVisibility(dataSnapshot.hasChild("audio_status") ? View.VISIBLE : View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);

                            }

                            //PADDY
                            else if (dataSnapshot.hasChild("new_paddy")) {

                                // A new_paddy card shows only the added user's profile card and
                                // the status line, and hides every media and count section.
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
                                // A paddy announcement can't be shared, so the share button is
                                // hidden.
                                viewHolder.share.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.GONE);

                                // new_paddy holds the uid of the user who was added. The card
                                // shows that user's profile, not the post author's.
                                final String paddy_id = dataSnapshot.child("new_paddy").getValue().toString();
                                // Listens to the added user's Users node. The name, cover,
                                // thumbnail and country of that user fill the profile card.
                                viewHolder.listeners.add("paddy", mDatabaseUsers.child(paddy_id), new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // If the added user's node is gone, the profile views keep
                                        // whatever they held before.
                                        if (dataSnapshot.exists()){

                                            // The status line is built only once the added user's
                                            // name is known, because it needs that name.
                                            if (dataSnapshot.hasChild("name")) {
                                                final String name = dataSnapshot.child("name").getValue().toString();
                                                viewHolder.newName.setText(name);
                                                // Registered under a fixed name, so each update of
                                                // the added user replaces the previous author lookup
                                                // instead of adding another listener.
                                                viewHolder.listeners.add("paddyAuthor", mDatabaseUsers.child(user_id), new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        // The author's Users node is expected to have a name
                                                        // child, since toString() is called on it directly.
                                                        String username = dataSnapshot.child("name").getValue().toString();
                                                        // Builds the line as "<author name> paddy <added
                                                        // user's name>". The author's name is looked up
                                                        // separately from user_id.
                                                        viewHolder.mStatus.setText(username + " paddy " + name);
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                });
                                            }
                                            if (dataSnapshot.hasChild("cover")) {
                                                String cover = dataSnapshot.child("cover").getValue().toString();
                                                // Picasso shows the placeholder drawable while
                                                // loading and also on error.
                                                Picasso.with(getActivity()).load(cover).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(viewHolder.newCover);
                                            }
                                            if (dataSnapshot.hasChild("thumbnail")) {
                                                String thumbnail = dataSnapshot.child("thumbnail").getValue().toString();
                                                // The thumbnail goes into the small round photo of
                                                // the profile card, with the user drawable as its
                                                // fallback.
                                                Picasso.with(getActivity()).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(viewHolder.newPhoto);
                                            }
                                            if (dataSnapshot.hasChild("country")) {
                                                String country = dataSnapshot.child("country").getValue().toString();
                                                // A missing country leaves the text from the row's
                                                // previous post.
                                                viewHolder.newCountry.setText(country);
                                            }
                                        }

                                        // The profile card opens the added user's profile,
                                        // whatever the outcome of the exists() check above.
                                        viewHolder.mProfileLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // paddy_id is final and captured at bind time, so
                                                // the click opens the user this card announced.
                                                Intent intent = new Intent(getContext(), UserProfileActivity.class);
                                                intent.putExtra("user_id", paddy_id);
                                                startActivity(intent);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                            }


                            //VOICE RECORDINGS
                            else if (dataSnapshot.hasChild("voice")) {
                                // A voice post shows the audio area and the listen count, but no
                                // caption. mStatus is hidden below.
                                viewHolder.mRelative.setVisibility(View.VISIBLE);
                                viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                viewHolder.love.setVisibility(View.VISIBLE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);
                                // Voice posts carry no caption child here, so the status view is
                                // hidden.
                                viewHolder.mStatus.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                // Voice posts can be shared, so the share button is shown.
                                viewHolder.share.setVisibility(View.VISIBLE);
                            }

                            //NORMAL TEXT POST
                            else if (dataSnapshot.hasChild("status") && dataSnapshot.hasChild("post_image") == false && dataSnapshot.hasChild("post_video") == false && dataSnapshot.hasChild("audio") == false) {
                                // Reached only for a post with status and none of post_image,
                                // post_video or audio. A status post that also has an image falls
                                // through to the image branch.
                                final String status = dataSnapshot.child("status").getValue().toString();
                                viewHolder.mStatus.setText(status);

                                // A text card shows only the caption, the share button and its
                                // count, and hides every media and profile section.
                                viewHolder.mStatus.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                // The audio area is hidden, so a text card shows no play button
                                // even though the musicButton listener is set below.
                                viewHolder.mRelative.setVisibility(View.GONE);
                                viewHolder.tvLoveCount.setVisibility(View.GONE);
                                viewHolder.love.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);

                            }

                            //TEXT WITH IMAGE
                            else if (dataSnapshot.hasChild("post_image")) {
                                // image_status is optional. Without it the image card hides the
                                // status text.
                                if (dataSnapshot.hasChild("image_status")) {
                                    // For image posts the caption is stored as image_status, not
                                    // status.
                                    String status = dataSnapshot.child("image_status").getValue().toString();

                                    viewHolder.mVideoLayout.setVisibility(View.GONE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.shareCount.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setText(status);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);
                                    viewHolder.tvLoveCount.setVisibility(View.GONE);
                                    viewHolder.love.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                } else {
                                    // With no caption only the image is shown. Hiding the view
                                    // clears the text of a recycled row.
                                    viewHolder.mStatus.setVisibility(View.GONE);
                                }
                                // post_image is the image location that Picasso loads.
                                final String image = dataSnapshot.child("post_image").getValue().toString();
                                // Loads into cardImage with the placeholder drawable shown while
                                // loading and on error.
                                viewHolder.setPost_image(getActivity(), image);
                                // The image card shows the photo and the share count, and hides
                                // the audio, video, profile and shared sections.
                                viewHolder.mCardPhoto.setVisibility(View.VISIBLE);
                                viewHolder.shareCount.setVisibility(View.VISIBLE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mRelative.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);

                                viewHolder.sharedLayout.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.tvLoveCount.setVisibility(View.GONE);
                                viewHolder.love.setVisibility(View.GONE);
                                viewHolder.mSeenCount.setVisibility(View.GONE);
                                viewHolder.mVideoSeen.setVisibility(View.GONE);
                                viewHolder.share.setVisibility(View.VISIBLE);
                            }

                            //SHARED STATUS
                            else if (dataSnapshot.hasChild("new_share")) {
                                // A shared post must carry poster, uid and postedTime. poster is
                                // the original author, and uid is the user who shared it.
                                final String poster = dataSnapshot.child("poster").getValue().toString();
                                // postedTime is the original post's time in epoch milliseconds,
                                // shown as its own relative time in the shared header.
                                final String postedTime = dataSnapshot.child("postedTime").getValue().toString();

                                // The shared section holds the original author's header, the
                                // original time and one shared media kind.
                                viewHolder.sharedLayout.setVisibility(View.VISIBLE);
                                // A shared card hides its own share button and count, so a share
                                // can't be shared again.
                                viewHolder.share.setVisibility(View.GONE);
                                viewHolder.shareCount.setVisibility(View.GONE);
                                viewHolder.mVideoLayout.setVisibility(View.GONE);
                                viewHolder.mProfileLayout.setVisibility(View.GONE);
                                viewHolder.mRelative.setVisibility(View.GONE);
                                viewHolder.mCardPhoto.setVisibility(View.GONE);

                                // postedTime is parsed as a long, so it must be an
                                // epoch-millisecond number.
                                GetTimeAgo getTimeAgo = new GetTimeAgo();
                                String  sharedTimeAgo = getTimeAgo.getTimeAgo(Long.parseLong(postedTime), getContext());

                                // The card's own time shows when the share was made. sharedTime
                                // below shows when the original was posted.
                                viewHolder.postTime.setText(timeAgosString);
                                // For an original posted 3 days before and shared 2 hours ago, the
                                // card reads "2 hours ago" above and "3 days ago" in the shared
                                // header.
                                viewHolder.sharedTime.setText(sharedTimeAgo);

                                viewHolder.mVideoSeen.setVisibility(View.GONE);

                                // Only one shared media kind is shown, in this precedence:
                                // shared_status, shared_image, shared_audio, shared_video. Each
                                // kind also requires share_text, the sharer's own caption, shown
                                // in mStatus.
                                if (dataSnapshot.hasChild("shared_status") == true) {
                                    // The original post's text, shown inside the shared section.
                                    String sharedStatus = dataSnapshot.child("shared_status").getValue().toString();
                                    // share_text must exist, since toString() is called on it
                                    // directly.
                                    String share_text = dataSnapshot.child("share_text").getValue().toString();

                                    // mStatus carries the sharer's caption, and sharedStatus
                                    // carries the original text.
                                    viewHolder.mStatus.setText(share_text);

                                    viewHolder.sharedStatus.setText(sharedStatus);
                                    viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);


                                } else if (dataSnapshot.hasChild("shared_image") == true) {
                                    // The original image location, loaded into sharedImage below.
                                    String sharedImage = dataSnapshot.child("shared_image").getValue().toString();
                                    String share_text = dataSnapshot.child("share_text").getValue().toString();


                                    // image_status is read from this share's own node, which is
                                    // where the original's caption is stored for a shared image.
                                    if (dataSnapshot.hasChild("image_status") == true){
                                        String sharedStatus = dataSnapshot.child("image_status").getValue().toString();
                                        // With no image_status, sharedStatus keeps its previous
                                        // visibility and text.
                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(sharedStatus);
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
                                    // Only a placeholder is set, so a failed load leaves the
                                    // placeholder showing.
                                    Picasso.with(getContext()).load(sharedImage).placeholder(R.drawable.placeholder).into(viewHolder.sharedImage);

                                } else if (dataSnapshot.hasChild("shared_audio") == true) {
                                    // A shared audio post shows the sharer's caption, and the
                                    // original caption when audio_status exists.
                                    String share_text = dataSnapshot.child("share_text").getValue().toString();

                                    if (dataSnapshot.hasChild("audio_status") == true) {
                                        String audio_status = dataSnapshot.child("audio_status").getValue().toString();
                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(audio_status);
                                    }

                                    viewHolder.mStatus.setText(share_text);

                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.VISIBLE);
                                    // The listen count is shown for shared audio, counted at this
                                    // share's own post_key.
                                    viewHolder.tvLoveCount.setVisibility(View.VISIBLE);
                                    viewHolder.love.setVisibility(View.VISIBLE);
                                    viewHolder.mVideoSeen.setVisibility(View.GONE);
                                    viewHolder.mSeenCount.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.GONE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);


                                    // Opens the player for this share's post_key and records the
                                    // current user as a listener of that key.
                                    viewHolder.sharedMusicButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(getContext(), AudioPlayActivity.class);
                                            intent.putExtra("post_id", post_key);
                                            intent.putExtra("user_id", user_id);
                                            startActivity(intent);
                                            // Listens are stored as one child per uid under
                                            // Listening_Count/<post_key>, so repeat plays by the
                                            // same user overwrite one node. The count at
                                            // tvLoveCount is the number of children; three
                                            // distinct listeners give 3.
                                            mListeningCount.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                        }
                                    });

                                } else if (dataSnapshot.hasChild("shared_video") == true) {
                                    // The video path of the original post, given to the shared
                                    // VideoView.
                                    final String sharedVideo = dataSnapshot.child("shared_video").getValue().toString();
                                    String share_text = dataSnapshot.child("share_text").getValue().toString();

                                    // video_status is the original's caption as stored on this
                                    // share.
                                    if (dataSnapshot.hasChild("video_status") == true) {
                                        String video_status = dataSnapshot.child("video_status").getValue().toString();
                                        viewHolder.sharedStatus.setVisibility(View.VISIBLE);
                                        viewHolder.sharedStatus.setText(video_status);
                                    }

                                    viewHolder.mStatus.setText(share_text);

                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    // setVideoPath starts preparing the stream; it does not start
                                    // playback.
                                    viewHolder.sharedVideoView.setVideoPath(sharedVideo);
                                    // Seeking a millisecond in gives the VideoView a frame to show
                                    // as a still before playback is started from the play button.
                                    viewHolder.sharedVideoView.seekTo(1);
                                    // The play button sits over the still frame and starts the
                                    // full-screen player.
                                    viewHolder.sharedButtonPlay.setVisibility(View.VISIBLE);
                                    viewHolder.tvLoveCount.setVisibility(View.GONE);
                                    viewHolder.love.setVisibility(View.GONE);
                                    // A shared video shows its view count, read from
                                    // view_count/<post_key> of this share.
                                    viewHolder.mSeenCount.setVisibility(View.VISIBLE);
                                    viewHolder.mVideoSeen.setVisibility(View.VISIBLE);
                                    viewHolder.sharedAudioLayout.setVisibility(View.GONE);
                                    viewHolder.sharedVideoLayout.setVisibility(View.VISIBLE);
                                    viewHolder.sharedImage.setVisibility(View.GONE);

                                    // Playback happens in VideoViewActivity and not in the card's
                                    // VideoView. The tap also records the current user as a
                                    // viewer.
                                    viewHolder.sharedButtonPlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(getContext(), VideoViewActivity.class);
                                            intent.putExtra("post_id", post_key);
                                            intent.putExtra("user_id", user_id);
                                            startActivity(intent);
                                            // Views are recorded as one child per uid under
                                            // view_count/<post_key>. mSeenCount shows the number
                                            // of distinct viewers, not plays.
                                            mViewDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                        }
                                    });

                                    // Brings the play button back if the card's own VideoView
                                    // plays to its end.
                                    viewHolder.sharedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                            viewHolder.sharedButtonPlay.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                // The add-user button is hidden when a link exists in either
                                // direction (Friends/<me>/<poster> or Friends/<poster>/<me>) or
                                // when the shared post is the user's own. If the Friends node
                                // doesn't exist at all, the button keeps its previous visibility.
                                viewHolder.listeners.add("friends", mFriendsDatabase, new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot ds) {
                                        // ds is the whole Friends tree, so this runs again after
                                        // any friendship change anywhere and re-checks only this
                                        // poster.
                                        if (ds.exists()) {
                                            // Friends/<me>/<poster> exists, so the current user
                                            // already lists the poster.
                                            if (ds.child(mCurrentUser).hasChild(poster)) {
                                                viewHolder.sharedAddUser.setVisibility(View.GONE);
                                            } else if (ds.child(poster).hasChild(mCurrentUser)) {
                                                viewHolder.sharedAddUser.setVisibility(View.GONE);
                                            } else if (poster.equals(mCurrentUser)) {
                                                viewHolder.sharedAddUser.setVisibility(View.GONE);
                                            } else {
                                                // No link exists in either direction, so the add
                                                // button is offered.
                                                viewHolder.sharedAddUser.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                                // poster and the button are captured at bind time, so the click
                                // targets this card's original author.
                                viewHolder.sharedAddUser.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Passes the button so addUser() can change its icon once
                                        // the request is written.
                                        addUser(poster, viewHolder.sharedAddUser);
                                    }
                                });

                                // Listens to the original author's Users node and fills the shared
                                // header's name, photo, click targets and badge.
                                viewHolder.listeners.add("poster", mDatabaseUsers.child(poster), new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // The cast needs name to be stored as a string. A missing
                                        // child gives null, and the name view then shows empty
                                        // text.
                                        String username = (String) dataSnapshot.child("name").getValue();
                                        String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();

                                        viewHolder.sharedUsername.setText(username);
                                        // No error drawable is set, so a failed load keeps the
                                        // user placeholder.
                                        Picasso.with(getContext()).load(thumbnail).placeholder(R.drawable.user).into(viewHolder.sharedProfile);

                                        // The click listeners are reset on each update of the
                                        // author node, which keeps a single listener per view.
                                        viewHolder.sharedUsername.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Tapping one's own name or photo on a shared card
                                                // does nothing.
                                                if (!mAuth.getCurrentUser().getUid().equals(poster)) {
                                                    Intent intent = new Intent(getContext(), UserProfileActivity.class);
                                                    intent.putExtra("user_id", poster);
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                                        // Same rule as the name: tapping the author's photo opens
                                        // their profile unless the author is the current user.
                                        viewHolder.sharedProfile.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (!mAuth.getCurrentUser().getUid().equals(poster)) {
                                                    Intent intent = new Intent(getContext(), UserProfileActivity.class);
                                                    intent.putExtra("user_id", poster);
                                                    startActivity(intent);
                                                }
                                            }
                                        });

                                        // The badge is shown only when verify reads "true". Any
                                        // other value or a missing child hides it, which clears
                                        // the badge of a recycled row.
                                        if (dataSnapshot.hasChild("verify")) {
                                            String verify = dataSnapshot.child("verify").getValue().toString();
                                            // Compared as text, so a "verify" stored as boolean
                                            // true or as the string "true" both show the badge. A
                                            // missing child hides it.
                                            if (verify.equals("true")) {
                                                viewHolder.sharedVerifyView.setVisibility(View.VISIBLE);
                                            } else {
                                                viewHolder.sharedVerifyView.setVisibility(View.GONE);
                                            }
                                        }
                                        else {
                                            viewHolder.sharedVerifyView.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });


                                //TEXT WITH VIDEO
                            }else if (dataSnapshot.hasChild("post_video")) {
                                // video_status is the caption of a video post; the card text is
                                // hidden without it.
                                if (dataSnapshot.hasChild("video_status")) {
                                    String status = dataSnapshot.child("video_status").getValue().toString();

                                    viewHolder.mStatus.setText(status);

                                    viewHolder.shareCount.setVisibility(View.VISIBLE);
                                    viewHolder.share.setVisibility(View.VISIBLE);
                                    // The play button over the still frame is shown for every
                                    // video post, here and again after the if.
                                    viewHolder.mButton.setVisibility(View.VISIBLE);
                                    viewHolder.mStatus.setVisibility(View.VISIBLE);
                                    viewHolder.sharedLayout.setVisibility(View.GONE);
                                } else {
                                    // With no caption the text view is hidden, so a recycled row
                                    // shows no leftover text.
                                    viewHolder.mStatus.setVisibility(View.GONE);
                                }
                                // The video location that the card's VideoView prepares.
                                final String video = dataSnapshot.child("post_video").getValue().toString();

                                // A video card shows the video area, the view count and the share
                                // controls, and hides the audio, profile, photo and shared
                                // sections.
                                viewHolder.mVideoLayout.setVisibility(View.VISIBLE);
                                viewHolder.mCardVideo.setVideoPath(video);
                                // The same still-frame seek as for shared videos, at 2 ms.
                                viewHolder.mCardVideo.seekTo(2);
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

                                // Shows the play button again if the card's VideoView plays to its
                                // end.
                                viewHolder.mCardVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        viewHolder.mButton.setVisibility(View.VISIBLE);
                                    }
                                });


                                //PLAY VIDEO
                                viewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                                    // Full playback runs in VideoViewActivity. The tap also adds
                                    // the current user under view_count/<post_key>.
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(getContext(), VideoViewActivity.class);
                                        intent.putExtra("post_id", post_key);
                                        intent.putExtra("user_id", user_id);
                                        startActivity(intent);
                                        // Same per-user view record as for shared videos. Playing
                                        // twice adds no second child.
                                        mViewDatabase.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                    }
                                });
                            }

                            //PLAY AUDIO
                            viewHolder.musicButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the audio player for this post with the post key and
                                    // author uid. It is reached only while the audio area is
                                    // visible.
                                    Intent intent = new Intent(getContext(), AudioPlayActivity.class);
                                    intent.putExtra("post_id", post_key);
                                    intent.putExtra("user_id", user_id);
                                    startActivity(intent);
                                    // The listener is set for every post type. Each tap records
                                    // the current user once under Listening_Count/<post_key>.
                                    mListeningCount.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                                }
                            });



                            //POSTMENU
                            viewHolder.cardMenu.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // position is the adapter position at bind time, and both it
                                    // and post_key are captured for the menu listener.
                                    showMenu(viewHolder.cardMenu, position, post_key, user_id);
                                }
                            });


                            //ON SHARE/COMMENT BUTTON CLICK
                            viewHolder.share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // ShareActivity receives the post key and its author's uid.
                                    Intent intent = new Intent(getContext(), ShareActivity.class);
                                    intent.putExtra("post_id", post_key);
                                    intent.putExtra("user_id", user_id);
                                    startActivity(intent);
                                }
                            });
                            viewHolder.comment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The comment icon and the "Comments" label open the same
                                    // screen with the same extras.
                                    Intent intent = new Intent(getContext(), CommentsActivity.class);
                                    intent.putExtra("post_id", post_key);
                                    intent.putExtra("user_id", user_id);
                                    startActivity(intent);
                                }
                            });
                            viewHolder.tvComment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The same target as the comment icon, so either view can be
                                    // tapped.
                                    Intent intent = new Intent(getContext(), CommentsActivity.class);
                                    intent.putExtra("post_id", post_key);
                                    intent.putExtra("user_id", user_id);
                                    startActivity(intent);
                                }
                            });


                            //USER INFO
                            viewHolder.listeners.add("user", mDatabaseUsers.child(user_id), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Users/<author> is read live, so a change of name or photo
                                    // updates every visible card by that author.
                                    String username = (String) dataSnapshot.child("name").getValue();
                                    String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();

                                    // Overwrites the name that was set from the Posts model
                                    // further down, once the Users record arrives.
                                    viewHolder.setUsername(username);
                                    // Loads into cardProfile with the user drawable shown while
                                    // loading and on error.
                                    viewHolder.setThumbnail(getActivity(), thumbnail);

                                    // The same "true" text test as the shared header. Anything
                                    // else, or no verify child, hides the badge.
                                    if (dataSnapshot.hasChild("verify")) {
                                        String verify = dataSnapshot.child("verify").getValue().toString();
                                        if (verify.equals("true")) {
                                            viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolder.mVerifyView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        viewHolder.mVerifyView.setVisibility(View.GONE);
                                    }


                                    // The click listener is set again on each update of the author
                                    // node, replacing the previous one.
                                    viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The author's own name opens the home screen; anyone
                                            // else's opens their profile with user_id.
                                            if (mAuth.getCurrentUser().getUid().equals(user_id)) {
                                                Intent intent = new Intent(getContext(), UserHomeActivity.class);
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(getContext(), UserProfileActivity.class);
                                                intent.putExtra("user_id", user_id);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                    // The author photo follows the same rule as the name: the
                                    // user's own posts open the home screen.
                                    viewHolder.mProfile.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (mAuth.getCurrentUser().getUid().equals(user_id)) {
                                                Intent intent = new Intent(getContext(), UserHomeActivity.class);
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(getContext(), UserProfileActivity.class);
                                                intent.putExtra("user_id", user_id);
                                                startActivity(intent);
                                            }
                                        }
                                    });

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

                //SETTING THE COUNT IN THE MARKS BUTTON
                viewHolder.listeners.add("marks", mDatabaseMark.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // For Marks/<post_key> with uids a and b the count reads "2" and the label
                        // "Marks"; with only a it reads "1" and "Mark".
                        if (dataSnapshot.exists()){
                            // The mark count is the number of uids under Marks/<post_key>. Exactly
                            // one gives "Mark", any other count "Marks". With no marks the node
                            // doesn't exist and the labels read "0 Marks".
                            viewHolder.tvMarkCount.setText("" + dataSnapshot.getChildrenCount());
                            // Exactly one mark takes the singular label; 0 is handled in the else
                            // branch.
                            if (dataSnapshot.getChildrenCount() == 1){
                                viewHolder.tvMark.setText("Mark");
                            }
                            else {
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
                // The child count of Street/Comments/<post_key> is taken as the number of
                // comments.
                viewHolder.listeners.add("comments", mDatabaseComments.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            // The count is turned into text by string concatenation, since setText
                            // with an int would be read as a resource id.
                            viewHolder.tvCommentCount.setText("" + dataSnapshot.getChildrenCount());
                        } else {
                            // With no comments the node doesn't exist and the count is 0.
                            viewHolder.tvCommentCount.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
                // Post_Shared/<post_key> has one child per share. The reference is built fresh on
                // every bind rather than kept in a field.
                viewHolder.listeners.add("shares", database.getReference("Post_Shared").child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            // shareCount is hidden on new_paddy and shared cards, but it is still
                            // filled here on every bind.
                            viewHolder.shareCount.setText("" + dataSnapshot.getChildrenCount());
                        } else {
                            viewHolder.shareCount.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // tvLoveCount shows the listen count, which is the number of uids under
                // Listening_Count/<post_key>.
                viewHolder.listeners.add("listens", mListeningCount.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            // A user who plays the post twice is counted once, because each play
                            // rewrites the same uid child.
                            viewHolder.tvLoveCount.setText("" + dataSnapshot.getChildrenCount());
                        } else {
                            viewHolder.tvLoveCount.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


                //ANIMATE(CARD)
                YoYo.with(Techniques.SlideInDown).playOn(viewHolder.streetCard);

                //SETTING THE USER NAME AND POST IMAGE
                viewHolder.setUsername(posts.getUsername());
                // Loads the model's post_image into cardImage on every bind, whatever the post
                // type.
                viewHolder.setPost_image(getContext(), posts.getPost_image());

                //MARK BUTTON
                viewHolder.setMark(post_key);
                // The "Marks" label opens the list of who marked this post. The mark icon toggles
                // the current user's own mark instead.
                viewHolder.tvMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // MarkActivity reads the post_id extra to find Street/Marks/<post_id>.
                        Intent intent = new Intent(getContext(), MarkActivity.class);
                        intent.putExtra("post_id", post_key);
                        startActivity(intent);
                    }
                });

                //VIEW COUNT
                viewHolder.listeners.add("views", mViewDatabase.child(post_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Views are stored one uid per child, so this is the number of distinct
                        // viewers.
                        if (dataSnapshot.exists()){
                            viewHolder.mSeenCount.setText("" + dataSnapshot.getChildrenCount());
                        } else {
                            // With no views recorded the node doesn't exist and the count is 0.
                            viewHolder.mSeenCount.setText("0");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                //ON MARK BUTTON CLICK
                viewHolder.mark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Set before the listener is registered so that its first callback acts on
                        // this click.
                        mProcessMark = true;

                        // Reads the whole Marks tree once and decides from it, instead of keeping
                        // a live listener.
                        mDatabaseMark.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A one-shot read of Marks decides the toggle. The flag is one
                                // fragment field shared by every row.
                                if (mProcessMark) {
                                    // The current user has marked this post if
                                    // Marks/<post_key>/<uid> exists.
                                    if (dataSnapshot.child(post_key).hasChild(mAuth.getCurrentUser().getUid())) {
                                        // Removing the uid node drops the count by one. When the
                                        // last mark goes, Marks/<post_key> disappears and the
                                        // label falls back to "0 Marks".
                                        mDatabaseMark.child(post_key).child(mAuth.getCurrentUser().getUid()).removeValue();//TOGGLE OFF
                                        mProcessMark = false;
                                    } else {
                                        // Writes Marks/<post_key>/<uid>/uid. With two earlier
                                        // marks the count becomes 3, and the holder's "mark"
                                        // listener switches the icon to ic_marked.
                                        mDatabaseMark.child(post_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());//TOGGLE ON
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
                // Pairs with the removeAll at the start of onBindViewHolder, so an off-screen row
                // stops hearing its post before it is rebound.
                holder.listeners.removeAll();
            }

            @NonNull
            @Override
            public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row view itself.
                View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.street_row, parent, false);

                // The holder looks up every view once, and a holder is reused for any post type.
                return new PostViewHolder(convertView);
            }

        };
        // Attaching here does not load data; rows arrive only after startListening() in
        // onCreateView.
        mRecycler.setAdapter(adapter);

    }

    /**
     * Toggles the current user under Friends/<poster>. An existing entry is removed. Otherwise it
     * is added, a "new_paddy" post announcing the link is written and fanned out to feeds, and the
     * poster gets a notification.
     */
    private void addUser(final String poster, final ImageView addUser) {
        // Set before the read is registered, so the first callback of the read acts on this click.
        mProcessPaddy = true;

        // A single read of the whole Friends tree decides whether this call adds or removes the
        // link.
        mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dS) {
                // Same one-shot gate as the mark toggle: a single read of the whole Friends tree
                // decides whether this click adds or removes.
                if (mProcessPaddy) {
                    //IF THE OTHER USER ALREADY HAS THE CURRENT USER
                    if (dS.child(poster).hasChild(mAuth.getCurrentUser().getUid())) {
                        //REMOVE THE CURRENT USER FROM THE OTHER USER
                        mFriendsDatabase.child(poster).child(mAuth.getCurrentUser().getUid()).removeValue();

                        // Cleared once this click is handled.
                        mProcessPaddy = false;
                    } else {
                        //ADD THE CURRENT USER TO THE OTHER USER
                        mFriendsDatabase.child(poster).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());


                        // Pattern gives abbreviated month, day, two-digit year, three spaces, then
                        // 12-hour time with AM/PM. The same text is used for the post date and the
                        // notification date.
                        String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());
                        // push() makes a unique, time-ordered key on the client, so the key is
                        // known before anything is written and can be fanned out below.
                        DatabaseReference postSavedReference = mDatabase.push();
                        // The push key names the new post node and is reused as its key in every
                        // FriendsPost index.
                        final String post_key = postSavedReference.getKey();

                        // Four separate writes, not one atomic update. Only the completion of the
                        // date write below is awaited.
                        postSavedReference.child("new_paddy").setValue(poster);
                        // The announcement is posted as the current user's own post, so the uid
                        // filter picks it up and it appears in this list as a new_paddy card.
                        postSavedReference.child("uid").setValue(mCurrentUser);
                        // ServerValue.TIMESTAMP is replaced by the server's clock in epoch
                        // milliseconds, which is the form the time parsing in onBindViewHolder
                        // expects.
                        postSavedReference.child("time").setValue(ServerValue.TIMESTAMP);
                        // The fan-out below starts only after the date write succeeds.
                        postSavedReference.child("date").setValue(date).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // On failure, no FriendsPost index receives the key.
                                if (task.isSuccessful()) {
                                    // Adds the new post to the author's own FriendsPost index
                                    // before adding it to each friend's.
                                    database.getReference("FriendsPost").child(mCurrentUser).child(post_key).child("post_key").setValue(post_key);

                                    // Every user listed under Friends/<me> now gets the post key
                                    // in their FriendsPost index.
                                    mFriendsDatabase.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // A user with no Friends/<me> node fans out to no one
                                            // beyond their own index.
                                            if (dataSnapshot.exists()){
                                                for (DataSnapshot ds : dataSnapshot.getChildren()){
                                                    String key = ds.getKey();

                                                    // Each child key of Friends/<me> is a friend's uid.
                                                    // The post key is written into that friend's
                                                    // FriendsPost index.
                                                    database.getReference("FriendsPost").child(key).child(post_key).child("post_key").setValue(post_key);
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
                        


                        //SENDING NOTIFICATIONS TO THE OTHER USER
                        String new_notification_ref = "PaddyNotifications/" + poster;//add to another users collection
                        // One push key is reused for both notification paths so the two copies
                        // share the same id.
                        String new_notification_push_string = database.getReference("PaddyNotifications").child(poster).push().getKey();
                        // The same notification also goes into AllNotifications/<poster>, the node
                        // the notifications page lists.
                        String all_notification_ref = "AllNotifications/" + poster;

                        // Each notification carries the sender uid, the type "request", and the
                        // formatted date shared with the post.
                        HashMap<String, String> notificationData = new HashMap<>();
                        notificationData.put("from", mCurrentUser);
                        notificationData.put("type", "request");
                        notificationData.put("date", date);

                        // A raw Map, so its values may be the nested notificationData maps that
                        // updateChildren writes as child nodes.
                        Map requestMap = new HashMap();
                        requestMap.put(new_notification_ref + "/" + new_notification_push_string, notificationData);
                        requestMap.put(all_notification_ref + "/" + new_notification_push_string, notificationData);
                        // updateChildren with full paths writes both notification entries in one
                        // atomic operation: both land or neither does.
                        database.getReference().updateChildren(requestMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                // A failed write only shows a toast; the lines below run anyway.
                                if (databaseError != null) {
                                    Toast.makeText(getContext(), "There was some error in sending the request", Toast.LENGTH_SHORT).show();
                                }
                                // The state is set to "friends" even when the write failed.
                                mCurrent_state = "friends";
                                // Runs on completion whether or not databaseError is set.
                                addUser.setImageResource(R.drawable.ic_add_user);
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
     * Opens the per-post overflow menu. The listener receives the post key of the row that was
     * tapped.
     */
    private void showMenu(ImageView view, int position, String post_key, String user_id){
        // The popup is anchored to the tapped menu icon of the row.
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        // Items come from user_post_menu; only action_delete_post is handled.
        inflater.inflate(R.menu.user_post_menu, popupMenu.getMenu());
        // The listener receives position and post_key; user_id is not passed on.
        popupMenu.setOnMenuItemClickListener(new MyMenuItemClickListener(position, post_key));
        popupMenu.show();
    }

    /**
     * Handles the overflow menu of a single row. The post key is captured when the menu is opened.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener{
        /**
         * The adapter position at bind time, kept along with the key.
         */
        private int position;
        /**
         * The push key of the post, used for every delete path.
         */
        private String post_key;

        public MyMenuItemClickListener(int position, String post_key){
            this.position = position;
            this.post_key = post_key;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Items other than delete reach the default case and return false.
            switch (menuItem.getItemId()){
                case R.id.action_delete_post:
                    // setValue(null) deletes the post node and its own entry in the author's
                    // FriendsPost index.
                    mDatabase.child(post_key).setValue(null);
                    mFriendsPost.child(post_key).setValue(null);
                    //delete the post from the FriendsPost table of each paddy it was fanned out to
                    mFriendsDatabase.child(mCurrentUser).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Every child key of Friends/<me> is a friend's uid, and the deleted
                            // post's key is removed from that friend's FriendsPost index.
                            for (DataSnapshot ds: dataSnapshot.getChildren()) {
                                String key = ds.getKey();
                                // Removing a key that a friend's index doesn't hold changes
                                // nothing.
                                database.getReference("FriendsPost").child(key).child(post_key).removeValue();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // true marks the click as handled; unmatched items fall through to false.
                    return true;
                // The empty default case falls out of the switch to return false.
                default:

            }
            // False tells PopupMenu the item was not handled here.
            return false;
        }
    }

    /**
     * Holds every view of a street_row card so binds don't repeat findViewById. The setters below
     * still look their view up by id.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder{

        /**
         * The text views of every card type share one layout. Which of them show depends on the
         * branch the post listener takes.
         */
        TextView tvMark, tvMarkCount, tvCommentCount, tvComment, userName, postTime, postDate, tvListenCount,tvLoveCount, mStatus, newName, newCountry, shareCount, sharedUsername, sharedStatus, sharedTime, sharedConnectionView, mSeenCount;
        View mView;
        /**
         * The image views of every card type, including the media still frames, badges, and the
         * add-user and play buttons.
         */
        ImageView mark, cardMenu, mCardPhoto, mProfile, love, mButton, share, newPhoto, newCover, sharedProfile,
        sharedImage, mVerifyView, sharedAddUser, sharedVerifyView, sharedButtonPlay, mVideoSeen;
        /**
         * Per-holder references under Street. mDatabaseMark feeds setMark, and the others are only
         * built here.
         */
        DatabaseReference mDatabaseMark, mListeningCount, mDownloadCount, mDatabaseLove;

        FirebaseAuth mAuth;
        StorageReference mStorage;
        ImageButton musicButton, sharedMusicButton;
        CardView streetCard, mProfileLayout;
        /**
         * mCardVideo holds the post's own video and sharedVideoView holds a shared one. Each is
         * only prepared and sought to a still frame in the card.
         */
        VideoView mCardVideo, sharedVideoView, mAudioView;
        ImageView comment;
        RelativeLayout mRelative, mVideoLayout, sharedAudioLayout, sharedVideoLayout;
        LinearLayout sharedLayout;

        SeekBar sharedSeekBar;
        /**
         * One Listeners per holder. Names such as "post", "marks" and "mark" each map to one live
         * listener that is replaced on rebind.
         */
        Listeners listeners = new Listeners();

        public PostViewHolder(View itemView) {
            super(itemView);
            // Kept so the setters below can look their view up by id.
            mView = itemView;


            // Each holder builds its own references. They point at the same paths the fragment
            // uses.
            mDatabaseMark = FirebaseDatabase.getInstance().getReference().child("Street").child("Marks");
            // Street/Loves and Street/Download_Count are built for every holder alongside Marks
            // and Listening_Count.
            mDatabaseLove = FirebaseDatabase.getInstance().getReference().child("Street").child("Loves");
            mDownloadCount = FirebaseDatabase.getInstance().getReference().child("Street").child("Download_Count");
            mListeningCount = FirebaseDatabase.getInstance().getReference().child("Street").child("Listening_Count");

            // The root of Firebase Storage.
            mStorage = FirebaseStorage.getInstance().getReference();
            mAuth = FirebaseAuth.getInstance();

            // Keeps Marks cached and synced on the device so the mark icon can be resolved without
            // a fresh fetch.
            mDatabaseMark.keepSynced(true);

            //AUDIO AND VIDEO POST
            mark = (ImageView) mView.findViewById(R.id.mark);
            // cardImage is also the view that setPost_image loads into.
            mCardPhoto = (ImageView) mView.findViewById(R.id.cardImage);
            mCardVideo = (VideoView) mView.findViewById(R.id.cardVideo);
            mVideoSeen = (ImageView) mView.findViewById(R.id.view);
            mSeenCount = (TextView) mView.findViewById(R.id.viewCount);
            mProfile = (ImageView) mView.findViewById(R.id.cardProfile);
            cardMenu = (ImageView) mView.findViewById(R.id.cardMenu);
            comment = (ImageView) mView.findViewById(R.id.comment);

            //TEXTVIEW
            tvMark = (TextView) mView.findViewById(R.id.tvMark);
            // playCount is bound here, while the listen count in onBindViewHolder is written to
            // loveCount.
            tvListenCount = (TextView) mView.findViewById(R.id.playCount);
            tvMarkCount = (TextView) mView.findViewById(R.id.markCount);
            tvCommentCount = (TextView) mView.findViewById(R.id.commentCount);
            tvComment = (TextView) mView.findViewById(R.id.tvComment);
            userName = (TextView) mView.findViewById(R.id.userName);
            postTime = (TextView) mView.findViewById(R.id.tvTime);
            postDate = (TextView) mView.findViewById(R.id.tvDate);
            // The whole card, which YoYo animates on each bind.
            streetCard = (CardView) mView.findViewById(R.id.streetCard);




            share = (ImageView) mView.findViewById(R.id.share);
            shareCount = (TextView) mView.findViewById(R.id.shareCount);
            // The shared section that only new_share cards show.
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
            // The add-user button of the shared header, whose icon addUser changes after the
            // notification write.
            sharedAddUser= (ImageView) mView.findViewById(R.id.addUser);
            sharedButtonPlay = (ImageView) mView.findViewById(R.id.btn_shared_play);
            sharedConnectionView = (TextView) mView.findViewById(R.id.sharedConnectionView);

            //AUDIO AND VIDEO POST
            love = (ImageView) mView.findViewById(R.id.love);
            tvLoveCount = (TextView) mView.findViewById(R.id.loveCount);
            // cardStatus is shared by every caption type: status, image_status, audio_status,
            // video_status, share_text and the paddy line.
            mStatus = (TextView) mView.findViewById(R.id.cardStatus);
            mButton = (ImageView) mView.findViewById(R.id.btn_play);
            musicButton = (ImageButton) mView.findViewById(R.id.btnMusic);
            // audioLayout holds the music button. Its visibility decides whether a card can start
            // the audio player.
            mRelative = (RelativeLayout) mView.findViewById(R.id.audioLayout);
            mVideoLayout = (RelativeLayout) mView.findViewById(R.id.videoLayout);


            mVerifyView = (ImageView) mView.findViewById(R.id.verifyView);


            newPhoto = (ImageView) mView.findViewById(R.id.photo);
            newCover = (ImageView) mView.findViewById(R.id.cover);
            newName = (TextView) mView.findViewById(R.id.nameView);
            newCountry = (TextView) mView.findViewById(R.id.countryView);
            // The profile card of a new_paddy post; every other branch hides it.
            mProfileLayout = (CardView) mView.findViewById(R.id.profileLayout);
        }

        /**
         * Writes into the same cardStatus view as mStatus.
         */
        public void setStatus(String status) {
            TextView textView = (TextView) mView.findViewById(R.id.cardStatus);
            textView.setText(status);
        }
        /**
         * The same target view as setStatus.
         */
        public void setImage_status(String image_status) {
            TextView textView = (TextView) mView.findViewById(R.id.cardStatus);
            textView.setText(image_status);
        }
        /**
         * The same target view as setStatus.
         */
        public void setAudio_status(String audio_status) {
            TextView audioStatus = (TextView) mView.findViewById(R.id.cardStatus);
            audioStatus.setText(audio_status);
        }

        /**
         * Writes the same view as the userName field, which is looked up again here.
         */
        public void setUsername(String username) {
            TextView userNameView = (TextView) mView.findViewById(R.id.userName);
            userNameView.setText(username);
        }
        /**
         * tvTime, which is also the postTime field.
         */
        public void setTime(String time) {
            TextView postTime = (TextView) mView.findViewById(R.id.tvTime);
            postTime.setText(time);
        }
        /**
         * tvDate, which is also the postDate field.
         */
        public void setDate(String date) {
            TextView postDate = (TextView) mView.findViewById(R.id.tvDate);
            postDate.setText(date);
        }
        /**
         * Shows the placeholder while loading and on error, so a failed load leaves it in place.
         */
        public void setPost_image(Context context, String image) {
            ImageView postImage = (ImageView) mView.findViewById(R.id.cardImage);
            Picasso.with(context).load(image).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(postImage);
        }
        /**
         * Loads into cardProfile, which is the mProfile field, with the user drawable as fallback.
         */
        public void setThumbnail(Context context, String image) {
            ImageView userImage = (ImageView) mView.findViewById(R.id.cardProfile);
            Picasso.with(context).load(image).placeholder(R.drawable.user).error(R.drawable.user).into(userImage);
        }

        /**
         * The icon shows ic_marked when the current user's uid is a child of Marks/<post_key>. The
         * listener is on the whole Marks tree, so any mark on any post re-runs the check.
         */
        public void setMark(final String post_key) {
            // Named "mark", so binding the holder to another post replaces this listener instead
            // of adding one.
            listeners.add("mark", mDatabaseMark, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The current user's mark on this post is the child Marks/<post_key>/<uid>;
                    // ic_marked shows while it exists.
                    if(dataSnapshot.child(post_key).hasChild(mAuth.getCurrentUser().getUid())) {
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
