/*
 * Binds Notifications records to notification rows. A record's type picks the row's label, its
 * icon and the activity a tap opens. A live listener on the sender's Users entry fills in the
 * name, the photo and the verify badge. onCreateViewHolder puts the signed-in uid and the database
 * references into adapter fields that every bind uses, so it must run first. Listeners attached to
 * a holder are dropped both when it is bound again and when RecyclerView recycles it.
 */
package org.lanrenia.helloapp.model_adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.lanrenia.helloapp.activities.NotificationCommentActivity;
import org.lanrenia.helloapp.activities.NotificationReplyActivity;
import org.lanrenia.helloapp.activities.PostDetailActivity;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Notifications;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>{

    private Context context;
    private int selectedPosition;
    private ArrayList<Notifications> _notifications;

    /**
     * Set in onCreateViewHolder and shared by every row; they are null before the first holder
     * exists.
     */
    private FirebaseDatabase database;
    private DatabaseReference mNotifications, mDatabaseUsers,mBlockDatabase;
    private Query mQuery;
    private FirebaseAuth mAuth;
    private String mCurrentUser;


    /**
     * Keeps the given list itself, not a copy, and reads it by position.
     */
    public NotificationAdapter(Context context, ArrayList<Notifications> notifications){
        this.context = context;
        _notifications = notifications;
    }
    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(context).inflate(R.layout.notification_row,viewGroup,false);

        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user; with none, getCurrentUser() is null and getUid() throws.
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();
        mNotifications = database.getReference("AllNotifications").child(mCurrentUser);
        mDatabaseUsers = database.getReference("Users");

        mBlockDatabase = database.getReference("BlockList");

        return new NotificationViewHolder(v);
    }

    // A row that leaves the list stops hearing the notification it showed.
    @Override
    public void onViewRecycled(@NonNull NotificationViewHolder holder) {
        holder.listeners.removeAll();
    }

    @Override
    public void onBindViewHolder(@NonNull final NotificationViewHolder viewHolder, int i) {
        // Clears what an earlier bind attached, so the old sender's profile updates no longer
        // reach this holder.
        viewHolder.listeners.removeAll();

        final Notifications notif = _notifications.get(i);

        final String notification_date = notif.getDate();
        // type is compared with equals, so a record with a null type throws while binding.
        final String type = notif.getType();
        final String sender_id = notif.getFrom();

        // Four types are handled. Any other type sets no label, no icon and no click handler, so
        // those views keep whatever they already show.
        if (type.equals("request")){
            viewHolder.reqType.setText("Added you as Paddy");

            viewHolder.mNotificationIcon.setImageResource(R.drawable.ic_notif_add);

            // A friend request opens the sender's profile, passing the sender's uid as user_id.
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context,UserProfileActivity.class);
                    intent.putExtra("user_id",sender_id);
                    context.startActivity(intent);

                }
            });
        }
        else if (type.equals("comment")){

            // Comments read the post key from getPost(), while replies below read it from
            // getPost_key(). Each target activity gets its own extra names, for example post_key
            // here but post_id for replies.
            final String post_key = notif.getPost();
            final String com_key = notif.getCom_key();

            viewHolder.reqType.setText("comment on your post");
            viewHolder.mNotificationIcon.setImageResource(R.drawable.ic_notif_comment);

            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context,NotificationCommentActivity.class);
                    intent.putExtra("post_key",post_key);
                    intent.putExtra("com_key",com_key);
                    intent.putExtra("user_id",sender_id);
                    context.startActivity(intent);
                }
            });
        }
        else if (type.equals("share")){

            // A share opens the post detail of the shared post.
            final String post_key = notif.getPost();

            viewHolder.reqType.setText("shared your post");
            viewHolder.mNotificationIcon.setImageResource(R.drawable.ic_notif_share);
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PostDetailActivity.class);
                    intent.putExtra("post_key",post_key);
                    intent.putExtra("user_id",sender_id);
                    context.startActivity(intent);
                }
            });
        }
        else if (type.equals("reply")){

            final String post_key = notif.getPost_key();
            final String com_key = notif.getCom_key();
            final String reply_key = notif.getReply_key();

            viewHolder.reqType.setText("replied your comment");

            viewHolder.mNotificationIcon.setImageResource(R.drawable.ic_notif_reply);
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NotificationReplyActivity receives the post key under post_id, not post_key,
                    // along with the reply, comment and sender keys.
                    Intent intent = new Intent(context, NotificationReplyActivity.class);
                    intent.putExtra("reply_key", reply_key);
                    intent.putExtra("com_key", com_key);
                    intent.putExtra("user_id", sender_id);
                    intent.putExtra("post_id", post_key);
                    context.startActivity(intent);

                }
            });
        }



        // The date string is shown as stored, with no formatting.
        viewHolder.mDateView.setText(notification_date);

        // A live listener on Users/{sender}, held until the row is bound again, refills the name,
        // photo and verify badge on every profile change. A missing name or photo is left empty.
        // The badge shows only when "verify" stringifies to "true".
        viewHolder.listeners.add("sender", mDatabaseUsers.child(sender_id), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A name or thumbnail stored as something other than a string makes these casts
                // throw ClassCastException.
                String sender_name = (String) dataSnapshot.child("name").getValue();
                String sender_Thumb = (String) dataSnapshot.child("thumbnail").getValue();

                viewHolder.setName(sender_name);
                viewHolder.setThumbnail(sender_Thumb, context);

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

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



    }

    @Override
    public int getItemCount() {
        return _notifications.size();
    }


    /**
     * The id is the position itself, so an item's id changes when it moves in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Every position is its own view type, so a holder is reused only for the same position and a
     * new position inflates a new row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    /**
     * Caches the label, date, badge and icon views once; the name and photo views are found by id
     * on each set call.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView reqType,mDateView;
        ImageView mVerifyView,mNotificationIcon;
        View mView;
        /**
         * One Listeners per holder, so clearing it affects only this row's subscriptions.
         */
        Listeners listeners = new Listeners();

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);

            mView = itemView;

            reqType = mView.findViewById(R.id.reqType);
            mDateView = mView.findViewById(R.id.dateView);
            mVerifyView = mView.findViewById(R.id.verifyView);
            mNotificationIcon = mView.findViewById(R.id.notif_icon);

        }


        /**
         * setType and setDate write the same views as reqType and mDateView, finding them by id
         * again.
         */
        public void setType(String type) {
            TextView notification_type = mView.findViewById(R.id.reqType);
            notification_type.setText(type);
        }

        public void setDate(String date){
            TextView post_date = mView.findViewById(R.id.dateView);
            post_date.setText(date);
        }

        public void setName(String name){
            TextView post_name = mView.findViewById(R.id.userName);
            post_name.setText(name);
        }
        /**
         * Picasso shows the user drawable while loading and again if the load fails.
         */
        public void setThumbnail(String thumbs, Context context){
            ImageView post_thumbs = mView.findViewById(R.id.profilePhoto);
            Picasso.with(context).load(thumbs)
                    .placeholder(R.drawable.user)
                    .error(R.drawable.user)
                    .into(post_thumbs);
        }



    }


}
