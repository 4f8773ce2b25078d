/*
 * Exercises the Services and HTTP singletons directly, with no activity, against a fresh
 * StandInServer. Each test points the host at the URL the server printed. Because start() first
 * clears the shared token and session, every test begins logged out. The tests cover three things:
 * login storing cookies, the lookup from a validator code to its server, and error answers whose
 * reason reaches getError for both form and JSON calls.
 */
package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Services is one shared instance, so its cookies would carry from test to test without the
     * reset in StandInServer.start.
     */
    private final Services services = Services.getInstance();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        services.setHost(context, server.baseUrl);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void loginKeepsTheCookiesOrGivesTheServersReason() {
        ServerResponse wrong = services.login(context, "taquilla", "otra");
        assertFalse(wrong.ok);
        assertEquals(400, wrong.status);
        assertEquals("Usuario o contraseña incorrectos", wrong.getError());
        // A refused login leaves the session cookie empty.
        assertEquals("", services.getHttpSession());

        assertTrue(services.login(context, "taquilla", "entrada2026").ok);
        assertNotEquals("", services.getHttpSession());
        // After a good login the token holds 32 characters, and pong then succeeds with it.
        assertEquals(32, services.getHttpToken().length());
        assertTrue(services.pong(context).ok);
    }

    @Test
    public void aValidatorCodeGivesItsServer() {
        ServerResponse known = services.getDomain("PUERTA-AUD");
        assertTrue(known.ok);
        // The known code maps to this same server, so its result equals baseUrl.
        assertEquals(server.baseUrl, known.result);

        ServerResponse unknown = services.getDomain("NO-EXISTE");
        assertFalse(unknown.ok);
        // An unknown code gives ok false with the server's 404 status and reason.
        assertEquals(404, unknown.status);
        assertEquals("Código no encontrado", unknown.getError());
    }

    @Test
    public void errorAnswersKeepTheirReason() {
        // Not logged in: 401 over HTTP, as a form call and as a JSON call.
        assertEquals("No autenticado", services.pong(context).getError());
        assertEquals("No autenticado", services.getTicketList(context, "1").getError());
        // The panel answers 404 over HTTPS.
        HTTP http = HTTP.getInstance();
        assertEquals("Código no encontrado", http.generallCall(HTTP.CallType.GET, "https://panel.ticketing.example", "/", null).getError());
        assertEquals("Código no encontrado", http.generallJSONCall(HTTP.CallType.GET, "https://panel.ticketing.example", "/", null).getError());
    }
}
