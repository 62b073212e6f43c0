/*
 * Shows the replies to one comment from the Realtime Database in a dialog-sized screen, lets the
 * signed-in user post a reply, toggle a mark on any reply, and shows when a friend is writing a
 * reply to the same comment. onCreate takes the comment id, post id and comment author's uid from
 * the launching intent, builds every database reference from them, creates and starts the
 * FirebaseUI adapter through loadCommentReply, and chains listeners from the friends list to each
 * friend's typing flag. Each row registers its own value listeners in its holder's Listeners; they
 * are cleared when the row is bound again or recycled, while the adapter and the activity-level
 * listeners stop in onDestroy. postComment pushes the reply fields and, once the last write is
 * acknowledged, files a notification for the comment's author when that author is someone else. A
 * static Bundle carries the list's layout state from onPause to onResume.
 */
package org.lanrenia.helloapp.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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
import android.view.WindowManager;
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
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Replies;

public class ReplyActivity extends AppCompatActivity {

    private ProgressDialog mProgress;
    private RecyclerView mRecycler;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Raw FirebaseRecyclerAdapter assigned in loadCommentReply; it must exist before onCreate
     * calls startListening on it, and it is stopped in onDestroy.
     */
    private FirebaseRecyclerAdapter adapter;
    private FirebaseDatabase database;
    /**
     * Uid of the signed-in user, read once in onCreate; it keys the typing flags, the friends
     * list, the block checks and the notification's "from" field.
     */
    private String mCurrentUser;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mBlockDatabase;
    private DatabaseReference mCommentDatabase;
    private DatabaseReference mFriendsDatabase;
    private DatabaseReference mUserDatabase;

    /**
     * Static, so one Bundle is shared by every instance of this screen in the process; it is null
     * only until the first onPause.
     */
    private static Bundle mBundleRecyclerViewState;

    private final String KEY_RECYCLER_STATE = "recycler_state";
    private DatabaseReference mDatabaseReply;
    private DatabaseReference mReplyDatabase;
    private DatabaseReference mDatabaseComments;
    private DatabaseReference mDatabaseRepMark;
    private DatabaseReference mReplyNotification;

    private TextView mTime;
    private EditText inputReply;
    private ImageButton btnSent;
    private LinearLayoutManager mLayoutManager;

    //comm_id
    private String com_key = null;
    /**
     * Uid of the comment's author, from extra "user_id"; the reply notification is addressed to
     * this user.
     */
    private String user_uid = null;
    /**
     * Post id from extra "post_id"; it feeds the Street/Comments reference and the notification
     * payload.
     */
    private String post_key = null;

    /**
     * Set once in onCreate, so postComment acts on the network state seen when the screen opened.
     */
    private boolean isConnected = false;
    private TextView mShowView;
    private DatabaseReference mDatabaseComMark;
    /**
     * One flag for the whole activity, shared by the heart buttons of every row.
     */
    private boolean mProcessMark = false;
    /**
     * Holds the friends and typing-indicator listeners that onCreate registers, so onDestroy can
     * release them together.
     */
    private Listeners mListeners = new Listeners();

    /**
     * The extras and the signed-in user must be in place before anything else runs, because most
     * references built here contain com_key, post_key or mCurrentUser.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);
        // A touch outside the dialog-style window does not close the screen; only back or the
        // system can finish it.
        setFinishOnTouchOutside(false);
        // The window spans the full width, and its height follows the content instead of the
        // theme's dialog size.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // getExtras() must be non-null and carry all three keys, because the references below are
        // built from these values.
        com_key = getIntent().getExtras().getString("comm_id");
        post_key = getIntent().getExtras().getString("post_id");
        user_uid = getIntent().getExtras().getString("user_id");

        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user; getCurrentUser() returns null otherwise and getUid() would
        // throw.
        mCurrentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();
        mDatabaseUsers = database.getReference("Users");
        mBlockDatabase = database.getReference("BlockList");
        // mDatabaseReply is the list of replies for this one comment and feeds the adapter;
        // mReplyDatabase on the next line is its parent and is where postComment pushes new
        // replies.
        mDatabaseReply = database.getReference("Street").child("Reply").child(com_key);
        mReplyDatabase = database.getReference("Street").child("Reply");
        mDatabaseRepMark = database.getReference("Street").child("ReplyMarks");
        mReplyNotification = database.getReference("ReplyNotification");
        mFriendsDatabase = database.getReference("Friends").child(mCurrentUser);
        mUserDatabase = database.getReference("Users").child(mCurrentUser);
        mDatabaseComments = database.getReference("Street").child("Comments").child(post_key);
        mCommentDatabase = database.getReference("Street").child("Comments");
        mDatabaseComMark = database.getReference("Street").child("ComMark");

        // Network state is checked once, here; a connection that is lost or regained later is not
        // seen by postComment.
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cManager.getActiveNetworkInfo();
        if(nInfo != null && nInfo.isConnectedOrConnecting()){
            isConnected = true;
        }else{
            isConnected = false;
        }

        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(true);
        mRecycler = (RecyclerView) findViewById(R.id.replyRecycler);

        mLayoutManager = new LinearLayoutManager(ReplyActivity.this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);

        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // relayout when rows change.
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(new LinearLayoutManager(ReplyActivity.this));
        // loadCommentReply assigns adapter, so it must run before startListening on the next line.
        loadCommentReply();
        adapter.startListening();

        //enter text
        btnSent = (ImageButton) findViewById(R.id.btnSend);
        inputReply = (EditText) findViewById(R.id.inputReply);

        //refresher
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.container);

        //on click
        btnSent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postComment();
            }
        });

        //refresher
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Swiping reloads nothing, because rows already update through the adapter's live
                // listeners; the spinner is just hidden after 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        inputReply.addTextChangedListener(new TextWatcher() {
            boolean isTyping = false;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change sets replying to true on the user's own node and also under
                // ReplyAlert/<com_key>/<uid>, the node that friends' listeners for this comment
                // watch.
                if(!isTyping) {
                    mUserDatabase.child("replying").setValue(true);
                    database.getReference("ReplyAlert").child(com_key).child(mCurrentUser).child("replying").setValue(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The send icon switches to the filled one as soon as the field has at least one
                // character and back when it is emptied.
                if (inputReply.length() > 0) {
                    btnSent.setImageResource(R.drawable.ic_chat_send);
                } else {
                    btnSent.setImageResource(R.drawable.ic_post_empty);
                }

                // Every change schedules its own reset 5000 ms later, and only the Users flag is
                // reset here; typing at 0 s and 3 s gives resets at 5 s and 8 s, and the next
                // keystroke sets the flag true again. The ReplyAlert entry stays until
                // onBackPressed removes it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUserDatabase.child("replying").setValue(false);
                    }
                }, 5000);
            }
        });
        mShowView = (TextView) findViewById(R.id.showView);
        // Chain of listeners: for every friend, watch this comment's ReplyAlert node, and if the
        // friend is there, watch that friend's user node. All of them write to the single
        // mShowView, so whichever callback runs last decides what is shown. Each is held under
        // its own name, so a new one replaces the one before it, and all are released in
        // onDestroy.
        mListeners.add("friends", mFriendsDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children of Friends/<mCurrentUser> are keyed by friend uid; each one gets a
                // listener on this comment's ReplyAlert node.
                if(dataSnapshot.exists()){
                    for(DataSnapshot dsp : dataSnapshot.getChildren()){
                        final String friends_key = dsp.getKey();
                        mListeners.add("alert " + friends_key, database.getReference("ReplyAlert").child(com_key), new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Only friends with an entry under ReplyAlert/<com_key>, meaning
                                // they typed in this same comment's screen, lead to a listener on
                                // their user node.
                                if(dataSnapshot.hasChild(friends_key)){
                                    mListeners.add("user " + friends_key, database.getReference("Users").child(friends_key),
                                            new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if(dataSnapshot.hasChild("replying")) {
                                                        String userName = dataSnapshot.child("name").getValue().toString();
                                                        // A user node with "replying" must also have "name",
                                                        // and "replying" must be a stored boolean for the
                                                        // cast; the watcher above writes true and false.
                                                        // While it is true the gray "<name> is writing a
                                                        // reply" line shows, otherwise it is hidden.
                                                        boolean isTyping = (boolean) dataSnapshot.child("replying").getValue();
                                                        if (isTyping && com_key == com_key) {
                                                            mShowView.setVisibility(View.VISIBLE);
                                                            mShowView.setText(userName + " is writing a reply");
                                                            mShowView.setTextColor(Color.GRAY);
                                                        } else {
                                                            mShowView.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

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
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds the adapter on mDatabaseReply, so the rows are the children of
     * Street/Reply/<com_key>, each mapped to Replies, and attaches it to the list.
     */
    private void loadCommentReply() {
        FirebaseRecyclerOptions<Replies> options =
                new FirebaseRecyclerOptions.Builder<Replies>()
                        .setQuery(mDatabaseReply, Replies.class)
                        .build();

        // Each bind replaces the row's value listeners with ones for this reply, its author, the
        // block list and its marks. They update the holder whenever the data changes.
        adapter = new FirebaseRecyclerAdapter<Replies, ReplyViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull ReplyViewHolder viewHolder, int position, @NonNull Replies model) {
                // The database key of the reply at this position; it identifies the reply in the
                // reply, mark and heart listeners and is passed to ReplyMarkActivity.
                final String reply_key = getRef(position).getKey();
                // Holders are reused for other positions, so without this the callbacks of the
                // reply shown before would keep writing into this row.
                viewHolder.listeners.removeAll();

                //check available user
                viewHolder.listeners.add("reply", mDatabaseReply.child(reply_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A reply that exists must carry "time" and "uid", since both are turned
                        // into strings without a null check.
                        if (dataSnapshot.exists()) {
                            String timestamp = dataSnapshot.child("time").getValue().toString();
                            final String user_key = dataSnapshot.child("uid").getValue().toString();

                            //show time reply
                            GetTimeAgo getTimeAgo = new GetTimeAgo();
                            // time holds the server's epoch milliseconds written through
                            // ServerValue.TIMESTAMP in postComment, so it parses as a long for
                            // GetTimeAgo.
                            long lastTime = Long.parseLong(timestamp);
                            String timeAgo = getTimeAgo.getTimeAgo(lastTime, getApplicationContext());
                            viewHolder.setTime(timeAgo);

                            //check available name
                            viewHolder.listeners.add("user", mDatabaseUsers.child(user_key), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    String userName = (String) dataSnapshot.child("name").getValue();
                                    String userPhoto = (String) dataSnapshot.child("profile_photo").getValue();
                                    viewHolder.setUsername(userName);
                                    viewHolder.setThumbnail(getApplicationContext(), userPhoto);
                                    // The badge shows only when "verify" reads "true" as a string;
                                    // a stored boolean true and the string "true" both qualify,
                                    // and any other value or a missing child hides it.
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

                                    viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Tapping your own name does nothing; any other
                                            // author's name opens their profile with "user_id".
                                            if (!mAuth.getCurrentUser().getUid().equals(user_key)) {
                                                Intent profileIntent = new Intent(ReplyActivity.this, UserProfileActivity.class);
                                                profileIntent.putExtra("user_id", user_key);
                                                startActivity(profileIntent);
                                            }
                                        }
                                    });

                                    // Listens to the whole BlockList node, laid out as
                                    // BlockList/<blocker>/<blocked>, so any block change anywhere
                                    // re-runs the check for this row's author.
                                    viewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // hidden when either user has blocked the other
                                            if (dataSnapshot.child(user_key).hasChild(mCurrentUser)
                                                    || dataSnapshot.child(mCurrentUser).hasChild(user_key)) {
                                                viewHolder.mView.setVisibility(View.GONE);
                                            } else {
                                                viewHolder.mView.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                                    // Opens the list of users who marked this reply, passing its
                                    // key as "reply_id".
                                    viewHolder.mReplyMark.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent markIntent = new Intent(ReplyActivity.this,ReplyMarkActivity.class);
                                            markIntent.putExtra("reply_id",reply_key);
                                            startActivity(markIntent);
                                        }
                                    });

                                    viewHolder.mOverFlow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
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
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The reply text comes from the adapter's model, while time, author and marks come
                // from the listeners above.
                viewHolder.setComment(model.getReply());
                // Registers the "heart" listener that keeps the heart icon in step with the
                // current user's mark.
                viewHolder.setHeart(reply_key);

                viewHolder.heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One read of the marks, then one toggle; the flag lets only the callback
                        // of this click toggle the mark, and each branch clears it.
                        mProcessMark = true;
                        // Downloads the whole ReplyMarks node once to test one child; the change
                        // then reaches the row through the "heart" and "marks" listeners.
                        mDatabaseRepMark.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (mProcessMark) {
                                    // A mark present for this user is removed, an absent one is
                                    // written with the user's uid; e.g. if ReplyMarks/r1 holds
                                    // only u1 and u1 taps, r1 empties and the count shows 0.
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

                viewHolder.listeners.add("marks", mDatabaseRepMark.child(reply_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each child of ReplyMarks/<reply_key> is one user's mark, so the child
                        // count is the number of marks.
                        viewHolder.mHeartCount.setText("" + dataSnapshot.getChildrenCount());
                        // Singular label only for exactly one: 0 gives "Marks", 1 gives "Mark", 2
                        // gives "Marks".
                        if(dataSnapshot.getChildrenCount() == 1){
                            viewHolder.mReplyMark.setText("Mark");
                        }else {
                            viewHolder.mReplyMark.setText("Marks");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            // A row that leaves the list stops hearing the reply it showed.
            @Override
            public void onViewRecycled(@NonNull ReplyViewHolder holder) {
                holder.listeners.removeAll();
            }

            @NonNull
            @Override
            public ReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflated without attaching to the parent (false), since RecyclerView adds the
                // row itself.
                return new ReplyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_row, parent, false));
            }
        };

        mRecycler.setAdapter(adapter);
    }

    /**
     * Posts the text of inputReply as a new reply to com_key; blank input or input made only of
     * spaces is dropped silently after trim.
     */
    private void postComment(){
        String reply = inputReply.getText().toString().trim();
        // Relies on the network state captured in onCreate; offline gives a toast and nothing is
        // written.
        if (!isConnected){
            Toast.makeText(ReplyActivity.this,"No internet connection",Toast.LENGTH_SHORT).show();
        }else {
            if (!TextUtils.isEmpty(reply)) {
                mProgress.setMessage("Post reply....");
                mProgress.show();
                // push() makes a new unique key on the device, ordered by creation time, under
                // Street/Reply/<com_key>, which is the node the adapter lists.
                DatabaseReference reference = mReplyDatabase.child(com_key).push();
                final String reply_key = reference.getKey();
                // The four fields are separate writes; only the last one, "key", has a completion
                // listener, so success handling waits on that write alone.
                reference.child("uid").setValue(mAuth.getCurrentUser().getUid());
                reference.child("reply").setValue(reply);
                // A placeholder the server replaces with its own time in milliseconds, which is
                // what the row binding parses.
                reference.child("time").setValue(ServerValue.TIMESTAMP);
                reference.child("key").setValue(com_key).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // No notification when the current user replies to their own comment.
                            if (!mAuth.getCurrentUser().getUid().equals(user_uid)) {
                                // getKey() of child(com_key) is com_key itself, so the path is
                                // AllNotifications/<user_uid>/<com_key>; each new reply to the
                                // same comment overwrites the previous notification there.
                                final String reply_notification = database.getReference("AllNotifications").child(user_uid).child(com_key).getKey();
                                String pattern = "MMM d, yy,   h:mm a";
                                // Formatted on the device with its default locale and time zone,
                                // not the server time.
                                String date = new SimpleDateFormat(pattern).format(Calendar.getInstance().getTime());
                                HashMap notify = new HashMap();
                                notify.put("from", mCurrentUser);
                                notify.put("type", "reply");
                                notify.put("com_key", com_key);
                                notify.put("date", date);
                                notify.put("post_key", post_key);
                                notify.put("reply_key",reply_key);
                                Map object = new HashMap();
                                // The map key is a full path from the root, so updateChildren
                                // writes notify at AllNotifications/<user_uid>/<com_key>,
                                // replacing what was there.
                                object.put("AllNotifications/" + user_uid + "/" + reply_notification, notify);
                                // A separate write to ReplyNotification/<user_uid>/<com_key>/from,
                                // outside the multi-path update.
                                mReplyNotification.child(user_uid).child(reply_notification).child("from").setValue(mCurrentUser);
                                database.getReference().updateChildren(object, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                    }
                                });
                            }
                            // The dialog is dismissed and the field cleared once the reply's last
                            // write succeeds, without waiting for the notification writes.
                            mProgress.dismiss();
                            Toast.makeText(ReplyActivity.this, "Reply posted", Toast.LENGTH_SHORT).show();
                            inputReply.setText("");
                        } else {
                            mProgress.dismiss();
                            Toast.makeText(ReplyActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Removes this user's ReplyAlert entry for the comment, so friends' listeners no longer
        // find them under it; this runs only when leaving with the back button.
        database.getReference("ReplyAlert").child(com_key).child(mCurrentUser).removeValue();
    }

    /**
     * Keeps the list's scroll position in the static bundle each time the screen goes to the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save RecyclerView state
        mBundleRecyclerViewState = new Bundle();
        Parcelable listState = mRecycler.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restore RecyclerView state
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter and the listeners onCreate started stop with the screen.
        adapter.stopListening();
        mRecycler.setAdapter(null);
        mListeners.removeAll();
    }


    /**
     * One reply row: its views, references to mark nodes, the auth instance, and its own
     * Listeners, which the adapter clears on every bind and on recycling.
     */
    public static class ReplyViewHolder extends RecyclerView.ViewHolder {

        TextView userName,mReplyView;
        TextView mHeartCount;
        ImageView mOverFlow;
        ImageView heart;
        View mView;
        TextView mReplyMark;
        DatabaseReference mDatabaseComMark;
        DatabaseReference mCommentListeningDatabase;
        DatabaseReference mDatabaseRepMark;
        TextView mTextViewReply;
        ImageView mVerifyView;
        FirebaseAuth mAuth;
        /**
         * Per-row listener registry, filled during binding and in setHeart under the names
         * "reply", "user", "block", "marks" and "heart".
         */
        Listeners listeners = new Listeners();

        public ReplyViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            userName = (TextView) mView.findViewById(R.id.userName);
            mHeartCount = (TextView) mView.findViewById(R.id.heartCount);
            mOverFlow =(ImageView) mView.findViewById(R.id.commentMenu);
            heart = (ImageView) mView.findViewById(R.id.heart);
            mReplyView = (TextView) mView.findViewById(R.id.userReply);
            mReplyMark = (TextView) mView.findViewById(R.id.replyMark);
            mTextViewReply = (TextView) mView.findViewById(R.id.textReply);
            mVerifyView = (ImageView) mView.findViewById(R.id.verifyView);
            mDatabaseComMark = FirebaseDatabase.getInstance().getReference().child("Street").child("Love");
            mCommentListeningDatabase = FirebaseDatabase.getInstance().getReference().child("Street").child("CommListen");
            mDatabaseRepMark = FirebaseDatabase.getInstance().getReference().child("Street").child("ReplyMarks");
            mAuth = FirebaseAuth.getInstance();
        }

        public void setUsername(String username){
            // Looks up the same view as the userName field, by the same id, each time it is
            // called.
            TextView userName = (TextView) mView.findViewById(R.id.userName);
            userName.setText(username);
        }

        public void setComment(String comment){
            TextView stcomment = (TextView) mView.findViewById(R.id.userReply);
            stcomment.setText(comment);
        }

        public void setTime(String time){
            TextView timeView = (TextView) mView.findViewById(R.id.commentTime);
            timeView.setText(time);
        }

        public void setThumbnail(Context context,String post_image){
            ImageView userThumb = (ImageView) mView.findViewById(R.id.profilePhoto);
            // Shows the user drawable while the photo loads and also when loading fails.
            Picasso.with(context)
                    .load(post_image).placeholder(R.drawable.user).error(R.drawable.user)
                    .into(userThumb);
        }

        /**
         * The heart shows as filled while the current user's uid is a child of
         * ReplyMarks/<reply_key> and as empty otherwise, and it follows changes live through the
         * "heart" listener.
         */
        public void setHeart(final String reply_key){
            listeners.add("heart", mDatabaseRepMark.child(reply_key), new ValueEventListener() {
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
}
