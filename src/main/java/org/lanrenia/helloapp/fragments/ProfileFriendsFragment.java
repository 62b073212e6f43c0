/*
 * Lists the friends of the user whose id arrives as the "user_id" intent extra, one live row per
 * child of Friends/<user_id>, and lets the signed-in user send or withdraw a request from any row.
 * onCreateView sets up the references, attaches a listener that picks a grid or list layout,
 * builds the adapter in loadUserFriends and then starts it. Each row keeps its own Listeners set
 * for the friend's profile, friend count and request state. That set is cleared when the row is
 * rebound, when it is recycled, and when onDestroyView drops the adapter. sendPaddyRequest reads
 * Friends once and either removes the current user's entry under the friend or writes it along
 * with a notification.
 */
package org.lanrenia.helloapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Users;

public class ProfileFriendsFragment extends Fragment {

    //Refresh Layout
    private SwipeRefreshLayout mRefreshLayout;
    //Recycler View
    private RecyclerView mRecycler;
    private LinearLayoutManager mLinearManager;
    //Firebase
    private FirebaseDatabase database;
    /**
     * This and mFriendDatabase both point at the Friends root. sendPaddyRequest writes
     * Friends/<a>/<b> when user b taps the button on a's row, so Friends/<x> holds one child per
     * user with an entry under x.
     */
    private DatabaseReference mFriendsDatabase;
    private FirebaseUser mCurrentUser;
    private FirebaseAuth mAuth;
    private DatabaseReference mUserFriendsDatabase;
    private DatabaseReference mDatabaseUsers;
    //Paddy
    private DatabaseReference mFriendDatabase;
    private String mCurrent_state;
    //Recycler Intent
    private final String KEY_RECYCLER_STATE = "recycler_state";
    private static Bundle mBundleRecyclerViewState;
    private FirebaseRecyclerAdapter adapter;
    private String user_id;
    /**
     * Set when a request tap starts and cleared by the read callback that acts on it.
     */
    private boolean mProcessPaddy = false;
    private final Listeners mListeners = new Listeners();



    public ProfileFriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_friends, container, false);
        // The host activity must be started with a "user_id" extra; if the intent carries no
        // extras at all, getExtras() returns null and this line throws.
        user_id = getActivity().getIntent().getExtras().getString("user_id");
        //Intialize FirebaseAuth
        mAuth = FirebaseAuth.getInstance();
        // A signed-in user is required: the next line calls getUid() on this result, which is null
        // when nobody is signed in.
        mCurrentUser = mAuth.getCurrentUser();
        String mCurrent_User = mAuth.getCurrentUser().getUid();

        mCurrent_state = "not_friends";
        database = FirebaseDatabase.getInstance();
        // Rows come from the children of this node, and each child's key is taken as a friend's
        // uid.
        mUserFriendsDatabase = database.getReference("Friends").child(user_id);
        mFriendsDatabase = database.getReference("Friends");
        mDatabaseUsers = database.getReference("Users");
        //Paddy
        mFriendDatabase = database.getReference("Friends");
        mRecycler = (RecyclerView) view.findViewById(R.id.paddyList);
        mLinearManager = new LinearLayoutManager(getContext());
        mRecycler.setHasFixedSize(true);

        // This listener stays attached until the view is destroyed, so the layout manager is
        // rebuilt on every change to the friend list. More than one friend gives a two-column grid;
        // zero or one gives a reversed linear list stacked from the end.
        mListeners.add("friends", mFriendsDatabase.child(user_id), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 1) {
                    mLinearManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
                    mRecycler.setLayoutManager(mLinearManager);
                } else{
                    mLinearManager = new LinearLayoutManager(getContext());
                    mLinearManager.setReverseLayout(true);
                    mLinearManager.setStackFromEnd(true);
                    mRecycler.setLayoutManager(mLinearManager);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // loadUserFriends assigns the adapter field, so it must run before startListening; in the
        // other order the call would be made on null.
        loadUserFriends();
        adapter.startListening();

        mRefreshLayout = view.findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The rows are already live, so a refresh reloads nothing: it shows a toast and hides the
        // spinner after 2000 ms.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(getContext(), "Refreshed", Toast.LENGTH_SHORT).show();
                // onRefresh runs on the UI thread, so this Handler is tied to the main looper and
                // setRefreshing also runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
        mListeners.removeAll();
        // Pairs with startListening in onCreateView; each new view builds and starts a fresh
        // adapter.
        adapter.stopListening();
        // Recycles the rows, so each drops its listeners.
        mRecycler.setAdapter(null);
    }

    /**
     * Builds a FirebaseRecyclerAdapter over Friends/<user_id> and attaches it to the recycler.
     * Each row's content is looked up by its child key under Users and Friends. Until the
     * Friends/<user_id> listener first fires, the recycler has no layout manager, so no rows are
     * laid out.
     */
    private void loadUserFriends() {
        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Users>()
                .setQuery(mUserFriendsDatabase, Users.class).build();
        adapter = new FirebaseRecyclerAdapter<Users, PaddyViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final PaddyViewHolder viewHolder, int position, @NonNull Users model) {
                // The key under Friends/<user_id> is the friend's uid, and every lookup and click
                // below uses it.
                final String friend_key = getRef(position).getKey();
                // Holders are reused, so the previous friend's listeners go first; otherwise a
                // late callback for the old friend could overwrite this row.
                viewHolder.listeners.removeAll();
                // name, country and thumbnail are read with toString(), so the user node must
                // hold all three. verify is the only optional field.
                viewHolder.listeners.add("user", mDatabaseUsers.child(friend_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final String tName = dataSnapshot.child("name").getValue().toString();
                        final String tCountry = dataSnapshot.child("country").getValue().toString();
                        final String tThumbnail = dataSnapshot.child("thumbnail").getValue().toString();

                        viewHolder.userName.setText(tName);
                        viewHolder.userCountry.setText(tCountry);
                        // If the thumbnail URL fails to load, R.drawable.user is shown instead.
                        Picasso.with(getContext()).load(tThumbnail).error(R.drawable.user).into(viewHolder.userPhoto);

                        // The value is compared as text: a stored boolean true or the string
                        // "true" shows the badge, while "yes" or false hides it.
                        if (dataSnapshot.hasChild("verify")){
                            String verifyState = dataSnapshot.child("verify").getValue().toString();
                            if (verifyState.equals("true")){
                                viewHolder.mVerifyView.setVisibility(View.VISIBLE);
                            } else{
                                viewHolder.mVerifyView.setVisibility(View.GONE);
                            }
                        } else {
                            // This has to be set explicitly because the holder may still show the
                            // badge from a verified friend it was bound to before.
                            viewHolder.mVerifyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The count is the number of direct children of Friends/<friend_key>; for example,
                // three user keys there display as "3".
                viewHolder.listeners.add("count", mFriendsDatabase.child(friend_key), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        viewHolder.paddyCount.setText(dataSnapshot.getChildrenCount() + "");

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                viewHolder.mMainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(),UserProfileActivity.class);
                        // This is the same extra this fragment reads, so the friend's profile
                        // opens the same way this one did.
                        intent.putExtra("user_id", friend_key);
                        startActivity(intent);
                    }
                });

                //Paddy
                viewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's own button is passed so the write's completion callback can
                        // restyle it directly.
                        sendPaddyRequest(viewHolder.mButton, friend_key);
                    }
                });

                //Paddy
                viewHolder.listeners.add("paddy", mFriendDatabase.child(mAuth.getCurrentUser().getUid()), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A friend_key child under Friends/<me> means that friend has an entry
                        // under the current user.
                        if (dataSnapshot.hasChild(friend_key)){
                            mCurrent_state = "friends";
                            viewHolder.mButton.setText("Paddy Back");
                            viewHolder.mButton.setTextColor(getResources().getColor(R.color.colorBlack));
                            viewHolder.mButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_stroke));
                        } else {
                            // This listens on the whole Friends tree, so any change anywhere under
                            // Friends re-runs it for every row that took this branch. It is added
                            // only from this branch and stays attached until the row's listeners
                            // are cleared.
                            viewHolder.listeners.add("links", mFriendDatabase, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // For example, with both Friends/<me>/<f> and Friends/<f>/<me>
                                    // present the label is "Paddying". With only the first it is
                                    // "Paddy Back" in the primary colour, and with only the second
                                    // it is "Paddies". With neither, the button keeps its current
                                    // look.
                                    if (dataSnapshot.child(mAuth.getCurrentUser().getUid()).hasChild(friend_key)
                                            && (dataSnapshot.child(friend_key).hasChild(mAuth.getCurrentUser().getUid()))){
                                        viewHolder.mButton.setText("Paddying");
                                        viewHolder.mButton.setTextColor(getResources().getColor(R.color.colorBlack));
                                        viewHolder.mButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_stroke));
                                    } else {
                                        if (dataSnapshot.child(mAuth.getCurrentUser().getUid()).hasChild(friend_key)) {
                                            viewHolder.mButton.setText("Paddy Back");
                                            viewHolder.mButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                            viewHolder.mButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_stroke));
                                        } else if (dataSnapshot.child(friend_key).hasChild(mAuth.getCurrentUser().getUid())){
                                            viewHolder.mButton.setText("Paddies");
                                            viewHolder.mButton.setTextColor(getResources().getColor(R.color.colorBlack));
                                            viewHolder.mButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_stroke));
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

            @Override
            public void onViewRecycled(@NonNull PaddyViewHolder viewHolder) {
                // This also runs for each row when onDestroyView sets the adapter to null, which
                // is how row listeners are detached at teardown.
                viewHolder.listeners.removeAll();
            }

            @NonNull
            @Override
            public PaddyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate
                        (R.layout.user_row,parent,false);
                return new PaddyViewHolder(view);
            }
        };
        mRecycler.setAdapter(adapter);
    }

    /**
     * Toggles the current user's entry under Friends/<friend_key>. If the entry exists it is
     * removed; otherwise it is written as {uid: <me>} and a request notification is stored.
     */
    private void sendPaddyRequest(final Button mButton, final String friend_key) {
        // The listener below reads Friends once. The flag lets only one callback act, so a second
        // tap before it arrives does not flip the write straight back.
        mProcessPaddy = true;
        // Reads the whole Friends root once, although only the Friends/<friend_key>/<me> path is
        // checked.
        mFriendDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (mProcessPaddy) {
                    if (dataSnapshot.child(friend_key).hasChild(mAuth.getCurrentUser().getUid())){
                        mFriendsDatabase.child(friend_key).child(mAuth.getCurrentUser().getUid()).removeValue();
                        mProcessPaddy = false;


                    } else {
                        // The friend entry is a separate write from the notification update below,
                        // so it can succeed even if the notifications fail.
                        mFriendsDatabase.child(friend_key).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());
                        final DatabaseReference root_ref;
                        root_ref = database.getReference("PaddyNotifications");
                        // push() makes a unique key on the device without a round trip, and the
                        // same key is used in both notification paths so the two copies share an
                        // id.
                        String key = root_ref.child(friend_key).push().getKey();
                        // The pattern is formatted with the device's default locale and time zone.
                        String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());
                        HashMap<String, Object> newNotification =  new HashMap<>();
                        newNotification.put("from", mAuth.getCurrentUser().getUid());
                        newNotification.put("type", "request");
                        newNotification.put("date", date);
                        Map requestRecieved = new HashMap<>();
                        requestRecieved.put("PaddyNotifications/" + friend_key + "/" + key, newNotification);
                        requestRecieved.put("AllNotifications/" + friend_key + "/" + key, newNotification);

                        // A multi-path updateChildren applies both notification copies together or
                        // not at all.
                        database.getReference().updateChildren(requestRecieved, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                // The button changes to "Unpaddy" after the callback whether or
                                // not an error was reported.
                                // The button's own context is used, as the write may complete
                                // after this screen is left.
                                if (databaseError != null){
                                    Toast.makeText(mButton.getContext(), "There was some error in sending the request", Toast.LENGTH_SHORT).show();
                                }
                                mCurrent_state = "friends";
                                mButton.setText("Unpaddy");
                                mButton.setTextColor(mButton.getResources().getColor(R.color.colorWhite));
                                mButton.setBackground(mButton.getResources().getDrawable(R.drawable.button));
                            }
                        });
                        // This is cleared right after the writes are queued, before they complete,
                        // so a read queued by a second tap does nothing.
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
     * Holds one user_row's views plus that row's own Listeners, so the adapter can detach a row's
     * database listeners when it is rebound or recycled.
     */
    public static class PaddyViewHolder extends RecyclerView.ViewHolder {
        ImageView userPhoto, mVerifyView;
        TextView userName;
        TextView userCountry;
        TextView paddyCount;
        View mMainView;
        Button mButton;
        Listeners listeners = new Listeners();


        public PaddyViewHolder(View itemView) {
            super(itemView);
            mMainView = itemView;
            userName = (TextView)mMainView.findViewById(R.id.userName);
            userCountry = (TextView)mMainView.findViewById(R.id.userCountry);
            paddyCount = (TextView)mMainView.findViewById(R.id.paddyCount);
            userPhoto = (ImageView)mMainView.findViewById(R.id.profilePhoto);
            mVerifyView = (ImageView)mMainView.findViewById(R.id.verifyView);
            mButton = (Button) mMainView.findViewById(R.id.btnAddUser);
            // The request button starts hidden each time a holder is created.
            mButton.setVisibility(View.GONE);
        }

    }
}
