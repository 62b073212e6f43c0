package org.lanrenia.helloapp.activities;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Sends a report on the profile given by the "user_id" extra, pushed under ProfileReports/<user_id>.
 */
public class ProfileReportActivity extends PostReportActivity {

    @Override
    protected DatabaseReference reportNode() {
        return FirebaseDatabase.getInstance().getReference("ProfileReports").child(getIntent().getExtras().getString("user_id"));
    }
}
