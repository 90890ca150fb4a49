package com.garnovio.easysizing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Search, chassis mode, details, share, IMEI, close and Back over rows put in as a download puts them. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    SearchActivity search;

    @Before
    public void openWithDownloadedRows() {
        Host.device("a1b2c3d4e5f60718", "http://127.0.0.1:9/");
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertData("('MH12-AB-1234','Sunil Jadhav~Swift~Pune','MA3EXB123456'),"
                + "('MH14-AB-1234','Anita Rao~Activa~Pimpri','ME4JF5012399')");
        db.insertData("('MH12-CD-1234','Vijay More~Bolero~Hadapsar','MA1TA2GZ7777')");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("dataHeader", "Vehicle Details|Customer~Model~Branch").commit();
        Intent fromHome = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("ldays", "30").putExtra("updateStatus", "")
                .putExtra("cfld", "Ravi Patil~9822000001").putExtra("afld", "Garnovio Recovery~GR01");
        search = Robolectric.buildActivity(SearchActivity.class, fromHome).setup().get();
    }

    void type(String series, String number) {
        search.txtSer.setText(series);
        search.txtNum.setText(number);
    }

    void tap(String line) {
        int position = Host.listed(search).indexOf(line);
        search.lst_vehicle.performItemClick(null, position, position);
    }

    List<String> detailRow(int index) {
        LinearLayout row = (LinearLayout) search.lay_dtlBody.getChildAt(index);
        return Arrays.asList(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(2)).getText().toString());
    }

    @Test
    public void searchByVehicleNumber() {
        search.findViewById(R.id.btnSearchMnu).performClick();
        assertEquals(View.VISIBLE, search.lay2.getVisibility());
        assertEquals(View.GONE, search.lay1.getVisibility());

        type("AB", "1234");
        assertEquals(Arrays.asList("MH12-AB-1234", "MH14-AB-1234"), Host.listed(search));
        assertEquals("", search.txtNum.getText().toString());

        type("", "9999");
        assertEquals(1, Host.listed(search).size());
        assertTrue(Host.listed(search).get(0).contains("Vehicle  Number Not Found : 9999"));

        ((LinearLayout) search.lay2).getChildAt(3).performClick();
        assertEquals("Please Enter Vehicle Number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chassisModeSearchesChassisAndShowsVehicleNo() {
        Host.menu(search, R.id.chk1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(search).getBoolean("menu_item", false));
        assertEquals("12345", search.txtNum.getHint().toString());

        type("", "1234");
        assertEquals(0, Host.listed(search).size());
        search.txtNum.append("5");
        assertEquals(Arrays.asList("MA3EXB123456"), Host.listed(search));

        tap("MA3EXB123456");
        assertEquals(5, search.lay_dtlBody.getChildCount());
        assertEquals(Arrays.asList("Vehicle No", "MH12-AB-1234"), detailRow(3));
    }

    @Test
    public void detailsOpenFromFoundLineAndBackReturnsToList() {
        type("", "9999");
        tap(Host.listed(search).get(0));
        assertEquals(View.GONE, search.lay_dtl.getVisibility());

        type("CD", "1234");
        tap("MH12-CD-1234");
        assertEquals(View.VISIBLE, search.lay_dtl.getVisibility());
        assertEquals(View.GONE, search.lst_vehicle.getVisibility());
        assertEquals(4, search.lay_dtlBody.getChildCount());
        assertEquals(Arrays.asList("Customer", "Vijay More"), detailRow(0));
        assertEquals(Arrays.asList("Branch", "Hadapsar"), detailRow(2));

        search.lay_dtl.getChildAt(0).performClick();
        assertEquals(View.GONE, search.lay_dtl.getVisibility());
        assertEquals(View.VISIBLE, search.lst_vehicle.getVisibility());

        tap("MH12-CD-1234");
        search.onBackPressed();
        assertEquals(View.GONE, search.lay_dtl.getVisibility());
        assertEquals(View.VISIBLE, search.lst_vehicle.getVisibility());
        assertEquals(View.VISIBLE, search.lay2.getVisibility());
    }

    @Test
    public void shareSendsDetailsLoadPlaceAndSizerToWhatsapp() {
        type("AB", "1234");
        tap("MH14-AB-1234");
        search.etLoad.setText("Full");
        search.etPlace.setText("Pimpri Chowk");
        search.findViewById(R.id.imageView).performClick();

        Intent sent = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("_Vehicle Number_ : *MH14-AB-1234*\n_Customer_ : *Anita Rao*\n_Model_ : *Activa*\n"
                + "_Branch_ : *Pimpri*\n_Load_ : *Full*\n_Place_ : *Pimpri Chowk*\n"
                + "_Sizer_ : *Ravi Patil*\n_Sizer Mob._ : *9822000001*\n", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imeiDialogSharesDeviceId() {
        Host.menu(search, R.id.mnu_imei);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" IMEI Number is : A1B2C3D4E5F60718", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(search).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Add My this IMEI Number with your Agency : A1B2C3D4E5F60718", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backKeySwitchesBarsAndCloseFinishes() {
        search.onBackPressed();
        assertEquals(View.VISIBLE, search.lay2.getVisibility());
        assertEquals(View.GONE, search.lay1.getVisibility());
        search.onBackPressed();
        assertEquals(View.VISIBLE, search.lay1.getVisibility());
        assertEquals(View.GONE, search.lay2.getVisibility());
        assertFalse(search.isFinishing());

        Host.menu(search, R.id.mnu_close);
        assertTrue(search.isFinishing());
    }
}
