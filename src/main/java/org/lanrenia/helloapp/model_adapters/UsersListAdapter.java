/*
 * Stores a context and a list of Users but reports zero items. A RecyclerView using it therefore
 * shows no rows and does not call its create or bind methods.
 */
package org.lanrenia.helloapp.model_adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import org.lanrenia.helloapp.models.Users;

public class UsersListAdapter extends RecyclerView.Adapter<UsersListAdapter.UsersListViewHolder> {

    private List<Users> _users;

    private DatabaseReference mDatabase;
    private DatabaseReference mDatabaseUsers;
    private DatabaseReference mFriendsDatabase;
    private DatabaseReference mBlockDatabase;

    private String mCurrent_state;

    private Context context;

    private FirebaseAuth mAuth;
    private FirebaseUser mCurrentUser;
    private FirebaseDatabase database;

    private boolean mProcessPaddy = false;

    /**
     * Keeps both arguments by reference without copying the list.
     */
    public UsersListAdapter(Context context, List<Users> _users) {
        this.context = context;
        this._users = _users;
    }


    @NonNull
    @Override
    public UsersListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Only reached if the count is above zero, which getItemCount never reports.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull UsersListViewHolder viewHolder, int i) {

    }

    @Override
    public int getItemCount() {
        // A fixed 0, independent of the list's size.
        return 0;
    }


    /**
     * Wraps the inflated item view without looking up any child views.
     */
    public class UsersListViewHolder extends RecyclerView.ViewHolder {
        public UsersListViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
