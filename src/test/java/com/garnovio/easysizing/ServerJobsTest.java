package com.garnovio.easysizing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;

import sizing.SizingServer;

/** Start, the five-minute check and Download, against the stand-in server with this test's own data file. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    static final String DEVICE = "a1b2c3d4e5f60718";
    static Path agencyFile;
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        agencyFile = Files.createTempFile("agency", ".txt");
        server = SizingServer.start(0, agencyFile);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static void agency(String paidUntil) throws Exception {
        Files.writeString(agencyFile, "agency|Garnovio Recovery|GR01\n"
                + "header|Vehicle Details|Customer~Model~Branch\n"
                + (paidUntil == null ? "" : "sizer|" + DEVICE.toUpperCase() + "|Ravi Patil|9822000001|sizer|" + paidUntil + "\n")
                + "vehicle|MH12-AB-1234|Sunil Jadhav~Swift~Pune|MA3EXB123456|2026-11-20 10:15:00\n"
                + "vehicle|MH14-CD-5678|D'Souza Motors~Bolero~Hadapsar|MA1TA2GZ5678|2026-12-01 18:45:00\n");
        Host.device(DEVICE, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static DBHelper localData() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertData("('MH01-XY-0001','Old~Row~Here','OLD0001')");
        prefs().edit().putString("dataUpdated", "2026-01-01 00:00:00").putString("role", "sizer").commit();
        return db;
    }

    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void startWithoutServerStillOpensSearch() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Host.device(DEVICE, "http://127.0.0.1:" + port + "/");
        SearchActivity search = Host.start();
        assertEquals("", search.txtAgency.getText().toString());
        assertTrue(search.lay1.isShown());
    }

    @Test
    public void startShowsAgencyDaysLeftAndUpdateNotice() throws Exception {
        agency(LocalDate.now().plusDays(30).toString());
        SearchActivity search = Host.start();
        assertEquals("Garnovio Recovery-GR01", search.txtAgency.getText().toString());
        assertEquals("30", search.tvLeft.getText().toString());
        assertEquals("New data available", search.tvUpdate.getText().toString());
    }

    @Test
    public void startAsksForPhoneStateAndChecksWhateverTheAnswer() throws Exception {
        agency(LocalDate.now().plusDays(30).toString());
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
            Home home = Robolectric.buildActivity(Home.class).setup().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
            shadowOf(home).clearNextStartedActivities();

            if (answer == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            }
            home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
            assertEquals("Garnovio Recovery~GR01", Host.nextStarted(home).getStringExtra("afld"));
        }
    }

    @Test
    public void startOnSingleSimPhoneBeforeAndroid10SendsItsImei() throws Exception {
        agency(LocalDate.now().plusDays(30).toString());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(0, DEVICE);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            SearchActivity search = Host.start();
            assertEquals("Garnovio Recovery-GR01", search.txtAgency.getText().toString());
            assertEquals(DEVICE.toUpperCase(), search.IMEI);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void startClearsLocalDataOfUnknownOrUnpaidDevice() throws Exception {
        for (String paidUntil : new String[]{null, LocalDate.now().minusDays(1).toString()}) {
            agency(paidUntil);
            DBHelper db = localData();
            Host.start();
            assertTrue(db.getData("%").isEmpty());
            assertFalse(prefs().contains("dataUpdated"));
            assertFalse(prefs().contains("role"));
        }
    }

    @Test
    public void fiveMinuteCheckClearsDataOfUnknownDeviceInPlace() throws Exception {
        agency(null);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clearNextStartedActivities(); // the permission request
        DBHelper db = localData();
        long threadsBefore = volleyThreads();
        home.checkUpdateContinues();
        Host.await(() -> db.getData("%").isEmpty());
        Host.await(() -> volleyThreads() <= threadsBefore); // its request queue is stopped once answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void downloadStoresRowsThenSendsStampAndIsUpToDate() throws Exception {
        agency(LocalDate.now().plusDays(30).toString());
        SearchActivity search = Host.start();
        for (String expected : new String[]{"Total Record : 2", "Data is up to date"}) {
            Host.menu(search, R.id.mnu_downlload);
            Host.await(() -> Host.listed(search).contains(expected));
            assertEquals(2, search.dbHelper.getData("%").size());
        }
        assertEquals("D'Souza Motors~Bolero~Hadapsar", search.dbHelper.getData("MH14-CD-5678").get("MH14-CD-5678"));
        assertEquals("Vehicle Details|Customer~Model~Branch", prefs().getString("dataHeader", ""));
        assertEquals("2026-12-01 18:45:00", prefs().getString("dataUpdated", ""));
        assertEquals("sizer", prefs().getString("role", ""));
    }
}
