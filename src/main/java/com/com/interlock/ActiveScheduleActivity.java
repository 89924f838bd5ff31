/*
 * Lists the current user's schedules with their lock state, start and end times, and lets the list
 * be narrowed by text typed into a filter box. The username and phone number come from the
 * launching intent and are handed to RestClass on a worker thread, and the result arrives at a
 * Handler that runs on the UI thread. That handler parses the JSON array into ActiveSchedule
 * objects in activeSchedules, and filterOutSchedules then copies either all of them or only the
 * matching ones into the adapter. The adapter draws each row through a cached holder, colouring
 * the lock state and formatting the epoch-second times.
 */
package com.com.interlock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveScheduleActivity extends AppCompatActivity {

    /**
     * Text colours for the lock-state column, chosen in getView: green when the lock reports
     * CLOSED, red when it is not closed and lastAtLock is set, orange otherwise.
     */
    final static int COLOUR_GREEN = Color.argb(255, 0, 160, 24);
    final static int COLOUR_ORANGE = Color.argb(255, 255, 121, 5);
    final static int COLOUR_RED = Color.argb(255, 160, 34, 17);

    /**
     * Set to the activity itself in onCreate; used as the Context for the progress dialog and the
     * toasts.
     */
    Context mContext;

    // user info
    String mUserName, mPhoneNumber;

    /**
     * activeSchedules holds every schedule from the last fetch, while filteredSchedules is the
     * list the adapter was built on, so the visible rows are whatever filterOutSchedules puts into
     * the adapter.
     */
    List<ActiveSchedule> activeSchedules, filteredSchedules;

    ActiveScheduleAdapter adapterSchedule;
    ListView listViewActiveSchedules;

    /**
     * Null means no filter; afterTextChanged stores null rather than an empty string when the box
     * is cleared.
     */
    String filterText;

    // progress dialog
    ProgressDialog mProgressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_schedule);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.ic_launcher_small);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        mContext = this;

        // Both extras must be present, since getExtras() is dereferenced directly; the two values
        // are sent with every fetch.
        mUserName = getIntent().getExtras().getString("username");
        mPhoneNumber = getIntent().getExtras().getString("phoneNumber");

        activeSchedules = new ArrayList<>();
        filteredSchedules = new ArrayList<>();

        listViewActiveSchedules = findViewById(R.id.activeSchedule_activity_listView);

        // adapters
        adapterSchedule = new ActiveScheduleAdapter(ActiveScheduleActivity.this, R.layout.schedule, filteredSchedules);
        listViewActiveSchedules.setAdapter(adapterSchedule);

        EditText editTextFilter = findViewById(R.id.activeSchedule_activity_editText_filter);
        editTextFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reapplies the filter to the full list, so deleting characters widens
                // the match again without a new fetch.
                if (s.length() > 0)
                    filterText = s.toString();
                else
                    filterText = null;
                filterOutSchedules();
            }
        });

        Button buttonBack = findViewById(R.id.activeSchedule_button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActiveScheduleActivity.this.finish();
            }
        });

        // buttons
        Button buttonRefresh = findViewById(R.id.activeSchedule_button_refresh);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchActiveSchedules();
            }
        });

        // Initial load; the same call runs again on each Refresh press.
        fetchActiveSchedules();
    }

    /**
     * Rebuilds the adapter's rows from activeSchedules. With a filter it keeps only schedules
     * whose description contains filterText as a case-sensitive substring, so "Gate" keeps "Front
     * Gate" but drops "front gate", and a null description never matches. notifyDataSetChanged
     * makes the ListView redraw.
     */
    private void filterOutSchedules() {
        if (filterText != null) {
            List<ActiveSchedule> tempTransactionList = new ArrayList<>();
            for (ActiveSchedule t : activeSchedules) {
                if (t.description != null && t.description.contains(filterText)) {
                    tempTransactionList.add(t);
                }
            }
            adapterSchedule.clear();
            adapterSchedule.addAll(tempTransactionList);
            adapterSchedule.notifyDataSetChanged();
        } else {
            adapterSchedule.clear();
            adapterSchedule.addAll(activeSchedules);
            adapterSchedule.notifyDataSetChanged();
        }
    }

    /**
     * Opens a progress dialog, empties activeSchedules and starts a worker thread for the request;
     * fetchHandler later rebuilds the list, refilters and closes the dialog. Until then the
     * ListView keeps its old rows, because only activeSchedules is cleared here.
     */
    private void fetchActiveSchedules() {

        // progress dialog
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("Please Wait.");
        mProgressDialog.setMessage("Fetching Transactions.");
        mProgressDialog.show();

        // clear table
        if (activeSchedules == null) {
            activeSchedules = new ArrayList<>();
        } else {
            activeSchedules.clear();
        }

        // Created on the calling thread, which is the UI thread for both callers, so handleMessage
        // runs there and may update views.
        final Handler fetchHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                String msgText = "";
                // arg1 is 1 when msg.obj holds the JSON array text and -1 when msg.obj describes
                // an error, which is shown as a toast; any other value only refilters and closes
                // the dialog.
                if (msg.arg1 == 1) {
                    activeSchedules.clear();
                    try {
                        JSONArray jsonArray = new JSONArray((String) msg.obj);
                        // Each array element becomes one ActiveSchedule; unknown keys are ignored
                        // and absent keys keep the class defaults of null and false.
                        for (int n = 0; n < jsonArray.length(); n++) {
                            JSONObject transObj = jsonArray.getJSONObject(n);
                            ActiveSchedule t = new ActiveSchedule();
                            Iterator<String> it = transObj.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                switch (key) {
                                    case "description":
                                        t.description = transObj.getString(key);
                                        break;
                                    case "start":
                                        t.start = transObj.getInt(key);
                                        break;
                                    case "end":
                                        t.end = transObj.getInt(key);
                                        break;
                                    case "lockState":
                                        t.lockState = transObj.getString(key);
                                        break;
                                    case "lastAtLock":
                                        t.lastAtLock = transObj.getBoolean(key);
                                        break;
                                }
                            }
                            activeSchedules.add(t);
                        }

                        filterOutSchedules();

                    } catch (JSONException e) {
                        // A parse failure keeps the schedules added before the bad element and
                        // shows no toast, since msgText stays empty.
                        e.printStackTrace();
                    }
                } else if (msg.arg1 == -1) {
                    msgText = "Error: " + msg.obj;
                }
                if (!msgText.equals("")) {
                    Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
                }

                filterOutSchedules();

                // Reached for every message, success or not, so the dialog opened by this fetch is
                // closed on each path.
                mProgressDialog.dismiss();
                return false;
            }
        });

        // The request runs on a new thread, with fetchHandler passed along so the outcome can be
        // delivered back to the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                RestClass.runRetrieveSchedules(mUserName, mPhoneNumber, fetchHandler);
            }
        }).start();
    }

    // -----------------------------------------------------------------------
    // ListView Classes
    // -----------------------------------------------------------------------

    // Active Schedule Class
    private class ActiveSchedule {

        // class variables
        String transactionId = null, apId = null, description = null, lockState = null;
        /**
         * Epoch times in seconds, since getView multiplies them by 1000 to get milliseconds.
         */
        Integer start = null, end = null;
        Boolean expired = false, lastAtLock = false;
    }


    // -----------------------------------------------------------------------
    // Adapter For ListView Items
    // -----------------------------------------------------------------------
    private class ActiveScheduleAdapter extends ArrayAdapter<ActiveSchedule> {

        Context mContext;
        int mLayoutResourceId;
        /**
         * Formats in the device's default time zone; Locale.US keeps the digits ASCII whatever the
         * device language.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        ActiveScheduleAdapter(Context context, int layoutResourceId, List<ActiveSchedule> items) {
            super(context, layoutResourceId, items);
            this.mContext = context;
            this.mLayoutResourceId = layoutResourceId;
        }

        /**
         * Reuses a recycled row when the ListView supplies one, taking its cached views from the
         * tag; otherwise it inflates the layout and stores a new holder as the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ActiveScheduleHolder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResourceId, parent, false);

                holder = new ActiveScheduleHolder();
                holder.textViewLockState = row.findViewById(R.id.schedule_textView_LockState);
                holder.textViewLockDescription = row.findViewById(R.id.schedule_textView_LockDescription);
                holder.textViewStart = row.findViewById(R.id.schedule_textView_start);
                holder.textViewEnd = row.findViewById(R.id.schedule_textView_end);

                row.setTag(holder);
            } else {
                holder = (ActiveScheduleHolder) row.getTag();
            }

            ActiveSchedule tx = getItem(position);
            if (tx != null) {

                holder.textViewLockDescription.setText(tx.description);

                // The colour changes only when lockState is set, but the state text is always
                // written, so a null state shows empty text.
                if (tx.lockState != null) {
                    if (tx.lockState.equals("CLOSED")) {
                        holder.textViewLockState.setTextColor(COLOUR_GREEN);
                    } else if (tx.lastAtLock) {
                        holder.textViewLockState.setTextColor(COLOUR_RED);
                    } else {
                        holder.textViewLockState.setTextColor(COLOUR_ORANGE);
                    }
                }

                holder.textViewLockState.setText(tx.lockState);

                // 1000L forces long arithmetic, so large second counts don't overflow int when
                // converted; for example, start 86400 becomes 86,400,000 ms.
                String startDate = sdf.format(new Date(1000L * tx.start));
                holder.textViewStart.setText(startDate);

                String endDate = sdf.format(new Date(1000L * tx.end));
                holder.textViewEnd.setText(endDate);
            }

            return row;
        }

    }

    // holder class for ActiveSchedule listView item
    private class ActiveScheduleHolder {

        // class variables
        TextView textViewLockState;
        /**
         * Keeps the four row views so getView looks them up once per inflated row rather than on
         * every bind.
         */
        TextView textViewLockDescription;
        TextView textViewStart;
        TextView textViewEnd;
    }

}
