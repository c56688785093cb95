/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry reached here serves.
 * Only what the app calls, handed on to the framework's own Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

/**
 * Extends the framework's Activity directly, where the library class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {

    /** Makes the toolbar the activity's action bar, as the framework's setActionBar does. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
