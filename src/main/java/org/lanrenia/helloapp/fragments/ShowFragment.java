/*
 * Shows the signed-in user's own slides as one preview with a count, and below it a list of the
 * slides under FriendsSlideShow/<me>. loadUserSlideShow watches UserSlideShow/<me> and, for each
 * key found there, watches SlideShow/<key> to fill the preview. loadSlideShow appends each friend
 * slide to _slideShows, and the ShowAdapter is built over that list. onDestroyView detaches what
 * onCreateView attached and empties the list, so the next view's child listener rebuilds it
 * without duplicates.
 */
package org.lanrenia.helloapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.dialogs.StoriesActivity;
import org.lanrenia.helloapp.model_adapters.ShowAdapter;
import org.lanrenia.helloapp.models.SlideShow;

public class ShowFragment extends Fragment {

    //SwipeRefreshLayout
    private SwipeRefreshLayout mRefreshLayout;
    //Slide Show
    private ImageView mShowView;
    private FirebaseDatabase database;
    private FirebaseStorage storage;
    private String image = null;
    private String caption;
    private DatabaseReference mSlideDatabase;
    private DatabaseReference mCurrentUserSlide;
    private DatabaseReference mFriendsSlideShow;
    private String mCurrentUser;
    private FirebaseAuth mAuth;
    private RelativeLayout countLayout;
    private TextView slideCount;
    private TextView username;
    private TextView timeView;
    private ProgressBar mProgress;
    //Recycler View
    private RecyclerView mRecycler;
    private ShowAdapter showAdapter;
    /**
     * Items are only appended, by the child listener, and the adapter is notified each time;
     * onDestroyView empties the list.
     */
    private final List<SlideShow> _slideShows = new ArrayList<>();
    private LinearLayoutManager mLayoutManager;
    private final Listeners mListeners = new Listeners();
    /**
     * This listener is kept because it is attached directly rather than through mListeners, so
     * onDestroyView has to remove it itself.
     */
    private ChildEventListener mSlideListener;


    public ShowFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_show, container, false);
        //SwipeRefresh
        mRefreshLayout = view.findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mRefreshLayout.setRefreshing(false);
        //Slide Show
        mAuth = FirebaseAuth.getInstance();
        // A signed-in user is required, since getUid() is called on the result of
        // getCurrentUser().
        mCurrentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();
        mSlideDatabase = database.getReference("SlideShow");
        mCurrentUserSlide = database.getReference("UserSlideShow").child(mCurrentUser);
        mFriendsSlideShow = database.getReference("FriendsSlideShow").child(mCurrentUser);
        // keepSynced keeps the local cache of these two paths up to date even when no listener is
        // attached. It is not switched off in onDestroyView.
        mSlideDatabase.keepSynced(true);
        mCurrentUserSlide.keepSynced(true);
        mShowView = view.findViewById(R.id.slideShowView);
        username = view.findViewById(R.id.username);
        slideCount = view.findViewById(R.id.slideCount);
        countLayout = view.findViewById(R.id.countView);
        timeView = view.findViewById(R.id.timeView);
        loadUserSlideShow();
        //Recycler View
        mRecycler = view.findViewById(R.id.slideList);
        mLayoutManager = new LinearLayoutManager(getContext());
        // Reversed and stacked from the end, the last appended slide appears at the top: slides A,
        // B and C added in that order show as C, B, A from the top down.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecycler.setHasFixedSize(true);
        showAdapter = new ShowAdapter(getContext(), _slideShows);
        mRecycler.setLayoutManager(mLayoutManager);
        // The adapter is attached before loadSlideShow, so the first onChildAdded callback already
        // has an adapter to notify.
        mRecycler.setAdapter(showAdapter);
        loadSlideShow();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListeners.removeAll();
        // Dropping the adapter recycles the rows, which lets go of their listeners.
        mRecycler.setAdapter(null);
        mFriendsSlideShow.removeEventListener(mSlideListener);
        // The next view's listener adds every friend slide again.
        _slideShows.clear();
    }

    private void loadUserSlideShow() {
        mListeners.add("userSlides", mCurrentUserSlide, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A listener on SlideShow/<key> is added for each slide key, and replaced each
                // time this node changes. All of them write into the same image, time view and
                // click target, so the preview shows whichever slide's data arrives last. With no
                // slides the count view's visibility is not changed.
                for (DataSnapshot slideVal:dataSnapshot.getChildren()){
                    final String slidekey = slideVal.getKey();
                    countLayout.setVisibility(View.VISIBLE);
                    // This is the parent's child count, so it is the same on every pass; three
                    // slide keys show "3".
                    slideCount.setText(dataSnapshot.getChildrenCount() + "");
                    mListeners.add("slide " + slidekey, mSlideDatabase.child(slidekey), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()){
                                // image, time, date and uid must all exist, because getValue()
                                // gives null for a missing child and toString() then throws.
                                String slideImage = dataSnapshot.child("image").getValue().toString();
                                String slideTime = dataSnapshot.child("time").getValue().toString();
                                String slideDate = dataSnapshot.child("date").getValue().toString();
                                final String slide_uid = dataSnapshot.child("uid").getValue().toString();
                                // time must be a whole number; any other text makes parseLong
                                // throw NumberFormatException.
                                String lastSeenTime = GetTimeAgo.getTimeAgo(Long.parseLong(slideTime),getContext());
                                mShowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(getContext(),StoriesActivity.class);
                                        intent.putExtra("user_id", slide_uid);
                                        startActivity(intent);
                                    }
                                });
                                if (lastSeenTime == "an hour ago"){
                                    timeView.setText(slideDate);
                                } else{
                                    timeView.setText(lastSeenTime);
                                }
                                // The placeholder is shown while the image loads and again if it
                                // fails.
                                Picasso.with(getContext()).load(slideImage).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(mShowView);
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

    private void loadSlideShow() {
        // The first onChildAdded calls come once for each existing child, then one for each new
        // child. Only additions change the list; the other callbacks leave _slideShows as it is.
        mSlideListener = mFriendsSlideShow.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                SlideShow mSlide = dataSnapshot.getValue(SlideShow.class);
                _slideShows.add(mSlide);
                // notifyDataSetChanged rebinds every row, not just the new one.
                showAdapter.notifyDataSetChanged();
                // Any spinner started by a swipe is hidden when a friend slide arrives.
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
