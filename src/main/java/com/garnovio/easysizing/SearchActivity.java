/*
 * Looks up vehicle records in a local database by a typed number, lists the matches, and opens a
 * tapped record in a detail pane whose text can be shared. The watcher on txtNum calls
 * onSearchClick as soon as the input reaches txtLength characters: 4 for vehicle numbers, or 5 in
 * chassis mode, which is stored under the "menu_item" preference. onSearchClick fills the shared
 * TreeMap data from dbHelper, and display turns its keys into list rows. A tap splits the record's
 * "~"-joined value against the saved "dataHeader" preference to build the rows. The popup menu
 * switches mode, shows the device ID, or runs downData, which stores server chunks through
 * dbHelper and reuses data and display to show a summary.
 */
package com.garnovio.easysizing;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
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
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class SearchActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener{

    ListView lst_vehicle;
    DBHelper dbHelper;
    TextView textView;
    /**
     * lay1 is the title bar and lay2 the search bar; exactly one of them is visible at a time, and
     * the back handlers and list tap switch between them.
     */
    LinearLayout lay1,lay2,lay_dtl,lay_dtlBody;
    ProgressDialog pd,progress;
    TextView tvLeft,tvUpdate;
    public TextView txtAgency;
    /**
     * "~"-separated extras from the launching intent. The first two parts of aFld are shown as the
     * agency, and the first two of cFld are shared as the sizer's name and mobile.
     */
    public String cFld,aFld;
    ImageView imageView;
    PopupMenu popup;
    CheckBox mnuChasis;
    public boolean chassisMode;
    /**
     * Keys are the list's row labels, and values are a "~"-joined record or null for message rows.
     * Because it is a TreeMap, rows always come out sorted by key.
     */
    TreeMap<String, String> data = new TreeMap<String, String>();
    /**
     * Set just before a download request is queued, and read in the callbacks to report elapsed
     * time.
     */
    private long mRequestStartTime;
    TelephonyManager telephonyManager; String IMEI="";
    /**
     * Lines for the opened record in a "_name_ : *value*" form, built by the list tap handler and
     * sent by shareWhatsapp_click.
     */
    String whatsShare="";
    private String ldays;
    private String updateStatus;
    private Timer myTimer;
    private Home homeClass;
    /**
     * Typed length that triggers a search, and also the switch that picks the chassis or vehicle
     * query in onSearchClick.
     */
    Integer txtLength =4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        dbHelper = new DBHelper(this);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        imageView = findViewById(R.id.imageView);
        lay1 = findViewById(R.id.lay1);
        lay2 = findViewById(R.id.lay2);
        lay_dtl = findViewById(R.id.lay_dtl);
        lay_dtlBody = findViewById(R.id.lay_dtlBody);
        lst_vehicle=findViewById(R.id.lst_vehicle);
        textView=findViewById(R.id.textView);
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        //-- check chassis Mode
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This is the same key that onMenuItemClick writes, so the chosen mode survives a restart.
        chassisMode = prefs.getBoolean("menu_item", false);
        txtLength = chassisMode?5:4;

        tvLeft = findViewById(R.id.textViewLeft);
        tvUpdate= findViewById(R.id.textViewUpdate);
        txtAgency = findViewById(R.id.txtAgency);
        // Fades the update label from invisible to opaque and back, forever, to draw the eye to
        // it.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        tvUpdate.startAnimation(anim);

        // The extras fill the days-left and update labels and the cFld and aFld strings; without
        // extras those keep their defaults.
        Bundle b = getIntent().getExtras();
        if(b != null) {
            ldays = b.getString("ldays", "");
            updateStatus = b.getString("updateStatus", ""); //updateStatus
            cFld = b.getString("cfld","");
            aFld = b.getString("afld","");
            tvLeft.setText(ldays);
            tvUpdate.setText(updateStatus);
        }
        // Reads aFld, so it has to come after the extras are read.
        getAgencyDetails(); // agency details
        txtNum = findViewById(R.id.txtNumber);
        // Search is driven by typing, not by a button: the watcher calls onSearchClick once
        // txtLength characters are in the field.
        txtNum.addTextChangedListener(mTextWatcher);
        txtNum.setHint(txtLength==4?"1234":"12345");
        txtSer = findViewById(R.id.txtSerice);
        progress=new ProgressDialog(this);
        pd.setMessage("Running backup. Do not unplug drive");
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        // Cached once here for the device ID dialog; downData calls getIMEI again for each
        // request.
        IMEI=getIMEI();
        // Neither the list nor the detail pane shows until a search or download fills data.
        lay_dtl.setVisibility(GONE);
        lst_vehicle.setVisibility(GONE);
        ImageView btnMore = findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });
        ImageView btnSearch = findViewById(R.id.btnSearchMnu);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the title bar for the search bar and focuses the number field, and the
                // focus listener then raises the keyboard.
                lay1.setVisibility(GONE);
                lay2.setVisibility(VISIBLE);
                txtNum.requestFocus();
            }
        });
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lay1.setVisibility(VISIBLE);
                lay2.setVisibility(GONE);
                textView.setText("Easy Seizing");
            }
        });

        // Shows the soft keyboard whenever the number field gains focus, which every search, back
        // step and cleared result does.
        this.txtNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtNum, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back toggles between the menu layout (lay1) and the search layout (lay2) and never
        // leaves the activity from here.
        if(lay2.getVisibility()==VISIBLE) {
            lay1.setVisibility(VISIBLE);
            lay2.setVisibility(GONE);
            textView.setText("Easy Seizing");
        }else   {
            lay2.setVisibility(VISIBLE);
            lay1.setVisibility(GONE);
            // Clearing re-runs the watcher with length 0, which never equals txtLength, so no
            // search fires.
            txtNum.setText("");
            txtNum.requestFocus();
        }
        // Runs after the toggle above: with the detail view open the title bar was showing, so
        // the toggle has just shown the search bar, and this goes back to the result list.
        if (lay_dtl.getVisibility()==VISIBLE && lay2.getVisibility()==VISIBLE ){
            lay_dtl.setVisibility(GONE);
            lst_vehicle.setVisibility(VISIBLE);
            lay1.setVisibility(GONE);
            lay2.setVisibility(VISIBLE);
            txtNum.requestFocus();
        }
    }

    /**
     * Returns from the detail pane to the result list. It acts only in the state a list tap
     * leaves, with the detail pane and title bar both visible; otherwise it does nothing.
     */
    public void onBackDtl(View view){
        if (lay_dtl.getVisibility()==VISIBLE && lay1.getVisibility()==VISIBLE ){
            lay_dtl.setVisibility(GONE);
            lst_vehicle.setVisibility(VISIBLE);
            lay1.setVisibility(GONE);
            lay2.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        }
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The search fires exactly when the length equals txtLength. In vehicle mode, typing
            // 1234 searches on the fourth digit. A paste that jumps from 3 to 5 characters never
            // matches, so it does not search.
            if (s.length() == txtLength) {
                onSearchClick(txtNum);
                // Clearing here re-enters this watcher with length 0, so the search cannot repeat
                // itself.
                txtNum.setText("");
                txtNum.requestFocus();
            }
        }
    };



    public EditText txtSer,txtNum;
    /**
     * Builds a match pattern from the series and number fields, loads the matching rows into data,
     * and shows them. Each search replaces the earlier result, and an empty number only raises a
     * toast.
     */
    public void onSearchClick(View view) {
        String src;
        String srcSer = (txtSer.getText()==null) ? "":txtSer.getText().toString().trim();
        String srcNum = (txtNum.getText()==null) ? "":txtNum.getText().toString().trim();
        textView.setText("");
        //-----

        lst_vehicle.setVisibility(VISIBLE);
        lay_dtl.setVisibility(GONE);
        //-----
        if ((srcSer != null && srcSer.length() > 0))  { textView.setText(srcSer + "-");}
        if(srcNum != null && !srcNum.isEmpty()) {
            data.clear();
            // Chassis mode matches the number anywhere, so 12345 becomes "%12345%". The series
            // field is ignored in this mode.
            if(txtLength==5){
                src = "%" + srcNum +"%";
                data = dbHelper.getDatabyChasis(src);
            }else{
                // With series "AB" and number "1234", the pattern is "%AB%-1234%", which is passed
                // to getData.
                src = (srcSer=="" ? "":"%" + srcSer) + "%-" + srcNum + "%";
                data = dbHelper.getData(src);
            }

            // An empty result gets one placeholder row with a null value, so tapping it does
            // nothing.
            if (data.size() < 1) {
                data.put( (txtLength==4? " Vehicle ":" Chasis ") +" Number Not Found : " + srcNum, null);
            }
            display();
            txtNum.requestFocus();
            // Cleared after the search so the next digits start a fresh number; the title already
            // holds the series and gets the number below.
            txtNum.setText("");
            textView.append(srcNum);
        } else {
            Toast.makeText(this, "Please Enter Vehicle Number", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows data's keys, in TreeMap order, as list rows, and opens a tapped row's record. The
     * adapter holds a snapshot of the keys, so changes to data show only after the next call. The
     * click listener is set again on every call.
     */
    public void display() {
        String[] keys = data.keySet().toArray(new String[data.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.listItem, keys);
        lst_vehicle.setAdapter(adapter);
        lst_vehicle.setVisibility(VISIBLE);
        lst_vehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                String vhnum = (String) lst_vehicle.getItemAtPosition(position);
                String details = data.get(vhnum);
                // Message rows, such as not-found, download summaries and errors, carry null and
                // are not opened.
                if (details == null ) {
                    return;
                }

                // Opening a record hides the list and shows the title bar with the vehicle number
                // as its title, the state that onBackDtl and onBackPressed undo.
                lst_vehicle.setVisibility(GONE);
                lay_dtl.setVisibility(VISIBLE);
                lay1.setVisibility(VISIBLE);
                lay2.setVisibility(GONE);
                textView.setText(vhnum);

                imageView.setVisibility(VISIBLE);
                whatsShare = "_Vehicle Number_ : *" + vhnum + "*\n" ;
                // downData saves the header as "dataHeader". Only the part after the first "|" is
                // used, split on "~" into field names. For example, "x|Owner~Mobile" gives Owner
                // and Mobile.
                String headers[] = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this).getString("dataHeader", "").split("\\|")[1].split("~");
                String fields[] = details.split("~");
                // Clears the rows of any record opened earlier, including the Load and Place
                // inputs, so they do not stack.
                lay_dtlBody.removeAllViews();
                // Runs one pass more than there are headers. With 3 headers and 4 fields, the
                // first three passes add the named fields and the extra pass adds fields[3] as
                // "Vehicle No". With 3 fields, the extra pass adds nothing.
                for (int j = 0; j < headers.length+1; j++) {
                    if (j <= headers.length-1) {
                        addDetail(headers[j], fields[j]);
                        whatsShare += "_" + headers[j].trim() + "_ : *" + fields[j].trim()+ "*\n" ;
                    } else {
                        if (fields.length == headers.length+1) {
                            Log.i("mnu", "Variable length: " + Integer.toString(fields.length));
                            addDetail("Vehicle No", fields[j]);
                            whatsShare += "_Vehicle No_ : *" + fields[j].trim() + "*\n";
                        }
                    }
                }
                // The Load and Place inputs always come last, below the record's fields.
                addExtraViews();
            }

        });
    }

    public EditText etLoad,etPlace;public TextView txtLoad,txtPlace;
    /**
     * Appends a vertical block with Load and Place labels and inputs to the detail pane.
     * shareWhatsapp_click reads etLoad and etPlace, so it relies on this having run for the opened
     * record. Each call replaces the fields with fresh, empty inputs.
     */
    public void addExtraViews() {
        LinearLayout row = new LinearLayout(SearchActivity.this);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParam.setMargins(10, 0, 10, 0);
        row.setLayoutParams(rowParam);

        //----Load Edittext
        txtLoad = new TextView(SearchActivity.this);
        txtLoad.setText("Load");
        LinearLayout.LayoutParams tvColNoParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        txtLoad.setLayoutParams(tvColNoParam);
        txtLoad.setTypeface(txtLoad.getTypeface(), Typeface.BOLD);
        txtLoad.setTextColor(Color.parseColor("#8e8e8e"));
        row.addView(txtLoad);

        etLoad = new EditText(SearchActivity.this);
        etLoad.setHint("Load");
        etLoad.setTypeface(etLoad.getTypeface(), Typeface.NORMAL);
        etLoad.setTextColor(Color.parseColor("#606363"));
        tvColNoParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        etLoad.setLayoutParams(tvColNoParam);
        row.addView(etLoad);

        //----Place Edittext
        txtPlace = new TextView(SearchActivity.this);
        txtPlace.setText("Place");
        txtPlace.setTypeface(txtPlace.getTypeface(), Typeface.BOLD);
        tvColNoParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        txtPlace.setLayoutParams(tvColNoParam);
        txtPlace.setTextColor(Color.parseColor("#8e8e8e"));
        row.addView(txtPlace);

        etPlace = new EditText(SearchActivity.this);
        etPlace.setHint("Place");
        etPlace.setTypeface(etPlace.getTypeface(), Typeface.NORMAL);
        etPlace.setTextColor(Color.parseColor("#606363"));
        tvColNoParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        etPlace.setLayoutParams(tvColNoParam);
        row.addView(etPlace);

        lay_dtlBody.addView(row);
    }

    /**
     * Adds one name, colon and value row to the detail pane. With width 0, the weights 0.7, 0.1
     * and 1.2 split the row's width into 35%, 5% and 60%.
     */
    public void addDetail(String name, String value) {
        LinearLayout row = new LinearLayout(SearchActivity.this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParam.setMargins(10, 10, 10, 10);
        row.setLayoutParams(rowParam);
        TextView tvColName = new TextView(SearchActivity.this);
        tvColName.setText(name);
        LinearLayout.LayoutParams tvColNameParam = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
        tvColName.setLayoutParams(tvColNameParam);
        tvColName.setTextColor(Color.parseColor("#8e8e8e"));
        row.addView(tvColName);
        TextView tvColon = new TextView(SearchActivity.this);
        tvColon.setText(":");
        LinearLayout.LayoutParams tvColNoParam = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f);
        tvColon.setLayoutParams(tvColNoParam);
        row.addView(tvColon);

        TextView tvColValue = new TextView(SearchActivity.this);
        tvColValue.setText(value);
        tvColValue.setTypeface(tvColValue.getTypeface(), Typeface.BOLD);
        tvColValue.setTextColor(Color.parseColor("#606363"));
        // Turns phone numbers in the value into tappable links, so a contact number in a record
        // can be called from the detail pane.
        Linkify.addLinks(tvColValue, Linkify.PHONE_NUMBERS);
        tvColValue.setLinksClickable(true);
        LinearLayout.LayoutParams tvColValueParam = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f);
        tvColValue.setLayoutParams(tvColValueParam);
        row.addView(tvColValue);
        lay_dtlBody.addView(row);

    }

    /**
     * Builds the popup on each open and re-reads the stored mode first, so the hint, txtLength and
     * the checkbox state all match the preference.
     */
    public void showMenu(View view) {
        popup = new PopupMenu(SearchActivity.this, view);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.mnu_search);

        //-- check chassis mode
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        chassisMode = prefs.getBoolean("menu_item", false);
        txtLength = chassisMode?5:4;
        txtNum.setHint(txtLength==4?"1234":"12345");
        popup.getMenu().findItem(R.id.chk1).setChecked(chassisMode);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        switch (item.getItemId()) {
            case R.id.chk1:
                // A checkable menu item is not toggled for you, so the new mode is the opposite of
                // the shown state. When the box is checked, chassisMode becomes false, txtLength
                // becomes 4 and the hint becomes "1234".
                chassisMode=!item.isChecked();
                txtLength = chassisMode?5:4;
                txtNum.setHint(txtLength==4?"1234":"12345");
                editor.putBoolean("menu_item", chassisMode);
                // commit writes the choice synchronously, so the next showMenu reads the new
                // value.
                editor.commit();
                return true;
            case R.id.mnu_downlload:
                // Clears the old results and the detail pane, and shows the title bar, before the
                // download starts; the callbacks then fill the list with a summary.
                data.clear();
                lay_dtlBody.removeAllViews();
                lst_vehicle.setAdapter(null);
                lst_vehicle.setVisibility(VISIBLE);
                lay_dtl.setVisibility(GONE);
                lay1.setVisibility(VISIBLE);
                lay2.setVisibility(GONE);
                downData();
                return true;
            case R.id.mnu_close:
                // Finishes the activity and also sends the task to the background.
                finish();
                moveTaskToBack(true);
                return true;
            case R.id.mnu_imei:
                AlertDialog.Builder adb=new AlertDialog.Builder(this);
                adb.setTitle("IMEI Number");
                adb.setMessage(" IMEI Number is : " + IMEI );
                adb.setIcon(android.R.drawable.ic_menu_info_details);
                adb.setPositiveButton("Ok", null);
                // The negative button sends the ID as plain text through ACTION_SEND, pinned to
                // the messaging app's package.
                adb.setNegativeButton("Share to Whatsapp", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Add My this IMEI Number with your Agency : "+IMEI);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                    }});
                adb.show();
                return true;

            default:
                return false;
        }

    }

    /**
     * Shows the first two "~" parts of aFld joined by a dash, so "A1~North~x" becomes "A1-North".
     * With fewer than two parts, the index exception leaves the label blank.
     */
    public void getAgencyDetails() {
        String[] aFldData = aFld.split("~");
        try { txtAgency.setText(aFldData[0] + "-" + aFldData[1]); } catch (Exception e) {  txtAgency.setText(""); }
    }

    /**
     * Sends the opened record's lines plus the Load, Place and sizer details as plain text to the
     * messaging app's package.
     */
    public void shareWhatsapp_click (View v ) {
        String load = etLoad.getText().toString().trim();
        String place= etPlace.getText().toString().trim();
        // The Load, Place and sizer lines are added for this message only; whatsShare goes back
        // to the opened vehicle's lines after sending, so pressing share again adds them once.
        String vehicleLines = whatsShare;
        whatsShare += "_Load_ : *" + load + "*\n";
        whatsShare += "_Place_ : *" + place + "*\n";

        //-- get addtional details
        Bundle b = getIntent().getExtras();
        if(b != null) {
            cFld = b.getString("cfld","");
            aFld = b.getString("afld","");
        }

        String cFldData[] = cFld.split("~");
        //Sizer Details
        try {
            whatsShare += "_Sizer_ : *" + cFldData[0] + "*\n";
            whatsShare += "_Sizer Mob._ : *" + cFldData[1] + "*\n";
        }catch (Exception ex){}
        //>Sizer Details

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, whatsShare);
        whatsShare = vehicleLines;
        sendIntent.setType("text/plain");
        sendIntent.setPackage("com.whatsapp");
        startActivity(sendIntent);

    }

    /**
     * Asks the server for new records and stores them locally. The saved "dataUpdated" and "role"
     * preferences go in the query string, and the response updates both for the next call. Results
     * replace data and are shown through display.
     */
    public void downData() {
        String dataUpdated="";
        String admin="";
        // "dataUpdated" is only sent once a previous response has stored it; the value is sent
        // with spaces turned to %20, so "a b" becomes "a%20b".
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "").isEmpty()) {
            dataUpdated = "&mobileDataUpdated=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "");
        }
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("role", "").isEmpty()) {
            admin = "&admin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("role", "");
        }

        // The base address comes from the "server" preference, with a built-in default.
        String url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("server", "https://www.server.example/") + "easysizing_mapp.php?"
                + "&getData=1"
                + "&IMEI=" + getIMEI()
                + admin
                + (dataUpdated != null ? dataUpdated.replace(" ", "%20") : "");

        Log.i("url", url);
        // A new queue is made per call and stopped in both callbacks, so it serves just this one
        // request.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        tvUpdate.setText("");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        requestQueue.stop();
                        try {
                            if (response.has("ldays")) {
                                tvLeft.setText(response.getString("ldays").trim());
                            }

                            // A "del" flag wipes the local records and both saved preferences, so
                            // the next request sends neither a date nor a role.
                            if (response.has("del") && response.getBoolean("del")) {
                                pd.setMessage("Deleting data..");
                                dbHelper.deleteData();
                                //-- reset datapreferences
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.remove("dataUpdated");
                                editor.remove("role");
                                editor.commit();
                            }
                            // A server message replaces the list. A data block later in this
                            // handler replaces it again with the summary.
                            if (response.has("msg")) {
                                data.clear();
                                data.put(response.getString("msg"), null);
                            }

                            // The saved value is sent back as mobileDataUpdated by the next
                            // downData call.
                            if (response.has("dataUpdated")) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.putString("dataUpdated", response.getString("dataUpdated"));
                                editor.apply();
                            }

                            if (response.has("role")) {
                                //-- save Role
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.putString("role", response.getString("role"));
                                editor.apply();
                            }
                            // The header is saved first because the list tap needs it to label
                            // each record's fields. Each chunk is stored by dbHelper.insertData
                            // without clearing existing rows first.
                            if (response.has("data")) {
                                //-- save Data Header
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                editor.putString("dataHeader", response.getString("header"));
                                editor.apply();

                                Log.i("mnu", "Got Correct Data");
                                JSONArray chunks = response.getJSONArray("data");
                                int i = 0;
                                while (i < chunks.length()) {
                                    pd.setMessage("Processing data ( " + (i + 1) + " of " + chunks.length() + ")");
                                    Log.i("mnu", "data:" + chunks.getString(i));
                                    dbHelper.insertData(chunks.getString(i));
                                    i++;
                                }
                                data.clear();
                                long mRequestEndTime = System.currentTimeMillis();
                                // Elapsed time in minutes to two places: 90000 ms / 60000.000
                                // gives "In : 1.50 Min".
                                data.put(String.format("In : %.2f Min", (mRequestEndTime - mRequestStartTime) / 60000.000), null);
                                data.put( "Total Record : " + response.getString("totRow"), null);
                            }

                            // Runs in every case, showing the summary, the message or the data
                            // left from before.
                            display();

                        } catch (JSONException e) {
                            data.clear();
                            data.put(e.toString(), null);
                            display();
                        }

                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the error's text becomes the only row.
                requestQueue.stop();
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                data.clear();
                data.put(error.toString(), null);
                display();
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        new JSONObject(res);
                    } catch (UnsupportedEncodingException e1) {
                    } catch (JSONException e2) {
                    }
                }
            }
        }
        );

        // The start time is taken just before queueing and read back in the summary.
        mRequestStartTime = System.currentTimeMillis();
        // Volley's retry policy: 60000 ms initial timeout, one retry, and a backoff multiplier of
        // 1.
        req.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1
        ));

        requestQueue.add(req);
        // Showing the dialog after queueing is fine, because Volley delivers callbacks on the main
        // thread and none can run before this method returns.
        pd.setIndeterminate(true);
        pd.setMessage("Downloading Data...Please Wait..");
        pd.show();

    }

    /**
     * Download against a fixed endpoint. When the response has data, it always deletes local
     * records before inserting, and the saved "Admin" value decides whether records are also
     * cleared. Elapsed time is reported in whole seconds.
     */
    public void downData1(){
        mRequestStartTime = System.currentTimeMillis();
        String d_updated="";
        // The stored value is read before the request so it can be compared with the one the
        // response brings.
        String Admin=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Admin", "0");
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "").isEmpty()) {
            d_updated = "&mobileDataUpdtDate=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dataUpdated", "");
        }
        String url = "https://www.server.example/getData.php?IMEI=" + IMEI
                + (d_updated != null ? d_updated.replace(" ", "%20") : "");
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        data.clear();
                        try {
                            if (response.has("dataUpdateds")) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                        .putString("dataUpdated", response.getString("dataUpdateds")).apply();
                            }
                            if (response.has("Admin")) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                        .putString("Admin", response.getString("Admin")).apply();
                            }
                            // getString throws when "Admin" is absent, so such a response falls to
                            // the catch block. A changed value clears the local records.
                            if (!Admin.equals(response.getString("Admin"))) {
                                dbHelper.deleteData();
                            }
                            if (response.has("del") && response.getBoolean("del")) {
                                dbHelper.deleteData();
                            }

                            if (response.has("data")) {
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                        .putString("dataHeader", response.getString("header")).apply();
                                JSONArray chunks = response.getJSONArray("data");
                                pd.setMessage("Deleting data..");
                                // The old records are deleted before inserting, so the download
                                // replaces the table instead of adding to it.
                                dbHelper.deleteData();
                                int i = 0;
                                while (i < chunks.length()) {
                                    pd.setMessage("Processing data ( " + (i + 1) + " of " + chunks.length() + ")");
                                    dbHelper.insertData(chunks.getString(i));
                                    i++;
                                }
                                long mRequestEndTime = System.currentTimeMillis();
                                // Integer division drops fractions: 2500 ms shows as 2 seconds.
                                data.put("Data Downloded in :" + ((mRequestEndTime - mRequestStartTime) / 1000) + " Second", null);
                                data.put("Total Record : " + response.getString("totRow"), null);
                            }

                            // A message is both toasted and listed, after any summary rows.
                            if (response.has("msg")) {
                                Toast toast = Toast.makeText(SearchActivity.this, response.getString("msg"), Toast.LENGTH_LONG);
                                toast.show();
                                data.put(response.getString("msg"), null);
                            }
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            display();

                        } catch (JSONException e) {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            data.clear();
                            data.put(e.toString(), null);
                            display();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (pd.isShowing()) {	pd.dismiss();    }
                long mRequestEndTime = System.currentTimeMillis();
                data.clear();
                // A failed request lists the elapsed seconds and the error message.
                data.put("Failed in " + ((mRequestEndTime - mRequestStartTime) / 1000) + " Second", null);
                data.put(error.getMessage(), null);
                display();

                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        JSONObject obj = new JSONObject(res);
                        Log.d("err", obj.toString());
                    } catch (UnsupportedEncodingException e1) {
                        Log.d("err", e1.toString());
                        // Couldn't properly decode data to string
                    } catch (JSONException e2) {
                        Log.d("err", e2.toString());
                        // returned data is not JSONObject?
                    }
                }
            }
        }
        );

        // Same retry settings as downData, but with a 25000 ms timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                1,
                1
        ));

        requestQueue.add(req);
        pd.setMessage("Downloading Data...");
        pd.show();
    }

    /**
     * Returns an upper-cased device ID. From Android 10 (API 29) it uses the ANDROID_ID setting.
     * Below that it uses a telephony device ID, which needs READ_PHONE_STATE, and without that
     * permission it returns an empty string.
     */
    public String getIMEI() {
        String IMEI = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Upper-casing at the end makes any hex letters in ANDROID_ID capitals, so the same
            // device always gives the same string.
            IMEI = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and above the second slot's ID is the one kept; a single-SIM
                    // phone has none there, and then the first slot's ID is used.
                    IMEI = telephonyManager.getDeviceId(1);
                    if (IMEI == null) IMEI = telephonyManager.getDeviceId(0);
                } else {
                    // Before API 23 the single-slot getDeviceId form is used.
                    IMEI = telephonyManager.getDeviceId();
                }
            }
      }
      // getDeviceId may return null, for example when no slot has an ID, and toUpperCase would
      // then throw.
      return IMEI.toUpperCase();
    }

}
