package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class KeepSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Services services = Services.getInstance();
    private StandInServer server;

    @Before
    public void connect() throws Exception {
        server = StandInServer.start();
        // Each test starts logged in, so the service has a token and session to keep.
        server.login(context);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void offlinePunchesAreUploadedAndTheSessionIsKept() throws Exception {
        ValidatorActivityTest.importSession(context);
        BD bd = new BD(context);
        Ticket punched = bd.getTicket("AUD-0001");
        punched.isPunched = true;
        punched.setForUpdate();
        // The validation time set locally must reach the server unchanged.
        punched.datetimeValidator = "2026-12-31T21:02:03";
        bd.saveTicket(punched);

        // create and startCommand run the service as the system would; it is destroyed in finally,
        // even when an assertion fails.
        ServiceController<KeepSession> controller = Robolectric.buildService(KeepSession.class).create().startCommand(0, 1);
        try {
            StandInServer.waitFor(() -> bd.getForUpdateTicket().isEmpty() && services.getSession(context) != null);
            assertTrue(bd.getTicket("AUD-0001").isPunched);
            // Reads the server's own ticket list to see the upload, and checks that the untouched
            // second ticket is still unpunched.
            JSONArray onServer = services.getTicketList(context, "1").innerJSONArray;
            JSONObject uploaded = onServer.getJSONObject(0);
            assertEquals("AUD-0001", uploaded.getString("code"));
            assertTrue(uploaded.getBoolean("is_punched"));
            assertEquals("2026-12-31T21:02:03", uploaded.getString("datetime_validator"));
            assertEquals("AUD-0002", onServer.getJSONObject(1).getString("code"));
            assertFalse(onServer.getJSONObject(1).getBoolean("is_punched"));
            assertEquals(services.getHttpToken(), services.getToken(context));
            assertEquals(services.getHttpSession(), services.getSession(context));

            // A restarted server has forgotten the session: the next pong gets 401 and logs in again.
            String forgotten = services.getHttpSession();
            server.restart();
            // Waits until the service has replaced the forgotten session with a new one.
            StandInServer.waitFor(() -> !forgotten.equals(services.getHttpSession()));
            assertNotNull(services.getHttpSession());
            // The restarted server accepts the new session.
            assertEquals(200, services.pong(context).status);
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void aSecondStartPongsNoMoreOften() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        String pong = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}";
        // The canned server can answer three pongs, so any extra request within the wait would be
        // recorded.
        services.setHost(context, "http://127.0.0.1:" + HTTPTest.serve(requests, pong, pong, pong));

        // Two start commands go to one service instance.
        ServiceController<KeepSession> controller = Robolectric.buildService(KeepSession.class).create().startCommand(0, 1).startCommand(0, 2);
        try {
            StandInServer.waitFor(() -> !requests.isEmpty());
            // Leaves a second for any extra pong that the second start might add before counting.
            Thread.sleep(1000);
            assertEquals(1, requests.size());
        } finally {
            controller.destroy();
        }
    }
}
