package scanners;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import gps.DeviceStatusListener;

/**
 * Detects an NMEA GPS: listens 3 s at each baud for a GPS sentence with a right checksum, then
 * reports "GENERIC GPS (baud)", or null when none came.
 */
public class NmeaScanner extends IcdScanner {
    public NmeaScanner(final Context context, final UsbDevice device, final String serialNumber,
                       final DeviceStatusListener listener) {
        super(context, device, serialNumber, listener, "nmeascanner", "NMEA GPS Detection", "GENERIC GPS");
    }

    /** True for a sentence of a GPS talker: GP, GN or GL. */
    public static boolean isGpsSentence(final String sentence) {
        // Checks the prefix only. GenericGpsScanner uses it as well.
        return sentence.startsWith("$GP") || sentence.startsWith("$GN") || sentence.startsWith("$GL");
    }

    /**
     * Empty, so ICD-153 frames do not count as found.
     */
    @Override
    protected void onFrame(final int[] message) {
    }

    @Override
    protected void onSentence(final String sentence) {
        if (isGpsSentence(sentence)) {
            found = true;
        }
    }
}
