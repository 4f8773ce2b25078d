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

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class KeepSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Services services = Services.getInstance();
    private StandInServer server;

    @Before
    public void connect() throws Exception {
        server = StandInServer.start();
        services.setHttpToken(null);
        services.setHttpSession("");
        services.setHost(context, server.baseUrl);
        services.updateUsernameAndPassword(context, "taquilla", "entrada2026");
        assertTrue(services.login(context, "taquilla", "entrada2026").ok);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void offlinePunchesAreUploadedAndTheSessionIsKept() throws Exception {
        BD bd = new BD(context);
        bd.addSession(new EventSession("1", "Concierto de Año Nuevo", "", "Auditorio Municipal", "2026-12-31T21:30:00", "2026-12-31T23:45:00", "/media/1.png"));
        bd.addTicket(new Ticket("AUD-0001", "Ana Ruiz", false, "F3-A12", "General", "Platea", null));
        bd.addTicket(new Ticket("AUD-0002", "Luis Gil", false, "F3-A13", "General", "Platea", null));
        Ticket punched = bd.getTicket("AUD-0001");
        punched.isPunched = true;
        punched.setForUpdate();
        punched.datetimeValidator = "2026-12-31T21:02:03";
        bd.saveTicket(punched);

        ServiceController<KeepSession> controller = Robolectric.buildService(KeepSession.class).create().startCommand(0, 1);
        try {
            waitUntil(() -> bd.getForUpdateTicket().isEmpty() && services.getSession(context) != null);
            assertTrue(bd.getTicket("AUD-0001").isPunched);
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
            waitUntil(() -> !forgotten.equals(services.getHttpSession()));
            assertNotNull(services.getHttpSession());
            assertEquals(200, services.pong(context).status);
        } finally {
            controller.destroy();
        }
    }
}
