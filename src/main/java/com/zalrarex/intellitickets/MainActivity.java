/*
 * Drives the main screen. The connect form starts RequestConnect, whose success calls onConnected;
 * that stores the token and session, starts KeepSession and launches RequestEventList. Tapping a
 * listed session runs RequestImport, which replaces the local store and then refreshes the session
 * card and the history. Every request is an AsyncTask inner class on the thread pool; its
 * onPostExecute runs on the UI thread and reaches the activity's views and the shared Services
 * singleton directly. Failures go through toastError, which tells a server refusal apart from a
 * missing connection.
 */
package com.zalrarex.intellitickets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The launcher: connects to the server (host, username and password, or a validator code), lists
 * its event sessions, imports one with its tickets, opens the scanner and shows the history.
 */
public class MainActivity extends AppCompatActivity {

    public enum ModeInternet {
        ON, OFF
    }

    private String TAG = "Intellitickets";
    /**
     * One instance for the whole process, so a token or session set on it in one place is seen by
     * all the tasks below.
     */
    Services services = Services.getInstance();
    View connectForm;
    View connectedPanel;
    ListView eventList;
    ListView historyList;
    Switch switchOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        connectForm = findViewById(R.id.connectForm);
        connectedPanel = findViewById(R.id.connectedPanel);
        eventList = (ListView) findViewById(R.id.eventList);
        historyList = (ListView) findViewById(R.id.historyList);
        switchOnline = (Switch) findViewById(R.id.switchOnline);

        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptConnect();
            }
        });
        findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
            }
        });
        findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ValidatorActivity.class);
                // The scanner receives the switch state as a boolean extra named mode.
                intent.putExtra("mode", switchOnline.isChecked());
                startActivity(intent);
            }
        });
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventSession session = (EventSession) parent.getItemAtPosition(position);
                // Runs on the thread pool so the import does not wait behind an event list or
                // image task still running on the serial executor.
                new RequestImport(MainActivity.this, session).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTicketDetail((Ticket) parent.getItemAtPosition(position));
            }
        });

        // A connection kept from an earlier start is taken up again without the form.
        if (services.isConnectionActive(this)) {
            // Stored token and session are loaded into memory first, because onConnected saves the
            // in-memory pair back and the event list request sends it.
            services.setHttpToken(services.getToken(this));
            services.setHttpSession(services.getSession(this));
            onConnected();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so returning from another screen shows the current counts and
        // history.
        showSession();
        showHistory();
    }

    private void attemptConnect() {
        String host = ((EditText) findViewById(R.id.host)).getText().toString().trim();
        String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        // The password is the only field not trimmed, so surrounding spaces stay part of it.
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        String validatorCode = ((EditText) findViewById(R.id.validatorCode)).getText().toString().trim();

        // A validator code alone is enough; without one, host, username and password are all
        // required. A form with only a host is refused here, before anything is stored.
        if (validatorCode.isEmpty() && (host.isEmpty() || username.isEmpty() || password.isEmpty())) {
            Toast.makeText(this, getString(R.string.fill_connection), Toast.LENGTH_LONG).show();
            return;
        }
        new RequestConnect(this, host, username, password, validatorCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onConnected() {
        // Order matters: the token and session are saved before the keep-alive service starts and
        // before the event list is requested.
        services.updateTokenAndSession(this);
        startService(new Intent(this, KeepSession.class));
        connectForm.setVisibility(View.GONE);
        connectedPanel.setVisibility(View.VISIBLE);
        new RequestEventList(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void disconnect() {
        // The service is stopped first so it is no longer using the stored connection while that
        // is being cleared.
        stopService(new Intent(this, KeepSession.class));
        services.clearLocal(this);
        services.clearToken();
        services.clearSession();
        // A null adapter empties the session list; the imported session card and the history are
        // left as they are.
        eventList.setAdapter(null);
        connectedPanel.setVisibility(View.GONE);
        connectForm.setVisibility(View.VISIBLE);
    }

    /**
     * The imported session with its counts; its image is downloaded in the background.
     */
    private void showSession() {
        BD nbd = new BD(this);
        EventSession session = nbd.getSession();
        // With nothing imported, the card keeps its layout defaults and no image is requested.
        // Otherwise the count reads validated over total, for example "1 / 3" when one of three
        // imported tickets is punched.
        if (session == null) {
            return;
        }
        ((TextView) findViewById(R.id.sessionName)).setText(session.name);
        ((TextView) findViewById(R.id.sessionStart)).setText(session.getInitHour());
        ((TextView) findViewById(R.id.ticketCount)).setText(nbd.getValidatedTickets() + " / " + nbd.getTotalTickets());
        // The image is fetched again on each resume, and RequestImage sets it only when a bitmap
        // arrives.
        new RequestImage(this, session.image_url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showHistory() {
        // Built from the locally recorded validations, which RequestImport clears; their order and
        // colours come from TicketListViewAdapter.
        historyList.setAdapter(new TicketListViewAdapter(this, new BD(this).getLocalTickets()));
    }

    private void showTicketDetail(Ticket ticket) {
        // Must run before getChildrenCount and getChildrenValue, which read the rows it builds.
        ticket.loadChildrenItems();
        String[] rows = new String[ticket.getChildrenCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ticket.getChildrenValue(i);
        }
        // The rows are for display only: no item listener is given.
        new AlertDialog.Builder(this).setTitle(ticket.code).setItems(rows, null).show();
    }

    /**
     * The server's reason when it answered, else the no-connection message.
     */
    private void toastError(ServerResponse serverResponse) {
        try {
            // A non-zero status means the server answered, so its own message is shown. A null
            // response, as when the device had no network, or a status of 0 falls back to the
            // generic connection message.
            if (serverResponse != null && serverResponse.status != 0) {
                Toast.makeText(this, serverResponse.getError(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    private static String text(JSONObject json, String key) {
        // A missing key and a JSON null both become Java null rather than text, so an absent seat
        // or validation time stays null.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Inner rather than static, so onPostExecute can call this activity's onConnected and
     * toastError.
     */
    public class RequestConnect extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        private final String mHost;
        private final String mUsername;
        private final String mPassword;
        private final String mValidatorCode;
        private ServerResponse mServerResponse = null;

        RequestConnect(Context context, String host, String username, String password, String validatorCode) {
            mContext = context;
            mHost = host;
            mUsername = username;
            mPassword = password;
            mValidatorCode = validatorCode;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!Internet.checkNetworkStatus(mContext)) {
                // Returning here leaves mServerResponse null, so onPostExecute shows the
                // no-connection toast.
                return false;
            }
            // A validator code asks the panel for its server; otherwise the user logs in.
            if (!mValidatorCode.isEmpty()) {
                mServerResponse = services.getDomain(mValidatorCode);
                if (mServerResponse != null && mServerResponse.ok) {
                    // The panel's answer is trimmed and stored as the host for later calls; the
                    // code is stored too, but no login happens on this path.
                    services.setHost(mContext, mServerResponse.result.trim());
                    services.setValidatorCode(mContext, mValidatorCode);
                }
            } else {
                // The host is stored before the login and is kept even if the login fails.
                services.setHost(mContext, mHost);
                mServerResponse = services.login(mContext, mUsername, mPassword);
                if (mServerResponse != null && mServerResponse.ok) {
                    // Credentials are saved only after a successful login.
                    services.updateUsernameAndPassword(mContext, mUsername, mPassword);
                }
            }
            // Either path succeeds only on an answer whose ok flag is set.
            return mServerResponse != null && mServerResponse.ok;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                onConnected();
            } else {
                toastError(mServerResponse);
            }
        }
    }

    public class RequestEventList extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        private ServerResponse mServerResponse = null;
        private final ArrayList<EventSession> mSessions = new ArrayList<EventSession>();

        RequestEventList(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mServerResponse = services.getEventList(mContext);
                // An ok answer without an array is treated as a failure, the same as a refused
                // one.
                if (mServerResponse == null || !mServerResponse.ok || mServerResponse.innerJSONArray == null) {
                    return false;
                }
                JSONArray sessions = mServerResponse.innerJSONArray;
                for (int i = 0; i < sessions.length(); i++) {
                    JSONObject s = sessions.getJSONObject(i);
                    // Each JSON object becomes an EventSession, with arguments in the
                    // constructor's order: id, name, description, location, start, end, image URL.
                    mSessions.add(new EventSession(text(s, "id"), text(s, "name"), text(s, "description"), text(s, "location"),
                            text(s, "init_datetime"), text(s, "end_datetime"), text(s, "url_image")));
                }
                return true;
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // The adapter replaces any earlier list; each row holds the EventSession that the
                // item click reads back.
                eventList.setAdapter(new EventListAdapter(mContext, mSessions));
            } else {
                toastError(mServerResponse);
            }
        }
    }

    /**
     * Replaces the stored session, its tickets and the history with the chosen session.
     */
    public class RequestImport extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        private final EventSession mSession;
        private ServerResponse mServerResponse = null;

        RequestImport(Context context, EventSession session) {
            mContext = context;
            mSession = session;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Tickets are fetched by the session's id before the local store is touched, so a
                // refused request leaves the previous import intact.
                mServerResponse = services.getTicketList(mContext, mSession.id);
                if (mServerResponse == null || !mServerResponse.ok || mServerResponse.innerJSONArray == null) {
                    return false;
                }
                JSONArray tickets = mServerResponse.innerJSONArray;
                BD nbd = new BD(mContext);
                // Sessions, tickets and validation history are all wiped, so the store holds only
                // the chosen session and no history from another session mixes in.
                nbd.clearSessions();
                nbd.clearTickets();
                nbd.clearLocalTickets();
                nbd.addSession(mSession);
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject t = tickets.getJSONObject(i);
                    // A missing is_punched reads as false; the other absent fields stay null
                    // through text.
                    nbd.addTicket(new Ticket(text(t, "code"), text(t, "customer_name"), t.optBoolean("is_punched"), text(t, "seat"),
                            text(t, "type"), text(t, "zone_name"), text(t, "datetime_validator")));
                }
                return true;
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // Runs on the UI thread after the store is rewritten, so the card and the emptied
                // history show the new session.
                showSession();
                showHistory();
            } else {
                toastError(mServerResponse);
            }
        }
    }

    public class RequestImage extends AsyncTask<Void, Void, ServerResponse> {

        private final Context mContext;
        private final String mUrl;

        RequestImage(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        @Override
        protected ServerResponse doInBackground(Void... params) {
            // The download happens off the UI thread; a null response or a missing bitmap is
            // handled in onPostExecute.
            return services.getImageEvent(mContext, mUrl);
        }

        @Override
        protected void onPostExecute(ServerResponse serverResponse) {
            // Without a bitmap the previous image stays; otherwise the bitmap is cropped round
            // before it is shown.
            if (serverResponse != null && serverResponse.bitmap != null) {
                ((ImageView) findViewById(R.id.sessionImage)).setImageBitmap(ImageUtil.getBitmapRound(serverResponse.bitmap));
            }
        }
    }
}
