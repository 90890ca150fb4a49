// Stand-in for the Android Support Library's AppCompatActivity, which no registry here serves:
// the app uses nothing beyond the framework Activity, so it hands everything on to it.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
