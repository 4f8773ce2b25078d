/*
 * Tests the validator screen offline against the local BD and holds helpers that
 * OnlineValidationTest shares. startValidator builds the activity with a "mode" extra, and
 * importSession stores session 1 and two unpunched tickets. scan draws a code as a QR image into a
 * camera preview frame and hands it to the scanner view's preview callback. That view posts its
 * result to the main looper, so each scan only reaches the activity when the looper runs. After a
 * result the activity pauses the scanner for 1 s, which is why tests idle the looper that long
 * before the next scan is meant to be read. Outcomes are read back from BD's tickets and history,
 * the backColor tint and the latest toast.
 */
package com.zalrarex.intellitickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ValidatorActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static ValidatorActivity startValidator(boolean online) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValidatorActivity.class);
        intent.putExtra("mode", online);
        ActivityController<ValidatorActivity> controller = Robolectric.buildActivity(ValidatorActivity.class, intent);
        // setup runs create, start and resume, so the scanner view has had its chance to open the
        // camera before tests read mCamera.
        return controller.setup().get();
    }

    /** Session 1 of the stand-in server's data, with two of its tickets. */
    static void importSession(Context context) {
        BD bd = new BD(context);
        bd.addSession(new EventSession("1", "Concierto de Año Nuevo", "", "Auditorio Municipal", "2026-12-31T21:30:00", "2026-12-31T23:45:00", "/media/1.png"));
        bd.addTicket(new Ticket("AUD-0001", "Ana Ruiz", false, "F3-A12", "General", "Platea", null));
        bd.addTicket(new Ticket("AUD-0002", "Luis Gil", false, "F3-A13", "General", "Platea", null));
    }

    static Camera camera(ValidatorActivity activity) {
        // This reads the scanner view's private camera field. It is null if the camera could not
        // be opened.
        return ReflectionHelpers.getField(activity.mZXingScannerView, "mCamera");
    }

    /** Hands the camera a preview frame (NV21) showing the code as a QR code, then runs the main looper. */
    static void scan(ValidatorActivity activity, String code) throws Exception {
        int size = 240;
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to the frame's size, because the scanner view decodes with the
        // width and height the camera parameters report.
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        // An NV21 frame is a width×height luminance plane followed by interleaved chroma at
        // quarter resolution, so 240×240 needs 57600 + 28800 = 86400 bytes.
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // A dark module becomes luminance 0 and a light one 255; only this plane is
                // decoded.
                frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        for (int i = size * size; i < frame.length; i++) {
            // A chroma value of 128 means no colour, giving a plain grey-scale image.
            frame[i] = (byte) 128;
        }
        // The callback runs at once, but its result is only posted; idling the looper delivers it
        // to the activity.
        shadowOf(camera).invokePreviewCallback(frame);
        ShadowLooper.idleMainLooper();
    }

    /** Scans, then lets the scanner's 1 s pause pass. */
    static void scanAndWait(ValidatorActivity activity, String code) throws Exception {
        scan(activity, code);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private int tint(ValidatorActivity activity) {
        assertEquals(View.VISIBLE, activity.backColor.getVisibility());
        return ((ColorDrawable) activity.backColor.getBackground()).getColor();
    }

    private String customToastText() {
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) ((android.view.ViewGroup) view).getChildAt(0)).getText().toString();
    }

    @Test
    public void offlineValidationPunchesStoredCodesAndRefusesTheRest() throws Exception {
        importSession(context);
        ValidatorActivity activity = startValidator(false);
        BD bd = new BD(context);

        scan(activity, "AUD-0001");
        Ticket stored = bd.getTicket("AUD-0001");
        assertTrue(stored.isPunched);
        // Offline validation marks the stored ticket punched, flagged for update, and
        // time-stamped.
        assertTrue(stored.update);
        assertNotNull(stored.datetimeValidator);
        assertEquals(context.getColor(R.color.green_op), tint(activity));
        assertEquals("Validado correctamente", customToastText());
        assertEquals(1, bd.getLocalTickets().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        scanAndWait(activity, "AUD-0002");
        // AUD-0001 is read again after AUD-0002, so it is not the newest entry. It is logged as a
        // third, unpunched entry with the already-validated title as its error, and the tint turns
        // red.
        scan(activity, "AUD-0001");
        List<Ticket> history = bd.getLocalTickets();
        assertEquals(3, history.size());
        Ticket again = history.get(2);
        assertEquals("AUD-0001", again.code);
        assertFalse(again.isPunched);
        assertEquals(context.getString(R.string.toast_title_validated), again.error);
        assertEquals(context.getColor(R.color.red_op), tint(activity));
        assertTrue(bd.getTicket("AUD-0001").isPunched);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // An unknown code shows its toast but is neither stored nor logged, so the history stays
        // at 3.
        scan(activity, "ZZZ999");
        assertEquals("Código no encontrado", customToastText());
        assertNull(bd.getTicket("ZZZ999"));
        assertEquals(3, bd.getLocalTickets().size());
    }

    @Test
    public void withoutImportedSessionNothingIsStored() throws Exception {
        ValidatorActivity activity = startValidator(false);
        // The activity warns on start when no session is imported. The toast is reset so the next
        // assertion proves that the scan itself warns again.
        assertEquals("Tienes que importar un evento", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        scanAndWait(activity, "AUD-0001");
        assertEquals("Tienes que importar un evento", ShadowToast.getTextOfLatestToast());
        assertTrue(new BD(context).getLocalTickets().isEmpty());
    }

    @Test
    public void repeatedScanReportsTheNewestEntryAndTheScannerResumes() throws Exception {
        importSession(context);
        ValidatorActivity activity = startValidator(false);
        BD bd = new BD(context);

        scan(activity, "AUD-0001");
        // Within the 1 s pause the scanner delivers nothing.
        scan(activity, "AUD-0002");
        // Still one entry, because the second scan fell within the pause.
        assertEquals(1, bd.getLocalTickets().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        scanAndWait(activity, "AUD-0001");
        // Reading the newest entry's code again reports that entry's message with a prefix and
        // adds nothing. This differs from the earlier test, where the repeated code was not the
        // newest entry.
        assertEquals("Código validado anteriormente: Validado correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(1, bd.getLocalTickets().size());

        // An unknown code read twice with an empty history still resumes the scanner.
        bd.clearLocalTickets();
        scanAndWait(activity, "ZZZ999");
        scanAndWait(activity, "ZZZ999");
        scanAndWait(activity, "AUD-0002");
        // AUD-0002 being logged proves the scanner resumed after the two unknown reads.
        assertEquals("AUD-0002", bd.getLocalTickets().get(0).code);

        // Leaving the screen within the pause does not crash when the pause ends.
        ActivityController<ValidatorActivity> left = Robolectric.buildActivity(ValidatorActivity.class).setup();
        scan(left.get(), "AUD-0001");
        left.pause().stop().destroy();
        // Running the looper now lets the pending 1 s resume run after the activity is destroyed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void historyKeepsTwentyEntries() {
        importSession(context);
        ValidatorActivity activity = startValidator(false);
        for (int i = 0; i < 25; i++) {
            // addTicket is called directly, with no scan. 25 entries go in and the oldest five, C0
            // to C4, are dropped, leaving C5 to C24 oldest first.
            activity.addTicket(new Ticket("C" + i, true, "2026-12-20T21:30:00"));
        }
        List<Ticket> history = new BD(context).getLocalTickets();
        assertEquals(20, history.size());
        assertEquals("C5", history.get(0).code);
        assertEquals("C24", history.get(19).code);
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        ValidatorActivity activity = startValidator(false);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The flash button lives inside the action view of the myswitch menu item on the toolbar.
        ImageButton button = (ImageButton) toolbar.getMenu().findItem(R.id.myswitch).getActionView().findViewById(R.id.imageSwitcher);
        Camera camera = camera(activity);

        // The first click sets torch mode and the led_on icon; the second click restores off mode
        // and led_off.
        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.led_on, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.led_off, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
