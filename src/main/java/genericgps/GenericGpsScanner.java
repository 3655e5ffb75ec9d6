/*
 * Runs the inherited read loop at a chosen baud and watches a freshness timestamp: each GP, GN or
 * GL sentence renews lastValid, and keepReading, checked after every poll, ends the loop with
 * DATA_MISMATCH_STATUS once more than MISMATCH_MILLIS pass without one. A port failure while not
 * closed reports DISCONNECTED. GGA fixes are logged through position, which subclasses reuse, and
 * reset and autoConfigure write ICD-153 messages to the device.
 */
package genericgps;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.ralvaza.serialmanager.SerialManager;
import com.ralvaza.serialmanager.SerialScanner;

import gps.DeviceStatusListener;
import gps.ResettableGps;
import gps.icd153.Icd153Formatter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import scanners.NmeaScanner;

/**
 * An NMEA GPS at its baud: logs each GGA fix. With no valid sentence for 10 s it reports
 * DATA_MISMATCH_STATUS; when the port fails, DISCONNECTED.
 */
public class GenericGpsScanner extends SerialScanner implements ResettableGps {
    public static final long MISMATCH_MILLIS = 10000;

    protected volatile long lastValid;

    public GenericGpsScanner(final Context context, final UsbDevice device, final String serialNumber,
                             final int baud, final String name, final DeviceStatusListener listener) {
        super(context, device, serialNumber, "gps", name);
        this.baud = baud;
        this.statusListener = listener;
        this.instructions = "Waiting for positions at " + baud + " baud.";
    }

    @Override
    public void run() {
        // Starts the window now; left at zero, the first keepReading would already see more than
        // 10 s gone.
        lastValid = System.currentTimeMillis();
        super.run();
    }

    @Override
    protected boolean keepReading() {
        if (System.currentTimeMillis() - lastValid <= MISMATCH_MILLIS) {
            return true;
        }
        report(SerialManager.DATA_MISMATCH_STATUS);
        return false;
    }

    @Override
    protected void failed(final IOException e) {
        report("DISCONNECTED");
    }

    @Override
    protected void onSentence(final String sentence) {
        if (!NmeaScanner.isGpsSentence(sentence)) {
            return;
        }
        lastValid = System.currentTimeMillis();
        final String[] f = fields(sentence);
        // Field 6 is the fix quality, empty or 0 meaning no fix; f.length > 9 makes the altitude
        // in field 9 present, as split with -1 keeps empty fields.
        if (f[0].endsWith("GGA") && f.length > 9 && !f[6].isEmpty() && !f[6].equals("0")) {
            position(degrees(f[2], f[3]), degrees(f[4], f[5]), Double.parseDouble(f[9]));
        }
    }

    protected void position(final double latitude, final double longitude, final double altitude) {
        message(String.format(Locale.US, "latitude %.6f longitude %.6f altitude %.1f m",
                latitude, longitude, altitude));
    }

    /** ddmm.mmmm (or dddmm.mmmm) and its hemisphere as signed degrees. */
    private static double degrees(final String value, final String hemisphere) {
        // The degrees are the digits before the last two ahead of the point: 4807.0380 gives 48 +
        // 7.0380/60 = 48.117300, and 01131.0000 gives 11 + 31/60 = 11.516667.
        final int minutes = value.indexOf('.') - 2;
        final double d = Double.parseDouble(value.substring(0, minutes))
                + Double.parseDouble(value.substring(minutes)) / 60;
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -d : d;
    }

    /** Sends the ICD-153 reset message on the open port. */
    @Override
    public void reset() {
        // Read once, since closePort on another thread may null the field; with no port nothing is
        // sent or logged.
        final UsbSerialPort p = port;
        try {
            if (p != null) {
                p.write(Icd153Formatter.encode(Icd153Formatter.RESET), 1000);
                message("reset sent");
            }
        } catch (final IOException e) {
            message("reset failed: " + e.getMessage());
        }
    }

    /** Sends each override file, in name order, as one ICD-153 message, then deletes it. */
    public void autoConfigure() {
        try {
            open(baud);
            for (final File file : Icd153Formatter.overrideFiles(context)) {
                // Files go in File's natural order, so 1.txt before 2.txt; the first failing one,
                // such as a file whose nextInt throws, stops the rest and leaves it and the later
                // files in place.
                port.write(Icd153Formatter.readMessage(file), 1000);
                message("sent " + file.getName());
                if (!file.delete()) {
                    message("could not delete " + file);
                }
            }
        } catch (final IOException | RuntimeException e) {
            message("auto-configure failed: " + e);
        } finally {
            closePort();
        }
    }
}
