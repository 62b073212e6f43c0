/*
 * Shows the signed-in user's conversation list as a live RecyclerView fed by a FirebaseUI adapter
 * over Chat/{uid}, ordered by timestamp. onCreateView builds the database references and layout,
 * calls loadUserChat to create the adapter, then starts it listening; onDestroyView stops it. Each
 * bound row attaches value listeners for its chat summary, the last message text, the block list
 * and the partner's profile. These live in the holder's Listeners, so rebinding or recycling a row
 * drops the old ones first. Tapping a row writes seen flags and an OnChatRoom marker, then opens
 * ChatActivity for that partner, while onPause and onResume keep the list's scroll state in a
 * static Bundle.
 */
package org.lanrenia.helloapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.ChatActivity;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.model_adapters.ChatsAdapter;
import org.lanrenia.helloapp.models.Chats;

public class ChatsFragment extends Fragment {


    /**
     * Key under which the layout manager's saved state is stored in mBundleRecyclerViewState.
     */
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so the saved scroll state outlives this fragment instance and is picked up by the
     * next instance's onResume; it stays null until the first onPause.
     */
    private static Bundle mBundleRecyclerViewState;

    private LinearLayoutManager mLinearLayout;
    private RecyclerView mRecyclerChat;
    private SwipeRefreshLayout mRefreshLayout;


    private FirebaseAuth mAuth;
    private String mCurrentUserId;

    private FirebaseDatabase database;

    /**
     * Points at Chat/{current uid}, which holds one summary node per chat partner, keyed by that
     * partner's uid.
     */
    private DatabaseReference mChatDatabase;
    private DatabaseReference mBlockDatabase;
    /**
     * Points at messages/{current uid}; rows read the last message text from
     * messages/{me}/{partner}/{key}.
     */
    private DatabaseReference mUserMessage;
    private DatabaseReference mUserTemChat;

    private Query mQuery;
    
    private FirebaseRecyclerAdapter adapter;
    private ChatsAdapter chatsAdapter;
    /**
     * Backing list handed to chatsAdapter; the RecyclerView is given the FirebaseUI adapter
     * instead, so rows come from the query rather than from this list.
     */
    private final ArrayList<Chats> _chats = new ArrayList<Chats>();



    public ChatsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chats, container, false);


        mRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The spinner shows while the adapter is being set up; loadUserChat turns it off once the
        // adapter is attached, not when the first data arrives.
        mRefreshLayout.setRefreshing(true);

        //Firebase

        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user; this uid is the key for every per-user path built below.
        mCurrentUserId = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();

        mUserMessage = database.getReference("messages").child(mCurrentUserId);
        mChatDatabase = database.getReference("Chat").child(mCurrentUserId);
        mBlockDatabase = database.getReference("BlockList");
        mUserTemChat = database.getReference("tempMessage");

        // Firebase orders children by ascending timestamp, so the newest chat is the last adapter
        // position.
        mQuery = mChatDatabase.orderByChild("timestamp");

        //Chats

        mRecyclerChat = (RecyclerView)rootView.findViewById(R.id.chatList);

        mLinearLayout = new LinearLayoutManager(getContext());
        // Reverse layout plus stack-from-end puts the last adapter position at the top: with
        // timestamps 100, 200 and 300 at positions 0, 1 and 2, the chat stamped 300 is drawn
        // first.
        mLinearLayout.setReverseLayout(true);
        mLinearLayout.setStackFromEnd(true);
        mRecyclerChat.setHasFixedSize(true);

        chatsAdapter = new ChatsAdapter(getContext(), _chats);

        mRecyclerChat.setLayoutManager(mLinearLayout);


        //Load Chats
        loadUserChat();

       // adapter is only created inside loadUserChat, so this call must stay after it; the
       // matching stopListening is in onDestroyView.
       adapter.startListening();


        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(getContext(), "Refresh", Toast.LENGTH_SHORT).show();
                // Pulling to refresh only shows a toast and hides the spinner after 2000 ms; the
                // adapter is already live, so no reload is triggered here.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        return rootView;
    }


    private void loadUserChat() {

        FirebaseRecyclerOptions<Chats> options =
                new FirebaseRecyclerOptions.Builder<Chats>()
                        .setQuery(mQuery, Chats.class)
                        .build();

        // Each row is bound from a Chats model produced by mQuery and is then kept current by its
        // own value listeners, which outlive the bind call.
        adapter = new FirebaseRecyclerAdapter<Chats, ChatViewHolder>(options) {

            @Override
            protected void onBindViewHolder(@NonNull final ChatViewHolder viewHolder, int position, @NonNull final Chats chats) {

                // Each child of Chat/{me} is keyed by the partner's uid, so the snapshot key
                // serves as user_id for every path in this row.
                final String user_id = getRef(position).getKey();
                // A holder can be bound again without first being recycled; dropping its earlier
                // listeners keeps callbacks for a previous partner from writing into this row.
                viewHolder.listeners.removeAll();

                // Shows the time from the adapter's model at once; the chat listener below
                // overwrites it with the live value when it fires.
                viewHolder.setTime(chats.getTime());

                // Listens to Chat/{me}/{partner}, the same node the adapter row came from, to
                // restyle the row whenever the summary changes.
                viewHolder.listeners.add("chat", mChatDatabase.child(user_id), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Every field read below assumes the node has time, date, type, from, key
                        // and seen children, with seen stored as a boolean for the cast.
                        if (dataSnapshot.exists()) {
                            final String time = dataSnapshot.child("time").getValue().toString();
                            final String date = dataSnapshot.child("date").getValue().toString();
                            final String type = dataSnapshot.child("type").getValue().toString();
                            final String from_user = dataSnapshot.child("from").getValue().toString();

                            boolean seen = (boolean) dataSnapshot.child("seen").getValue();
                            viewHolder.setSeen(seen);


                            // The seen tick only makes sense for messages the current user sent,
                            // so it is shown when from equals the current uid and hidden
                            // otherwise.
                            if (from_user.equals(mAuth.getCurrentUser().getUid())) {
                                viewHolder.mChatSeen.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.mChatSeen.setVisibility(View.GONE);
                            }

                            // Unread rows are drawn black and bold, read rows gray and normal.
                            if (seen == true) {
                                viewHolder.mMessageView.setTextColor(Color.GRAY);
                                viewHolder.mMessageView.setTypeface(null, Typeface.NORMAL);
                            } else {
                                viewHolder.mMessageView.setTextColor(Color.BLACK);
                                viewHolder.mMessageView.setTypeface(null, Typeface.BOLD);
                            }


                            // key names the last message; it builds the partner-side message path
                            // and the partner's Chat node used by the click handler.
                            final String key = dataSnapshot.child("key").getValue().toString();
                            final DatabaseReference mMessageDatabase = database.getReference("messages").child(user_id).child(mCurrentUserId).child(key);
                            final DatabaseReference mChatUserDatabase = database.getReference("Chat").child(user_id).child(mCurrentUserId);


                            // Reads the current user's copy of the message at
                            // messages/{me}/{partner}/{key}; when it is missing or has no message
                            // child, the preview is cleared so a reused row shows no stale text.
                            viewHolder.listeners.add("message", mUserMessage.child(user_id).child(key), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists() && dataSnapshot.hasChild("message")) {


                                        String message = dataSnapshot.child("message").getValue().toString();

                                        viewHolder.setMessage(message);
                                    } else {

                                        viewHolder.setMessage("");

                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });


                            // Each row listens to the whole BlockList node and checks both
                            // directions: if BlockList/{partner} contains {me}, or BlockList/{me}
                            // contains {partner}, the row is hidden.
                            viewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Hide the row if either user has blocked the other
                                    if (dataSnapshot.child(user_id).hasChild(mCurrentUserId)
                                            || dataSnapshot.child(mCurrentUserId).hasChild(user_id)) {
                                        viewHolder.mView.setVisibility(View.GONE);
                                    } else {
                                        viewHolder.mView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });


                            // The click handler is replaced on every summary change, so it always
                            // captures the latest from_user and key.
                            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Marks the current user's own summary as seen only when the
                                    // last message came from the partner; opening a chat whose
                                    // last message is one's own writes nothing here.
                                    if (!mAuth.getCurrentUser().getUid().equals(from_user)) {
                                        Boolean onChat = true;
                                        mChatDatabase.child(user_id).child("seen").setValue(onChat).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });
                                    }

                                    // Sets seen on the partner-side copy of the message only if it
                                    // still exists, so the write does not create a node that has
                                    // just this one field.
                                    mMessageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                Boolean onChat = true;
                                                mMessageDatabase.child("seen").setValue(onChat).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {

                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                                    // Same exists-check for the partner's Chat/{partner}/{me}
                                    // summary, so their view of this chat shows it as read.
                                    mChatUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                Boolean onChat = true;
                                                mChatUserDatabase.child("seen").setValue(onChat).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {

                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });


                                    // Mark the current user as being in this chat room
                                    DatabaseReference mOnChatUser = database.getReference("OnChatRoom").child(mCurrentUserId).child(user_id).child("onChat");
                                    Boolean onChat = true;
                                    mOnChatUser.setValue(onChat);


                                    // The seen and OnChatRoom writes above are asynchronous and
                                    // are not awaited, so ChatActivity may start before they
                                    // complete; it receives the partner uid as user_id.
                                    Intent intent = new Intent(getContext(), ChatActivity.class);
                                    intent.putExtra("user_id", user_id);
                                    startActivity(intent);

                                }
                            });


                            // type chooses the single visible body: audio and photo each show
                            // their own layout, and any other value, including plain text, shows
                            // the message view.
                            if (type.equals("audio")) {
                                viewHolder.mAudioView.setVisibility(View.VISIBLE);
                                viewHolder.mMessageView.setVisibility(View.GONE);
                                viewHolder.mPhotoView.setVisibility(View.GONE);

                            } else if (type.equals("photo")) {
                                viewHolder.mPhotoView.setVisibility(View.VISIBLE);
                                viewHolder.mAudioView.setVisibility(View.GONE);
                                viewHolder.mMessageView.setVisibility(View.GONE);

                            } else {
                                viewHolder.mMessageView.setVisibility(View.VISIBLE);
                                viewHolder.mAudioView.setVisibility(View.GONE);
                                viewHolder.mPhotoView.setVisibility(View.GONE);
                            }


                            // Overwrites the model time set at bind with the live value from this
                            // snapshot.
                            viewHolder.setDate(date);
                            viewHolder.setTime(time);
                        }


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


                // A second, independent listener on Users/{partner} fills the name, avatar, online
                // dot and verify badge.
                DatabaseReference mUserDatabase = database.getReference("Users").child(user_id);
                viewHolder.listeners.add("user", mUserDatabase, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            String name = dataSnapshot.child("name").getValue().toString();
                            String thumbnail = dataSnapshot.child("thumbnail").getValue().toString();

                            viewHolder.setName(name);
                            viewHolder.setThumbnail(thumbnail, getContext());

                            // When the profile has no online child, the dot keeps whatever
                            // visibility the row already had.
                            if (dataSnapshot.hasChild("online")) {
                                String onlineOrNot = dataSnapshot.child("online").getValue().toString();
                                if (onlineOrNot.equals("true")) {
                                    viewHolder.onlineView.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.onlineView.setVisibility(View.GONE);
                                }
                            }

                            // The verify badge is shown only for the string value true and is
                            // hidden when the child is absent, so a reused row never keeps it.
                            if (dataSnapshot.hasChild("verify")) {
                                String verifyOrNot = dataSnapshot.child("verify").getValue().toString();
                                if (verifyOrNot.equals("true")) {
                                    viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.mVerifyView.setVisibility(View.GONE);
                                }
                            } else {
                                viewHolder.mVerifyView.setVisibility(View.GONE);
                            }

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });




            }

            // Drops this row's listeners when its view leaves the screen, so a recycled holder
            // stops receiving updates for a partner it no longer shows.
            @Override
            public void onViewRecycled(@NonNull ChatViewHolder viewHolder) {
                viewHolder.listeners.removeAll();
            }

            @NonNull
            @Override
            public ChatViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chats_row, parent, false);
                return new ChatViewHolder(view);
            }
        };

        // Attaches the adapter; the caller must still call startListening before any rows appear.
        mRecyclerChat.setAdapter(adapter);

        mRefreshLayout.setRefreshing(false);
    }


    /**
     * Holds one chats_row view and the Listeners registered for whichever partner it currently
     * shows; static, so it keeps no reference to the fragment.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        View mView;
        LinearLayout mAudioView;
        ImageView mChatSeen,mVerifyView,onlineView;
        TextView mMessageView, mDateView, mTimeView;
        Button mButtonCount;
        LinearLayout mPhotoView;
        /**
         * Created once per holder and cleared on each bind and each recycle, so at any time it
         * holds only the listeners for the current partner.
         */
        Listeners listeners = new Listeners();


        public ChatViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            mAudioView = (LinearLayout) mView.findViewById(R.id.audioLayout);
            mPhotoView = (LinearLayout) mView.findViewById(R.id.photoLayout);
            mMessageView = (TextView) mView.findViewById(R.id.chats_msg);
            mVerifyView = (ImageView) mView.findViewById(R.id.verifyView);
            onlineView = (ImageView) mView.findViewById(R.id.onlineView);
            mDateView = (TextView) mView.findViewById(R.id.dateView);
            mChatSeen = (ImageView) mView.findViewById(R.id.chatSeen);
            mTimeView = (TextView) mView.findViewById(R.id.timeView);
            mButtonCount = (Button) mView.findViewById(R.id.msgCount);

        }


        /**
         * The setters look their views up by id on each call instead of using the fields cached in
         * the constructor.
         */
        public void setDate(String date) {
            TextView mDate = (TextView) mView.findViewById(R.id.dateView);
            mDate.setText(date);

        }

        public void setTime(String time) {
            TextView mTime = (TextView) mView.findViewById(R.id.timeView);
            mTime.setText(time);
        }


        public void setName(String name) {
            TextView mName = (TextView) mView.findViewById(R.id.chats_name);
            mName.setText(name);
        }

        /**
         * The icon marks whether the partner has read the message: seen shows ic_chat_seen,
         * otherwise ic_chat_server.
         */
        public void setSeen(boolean seen) {
            ImageView mSeen = (ImageView) mView.findViewById(R.id.chatSeen);
            if (seen == true) {
                mSeen.setImageResource(R.drawable.ic_chat_seen);
            } else {
                mSeen.setImageResource(R.drawable.ic_chat_server);
            }
        }

        public void setMessage(String message) {
            TextView mMessage = (TextView) mView.findViewById(R.id.chats_msg);
            mMessage.setText(message);
        }


        /**
         * Picasso loads the avatar asynchronously and shows the user drawable both while it loads
         * and when loading fails.
         */
        public void setThumbnail(String url, final Context context) {
            final ImageView image = (ImageView) mView.findViewById(R.id.chats_profile);

            Picasso.with(context).load(url).placeholder(R.drawable.user).error(R.drawable.user).into(image);

        }


    }


    /**
     * Stopping the adapter here balances the startListening call in onCreateView, since each
     * onCreateView builds a new adapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.stopListening();
        // Recycles the rows, so each drops its listeners.
        mRecyclerChat.setAdapter(null);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Save RecyclerView state
        mBundleRecyclerViewState = new Bundle();
        // A new Bundle replaces the previous one on every pause, so only the latest scroll
        // position is kept.
        Parcelable mListState = mRecyclerChat.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, mListState);
    }


    @Override
    public void onResume() {
        super.onResume();


        // Restore RecyclerView state
        if (mBundleRecyclerViewState != null) {
            // Restores the position saved at the last pause, which may come from an earlier
            // instance because the bundle is static.
            Parcelable mListState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecyclerChat.getLayoutManager().onRestoreInstanceState(mListState);
        }

    }


}
