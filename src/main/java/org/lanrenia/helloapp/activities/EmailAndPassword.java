/*
 * Registration step: creates a Firebase Auth account from the email and password fields, then
 * writes the new user's node under Users/<uid>. createAccount validates the input and starts the
 * auth call; on success saveUser merges email, uid, join date and watcher into the node, and only
 * after that write succeeds does the flow move on to NamesActivity. One progress dialog stays
 * visible across both asynchronous steps and is dismissed in whichever callback ends the sequence.
 */
package org.lanrenia.helloapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.lanrenia.helloapp.R;

/**
 * Registration step that creates the account and its "Users" node {email, time}, then continues to
 * NamesActivity.
 */
public class EmailAndPassword extends AppCompatActivity {

    private EditText mEmail;
    private EditText mPassword;
    private ProgressDialog mProgress;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_and_password);
        getSupportActionBar().setTitle("Email and password");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mAuth = FirebaseAuth.getInstance();
        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mEmail = (EditText) findViewById(R.id.inputEmail);
        mPassword = (EditText) findViewById(R.id.inputPassword);
        Button btnCreate = (Button) findViewById(R.id.btnCreate);

        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccount();
            }
        });
    }

    private void createAccount() {
        // The email is trimmed but the password is not, so spaces typed in the password are kept
        // as part of it. The email is final because the completion callback captures it.
        final String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(EmailAndPassword.this, "Please enter your email and password", Toast.LENGTH_SHORT).show();
            return;
        }
        // This dialog is not dismissed here on success. It stays up until saveUser's write
        // completes, so the user cannot press create again in between.
        mProgress.setMessage("Creating your account...");
        mProgress.show();
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // A successful createUserWithEmailAndPassword also signs the new account in,
                    // which is why saveUser can read the uid from getCurrentUser().
                    saveUser(email);
                } else {
                    mProgress.dismiss();
                    // The Firebase exception's own message is shown, so the user sees the actual
                    // reason the account could not be created.
                    Toast.makeText(EmailAndPassword.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void saveUser(String email) {
        // updateChildren merges these keys into Users/<uid> and does not replace the node, so
        // values already stored there are kept.
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("email", email);
        // The search screens read each user's uid from the user's own node.
        userMap.put("uid", mAuth.getCurrentUser().getUid());
        // The join date as text; UserProfileActivity shows it as "Joined <time>".
        userMap.put("time", DateFormat.getDateInstance().format(new Date()));
        // ShareActivity reads the post owner's "watcher" as a boolean and fails without it.
        userMap.put("watcher", false);
        // The uid is read from the signed-in account, so the node's path and its stored "uid"
        // value are the same string.
        FirebaseDatabase.getInstance().getReference("Users").child(mAuth.getCurrentUser().getUid())
                .updateChildren(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                mProgress.dismiss();
                if (task.isSuccessful()) {
                    startActivity(new Intent(EmailAndPassword.this, NamesActivity.class));
                    finish();
                } else {
                    Toast.makeText(EmailAndPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
