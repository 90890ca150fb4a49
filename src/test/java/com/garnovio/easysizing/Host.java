package com.garnovio.easysizing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the host's part of a start (device id, the user's grant, the server setting) and waits for the app. */
final class Host {

    static void device(String androidId, String server) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", server).commit();
    }

    /** Launches Home as the launcher does and follows it to the SearchActivity it starts. */
    static SearchActivity start() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        return Robolectric.buildActivity(SearchActivity.class, nextStarted(home)).setup().get();
    }

    /** Waits for Home to start its next activity (SearchActivity, a second after its check). */
    static Intent nextStarted(Home home) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens SearchActivity's menu from its button and chooses an item. */
    static void menu(SearchActivity activity, int item) {
        activity.findViewById(R.id.btnMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /** Runs the main looper, with Volley's threads answering meanwhile, until done or about ten seconds pass. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the app did not get there in time");
    }

    static List<String> listed(SearchActivity activity) {
        List<String> lines = new ArrayList<>();
        ListAdapter adapter = activity.lst_vehicle.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }
}
