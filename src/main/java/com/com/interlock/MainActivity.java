/*
 * Builds one screen where the user enters a key number, ticket, site, customer, reason, start
 * time, duration and a list of lock descriptions, then submits them all to the server. onCreate
 * inflates a header and a footer that hold the form and sets them around a ListView whose rows are
 * the locks, drawn by LockListAdapter from the shared locks list. Submit checks the fields on the
 * main thread, then runs RestClass.Request on a new thread. That call reports back through a
 * Handler whose callback runs on the main thread and updates the screen. The username and phone
 * number arrive as intent extras and are passed on with each request and to the schedules screen.
 */
package com.com.interlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private final String TAG = MainActivity.class.getSimpleName();
    EditText editTextKeyNr;
    EditText editTextTicket;
    EditText editTextSite;
    Spinner spinnerCustomer;
    Spinner spinnerReason;

    private Context mContext;
    private String mPhoneNumber;
    private String mUserName;

    EditText editTextDate;
    EditText editTextDuration;

    private LockListAdapter adapter;
    /**
     * Shared with the adapter, which removes entries from it. The same list object is handed to
     * the worker thread on submit.
     */
    List<Lock> locks = new ArrayList<>();

    /**
     * Set to the current time in onCreate and replaced by each picker result. Submit converts it
     * with toUTCDate.
     */
    Calendar mSelectedDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.ic_launcher_small);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        mContext = this;
        // Inflated without a parent so they can be handed to the ListView as header and footer at
        // the end of onCreate. Every form field lives in these two views.
        final View header = getLayoutInflater().inflate(R.layout.activity_main_header, null);
        final View footer = getLayoutInflater().inflate(R.layout.activity_main_tail, null);

        // Expects the launching intent to carry both extras. The chained call throws if the intent
        // carries no extras at all.
        mUserName = getIntent().getExtras().getString("username");
        ((TextView)header.findViewById(R.id.main_header_textView_username)).setText(mUserName);

        mPhoneNumber = getIntent().getExtras().getString("phoneNumber");
        ((TextView)header.findViewById(R.id.main_header_textView_phoneNumber)).setText(mPhoneNumber);

        editTextKeyNr = header.findViewById(R.id.main_header_editText_boxNr);
        editTextTicket = header.findViewById(R.id.main_header_editText_ticket);
        editTextSite = header.findViewById(R.id.main_header_editText_site);
        spinnerCustomer = header.findViewById(R.id.main_footer_spinner_customer);

        ArrayAdapter<CharSequence> customerAdapter = ArrayAdapter.createFromResource(mContext,
                R.array.spinner_customer_array,
                android.R.layout.simple_spinner_dropdown_item);
        customerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCustomer.setAdapter(customerAdapter);

        spinnerReason = header.findViewById(R.id.main_footer_spinner_reason);
        ArrayAdapter<CharSequence> reasonAdapter = ArrayAdapter.createFromResource(mContext,
                R.array.spinner_reason_array,
                android.R.layout.simple_spinner_dropdown_item);
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReason.setAdapter(reasonAdapter);

        ImageButton addLockButton = header.findViewById(R.id.main_header_button_addLock);
        // An empty description is rejected with a toast. Any other text is appended as a Lock, and
        // the adapter is refreshed so a new row appears.
        addLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Add Lock");
                builder.setMessage("Enter the lock description");
                final EditText input = new EditText(builder.getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // The FrameLayout with padding keeps the input 30 px in from each side of the
                // dialog.
                FrameLayout container = new FrameLayout(builder.getContext());
                container.addView(input);
                container.setPadding(30, 0, 30, 0);
                builder.setView(container);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();
                        if(value.length() == 0){
                            Toast.makeText(mContext, "No description", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        locks.add(new Lock(value));
                        adapter.notifyDataSetChanged();
                        // Hides the keyboard that the dialog opened.
                        if (getCurrentFocus() != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (getCurrentFocus() != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                // Asks for the keyboard as the dialog shows, so typing can start at once.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                dialog.show();
            }
        });

        editTextDate = footer.findViewById(R.id.main_footer_editText_date);
        // Because the field is not focusable, a tap fires the click listener and opens the picker
        // instead of the keyboard.
        editTextDate.setFocusable(false);
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler is created in a click callback on the main thread, so its callback
                // also runs there and may set editTextDate. A choice arrives with arg1 == 1 and
                // the Calendar in obj. Any other arg1 leaves the date unchanged.
                @SuppressLint("HandlerLeak") Handler handler = new Handler(new Handler.Callback(){
                    public boolean handleMessage(Message msg) {
                        if(msg.arg1 == 1){
                            mSelectedDate = (Calendar)msg.obj;
                            // Formats in the picked Calendar's own zone, so the text shows the
                            // wall-clock time that was chosen.
                            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM HH:mm", Locale.US);
                            formatter.setTimeZone(mSelectedDate.getTimeZone());
                            editTextDate.setText(formatter.format(mSelectedDate.getTime()));
                            Log.i(TAG, "dateTime: " + formatter.format(mSelectedDate.getTime()));
                        }
                        return false;
                    }
                });

                new DateTimePicker(mContext, handler);
            }
        });

        // Defaults to now, so a submit that never opens the picker still has a start time.
        mSelectedDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM HH:mm", Locale.US);
        editTextDate.setText(formatter.format(mSelectedDate.getTime()));

        editTextDuration = footer.findViewById(R.id.main_footer_editText_duration);
        editTextDuration.setText("2");

        Button submitButton = findViewById(R.id.main_button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so it does not cover the toast that may follow.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // Gets one line per empty or invalid field. If any line was added, the toast lists
                // them all and nothing is sent.
                String message = "";
                if(editTextKeyNr.getText().length() == 0){
                    message += "\n" + getResources().getString(R.string.main_activity_keyNumber);
                }
                if(editTextTicket.getText().length() == 0){
                    message += "\n" + getResources().getString(R.string.main_activity_ticket);
                }
                if(editTextSite.getText().length() == 0){
                    message += "\n" + getResources().getString(R.string.main_activity_site);
                }
                if(editTextDate.getText().length() == 0){
                    message += "\n" + getResources().getString(R.string.main_activity_date);
                }
                // Anything but a whole number, and the literal "0", is rejected here. A negative
                // number passes this check and is caught after the progress dialog is shown, which
                // is why that branch dismisses the dialog.
                if(!editTextDuration.getText().toString().matches("-?\\d{1,9}") || editTextDuration.getText().toString().equals("0")){
                    // The limit of nine digits also keeps the later Integer.parseInt in int range:
                    // "999999999" parses, while a ten-digit entry never reaches the parse.
                    message += "\n" + getResources().getString(R.string.main_activity_duration);
                }
                if(!message.equals("")){
                    Toast.makeText(mContext, "Please fill in" + message, Toast.LENGTH_LONG).show();
                    return;
                }

                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setTitle("Please Wait.");
                progressDialog.setMessage("Submitting Request.");
                progressDialog.show();

                // The Runnable can capture only final locals, and views are not read off the main
                // thread, so every value is copied out here first.
                final String _keyNr = editTextKeyNr.getText().toString();
                final String _ticket = editTextTicket.getText().toString();
                final String _site = editTextSite.getText().toString();
                SimpleDateFormat date = new SimpleDateFormat("yyy-MM-dd HH:mm", Locale.US);
                // The start time goes out as its UTC wall-clock time. For example, 10:00 picked at
                // UTC+1 is sent as 09:00.
                final String _date = date.format(toUTCDate(mSelectedDate));
                if(Integer.parseInt(editTextDuration.getText().toString()) < 0){
                    progressDialog.dismiss();
                    Toast.makeText(mContext, "Duration can't be negative.", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String _durationHours = editTextDuration.getText().toString();
                final String _customer = (String)spinnerCustomer.getSelectedItem();
                final String _reason = (String)spinnerReason.getSelectedItem();

                // Handles the worker's single result on the main thread. With arg1 1 it clears the
                // form and reports success. With -1 it shows the server text only if that text
                // contains Key, Lock or Site, so "Connection Timeout" or "No Response" becomes the
                // generic message. Any other arg1 shows an empty toast. The progress dialog is
                // dismissed in every case.
                @SuppressLint("HandlerLeak") final Handler restCallResponseHandler = new Handler(new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        String serverResponse = "";
                        if(msg.arg1 == 1){
                            clearTextFields();
                            serverResponse =  "Successfully submitted";
                        }else if(msg.arg1 == -1) {
                            serverResponse = (String) msg.obj;
                            if(!serverResponse.contains("Key") && !serverResponse.contains("Lock") && !serverResponse.contains("Site"))
                                serverResponse = "Unable to submit request.";
                        }

                        Toast.makeText(mContext, serverResponse, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        return false;
                    }
                });

                // Network I/O on the Android main thread is rejected by the platform, so the
                // request runs on its own thread and reports back only through the handler.
                new Thread(new Runnable(){
                    public void run(){
                        RestClass.Request(mUserName, mPhoneNumber, _keyNr, _ticket, _site, locks, _date, _durationHours, _customer, _reason, restCallResponseHandler);
                    }
                }).start();
            }
        });

        Button schedulesButton = findViewById(R.id.main_button_schedules);
        schedulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same identity extras are passed on to the schedules screen.
                Intent intent = new Intent(mContext, ActiveScheduleActivity.class);
                intent.putExtra("username", mUserName);
                intent.putExtra("phoneNumber", mPhoneNumber);
                // The click already runs on the main thread, so runOnUiThread starts the activity
                // at once.
                runOnUiThread(new Runnable(){
                    public void run(){
                        startActivity(intent);
                    }
                });
            }
        });

        ListView listView = findViewById(R.id.main_activity_listView);
        // Header and footer are attached before setAdapter. The rows between them are the entries
        // of locks.
        listView.addHeaderView(header);
        listView.addFooterView(footer);
        adapter = new LockListAdapter(this, R.layout.list_item_lock, locks);
        listView.setAdapter(adapter);
    }

    /**
     * Subtracts the zone's offset at that time, daylight saving included. For example, 10:00 in a
     * zone at UTC+1 gives a Date that formats as 09:00 when the default zone is that same zone.
     */
    private Date toUTCDate(Calendar localDate){
        long milisLocal = localDate.getTimeInMillis();
        long milisUTC = milisLocal - localDate.getTimeZone().getOffset(milisLocal);
        return new Date(milisUTC);
    }

    /**
     * Runs after a successful submit. The empty date text and the duration "0" both fail the
     * submit checks, so a new time and duration must be entered before the next request.
     */
    private void clearTextFields(){
        editTextKeyNr.setText("");
        editTextTicket.setText("");
        editTextSite.setText("");
        spinnerCustomer.setSelection(0);
        spinnerReason.setSelection(0);
        editTextDate.setText("");
        editTextDuration.setText("0");
    }

    /**
     * One lock description. RestClass sends each Name as one string in the Locks array.
     */
    class Lock{
        String Name = "";
        Lock(String name){
            Name = name;
        }
    }

    /**
     * Cached in a row's tag so a recycled row skips the findViewById lookups.
     */
    private class LockHolder{
        TextView textViewName;
        ImageButton buttonRemove;
    }

    private class LockListAdapter extends ArrayAdapter<Lock> {
        Context mListContext;
        int mLayoutResourceId;
        /**
         * The same list object as MainActivity.locks, so removing here changes what is submitted.
         */
        List<MainActivity.Lock> mData = null;

        LockListAdapter(Context context, int layoutResourceId, List<Lock> data){
            super(context, layoutResourceId, data);
            this.mListContext = context;
            this.mLayoutResourceId = layoutResourceId;
            this.mData = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LockHolder holder;

            // A new row is inflated only when there is no recycled view to reuse. The context cast
            // requires an Activity, which MainActivity passes.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mListContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResourceId, parent, false);

                holder = new LockHolder();
                holder.textViewName = row.findViewById(R.id.list_item_lock_textBox);
                holder.buttonRemove = row.findViewById(R.id.list_item_lock_remove);

                row.setTag(holder);
            } else {
                holder = (LockHolder) row.getTag();
            }
            final MainActivity.Lock item = mData.get(position);

            holder.textViewName.setText(item.Name);
            // The listener is set on every bind because a recycled row may now show another
            // position. Removing by position and refreshing moves each later lock up one row.
            holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mData.remove(position);
                    notifyDataSetChanged();
                }
            });

            return row;
        }
    }
}
