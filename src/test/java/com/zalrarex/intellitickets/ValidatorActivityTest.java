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
        return controller.setup().get();
    }

    static void importSession(Context context) {
        BD bd = new BD(context);
        bd.addSession(new EventSession("1", "Concierto", "", "Teatro", "2026-12-20T21:30:00", "2026-12-20T23:30:00", "/media/1.png"));
        bd.addTicket(new Ticket("AAA111", "Ana", false, "1", "General", "Platea", null));
        bd.addTicket(new Ticket("BBB222", "Luis", false, "2", "General", "Platea", null));
    }

    static Camera camera(ValidatorActivity activity) {
        return ReflectionHelpers.getField(activity.mZXingScannerView, "mCamera");
    }

    /** Hands the camera a preview frame (NV21) showing the code as a QR code, then runs the main looper. */
    static void scan(ValidatorActivity activity, String code) throws Exception {
        int size = 240;
        Camera camera = camera(activity);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        for (int i = size * size; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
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

        scan(activity, "AAA111");
        Ticket stored = bd.getTicket("AAA111");
        assertTrue(stored.isPunched);
        assertTrue(stored.update);
        assertNotNull(stored.datetimeValidator);
        assertEquals(context.getColor(R.color.green_op), tint(activity));
        assertEquals("Validado correctamente", customToastText());
        assertEquals(1, bd.getLocalTickets().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        scanAndWait(activity, "BBB222");
        scan(activity, "AAA111");
        List<Ticket> history = bd.getLocalTickets();
        assertEquals(3, history.size());
        Ticket again = history.get(2);
        assertEquals("AAA111", again.code);
        assertFalse(again.isPunched);
        assertEquals(context.getString(R.string.toast_title_validated), again.error);
        assertEquals(context.getColor(R.color.red_op), tint(activity));
        assertTrue(bd.getTicket("AAA111").isPunched);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        scan(activity, "ZZZ999");
        assertEquals("Código no encontrado", customToastText());
        assertNull(bd.getTicket("ZZZ999"));
        assertEquals(3, bd.getLocalTickets().size());
    }

    @Test
    public void withoutImportedSessionNothingIsStored() throws Exception {
        ValidatorActivity activity = startValidator(false);
        assertEquals("Tienes que importar un evento", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        scanAndWait(activity, "AAA111");
        assertEquals("Tienes que importar un evento", ShadowToast.getTextOfLatestToast());
        assertTrue(new BD(context).getLocalTickets().isEmpty());
    }

    @Test
    public void repeatedScanReportsTheNewestEntryAndTheScannerResumes() throws Exception {
        importSession(context);
        ValidatorActivity activity = startValidator(false);
        BD bd = new BD(context);

        scan(activity, "AAA111");
        // Within the 1 s pause the scanner delivers nothing.
        scan(activity, "BBB222");
        assertEquals(1, bd.getLocalTickets().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        scanAndWait(activity, "AAA111");
        assertEquals("Código validado anteriormente: Validado correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(1, bd.getLocalTickets().size());

        // An unknown code read twice with an empty history still resumes the scanner.
        bd.clearLocalTickets();
        scanAndWait(activity, "ZZZ999");
        scanAndWait(activity, "ZZZ999");
        scanAndWait(activity, "BBB222");
        assertEquals("BBB222", bd.getLocalTickets().get(0).code);
    }

    @Test
    public void historyKeepsTwentyEntries() {
        importSession(context);
        ValidatorActivity activity = startValidator(false);
        for (int i = 0; i < 25; i++) {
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
        ImageButton button = (ImageButton) toolbar.getMenu().findItem(R.id.myswitch).getActionView().findViewById(R.id.imageSwitcher);
        Camera camera = camera(activity);

        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.led_on, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.led_off, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
