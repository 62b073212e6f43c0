/*
 * Shows one post's comments in a dialog-styled activity backed by Firebase Realtime Database and
 * Storage. It also lets the user post text or photo comments, mark comments, open replies and
 * delete their own comments. onCreate reads the post and owner ids from the intent, builds the
 * database references and calls loadPostComments, which creates a FirebaseRecyclerAdapter over
 * Street/Comments/<post>. Each row attaches live listeners for the comment, the block list, the
 * author, marks and replies, and releases them on rebind and recycle. Picking a gallery photo
 * leads to the cropper, and the cropped Uri switches postComment from the text path to the upload
 * path. onDestroy stops the adapter and releases the activity's own listeners.
 */
package org.lanrenia.helloapp.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Fade;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Comments;

public class CommentsActivity extends AppCompatActivity
{
    /**
     * Request code that onActivityResult matches to recognise the return from the gallery picker;
     * the cropper's result comes back under CropImage's own request code.
     */
    private static final int GALLERY_REQUEST = 1;
    // Permission code
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 77;
    private RecyclerView mRecycler;
    private FirebaseDatabase database;
    /**
     * Street/Reply, keyed by comment key; each row shows the child count under its comment key as
     * the reply count.
     */
    private DatabaseReference mDatabaseReply;
    private DatabaseReference mDatabaseComments;
    private DatabaseReference mCommentListeningDatabase;
    /**
     * Street/ComMark/<comment>/<uid>: a child named after the current user's uid means that user
     * has marked the comment, and the number of children is the comment's mark count.
     */
    private DatabaseReference mDatabaseComMark;
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mUserDatabase;
    /**
     * CommentNotification/<owner uid>/<post key>; the posting paths write the commenter's uid
     * under "from" here.
     */
    private DatabaseReference mCommentNotification;
    /**
     * Friends/<current uid>; each child key is taken as a friend's uid by the listener registered
     * at the end of onCreate.
     */
    private DatabaseReference mFriendsDatabase;
    private DatabaseReference mDatabase;
    /**
     * Parent of every post's comments; new comments are pushed under Street/Comments/<post_key>,
     * and deletes go through this reference too.
     */
    private DatabaseReference mCommentDatabase;
    private StorageReference mStorage;
    private FirebaseUser mCurrentUser;
    private FirebaseAuth mAuth;
    private ProgressDialog mProgress;
    private DatabaseReference mBlockDatabase;
    private ImageButton btnSent;
    private ImageButton btnPhoto;
    private EditText inputComment;
    private FirebaseRecyclerAdapter adapter;
    private Query mQueryCurrentPost;
    private ImageView mPhotoHolder;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Null selects the text-only posting path. The crop result sets it, and it is cleared again
     * after an image comment is written.
     */
    private Uri mImageUri;
    private String post_key;
    /**
     * Uid of the post's owner, from the "user_id" extra. It is the notification target, and no
     * notification is written when it equals the current user's uid.
     */
    private String user_uid;
    /**
     * Set to true on a heart tap and set back to false by the single-read callback once it has
     * toggled the mark.
     */
    private boolean mProcessLove;
    /**
     * Computed once in onCreate from the active network. postComment checks this stored value, so
     * a later change in connectivity is not seen.
     */
    private boolean isConnected;
    private Listeners mListeners = new Listeners();
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Because it is static, this Bundle is shared by every instance of the activity, so onResume
     * can restore a list position that another instance saved in onPause.
     */
    private static Bundle mBundleRecyclerViewState;


    /**
     * The order of setup matters: loadPostComments must run before adapter.startListening because
     * it is what creates the adapter. The intent must carry extras, since getExtras() is used
     * without a check. A signed-in user is also needed, because mCurrentUser.getUid() is called
     * directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        // Touches outside the dialog-styled window do not close it; the user leaves with back.
        setFinishOnTouchOutside(false);
        mImageUri = null;
        post_key = null;
        user_uid = null;
        mProcessLove = false;
        isConnected = false;
        // Full-width, content-height window with no dimming, so the screen behind stays fully
        // visible.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setDimAmount(0);
        // Both extras are read without a check; getExtras() returns null when the intent carries
        // no extras, and these calls would then throw.
        post_key = getIntent().getExtras().getString("post_id");
        user_uid = getIntent().getExtras().getString("user_id");
        mRefreshLayout = findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The spinner shows until loadPostComments finishes, which turns it off.
        mRefreshLayout.setRefreshing(true);
        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser();
        database = FirebaseDatabase.getInstance();
        mUserDatabase = database.getReference("Users");
        mDatabase = database.getReference("Street");
        mBlockDatabase = database.getReference("BlockList");
        // The current user's own node; the text watcher writes and resets the "commenting" flag
        // here.
        mDatabaseUsers = database.getReference("Users").child(mCurrentUser.getUid());
        mDatabaseReply = database.getReference("Street").child("Reply");
        mDatabaseComments = database.getReference("Street").child("Comments").child(post_key);
        mCommentDatabase = database.getReference("Street").child("Comments");
        mDatabaseComMark = database.getReference("Street").child("ComMark");
        mCommentListeningDatabase = database.getReference("Street").child("CommListen");
        mCommentNotification = database.getReference("CommentNotification");
        mFriendsDatabase = database.getReference("Friends").child(mCurrentUser.getUid());
        mStorage = FirebaseStorage.getInstance().getReference();
        // keepSynced keeps these locations current in Firebase's local cache even while no
        // listener is attached.
        mDatabase.keepSynced(true);
        mDatabaseUsers.keepSynced(true);
        mDatabaseComments.keepSynced(true);
        //check internet connectivity
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected. A null active network, for
        // example in airplane mode, gives false.
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        // Progress dialog bar
        mProgress= new ProgressDialog(this);
        // Cancelable, so back hides the dialog, but the write or upload continues and its callback
        // still runs.
        mProgress.setCancelable(true);
        //Recycler view
        mRecycler = findViewById(R.id.commentList);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        // Tells RecyclerView that adapter changes do not change its own size, which lets it skip a
        // full layout pass.
        mRecycler.setHasFixedSize(true);
        // The list gets a fresh LinearLayoutManager in the default top-to-bottom order; onPause
        // and onResume reach it through getLayoutManager().
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        //load comments
        loadPostComments();
        //start adapter
        adapter.startListening();
        btnSent = findViewById(R.id.btnSend);
        btnPhoto = findViewById(R.id.comPhoto);
        inputComment = findViewById(R.id.inputComment);
        mPhotoHolder = findViewById(R.id.photoHolder);
        mRefreshLayout = findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        //Focus to input comment
        inputComment.requestFocus();
        //post comment
        btnSent.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
               postComment();
            }
        });
        //swipe refresh
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 2 s delay the current adapter stops listening and a brand-new one
                // replaces it and starts listening.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                        // The old adapter is stopped before loadPostComments overwrites the field;
                        // otherwise it would keep listening with no reference left to stop it.
                        adapter.stopListening();
                        loadPostComments();
                        adapter.startListening();
                    }
                }, 2000);
            }
        });
        inputComment.addTextChangedListener(new TextWatcher()
        {
            boolean isTyping=false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // While isTyping is false, every text change writes commenting=true both on the
                // user's node and on CommentAlert/<post>/<uid>.
                if (!isTyping)
                {
                    mDatabaseUsers.child("commenting").setValue(true);
                    // This entry marks the current user as writing on this post; onBackPressed
                    // removes it.
                    database.getReference("CommentAlert").child(post_key).child(mCurrentUser.getUid()).child("commenting").setValue(true);
                }

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The send icon reflects whether there is any text. Clearing the field after
                // posting brings back the empty icon.
                if (inputComment.length() > 0) {
                    btnSent.setImageResource(R.drawable.ic_chat_send);
                } else {
                    btnSent.setImageResource(R.drawable.ic_post_empty);
                }
                //set commenting value to false after 5 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDatabaseUsers.child("commenting").setValue(false);
                    }
                }, 5000);
            }
        });
        btnPhoto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                openGallery();
            }
        });
        // For each friend, watches this post's CommentAlert node and, when that friend has an
        // entry, watches that friend's user node. Each is held under its own name, so a new one
        // replaces the one before it, and all are released in onDestroy.
        mListeners.add("friends", mFriendsDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                // A friend list with no children registers nothing further.
                if (dataSnapshot.exists())
                {
                    for (DataSnapshot dsp:dataSnapshot.getChildren())
                    {
                        final String friends_key=dsp.getKey();
                        // Every friend registers a listener on the same CommentAlert/<post> node,
                        // told apart only by the "alert <friend uid>" name.
                        mListeners.add("alert " + friends_key, database.getReference("CommentAlert").child(post_key), new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild(friends_key)){
                                    mListeners.add("user " + friends_key, database.getReference("Users").child(friends_key), new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            // A friend's user node is read only when it has a
                                            // "commenting" child.
                                            if(dataSnapshot.hasChild("commenting")){
                                                String name = dataSnapshot.child("name").getValue().toString();
                                                Boolean commenting = (Boolean) dataSnapshot.child("commenting").getValue();
                                                if (commenting) {
                                                }
                                            }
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
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Builds a new adapter over this post's comments, attaches it to the list and stops the
     * refresh spinner. It does not start listening; onCreate and the refresh handler call
     * startListening right after it. Each call replaces the adapter field.
     */
    private void loadPostComments()
    {
        // FirebaseUI maps every child of Street/Comments/<post> to a Comments object. The
        // reference is used as the query, so rows come in key order, which for push() keys is
        // creation order.
        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Comments>().setQuery(mDatabaseComments, Comments.class).build();
        adapter = new FirebaseRecyclerAdapter<Comments,CommentViewHolder>(options)
          {
              @Override
              protected void onBindViewHolder(@NonNull final CommentViewHolder viewHolder, final int position, @NonNull Comments model)
              {

                  // The pushed key of this comment, captured as final so the listeners and click
                  // handlers below can use it.
                  final String comm_key=getRef(position).getKey();
                  // The row drops what it listened to for the comment it showed before.
                  viewHolder.listeners.removeAll();
                  // Time, author uid and photo are read from a live listener on the comment node,
                  // not from the model, so edits to them show without a rebind.
                  viewHolder.listeners.add("comment", mDatabaseComments.child(comm_key), new ValueEventListener() {
                      @Override
                      public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                          if (dataSnapshot.exists()){
                              {
                                  // "time" holds the server timestamp written through
                                  // ServerValue.TIMESTAMP, in milliseconds since the epoch;
                                  // parseLong turns it into the long that GetTimeAgo needs.
                                  String timeStamp  = dataSnapshot.child("time").getValue().toString();
                                  final String user_key = dataSnapshot.child("uid").getValue().toString();
                                  long lastTime = Long.parseLong(timeStamp);
                                  String lastSeenTime =  GetTimeAgo.getTimeAgo(lastTime, getApplicationContext());
                                  viewHolder.setTime(lastSeenTime);
                                  // BlockList/<a>/<b> marks that a blocked b. The row is
                                  // hidden when either user has blocked the other.
                                  viewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                                      @Override
                                      public void onDataChange(DataSnapshot dataSnapshot) {
                                          // The listener covers the whole BlockList node, so any
                                          // block change anywhere re-runs this check for the row.
                                          // Example: if BlockList/<author>/<me> exists, the row is
                                          // set to GONE.
                                          if (dataSnapshot.child(user_key).hasChild(mCurrentUser.getUid())
                                                  || dataSnapshot.child(mCurrentUser.getUid()).hasChild(user_key)) {
                                              viewHolder.mView.setVisibility(View.GONE);
                                          } else {
                                              viewHolder.mView.setVisibility(View.VISIBLE);
                                          }
                                      }
                                      @Override
                                      public void onCancelled(@NonNull DatabaseError databaseError) {
                                      }
                                  });

                                  // Only comments posted through the photo path have a "photo"
                                  // child.
                                  if (dataSnapshot.hasChild("photo"))
                                  {
                                      String image = dataSnapshot.child("photo").getValue().toString();
                                      viewHolder.mComImage.setVisibility(View.VISIBLE);
                                      // Picasso loads the stored download URL; the placeholder
                                      // shows during loading and on failure.
                                      Picasso.with(CommentsActivity.this)
                                              .load(image)
                                              .placeholder(R.drawable.placeholder)
                                              .error(R.drawable.placeholder)
                                              .into(viewHolder.mComImage);
                                      viewHolder.mTextViewReply.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              openReplyActivity(comm_key,user_key,post_key);
                                          }
                                      });
                                      // In the photo branch this handler, which shows a toast
                                      // first, also opens CommentMarkActivity with comm_id.
                                      // Whichever of this handler and the one set in
                                      // onBindViewHolder is set later is the one the view keeps.
                                      viewHolder.markView.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              Toast.makeText(CommentsActivity.this, "Working..", Toast.LENGTH_SHORT).show();
                                              Intent intent = new Intent(CommentsActivity.this,CommentMarkActivity.class);
                                              intent.putExtra("comm_id",comm_key);
                                              startActivity(intent);
                                          }
                                      });
                                  } else {
                                      viewHolder.mComImage.setVisibility(View.GONE);
                                  }
                                  //open reply section on onClick
                                  viewHolder.mTextViewReply.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          openReplyActivity(comm_key,user_key,post_key);
                                      }
                                  });
                                  viewHolder.mReplyView.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          openReplyActivity(comm_key,user_key,post_key);
                                      }
                                  });
                                  //comment name and thumnails
                                  viewHolder.listeners.add("user", mUserDatabase.child(user_key), new ValueEventListener() {
                                      @Override
                                      public void onDataChange(DataSnapshot dataSnapshot) {
                                          if (dataSnapshot.exists()) {
                                              String userName = (String) dataSnapshot.child("name").getValue();
                                              String thumbImage = (String) dataSnapshot.child("thumbnail").getValue();
                                              viewHolder.setUsername(userName);
                                              viewHolder.setThumbnail(getApplicationContext(), thumbImage);
                                              // The badge shows when the stored value's text is
                                              // "true", so a boolean true and the string "true"
                                              // both count. A missing field hides it.
                                              if (dataSnapshot.hasChild("verify")){
                                                  String verify = dataSnapshot.child("verify").getValue().toString();
                                                  if (verify.equals("true")) {
                                                      viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                                  } else {
                                                      viewHolder.mVerifyView.setVisibility(View.GONE);
                                                  }
                                              }else{
                                                  viewHolder.mVerifyView.setVisibility(View.GONE);
                                              }

                                              viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      // Tapping your own name does nothing; any other name
                                                      // opens that user's profile.
                                                      if (!mAuth.getCurrentUser().getUid().equals(user_key)) {
                                                          Intent gotoUserProfile = new Intent(CommentsActivity.this, UserProfileActivity.class);
                                                          gotoUserProfile.putExtra("user_id", user_key);
                                                          startActivity(gotoUserProfile);
                                                      }
                                                  }
                                              });
                                              viewHolder.mOverFlow.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      // position is the one captured at bind time. The
                                                      // menu listener keeps it, but deleting uses only
                                                      // comm_key.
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
                      }

                      @Override
                      public void onCancelled(@NonNull DatabaseError databaseError) {
                      }
                  });
                  // The comment text comes from the adapter's model, while the fields above come
                  // from the live listener.
                  viewHolder.setComment(model.getComment());
                  // setHeart registers under "heart" in the same holder Listeners, so removeAll on
                  // rebind or recycle also drops it.
                  viewHolder.setHeart(comm_key);
                  //mark onClick
                  viewHolder.markView.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Intent intent = new Intent(CommentsActivity.this,CommentMarkActivity.class);
                          intent.putExtra("comm_id",comm_key);
                          startActivity(intent);
                      }
                  });
                  //on heart comment click
                  viewHolder.heart.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          // One read of the marks, then one toggle; mProcessLove lets only the
                          // callback of this tap toggle.
                          mProcessLove = true;
                          // One read of the whole ComMark node, not only this comment's child.
                          mDatabaseComMark.addListenerForSingleValueEvent(new ValueEventListener() {
                              @Override
                              public void onDataChange(DataSnapshot dataSnapshot) {
                                  if (mProcessLove) {
                                      // The tap toggles the mark. If ComMark/<comm>/<uid> exists
                                      // it is removed; otherwise {uid: <uid>} is written there.
                                      // Example: with marks from A and B, C's tap raises the count
                                      // to 3, and a second tap lowers it to 2.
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
                              public void onCancelled(@NonNull DatabaseError databaseError) {
                              }
                          });
                      }
                  });
                  //on heart comment click count
                  viewHolder.listeners.add("markCount", mDatabaseComMark.child(comm_key), new ValueEventListener() {
                      @Override
                      public void onDataChange(DataSnapshot dataSnapshot) {
                          long count = dataSnapshot.getChildrenCount();
                          viewHolder.mHeartCount.setText(""+count);
                      }

                      @Override
                      public void onCancelled(@NonNull DatabaseError databaseError) {
                      }
                  });
                  // The number of replies stored under Street/Reply/<comm>.
                  viewHolder.listeners.add("replyCount", mDatabaseReply.child(comm_key), new ValueEventListener() {
                      @Override
                      public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                          long count = dataSnapshot.getChildrenCount();
                          viewHolder.mReplyCount.setText(""+count);
                      }

                      @Override
                      public void onCancelled(@NonNull DatabaseError databaseError) {

                      }
                  });
                  // Same node as markCount through a new reference. The label is singular only at
                  // exactly 1, so 0 and 2 both show "marks".
                  viewHolder.listeners.add("markLabel", database.getReference("Street").child("ComMark").child(comm_key), new ValueEventListener() {
                      @Override
                      public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                          long count = dataSnapshot.getChildrenCount();
                          if(count == 1){
                            viewHolder.markView.setText("mark");
                            }else {
                            viewHolder.markView.setText("marks");
                          }
                      }

                      @Override
                      public void onCancelled(@NonNull DatabaseError databaseError) {

                      }
                  });
              }

            // A row that leaves the list stops hearing the comment it showed.
            @Override
            public void onViewRecycled(@NonNull CommentViewHolder holder) {
                holder.listeners.removeAll();
            }

            @NonNull
            @Override
            public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType)
            {
                // The parent is passed so the row gets the right layout params, and attachToRoot
                // is false because RecyclerView attaches the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_row,parent,false);
                return new CommentViewHolder(view);
            }
        };
        // Setting the adapter replaces any earlier one on the list, as happens on swipe refresh.
        mRecycler.setAdapter(adapter);
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Passes the comment key, the comment's author uid and the post key as extras to
     * ReplyActivity.
     */
    private void openReplyActivity(String commkey,String userkey,String postkey)
    {
        Intent gotoReply = new Intent(this,ReplyActivity.class);
        gotoReply.putExtra("comm_id",commkey);
        gotoReply.putExtra("user_id",userkey);
        gotoReply.putExtra("post_id",postkey);
        startActivity(gotoReply);
    }
    //comment view holder
    public static class CommentViewHolder extends  RecyclerView.ViewHolder
    {
        View mView;
        ImageView mReplyView;
        ImageView mVerifyView;
        ImageView mComImage;
        ImageView mOverFlow;
        ImageView heart;
        FirebaseAuth mAuth;
        TextView mTextViewReply;
        TextView mCommentView;
        TextView userName;
        TextView mReplyCount;
        DatabaseReference mDatabaseComMark;
        DatabaseReference mCommentListeningDatabase;
        TextView mHeartCount;
        TextView markView;
        ImageButton mPlay;
        /**
         * Every subscription a row makes is named here, so one removeAll in onBindViewHolder or
         * onViewRecycled releases them all.
         */
        Listeners listeners = new Listeners();

        public CommentViewHolder(final View itemView)
        {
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
            // Same Street/ComMark path as the activity's field, rebuilt here because the static
            // holder cannot reach activity fields.
            mDatabaseComMark = FirebaseDatabase.getInstance().getReference().child("Street").child("ComMark");
            mCommentListeningDatabase = FirebaseDatabase.getInstance().getReference().child("Street").child("CommListen");
            mAuth = FirebaseAuth.getInstance();
        }
        public void setUsername(String name)
        {
            // Looks the name view up by id again rather than using the userName field; both refer
            // to the view with the same id.
            TextView userName = mView.findViewById(R.id.userName);
            userName.setText(name);
        }
        public void setComment(String comment)
        {
            TextView mComment = mView.findViewById(R.id.userComment);
            mComment.setText(comment);
        }
        public void setTime(String time)
        {
            TextView mTime = mView.findViewById(R.id.commentTime);
            mTime.setText(time);
        }
        public void setThumbnail(Context ctx, String image)
        {
            // The caller passes the application context; Picasso shows the user placeholder while
            // loading and on error.
            ImageView commentUserImage = mView.findViewById(R.id.profilePhoto);
            Picasso.with(ctx)
                    .load(image)
                    .placeholder(R.drawable.user)
                    .error(R.drawable.user)
                    .into(commentUserImage);
        }
        /**
         * comm_key is the comment key. The icon follows live changes to the current user's
         * mark on that comment.
         */
        public void setHeart(final String comm_key)
        {
            // The icon is filled when a child named after the current uid exists; this needs a
            // signed-in user, because getCurrentUser() is dereferenced.
            listeners.add("heart", mDatabaseComMark.child(comm_key), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.hasChild(mAuth.getCurrentUser().getUid()))
                    {
                        heart.setImageResource(R.drawable.ic_marked);
                    }else
                    {
                        heart.setImageResource(R.drawable.ic_mark);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }
    //post comment based on the comment and current user
    private void postComment()
    {
        // Uses the connectivity stored in onCreate. The progress dialog is shown before branching,
        // and the write callbacks dismiss it.
        if (!isConnected) {
            Toast.makeText(CommentsActivity.this ,"No internet connection", Toast.LENGTH_SHORT).show();
        } else {
            mProgress.setMessage("Posting comment....");
            mProgress.show();
            // A cropped photo still waiting in mImageUri selects the upload path, and that path
            // posts whatever text is in the box along with the photo.
            if (mImageUri == null)
            {
                postCommentText();
            } else {
                postCommentWithImage();
            }
        }
    }

    /**
     * Posts trimmed text only. Whitespace-only input counts as empty and gets the "Field is empty"
     * toast. A successful write is followed by a notification to the post owner when the commenter
     * is someone else.
     */
    private void postCommentText() {
        final String comment = inputComment.getText().toString().trim();
        if(!TextUtils.isEmpty(comment))
        {
            // push() makes a unique, time-ordered key on the device before anything is written, so
            // comKey is known for the notification.
            DatabaseReference newComment = mCommentDatabase.child(post_key).push();
            final String comKey = newComment.getKey();
            Map postComment = new HashMap();
            postComment.put("uid",mAuth.getCurrentUser().getUid());
            postComment.put("comment",comment);
            // The server replaces ServerValue.TIMESTAMP with its own time in milliseconds, which
            // the rows later parse with parseLong.
            postComment.put("time", ServerValue.TIMESTAMP);
            postComment.put("key",post_key);
            newComment.setValue(postComment).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (!mAuth.getCurrentUser().getUid().equals(user_uid)) {
                            // getKey() of child(post_key) is post_key itself, so the notification
                            // path is AllNotifications/<owner>/<post>. A later comment on the same
                            // post therefore overwrites the earlier entry.
                            String key = database.getReference("AllNotifications").child(user_uid).child(post_key).getKey();
                            // Display date formatted from the device clock in the default locale,
                            // unlike the comment's server time.
                            String timeStamp = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());
                            HashMap<String, Object> commentNotMap = new HashMap<>();
                            commentNotMap.put("from", mCurrentUser.getUid());
                            commentNotMap.put("type", "comment");
                            commentNotMap.put("post", post_key);
                            commentNotMap.put("com_key", comKey);
                            commentNotMap.put("date", timeStamp);
                            Map notificationMap = new HashMap();
                            // With a path as key, updateChildren replaces whatever is at that path
                            // with commentNotMap.
                            String sender_ref = "AllNotifications/" + user_uid + "/" + key;
                            notificationMap.put(sender_ref, commentNotMap);
                            // The "from" marker under CommentNotification is a separate write, not
                            // part of the updateChildren below.
                            mCommentNotification.child(user_uid).child(key).child("from").setValue(mCurrentUser.getUid());
                            database.getReference().updateChildren(notificationMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                }
                            });
                        }
                        // Clearing the box fires the TextWatcher again, which resets the send icon
                        // to the empty state, writes commenting=true and schedules another 5 s
                        // reset.
                        mProgress.dismiss();
                        // Finally, post successful
                        Toast.makeText(CommentsActivity.this, "Comment posted", Toast.LENGTH_SHORT).show();
                        //reset the post
                        inputComment.setText("");
                    } else {
                        mProgress.dismiss();
                        Toast.makeText(CommentsActivity.this ,"Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
        else
        {
            Toast.makeText(this,"Field is empty",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three chained async steps: the file upload, then the download URL, then the comment write
     * with a "photo" field. Each failure dismisses the dialog with the same toast. There is no
     * empty-text check on this path, so a photo comment may have empty text.
     */
    private void postCommentWithImage() {
        final String comment = inputComment.getText().toString().trim();
        // A random UUID makes the object name unique under Comment/image/.
        String comImage = "Comment/image/"+mCurrentUser+ UUID.randomUUID()+"jpg";
        final StorageReference filePath = mStorage.child(comImage);
        // Uploads the cropped file that the crop result stored in mImageUri.
        filePath.putFile(mImageUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                // The address is asked only after the upload succeeds; a failed upload or address
                // ends the posting with the same message as a failed write.
                if (!task.isSuccessful()) {
                    mProgress.dismiss();
                    Toast.makeText(CommentsActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    return;
                }
                filePath.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        if (!task.isSuccessful()) {
                            mProgress.dismiss();
                            Toast.makeText(CommentsActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The download URL is stored as "photo", which rows load with Picasso.
                        String downloadUrl = task.getResult().toString();
                        DatabaseReference newComment = mCommentDatabase.child(post_key).push();
                        final String comKey = newComment.getKey();
                        Map postComment = new HashMap();
                        postComment.put("uid", mAuth.getCurrentUser().getUid());
                        postComment.put("comment", comment);
                        postComment.put("photo", downloadUrl);
                        postComment.put("time", ServerValue.TIMESTAMP);
                        postComment.put("key", post_key);
                        newComment.setValue(postComment).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    if (!mAuth.getCurrentUser().getUid().equals(user_uid)) {
                                        String key = database.getReference("AllNotifications").child(user_uid).child(post_key).getKey();
                                        String timeStamp = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());
                                        HashMap<String, Object> commentNotMap = new HashMap<>();
                                        commentNotMap.put("from", mCurrentUser.getUid());
                                        commentNotMap.put("type", "comment");
                                        commentNotMap.put("post", post_key);
                                        commentNotMap.put("com_key", comKey);
                                        commentNotMap.put("date", timeStamp);
                                        Map notificationMap = new HashMap();
                                        String sender_ref="AllNotifications/"+user_uid+"/"+key;
                                        notificationMap.put(sender_ref,commentNotMap);
                                        mCommentNotification.child(user_uid).child(key).child("from").setValue(mCurrentUser.getUid());
                                        database.getReference().updateChildren(notificationMap, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                            }
                                        });
                                    }
                                    mProgress.dismiss();
                                    // Finally, post successful
                                    Toast.makeText(CommentsActivity.this, "Comment posted", Toast.LENGTH_SHORT).show();
                                    //reset the post
                                    inputComment.setText("");
                                    mPhotoHolder.setImageURI(null);
                                    // With mImageUri back to null, the next post takes the
                                    // text-only path.
                                    mImageUri = null;
                                } else {
                                    mProgress.dismiss();
                                    Toast.makeText(CommentsActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }
    //options menu
    private void showMenu(ImageView overFlow, int position,String com_key)
    {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(CommentsActivity.this, overFlow);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.user_post_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(position,com_key));
        popup.show();
    }
    /**
     * An inner, non-static class, so it can reach mCommentDatabase, post_key and mAuth of the
     * activity.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;
        private String com_key;
        public MyMenuItemClickListener(int position, String com_key)
        {
            this.position = position;
            this.com_key = com_key;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Only the delete item is handled and consumed with true; any other item returns
            // false.
            switch (item.getItemId()) {
                case R.id.action_delete_post:
                    // Reads the comment once to compare its author uid with the current user. Only
                    // the author removes it, and the adapter then drops the row; anyone else gets
                    // a toast.
                    mCommentDatabase.child(post_key).child(com_key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String postUser = dataSnapshot.child("uid").getValue().toString();
                            if (postUser.equals(mAuth.getCurrentUser().getUid())) {
                                mCommentDatabase.child(post_key).child(com_key).removeValue();
                            } else {
                                Toast.makeText(CommentsActivity.this, "Not your comment", Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
                    return true;
                default:
                    break;
            }
            return false;
        }
    }
    //Add photo
    private void openGallery()
    {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent,GALLERY_REQUEST);

    }
    /**
     * Back finishes the activity through super, then removes the current user's CommentAlert entry
     * for this post. Leaving any other way does not run this removal.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        database.getReference("CommentAlert").child(post_key).child(mCurrentUser.getUid()).removeValue();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GALLERY_REQUEST && resultCode == RESULT_OK)
        {
            Uri imageUri = data.getData();
            //start cropping the picked photo
            CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON)
                    .setRequestedSize(1020,1020)
                    .start(this);
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A cancelled crop leaves mImageUri and the preview as they were.
            if (resultCode == RESULT_OK)
            {
                mImageUri = result.getUri();
                mPhotoHolder.setVisibility(View.VISIBLE);
                mPhotoHolder.setImageURI(mImageUri);
                // Caps the input at 150 pixels wide, leaving room for the photo preview.
                inputComment.setMaxWidth(150);
            }
        }
    }
    /**
     * Slide and Fade window transitions need API 21. When called, this slides the window in and
     * fades it on return, each over 1000 ms.
     */
    @RequiresApi(api = 21)
    private void setupWindowAnimations() {
        Slide slide = new Slide();
        slide.setDuration(1000);
        getWindow().setEnterTransition(slide);
        Fade fade = new Fade();
        fade.setDuration(1000);
        getWindow().setReturnTransition(fade);
    }
    //save and restore the list state across pause and resume
    @Override
    public void onPause() {
        // Each pause replaces the shared Bundle with the layout manager's current scroll state.
        super.onPause();
        mBundleRecyclerViewState = new Bundle();
        Parcelable listState = mRecycler.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    public void onResume() {
        // Restores only if some pause has saved a state; on the very first resume the Bundle is
        // null and nothing happens.
        super.onResume();
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter, its rows' listeners and the listeners onCreate started stop with the screen.
        adapter.stopListening();
        mRecycler.setAdapter(null);
        mListeners.removeAll();
    }

}
