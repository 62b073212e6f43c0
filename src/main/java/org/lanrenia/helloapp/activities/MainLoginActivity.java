/*
 * Entry screen. If a Firebase user is already signed in, it jumps straight to MainActivity without
 * inflating any layout. Otherwise it shows an email and password form: signIn validates the fields
 * and calls Firebase Auth, and success goes through openMain. The register button hides the form
 * and places RegisterFragment in its container.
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

import org.lanrenia.helloapp.R;
import org.lanrenia.helloapp.fragments.RegisterFragment;

/**
 * Launcher: goes straight to MainActivity when someone is signed in, otherwise shows the email and
 * password sign-in form and hosts RegisterFragment.
 */
public class MainLoginActivity extends AppCompatActivity {

    private EditText mEmail;
    private EditText mPassword;
    private View mLoginForm;
    private ProgressDialog mProgress;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuth = FirebaseAuth.getInstance();
        // The return skips all view setup, because the layout is never inflated on this path and
        // findViewById would find nothing.
        if (mAuth.getCurrentUser() != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_main_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mLoginForm = findViewById(R.id.loginForm);
        mEmail = (EditText) findViewById(R.id.inputEmail);
        mPassword = (EditText) findViewById(R.id.inputPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        Button btnRegister = (Button) findViewById(R.id.btnRegister);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // replace swaps whatever is in registerContainer, so repeated taps do not stack
                // copies of the fragment. The transaction is not added to the back stack, so Back
                // leaves the activity instead of restoring the form.
                mLoginForm.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.registerContainer, new RegisterFragment())
                        .commit();
            }
        });
    }

    private void signIn() {
        String email = mEmail.getText().toString().trim();
        // Only the email is trimmed; the password is sent exactly as typed.
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(MainLoginActivity.this, "Please enter your email and password", Toast.LENGTH_SHORT).show();
            return;
        }
        mProgress.setMessage("Signing in...");
        mProgress.show();
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // The dialog is dismissed before either branch runs, so it is closed on both
                // success and failure.
                mProgress.dismiss();
                if (task.isSuccessful()) {
                    openMain();
                } else {
                    // Shows Firebase's own error text, such as a wrong password or unknown user,
                    // and keeps the form for another attempt.
                    Toast.makeText(MainLoginActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Finishing removes the login screen from the back stack, so Back from MainActivity does not
     * return to it. Both the signed-in shortcut and a successful sign-in end here.
     */
    private void openMain() {
        startActivity(new Intent(MainLoginActivity.this, MainActivity.class));
        finish();
    }
}
