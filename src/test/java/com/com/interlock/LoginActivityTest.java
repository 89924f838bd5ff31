/*
 * Drives the login screen under Robolectric against the local interlock service. Each test
 * launches the app as a launcher would, types a user name and phone number, clicks login and
 * checks the outcome: MainActivity started with the details as extras, a toast naming the problem,
 * or details read back from the MyPrefsFile preferences. A service is started before every test,
 * but start returns the one already running, so all tests share it. Clicks whose answer comes from
 * a worker thread are followed by Await, which idles the main looper until that answer is shown.
 */
package com.com.interlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import interlockservice.InterlockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startService() throws Exception {
        // Needed before any login click, since the button's request goes to this service and the
        // tests wait on its reply.
        InterlockService.start();
    }

    /** Starts the app as a launcher does, from the manifest's MAIN/LAUNCHER activity. */
    private Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the activity declared as MAIN/LAUNCHER, so the test follows
        // the manifest rather than naming LoginActivity itself.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so by the time this returns the activity has
        // already read any remembered details into its fields.
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    private static void fill(Activity login, String userName, String phoneNumber) {
        ((TextView) login.findViewById(R.id.login_textBox_userName)).setText(userName);
        ((TextView) login.findViewById(R.id.login_textBox_phoneNumber)).setText(phoneNumber);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensAtLoginAndFillsInRememberedDetails() throws Exception {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        // The first launch finds empty preferences, so the name field starts blank.
        assertEquals("", text(first, R.id.login_textBox_userName));

        // commit writes synchronously, so the next launch's onCreate already sees these keys.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                .putBoolean("remember", true).putString("username", "jsmith").putString("phonenumber", "0821234567").commit();
        Activity again = launch();
        assertTrue(((CheckBox) again.findViewById(R.id.login_checkBox_rememberMe)).isChecked());
        assertEquals("jsmith", text(again, R.id.login_textBox_userName));
        assertEquals("0821234567", text(again, R.id.login_textBox_phoneNumber));
    }

    @Test
    public void knownUserOpensTheFormAndIsRemembered() throws Exception {
        Activity login = launch();
        fill(login, "jsmith", "0821234567");
        ((CheckBox) login.findViewById(R.id.login_checkBox_rememberMe)).setChecked(true);
        login.findViewById(R.id.login_btnLogin).performClick();
        // Login answers on a worker thread, so the started activity appears only after Await has
        // idled the main looper long enough.
        Await.until(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("jsmith", main.getStringExtra("username"));
        assertEquals("0821234567", main.getStringExtra("phoneNumber"));
        // A fresh launch shows the name again, which shows that the ticked box made the click
        // store the details.
        assertEquals("jsmith", text(launch(), R.id.login_textBox_userName));

        Activity accented = launch();
        // A name with a non-ASCII letter still matches the service's user, because the service
        // reads the body as UTF-8 and compares exact strings.
        fill(accented, "mdubé", "0837654321");
        accented.findViewById(R.id.login_btnLogin).performClick();
        Await.until(() -> shadowOf(accented).peekNextStartedActivity() != null);
    }

    @Test
    public void unknownUserIsNotFound() throws Exception {
        Activity login = launch();
        fill(login, "jsmith", "0000000000");
        // The service has no user with this phone number, and the app turns that refusal into this
        // toast.
        assertEquals("User not found.", Await.toastAfterClick(login.findViewById(R.id.login_btnLogin)));
        // Null here means no activity was started for the refused user.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void missingDetailsOrNetworkAreRefusedWithoutSending() throws Exception {
        Activity login = launch();
        fill(login, "", "0821234567");
        // Each toastAfterClick clears earlier toasts first, so each assert sees only this click's
        // message.
        assertEquals("Please enter your user name.", Await.toastAfterClick(login.findViewById(R.id.login_btnLogin)));
        fill(login, "jsmith", "");
        assertEquals("Please enter your phone number.", Await.toastAfterClick(login.findViewById(R.id.login_btnLogin)));

        fill(login, "jsmith", "0821234567");
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app learns it is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("An internet connection is required.", Await.toastAfterClick(login.findViewById(R.id.login_btnLogin)));
        // No dialog at all was shown for the offline click, and the remember key was never
        // written: all three refusals happen before anything is sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).contains("remember"));
    }
}
