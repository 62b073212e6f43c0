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

import java.util.List;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.SlideShow;

/**
 * Shows each SlideShow from the given list as a slide_show_row item; the row shows the name of the
 * friend whose FriendsSlideShow entry holds the item's slide_key, read by live database listeners.
 */
public class ShowAdapter extends RecyclerView.Adapter<ShowAdapter.ShowViewHolder> {

    private List<SlideShow> _slideShows;

    private DatabaseReference mSlideDatabase;
    private DatabaseReference mUserDatabase;
    private DatabaseReference mCurrentUserSlide;
    private DatabaseReference mFriendsDatabase,mFriendsSlideShow;

    private Context context;

    private String mCurrentUser;

    private FirebaseAuth mAuth;
    private FirebaseDatabase database;

    public ShowAdapter(Context c, List<SlideShow> l) {
        _slideShows = l;
        context = c;
    }

    @NonNull
    @Override
    public ShowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.slide_show_row,parent,false);

        mAuth = FirebaseAuth.getInstance();
        // A user must be signed in before the first row is created; getCurrentUser() returning
        // null here throws a NullPointerException.
        mCurrentUser = mAuth.getCurrentUser().getUid();
        database = FirebaseDatabase.getInstance();

        mSlideDatabase = database.getReference("SlideShow");
        mUserDatabase = database.getReference("Users");
        mCurrentUserSlide = database.getReference("UserSlideShow");
        // The friends paths are scoped to the signed-in user's uid.
        mFriendsDatabase = database.getReference("Friends").child(mCurrentUser);
        mFriendsSlideShow = database.getReference("FriendsSlideShow").child(mCurrentUser);

        // keepSynced keeps these paths cached and refreshed locally even while no listener is
        // attached.
        mSlideDatabase.keepSynced(true);
        mCurrentUserSlide.keepSynced(true);

        return new ShowViewHolder(v);
    }

    // A row that leaves the list stops hearing the story it showed.
    @Override
    public void onViewRecycled(@NonNull ShowViewHolder holder) {
        holder.listeners.removeAll();
    }

    @Override
    public void onBindViewHolder(@NonNull final ShowViewHolder viewHolder, int position) {

        viewHolder.listeners.removeAll();
        final String slide_key = _slideShows.get(position).getSlide_key();

        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each child key under FriendsSlideShow/<uid> is read as a Users key. Only the child
                // whose slide_key is this row's names the row.
                for (DataSnapshot mainDataSnapshot : dataSnapshot.getChildren()) {
                    final String key = mainDataSnapshot.getKey();
                    if (!slide_key.equals(mainDataSnapshot.child("slide_key").getValue())) {
                        continue;
                    }

                    viewHolder.listeners.add("user", mUserDatabase.child(key), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()){
                                // A user node without a "name" child leaves the name empty.
                                String name = (String) dataSnapshot.child("name").getValue();
                                viewHolder.username.setText(name);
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
        };

        // The listener stays attached until the row is bound again. It fires once with the current
        // data and again on every change below FriendsSlideShow/<uid>.
        viewHolder.listeners.add("friendsSlideShow", mFriendsSlideShow, eventListener);
    }

    @Override
    public int getItemCount() {
        return _slideShows.size();
    }

    public class ShowViewHolder extends RecyclerView.ViewHolder {

        View view;
        Listeners listeners = new Listeners();
        TextView username,countView,dateView;
        ImageView slideView;


        public ShowViewHolder(@NonNull View itemView) {
            super(itemView);

            view = itemView;

            username = (TextView) view.findViewById(R.id.username);
            countView = (TextView) view.findViewById(R.id.slideCount);
            slideView = (ImageView) view.findViewById(R.id.slideShowView);
            dateView = (TextView) view.findViewById(R.id.timeView);

        }
    }
}
