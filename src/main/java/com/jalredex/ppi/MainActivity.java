package com.jalredex.ppi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Email step of login: stores the email and the device's push token, then opens SecondLogin.
 */
public class MainActivity extends AppCompatActivity {
    private TextInputEditText user_emailf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        user_emailf = findViewById(R.id.user_emailf);
        // SecondLogin hands the typed email back as an extra; otherwise the stored one is shown.
        String email = getIntent().getStringExtra("user_email");
        user_emailf.setText(email != null ? email : PreferenceManager.getEmail(getApplicationContext()));

        // Blank or spaces-only input is refused before anything is stored, so the stored email
        // keeps its old value.
        findViewById(R.id.submitf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = user_emailf.getText().toString().trim();
                if (email.isEmpty()) {
                    Toast.makeText(MainActivity.this, "Please Enter Email", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The email is stored first; SecondLogin opens only once the push token arrives.
                PreferenceManager.setEmail(getApplicationContext(), email);
                // SecondLogin sends the push token as fcm_token and token.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        PreferenceManager.setTempToken(getApplicationContext(), token);
                        startActivity(new Intent(MainActivity.this, SecondLogin.class));
                        // Finished so Back from SecondLogin does not land here; SecondLogin
                        // restarts this screen with the typed email.
                        finish();
                    }
                });
            }
        });
    }
}
