/*
 * Runs the signed-in home screen: a tabbed ViewPager, a navigation drawer whose header mirrors the
 * user's database node, and a floating button that opens the post composer. onCreate returns early
 * when nobody is signed in, and onStart then redirects to login. For a signed-in user, onStart
 * reads the user node once and sends an incomplete profile to the matching setup screen. The
 * composer's reply comes back through onActivityResult, which fills the post card and attaches a
 * second user-node listener. Presence is kept in the user node: onCreate writes "connected",
 * onStart writes "online" as "true", onStop and signOut overwrite it with a server timestamp, and
 * onDestroy detaches the persistent listeners.
 */
package org.lanrenia.helloapp.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.adapters.MainPagerAdapter;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.fragments.ChatsFragment;
import org.lanrenia.helloapp.fragments.StreetFragment;
import org.lanrenia.helloapp.fragments.UserFragment;

/**
 * Acts as the drawer's own item listener, registered in onCreate, so drawer taps arrive in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private long backPressedTime;

    // Text
    private TextView statusText;
    private TextView usernameView;

    // Layouts
    private CardView postLayout;

    // Progress Bar
    private ProgressBar progressBar;
    private ProgressBar postProgress;

    //Firebase...
    private FirebaseAuth mAuth;
    private StorageReference mStorage;
    /**
     * Points at the "Users" root. Each per-user node is reached with child(uid) for the presence
     * writes, both header listeners and the profile check in onStart.
     */
    private DatabaseReference mDatabaseUsers;
    private FirebaseDatabase database;
    private DatabaseReference mFriendsDatabase;
    private DatabaseReference mStatus;
    /**
     * Uid captured in onCreate. It stays null when onCreate returned early for a signed-out
     * visitor.
     */
    private String mCurrentUser;
    /**
     * Holds the persistent value listeners under keys ("header", "postHeader") so onDestroy can
     * detach them in one call.
     */
    private Listeners listeners = new Listeners();

    // Request code and strings...
    public static final int OPEN_NEW_ACTIVITY = 12345;
    private String postStatus = null;

    /**
     * These three are filled by the single read in onStart, each only when its key exists. They
     * then decide which setup screen, if any, is opened.
     */
    private String profilePhoto;
    private String username;
    private String userCountry;


    // Video View
    private VideoView postVideo;
    private VideoView postAudioView;

    //ImageView
    private ImageView postProfilePicture;
    private ImageView postImage;
    /**
     * Badge on the post card, shown only when the user node's "verify" value reads "true".
     */
    private ImageView mVerifyView;


    // FloatingActionButton
    private FloatingActionButton fab;

    // Fragments
    private UserFragment usersFragment;
    private StreetFragment streetFragment;
    private MainPagerAdapter mainPagerAdapter;
    private ChatsFragment chatsFragment;

    // Pager
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private BottomNavigationView bottomNavigationView;
    /**
     * Drawable ids for tab icons; setupTabIcons reads index 0, and the page listener passes its
     * drawables directly.
     */
    private int[] tabIcons = {
            R.drawable.ic_tab_show_inactive,
            R.drawable.ic_tab_show,
            R.drawable.ic_timeline,
            R.drawable.ic_notifications,
            R.drawable.ic_tab_notification
    };
    private FirebaseAuth.AuthStateListener authStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, which makes the toolbar the action bar that
        // getSupportActionBar returns.
        getSupportActionBar().setLogo(R.drawable.space);
        // Ignores the rotation sensor, so the screen keeps the device's natural orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);


        // initiate Firebase  auth
        mAuth = FirebaseAuth.getInstance();
        // With nobody signed in there is no uid to build on; onStart sends the visitor to login.
        if (mAuth.getCurrentUser() == null) {
            // Every field set below stays null in this case. onStart only touches mAuth before its
            // redirect and onStop checks for a user, so neither reaches those fields.
            return;
        }
        mCurrentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance().getReference();
        mFriendsDatabase = database.getReference("Friends").child(mCurrentUser);
        mStatus = database.getReference("Status_Notes");
        mDatabaseUsers = database.getReference("Users");

        // Fragments
        usersFragment = new UserFragment();
        streetFragment = new StreetFragment();
        chatsFragment = new ChatsFragment();

        // Pager
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mainPagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Builds the tabs from the adapter's pages, which replaces any existing tabs. That is why
        // the icons are set after this call and why getTabAt has tabs to return.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        // slide initial selected tab
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_show_inactive);
        // Tab 4 starts with ic_notifications; only the page 4 branch of the listener below
        // switches it to ic_tab_notification.
        tabLayout.getTabAt(4).setIcon(R.drawable.ic_notifications);

        // Progress Bar
        progressBar = (ProgressBar) findViewById(R.id.progress);
        postProgress = (ProgressBar) findViewById(R.id.postProgress);

        // Text
        postLayout = (CardView) findViewById(R.id.postLayout);
        statusText = (TextView) findViewById(R.id.statusText);

        // Default Profile Photo
        postProfilePicture = (ImageView) findViewById(R.id.profilePhoto);
        usernameView = (TextView) findViewById(R.id.userName);

        // Default Post Image
        postImage = (ImageView) findViewById(R.id.postImage);
        postVideo = (VideoView) findViewById(R.id.postVideo);
        postAudioView = (VideoView) findViewById(R.id.audioView);
        mVerifyView = (ImageView) findViewById(R.id.verifyView);

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so the null test must
        // come first. A network that is still connecting counts as connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            // The flag is stored as the string "true" or "false", not a boolean. While offline,
            // the Realtime Database client keeps the write locally and sends it once a connection
            // returns.
            mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("connected").setValue("true");
        } else {
            mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("connected").setValue("false");
            Snackbar.make(getWindow().getDecorView().getRootView(), "No internet connection", Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show();
        }

        // Floating Action Button
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // View Pager
        viewPager.setCurrentItem(1, true);
        if (postStatus != null) {
            sendUserPost();
        }

        // Update tab icons and the floating action button per page
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // onPageScrolled fires repeatedly during a drag and again when the pager settles, with
            // position being the page at the left edge. In a swipe from page 1 to page 2 it
            // reports 1 until page 2 fills the screen, so the icons and FAB follow that page. Each
            // branch replaces the FAB's click listener, so the last reported page decides what a
            // tap does.
            @SuppressLint("RestrictedApi")
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Page 0: the FAB shows ic_add_post, and tapping it only shows a snackbar instead
                // of opening the composer.
                if (position == 0) {
                    tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_show);
                    tabLayout.getTabAt(4).setIcon(R.drawable.ic_notifications);
                    fab.setVisibility(View.VISIBLE);
                    fab.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_add_post));
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Snackbar.make(v, "Not available in your country yet", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        }
                    });

                } else if (position == 1) {
                    // Page 1: the FAB opens MainPostActivity for a result, and the reply arrives
                    // in onActivityResult under OPEN_NEW_ACTIVITY.
                    tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_show_inactive);
                    tabLayout.getTabAt(4).setIcon(R.drawable.ic_notifications);
                    fab.setVisibility(View.VISIBLE);
                    fab.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_fab_pen));
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent postActivity = new Intent(MainActivity.this, MainPostActivity.class);
                            startActivityForResult(postActivity, OPEN_NEW_ACTIVITY);
                        }
                    });
                } else if (position == 2) {
                    tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_show_inactive);
                    tabLayout.getTabAt(4).setIcon(R.drawable.ic_notifications);
                    // Pages 2 to 4 hide the FAB. Their click listener only matters once the page 0
                    // or page 1 branch makes the button visible again, and those branches set
                    // their own listener.
                    fab.setVisibility(View.GONE);
                    fab.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_fab_pen));
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent postActivity = new Intent(MainActivity.this, MainPostActivity.class);
                            startActivityForResult(postActivity, OPEN_NEW_ACTIVITY);
                        }
                    });
                } else if (position == 3) {
                    tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_show_inactive);
                    tabLayout.getTabAt(4).setIcon(R.drawable.ic_notifications);
                    fab.setVisibility(View.GONE);
                    fab.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_fab_pen));
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent postActivity = new Intent(MainActivity.this, MainPostActivity.class);
                            startActivityForResult(postActivity, OPEN_NEW_ACTIVITY);
                        }
                    });
                } else if (position == 4) {
                    tabLayout.getTabAt(0).setIcon(R.drawable.ic_tab_show_inactive);
                    // Only this branch gives tab 4 ic_tab_notification; every other branch resets
                    // it to ic_notifications.
                    tabLayout.getTabAt(4).setIcon(R.drawable.ic_tab_notification);
                    fab.setVisibility(View.GONE);
                    fab.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_fab_pen));
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent postActivity = new Intent(MainActivity.this, MainPostActivity.class);
                            startActivityForResult(postActivity, OPEN_NEW_ACTIVITY);
                        }
                    });
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onPageSelected(int position) {

            }
        });


        // Navigation Drawer...
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's drawer icon to the drawer. Adding the toggle as a drawer listener
        // animates the icon as the drawer moves, and syncState matches the icon to the drawer's
        // current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Header views come from getHeaderView(0), the NavigationView's first header. They are
        // final so the listener below can write to them.
        final ImageView userPhoto = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.userImage);
        final TextView userName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.username);
        final TextView userEmail = (TextView) navigationView.getHeaderView(0).findViewById(R.id.userEmail);
        final ImageView userCover = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.coverPhoto);

        // Persistent listener until onDestroy: it fires once with the current data and again on
        // every change under this user's node. A missing "email" key leaves the previously shown
        // email in place.
        listeners.add("header", mDatabaseUsers.child(mAuth.getCurrentUser().getUid()), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Values are cast to String, so these keys are read as strings. A missing key
                // gives null, and setText(null) leaves the name empty.
                String thumbnailPic = (String) dataSnapshot.child("thumbnail").getValue();
                String name = (String) dataSnapshot.child("name").getValue();
                String cover = (String) dataSnapshot.child("cover").getValue();
                userName.setText(name);
                if (dataSnapshot.hasChild("email")) {
                    String email = (String) dataSnapshot.child("email").getValue();
                    userEmail.setText(email);
                }
                // Picasso shows the placeholder while the image downloads and the error drawable
                // when the load fails.
                Picasso.with(MainActivity.this).load(thumbnailPic).placeholder(R.drawable.user).error(R.drawable.user).into(userPhoto);
                Picasso.with(MainActivity.this).load(cover).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(userCover);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Handles the post composer's result. It reads the extras postStatus, postImage and postVideo;
     * postImage and postVideo are parsed as URIs when present and not empty, and are null otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the composer is handled; a cancelled composer or another request
        // code leaves the screen unchanged.
        if (requestCode == OPEN_NEW_ACTIVITY && resultCode == RESULT_OK) {
            String strPostStatus = data.getStringExtra("postStatus");
            String strPostThumb = data.getStringExtra("postImage");
            String strVideo = data.getStringExtra("postVideo");
            // An empty or missing extra becomes a null Uri, so the branches below only need to
            // test for null.
            Uri uri = TextUtils.isEmpty(strPostThumb) ? null : Uri.parse(strPostThumb);
            Uri videoUri = TextUtils.isEmpty(strVideo) ? null : Uri.parse(strVideo);

            if (!TextUtils.isEmpty(strPostStatus) && uri == null && videoUri == null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(strPostStatus);

            } else if (uri != null && TextUtils.isEmpty(strPostStatus)) {
                Toast.makeText(this, "Receive d Only Image", Toast.LENGTH_SHORT).show();
                postImage.setVisibility(View.VISIBLE);
                postImage.setImageURI(uri);

            } else if (uri != null && !TextUtils.isEmpty(strPostStatus)) {
                Toast.makeText(this, "Received Text and Image", Toast.LENGTH_SHORT).show();
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(strPostStatus);
                postImage.setVisibility(View.VISIBLE);
                postImage.setImageURI(uri);

            } else if (videoUri != null && TextUtils.isEmpty(strPostStatus)) {
                Toast.makeText(this, "Received Video", Toast.LENGTH_SHORT).show();
                postVideo.setVisibility(View.VISIBLE);
                postVideo.setVideoURI(videoUri);
                // Seeks to the 1 ms position without calling start, so the video waits paused at
                // its beginning.
                postVideo.seekTo(1);

            } else if (videoUri != null && !TextUtils.isEmpty(strPostStatus)) {
                Toast.makeText(this, "Received Video and Text", Toast.LENGTH_SHORT).show();
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(strPostStatus);
                postVideo.setVisibility(View.VISIBLE);
                postVideo.setVideoURI(videoUri);
                postVideo.seekTo(1);
            }
            // Runs after whichever branch matched, so the card and its progress bar appear for
            // every OK result.
            postLayout.setVisibility(View.VISIBLE);
            postProgress.setVisibility(View.VISIBLE);
            // Fills the post card header with the user's name, thumbnail and verified badge. It
            // keeps updating while the user node changes; a later post replaces it, and onDestroy
            // removes it.
            listeners.add("postHeader", mDatabaseUsers.child(mAuth.getCurrentUser().getUid()), new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Skips the update entirely when the user node is absent.
                    if (dataSnapshot.exists()) {
                        String userName = dataSnapshot.child("name").getValue().toString();
                        String defaultImg = (String) dataSnapshot.child("thumbnail").getValue();
                        usernameView.setText(userName);
                        Picasso.with(MainActivity.this).load(defaultImg).error(R.drawable.user).placeholder(R.drawable.user).into(postProfilePicture);


                        if (dataSnapshot.hasChild("verify")) {
                            // toString lets both a stored string "true" and a stored boolean true
                            // pass the equals check. Any other value, or no "verify" key, hides
                            // the badge.
                            String verify = dataSnapshot.child("verify").getValue().toString();
                            if (verify.equals("true")) {
                                mVerifyView.setVisibility(View.VISIBLE);
                            } else {
                                mVerifyView.setVisibility(View.GONE);

                            }
                        } else {
                            mVerifyView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Makes the same two visibility changes that onActivityResult makes after filling the card.
     */
    private void sendUserPost() {
        postLayout.setVisibility(View.VISIBLE);
        postProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does the default behaviour
        // finish the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Each handled item returns true to consume the tap. Search starts its screen and then
        // still falls through to super, whose result is returned.
        if (id == R.id.action_sign_out) {
            signOut();
            return true;
        }
        if (id == R.id.action_home) {
            startActivity(new Intent(MainActivity.this, UserHomeActivity.class));
            return true;
        }
        if (id == R.id.action_feedback) {
            startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
            return true;
        }
        if (id == R.id.action_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        }

        if (id == R.id.action_terms) {
            startActivity(new Intent(MainActivity.this, TermsAndConditionsActivity.class));
            return true;
        }

        if (id == R.id.action_search) {
            startActivity(new Intent(MainActivity.this, MainSearchActivity.class));
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // An unknown id opens nothing, but the drawer still closes and the tap is still reported
        // as handled.
        if (id == R.id.nav_home) {
            startActivity(new Intent(MainActivity.this, UserHomeActivity.class));
        } else if (id == R.id.nav_gallery) {
            startActivity(new Intent(MainActivity.this, GalleryActivity.class));
        } else if (id == R.id.nav_saved) {
            startActivity(new Intent(MainActivity.this, SaveActivity.class));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (id == R.id.nav_feedback) {
            startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
        } else if (id == R.id.nav_terms) {
            startActivity(new Intent(MainActivity.this, TermsAndConditionsActivity.class));
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    private void setupTabIcons() {
        // Only tab 0 gets an icon here; onCreate sets tab 4 right after this call.
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
    }

    /**
     * A signed-out visitor goes to login. Otherwise the user node is read once; the read fills
     * username, userCountry and profilePhoto and then checks them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // mAuth was assigned before onCreate's early return, so this call also works for a
        // signed-out visitor.
        final FirebaseUser currentUser = mAuth.getCurrentUser();
        // Checked first: signed out goes to login. Each redirect finishes this activity so back
        // does not return here.
        if (currentUser == null) {
            Intent signin = new Intent(MainActivity.this, MainLoginActivity.class);
            startActivity(signin);
            finish();
            return;
        }
        // addListenerForSingleValueEvent delivers one snapshot and then detaches itself, so it
        // needs no cleanup in onDestroy. The checks below run when that snapshot arrives, after
        // onStart has returned.
        mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("name")) {
                    // toString accepts any stored type. A field is only overwritten when its key
                    // exists, so a missing key keeps the value from an earlier onStart of this
                    // instance.
                    username = dataSnapshot.child("name").getValue().toString();
                }
                if (dataSnapshot.hasChild("country")) {
                    userCountry = dataSnapshot.child("country").getValue().toString();
                }
                if (dataSnapshot.hasChild("profile_photo")) {
                    profilePhoto = dataSnapshot.child("profile_photo").getValue().toString();
                }
                // Then checked in this order: a missing name, country or photo opens its setup
                // screen; a complete profile marks the user online.
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(MainActivity.this, "Please provide first name and last name", Toast.LENGTH_LONG).show();
                    Intent setupIntent = new Intent(MainActivity.this, NamesActivity.class);
                    startActivity(setupIntent);
                    finish();
                } else if (TextUtils.isEmpty(userCountry)) {
                    Toast.makeText(MainActivity.this, "Please provide country and city", Toast.LENGTH_LONG).show();
                    Intent countryIntent = new Intent(MainActivity.this, CountryAndCityActivity.class);
                    startActivity(countryIntent);
                    finish();
                } else if (TextUtils.isEmpty(profilePhoto)) {
                    Toast.makeText(MainActivity.this, "Please add a Display  Photo", Toast.LENGTH_LONG).show();
                    Intent profileIntent = new Intent(MainActivity.this, ProfilePhotoActivity.class);
                    startActivity(profileIntent);
                    finish();
                } else {
                    // Stores the string "true". onStop later replaces it with a server timestamp,
                    // so "online" holds either that string or a number of milliseconds.
                    mDatabaseUsers.child(currentUser.getUid()).child("online").setValue("true");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The guard is needed because signOut clears the user before finishing, and a signed-out
        // visitor reaches onStop after the redirect in onStart.
        if (mAuth.getCurrentUser() != null) {
            // The server replaces ServerValue.TIMESTAMP with its own clock in milliseconds when it
            // applies the write, so the last-seen time does not depend on the device clock.
            mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("online").setValue(ServerValue.TIMESTAMP);
        }


    }

    public void signOut() {
        // The write has to come before signOut, because afterwards getCurrentUser returns null and
        // there is no uid to write under. onStop then skips its own write.
        mDatabaseUsers.child(mAuth.getCurrentUser().getUid()).child("online").setValue(ServerValue.TIMESTAMP);
        mAuth.signOut();
        progressBar.setVisibility(View.VISIBLE);
        Intent signOut = new Intent(MainActivity.this, MainLoginActivity.class);
        startActivity(signOut);
        // finish keeps back from returning here, and onDestroy then detaches the listeners.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches "header" and, if a post has arrived, "postHeader". The onStart read has already
        // detached itself.
        listeners.removeAll();
    }
}
