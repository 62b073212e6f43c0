package org.lanrenia.helloapp.dialogs;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Dialog-style screen listing who marked one comment, keyed by the "comm_id" intent extra: the reply
 * marks screen over Street/ComMark/<comm_id>.
 */
public class CommentMarkActivity extends ReplyMarkActivity {

    @Override
    protected DatabaseReference markNode() {
        return FirebaseDatabase.getInstance().getReference().child("Street").child("ComMark")
                .child(getIntent().getExtras().getString("comm_id"));
    }
}
