/*
 * Runs the app on Robolectric for manual sessions and supplies the helpers the other tests share.
 * launch parses the devices property, plugs each device and starts SerialManager. For the given
 * seconds it keeps idling the main looper while echoing new log text and each new dialog to
 * stdout, then prints the fields of every device view. start grants permissions and launches the
 * activity; plug builds a UsbDevice, registers its data with SerialDevice and lists it in the USB
 * manager; waitFor polls a condition between looper runs.
 */
package com.ralvaza.serialmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.SerialDevice;

/**
 * Starts Serial Monitor on Robolectric, the Android host here, with stand-in serial devices:
 * mvn -q test -Dtest=SerialManagerLauncher -Ddevices=VID:PID:BAUD:FILE[,...] -Dseconds=N
 * (vendor and product in hex). It does the host's, the user's and the cable's part only.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialManagerLauncher {
    /**
     * Gives each plugged device its own device name. SerialDevice keys its table by that name, so
     * a reused name would replace the earlier device's data.
     */
    private static int plugged = 0;

    @Test
    public void launch() throws Exception {
        // An unset property yields [""], and doubled commas yield empty entries; both are skipped.
        // The split limit of 4 keeps colons inside the file path: "1a:2:9600:C:/d.bin" gives
        // vendor 0x1a, product 2, baud 9600 and file "C:/d.bin".
        for (final String spec : System.getProperty("devices", "").split(",")) {
            if (!spec.isEmpty()) {
                final String[] p = spec.split(":", 4);
                plug(Integer.parseInt(p[0], 16), Integer.parseInt(p[1], 16), Integer.parseInt(p[2]), new File(p[3]));
            }
        }
        final ActivityController<SerialManager> controller = start();
        final SerialManager activity = controller.get();
        // One-element arrays let the lambda update how much log was already printed and which
        // dialog was last reported.
        final int[] printed = {0};
        final AlertDialog[] dialog = {null};
        waitFor(() -> {
            final String log = activity.logView.getText().toString();
            // Math.min covers a log that has become shorter than what was printed. With printed 10
            // and a log now 4 long, substring(4) is empty and the count restarts at 4.
            System.out.print(log.substring(Math.min(printed[0], log.length())));
            printed[0] = log.length();
            final AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != dialog[0]) {
                dialog[0] = latest;
                System.out.println("[dialog] " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
            }
            // The condition is never true, so waitFor runs the full number of seconds, 30 unless
            // the property is set.
            return false;
        }, Integer.parseInt(System.getProperty("seconds", "30")));
        for (int i = 0; i < activity.mainLayout.getChildCount(); i++) {
            final View v = activity.mainLayout.getChildAt(i);
            System.out.println("[device view] " + text(v, R.id.name_tv) + " | " + text(v, R.id.name_instructions)
                    + " | " + text(v, R.id.cable_tv) + " | tip: " + text(v, R.id.tip_tv));
        }
        controller.pause().stop().destroy();
    }

    /** Grants the app's permissions and starts SerialManager as Android's launcher does. */
    public static ActivityController<SerialManager> start() throws Exception {
        // Every permission the manifest requests is granted before the activity is built, so it
        // starts with them already held.
        final Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SerialManager.class);
        // setup() takes the activity through create, start, resume and visible before the
        // controller is returned.
        return Robolectric.buildActivity(SerialManager.class, intent).setup();
    }

    private static CharSequence text(final View v, final int id) {
        return ((TextView) v.findViewById(id)).getText();
    }

    /** Plugs a stand-in serial device into the host's USB manager, with USB permission granted. */
    public static UsbDevice plug(final int vendorId, final int productId, final int baud, final File data)
            throws Exception {
        // The interface passed to build is a null proxy, so its calls return default values, and
        // the configuration array is empty.
        final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++plugged), vendorId, productId,
                0, 0, 0, "stand-in", "serial device", "1.0", new UsbConfiguration[0], null,
                false, false, false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        // The device is registered with SerialDevice, which reads the whole file now, before the
        // USB manager lists it. A driver lookup therefore already succeeds once the device is
        // visible.
        SerialDevice.plug(device, data, baud);
        final UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants USB permission for the device.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Runs the main looper until the condition holds or the seconds pass; true when it held. */
    public static boolean waitFor(final BooleanSupplier condition, final int seconds) throws InterruptedException {
        // The deadline is wall-clock time. With seconds 0 or less the loop never runs and false is
        // returned without testing the condition.
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever is queued on the main looper, so the condition sees the
            // results of posted work. The 100 ms sleep then gives other threads time before the
            // next pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
