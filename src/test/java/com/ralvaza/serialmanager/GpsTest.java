/*
 * Robolectric tests that start the SerialManager activity with USB devices plugged through
 * SerialManagerLauncher, each fed from a data file, and then check the activity's log: detection
 * status lines, decoded positions, raw detail on demand, recording, GPS reset, override files, and
 * the fall back to detection or DISCONNECTED. One test checks the ICD-153 codec and the NMEA
 * checksum directly. Devices show as decimal vendor:product, so 0x067B:0x2303 is 1659:8963.
 */
package com.ralvaza.serialmanager;

import static com.ralvaza.serialmanager.SerialManagerLauncher.plug;
import static com.ralvaza.serialmanager.SerialManagerLauncher.start;
import static com.ralvaza.serialmanager.SerialManagerLauncher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import genericgps.GenericGpsScanner;
import gps.icd153.Icd153Formatter;
import standin.SerialDevice;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private static final File NMEA = new File("stubs/gps.nmea");
    private ActivityController<SerialManager> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Plugs a stand-in device, storing a choice for it first when one is given. */
    private static UsbDevice plugWith(final String choice, final int vendorId, final int productId,
                                      final int baud, final File data) throws Exception {
        if (choice != null) {
            // The key is the decimal vendor:product pair and the value a detection result such as
            // GENERIC GPS (4800); it is stored before plugging.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(vendorId + ":" + productId, choice).apply();
        }
        return plug(vendorId, productId, baud, data);
    }

    static File data(final byte[] bytes) throws Exception {
        // Writes the bytes to a new temp file that serves as a device's data.
        return Files.write(Files.createTempFile("device", ".bin"), bytes).toFile();
    }

    /** Starts the app with a stand-in NMEA GPS whose stored choice is GENERIC GPS (4800), once it runs. */
    static ActivityController<SerialManager> startWithGps() throws Exception {
        plugWith("GENERIC GPS (4800)", 0x067B, 0x2303, 4800, NMEA);
        final ActivityController<SerialManager> c = start();
        assertTrue(waitFor(() -> c.get().activeScanners.get("1659:8963") instanceof GenericGpsScanner, 10));
        return c;
    }

    private boolean logShows(final String text, final int seconds) throws InterruptedException {
        return waitFor(() -> controller.get().logView.getText().toString().contains(text), seconds);
    }

    @Test
    public void nmeaGpsIsDetectedAndShowsPositionsAndDetails() throws Exception {
        plugWith(null, 0x067B, 0x2303, 4800, NMEA);
        controller = start();
        // No stored choice, so detection runs first; it listens for seconds at each baud, hence
        // the 30 s wait.
        assertTrue(logShows("device: 1659:8963 status: GENERIC GPS (4800)", 30));
        // From the file's GGA: 4807.0380 N gives 48 + 7.038/60 = 48.117300, 01131.0000 E gives
        // 11.516667, and field 9 gives the altitude 545.4.
        assertTrue(logShows("latitude 48.117300 longitude 11.516667 altitude 545.4 m", 5));
        final TextView name = controller.get().mainLayout.getChildAt(0).findViewById(R.id.name_tv);
        assertEquals("Generic GPS Device(4800)", name.getText().toString());
        // Raw sentences go through onDetail and stay out of the log until the show button is
        // pressed.
        assertFalse(controller.get().logView.getText().toString().contains("$GPGGA"));
        controller.get().findViewById(R.id.show).performClick();
        assertTrue(logShows("$GPGGA,123519.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*69", 5));
    }

    @Test
    public void icd153GpsIsDetectedAndShowsPositions() throws Exception {
        final int lat = 481173000;
        final int lon = -115166670;
        // Each 32-bit value is split into low then high word; >>> keeps the high word in 0..65535
        // and int32 restores the sign, so lon -115166670 decodes to -11.516667. 0x0403:0x6001
        // shows as 1027:24577.
        plugWith(null, 0x0403, 0x6001, 4800, data(Icd153Formatter.encode(Icd153Formatter.POSITION,
                lat & 0xFFFF, lat >>> 16, lon & 0xFFFF, lon >>> 16, 545)));
        controller = start();
        assertTrue(logShows("device: 1027:24577 status: ICD153 GPS (4800)", 10));
        assertTrue(logShows("latitude 48.117300 longitude -11.516667 altitude 545.0 m", 5));
    }

    @Test
    public void badDataGoesBackToDetectionAndALostPortReportsDisconnected() throws Exception {
        // Device 1 sends no NMEA sentence, so after MISMATCH_MILLIS it reports
        // DATA_MISMATCH_STATUS and is scanned again; device 2 gives positions until it is
        // unplugged, and its failed read then reports DISCONNECTED.
        plugWith("GENERIC GPS (4800)", 0x067B, 1, 4800, data("no position here\r\n".getBytes()));
        final UsbDevice gps = plugWith("GENERIC GPS (4800)", 0x067B, 2, 4800, NMEA);
        controller = start();
        assertTrue(logShows("latitude 48.117300", 10));
        SerialDevice.unplug(gps);
        assertTrue(logShows("device: 1659:2 status: DISCONNECTED", 5));
        assertTrue(logShows("device: 1659:1 status: " + SerialManager.DATA_MISMATCH_STATUS, 15));
        assertTrue(logShows("device: 1659:1 restarting scan", 1));
    }

    @Test
    public void recordWritesRawDataUntilPressedAgain() throws Exception {
        controller = startWithGps();
        final SerialManager a = controller.get();
        final Button record = a.findViewById(R.id.record);
        record.performClick();
        assertTrue(logShows("recording to ", 5));
        assertEquals(a.getString(R.string.stop), record.getText().toString());
        // The path is read back from the log line; \S+ assumes it has no spaces.
        final Matcher m = Pattern.compile("recording to (\\S+)").matcher(a.logView.getText());
        assertTrue(m.find());
        final File file = new File(m.group(1));
        // Recording writes only when a read returns data, so the test waits for the file to grow.
        assertTrue(waitFor(() -> file.length() > 0, 5));
        record.performClick();
        assertTrue(logShows("recording stopped", 5));
        assertEquals(a.getString(R.string.record), record.getText().toString());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("$GPGGA,"));
    }

    @Test
    public void resetGpsResetsEachGpsThenClearsTheChoices() throws Exception {
        controller = startWithGps();
        final SerialManager a = controller.get();
        shadowOf(a).clickMenuItem(R.id.resetGps);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset GPS?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(logShows("reset sent", 5));
        // After the reset the activity finishes by itself within 40 s, and all stored choices are
        // then expected cleared.
        assertTrue(waitFor(a::isFinishing, 40));
        assertTrue(a.prefs.getAll().isEmpty());
    }

    @Test
    public void overrideFilesAreSentToAnIcd153VendorGpsInsteadOfRunningIt() throws Exception {
        final File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "icd153");
        assertTrue(dir.mkdirs());
        // Written out of order to show that sending follows sorted names; 1.txt is a RESET with no
        // data words and 2.txt a POSITION with five.
        Files.write(new File(dir, "2.txt").toPath(), "5040 1 2 3 4 5\n".getBytes());
        Files.write(new File(dir, "1.txt").toPath(), "5001".getBytes());
        plugWith("GENERIC GPS (4800)", SerialManager.ICD_GPS_VENDOR_ID, 1, 4800, NMEA);
        controller = start();
        assertTrue(logShows("sent 2.txt", 10));
        final String log = controller.get().logView.getText().toString();
        assertTrue(log.indexOf("sent 1.txt") < log.indexOf("sent 2.txt"));
        assertFalse(log.contains("latitude"));
        // Each file is deleted once sent, so the folder ends empty; detection then starts for the
        // device, vendor 10836 here.
        assertEquals(0, dir.list().length);
        assertTrue(logShows("inserted: ICD153 GPS Detection (10836:1)", 10));
    }

    @Test
    public void icd153FramesAndNmeaChecksumsAreChecked() {
        final byte[] reset = Icd153Formatter.encode(Icd153Formatter.RESET);
        // Header 0x81FF and id 5001 = 0x1389 go little-endian; the header checksum is 0x10000 -
        // (0x81FF + 0x1389) = 0x6A78, sent as 78 6A, and no data words follow.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0x81, (byte) 0x89, 0x13, 0, 0, 0, 0, 0x78, 0x6A}, reset);
        final byte[] frame = Icd153Formatter.encode(Icd153Formatter.POSITION, 1, 2, 3, 0xFFFF, 5);
        // 0xFFFF comes back as 65535 because words are read unsigned.
        assertArrayEquals(new int[]{5040, 1, 2, 3, 0xFFFF, 5}, Icd153Formatter.decode(frame, 0, frame.length));
        final byte[] badHeader = frame.clone();
        // Changing byte 8 breaks the header checksum, and changing the last byte breaks the data
        // checksum; decode returns null for either.
        badHeader[8]++;
        assertNull(Icd153Formatter.decode(badHeader, 0, badHeader.length));
        final byte[] badData = frame.clone();
        badData[frame.length - 1]++;
        assertNull(Icd153Formatter.decode(badData, 0, badData.length));
        // 69 is the XOR of every character between $ and *, so any other value fails.
        assertTrue(SerialScanner.checksumOk("$GPGGA,123519.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*69"));
        assertFalse(SerialScanner.checksumOk("$GPGGA,123519.00,4807.0380,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*68"));
    }
}
