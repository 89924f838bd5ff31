// Stand-in for androidx.appcompat's AppCompatActivity, which the registries here do not serve:
// only the member the app calls, handing on to the platform's Activity and action bar.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
