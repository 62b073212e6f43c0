/*
 * Shows one comment with its author, mark count and replies, and lets the signed-in user reply to
 * it and mark the comment or any reply. onCreate reads the comment, post and user keys from the
 * intent, builds database references under Street, Users and the two notification nodes, and
 * attaches value listeners that keep the comment header, its mark icon and count, and the reply
 * count live. loadCommentReply builds a FirebaseRecyclerAdapter over the comment's replies, and
 * each bound row adds its own listeners for the reply, its author and its marks. postComment
 * pushes a reply and, when the replier is not the user named by the user_id extra, writes
 * notification entries for that user.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Replies;

/**
 * Keeps the views, the database references and the two toggle flags as fields, so the listeners
 * built in onCreate and in each bound row all read and write the same state.
 */
public class NotificationReplyActivity extends AppCompatActivity {

    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private TextView mCommentView;
    private TextView commentStatus;
    private FirebaseRecyclerAdapter adapter;
    private ImageView commentProfile;
    private TextView commentUserName;

    //firebase database's reference
    private DatabaseReference mDatabaseReply;
    /**
     * Parent Street/Reply node; postComment pushes new replies under its com_key child, the same
     * node that mDatabaseReply and mReplyRef point at.
     */
    private DatabaseReference mReplyDatabase;
    private DatabaseReference mReplyRef;
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mUserDatabase;
    /**
     * ComMark holds one child per comment key, and under it one child per user who marked that
     * comment, keyed by the user's uid.
     */
    private DatabaseReference mDatabaseComMark;
    /**
     * Same layout as ComMark but for replies: ReplyMarks/reply_key/uid for each user who marked
     * that reply.
     */
    private DatabaseReference mDatabaseRepMark;
    private DatabaseReference mCommentDatabase;
    /**
     * Gets only a from field per recipient and comment in postComment, next to the full entry
     * written under AllNotifications.
     */
    private DatabaseReference mReplyNotification;
    private DatabaseReference mAllNotifications;


    //firebase auth
    private FirebaseAuth mAuth;
    //data type of firebase database
    private FirebaseDatabase database;
    private EditText inputReply;
    private ProgressDialog mProgress;

    private ImageButton btnSent;

    private TextView mReplyCount;
    //get current user
    private String mCurrentUser;

    /**
     * Read from the intent in onCreate; onBindViewHolder declares its own local reply_key, so the
     * rows use the key of their own reply, not this field.
     */
    private String reply_key = null;
    private String com_key = null;
    /**
     * uid that receives the notification when someone else replies; postComment compares it with
     * the signed-in uid.
     */
    private String user_uid = null;
    private String post_key = null;


    private ImageView heart;
    private TextView mHeartCount;
    private TextView mTime;
    private ImageView mVerifyView;
    private ImageView mCommentPhoto;

    /**
     * Set before each single read started by a heart click and cleared after the toggle write;
     * mProcessMark is one field for the whole activity, not one per row.
     */
    private boolean mProcessLove = false;
    private boolean mProcessMark = false;

    private SwipeRefreshLayout mRefreshLayout;
    private TextView mCommentTime;

    /**
     * Key under which onPause stores the list's layout state in the bundle below.
     */
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so the saved list position outlives this activity instance, and onResume of a later
     * instance restores the position saved by the earlier one.
     */
    private static Bundle mBundleRecyclerViewState;

    /**
     * Set once in onCreate from the active network; postComment only reads it.
     */
    private boolean isConnected = false;
    /**
     * Collects the screen-level value listeners by name; onDestroy calls removeAll on it.
     */
    private Listeners listeners = new Listeners();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_reply);

        getSupportActionBar().setTitle("Replies");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // getExtras() must not be null, and com_key and post_key become path segments below, so
        // the launching intent has to supply these extras.
        reply_key = getIntent().getExtras().getString("reply_key");
        com_key = getIntent().getExtras().getString("com_key");
        post_key = getIntent().getExtras().getString("post_id");
        user_uid = getIntent().getExtras().getString("user_id");

        mAuth = FirebaseAuth.getInstance();
        // Needs a signed-in user; a null getCurrentUser() would throw here, before any view is set
        // up.
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();
        mDatabaseUsers = database.getReference("Users");
        mDatabaseComMark = database.getReference("Street").child("ComMark");

        // mReplyRef and mDatabaseReply point at the same Street/Reply/com_key node: the first
        // feeds the reply count, the second the reply list.
        mReplyRef = database.getReference("Street").child("Reply").child(com_key);
        mCommentDatabase = database.getReference("Street").child("Comments")
                .child(post_key).child(com_key);

        mDatabaseReply = database.getReference("Street").child("Reply").child(com_key);
        mReplyDatabase = database.getReference("Street").child("Reply");

        mDatabaseRepMark = database.getReference("Street").child("ReplyMarks");
        mReplyNotification = database.getReference("ReplyNotification");
        mAllNotifications = database.getReference("AllNotifications");


        mHeartCount = (TextView)findViewById(R.id.heartCount);
        heart = (ImageView)findViewById(R.id.heart);
        // commentStatus and mCommentView are both found by R.id.userComment, so the listener below
        // writes to the same TextView through either name.
        commentStatus = (TextView)findViewById(R.id.userComment);
        commentProfile = (ImageView)findViewById(R.id.profilePhoto);
        mCommentPhoto = (ImageView)findViewById(R.id.commentImage);
        commentUserName = (TextView)findViewById(R.id.user_Name);
        mCommentTime = (TextView)findViewById(R.id.commentTime);

        //textViews
        mCommentView = (TextView)findViewById(R.id.userComment);
        mReplyCount = (TextView)findViewById(R.id.replyCount);
        mVerifyView = (ImageView)findViewById(R.id.verifyView);

        //recycler view
        mRecycler = (RecyclerView)findViewById(R.id.replyList);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecycler.setHasFixedSize(true);
        mRecycler.setNestedScrollingEnabled(false);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        //progress dialog
        mProgress = new ProgressDialog(this);
        // Not cancelable by back or by touch, so the dialog stays up until the reply write's
        // completion callback dismisses it.
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        //ImageButtons
        btnSent = (ImageButton)findViewById(R.id.btnSend);
        //Edit text
        inputReply = (EditText)findViewById(R.id.inputReply);

        //Swipe refresh
        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.container);

        // Colors
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old adapter stops listening before loadCommentReply replaces the field;
                // calling stopListening after that call would stop the new adapter and leave the
                // old one attached.
                adapter.stopListening();
                loadCommentReply();
                adapter.startListening();
                Toast.makeText(NotificationReplyActivity.this, "Refresh", Toast.LENGTH_SHORT).show();
                // The spinner is hidden after a fixed 2000 ms delay, not when the new data
                // arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                },2000);
            }
        });

        //method call
        loadCommentReply();
        // loadCommentReply must run first, because it assigns adapter, which is null until then.
        adapter.startListening();

        btnSent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postComment();
            }
        });

        inputReply.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // length() counts spaces, so input of only spaces shows the send icon even though
                // postComment trims it to empty and posts nothing.
                if (inputReply.length() > 0){

                    btnSent.setImageResource(R.drawable.ic_chat_send);
                }
                else {
                    btnSent.setImageResource(R.drawable.ic_post_empty);
                }
            }
        });

        //check for the internet connection
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Checked once at launch: a null active network counts as offline, and a network still
        // connecting counts as connected.
        isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        listeners.add("comment", mCommentDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                // Fires on attach and on every change to the comment; the stored time is parsed as
                // a long and turned into a relative label by GetTimeAgo.
                final String uid = dataSnapshot.child("uid").getValue().toString();
                String post_time = dataSnapshot.child("time").getValue().toString();
                final GetTimeAgo getTimeAgo = new GetTimeAgo();
                long lastTime = Long.parseLong(post_time);
                final String myTime = getTimeAgo.getTimeAgo(lastTime,getApplicationContext());
                mCommentTime.setText(myTime);

                // Three cases by which children exist: both sets the text and shows the photo;
                // text only shows the text; photo only hides the text and shows the photo. With
                // neither, no view changes.
                if (dataSnapshot.hasChild("comment")&&dataSnapshot.hasChild("photo")){

                    String mCommentContent = dataSnapshot.child("comment").getValue().toString();
                    String mCommentImage = dataSnapshot.child("photo").getValue().toString();

                    commentStatus.setText(mCommentContent);

                    mCommentPhoto.setVisibility(View.VISIBLE);

                    Picasso.with(NotificationReplyActivity.this).load(mCommentImage).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(mCommentPhoto);
                }

                else if (dataSnapshot.hasChild("comment")&&!dataSnapshot.hasChild("photo")){

                    String mCommentContent = dataSnapshot.child("comment").getValue().toString();

                    mCommentView.setVisibility(View.VISIBLE);
                    mCommentView.setText(mCommentContent);
                }
                else if (dataSnapshot.hasChild("photo")&&!dataSnapshot.hasChild("comment")){

                    String mCommentImage = dataSnapshot.child("photo").getValue().toString();
                    mCommentView.setVisibility(View.GONE);

                    mCommentPhoto.setVisibility(View.VISIBLE);

                    Picasso.with(NotificationReplyActivity.this).load(mCommentImage).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(mCommentPhoto);


                }


                // Added inside the comment listener, so each change to the comment adds the
                // commentUser listener again under the same name, for the uid just read.
                mUserDatabase = database.getReference("Users").child(uid);
                listeners.add("commentUser", mUserDatabase, new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // The header reads the thumbnail field, while reply rows read
                        // profile_photo from the same Users entries.
                        String thumbnail = dataSnapshot.child("thumbnail").getValue().toString();
                        String name = dataSnapshot.child("name").getValue().toString();


                        commentUserName.setText(name);


                        Picasso.with(NotificationReplyActivity.this).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(commentProfile);

                        // Only the string "true" shows the badge; a missing verify child or any
                        // other value hides it.
                        if (dataSnapshot.hasChild("verify")){
                            String verify = dataSnapshot.child("verify").getValue().toString();

                            if (verify.equals("true")){
                                mVerifyView.setVisibility(View.VISIBLE);
                            }
                            else {
                                mVerifyView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            mVerifyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // This listener and heartCount both watch ComMark/com_key; this one picks the icon by
        // whether the signed-in uid is one of its children.
        listeners.add("heart", mDatabaseComMark.child(com_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild(mAuth.getCurrentUser().getUid())) {

                    heart.setImageResource(R.drawable.ic_marked);
                }else {
                    heart.setImageResource(R.drawable.ic_mark);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        listeners.add("heartCount", mDatabaseComMark.child(com_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // One child per marking user, so if two users have marked the comment the label
                // shows 2.
                int totalLove = (int)dataSnapshot.getChildrenCount();
                mHeartCount.setText(totalLove+"");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // toggle the current user's mark on the comment
        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single read of ComMark per click; the flag lets only one read after a click
                // toggle the mark.
                mProcessLove = true;
                // Reads the whole ComMark node, not just this comment's child, then toggles: an
                // existing uid entry is removed, otherwise uid/uid is written with the uid as
                // value. The live heart and heartCount listeners then show the result.
                mDatabaseComMark.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (mProcessLove) {
                            if (dataSnapshot.child(com_key).hasChild(mAuth.getCurrentUser().getUid())) {

                                mDatabaseComMark.child(com_key).child(mAuth.getCurrentUser().getUid()).removeValue();
                                mProcessLove = false;


                            } else {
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

        // Counts the direct children of Street/Reply/com_key, one per pushed reply, so three
        // replies show 3.
        listeners.add("replyCount", mReplyRef, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int totalReply = (int)dataSnapshot.getChildrenCount();
                mReplyCount.setText(totalReply+"");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


    }


    /**
     * Builds a new adapter over Street/Reply/com_key and sets it on the RecyclerView; callers
     * start it listening, and any previous adapter must be stopped before this call replaces the
     * field.
     */
    private void loadCommentReply(){

        FirebaseRecyclerOptions<Replies> options = new FirebaseRecyclerOptions.Builder<Replies>()
                .setQuery(mDatabaseReply,Replies.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<Replies, NotificationReplyViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final NotificationReplyViewHolder viewHolder, final int position, @NonNull Replies model) {

                // Key of the reply at this position; this local shadows the reply_key field.
                final String reply_key = getRef(position).getKey();
                // Holders are reused, so clearing first keeps a row from adding the new reply's
                // listeners on top of those it added for an earlier reply.
                viewHolder.listeners.removeAll();
                viewHolder.listeners.add("reply", mDatabaseReply.child(reply_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Reply time and author come from this live read, while the reply text
                        // below comes from the adapter's model.
                        String post_time = dataSnapshot.child("time").getValue().toString();
                        final String uid = dataSnapshot.child("uid").getValue().toString();

                        GetTimeAgo getTimeAgo = new GetTimeAgo();
                        long lastTime = Long.parseLong(post_time);
                        String replytime = getTimeAgo.getTimeAgo(lastTime,getApplicationContext());
                        viewHolder.setTime(replytime);
                        // Nested inside the reply listener, so each change to the reply adds the
                        // author lookup again for the uid just read.
                        viewHolder.listeners.add("user", mDatabaseUsers.child(uid), new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Casts instead of calling toString(), so a missing name or
                                // profile_photo gives null rather than throwing.
                                final String userName = (String) dataSnapshot.child("name").getValue();
                                final String userthumb = (String) dataSnapshot.child("profile_photo").getValue();

                                viewHolder.setUsername(userName);
                                viewHolder.setThumbnail(getApplicationContext(), userthumb);

                                viewHolder.mOverFlow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                });

                                if (dataSnapshot.hasChild("verify")){
                                    String verify = dataSnapshot.child("verify").getValue().toString();

                                    if (verify.equals("true")){
                                        viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        viewHolder.mVerifyView.setVisibility(View.GONE);
                                    }
                                }
                                else {
                                    viewHolder.mVerifyView.setVisibility(View.GONE);
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                // Taken from the model the adapter parsed, so it updates when the adapter rebinds
                // the row.
                viewHolder.setComment(model.getReply());

                // setHeart adds the holder's own ReplyMarks listener, which swaps the icon for the
                // signed-in user.
                viewHolder.setHeart(reply_key);
                viewHolder.heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mProcessMark = true;
                        // Same toggle as the comment heart but on ReplyMarks/reply_key; the row's
                        // markCount and heart listeners show the result.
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

                // Count of users who marked this reply, so a single entry shows 1.
                viewHolder.listeners.add("markCount", mDatabaseRepMark.child(reply_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        int totalMark = (int)dataSnapshot.getChildrenCount();
                        viewHolder.mHeartCount.setText(totalMark+"");
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }



            @NonNull
            @Override
            public NotificationReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                // attachToRoot is false because the RecyclerView attaches the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_row,parent,false);

                return new NotificationReplyViewHolder(view);
            }

            // A row that leaves the list stops hearing the reply it showed.
            @Override
            public void onViewRecycled(@NonNull NotificationReplyViewHolder holder) {
                holder.listeners.removeAll();
            }
        };
        mRecycler.setAdapter(adapter);


    }


    /**
     * Connectivity is checked before the text, so when offline the toast shows even for empty
     * input; when online, empty or space-only text does nothing.
     */
    private void postComment() {

        final String comment = inputReply.getText().toString().trim();


        if (!isConnected){
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
        }
        else if (!TextUtils.isEmpty(comment)){

            mProgress.setMessage("Post reply....");
            mProgress.show();

            // push() makes a new unique key under this comment's replies before any write, so
            // replyPush can go into the notification.
            DatabaseReference replyreference = mReplyDatabase.child(com_key).push();
            final String replyPush = replyreference.getKey();

            Map<String, Object> replyMap = new HashMap<>();
            replyMap.put("uid", mAuth.getCurrentUser().getUid());
            replyMap.put("reply", comment);
            // Replaced by the server with milliseconds since the epoch, which the list's
            // Long.parseLong then reads as a number.
            replyMap.put("time", ServerValue.TIMESTAMP);
            // Stores the parent comment's key inside the reply itself.
            replyMap.put("key", com_key);
            // The four fields go out as one write, so no row sees the reply without its time. The
            // dialog, the toast and clearing the input all depend on that write.
            replyreference.setValue(replyMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    if (task.isSuccessful()){
                        // No notification when the replier is the user named by the user_id extra.
                        if (!mAuth.getCurrentUser().getUid().equals(user_uid)){

                            // getKey() returns the last path segment, so key equals com_key: each
                            // recipient holds one entry per comment, and a later reply on the same
                            // comment replaces it.
                            final String key = database.getReference("AllNotifications").child(user_uid).child(com_key).getKey();
                            // Device-local time kept as display text, not a server timestamp.
                            final String notTime = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());


                            HashMap hashMap = new HashMap();
                            hashMap.put("from",mCurrentUser);
                            hashMap.put("type","reply");
                            hashMap.put("com_key",com_key);
                            hashMap.put("date",notTime);
                            hashMap.put("post_key",post_key);
                            hashMap.put("reply_key",replyPush);

                            Map replyNotification = new HashMap();
                            // A slash path in updateChildren writes the whole map at
                            // AllNotifications/user_uid/com_key, replacing any entry already
                            // there.
                            replyNotification.put("AllNotifications/" + user_uid + "/" + key, hashMap);

                            // A separate write to ReplyNotification that holds only the sender's
                            // uid, at the same user_uid/key path.
                            mReplyNotification.child(user_uid).child(key).child("from").setValue(mCurrentUser);

                            // The completion result is ignored; the dialog below is dismissed
                            // without waiting for either notification write.
                            database.getReference().updateChildren(replyNotification, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                }
                            });

                        }

                        // Reached after a successful reply write whether or not a notification was
                        // sent; the input is cleared only on success, so a failed reply keeps its
                        // text.
                        mProgress.dismiss();
                        Toast.makeText(NotificationReplyActivity.this, "Reply posted", Toast.LENGTH_SHORT).show();
                        inputReply.setText("");
                    }
                    else {
                        mProgress.dismiss();
                        Toast.makeText(NotificationReplyActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }

                }
            });            }


    }

    @Override
    public void onPause() {
        super.onPause();

        // save RecyclerView state
        mBundleRecyclerViewState = new Bundle();
        // Saves the layout manager's scroll state into the static bundle each time the screen
        // pauses.
        Parcelable listState = mRecycler.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore RecyclerView state
        if (mBundleRecyclerViewState != null) {
            // The bundle is null until the first onPause, so the first resume restores nothing.
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets go of what onCreate started: the reply list and the screen's listeners.
        adapter.stopListening();
        mRecycler.setAdapter(null);
        listeners.removeAll();
    }

    /**
     * Row holder for reply_row; its listeners field lets onBindViewHolder and onViewRecycled
     * release whatever the row added.
     */
    public static class NotificationReplyViewHolder extends RecyclerView.ViewHolder{

        ImageView heart;

        View mView;
        TextView mReplyView;
        TextView mTextViewReply;
        TextView mHeartCount;
        ImageView mOverFlow;
        TextView userName;
        TextView mReplyCount;
        ImageView mVerifyView;



        DatabaseReference mDatabaseComMark;
        DatabaseReference mCommentListeningDatabase;
        DatabaseReference mDatabaseRepMark;


        FirebaseAuth mAuth;
        Listeners listeners = new Listeners();

        public NotificationReplyViewHolder(@NonNull View itemView) {
            super(itemView);

            mView = itemView;


            userName = (TextView)mView.findViewById(R.id.userName);
            mHeartCount = (TextView)mView.findViewById(R.id.heartCount);
            mOverFlow = (ImageView)mView.findViewById(R.id.commentMenu);
            heart = (ImageView)mView.findViewById(R.id.heart);
            mReplyView = (TextView)mView.findViewById(R.id.userReply);
            mTextViewReply = (TextView)mView.findViewById(R.id.textReply);
            mVerifyView = (ImageView)mView.findViewById(R.id.verifyView);



            mDatabaseComMark = FirebaseDatabase.getInstance().getReference().child("Street").child("Love");
            mCommentListeningDatabase = FirebaseDatabase.getInstance().getReference().child("Street").child("CommListen");
            // Same ReplyMarks node as the activity's mDatabaseRepMark; setHeart listens under it.
            mDatabaseRepMark = FirebaseDatabase.getInstance().getReference().child("Street").child("ReplyMarks");

            mAuth = FirebaseAuth.getInstance();
        }
        /**
         * Each setter looks its view up again with findViewById instead of using the fields set in
         * the constructor.
         */
        public void setUsername(String username) {
            TextView field = (TextView) mView.findViewById(R.id.userName);
            field.setText(username);
        }
        /**
         * Writes to R.id.userReply, the same view held in mReplyView.
         */
        public void setComment(String comment) {
            TextView field = (TextView) mView.findViewById(R.id.userReply);
            field.setText(comment);
        }
        public void setTime(String time){

            TextView fieldTime = (TextView)mView.findViewById(R.id.commentTime);
            fieldTime.setText(time);
        }
        /**
         * Shows the user drawable while loading and again if the load fails.
         */
        public void setThumbnail(Context ctx, String thumbnail) {

            ImageView image = (ImageView) mView.findViewById(R.id.profilePhoto);
            Picasso.with(ctx).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(image);

        }

        /**
         * Adds a live listener on ReplyMarks/text_key under the name heart; the icon shows marked
         * while the signed-in uid is a child there and changes whenever that entry is added or
         * removed.
         */
        public void setHeart(final String text_key){

            listeners.add("heart", mDatabaseRepMark.child(text_key), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.hasChild(mAuth.getCurrentUser().getUid())) {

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
}
