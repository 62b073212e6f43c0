package org.lanrenia.helloapp.dialogs;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Dialog-style screen listing who marked one post, keyed by the "post_id" intent extra: the reply
 * marks screen over Street/Marks/<post_id>.
 */
public class MarkActivity extends ReplyMarkActivity {

    @Override
    protected DatabaseReference markNode() {
        return FirebaseDatabase.getInstance().getReference().child("Street").child("Marks")
                .child(getIntent().getExtras().getString("post_id"));
    }
}
