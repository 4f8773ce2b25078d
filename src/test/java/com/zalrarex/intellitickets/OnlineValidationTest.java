/*
 * Runs the validator screen in online mode against a running StandInServer. Before each test the
 * app logs in and imports session 1, which holds only AUD-0001 and AUD-0002. Each test then scans
 * QR codes and checks the local history and the toasts. scanOnline feeds a scan, then waits until
 * the activity's mAuthTaskValidateTicket field is null again, meaning the background request is
 * done. It then lets the scanner's 1 s pause pass so the next scan is delivered. The server
 * process is stopped after every test.
 */
package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OnlineValidationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void connect() throws Exception {
        // start() also clears the Services token and session, so login here never reuses cookies
        // from an earlier test.
        server = StandInServer.start();
        server.login(context);
        // The import must happen before the test builds the activity, which looks for an imported
        // session when it starts.
        ValidatorActivityTest.importSession(context);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Scans a code and waits for the server request it starts, if any. */
    private void scanOnline(ValidatorActivity activity, String code) throws Exception {
        ValidatorActivityTest.scan(activity, code);
        // If the scan started no request, the field is already null and waitFor returns after its
        // first check.
        StandInServer.waitFor(() -> ReflectionHelpers.getField(activity, "mAuthTaskValidateTicket") == null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void codesNotOnTheDeviceAreValidatedByTheServer() throws Exception {
        ValidatorActivity activity = ValidatorActivityTest.startValidator(true);
        BD bd = new BD(context);

        // AUD-0004 is not among the imported tickets, so only the server can validate it; the
        // history gets one punched entry.
        scanOnline(activity, "AUD-0004");
        List<Ticket> history = bd.getLocalTickets();
        assertEquals(1, history.size());
        assertEquals("AUD-0004", history.get(0).code);
        assertTrue(history.get(0).isPunched);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Validado correctamente", ((TextView) ((ViewGroup) toast).getChildAt(0)).getText().toString());

        scanOnline(activity, "AUD-0001");
        // This is the third history entry: AUD-0004 read a second time is stored unpunched, with
        // the server's reason as its error.
        scanOnline(activity, "AUD-0004");
        history = bd.getLocalTickets();
        assertEquals(3, history.size());
        assertEquals("AUD-0004", history.get(2).code);
        assertFalse(history.get(2).isPunched);
        assertEquals("Entrada ya validada", history.get(2).error);
        assertEquals("Entrada ya validada", ShadowToast.getTextOfLatestToast());

        server.stop();
        // With the server down, the scan shows the R.string.internet toast and adds no history
        // entry, so the count stays at 3.
        scanOnline(activity, "AUD-0003");
        assertEquals(context.getString(R.string.internet), ShadowToast.getTextOfLatestToast());
        assertEquals(3, bd.getLocalTickets().size());

        // Once the server is back, the same code read again is sent again.
        server.restart();
        scanOnline(activity, "AUD-0003");
        history = bd.getLocalTickets();
        // The retried AUD-0003 is now the fourth entry.
        assertEquals(4, history.size());
        assertEquals("AUD-0003", history.get(3).code);
    }
}
