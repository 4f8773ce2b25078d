package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Services services = Services.getInstance();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private MainActivity launch() {
        // setup runs create, start and resume, so showSession and showHistory have already run
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private MainActivity connectWithPassword(String password) throws Exception {
        MainActivity activity = launch();
        type(activity, R.id.host, server.baseUrl);
        type(activity, R.id.username, "taquilla");
        type(activity, R.id.password, password);
        // Clicking connect only starts RequestConnect, so callers must wait for its effect.
        activity.findViewById(R.id.connect).performClick();
        return activity;
    }

    private MainActivity connected() throws Exception {
        MainActivity activity = connectWithPassword("entrada2026");
        // The event list adapter appears only after both the login and the event list request
        // finish.
        StandInServer.waitFor(() -> activity.eventList.getAdapter() != null);
        return activity;
    }

    @Test
    public void connectingWithUserAndPasswordListsTheSessions() throws Exception {
        MainActivity activity = connected();

        ListAdapter sessions = activity.eventList.getAdapter();
        assertEquals(2, sessions.getCount());
        View row = sessions.getView(0, null, activity.eventList);
        assertEquals("Concierto de Año Nuevo", text(row, R.id.nameEvent));
        assertEquals("Auditorio Municipal", text(row, R.id.location));
        // The start time is shown as the adapter formats it from the session's start datetime.
        assertEquals("31/12/2026  21:30", text(row, R.id.startSession));
        // A successful login saved the username and stored the same session that is held in
        // memory.
        assertEquals("taquilla", services.getUsername(context));
        assertEquals(services.getHttpSession(), services.getSession(context));
        // onConnected must have started the keep-alive service.
        assertEquals(KeepSession.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, activity.connectForm.getVisibility());
    }

    @Test
    public void connectingWithAValidatorCodeTakesTheHostFromThePanel() throws Exception {
        MainActivity activity = launch();
        // With only a validator code, the host fields are not needed.
        type(activity, R.id.validatorCode, "PUERTA-TEA");
        activity.findViewById(R.id.connect).performClick();
        StandInServer.waitFor(() -> activity.eventList.getAdapter() != null);

        assertEquals(server.baseUrl, services.getHost(context));
        assertEquals("PUERTA-TEA", services.getValidatorCode(context));
        assertEquals(1, activity.eventList.getAdapter().getCount());
        assertEquals("Teatro: La vida es sueño", ((EventSession) activity.eventList.getAdapter().getItem(0)).name);
    }

    @Test
    public void anEmptyFormStoresNothing() {
        MainActivity activity = launch();
        // A host without username and password fails the form check.
        type(activity, R.id.host, server.baseUrl);
        activity.findViewById(R.id.connect).performClick();

        assertEquals(context.getString(R.string.fill_connection), ShadowToast.getTextOfLatestToast());
        // Nothing was stored, because the check returns before any request.
        assertNull(services.getHost(context));
        assertFalse(services.isConnectionActive(context));
    }

    @Test
    public void aWrongPasswordShowsTheServersReason() throws Exception {
        MainActivity activity = connectWithPassword("otra");
        // Waits for the toast, since the refusal arrives from the background task.
        StandInServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The server's own message is shown instead of the generic connection one, because the
        // server answered with a status.
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(services.isConnectionActive(context));
        // The form stays visible, since onConnected never ran.
        assertEquals(View.VISIBLE, activity.connectForm.getVisibility());
    }

    @Test
    public void tappingASessionImportsItWithItsTickets() throws Exception {
        MainActivity activity = connected();
        // An older history entry that the import must remove.
        new BD(context).addLocalTicket(new Ticket("OLD-1", true, "2026-12-01T10:00:00"));

        // Position 1 is the second session, whose id is 2.
        activity.eventList.performItemClick(null, 1, 0);
        TextView count = (TextView) activity.findViewById(R.id.ticketCount);
        // showSession fills ticketCount only after the import, so its text marks completion.
        StandInServer.waitFor(() -> count.length() > 0);
        BD bd = new BD(context);

        assertEquals("2", bd.getSession().id);
        assertEquals(3, bd.getTotalTickets());
        // The server's is_punched is kept, and a missing validation time stays null.
        assertTrue(bd.getTicket("TEA-0002").isPunched);
        assertEquals("P2-07", bd.getTicket("TEA-0001").seat);
        assertNull(bd.getTicket("TEA-0001").datetimeValidator);
        assertTrue(bd.getLocalTickets().isEmpty());
        assertEquals("Teatro: La vida es sueño", ((TextView) activity.findViewById(R.id.sessionName)).getText().toString());
        assertEquals("9/1/2027  19:05", ((TextView) activity.findViewById(R.id.sessionStart)).getText().toString());
        // One of the three tickets is punched.
        assertEquals("1 / 3", count.getText().toString());
        ImageView image = (ImageView) activity.findViewById(R.id.sessionImage);
        // The image comes from a separate request, so it is waited for on its own.
        StandInServer.waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void validarOpensTheScannerWithTheOnlineMode() throws Exception {
        MainActivity activity = connected();
        ((Switch) activity.findViewById(R.id.switchOnline)).setChecked(true);
        // The switch was checked just above, so the scanner must receive a true mode extra.
        activity.findViewById(R.id.validate).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ValidatorActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("mode", false));
    }

    @Test
    public void theHistoryShowsTheNewestFirstAndATappedTicketsDetails() {
        BD bd = new BD(context);
        // The second entry carries an error message and is added last.
        bd.addLocalTicket(new Ticket("AUD-0001", "Ana Ruiz", 1, "F3-A12", "General", "Platea", "2026-12-31T21:02:03", 0, ""));
        bd.addLocalTicket(new Ticket("AUD-0003", "Eva Sanz", 0, "F1-B02", "Reducida", "Anfiteatro", "2026-12-31T21:05:00", 0, "Entrada ya validada"));
        MainActivity activity = launch();

        ListView history = activity.historyList;
        View newest = history.getAdapter().getView(0, null, history);
        // The entry added last is listed first.
        assertEquals("AUD-0003", text(newest, R.id.textCode));
        // The entry with an error is shown in red and the other in dark green.
        assertEquals(context.getColor(R.color.red), ((TextView) newest.findViewById(R.id.textCode)).getCurrentTextColor());
        View oldest = history.getAdapter().getView(1, null, history);
        assertEquals(context.getColor(R.color.greenDark), ((TextView) oldest.findViewById(R.id.textCode)).getCurrentTextColor());

        history.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> rows = Arrays.asList(shadowOf(dialog).getItems());
        // The dialog lists the error first, then seat, type, zone and the formatted validation
        // time; the customer name is not among the rows.
        assertEquals(Arrays.asList("Error: Entrada ya validada", "Asiento: F1-B02", "Tipo: Reducida", "Zona: Anfiteatro",
                "Fecha validación: 31/12/2026  21:05"), rows);
    }

    @Test
    public void aStoredConnectionIsTakenUpAgainAndDisconnectClearsIt() throws Exception {
        // Logs in and saves the token and session, then clears them in memory so that only storage
        // can bring them back.
        server.login(context);
        services.updateTokenAndSession(context);
        String session = services.getHttpSession();
        services.setHttpToken(null);
        services.setHttpSession("");

        MainActivity activity = launch();
        // onCreate restored the session from storage before any request.
        assertEquals(session, services.getHttpSession());
        StandInServer.waitFor(() -> activity.eventList.getAdapter() != null);
        assertEquals(2, activity.eventList.getAdapter().getCount());
        assertEquals(View.GONE, activity.connectForm.getVisibility());

        activity.findViewById(R.id.disconnect).performClick();
        // Disconnect stops the keep-alive service and clears the stored connection, the host and
        // the in-memory token.
        assertEquals(KeepSession.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertFalse(services.isConnectionActive(context));
        assertNull(services.getHost(context));
        assertNull(services.getHttpToken());
        assertEquals(View.VISIBLE, activity.connectForm.getVisibility());
    }
}
