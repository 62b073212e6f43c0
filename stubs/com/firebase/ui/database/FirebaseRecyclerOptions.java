// Stand-in for FirebaseUI-database: what a FirebaseRecyclerAdapter lists (a query) and as what (a model class).
package com.firebase.ui.database;

import android.support.annotation.NonNull;

import com.google.firebase.database.Query;

public final class FirebaseRecyclerOptions<T> {

    final Query mQuery;
    final Class<T> mModelClass;

    private FirebaseRecyclerOptions(Query query, Class<T> modelClass) {
        mQuery = query;
        mModelClass = modelClass;
    }

    public static final class Builder<T> {

        private Query mQuery;
        private Class<T> mModelClass;

        @NonNull
        public Builder<T> setQuery(@NonNull Query query, @NonNull Class<T> modelClass) {
            mQuery = query;
            mModelClass = modelClass;
            return this;
        }

        @NonNull
        public FirebaseRecyclerOptions<T> build() {
            // Unlike FirebaseUI, whose build throws when setQuery was never called, this build
            // passes the null fields on.
            return new FirebaseRecyclerOptions<>(mQuery, mModelClass);
        }
    }
}
