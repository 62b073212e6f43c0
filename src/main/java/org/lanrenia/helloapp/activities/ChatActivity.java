/*
 * Shows and sends messages between the signed-in user and the user whose uid arrives in the
 * "user_id" extra. onCreate reads both uids, builds the database references and wires the views,
 * then loadMessages builds a FirebaseUI adapter over this user's copy of the thread. That adapter
 * starts listening at the end of onCreate and stops in onDestroy. A separate value listener keeps
 * the action bar title equal to the other user's name. sendMessage writes the message and the
 * chat-list summary for both users in one multi-path update.
 */
package org.lanrenia.helloapp.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Chats;

/**
 * The conversation with the user given by the "user_id" extra. Sending writes both users' copies
 * of the message under messages/ and both chat-list entries under Chat/.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * mChatUser is the other participant's uid, taken from the intent; mCurrentUserId is the
     * signed-in user's uid. Both are set once in onCreate and form every database path used below.
     */
    private String mChatUser, mCurrentUserId;

    private RecyclerView mMessagesList;
    private LinearLayoutManager mLinearLayout;
    private EditText mMessageInput;
    private ImageButton mButtonSend;

    private FirebaseAuth mAuth;
    private FirebaseDatabase database;
    private DatabaseReference mRootRef, mMessageDatabase, mUserDatabase;

    private FirebaseRecyclerAdapter adapter;
    private Listeners listeners = new Listeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mChatUser = getIntent().getExtras().getString("user_id");

        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser() must not be null here, so this screen may only be opened while someone
        // is signed in.
        mCurrentUserId = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();
        mRootRef = database.getReference();
        // This is the current user's own copy of the thread, messages/<me>/<other>. The adapter
        // displays only this copy, and sendMessage uses it to generate push keys.
        mMessageDatabase = database.getReference("messages").child(mCurrentUserId).child(mChatUser);
        mUserDatabase = database.getReference("Users").child(mChatUser);

        mMessagesList = (RecyclerView) findViewById(R.id.messageList);
        mMessageInput = (EditText) findViewById(R.id.inputMessage);
        mButtonSend = (ImageButton) findViewById(R.id.btnSend);

        mLinearLayout = new LinearLayoutManager(this);
        // Stacking from the end keeps the list anchored at the bottom, so the newest messages are
        // visible when the thread loads or grows.
        mLinearLayout.setStackFromEnd(true);
        mMessagesList.setLayoutManager(mLinearLayout);

        // The listener runs again on every change to Users/<other>, so a rename updates the title
        // while the screen is open. It is handed to listeners under "title", and onDestroy clears
        // that same object with removeAll.
        listeners.add("title", mUserDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("name")) {
                    getSupportActionBar().setTitle(dataSnapshot.child("name").getValue().toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // loadMessages must run first, because it is what assigns adapter; calling startListening
        // before it would dereference null.
        loadMessages();
        adapter.startListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startListening in onCreate, so the adapter keeps receiving updates for the
        // whole life of the activity.
        adapter.stopListening();
        listeners.removeAll();
    }

    private void loadMessages() {

        // The query is the whole thread node with no ordering or limit. Children therefore arrive
        // in key order, and push keys sort by creation time, so messages appear oldest first.
        FirebaseRecyclerOptions<Chats> options =
                new FirebaseRecyclerOptions.Builder<Chats>()
                        .setQuery(mMessageDatabase, Chats.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<Chats, MessageViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull MessageViewHolder viewHolder, int position, @NonNull Chats message) {
                viewHolder.setMessage(message.getMessage());

                // Own messages on the right, the other user's on the left.
                if (mCurrentUserId.equals(message.getFrom())) {
                    viewHolder.mView.setGravity(Gravity.END);
                } else {
                    viewHolder.mView.setGravity(Gravity.START);
                }
            }

            @NonNull
            @Override
            public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflating with attachToRoot false leaves attaching the row to the RecyclerView,
                // while the parent's layout params still apply.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_row, parent, false);
                return new MessageViewHolder(view);
            }
        };

        mMessagesList.setAdapter(adapter);
    }

    private void sendMessage() {
        // The text is trimmed, so input made only of whitespace counts as empty and nothing is
        // sent.
        String message = mMessageInput.getText().toString().trim();

        if (!TextUtils.isEmpty(message)) {

            // One key for both copies, so the Chat entries' "key" finds the message on either side.
            String push_id = mMessageDatabase.push().getKey();

            // Both strings use the device's default time zone and locale. The time pattern gives,
            // for example, "9:07 PM"; the date pattern gives the abbreviated month, the day and a
            // two-digit year.
            Date now = Calendar.getInstance().getTime();
            String time = new SimpleDateFormat("h:mm a").format(now);
            String date = new SimpleDateFormat("MMM d, yy").format(now);

            // The same map instance is placed at both users' message paths, so the two copies have
            // identical contents.
            Map messageMap = new HashMap();
            messageMap.put("message", message);
            messageMap.put("type", "text");
            messageMap.put("from", mCurrentUserId);
            messageMap.put("seen", false);
            messageMap.put("time", time);

            // Both entries stay unseen until the receiver opens the chat from the chat list, which
            // marks them seen.
            Map chatMap = new HashMap();
            chatMap.put("from", mCurrentUserId);
            chatMap.put("type", "text");
            chatMap.put("seen", false);
            chatMap.put("key", push_id);
            chatMap.put("time", time);
            chatMap.put("date", date);
            // The server replaces this placeholder with its own milliseconds-since-epoch clock
            // when the write lands, so the ordering does not depend on device clocks.
            chatMap.put("timestamp", ServerValue.TIMESTAMP);

            Map messageUserMap = new HashMap();
            // Every key is a slash path from the root, and updateChildren applies all four writes
            // together or not at all. Each path's value replaces whatever node was there, so a
            // Chat entry always describes only the latest message.
            messageUserMap.put("messages/" + mCurrentUserId + "/" + mChatUser + "/" + push_id, messageMap);
            messageUserMap.put("messages/" + mChatUser + "/" + mCurrentUserId + "/" + push_id, messageMap);
            messageUserMap.put("Chat/" + mCurrentUserId + "/" + mChatUser, chatMap);
            messageUserMap.put("Chat/" + mChatUser + "/" + mCurrentUserId, chatMap);

            // The field is cleared before the write finishes; the completion listener only reports
            // an error and never restores the text.
            mMessageInput.setText("");

            mRootRef.updateChildren(messageUserMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        Toast.makeText(ChatActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Holds one message row. The row's root view must be a LinearLayout, because onBindViewHolder
     * sets its gravity to push the message left or right.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        LinearLayout mView;
        TextView mMessageText;

        public MessageViewHolder(View itemView) {
            super(itemView);

            // This cast requires message_row's root element to be a LinearLayout; any other root
            // type fails here with a ClassCastException.
            mView = (LinearLayout) itemView;
            mMessageText = (TextView) mView.findViewById(R.id.messageText);
        }

        public void setMessage(String message) {
            mMessageText.setText(message);
        }
    }
}
