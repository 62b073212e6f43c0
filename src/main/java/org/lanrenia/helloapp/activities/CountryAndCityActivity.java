/*
 * Setup step that saves the signed-in user's country and city under Users/<uid>. The Next button
 * validates both fields, then updateUserInfo shows a blocking progress dialog and merges the two
 * values into the node. Success moves on to ProfilePhotoActivity and closes this screen; failure
 * shows a toast and leaves the form as it was.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

/**
 * Setup step that stores the signed-in user's country and city, then continues to
 * ProfilePhotoActivity.
 */
public class CountryAndCityActivity extends AppCompatActivity {

    private EditText inputCountry, inputCity;
    private DatabaseReference mDatabase;
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_and_city);
        getSupportActionBar().setTitle("Country and city");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // Points at Users/<uid> of the signed-in user, so a user must already be signed in when
        // this step starts.
        mDatabase = FirebaseDatabase.getInstance().getReference("Users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        mProgress = new ProgressDialog(this);
        // A non-cancelable dialog cannot be dismissed with Back while the write is pending; only
        // the completion callback dismisses it.
        mProgress.setCancelable(false);
        inputCountry = (EditText) findViewById(R.id.inputCountry);
        inputCity = (EditText) findViewById(R.id.inputCity);
        Button btnNext = (Button) findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String country = inputCountry.getText().toString().trim();
                String city = inputCity.getText().toString().trim();
                // Both values are trimmed first, so a field holding only spaces counts as missing.
                if (TextUtils.isEmpty(country) || TextUtils.isEmpty(city)) {
                    Snackbar.make(view, "Please add country and city", Snackbar.LENGTH_LONG).show();
                } else {
                    updateUserInfo(country, city);
                }
            }
        });
    }

    private void updateUserInfo(String country, String city) {
        mProgress.setMessage("Please wait...");
        mProgress.show();
        // updateChildren merges only these two keys, leaving the email, names and other fields
        // already stored on the user node untouched.
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("country", country);
        taskMap.put("city", city);
        mDatabase.updateChildren(taskMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                mProgress.dismiss();
                if (task.isSuccessful()) {
                    startActivity(new Intent(CountryAndCityActivity.this, ProfilePhotoActivity.class));
                    // Finishing takes this step off the back stack, so pressing Back on the photo
                    // screen does not return here.
                    finish();
                } else {
                    // The form keeps its text, so the user can press Next again to retry the same
                    // write.
                    Toast.makeText(CountryAndCityActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
