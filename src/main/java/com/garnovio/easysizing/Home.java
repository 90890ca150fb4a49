/*
 * Start-up screen that checks the device's status with a server and then hands over to
 * SearchActivity. onCreate asks for READ_PHONE_STATE if it is missing, otherwise calls
 * checkUpdate. The permission answer, granted or not, also leads to checkUpdate. checkUpdate sends
 * a GET built from stored preferences ("server", "role", "dataUpdated") and a device id. It copies
 * the reply's fields into the activity. When the server flags deletion with a matching message, it
 * empties the local table and clears those preferences. It then opens SearchActivity with the
 * fields as extras. A Timer repeats the same request through checkUpdateContinues every five
 * minutes, without navigating.
 */
package com.garnovio.easysizing;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AppCompatActivity {

    /**
     * These four fields carry the server reply to SearchActivity through loadNewActivity; each
     * stays null when its key was absent or no reply arrived.
     */
    private String cFld;
    private String aFld;
    private String updateStatus ;
    private String leftDays;
    private long mRequestStartTime;
    DBHelper dbHelper;
    TelephonyManager telephonyManager;
    public Timer myTimer ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);

        dbHelper = new DBHelper(Home.this);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Request code 5 matches the case in onRequestPermissionsResult, which then calls
        // checkUpdate, so the first check waits for the user's answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.READ_PHONE_STATE}, 5);
        }
        else {
            checkUpdate();
        }

        // Poll the server every five minutes after a one second delay
        myTimer = new Timer();
        // TimerTask runs on a background thread, so runOnUiThread moves the work to the main
        // thread. The permission is rechecked on every tick, so polling does nothing until it is
        // granted.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ContextCompat.checkSelfPermission(Home.this,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                            checkUpdateContinues();
                        }
                    }
                });
            }
        }, 1000, 5*60*1000);
    }



    public void ChkTemp() {
        Toast.makeText(this, "Msgfrom HomeClass", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 5: {
                // Checks whatever the answer, so the start goes on to the search screen: getIMEI
                // needs the permission only below Android 10.
                checkUpdate();

                break;
            }

        }
    }



    /**
     * Below Android 10 it reads the telephony device id only with the permission granted. On M and
     * later it tries slot 1, then slot 0. From Android 10 it uses ANDROID_ID instead. Without the
     * permission below Android 10 it returns "", so the URL ends in "IMEI=". The result is
     * uppercased.
     */
    public String getIMEI() {
        String deviceIMEINo = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceIMEINo = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        }
        else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    deviceIMEINo = telephonyManager.getDeviceId(1);
                    if (deviceIMEINo == null) deviceIMEINo = telephonyManager.getDeviceId(0); // single SIM
                } else {
                    deviceIMEINo = telephonyManager.getDeviceId();
                }

                }

        return deviceIMEINo.toUpperCase();
    }

    public void checkUpdate() {
        // Base comes from the "server" preference, falling back to the built-in host; the device
        // id is appended as is.
        String mUrl = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("server", "http://www.sizing-api.example/") + "easysizing_mapp.php?IMEI=" + getIMEI();



        String dataUpdated = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "");
        // Each optional parameter is added only when its preference is non-empty, so a fresh
        // install sends just IMEI.
        if (!dataUpdated.isEmpty()) {
            dataUpdated = "&mobileDataUpdated="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "");
        }
        String roleName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("role", "");
        if (!roleName.isEmpty()) {
            roleName = "&admin="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("role", "");
        }

        // Only spaces are escaped, and only in the data part: role "x" and dataUpdated "a b" give
        // "...IMEI=ID&admin=x&mobileDataUpdated=a%20b".
        mUrl = mUrl + roleName + (dataUpdated != null ? dataUpdated.replace(" ", "%20") : "");

        // A new queue is created on every call.
        final RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        Log.i("Url", mUrl);

        JsonObjectRequest objectRequest = new JsonObjectRequest(
                Request.Method.GET,
                mUrl,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Fields are overwritten only when their key is present; an absent key
                            // keeps the previous value. A JSONException, e.g. a non-boolean "del",
                            // skips the remaining keys but still reaches the navigation below.
                            if (response.has("cfld"))
                                cFld = response.getString("cfld").trim();

                            if (response.has("afld"))
                                aFld = response.getString("afld").trim();

                            if (response.has("ldays"))
                                leftDays = response.getString("ldays").trim();

                            if (response.has("ustatus"))
                                updateStatus = response.getString("ustatus").trim();

                            if (response.has("del")) {
                                Boolean bDel = response.getBoolean("del");
                                if (bDel) {
                                    // isDel ends true when msg equals either of the two texts; the
                                    // second check ORs in the first result.
                                    Boolean isDel = false;
                                    if (response.has("msg"))
                                        isDel = response.getString("msg").trim().equals("Sub Sizer Not active");

                                    if (response.has("msg"))
                                        isDel = response.getString("msg").trim().equals("Active IMEI not found") || isDel;

                                    if (isDel) {
                                        // Emptying the table and removing "dataUpdated" and "role"
                                        // means the next request omits both parameters. commit
                                        // writes synchronously before navigation starts.
                                        dbHelper.deleteData(); //Delete data from DB
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                        editor.remove("dataUpdated");
                                        editor.remove("role");
                                        editor.commit();
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Log.i("tmp1", e.getMessage());
                        }

                        // Navigation follows a reply, parsed or not, and also a network error
                        // below, so start-up never waits on the server beyond the request itself.
                        loadNewActivity(1000);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadNewActivity(1000);
                    }
                }
        );
        requestQueue.add(objectRequest);

    }

    /**
     * Same URL and reply handling as checkUpdate, but it never navigates, so it can run from the
     * timer while any screen is shown.
     */
    public void checkUpdateContinues() {
        String mUrl = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("server", "http://www.sizing-api.example/") + "easysizing_mapp.php?IMEI=" + getIMEI();



        String dataUpdated = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "");
        if (!dataUpdated.isEmpty()) {
            dataUpdated = "&mobileDataUpdated="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "");
        }
        String roleName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("role", "");
        if (!roleName.isEmpty()) {
            roleName = "&admin="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("role", "");
        }

        mUrl = mUrl + roleName + (dataUpdated != null ? dataUpdated.replace(" ", "%20") : "");

        final RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        Log.i("Url", mUrl);

        JsonObjectRequest objectRequest = new JsonObjectRequest(
                Request.Method.GET,
                mUrl,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Each poll builds its own queue, so stopping it on reply or error ends
                        // that queue's threads once its single request is done.
                        requestQueue.stop();
                        try {
                            if (response.has("cfld"))
                                cFld = response.getString("cfld").trim();

                            if (response.has("afld"))
                                aFld = response.getString("afld").trim();

                            if (response.has("ldays"))
                                leftDays = response.getString("ldays").trim();

                            if (response.has("ustatus"))
                                updateStatus = response.getString("ustatus").trim();

                            if (response.has("del")) {
                                Boolean bDel = response.getBoolean("del");
                                if (bDel) {
                                    Boolean isDel = false;
                                    if (response.has("msg"))
                                        isDel = response.getString("msg").trim().equals("Sub Sizer Not active");

                                    if (response.has("msg"))
                                        isDel = response.getString("msg").trim().equals("Active IMEI not found") || isDel;

                                    if (isDel) {
                                        dbHelper.deleteData(); //Delete data from DB
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                        editor.remove("dataUpdated");
                                        editor.remove("role");
                                        editor.commit();
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Log.i("tmp1", e.getMessage());
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                    }
                }
        );
        requestQueue.add(objectRequest);

    }

    /**
     * Variant against a fixed host's chklogin.php, sending the date as mobileDataUpdtDate. It
     * stores the reply's "admin" in preferences. When "del" is true, it clears the table and the
     * stored date. It moves on after 2.5 seconds on success, or 1 second on error.
     */
    public void checkUpdate1() {

        String mUrl = "http://www.sizing-api.example/chklogin.php?IMEI=" + getIMEI();

        String dataUpdated = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "");
        if (!dataUpdated.isEmpty()) {
            dataUpdated = "&mobileDataUpdtDate="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "");
        }
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("admin", "0");

        mUrl = mUrl + (dataUpdated != null ? dataUpdated.replace(" ", "%20") : "");


        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

        JsonObjectRequest objectRequest = new JsonObjectRequest(
                Request.Method.GET,
                mUrl,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("admin")) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                        .putString("admin", response.getString("admin")).apply();
                            }

                            if (response.has("del")) {
                                Boolean isDel = response.getBoolean("del");
                                if (isDel) {
                                    dbHelper.deleteData(); //Delete data from DB
                                    // Putting null is treated by SharedPreferences as removing the
                                    // key, so the next request omits the date parameter.
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                            .putString("dataUpdated", null).apply();
                                }
                            }

                        } catch (JSONException e) {
                            // A parse failure is shown to the user as a long toast, then
                            // navigation still follows.
                            Toast.makeText(Home.this, e.toString(), Toast.LENGTH_LONG).show();
                        }

                        loadNewActivity(2500);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        NetworkResponse response = error.networkResponse;
                        if(error instanceof ServerError && response != null){
                            try{
                                // Decodes the error body with the charset from the response
                                // headers, defaulting to UTF-8, and parses it as JSON; the parsed
                                // object and any failure are both dropped.
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers,"utf-8"));
                                new JSONObject(res);
                            } catch (UnsupportedEncodingException e1) {

                            } catch (JSONException e2) {

                            }

                        }

                        loadNewActivity(1000);
                    }
                }
        );
        requestQueue.add(objectRequest);
    }

    /**
     * The Handler is created on the calling thread, here the main thread of the Volley callback,
     * so the Intent starts there after waitTime ms, e.g. 1000 gives one second. finish removes
     * Home, so Back from SearchActivity does not return to it.
     */
    private void loadNewActivity(int waitTime) {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent in = new Intent(Home.this, SearchActivity.class);
                in.putExtra("ldays", leftDays);
                in.putExtra("updateStatus", updateStatus);
                in.putExtra("cfld", cFld);
                in.putExtra("afld", aFld);
                startActivity(in);
                finish();

            }
        }, waitTime);

    }
}
