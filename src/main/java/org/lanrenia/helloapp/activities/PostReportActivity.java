/*
 * Files a report by pushing {from, reason, date} under a database node chosen by reportNode.
 * onCreate resolves that node once and wires the send button, and sendReport checks the reason,
 * builds the record and writes it. The screen closes only after the write succeeds. Because
 * reportNode is protected, a subclass can redirect the same form to another node.
 */
package org.lanrenia.helloapp.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;

/**
 * Sends a report on the post given by the "post_id" extra, pushed under PostReports/<post_id>.
 */
public class PostReportActivity extends AppCompatActivity {

    private EditText mReasonInput;
    private Button mButtonSend;

    private FirebaseAuth mAuth;
    private DatabaseReference mReportDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mAuth = FirebaseAuth.getInstance();
        // reportNode is called once, after mAuth is set, and every send reuses the reference. A
        // subclass override therefore runs during onCreate with the intent already available.
        mReportDatabase = reportNode();

        mReasonInput = (EditText) findViewById(R.id.inputReason);
        mButtonSend = (Button) findViewById(R.id.btnReport);

        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });
    }

    /** Reports on a post go under PostReports/<post_id>; ProfileReportActivity reports profiles. */
    protected DatabaseReference reportNode() {
        return FirebaseDatabase.getInstance().getReference("PostReports").child(getIntent().getExtras().getString("post_id"));
    }

    private void sendReport() {
        String reason = mReasonInput.getText().toString().trim();

        if (TextUtils.isEmpty(reason)) {
            Toast.makeText(PostReportActivity.this, "Please give a reason", Toast.LENGTH_SHORT).show();
        } else {
            // Abbreviated month, day, two-digit year, then the 12-hour time after a comma and
            // three spaces, using the device's default zone and locale.
            String date = new SimpleDateFormat("MMM d, yy,   h:mm a").format(Calendar.getInstance().getTime());

            Map reportMap = new HashMap();
            reportMap.put("from", mAuth.getCurrentUser().getUid());
            reportMap.put("reason", reason);
            reportMap.put("date", date);

            // push() creates a new unique child each time, so repeated reports, even from the same
            // user, are all kept instead of overwriting each other.
            mReportDatabase.push().setValue(reportMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Toast.makeText(PostReportActivity.this, "Report sent", Toast.LENGTH_SHORT).show();
                        // finish runs only on success; after a failure the reason stays in the
                        // field so the user can send it again.
                        finish();
                    } else {
                        Toast.makeText(PostReportActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
