/*
 * Lists stories as stories_row items. Each bound row listens live to its SlideShow/<slide_key>
 * node and, once that node arrives, to the author's Users node and to the whole StoryLove tree,
 * filling in the time, caption, picture, name, avatar, verified badge and love icon. The listeners
 * are kept on the holder so that binding or recycling the row can drop them first. A click on the
 * love icon reads StoryLove once and adds or removes StoryLove/<slide_key>/<uid>, which the live
 * love listener then turns into the filled or empty icon. A signed-in Firebase user is required
 * from holder creation on.
 */
package org.lanrenia.helloapp.model_adapters;

import android.content.Context;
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
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.GetTimeAgo;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.Stories;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.StoriesViewHolder> {

    /**
     * Held by reference, so changes made by the owner show after the matching notify call; each
     * item supplies only its slide key.
     */
    private List<Stories> _stories;

    private DatabaseReference mSlideDatabase;
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mStoryLoveDatabase;

    private Context context;

    private FirebaseDatabase database;

    private FirebaseAuth mAuth;

    private String mCurrentUser;

    // Set on a love click so the toggle is applied only once by the one-shot read
    private boolean mProcessLove = false;

    public StoriesAdapter(Context context, List<Stories> stories) {
        _stories = stories;
        this.context = context;
    }

    @NonNull
    @Override
    public StoriesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.stories_row,parent,false);

        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser() must return a user here, because with nobody signed in the getUid()
        // call throws. These fields are fetched again on every holder creation.
        mCurrentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();

        mSlideDatabase = database.getReference("SlideShow");
        mDatabaseUsers = database.getReference("Users");
        mStoryLoveDatabase = database.getReference("StoryLove");

        // keepSynced keeps these three paths cached and current locally even while no listener is
        // attached, so a rebound row can show data without waiting on the network.
        mSlideDatabase.keepSynced(true);
        mDatabaseUsers.keepSynced(true);
        mStoryLoveDatabase.keepSynced(true);

        return new StoriesViewHolder(v);
    }

    // A row that leaves the list stops hearing the story it showed.
    @Override
    public void onViewRecycled(@NonNull StoriesViewHolder holder) {
        holder.listeners.removeAll();
    }

    @Override
    public void onBindViewHolder(@NonNull StoriesViewHolder viewHolder, int position) {
        // Holders are reused for other positions, so the previous story's listeners are dropped
        // before this one's are added. Without this, an old listener could overwrite the row with
        // another story.
        viewHolder.listeners.removeAll();
        final String slide_key = _stories.get(position).getSlide_key();

        // Fires with the current SlideShow/<slide_key> node and again on every change, so the row
        // refreshes without rebinding. Binding the row again drops it and the listeners it added.
        viewHolder.listeners.add("slide", mSlideDatabase.child(slide_key), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    // Each of these five children must exist, because a missing one makes
                    // getValue() return null and toString() throw.
                    String uid = dataSnapshot.child("uid").getValue().toString();
                    String caption = dataSnapshot.child("caption").getValue().toString();
                    String image = dataSnapshot.child("image").getValue().toString();
                    String date = dataSnapshot.child("date").getValue().toString();
                    String time = dataSnapshot.child("time").getValue().toString();
                    //Time Of Story
                    GetTimeAgo getTimeAgo = new GetTimeAgo();
                    // time holds a number as text: for example "1500" is parsed to 1500L, and a
                    // non-numeric value throws NumberFormatException.
                    String lastSeenTime = getTimeAgo.getTimeAgo(Long.parseLong(time), context);
                    viewHolder.tvTimeView.setText(lastSeenTime);
                    //Caption
                    viewHolder.captionView.setText(caption);
                    //Image
                    Picasso.with(context)
                            .load(image)
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.placeholder)
                            .into(viewHolder.storyPhoto);
                    //The love button icon changes based on the user
                    viewHolder.listeners.add("love", mStoryLoveDatabase, new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // This listens on all of StoryLove, so it runs when any story is
                            // loved. The icon is filled only when StoryLove/<slide_key> has a
                            // child keyed by the current uid.
                            if(dataSnapshot.child(slide_key).hasChild(mAuth.getCurrentUser().getUid())){

                                viewHolder.loveView.setImageResource(R.drawable.ic_love);

                            }else {

                                viewHolder.loveView.setImageResource(R.drawable.ic_love_empty);

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

                    // Added from inside the slide listener because the author uid comes from the
                    // slide node, so each change to the slide runs these adds again.
                    viewHolder.listeners.add("user", mDatabaseUsers.child(uid), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()){
                                String name = (String) dataSnapshot.child("name").getValue();
                                String thumbnail = (String) dataSnapshot.child("thumbnail").getValue();

                                viewHolder.username.setText(name);
                                //Image
                                Picasso.with(context)
                                        .load(thumbnail)
                                        .placeholder(R.drawable.user)
                                        .into(viewHolder.profilePhoto);
                                //Verify Users
                                if(dataSnapshot.hasChild("verify")){
                                    // A stored boolean true and the string "true" both read as
                                    // "true" and show the badge, while any other value, or no
                                    // verify child, hides it. Every branch sets visibility because
                                    // the view may carry state from an earlier row.
                                    String verify = dataSnapshot.child("verify").getValue().toString();
                                    if(verify.equals("true")){
                                        viewHolder.verifyView.setVisibility(View.VISIBLE);
                                    }else {
                                        viewHolder.verifyView.setVisibility(View.GONE);
                                    }
                                }else {
                                    viewHolder.verifyView.setVisibility(View.GONE);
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

        // A new click listener is set on every bind and replaces the one from the row's previous
        // story, so a click toggles the slide_key that is bound now.
        viewHolder.loveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click reads StoryLove once. Only a callback that sees the flag set toggles;
                // both branches clear it.
                mProcessLove  = true;
                // The flag is one adapter field shared by every row, not one per holder, and a
                // read that finds it cleared does nothing.
                mStoryLoveDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(mProcessLove){
                            // Example: if StoryLove/<slide_key>/<uid> exists the love is removed;
                            // otherwise StoryLove/<slide_key>/<uid>/uid is set to the uid, which
                            // creates the node. The live love listener then flips the icon.
                            if(dataSnapshot.child(slide_key).hasChild(mAuth.getCurrentUser().getUid())){

                                mStoryLoveDatabase.child(slide_key).child(mAuth.getCurrentUser().getUid()).removeValue();
                                mProcessLove = false;

                            }else {

                                mStoryLoveDatabase.child(slide_key).child(mAuth.getCurrentUser().getUid())
                                        .child("uid").setValue(mAuth.getCurrentUser().getUid());
                                mProcessLove = false;

                            }
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the list alone, so it must match what the owner last notified
        // about.
        return _stories.size();
    }

    public class StoriesViewHolder extends RecyclerView.ViewHolder {
        View mView;
        /**
         * One Listeners object per holder collects every database listener the row adds, so they
         * can be removed together on rebind or recycle.
         */
        Listeners listeners = new Listeners();
        ImageView profilePhoto,storyPhoto,loveView,verifyView;
        TextView username,captionView,tvTimeView;

        public StoriesViewHolder(@NonNull View itemView) {
            super(itemView);

            mView = itemView;

            // Child views are looked up once per inflated row and reused on every bind.
            username = (TextView) mView.findViewById(R.id.userName);
            loveView = (ImageView) mView.findViewById(R.id.love);
            profilePhoto = (ImageView) mView.findViewById(R.id.profilePhoto);
            verifyView = (ImageView) mView.findViewById(R.id.verifyView);
            storyPhoto = (ImageView) mView.findViewById(R.id.storyImage);
            captionView = (TextView) mView.findViewById(R.id.captionView);
            tvTimeView = (TextView) mView.findViewById(R.id.tvTime);
        }
    }
}
