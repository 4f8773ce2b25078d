/*
 * Camera barcode-scanning screen that validates ticket codes against the locally imported event
 * and, when started with the mode extra set to true, against the server for codes not found
 * locally. handleResult cleans each code and filters consecutive repeats. It then hands off to
 * fullValidateCode, which requires a loaded session, then validateCodeOffline, which checks local
 * storage, and finally attemptValidateTickets, which starts one background request at a time.
 * Every outcome is shown with a coloured overlay, a toast, vibration and a sound, and most
 * outcomes are recorded in a capped local history through addTicket. lastCode, globalSession and
 * mAuthTaskValidateTicket are the state shared across these steps.
 */
package com.zalrarex.intellitickets;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.Result;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ValidatorActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private String TAG = "Intellitickets";
    ZXingScannerView mZXingScannerView;
    /**
     * Cap on the local history; addTicket removes the entry at index 0 once this many are stored.
     */
    int TICKET_LIMITATION = 20;
    /**
     * Same pattern that Ticket parses, so timestamps stored here can be formatted by Ticket.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Non-null while a server request is running; attemptValidateTickets refuses new requests
     * until onPostExecute or onCancelled clears it.
     */
    private RequestValidateTicket mAuthTaskValidateTicket = null;
    /**
     * Stays OFF unless onCreate finds the mode extra set to true.
     */
    MainActivity.ModeInternet mode = MainActivity.ModeInternet.OFF;
    View backColor;
    /**
     * Loaded once in onCreate; while it is null, fullValidateCode rejects every scan with a toast.
     */
    EventSession globalSession = null;
    /**
     * The last code that went through fullValidateCode; handleResult compares each new scan
     * against it.
     */
    String lastCode = "";
    /**
     * Flash state, flipped by the toolbar button.
     */
    boolean LED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // A missing extra reads as false, which keeps the offline mode.
            Boolean modeInternet = getIntent().getBooleanExtra("mode", false);
            if (modeInternet) {
                mode = MainActivity.ModeInternet.ON;
            }

            BD nbd = new BD(ValidatorActivity.this);
            // Scanning still starts without a session; the toast is the only warning at this
            // point.
            globalSession = nbd.getSession();
            if (globalSession == null) {
                Toast.makeText(this, "Tienes que importar un evento", Toast.LENGTH_LONG).show();
            }


            ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
            // Created here and recreated in onResume if it is still null there.
            mZXingScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
            contentFrame.addView(mZXingScannerView);

            backColor = findViewById(R.id.backColor);
            // Kept hidden until a result flashes it.
            backColor.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Covers the case where onCreate's try block failed before the view was created.
            if (mZXingScannerView == null) {//IF SCANNER VIEW NULL
                try {
                    ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
                    mZXingScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
                    contentFrame.addView(mZXingScannerView);
                } catch (Exception e) {
                    Log.d(TAG, "Error " + e);
                }
            }
            // Registers this activity to receive decoded results before the camera starts.
            mZXingScannerView.setResultHandler(this);
            mZXingScannerView.startCamera();          // Start camera on resume
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // A null view throws here, and the exception is only logged.
            mZXingScannerView.stopCamera();           // Stop camera on pause

        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            mZXingScannerView.stopCamera();           // Stop camera on destroy
            // Cleared so that the delayed resume posted in handleResult finds null and does
            // nothing.
            mZXingScannerView = null;

        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }


    @Override
    public void handleResult(Result rawResult) {
        try {

            Log.d(TAG, "READ |" + rawResult.getText() + "|");
            String code = rawResult.getText();

            // Whitespace is removed so the same barcode compares equal across reads, for example
            // "AB 12\n" becomes "AB12".
            code = code.replace(" ", "");
            code = code.replace("\t", "");
            code = code.replace("\n", "");
            // A repeated code only reports the outcome saved in the newest history entry, and only
            // when that entry has the same code. An entry with a non-empty error is reported as a
            // failure. Online, a repeated code that left no entry (no answer came, or the scan was
            // dropped while a request was pending) is validated again.
            if (!lastCode.equals(code)) {
                fullValidateCode(code);
                // Set after every new code, whatever the outcome, so scanning it again goes to the
                // else branch.
                lastCode = code;
            } else {
                BD nbd = new BD(getApplication());
                List<Ticket> ticketList = nbd.getLocalTickets();
                // The last entry of the history is treated as the newest one.
                if (!ticketList.isEmpty() && ticketList.get(ticketList.size() - 1).code.equals(code)) {
                    if (ticketList.get(ticketList.size() - 1).error != null && !ticketList.get(ticketList.size() - 1).error.equals("")) {
                        toastErrorCustom("Código validado anteriormente: " + ticketList.get(ticketList.size() - 1).error);
                    } else {
                        toastSuccessCustom("Código validado anteriormente: Validado correctamente");
                    }
                } else if (mode == MainActivity.ModeInternet.ON) {
                    // Offline, a repeat with no matching entry gives no feedback at all.
                    fullValidateCode(code);
                }
            }
            // Decoding resumes one second after each result, which also spaces out successive
            // scans.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDestroy clears the view when the screen is left within that second.
                    if (mZXingScannerView != null)
                        mZXingScannerView.resumeCameraPreview(ValidatorActivity.this);
                }
            }, 1000);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_validator, menu);

        final MenuItem actionSwitcher = menu.findItem(R.id.myswitch);
        // The flash button lives inside the menu item's action view, not in the menu item itself.
        final ImageButton sw = (ImageButton) actionSwitcher.getActionView().findViewById(R.id.imageSwitcher);

        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LED = !LED;
                mZXingScannerView.setFlash(LED);
                if (LED) {
                    sw.setImageDrawable(getResources().getDrawable(R.drawable.led_on));

                } else {
                    sw.setImageDrawable(getResources().getDrawable(R.drawable.led_off));
                }

                // The background is reset on each click after the icon is swapped.
                sw.setBackground(getResources().getDrawable(R.drawable.background_none));

            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void fullValidateCode(String code) {
        try {

            Calendar cal = Calendar.getInstance();
            // One timestamp per scan, in the device's local time, used for both the local record
            // and the server request.
            String actualDate = simpleDateFormat.format(cal.getTime());

            // A session is required even when the code will end up being checked online.
            if (globalSession != null) {
                validateCodeOffline(code, actualDate);
            } else if (globalSession == null) {
                Toast.makeText(ValidatorActivity.this, "Tienes que importar un evento", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    /**
     * Marks an unpunched local ticket as punched with the scan time and saves it. An already
     * punched ticket is not saved again; only the copy added to the history gets the error and is
     * set to unpunched, so it shows in red.
     */
    public void validateCodeOffline(String code, String actualDate) {

        final BD nbd = new BD(ValidatorActivity.this);
        Ticket ticket = nbd.getTicket(code);

        if (ticket != null) {//ticket is downloaded
            if (!ticket.isPunched) {//ticket is not punched
                ticket.isPunched = true;

                // The update flag is set before saving, together with the new punched state and
                // date.
                ticket.setForUpdate();
                ticket.datetimeValidator = actualDate;
                nbd.saveTicket(ticket);

                toastOk();
            } else {
                ticket.error = getString(R.string.toast_title_validated);
                toastAlreadyValidated();
                ticket.isPunched = false;
            }
            // Both outcomes are added to the history.
            addTicket(ticket);
        } else {
            Log.d(TAG, "NOT IN LOCAL");
            // A code not found locally goes to the server when online, or is reported as not found
            // when offline.
            if (mode == MainActivity.ModeInternet.ON) {
                attemptValidateTickets(code, actualDate);
            } else {
                toastCodeNotFound();
            }
        }
    }

    private void attemptValidateTickets(String code, String actualDate) {
        // While a request is pending, new online lookups are dropped without feedback.
        if (mAuthTaskValidateTicket != null) {
            return;
        }

        Services services = Services.getInstance();
        mAuthTaskValidateTicket = new RequestValidateTicket(ValidatorActivity.this, services, code, actualDate);
        // Runs on the pool executor instead of AsyncTask's default serial one.
        mAuthTaskValidateTicket.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public class RequestValidateTicket extends AsyncTask<Void, Void, Boolean> {

        private final Services mServices;
        private final Context mContext;
        private final String mCode;
        private final String mDate;
        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private ServerResponse mServerResponse = null;

        RequestValidateTicket(Context context, Services services, String code, String date) {
            mContext = context;
            mServices = services;
            mCode = code;
            mDate = date;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // True only when the network is up and the server answered (HTTP's wrapper keeps status
            // 0 when no answer came). The status itself is judged in onPostExecute.
            boolean response = false;

            if (Internet.checkNetworkStatus(mContext)) {
                // The request describes the code as punched at the scan time.
                Ticket ticket = new Ticket(mCode, true, mDate);
                // globalSession is set here because fullValidateCode only proceeds when a session
                // exists.
                mServerResponse = mServices.validate(getApplication(), ticket, globalSession.id);

                if (mServerResponse != null && mServerResponse.status != 0) {
                    response = true;
                } else {
                    response = false;
                }
            } else {
                response = false;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the next scan can start a request even if the handling below
            // throws.
            mAuthTaskValidateTicket = null;
            try {
                if (success && mServerResponse != null) {
                    Log.d(TAG, " " + mServerResponse.status);
                    Log.d(TAG, " " + mServerResponse);

                    // HTTP 204 counts as accepted, and the history records a punched ticket with
                    // the scan date.
                    if (mServerResponse.status == HttpURLConnection.HTTP_NO_CONTENT) {
                        //INSERT OK
                        Ticket ticketNotBD = new Ticket(mCode, true, mDate);
                        addTicket(ticketNotBD);

                        toastOk();

                    } else if (mServerResponse.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // A 400 response carrying an extra object provides the server's code,
                        // error text and optional datetime. The entry is stored unpunched with
                        // that error, so a repeated scan reports it.
                        if (mServerResponse.errorJSON.has("extra")) { //ERROR CODE

                            // getString throws if either key is missing; the catch below only logs
                            // it, and no feedback is shown.
                            String code = mServerResponse.errorJSON.getJSONObject("extra").getString("code");
                            String error = mServerResponse.errorJSON.getJSONObject("extra").getString("error");

                            String date = "";
                            if (mServerResponse.errorJSON.getJSONObject("extra").has("datetime")) {
                                date = mServerResponse.errorJSON.getJSONObject("extra").getString("datetime");
                            }

                            Ticket ticketNotBD = new Ticket(code, false, date);
                            ticketNotBD.error = error;
                            addTicket(ticketNotBD);

                            toastErrorCustom(error);

                        } else {

                            // A 400 response without extra, like any other status below, gives the
                            // generic failure feedback.
                            toastFail();
                        }
                    } else {

                        toastFail();
                    }
                } else {

                    // No network or no answer from the server: a plain toast only, with no colour,
                    // vibration or sound.
                    Toast.makeText(mContext, mContext.getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared here too, so a cancelled request does not block later ones.
            mAuthTaskValidateTicket = null;
        }
    }

    /**
     * Keeps the history at TICKET_LIMITATION entries. With 20 stored, the entry at index 0 is
     * deleted before the new one is added, so the count stays at 20.
     */
    public void addTicket(Ticket ticket) {
        BD nbd = new BD(getApplication());
        List<Ticket> ticketList = nbd.getLocalTickets();
        if (ticketList.size() < this.TICKET_LIMITATION) {
            nbd.addLocalTicket(ticket);
        } else {
            nbd.deleteLocalTicket(ticketList.get(0));
            nbd.addLocalTicket(ticket);
        }
    }

    /**
     * Shows the red overlay for 3000 ms. Each call posts its own hide, so an earlier hide can end
     * a later flash early.
     */
    public void setBackColorRed() {
        try {
            backColor.setBackgroundColor(getResources().getColor(R.color.red_op));
            backColor.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backColor.setVisibility(View.GONE);
                }
            }, 3000);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    /**
     * Same as setBackColorRed, but green.
     */
    public void setBackColorGreen() {
        try {
            backColor.setBackgroundColor(getResources().getColor(R.color.green_op));
            backColor.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backColor.setVisibility(View.GONE);
                }
            }, 3000);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    /**
     * Vibrates for 3000 ms and plays the error sound; the player is released when playback
     * completes.
     */
    public void vibrationSoundFail() {
        try {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(3000);

            MediaPlayer mp = MediaPlayer.create(ValidatorActivity.this, R.raw.error);
            mp.start();
            mp.setOnCompletionListener(MediaPlayer::release);
        } catch (Exception e) {
            Log.d(TAG, "Error play sound " + e);
        }
    }

    /**
     * Vibrates for 1000 ms and plays the success sound, releasing the player when it completes.
     */
    public void vibrationSoundSuccess() {
        try {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);

            MediaPlayer mp = MediaPlayer.create(ValidatorActivity.this, R.raw.success);
            mp.start();
            mp.setOnCompletionListener(MediaPlayer::release);
        } catch (Exception e) {
            Log.d(TAG, "Error play sound " + e);
        }

    }

    /**
     * Success feedback: green overlay, a custom toast layout, then vibration and sound.
     */
    public void toastOk() {
        setBackColorGreen();
        Toast toastIMG = new Toast(ValidatorActivity.this);

        View viewOK = getLayoutInflater().inflate(R.layout.toast_successfull,
                (ViewGroup) findViewById(R.id.relativeLayout1));

        toastIMG.setDuration(Toast.LENGTH_SHORT);
        toastIMG.setView(viewOK);
        toastIMG.show();

        vibrationSoundSuccess();
    }

    /**
     * Red overlay, the already-validated layout, and failure vibration and sound.
     */
    public void toastAlreadyValidated() {
        setBackColorRed();
        Toast toastIMG = new Toast(ValidatorActivity.this);

        View view = getLayoutInflater().inflate(R.layout.toast_already_validated,
                (ViewGroup) findViewById(R.id.relativeLayout1));

        toastIMG.setDuration(Toast.LENGTH_SHORT);
        toastIMG.setView(view);
        toastIMG.show();

        vibrationSoundFail();
    }

    /**
     * Shows the given text as a long plain toast, with red failure feedback.
     */
    public void toastErrorCustom(String error) {
        setBackColorRed();
        Toast.makeText(ValidatorActivity.this, error, Toast.LENGTH_LONG).show();
        vibrationSoundFail();
    }

    /**
     * Shows the given text as a long plain toast, with green success feedback.
     */
    public void toastSuccessCustom(String msg) {
        setBackColorGreen();
        Toast.makeText(ValidatorActivity.this, msg, Toast.LENGTH_LONG).show();
        vibrationSoundSuccess();
    }

    /**
     * Used only by the offline path when the code is not stored locally.
     */
    public void toastCodeNotFound() {
        setBackColorRed();
        Toast toastIMG = new Toast(ValidatorActivity.this);

        View view = getLayoutInflater().inflate(R.layout.toast_code_not_found,
                (ViewGroup) findViewById(R.id.relativeLayout1));

        toastIMG.setDuration(Toast.LENGTH_SHORT);
        toastIMG.setView(view);
        toastIMG.show();

        vibrationSoundFail();
    }

    /**
     * Generic failure for server answers other than 204, or a 400 response without extra.
     */
    public void toastFail() {
        setBackColorRed();
        Toast toastIMG = new Toast(ValidatorActivity.this);

        View view = getLayoutInflater().inflate(R.layout.toast_fail,
                (ViewGroup) findViewById(R.id.relativeLayout1));

        toastIMG.setDuration(Toast.LENGTH_SHORT);
        toastIMG.setView(view);
        toastIMG.show();

        vibrationSoundFail();
    }


}
