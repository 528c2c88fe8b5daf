/*
 * Gates the app behind an activation code: if a code and server address are already stored, the
 * user goes straight to SplashScreen, otherwise the user submits a code that is checked against a
 * server. Resolving the server address starts in onCreate and finishes later through a listener
 * that fills the IP field, which the submit button reads. The check sends an HTTPS GET through the
 * shared OkHttp client. On a success status the account fields are saved to PreferenceManager and
 * SplashScreen opens, while error replies and network failures are shown as toasts on the UI
 * thread.
 */
package com.jalredex.ppi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalredex.ppi.apicall.OkHttpSingleton;
import com.jalredex.ppi.databinding.ActivityAccessBinding;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessActivity extends AppCompatActivity {
    private ActivityAccessBinding binding;
    /**
     * Set only by the resolver listener and stays null until resolution completes.
     */
    private String IP = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAccessBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Resolution starts before the stored-value check, so it runs even when the activity is
        // about to redirect and finish.
        getIPAddress();
        // Both the activation code and the IP must be stored and non-empty for a returning user to
        // skip the form.
        if (PreferenceManager.getActivationCode(getApplicationContext()) != null && !PreferenceManager.getActivationCode(getApplicationContext()).isEmpty() &&  PreferenceManager.getIp(getApplicationContext())!= null && !PreferenceManager.getIp(getApplicationContext()).isEmpty() ) {
            Intent intent = new Intent(this, SplashScreen.class);
            startActivity(intent);
            finish();
        }else {

            binding.submitf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed so that a code made only of spaces counts as empty.
                    String activation_code = Objects.requireNonNull(binding.userActivationCode.getText()).toString().trim();
                    if (activation_code.isEmpty()) {
                        Toast.makeText(AccessActivity.this, "Please Enter Activation Code", Toast.LENGTH_SHORT).show();
                    } else if (IP != null && !IP.isEmpty()) {
                        getActivationStatus(IP, activation_code);
                    }
                }
            });
        }
    }
    public void getIPAddress() {
        // The listener stores the resolved address in the field and, when it is non-empty,
        // persists it so the stored-value check in onCreate can pass on a later launch.
        IPAddressResolver resolver = new IPAddressResolver(new IPAddressResolver.IPAddressListener() {
            @Override
            public void onIPAddressResolved(String ipAddress) {
                IP = ipAddress;
                if (IP != null && !IP.isEmpty()) {
                    PreferenceManager.setIp(getApplicationContext(), IP);
                }
            }
        });

        // The resolver is given a fixed host name, and its result arrives later through the
        // listener above.
        resolver.execute("activation-host.example");
    }

    public void getActivationStatus(String IP, String activation_code) {
        OkHttpClient client = OkHttpSingleton.getInstance().getClient();
        // The resolved IP is used as the host, and the code is percent-encoded as a query value,
        // so "ab 12" becomes "ab%2012".
        String url = "https://" + IP + "/index.php?app_activation_code=" + Uri.encode(activation_code);

        // Build the request
        Request request = new Request.Builder()
                .url(url)
                .build();

        // Send the request and handle the response
        client.newCall(request).enqueue(new Callback() {
            // OkHttp calls these methods on a background thread, so toasts are posted through
            // runOnUiThread.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Handle successful response
                    String responseData = response.body().string();
                    Log.e("", responseData);
                    JSONObject jsonObject = null;
                    try
                    {
                        jsonObject = new JSONObject(responseData);
                        // Every field, including each member of data, is read before status is
                        // checked, so a reply missing any of them throws and goes to the catch
                        // block. An error reply such as {"status":"errors","msg":"..."} with no
                        // data object is handled there.
                        String status = jsonObject.getString("status");

                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        String id = dataObject.getString("id");
                        String name = dataObject.getString("name");
                        String email = dataObject.getString("email");
                        String connector_id = dataObject.getString("connector_id");
                        String base_url = dataObject.getString("base_url");
                        String logo = dataObject.getString("logo");
                        String mobile_logo = dataObject.getString("mobile_logo");
                        String ppi_id = dataObject.getString("ppi_id");
                        if("success".equals(status)){
                            PreferenceManager.setBaseUrl(getApplicationContext(),base_url);
                            PreferenceManager.setEmail(getApplicationContext(),email);
                            PreferenceManager.setId(getApplicationContext(),id);
                            PreferenceManager.setName(getApplicationContext(),name);
                            PreferenceManager.setPPiId(getApplicationContext(),ppi_id);
                            PreferenceManager.setConnectorId(getApplicationContext(),connector_id);
                            PreferenceManager.setMobileLogo(getApplicationContext(),mobile_logo);
                            PreferenceManager.setLogo(getApplicationContext(),logo);
                            PreferenceManager.setActivationCode(getApplicationContext(),activation_code);

                            Intent intent = new Intent(AccessActivity.this, SplashScreen.class);
                            // The logo is also passed as an extra alongside the stored preference.
                            intent.putExtra("logo", logo);
                            startActivity(intent);
                            finish();

                        }else if("errors".equals(status)){
                            // Only an "errors" reply that still contains a full data object
                            // reaches this branch, and any other status leaves the screen
                            // unchanged.
                            final String msg = jsonObject.getString("msg");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    CustomToast.showCustomToast(getApplicationContext(), msg);
                                }
                            });
                        }
                    }
                    catch (JSONException e)
                    {
                        try {
                            // The body is parsed again because jsonObject is still null if the
                            // first parse failed. A missing msg or status throws here, and that
                            // exception is only printed.
                            jsonObject = new JSONObject(responseData);
                            final String msg = jsonObject.getString("msg");
                            if("errors".equals(jsonObject.getString("status"))){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Code to be executed on the UI thread
                                        CustomToast.showCustomToast(getApplicationContext(), msg);
                                    }
                                });
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    Log.e("debug",responseData);
                } else {
                    // Handle unsuccessful response
                    Log.e("debug",response.toString());
                    // On a non-2xx status the user sees nothing, and the response is only logged
                    // and closed.
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Handle failure
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The exception's string form is used directly as the toast text.
                        Toast.makeText(AccessActivity.this, e + "", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
