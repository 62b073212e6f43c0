/*
 * Binds a list of Chats records to chat-list rows. Each row is filled from its record and from
 * live Firebase Realtime Database listeners, and a tap on the row writes read markers.
 * onCreateViewHolder puts the signed-in uid and the database references into adapter fields that
 * every bind then uses, so it must run before onBindViewHolder. Each bind first drops the holder's
 * earlier listeners, then attaches new ones for the message text, the block list and the sender's
 * profile. A tap sets the seen flags, flags the chat room as open and starts ChatActivity for the
 * sender.
 */
package org.lanrenia.helloapp.model_adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.lanrenia.helloapp.models.Chats;

public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatsViewHolder>{

    private Context context;
    private int selectedPosition;
    private ArrayList<Chats> _chats;

    /**
     * Set in onCreateViewHolder and shared by every row. They stay null until the first holder has
     * been created.
     */
    private FirebaseDatabase database;
    private DatabaseReference mUserDatabase,mBlockDatabase,mUserTemChat,mUserMessage,mChatDatabase;
    private Query mQuery;
    private FirebaseAuth mAuth;
    /**
     * Uid of the signed-in user, used as the "me" segment in the messages, Chat and OnChatRoom
     * paths.
     */
    private String mCurrentUserId;

    /**
     * Keeps the given list itself, not a copy. getItemCount and onBindViewHolder read it directly
     * by position.
     */
    public ChatsAdapter(Context context, ArrayList<Chats> chats){
        this.context = context;
        _chats = chats;
    }
    @NonNull
    @Override
    public ChatsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(context).inflate(R.layout.chats_row,viewGroup,false);

        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser() returns null when nobody is signed in, and getUid() then throws. A
        // signed-in user is therefore a precondition for creating any row.
        mCurrentUserId = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();
        // These paths sit under the signed-in user: messages/{me} holds this user's copy of each
        // message, and Chat/{me} holds this user's chat entries.
        mUserMessage = database.getReference("messages").child(mCurrentUserId);
        mChatDatabase = database.getReference("Chat").child(mCurrentUserId);
        mUserDatabase = database.getReference("Users");
        mBlockDatabase = database.getReference("BlockList");
        mUserTemChat = database.getReference("tempMessage");

        mQuery = mChatDatabase.orderByChild("timestamp");
        return new ChatsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChatsViewHolder viewHolder, int i) {
        // Drops the listeners that an earlier bind attached to this holder, so callbacks for a
        // previous chat stop writing into these views.
        viewHolder.listeners.removeAll();

        final Chats chat = _chats.get(i);

        // type and from are compared with equals below, so a record with a null type or a null
        // sender throws while binding.
        String messageType = chat.getType();
        final String message_key = chat.getKey();
        String mUserID = chat.getFrom();
        boolean mSeen = chat.getSeen();

        // Photo and audio rows show only their own layout. Any other type except video shows the
        // text view and leaves the photo and audio layouts as they were.
        if (messageType.equals("photo")){
            viewHolder.mPhotoView.setVisibility(View.VISIBLE);
            viewHolder.mAudioView.setVisibility(View.GONE);
            viewHolder.mMessageView.setVisibility(View.GONE);
        }
        else if (messageType.equals("video")){
            // video rows keep their current visibility
        }
        else if (messageType.equals("audio")){
            viewHolder.mAudioView.setVisibility(View.VISIBLE);
            viewHolder.mMessageView.setVisibility(View.GONE);
            viewHolder.mPhotoView.setVisibility(View.GONE);
        }
        else{
            viewHolder.mMessageView.setVisibility(View.VISIBLE);
        }


        // The seen marker shows only on chats whose last message the signed-in user sent. For
        // example, with me = "u1", from "u1" shows it and from "u2" hides it.
        if (mUserID.equals(mAuth.getCurrentUser().getUid())){
            viewHolder.mChatSeen.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.mChatSeen.setVisibility(View.GONE);
        }


        // Read chats render in gray normal text, unread ones in black bold.
        if(mSeen == true) {
            viewHolder.mMessageView.setTextColor(Color.GRAY);
            viewHolder.mMessageView.setTypeface(null, Typeface.NORMAL);

        }
        else{
            viewHolder.mMessageView.setTextColor(Color.BLACK);
            viewHolder.mMessageView.setTypeface(null, Typeface.BOLD);

        }

        // These point at the sender's side: messages/{from}/{me}/{key} is the sender's copy of
        // this message and Chat/{from}/{me} is the sender's chat entry. The click handler marks
        // both as seen.
        final DatabaseReference mMessageDatabase = database.getReference("messages").child(mUserID).child(mCurrentUserId).child(message_key);
        final DatabaseReference mChatUserDatabase = database.getReference("Chat").child(mUserID).child(mCurrentUserId);


        // A live listener on messages/{me}/{from}/{key} replaces the row text with the "message"
        // field on every change. The text is cleared when the node or the field is absent. This
        // and the row's other live listeners are held until the row is bound again.
        viewHolder.listeners.add("message", mUserMessage.child(mUserID).child(message_key), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.hasChild("message")) {
                    final String message = dataSnapshot.child("message").getValue().toString();

                    viewHolder.mMessageView.setText(message);
                }
                else{
                    viewHolder.mMessageView.setText("");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        // Listening on the whole BlockList node means any change anywhere under it reruns this
        // check for every bound row. Either BlockList/{from}/{me} or BlockList/{me}/{from} hides
        // the row.
        viewHolder.listeners.add("block", mBlockDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // hide the row if either user has blocked the other
                if (dataSnapshot.child(mUserID).hasChild(mCurrentUserId)
                        || dataSnapshot.child(mCurrentUserId).hasChild(mUserID)) {
                    viewHolder.mView.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.mView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Set again on each bind; the new listener replaces the one from an earlier bind of this
        // view.
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this user's own Chat/{me}/{from} entry as seen only when the last message
                // came from the other user. The completion callback does nothing.
                if (!mAuth.getCurrentUser().getUid().equals(mUserID)) {
                    mChatDatabase.child(mUserID).child("seen").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
                }

                // "seen" is written only when the node already exists, read once per click. This
                // keeps a click from creating a node that holds nothing but "seen".
                mMessageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            mMessageDatabase.child("seen").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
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

                mChatUserDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()){
                            mChatUserDatabase.child("seen").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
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

                // Flags the chat with this sender as open under OnChatRoom/{me}/{from}, then
                // starts ChatActivity with the sender's uid as user_id. None of the writes above
                // are awaited before the activity starts.
                database.getReference("OnChatRoom").child(mCurrentUserId).child(mUserID).child("onChat").setValue(true);
                Intent intent = new Intent(context,ChatActivity.class);
                intent.putExtra("user_id", mUserID);
                context.startActivity(intent);

            }
        });


        // Name and thumbnail are read only when the user node exists; a missing one is left empty.
        // The badge shows only when "verify" stringifies to "true", so a boolean true and the
        // string "true" both count.
        viewHolder.listeners.add("user", mUserDatabase.child(mUserID), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()){
                    // A value that is not a string makes this cast throw ClassCastException.
                    String mUserName = (String) dataSnapshot.child("name").getValue();
                    String mThumbnail = (String) dataSnapshot.child("thumbnail").getValue();

                    viewHolder.setName(mUserName);
                    viewHolder.setThumbnail(mThumbnail, context);

                    if (dataSnapshot.hasChild("verify")) {
                        String mVerify = dataSnapshot.child("verify").getValue().toString();

                        if (mVerify.equals("true")) {
                            viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                        }
                        else{
                            viewHolder.mVerifyView.setVisibility(View.GONE);
                        }
                    }
                    else{
                        viewHolder.mVerifyView.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        viewHolder.setDate(chat.getTime());
        viewHolder.setTime(chat.getTime());


    }

    @Override
    public int getItemCount() {
        return _chats.size();
    }


    /**
     * The id is the position itself, so an item's id changes when it moves in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Every position is its own view type, so RecyclerView reuses a holder only for the same
     * position. Each new position inflates a new row and reruns onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    /**
     * Holds the row's views, looked up once at construction, together with the listeners its
     * latest bind attached.
     */
    public class ChatsViewHolder extends RecyclerView.ViewHolder {

        TextView mMessageView,mDateView,mTimeView;
        Button mButtonCount;
        ImageView mVerifyView, mChatSeen;
        View mView;
        /**
         * One Listeners per holder, so clearing it touches only this row's subscriptions.
         */
        Listeners listeners = new Listeners();
        LinearLayout mAudioView, mPhotoView;

        public ChatsViewHolder(@NonNull View itemView) {
            super(itemView);

            mView = itemView;

            mAudioView = mView.findViewById(R.id.audioLayout);
            mPhotoView = mView.findViewById(R.id.photoLayout);
            mMessageView = mView.findViewById(R.id.chats_msg);
            mVerifyView = mView.findViewById(R.id.verifyView);
            mDateView = mView.findViewById(R.id.dateView);
            mChatSeen = mView.findViewById(R.id.chatSeen);
            mTimeView = mView.findViewById(R.id.timeView);
            mButtonCount = mView.findViewById(R.id.msgCount);
        }


        /**
         * setDate, setTime and setName find their view by id again on each call instead of using
         * the cached fields.
         */
        public void setDate(String date){
            TextView post_date = mView.findViewById(R.id.dateView);
            post_date.setText(date);
        }

        public void setTime(String t){
            TextView post_time = mView.findViewById(R.id.timeView);
            post_time.setText(t);
        }

        public void setName(String name){
            TextView post_name = mView.findViewById(R.id.chats_name);
            post_name.setText(name);
        }

        /**
         * true shows the seen icon and false the server icon. Only the image changes; the
         * visibility stays as it was.
         */
        public void setSeen(boolean s){
            ImageView post_seen = mView.findViewById(R.id.chatSeen);
            if (s == true){
                post_seen.setImageResource(R.drawable.ic_chat_seen);
            }
            else{
                post_seen.setImageResource(R.drawable.ic_chat_server);
            }

        }

        public void setMessage(String message){
            TextView post_msg = mView.findViewById(R.id.chats_msg);
            post_msg.setText(message);

        }

        /**
         * Picasso shows the user drawable while loading and again if the load fails.
         */
        public void setThumbnail(String thumbs, Context context){
            ImageView post_thumbs = mView.findViewById(R.id.chats_profile);
            Picasso.with(context).load(thumbs)
                    .placeholder(R.drawable.user)
                    .error(R.drawable.user)
                    .into(post_thumbs);
        }

    }



}
