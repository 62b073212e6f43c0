/*
 * Shows another user's profile, chosen by the user_id intent extra, and lets the signed-in user
 * add or remove that user as a paddy, start a chat, block them or report them. onCreate wires the
 * views and registers live listeners through mListeners for the profile record, the user's post
 * count and paddy count; onDestroy removes them. The add button's look and mCurrent_state come
 * from a one-time read of Friends/<user_id> and then a live listener on the signed-in user's own
 * Friends node. addNewPaddy toggles the signed-in user's entry under Friends/<user_id>; when
 * adding, it also writes a feed post, fans the post's key out to FriendsPost and sends a
 * notification.
 */
package org.lanrenia.helloapp.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.adapters.ProfilePagerAdapter;
import org.lanrenia.helloapp.classes.Listeners;

public class UserProfileActivity extends AppCompatActivity {

    private TextView username,userStatus,userDate,userCountry,mPaddyCount,mPostCount;
    private ImageView userPhoto,coverPhoto,mVerifyView;

    /**
     * Id of the profile being shown; read from the intent in onCreate, used to build this
     * profile's database paths and passed on to the chat and report screens.
     */
    private String user_id = null;

    private FirebaseAuth mAuth;

    private Button btnMessage,btnAddUser;

    /**
     * mDatabase and mPostDatabase both point at Street/Post; mDatabase receives the new post in
     * addNewPaddy, and mPostDatabase backs the post-count query.
     */
    private DatabaseReference mDatabase;
    private DatabaseReference mUserDatabase;
    /**
     * Friends/<user_id>: its child count is shown as the paddy count.
     */
    private DatabaseReference mFriendDatabase;
    private DatabaseReference mPostDatabase;

    private Query current_profile_post;

    /**
     * Root of Friends; each child is keyed by a user id and holds the ids of the users listed
     * under it.
     */
    private DatabaseReference mFriendsDatabase;
    /**
     * Holds either "not_friends" or "friends", set by the friend reads in onCreate and by
     * addNewPaddy.
     */
    private String mCurrent_state;
    private FirebaseDatabase database;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProfilePagerAdapter profilePagerAdapter;

    private FirebaseUser current_user;
    private String mCurrentUser;
    /**
     * Set true when the add button is tapped, and set back to false once the one-time read in
     * addNewPaddy has acted.
     */
    private boolean mProcessPaddy = false;
    /**
     * Keyed registry of live listeners, cleared in onDestroy.
     */
    private final Listeners mListeners = new Listeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);


        // Requires the launching intent to carry a user_id extra, which feeds every path built
        // below.
        user_id = getIntent().getExtras().getString("user_id");

        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();
        // A signed-in user is required here; its uid is cached for the paths written later.
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database=FirebaseDatabase.getInstance();

        mDatabase = database.getReference("Street").child("Post");
        mUserDatabase = database.getReference("Users").child(user_id);
        mPostDatabase = database.getReference("Street").child("Post");
        mFriendDatabase = database.getReference("Friends").child(user_id);
        // Counts every Street/Post entry whose uid equals this profile's id, including the
        // new_paddy posts this user created by adding paddies, since those carry the adder's uid.
        current_profile_post = mPostDatabase.orderByChild("uid").equalTo(user_id);

        mFriendsDatabase = database.getReference("Friends");



        // Default until the friend read further down settles it.
        mCurrent_state = "not_friends";

        username = (TextView) findViewById(R.id.username);
        userPhoto = (ImageView) findViewById(R.id.userPhoto);
        userStatus = (TextView) findViewById(R.id.userStatus);
        userDate = (TextView) findViewById(R.id.userDate);
        userCountry = (TextView) findViewById(R.id.userCountry);
        coverPhoto = (ImageView) findViewById(R.id.coverPhoto);
        btnMessage = (Button) findViewById(R.id.btn_chat);
        btnAddUser = (Button) findViewById(R.id.btn_add);
        mVerifyView = (ImageView) findViewById(R.id.verify_img);
        mPaddyCount = (TextView) findViewById(R.id.paddyCount);
        mPostCount = (TextView) findViewById(R.id.postCount);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        profilePagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(profilePagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);


        // Live listener on Users/<user_id>; each field is shown only when its key is present, so a
        // missing key leaves the layout's default in place.
        mListeners.add("user", mUserDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

                if(dataSnapshot.hasChild("thumbnail") ) {

                    String thumbnail = dataSnapshot.child("thumbnail").getValue().toString();

                    Picasso.with(UserProfileActivity.this).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user)
                            .into(userPhoto);

                }
                if(dataSnapshot.hasChild("name")){

                    String name = dataSnapshot.child("name").getValue().toString();

                    username.setText(name);

                }

                if(dataSnapshot.hasChild("status")){

                    String status = dataSnapshot.child("status").getValue().toString();

                    userStatus.setText(status);

                }

                // Location needs both keys and is shown as the city, two spaces, then the country.
                if(dataSnapshot.hasChild("country") && dataSnapshot.hasChild("city")){

                    String country = dataSnapshot.child("country").getValue().toString();
                    String city = dataSnapshot.child("city").getValue().toString();

                    userCountry.setText(city + "  " + country);

                }
                if(dataSnapshot.hasChild("time")){

                    String time = dataSnapshot.child("time").getValue().toString();

                    userDate.setText("Joined " + time);

                }

                if(dataSnapshot.hasChild("cover")){

                    String cover = dataSnapshot.child("cover").getValue().toString();

                    Picasso.with(UserProfileActivity.this).load(cover).placeholder(R.drawable.user).error(R.drawable.user)
                            .into(coverPhoto);

                }

                // The badge shows only for the exact string "true"; any other value, or no verify
                // key, hides it.
                if (dataSnapshot.hasChild("verify")){
                    String verify = dataSnapshot.child("verify").getValue().toString();
                    if(verify.equals("true")){
                        mVerifyView.setVisibility(View.VISIBLE);
                    }else{
                        mVerifyView.setVisibility(View.GONE);
                    }
                }else{
                    mVerifyView.setVisibility(View.GONE);
                }

                final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)
                        findViewById(R.id.toolbar_layout);

                AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
                // Shows the name as the collapsing title only while the app bar is fully
                // collapsed, and a blank title otherwise.
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    boolean isShow = true;
                    int scrollRange = -1;
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // The total scroll range is read on the first offset callback, after
                        // layout has measured the bar, and kept afterwards.
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // verticalOffset runs from 0 when expanded down to minus the range, so
                        // with a range of 300 an offset of -300 sums to 0 and the name appears.
                        if (scrollRange + verticalOffset == 0 && dataSnapshot.hasChild("name")) {

                            String name = dataSnapshot.child("name").getValue().toString();
                            collapsingToolbarLayout.setTitle(name);
                            isShow = true;
                        } else if(isShow) {
                            collapsingToolbarLayout.setTitle(" ");
                            isShow = false;
                        }
                    }
                });


            }


            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        mListeners.add("posts", current_profile_post, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Number of posts matching the query, shown as text.
                long post = snapshot.getChildrenCount();

                mPostCount.setText(post + "");

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        mListeners.add("paddies", mFriendDatabase, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Each child of Friends/<user_id> counts as one paddy.
                long paddy = snapshot.getChildrenCount();
                mPaddyCount.setText(paddy + "");

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startChat();

            }
        });

        btnAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addNewPaddy();

            }
        });

        // One-time read of the users listed under this profile: if the signed-in uid is among
        // them, the button offers Unpaddy; otherwise it offers Add Paddy.
        mFriendsDatabase.child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

                if(dataSnapshot.hasChild(mAuth.getCurrentUser().getUid())){

                    mCurrent_state = "friends";
                    btnAddUser.setText("Unpaddy");

                    btnAddUser.setTextColor(getResources().getColor(R.color.colorWhite));
                    btnAddUser.setBackground(getResources().getDrawable(R.drawable.button));


                }

                else{

                    mCurrent_state = "not_friends";
                    btnAddUser.setText("Add Paddy");

                    btnAddUser.setTextColor(getResources().getColor(R.color.colorBlack));
                    btnAddUser.setBackground(getResources().getDrawable(R.drawable.button_rounded_stroke));


                }

                // Registered only after the read above, so its result lands after it: when this
                // profile is in the signed-in user's own Friends list, the button switches to
                // Paddy Back. It stays live, but it only changes the button when that entry is
                // present.
                mListeners.add("mine", mFriendsDatabase.child(mCurrentUser), new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if(dataSnapshot.hasChild(user_id)){

                            mCurrent_state = "friends";
                            btnAddUser.setText("Paddy Back");

                            btnAddUser.setTextColor(getResources().getColor(R.color.colorPrimary));
                            btnAddUser.setBackground(getResources().getDrawable(R.drawable.button_bg));


                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Toggles whether the signed-in user is listed under Friends/<user_id>, deciding from a single
     * read of the whole Friends node. Removing only deletes that entry. Adding also writes a
     * Street/Post entry, fans its key out to feeds and notifies the profile's owner.
     */
    private void addNewPaddy() {

        // The one-time read below decides between adding and removing; the flag lets it act once.
        mProcessPaddy = true;

        mFriendsDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                if (mProcessPaddy){

                // Already listed: delete the entry and return the button to Add Paddy.
                if (dataSnapshot.child(user_id).hasChild(mAuth.getCurrentUser().getUid())) {

                    mFriendsDatabase.child(user_id).child(mAuth.getCurrentUser().getUid()).removeValue();

                    mCurrent_state = "not_friends";
                    btnAddUser.setText("Add Paddy");

                    btnAddUser.setTextColor(getResources().getColor(R.color.colorBlack));
                    btnAddUser.setBackground(getResources().getDrawable(R.drawable.button_rounded_stroke));

                    mProcessPaddy = false;

                }
                else {

                        // Adding stores the adder's uid at Friends/<user_id>/<uid>/uid, which is
                        // the child that the checks in onCreate look for.
                        mFriendsDatabase.child(user_id).child(mAuth.getCurrentUser().getUid()).child("uid").setValue(mAuth.getCurrentUser().getUid());

                        // The pattern gives the month abbreviation, the day, a two-digit year,
                        // three spaces, then hour, minute and AM/PM; the same string goes into
                        // both the post and the notification.
                        final String curr_date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

                        // push() makes a new unique child key locally; the key is kept so the feed
                        // entries can reference this post.
                        final DatabaseReference newPost = mDatabase.push();

                        final String post_key = newPost.getKey();


                        newPost.child("new_paddy").setValue(user_id);
                        newPost.child("uid").setValue(mCurrentUser);
                        // ServerValue.TIMESTAMP is replaced by the server's time in milliseconds
                        // when it is written.
                        newPost.child("time").setValue(ServerValue.TIMESTAMP);
                        // Completion is tracked only on the last of the four field writes; once
                        // that write succeeds, the post key is fanned out.
                        newPost.child("date").setValue(curr_date).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if (task.isSuccessful()) {

                                    // The adder's own feed gets the key first, then each user
                                    // listed under the adder's Friends node.
                                    database.getReference("FriendsPost").child(mCurrentUser).child(post_key).child("post_key").setValue(post_key);

                                    mFriendsDatabase.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            if (dataSnapshot.exists()){

                                                // Each child key of Friends/<adder> is a user id,
                                                // and each gets FriendsPost/<id>/<post_key>.
                                                for (DataSnapshot child : dataSnapshot.getChildren()){

                                                    String id = child.getKey();

                                                    database.getReference("FriendsPost").child(id).child(post_key).child("post_key").setValue(post_key);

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

                        // push().getKey() only generates an id without writing; the same id is
                        // reused so both notification copies match.
                        String push_id = database.getReference("PaddyNotifications").child(user_id).push().getKey();

                        HashMap<String, String> notificationData = new HashMap<>();

                        notificationData.put("from", mCurrentUser);
                        notificationData.put("type", "request");
                        notificationData.put("date", curr_date);

                        Map notificationMap = new HashMap();

                        // Both paths go into one updateChildren call, so Firebase applies them
                        // together or not at all.
                        notificationMap.put("PaddyNotifications/" + user_id + "/" + push_id, notificationData);
                        notificationMap.put("AllNotifications/" + user_id + "/" + push_id, notificationData);

                        database.getReference().updateChildren(notificationMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                if(databaseError != null){

                                    Toast.makeText(UserProfileActivity.this, "There was some error in sending the request", Toast.LENGTH_SHORT).show();

                                }

                                // Runs after the update finishes, including when it failed and the
                                // toast was shown.
                                mCurrent_state = "friends";
                                btnAddUser.setText("Unpaddy");

                                btnAddUser.setTextColor(getResources().getColor(R.color.colorWhite));
                                btnAddUser.setBackground(getResources().getDrawable(R.drawable.button));

                            }
                        });

                        // Cleared right after the writes are scheduled, before any of them
                        // completes.
                        mProcessPaddy = false;
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    //Firebase Status Change
    @Override
    protected void onStart() {
        super.onStart();

        // Marks the signed-in user online, as the string "true", each time the screen starts.
        if(mAuth.getCurrentUser()!=null) {

          database.getReference("Users").child(mCurrentUser).child("online").setValue("true");

        }

    }

    /**
     * Removes the listeners added in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListeners.removeAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.profile_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection

        int id = item.getItemId();

        // Block and report consume the event here; any other item, such as home-up, goes to the
        // superclass.
        if (id == R.id.action_block_account) {

            blockUser();

            return true;
        }

        if (id == R.id.action_report_account) {

            reportAccount();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    public void startChat() {

        // Marks the chat room as open for this pair before opening ChatActivity with the same
        // user_id extra.
        database.getReference("OnChatRoom").child(mCurrentUser).child(user_id).child("onChat").setValue(true);

        Intent intent = new Intent(UserProfileActivity.this, ChatActivity.class);

        intent.putExtra("user_id", user_id);

        startActivity(intent);


    }

    private void reportAccount() {

        Intent intent = new Intent(UserProfileActivity.this, ProfileReportActivity.class);

        intent.putExtra("user_id", user_id);

        startActivity(intent);


    }

    private void blockUser() {

        // BlockList/<me>/<them> is the entry UserSearchActivity checks, in both directions, to
        // hide search rows; nothing on this screen changes.
        database.getReference("BlockList").child(mCurrentUser).child(user_id).setValue("true");

    }


}
