/*
 * Covers SerialManager's start-up and housekeeping on Robolectric. The tests exercise the
 * permission request loop and its manual-settings fallback, the main screen after permissions are
 * granted, and buttons and menu items with no device attached. They also cover the ActiveSerial
 * broadcast reply, USB detach, clearing saved choices, crash reports and the indexOfNth helper.
 * Most tests launch through SerialManagerLauncher.start or GpsTest.startWithGps and poll with
 * waitFor, which idles the main looper.
 */
package com.ralvaza.serialmanager;

import static com.ralvaza.serialmanager.GpsTest.startWithGps;
import static com.ralvaza.serialmanager.SerialManagerLauncher.start;
import static com.ralvaza.serialmanager.SerialManagerLauncher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SerialManagerTest {
    private ActivityController<SerialManager> controller;

    @After
    public void tearDown() {
        // indexOfNthFindsTheNextOccurrence never builds an activity, so controller stays null for
        // it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private String log() {
        return controller.get().logView.getText().toString();
    }

    @Test
    public void permissionsDeniedThreeTimesAskToPermitManually() {
        // The activity is only built, not set up, so its requiredPermissions can be denied before
        // setup runs its lifecycle.
        controller = Robolectric.buildActivity(SerialManager.class);
        final SerialManager a = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(a.requiredPermissions);
        controller.setup();
        final int[] denied = new int[a.requiredPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // There are three rounds, and in each one the activity must have started a request naming
        // exactly requiredPermissions and shown no dialog yet. The result fed back marks every
        // permission denied, and only after the third denial is the warning dialog expected.
        for (int i = 0; i < 3; i++) {
            final Intent request = shadowOf(a).getNextStartedActivity();
            assertArrayEquals(a.requiredPermissions, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, a.requiredPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
        }
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.permission_warning), shadowOf(dialog).getMessage().toString());
        // Confirming the warning opens the app's details settings and finishes the activity. A
        // null logView shows the main screen was never built.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
        assertNull(a.logView);
    }

    @Test
    public void grantedPermissionsStartTheMainScreen() throws Exception {
        controller = start();
        final SerialManager a = controller.get();
        // The version line is matched together with its trailing newline. Once it appears, the
        // crash log directory, the notification channel, the battery optimization request and a
        // running scan thread are expected to be in place.
        assertTrue(waitFor(() -> log().contains("Serial Monitor Version: 1.0\n"), 5));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "acra/logs").isDirectory());
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Notifications", nm.getNotificationChannel("serialmonitor.def").getName());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.scanThread != null && !a.scanThread.stopRequested);
    }

    @Test
    public void noDevicesAttached() throws Exception {
        controller = start();
        final SerialManager a = controller.get();
        // With nothing plugged, the record button only shows a toast and the reset-GPS menu item
        // only shows a dialog.
        a.findViewById(R.id.record).performClick();
        assertEquals("No Devices Attached", ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.resetGps);
        assertEquals("No GPS detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aboutShowsTheEula() throws Exception {
        controller = start();
        shadowOf(controller.get()).clickMenuItem(R.id.about);
        // The about dialog's positive button leads to a second dialog whose view is a WebView. The
        // main looper must run before that dialog becomes the latest one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final WebView eula = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("file:///android_asset/eula.html", shadowOf(eula).getLastLoadedUrl());
    }

    @Test
    public void activeSerialRequestIsAnswered() throws Exception {
        controller = startWithGps();
        // Earlier broadcasts are cleared so the filter below can only find a reply sent after this
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ralvaza.serialmanager.RequestActiveSerial"));
        assertTrue(waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.ralvaza.serialmanager.ActiveSerial".equals(i.getAction())).toList().isEmpty(), 5));
        final Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.ralvaza.serialmanager.ActiveSerial".equals(i.getAction())).findFirst().get();
        // Each entry has the form vendor:product|name(baud), and here there is one entry, for the
        // GPS set up by startWithGps.
        assertArrayEquals(new String[]{"1659:8963|Generic GPS Device(4800)"}, reply.getStringArrayExtra("active"));
    }

    @Test
    public void usbDetachClosesTheScannerAndDropsItsView() throws Exception {
        controller = startWithGps();
        final SerialManager a = controller.get();
        // The device is taken from the running scanner so the detach broadcast carries the same
        // UsbDevice. "device" is the extra key UsbManager uses for it.
        final UsbDevice device = a.activeScanners.get("1659:8963").getDevice();
        assertTrue(waitFor(() -> a.mainLayout.getChildCount() == 1, 5));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra("device", device));
        // The count first reaching 1 proves the GPS view existed, so falling to 0 shows that the
        // detach removed it.
        assertTrue(waitFor(() -> a.mainLayout.getChildCount() == 0, 5));
        assertTrue(a.activeScanners.isEmpty());
        assertTrue(log().contains("cable disconnected: Generic GPS Device(4800) (1659:8963)"));
    }

    @Test
    public void clearForgetsChoicesAndQuitGoesToBackground() throws Exception {
        controller = start();
        final SerialManager a = controller.get();
        // A stored choice is seeded so that an empty prefs map afterwards proves clear removed it.
        // Quit only moves the task to the back; clear is what finishes the activity.
        a.prefs.edit().putString("1:2", "PLRF").apply();
        a.findViewById(R.id.quit).performClick();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        a.findViewById(R.id.clear).performClick();
        assertTrue(waitFor(a::isFinishing, 5));
        assertTrue(a.prefs.getAll().isEmpty());
    }

    @Test
    public void uncaughtExceptionWritesACrashReport() throws Exception {
        controller = start();
        // The default handler is called directly rather than by throwing, so the test thread keeps
        // running. Exactly one report is expected, with a name starting serial_crash_ and the
        // exception message in its content.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("test crash"));
        final File[] reports = new File(Environment.getExternalStorageDirectory(), "acra/logs").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().startsWith("serial_crash_"));
        assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("test crash"));
    }

    @Test
    public void indexOfNthFindsTheNextOccurrence() {
        // The count is zero-based: in "a\nb\nc" the newlines sit at 1 and 3, so 0 gives 1 and 1
        // gives 3. A count of 2, like any count past the last match, gives -1.
        assertEquals(3, SerialManager.indexOfNth("a\nb\nc", '\n', 1));
        assertEquals(1, SerialManager.indexOfNth("a\nb\nc", '\n', 0));
        assertEquals(-1, SerialManager.indexOfNth("a\nb\nc", '\n', 2));
        assertEquals(-1, SerialManager.indexOfNth("abc", '\n', 5));
    }
}
