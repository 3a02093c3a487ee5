/*
 * Signs a user in with Firebase Authentication and hands off to MainActivity, finishing itself so
 * Back does not return to the form. onCreate checks for an existing session before inflating any
 * layout. Otherwise the button runs signIn, which rejects empty fields locally and leaves the
 * answer to the asynchronous sign-in task.
 */
package com.garlenor.ilibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garlenor.ilibrary.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Launcher: signs the user in with e-mail and password, then opens MainActivity. A user who is
 * already signed in goes straight on.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a signed-in user never sees the form and mEmail and
        // mPassword are never set.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            openMain();
            return;
        }

        setContentView(R.layout.login);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        // Only the e-mail is trimmed; the password is sent exactly as typed, so spaces in it
        // count.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (email.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.error_login, Toast.LENGTH_LONG).show();
            return;
        }

        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful())
                            openMain();
                        else
                            Toast.makeText(LoginActivity.this, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
