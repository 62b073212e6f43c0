/*
 * Collects a first and last name, saves them under the signed-in user's node in the Firebase
 * Realtime Database, and then opens CountryAndCityActivity. onCreate binds the views and reads
 * connectivity once. The button handler checks that reading and the input, then passes both names
 * to updateUserInfo. That method shows a blocking progress dialog, writes three fields in one
 * update and, on completion, either moves on or reports failure.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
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

import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;

public class NamesActivity extends AppCompatActivity {

    private EditText inputFirstName, inputLastName, inputCity;
    private Button btnNext;
    /**
     * Set once in onCreate and never refreshed, so the button handler does not see a connection
     * lost or regained later.
     */
    private boolean isConnected = false;
    private FirebaseAuth  mAuth;
    private FirebaseDatabase database;
    private DatabaseReference mDatabase;
    private ProgressDialog mProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_names);
        getSupportActionBar().setTitle("Name");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
        // Points at Users/<uid>; getUid is called directly, so a signed-in user must exist before
        // this activity starts.
        mDatabase = database.getReference("Users").child(mAuth.getCurrentUser().getUid());
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        mProgress = new ProgressDialog(this);
        // Not cancelable, so the user cannot back out while the write is pending; both completion
        // branches dismiss it.
        mProgress.setCancelable(false);
        inputFirstName = (EditText) findViewById(R.id.first_name);
        inputLastName = (EditText) findViewById(R.id.last_name);
        inputCity = (EditText) findViewById(R.id.inputCity);
        btnNext = (Button) findViewById(R.id.btnReg);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String Fname = inputFirstName.getText().toString().trim();
                String LName = inputLastName.getText().toString().trim();
                // Checks run in order, so a missing connection is reported before empty input.
                // Input is refused only when both names are empty, so one name alone is accepted.
                if (!isConnected){
                    Snackbar.make(view, "No internet connection", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else if (TextUtils.isEmpty(Fname)&& TextUtils.isEmpty(LName)){
                    Snackbar.make(view, "Please add username", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {updateUserInfo(Fname, LName);
                }
            }
        });
    }


    private void updateUserInfo(String fName, String lName) {
        mProgress.setMessage("Please wait...");
        mProgress.show();
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("first_name", fName);
        taskMap.put("last_name", lName);
        // Combined display name: "Ann" and "Lee" give "Ann Lee"; with an empty last name it
        // becomes "Ann " with a trailing space.
        taskMap.put("name", fName+" "+lName);
        // updateChildren writes only these three keys, leaving any other fields under the user
        // node as they are.
        mDatabase.updateChildren(taskMap).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful()) {
                    mProgress.dismiss();

                    Intent intent = new Intent(NamesActivity.this, CountryAndCityActivity.class);
                    startActivity(intent);
                    // Removing this screen means pressing back on the next one does not return
                    // here.
                    finish();
                }else{
                    mProgress.dismiss();
                    Toast.makeText(NamesActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
