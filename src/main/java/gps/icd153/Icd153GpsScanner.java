/*
 * Keeps GenericGpsScanner's loop, mismatch timeout and position log, but takes readings from
 * ICD-153 POSITION frames instead of NMEA sentences.
 */
package gps.icd153;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import genericgps.GenericGpsScanner;
import gps.DeviceStatusListener;

/**
 * An ICD-153 GPS at its baud: logs each position message.
 */
public class Icd153GpsScanner extends GenericGpsScanner {
    public Icd153GpsScanner(final Context context, final UsbDevice device, final String serialNumber,
                            final int baud, final DeviceStatusListener listener) {
        super(context, device, serialNumber, baud, "ICD153 GPS (" + baud + ")", listener);
    }

    /**
     * Empty, so NMEA sentences neither log positions nor renew lastValid.
     */
    @Override
    protected void onSentence(final String sentence) {
    }

    @Override
    protected void onFrame(final int[] m) {
        if (m[0] == Icd153Formatter.POSITION && m.length == 6) {
            lastValid = System.currentTimeMillis();
            // Coordinates are signed 32-bit values in units of 1e-7 degree, 481173000 giving
            // 48.1173; the altitude is a signed word, 545 giving 545.0 m.
            position(Icd153Formatter.int32(m[1], m[2]) / 1e7, Icd153Formatter.int32(m[3], m[4]) / 1e7,
                    (short) m[5]);
        }
    }
}
