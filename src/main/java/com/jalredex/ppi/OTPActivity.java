/*
 * Checks the one-time code for the stored email. The typed code is trimmed, and an empty code only
 * gets a toast. Any other code is posted through the shared Volley queue, form-encoded, with the
 * email and the temporary push token. A "Success" status promotes the temporary token to the
 * confirmed one and opens the dashboard. Any other status is shown as a toast, and both an
 * unreadable reply and a network error only hide the loader and log.
 */
package com.jalredex.ppi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.jalredex.ppi.apicall.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTP step of login: posts the code sent to the stored email and, once it is accepted, opens the
 * dashboard.
 */
public class OTPActivity extends AppCompatActivity {
    private TextInputEditText otp_txt;
    private ProgressBar loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpactivity);

        otp_txt = findViewById(R.id.otp_txt);
        // The loader is shown while a request is pending and hidden again by whichever listener
        // runs.
        loader = findViewById(R.id.loader);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = otp_txt.getText().toString().trim();
                // Trimming makes a code of only spaces count as empty, so no request is sent and
                // the loader stays hidden.
                if (otp.isEmpty()) {
                    Toast.makeText(OTPActivity.this, "Please Enter OTP", Toast.LENGTH_SHORT).show();
                } else {
                    verifyOtp(otp);
                }
            }
        });
    }

    private void verifyOtp(final String otp) {
        loader.setVisibility(View.VISIBLE);
        String url = PreferenceManager.getBaseUrl(getApplicationContext()) + "/index.php?path=user&method=verifyotp";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loader.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws JSONException when "status" is absent, so such a reply
                    // lands in the catch below.
                    if (jsonObject.getString("status").equals("Success")) {
                        // As after a password login, the temporary token becomes the confirmed one.
                        PreferenceManager.setToken(getApplicationContext(), PreferenceManager.getTempToken(getApplicationContext()));
                        CustomToast.showCustomToast(getApplicationContext(), "Login successfully");
                        startActivity(new Intent(OTPActivity.this, DashboardActivity.class));
                        // Finishing removes this screen, so Back from the dashboard does not
                        // return to it.
                        finish();
                    } else {
                        // Any non-Success status text is shown as it stands, for example "Wrong or
                        // expired OTP".
                        Toast.makeText(OTPActivity.this, jsonObject.getString("status"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // An unparseable body leaves the user with the loader hidden and no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loader.setVisibility(View.GONE);
                Log.e("volleyError", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent form-encoded, as SecondLogin's register call sends its fields.
                Map<String, String> params = new HashMap<>();
                // Parameters are read when Volley builds the body, so the email is whatever
                // preferences hold at send time.
                params.put("email", PreferenceManager.getEmail(getApplicationContext()));
                params.put("otp", otp);
                params.put("fcm_token", PreferenceManager.getTempToken(getApplicationContext()));
                return params;
            }
        };
        // Volley delivers both listeners on the main thread, so they may touch the views directly.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }
}
