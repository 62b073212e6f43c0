// Stand-in for FirebaseUI-database: a RecyclerView adapter kept in step with a query's children.
package com.firebase.ui.database;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> mOptions;
    private final List<DataSnapshot> mSnapshots = new ArrayList<>();
    private ChildEventListener mListener;

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        mOptions = options;
    }

    public void startListening() {
        if (mListener != null) {
            return;
        }
        mListener = mOptions.mQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                int index = indexAfter(previousChildName);
                mSnapshots.add(index, snapshot);
                notifyItemInserted(index);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
                int index = indexOf(snapshot.getKey());
                mSnapshots.set(index, snapshot);
                notifyItemChanged(index);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                int index = indexOf(snapshot.getKey());
                mSnapshots.remove(index);
                notifyItemRemoved(index);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
                int from = indexOf(snapshot.getKey());
                mSnapshots.remove(from);
                int to = indexAfter(previousChildName);
                mSnapshots.add(to, snapshot);
                notifyItemMoved(from, to);
            }

            // A cancelled query is dropped silently in this stub, whereas FirebaseUI passes the
            // error to the adapter's onError, which logs a warning.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    public void stopListening() {
        if (mListener == null) {
            return;
        }
        mOptions.mQuery.removeEventListener(mListener);
        mListener = null;
        mSnapshots.clear();
        notifyDataSetChanged();
    }

    private int indexOf(String key) {
        for (int i = 0; i < mSnapshots.size(); i++) {
            if (mSnapshots.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private int indexAfter(String previousChildName) {
        return previousChildName == null ? 0 : indexOf(previousChildName) + 1;
    }

    @NonNull
    public T getItem(int position) {
        return mSnapshots.get(position).getValue(mOptions.mModelClass);
    }

    @NonNull
    public DatabaseReference getRef(int position) {
        return mSnapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);
}
