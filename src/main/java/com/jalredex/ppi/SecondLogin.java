/*
 * Second login step: shows the stored email and logo, and lets the user either submit a password
 * or ask for a one-time code by email. Submitting posts the stored email, the temp token as
 * fcm_token and the password as a form; a "Success" status copies the temp token into the stored
 * token and opens DashboardActivity. The OTP link posts the email and temp token as JSON, shows
 * the loader and disables the link until a reply comes, then reaches OTPActivity from the success
 * dialog or from the error listener. The back arrow and system back both set the static flag to 1
 * and return to MainActivity with a slide animation. Requests go through the shared
 * VolleySingleton queue, and Volley delivers their callbacks on the main thread, so they update
 * views directly.
 */
package com.jalredex.ppi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.jalredex.ppi.apicall.VolleySingleton;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondLogin extends AppCompatActivity {
    private TextInputEditText password;
    private ImageView logo_second,second_back_btn;
    private AppCompatButton submit;
    private TextView otpLogin;
    private TextInputEditText user_email;
    private ProgressBar loader;
    /**
     * Being static, the value outlives this activity instance; both back paths set it to 1 before
     * starting MainActivity.
     */
    public static int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_second_login);

        password = findViewById(R.id.token);
        user_email = findViewById(R.id.user_email);
        logo_second = findViewById(R.id.logo_second);
        submit = findViewById(R.id.submit);
        otpLogin = findViewById(R.id.otplogin);
        loader = findViewById(R.id.loader);
        second_back_btn = findViewById(R.id.second_back_btn);

        // The logo URL comes from stored preferences and Picasso fetches it asynchronously, so the
        // image can appear after the screen is shown.
        loadUrlImage(logo_second);

        // The email field is filled from preferences, but requests always read the stored email
        // again; only the intents to MainActivity and OTPActivity forward the field's text, edits
        // included.
        initViews();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is trimmed before sending; an empty field is still sent as an empty
                // password.
                userCredentials(password.getText().toString().trim());
            }
        });
        // Wires the OTP link; the loader it toggles is looked up above, before any click can
        // happen.
        setOtpLogin(otpLogin);
        second_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag = 1;
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.putExtra("user_email", user_email.getText().toString().trim());
                startActivity(i);
                // The transition is set right after startActivity and before finish, so it applies
                // to this switch of screens.
                overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
                finish();
            }
        });
    }

    private void initViews() {
        String email = PreferenceManager.getEmail(getApplicationContext());
        user_email.setText(email);
    }

    private void loadUrlImage(ImageView imageView) {
        String logo = PreferenceManager.getLogo(getApplicationContext());

        Picasso.get().load(logo).into(imageView);

    }

    public void setOtpLogin(TextView otpLogin) {
        this.otpLogin = otpLogin;
        otpLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader and the disabled link stop repeat taps while a request is in flight;
                // the success path, the JSON catch and the error listener each undo both.
                loader.setVisibility(View.VISIBLE);
                otpLogin.setEnabled(false);
                // The email is percent-encoded for the query string, e.g. "x y" becomes "x%20y";
                // path and method also travel in the query.
                String url = PreferenceManager.getBaseUrl(getApplicationContext()) + "/index.php?path=user&method=loginotp&email=" + Uri.encode(PreferenceManager.getEmail(getApplicationContext()));

                // The request JSON is null because getBody below builds the body itself.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A reply opens OTPActivity only through the success dialog's OK.
                                    if (response.has("success")) {
                                        String success = response.getString("success");

                                        // Only an exact "success" value shows the dialog; the
                                        // common path below hides the loader and enables the link.
                                        if (success.equals("success")) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SecondLogin.this);
                                            builder.setTitle("Success !");
                                            builder.setMessage("OTP has been sent on your registered email, don't forget to check you spam.");
                                            builder.setCancelable(false);
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent i = new Intent(getApplicationContext(), OTPActivity.class);
                                                    // Forwards the email field's current text rather
                                                    // than the stored email.
                                                    i.putExtra("user_email", user_email.getText().toString().trim());
                                                    startActivity(i);
                                                }
                                            });
                                            builder.show();
                                        }
                                    }

                                    // Reached on every non-throwing path, hiding the loader and
                                    // enabling the link whichever branch ran.
                                    loader.setVisibility(View.GONE);
                                    otpLogin.setEnabled(true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    loader.setVisibility(View.GONE);
                                    otpLogin.setEnabled(true);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The toast shows the VolleyError's toString, which names the error class.
                        Toast.makeText(SecondLogin.this, error + "", Toast.LENGTH_SHORT).show();
                        loader.setVisibility(View.GONE);
                        otpLogin.setEnabled(true);
                        // The link is re-enabled before navigating, so it works again if the user
                        // comes back to this screen.
                        Intent i = new Intent(getApplicationContext(), OTPActivity.class);
                        i.putExtra("user_email", user_email.getText().toString().trim());
                        startActivity(i);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("path", "user");
                        params.put("method", "loginotp");
                        params.put("email", PreferenceManager.getEmail(getApplicationContext()));
                        return params;
                    }

                    @Override
                    public byte[] getBody() {
                        JSONObject postData = new JSONObject();
                        try {
                            postData.put("email", PreferenceManager.getEmail(getApplicationContext()));
                            postData.put("token", PreferenceManager.getTempToken(getApplicationContext()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return postData.toString().getBytes(StandardCharsets.UTF_8);
                    }
                };

                // The timeout is 50000 ms, and since retry rethrows the error the request runs once
                // and fails when the time runs out.
                request.setRetryPolicy(new RetryPolicy() {
                    @Override
                    public int getCurrentTimeout() {
                        return 50000;
                    }

                    @Override
                    public int getCurrentRetryCount() {
                        return 50000;
                    }

                    @Override
                    public void retry(VolleyError error) throws VolleyError {
                        throw error;
                    }
                });
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
            }
        });
    }

    private void userCredentials(String pass) {
        // Path and method go in the query string, while the credentials go in the form body built
        // in getBody.
        String url = PreferenceManager.getBaseUrl(getApplicationContext()) + "/index.php?path=api&method=register";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The check is case-sensitive against "Success"; any other status text is
                    // shown as a toast, and a reply without "status" or that is not JSON throws
                    // JSONException and ends up in the catch below.
                    if (jsonObject.getString("status").equals("Success")) {
                        // Promoting the temp token fills "token", one of the seven keys
                        // areLoginCredentialsAvailable requires.
                        PreferenceManager.setToken(getApplicationContext(),PreferenceManager.getTempToken(getApplicationContext()));
                        Intent intent = new Intent(SecondLogin.this, DashboardActivity.class);
                        CustomToast.showCustomToast(getApplicationContext(), "Login successfully");
                        startActivity(intent);
                        // finish removes this screen, so going back from the dashboard does not
                        // return to the password form.
                        finish();
                    } else {
                        Toast.makeText(SecondLogin.this, jsonObject.getString("status"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply is reported to the user as the exception's text.
                    Toast.makeText(SecondLogin.this, e + "", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged and shown to the user.
                Log.e("volleyError", error.toString());
                Toast.makeText(SecondLogin.this, error + "", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The stored email and temp token must be set, because URLEncoder.encode
                    // throws NullPointerException on null. For a password "p w&1" the field
                    // becomes "password=p+w%261", so spaces and ampersands cannot break the form.
                    String body = "email=" + URLEncoder.encode(PreferenceManager.getEmail(getApplicationContext()), "UTF-8") + "&fcm_token=" + URLEncoder.encode
                            (PreferenceManager.getTempToken(getApplicationContext()), "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8");
                    return body.getBytes("UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // Tells the server to parse the body as the key=value pairs joined by & that
                // getBody builds.
                return "application/x-www-form-urlencoded";
            }
        };
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {
        // Unlike the back arrow, this path starts MainActivity without a user_email extra.
        super.onBackPressed();
        flag = 1;
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
        finish();
    }
}
