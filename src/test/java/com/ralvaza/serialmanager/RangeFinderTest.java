/*
 * Drives SerialManager on Robolectric through range-finder detection. Each test stores a detector
 * choice in the default shared preferences under a vendor:product key, plugs a device that replays
 * recorded bytes, and starts the activity. It then either reports a probe result by hand through
 * onDeviceStatus or starts the range-finder scan with useLrfScanner. The assertions check which
 * scanner class ends up in activeScanners, which choice is written back to prefs, and what the log
 * view shows. Log and dialog checks rely on the main looper being idled, because results reach the
 * view and the dialogs through it.
 */
package com.ralvaza.serialmanager;

import static com.ralvaza.serialmanager.GpsTest.data;
import static com.ralvaza.serialmanager.SerialManagerLauncher.plug;
import static com.ralvaza.serialmanager.SerialManagerLauncher.start;
import static com.ralvaza.serialmanager.SerialManagerLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import genericgps.GenericGpsScanner;
import gps.icd153.Icd153Formatter;
import moskito.MoskitoScanner;
import plrf.PlrfScanner;
import stormslx.StormslxScanner;
import trupulse.TrupulseScanner;

@RunWith(RobolectricTestRunner.class)
public class RangeFinderTest {
    /**
     * Every test here assigns this, so tearDown needs no null check before it ends the activity
     * with pause, stop and destroy.
     */
    private ActivityController<SerialManager> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Frames body as an NMEA-style sentence: the checksum is the XOR of every body character,
     * written as two upper-case hex digits between '*' and CRLF. For body "AB", 0x41 ^ 0x42 =
     * 0x03, giving "$AB*03\r\n".
     */
    private static byte[] sentence(final String body) {
        int sum = 0;
        for (final char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum).getBytes();
    }

    /** Plugs a stand-in device whose stored choice is the detector that is to report on it. */
    private static UsbDevice plugAfter(final String detector, final int productId, final int baud,
                                       final byte[] data) throws Exception {
        // The choice is stored before the device is plugged and the activity started, under the
        // key LRF_VENDOR_ID:productId that the assertions later read back.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SerialManager.LRF_VENDOR_ID + ":" + productId, detector).apply();
        return plug(SerialManager.LRF_VENDOR_ID, productId, baud, data(data));
    }

    private boolean logShows(final String text) throws InterruptedException {
        // Polls for up to 10 s, and the log is read only after the main looper has run on each
        // pass.
        return waitFor(() -> controller.get().logView.getText().toString().contains(text), 10);
    }

    @Test
    public void trupulseIsFoundWhenNoGpsIs() throws Exception {
        final UsbDevice device = plugAfter(SerialManager.NMEA_SCANNER, 1, 4800,
                sentence("PLTIT,HV,10.0,M,45.0,D,-2.0,D,10.1,M"));
        controller = start();
        final SerialManager a = controller.get();
        // What the NMEA GPS probe reports when no GPS answered.
        a.onDeviceStatus("7173:1", device, null);
        assertTrue(a.activeScanners.get("7173:1") instanceof TrupulseScanner);
        assertEquals(SerialManager.TRUPULSE, a.prefs.getString("7173:1", null));
        // After "HV" come four value-unit pairs: the expected line shows the second (45.0 D) as
        // azimuth, the third (-2.0 D) as inclination and the fourth (10.1 M) as slope distance,
        // while the first (10.0 M) does not appear.
        assertTrue(logShows("slope distance 10.1 M azimuth 45.0 D inclination -2.0 D"));
    }

    @Test
    public void lrfScannerFindsEachRangeFinderAndHandsOnItsPort() throws Exception {
        // Passing -15 & 0xFFFF gives the elevation as its 16-bit two's-complement pattern 0xFFF1
        // (65521), which the log is expected to show as -15 mils. The other two devices send the
        // same range, azimuth and elevation triple as text sentences.
        final UsbDevice[] devices = {
                plugAfter(SerialManager.LRF_SCANNER, 1, 9600, Icd153Formatter.encode(Icd153Formatter.RANGE,
                        1500, 0, 3200, -15 & 0xFFFF)),
                plugAfter(SerialManager.LRF_SCANNER, 2, 9600, sentence("PLRF,1234.5,1600,-12")),
                plugAfter(SerialManager.LRF_SCANNER, 3, 9600, sentence("MOSKITO,2345.0,800,25")),
        };
        final String[] modes = {SerialManager.STORMSLX, SerialManager.PLRF, SerialManager.MOSKITO};
        final Class<?>[] scanners = {StormslxScanner.class, PlrfScanner.class, MoskitoScanner.class};
        controller = start();
        final SerialManager a = controller.get();
        // Each LrfScanner is captured right after useLrfScanner, while the cast still succeeds.
        // That lets its mode and port be compared later with whatever scanner replaces it under
        // the same key.
        final LrfScanner[] lrf = new LrfScanner[3];
        for (int i = 0; i < 3; i++) {
            a.useLrfScanner("7173:" + (i + 1), devices[i]);
            lrf[i] = (LrfScanner) a.activeScanners.get("7173:" + (i + 1));
        }
        assertTrue(logShows("range 1500 m azimuth 3200 mils elevation -15 mils"));
        assertTrue(logShows("PLRF range 1234.5 m azimuth 1600 mils elevation -12 mils"));
        assertTrue(logShows("MOSKITO range 2345.0 m azimuth 800 mils elevation 25 mils"));
        // After detection each key maps to the matching scanner class and the LrfScanner's mode
        // equals the stored choice. assertSame shows the new scanner holds the very port object
        // the LrfScanner had, not another one.
        for (int i = 0; i < 3; i++) {
            final SerialScanner s = a.activeScanners.get("7173:" + (i + 1));
            assertEquals(modes[i], lrf[i].getMode());
            assertEquals(modes[i], a.prefs.getString("7173:" + (i + 1), null));
            assertEquals(scanners[i], s.getClass());
            assertNotNull(s.port);
            assertSame(lrf[i].getPort(), s.port);
        }
    }

    @Test
    public void unknownDeviceIsPromptedForAndTheChoiceStarts() throws Exception {
        final UsbDevice device = plugAfter(SerialManager.LRF_SCANNER, 4, 9600, "?\r\n".getBytes());
        controller = start();
        final SerialManager a = controller.get();
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // What the range finder probe reports when no shot came.
        a.onDeviceStatus("7173:4", device, null);
        // Idling lets the identification dialog be shown and the notification posted before either
        // is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.feature_identification), shadowOf(dialog).getTitle().toString());
        assertEquals("serialmonitor.def", shadowOf(nm).getNotification(93678).getChannelId());
        ((Spinner) shadowOf(dialog).getView()).setSelection(8);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GENERIC GPS (4800)", a.prefs.getString("7173:4", null));
        assertNull(shadowOf(nm).getNotification(93678));
        assertTrue(waitFor(() -> a.activeScanners.get("7173:4") instanceof GenericGpsScanner, 7));

        // A second null status for the same device prompts again. Cancelling this time leaves
        // ICD153_SCANNER as the stored choice, which the test waits for rather than checking at
        // once.
        a.onDeviceStatus("7173:4", device, null);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> SerialManager.ICD153_SCANNER.equals(a.prefs.getString("7173:4", null)), 7));
    }
}
