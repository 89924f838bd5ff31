/*
 * Exercises the request form under Robolectric against the shared local interlock service.
 * MainActivity is built with the extras LoginActivity sends, and its list view holds a header of
 * request fields, one row per lock and a footer with date and duration. Tests fill the header, add
 * locks through the dialog, submit, and read back the toast and the JSON the service stored. One
 * test moves on to ActiveScheduleActivity to check how stored schedules are listed. The service
 * and its schedules outlive each test, so a test reads its own request as the last entry.
 */
package com.com.interlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import interlockservice.InterlockService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private InterlockService service;

    @Before
    public void startService() throws Exception {
        // start hands back the already running service, so schedules still holds requests from
        // earlier tests.
        service = InterlockService.start();
        // A device zone with daylight saving, so that the times sent can show it.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    private static MainActivity start(String userName, String phoneNumber) {
        // The extra keys match those the login test finds on the intent that LoginActivity starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("username", userName).putExtra("phoneNumber", phoneNumber);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A list item as the list shows it: the header is item 0, the footer the last one. */
    private static View item(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // With null as convertView the adapter builds or binds the row itself, so the view
        // reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static int count(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    private static View header(Activity main) {
        return item(main, R.id.main_activity_listView, 0);
    }

    private static View footer(Activity main) {
        // The footer sits after every lock row, so its position moves as locks are added or
        // removed.
        return item(main, R.id.main_activity_listView, count(main, R.id.main_activity_listView) - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void fill(Activity main, String keyBox, String ticket, String site) {
        ((EditText) header(main).findViewById(R.id.main_header_editText_boxNr)).setText(keyBox);
        ((EditText) header(main).findViewById(R.id.main_header_editText_ticket)).setText(ticket);
        ((EditText) header(main).findViewById(R.id.main_header_editText_site)).setText(site);
    }

    private static void addLock(Activity main, String description) {
        header(main).findViewById(R.id.main_header_button_addLock).performClick();
        // The dialog's view holds the description box as its first child, and the positive button
        // adds the lock.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(description);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the list has its new row before the caller
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String submit(Activity main) throws InterruptedException {
        return Await.toastAfterClick(main.findViewById(R.id.main_button_submit));
    }

    @Test
    public void locksAreAddedAndRemovedByTheirRows() {
        MainActivity main = start("jsmith", "0821234567");
        addLock(main, "Gate");
        addLock(main, "Fuel tank");
        addLock(main, "");
        assertEquals("No description", ShadowToast.getTextOfLatestToast());
        // Four items are the header, the two described locks and the footer; the blank description
        // added no row and showed a toast instead.
        assertEquals(4, count(main, R.id.main_activity_listView));
        assertEquals("Gate", text(item(main, R.id.main_activity_listView, 1), R.id.list_item_lock_textBox));
        assertEquals("Fuel tank", text(item(main, R.id.main_activity_listView, 2), R.id.list_item_lock_textBox));

        // Removing row 2 drops the second lock, which leaves three items with the first lock still
        // at position 1.
        item(main, R.id.main_activity_listView, 2).findViewById(R.id.list_item_lock_remove).performClick();
        assertEquals(3, count(main, R.id.main_activity_listView));
        assertEquals("Gate", text(item(main, R.id.main_activity_listView, 1), R.id.list_item_lock_textBox));
    }

    @Test
    public void dateAndTimeChosenInTheDialogShowInTheDateField() {
        MainActivity main = start("jsmith", "0821234567");
        EditText date = footer(main).findViewById(R.id.main_footer_editText_date);
        String before = date.getText().toString();

        date.performClick();
        // Cancelling the dialog must leave the field's text as it was before.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, date.getText().toString());

        date.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.dialog_dateTime_numberPicker_date)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.dialog_dateTime_numberPicker_timeHour)).setValue(14);
        ((NumberPicker) dialog.findViewById(R.id.dialog_dateTime_numberPicker_timeMinute)).setValue(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DATE, 2);
        chosen.set(Calendar.HOUR_OF_DAY, 14);
        chosen.set(Calendar.MINUTE, 30);
        // The expected text uses the device zone set in startService and US month and day names.
        assertEquals(new SimpleDateFormat("EEE, dd MMM HH:mm", Locale.US).format(chosen.getTime()), date.getText().toString());
    }

    @Test
    public void submittedRequestReachesTheServiceAndClearsTheForm() throws Exception {
        MainActivity main = start("jsmith", "0821234567");
        fill(main, "KB-1", "T-100", "SITE-100");
        addLock(main, "Gate");
        addLock(main, "Generator room");
        // The time is set in the device zone; the service parses Date as UTC, so the expected
        // start is the UTC instant for that local time.
        main.mSelectedDate.set(2027, Calendar.JULY, 1, 10, 0);

        assertEquals("Successfully submitted", submit(main));
        // The service keeps every request in arrival order, so this test's request is the last
        // one.
        JSONObject held = service.schedules.get(service.schedules.size() - 1);
        assertEquals("jsmith", held.getString("Username"));
        // The expected seconds are 8:00 UTC on the chosen day, two hours before the 10:00 set
        // locally, which is Berlin's summer offset; the app must convert to UTC before sending.
        assertEquals(1814428800L, held.getLong("start"));
        assertEquals("KB-1", held.getString("Box"));
        assertEquals("[\"Gate\",\"Generator room\"]", held.getJSONArray("Locks").toString());
        // The test never typed a duration, so the two hours are the form's own duration at submit
        // time.
        assertEquals(2 * 3600, held.getLong("end") - held.getLong("start"));
        assertEquals("", text(header(main), R.id.main_header_editText_boxNr));
        // A successful submit clears the header fields and resets the duration to 0.
        assertEquals("0", text(footer(main), R.id.main_footer_editText_duration));

        // Submitting the cleared form lists every empty field, each on its own line.
        assertEquals("Please fill in\nKey box number\nTicket\nSite\nDate\nDuration (hours)", submit(main));
    }

    @Test
    public void refusedRequestsSayWhy() throws Exception {
        MainActivity main = start("jsmith", "0821234567");
        fill(main, "KB-1", "T-101", "SITE-100");
        addLock(main, "Roof");
        // The service finds no lock named Roof at this site and answers with the refusal text,
        // which the app shows as it is.
        assertEquals("Unknown Lock: Roof", submit(main));

        ((EditText) footer(main).findViewById(R.id.main_footer_editText_duration)).setText("-1");
        // The form was not cleared after the refusal, so only the duration field changes between
        // these submits.
        assertEquals("Duration can't be negative.", submit(main));
        ((EditText) footer(main).findViewById(R.id.main_footer_editText_duration)).setText("");
        // Only Duration is listed, since the other fields kept their values.
        assertEquals("Please fill in\nDuration (hours)", submit(main));

        // Holding the service's schedules stalls it after it has read the request.
        MainActivity stalled = start("jsmith", "0821234567");
        fill(stalled, "KB-1", "T-103", "SITE-100");
        // The test thread holds the list's lock, so the service cannot store the request or
        // answer. The toast appears while the lock is still held, which means the app gave up
        // without a reply.
        synchronized (service.schedules) {
            assertEquals("Unable to submit request.", submit(stalled));
        }

        MainActivity stranger = start("nobody", "0000000000");
        fill(stranger, "KB-1", "T-102", "SITE-100");
        // The service refuses a user it does not know, and the app shows the same generic message
        // here instead of the service's text.
        assertEquals("Unable to submit request.", submit(stranger));
    }

    @Test
    public void activeSchedulesShowEachLockWithItsState() throws Exception {
        MainActivity main = start("mdubé", "0837654321");
        fill(main, "KB-2", "T-200", "SITE-100");
        addLock(main, "Gate");
        addLock(main, "Fuel tank");
        addLock(main, "Generator room");
        // No date is set here, so the request uses the form's default date.
        assertEquals("Successfully submitted", submit(main));
        JSONObject held = service.schedules.get(service.schedules.size() - 1);

        main.findViewById(R.id.main_button_schedules).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActiveScheduleActivity schedules = Robolectric.buildActivity(ActiveScheduleActivity.class, intent).setup().get();
        // The schedule list loads from the service on a worker thread; its three rows are one per
        // lock of the request just sent.
        Await.until(() -> count(schedules, R.id.activeSchedule_activity_listView) == 3);

        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        View gate = item(schedules, R.id.activeSchedule_activity_listView, 0);
        assertEquals("Gate", text(gate, R.id.schedule_textView_LockDescription));
        assertEquals("CLOSED", text(gate, R.id.schedule_textView_LockState));
        // The service sends start and end in seconds, so they are multiplied by 1000 to get the
        // milliseconds Date expects.
        assertEquals(shown.format(new Date(1000 * held.getLong("start"))), text(gate, R.id.schedule_textView_start));
        assertEquals(shown.format(new Date(1000 * held.getLong("end"))), text(gate, R.id.schedule_textView_end));
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            colours[i] = ((TextView) item(schedules, R.id.activeSchedule_activity_listView, i)
                    .findViewById(R.id.schedule_textView_LockState)).getCurrentTextColor();
        }
        // The expected colours follow each lock's state, and whether this user was last at it, in
        // the service's data.
        assertEquals(Arrays.toString(new int[]{ActiveScheduleActivity.COLOUR_GREEN, ActiveScheduleActivity.COLOUR_RED,
                ActiveScheduleActivity.COLOUR_ORANGE}), Arrays.toString(colours));

        EditText filter = schedules.findViewById(R.id.activeSchedule_activity_editText_filter);
        filter.setText("Fuel");
        // Typing a filter keeps only the rows whose description matches, here the one lock.
        assertEquals(1, count(schedules, R.id.activeSchedule_activity_listView));
        assertEquals("Fuel tank", text(item(schedules, R.id.activeSchedule_activity_listView, 0), R.id.schedule_textView_LockDescription));
        filter.setText("");

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A second request made straight through RestClass starts now and lasts one hour, so it is
        // still active. Its handler is on the main looper, which Await idles.
        RestClass.Request("mdubé", "0837654321", "KB-7", "T-201", "SITE-200", Arrays.asList(main.new Lock("Cabinet")),
                utc.format(new Date()), "1", "Customer A", "Maintenance", new Handler(Looper.getMainLooper()));
        schedules.findViewById(R.id.activeSchedule_button_refresh).performClick();
        // Refresh fetches again; four rows are the three earlier locks plus the new one.
        Await.until(() -> count(schedules, R.id.activeSchedule_activity_listView) == 4);

        schedules.findViewById(R.id.activeSchedule_button_back).performClick();
        // Back finishes the activity rather than starting another one.
        assertTrue(schedules.isFinishing());
    }
}
