/*
 * Shows search results as rows holding the name and photo from each NewSearch record, plus a
 * verify badge kept live from that user's Users entry. filterList swaps in a new result list and
 * redraws every row. A tap goes to the listener set through setOnitemClickListener, when one is
 * set. The Users reference is set in onCreateViewHolder, which runs before any bind, and each
 * holder's listener is dropped on rebind and on recycle.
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

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.classes.Listeners;
import org.lanrenia.helloapp.models.NewSearch;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder>{

    private Context context;
    private ArrayList<NewSearch> _search;
    private int selectedPosition;
    /**
     * Null until setOnitemClickListener is called; taps are ignored while it is null.
     */
    private OnitemClickListener onitemClickListener;

    private FirebaseDatabase database;
    private DatabaseReference mUsersDatabase;

    public SearchAdapter(Context context, ArrayList<NewSearch> search){
        this.context = context;
        _search = search;
    }

    /**
     * Replaces the list reference rather than copying it. For example, a three-item filtered list
     * makes getItemCount return 3 and every row rebind.
     */
    public void filterList(ArrayList<NewSearch> filteredList) {
        _search = filteredList;
        SearchAdapter.this.notifyDataSetChanged();
    }

    public void setOnitemClickListener(OnitemClickListener itemClickListener){
        this.onitemClickListener = itemClickListener;
    }


    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        View v = LayoutInflater.from(context).inflate(R.layout.search_row,viewGroup,false);



        database = FirebaseDatabase.getInstance();
        // onBindViewHolder reads mUsersDatabase, so it must be set here before the first bind.
        mUsersDatabase = database.getReference("Users");


        return new SearchViewHolder(v);
    }

    // A row that leaves the list stops hearing the user it showed.
    @Override
    public void onViewRecycled(@NonNull SearchViewHolder holder) {
        holder.listeners.removeAll();
    }

    @Override
    public void onBindViewHolder(final SearchViewHolder holder, final int position) {
        // Drops the listener that an earlier bind attached, so the old user's verify changes no
        // longer reach this holder.
        holder.listeners.removeAll();

        final NewSearch search = _search.get(position);


        // A live listener keyed by getUid(), held until the row is bound again, keeps the badge in
        // step with the user's "verify" value. The badge is shown only for the string form "true".
        holder.listeners.add("user", mUsersDatabase.child(search.getUid()), new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild("verify")) {
                    String mVerify = dataSnapshot.child("verify").getValue().toString();

                    if (mVerify.equals("true")) {

                        holder.mVerifyView.setVisibility(View.VISIBLE);

                    }
                    else{
                        holder.mVerifyView.setVisibility(View.GONE);
                    }
                }
                else{
                    holder.mVerifyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Name and photo come from the search record once per bind; only the badge follows live
        // database changes.
        holder.userName.setText(search.getName());

        // Picasso shows the user drawable while loading and again if the load fails.
        Picasso.with(context).load(search.getThumbnail()).error(R.drawable.user).placeholder(R.drawable.user).into(holder.mProfileImage);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onitemClickListener != null){
                    // position is the one captured at bind time. itemView and view are the same
                    // object here, since the click listener sits on itemView.
                    onitemClickListener.onItemClickListener(holder.itemView,view,search,position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return _search.size();
    }

    /**
     * The value is stored and returned as is, with no range check.
     */
    public void setSelectedPosition(int i){
        selectedPosition = i;
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }


    /**
     * The id is the position itself, so an item's id changes when it moves in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Every position is its own view type, so a holder is reused only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    /**
     * Receives the row view, the clicked view, the record and its position at bind time.
     */
    public interface OnitemClickListener{
        void onItemClickListener(View itemView, View view, NewSearch search, int adapterPosition);
    }

    /**
     * Looks up and casts its views once at construction; its listeners belong to this holder
     * alone.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder{

        TextView userCountry,userName;
        ImageView mProfileImage,mVerifyView;
        Listeners listeners = new Listeners();

        public SearchViewHolder(View v) {
            super(v);

            userName = (TextView) v.findViewById(R.id.userName);
            mProfileImage = (ImageView) v.findViewById(R.id.profilePhoto);
            mVerifyView = (ImageView) v.findViewById(R.id.verifyView);
        }
    }
}
