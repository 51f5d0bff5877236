/*
 * Asks PhoneAuthProvider to send a code to the number in the "mobile" extra, then signs in either
 * when verification completes by itself or with a typed code of at least six characters.
 * onCodeSent stores the verification id that a typed code is paired with. Both paths meet in
 * signInWithCredential, which opens FlightDetails as a fresh task on success or toasts the error
 * message on failure.
 */
package com.quavitec.fidstemplate;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

/**
 * Sends a verification code to the "mobile" extra and signs in with the code the user types,
 * then opens FlightDetails.
 */
public class VerifyPhoneActivity extends AppCompatActivity {

    private String verificationId;
    private FirebaseAuth auth;
    private EditText editTextCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);

        auth = FirebaseAuth.getInstance();
        editTextCode = findViewById(R.id.editTextCode);

        // Gives a 60-second timeout. The callbacks field is already set here because instance
        // field initializers run before onCreate.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(getIntent().getStringExtra("mobile"),
                60, TimeUnit.SECONDS, this, callbacks);

        findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = editTextCode.getText().toString().trim();
                // Only length is checked here: "123" is refused, while any six or more characters
                // go on to the auth check.
                if (code.length() < 6) {
                    editTextCode.setError("Enter valid code");
                    editTextCode.requestFocus();
                    return;
                }
                // Pairs the typed code with the id that onCodeSent stored.
                signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code));
            }
        });
    }

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
            // Kept so that a later button press can build the credential.
            verificationId = id;
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // Signs in without the user typing the code.
            signInWithCredential(credential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Toast.makeText(VerifyPhoneActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    private void signInWithCredential(PhoneAuthCredential credential) {
        // Passing the activity scopes the listener to it, so the listener is dropped when the
        // activity stops.
        auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Intent intent = new Intent(VerifyPhoneActivity.this, FlightDetails.class);
                    // NEW_TASK with CLEAR_TASK removes this screen and the prompt from the back
                    // stack, so Back does not return to verification.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(VerifyPhoneActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
