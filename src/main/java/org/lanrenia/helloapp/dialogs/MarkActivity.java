package org.lanrenia.helloapp.dialogs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.activities.UserProfileActivity;
import org.lanrenia.helloapp.models.Marks;

/**
 * Dialog-style screen listing who marked one post, keyed by the "post_id" intent extra.
 */
public class MarkActivity extends AppCompatActivity {

    private RecyclerView mRecycler;
    private String mCurrentUser;
    private DatabaseReference mMarkDatabase, mUserDatabase, mBlockDatabase;
    private FirebaseDatabase database;

    private FirebaseRecyclerAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private FirebaseAuth mAuth;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_mark);
        setFinishOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        getWindow().setDimAmount(0);

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser().getUid();

        database = FirebaseDatabase.getInstance();
        mBlockDatabase = database.getReference().child("BlockList");
        mMarkDatabase = markNode();
        mUserDatabase = database.getReference().child("Users");

        mRecycler = (RecyclerView) findViewById(R.id.replyMarkList);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(mLayoutManager);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.container);
        mRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        loadMark();
        adapter.startListening();
    }

    /**
     * The node that lists who marked: Street/Marks/<post_id>. CommentMarkActivity lists a
     * comment's instead.
     */
    protected DatabaseReference markNode() {
        return database.getReference().child("Street").child("Marks").child(getIntent().getExtras().getString("post_id"));
    }

    private void loadMark() {

        FirebaseRecyclerOptions<Marks> options = new FirebaseRecyclerOptions.Builder<Marks>().setQuery(mMarkDatabase, Marks.class).build();

        adapter = new FirebaseRecyclerAdapter<Marks, MarkViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final MarkViewHolder holder, int position, @NonNull Marks model) {
                final String user_key = getRef(position).getKey();

                mUserDatabase.child(user_key).addValueEventListener(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {
                            String name = dataSnapshot.child("name").getValue().toString();
                            String thumbnail = dataSnapshot.child("thumbnail").getValue().toString();
                            holder.setName(name);
                            holder.setThumbnail(thumbnail, MarkActivity.this);

                            if (dataSnapshot.hasChild("verify")
                                    && dataSnapshot.child("verify").getValue().toString().equals("true")) {
                                holder.mVerifyView.setVisibility(View.VISIBLE);
                            } else {
                                holder.mVerifyView.setVisibility(View.GONE);
                            }
                        }
                    }
                    @Override public void onCancelled(DatabaseError databaseError) {
                    }
                });

                mBlockDatabase.addValueEventListener(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.child(user_key).hasChild(mCurrentUser)
                                || dataSnapshot.child(mCurrentUser).hasChild(user_key))
                            holder.mView.setVisibility(View.GONE);
                        else
                            holder.mView.setVisibility(View.VISIBLE);
                    }
                    @Override public void onCancelled(DatabaseError databaseError) {
                    }
                });

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {

                        if (!mAuth.getCurrentUser().getUid().equals(user_key)) {

                            Intent profileIntent = new Intent(MarkActivity.this, UserProfileActivity.class);
                            profileIntent.putExtra("user_id", user_key);
                            startActivity(profileIntent);

                        }

                    }
                });

            }

            @NonNull
            @Override
            public MarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mark_row, parent, false);
                return new MarkViewHolder(view);
            }
        };

        mRecycler.setAdapter(adapter);
    }

    public static class MarkViewHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView mProfile, mVerifyView;
        TextView mTextView;

        public MarkViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            mProfile = (ImageView) mView.findViewById(R.id.profilePhoto);
            mTextView = (TextView) mView.findViewById(R.id.userName);
            mVerifyView = (ImageView) mView.findViewById(R.id.verifyView);
        }

        public void setName(String name) {
            mTextView.setText(name);
        }

        public void setThumbnail(String thumbnail, MarkActivity markActivity) {
            Picasso.with(markActivity).load(thumbnail).placeholder(R.drawable.user).error(R.drawable.user).into(mProfile);
        }

    }

}
