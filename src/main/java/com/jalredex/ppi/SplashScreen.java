package com.jalredex.ppi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows the logo, then opens the dashboard for a logged-in device, else the email step.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // The logo comes as an extra right after activation, else from preferences.
        String logo = getIntent().getStringExtra("logo");
        if (logo == null) {
            logo = PreferenceManager.getLogo(getApplicationContext());
        }
        ImageView imageView = findViewById(R.id.imageView);
        Picasso.get().load(logo).into(imageView);

        // The next screen opens after 2000 ms on the main looper; tests pass it by idling for
        // three seconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the delay ends, not at creation, so preferences written meanwhile
                // count.
                Class<?> next = PreferenceManager.areLoginCredentialsAvailable(getApplicationContext()) ? DashboardActivity.class : MainActivity.class;
                startActivity(new Intent(SplashScreen.this, next));
                // Finished so Back never returns to the splash.
                finish();
            }
        }, 2000);
    }
}
