/*
 * Shows, in a dialog-style window, the users who marked one reply, read from the node markNode
 * returns for the reply_id extra. A FirebaseRecyclerAdapter built in loadReplyMark makes one row
 * per child of that node. Binding a row attaches two live listeners through the holder's
 * Listeners: one on that user's record for name, photo and badge, and one on BlockList that hides
 * blocked rows. onCreate must build the adapter before calling startListening, and onDestroy stops
 * the adapter and detaches it so the rows drop their listeners. The scroll position is kept across
 * pause and resume in a static Bundle.
 */
package org.lanrenia.helloapp.dialogs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Marks;

public class ReplyMarkActivity extends AppCompatActivity {

    private RecyclerView mRecycler;
    /**
     * reply_key is the id whose marks are listed; mCurrentUser is the signed-in uid, used to test
     * blocks in both directions.
     */
    private String reply_key, mCurrentUser;
    private DatabaseReference mReplyMarkDatabase, mUserDatabase, mBlockDatabase;
    private FirebaseDatabase database;

    private FirebaseRecyclerAdapter adapter;
    /**
     * Because this is static, the saved scroll state outlives the instance and is shared by every
     * instance of this screen; it stays null until the first onPause.
     */
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    private LinearLayoutManager mLayoutManager;
    private FirebaseAuth mAuth;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_mark);
        // A touch outside does not close the window, which spans the screen width but only its
        // content height, and the screen behind it is not dimmed.
        setFinishOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        getWindow().setDimAmount(0);

        reply_key = getIntent().getExtras().getString("reply_id");

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();
        mBlockDatabase = database.getReference().child("BlockList");
        // markNode reads database and reply_key, so it must run after both are set.
        mReplyMarkDatabase = markNode();
        mUserDatabase = database.getReference().child("Users");

        mRecycler = (RecyclerView)findViewById(R.id.replyMarkList);
        mLayoutManager = new LinearLayoutManager(this);
        // Reverse layout with stack-from-end puts the last child of the query at the top, so marks
        // keyed A, B, C show as C, B, A.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(mLayoutManager);

        mRefreshLayout = findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {

                // Nothing is reloaded here; the spinner is cleared after 2000 ms because the
                // adapter already follows the database live.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        // loadReplyMark creates the adapter, so it has to run before startListening, or the
        // adapter field would still be null.
        loadReplyMark();
        adapter.startListening();
    }

    /**
     * The node that lists who marked: Street/ReplyMarks/<reply_id>. MarkActivity and
     * CommentMarkActivity list a post's and a comment's.
     */
    protected DatabaseReference markNode() {
        return database.getReference().child("Street").child("ReplyMarks").child(reply_key);
    }

    private void loadReplyMark(){

        // The query is the mark node itself, so each child under it becomes one row, parsed into
        // Marks.
        FirebaseRecyclerOptions<Marks> options = new FirebaseRecyclerOptions.Builder<Marks>().setQuery(mReplyMarkDatabase, Marks.class).build();

        adapter = new FirebaseRecyclerAdapter<Marks, ReplyMarkViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final ReplyMarkViewHolder holder, int position, @NonNull Marks model) {
                // The child key is the marking user's uid; it drives the user lookup, the block
                // test and the profile link.
                final String user_key = getRef(position).getKey();
                // Holders are reused, so listeners left by an earlier bind of this holder are
                // cleared before new ones are added.
                holder.listeners.removeAll();
                // The uid fills the name view until the user record arrives and setName overwrites
                // it.
                holder.setUid(model.getUid());

                // The listener keeps firing while the row shows this user, so name, photo and
                // badge follow later edits to the user record.
                holder.listeners.add("user", mUserDatabase.child(user_key), new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {
                            String name = dataSnapshot.child("name").getValue().toString();
                            String  thumbnail = dataSnapshot.child("thumbnail").getValue().toString();
                            holder.setName(name);
                            holder.setThumbnail(thumbnail, ReplyMarkActivity.this);

                            if (dataSnapshot.hasChild("verify")) {
                                String status = dataSnapshot.child("verify").getValue().toString();

                                // Only the exact string "true" shows the badge, and every other
                                // case sets GONE, so a reused row never keeps the badge of the
                                // user it showed before.
                                if (status.equals("true")) {
                                    holder.mVerifyView.setVisibility(View.VISIBLE);
                                } else {
                                    holder.mVerifyView.setVisibility(View.GONE);
                                }
                            } else {
                                holder.mVerifyView.setVisibility(View.GONE);
                            }

                        }
                    }
                    @Override public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // This listens to all of BlockList, so any change to any user's block entries
                // re-runs this check for every bound row.
                holder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot dataSnapshot) {
                        // Hide the row when either user has blocked the other
                        if (dataSnapshot.child(user_key).hasChild(mCurrentUser)
                                || dataSnapshot.child(mCurrentUser).hasChild(user_key))
                            holder.mView.setVisibility(View.GONE);
                        else
                            holder.mView.setVisibility(View.VISIBLE);
                    }
                    @Override public void onCancelled(DatabaseError databaseError) {
                    }
                });

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {

                        // Tapping your own row does nothing; any other row opens that user's
                        // profile, passing the uid as user_id.
                        if(!mAuth.getCurrentUser().getUid().equals(user_key)) {

                            Intent profileIntent = new Intent(ReplyMarkActivity.this, UserProfileActivity.class);
                            profileIntent.putExtra("user_id", user_key);
                            startActivity(profileIntent);

                        }

                    }
                });

            }

            // A row that leaves the list stops hearing the user it showed.
            @Override
            public void onViewRecycled(@NonNull ReplyMarkViewHolder holder) {
                holder.listeners.removeAll();
            }

            @NonNull
            @Override
            public ReplyMarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mark_row, parent, false);
                return new ReplyMarkViewHolder(view);
            }
        };

        mRecycler.setAdapter(adapter);
    }

    @Override public void onPause() {
        super.onPause();
        mBundleRecyclerViewState = new Bundle();
        // The layout manager's state holds the scroll position, and restoring it in onResume
        // returns the list to where it was.
        Parcelable listState = mRecycler.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override public void onResume() {
        super.onResume();
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecycler.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Setting a null adapter recycles the bound rows, and onViewRecycled then clears each
        // row's listeners.
        adapter.stopListening();
        mRecycler.setAdapter(null);
    }

    /**
     * A single mark row, holding the profile photo, the name, the verify badge and the live
     * listeners bound to it.
     */
    public static class ReplyMarkViewHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView mProfile, mVerifyView;
        TextView mTextView;
        Listeners listeners = new Listeners();

        public ReplyMarkViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            mProfile = mView.findViewById(R.id.profilePhoto);
            mTextView = mView.findViewById(R.id.userName);
            mVerifyView = mView.findViewById(R.id.verifyView);
        }

        public void setUid(String userID){

            // This writes to the same userName view that setName and mTextView use.
            TextView userNameView = (TextView)mView.findViewById(R.id.userName);
            userNameView.setText(userID);
        }

        public void setName(String name){

            TextView userNameView = (TextView)mView.findViewById(R.id.userName);
            userNameView.setText(name);

        }

        public void setThumbnail(String thumbnail, ReplyMarkActivity markActivity){

            ImageView thumbnailView = mView.findViewById(R.id.profilePhoto);
            // Picasso shows the default user drawable while the image loads and also when the
            // thumbnail fails to load.
            Picasso.with(markActivity).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(thumbnailView);

        }

    }

}
