package com.garnovio.easysizing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Home launched under Robolectric as the host would, as device -Ddevice against
 * the server at -Dserver, followed to SearchActivity, whose header is printed. Not a test: run by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.device(System.getProperty("device", "a1b2c3d4e5f60718"), System.getProperty("server", "http://127.0.0.1:8080/"));
        SearchActivity search = Host.start();
        System.out.println("Agency: " + search.txtAgency.getText()
                + "\nDays left: " + search.tvLeft.getText()
                + "\nUpdate status: " + search.tvUpdate.getText());
    }
}
