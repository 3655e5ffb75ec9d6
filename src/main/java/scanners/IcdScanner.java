/*
 * Tries BAUDS in order through listen, which opens the port, polls until found or LISTEN_MILLIS
 * pass, and closes it in any case; the first baud that sets found is reported with kind, and null
 * when none does. Subclasses pass their own tag, name and kind and set found from their own
 * handlers. An IOException at one baud, such as no driver, is logged and the next baud is tried.
 */
package scanners;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.ralvaza.serialmanager.SerialScanner;

import gps.DeviceStatusListener;
import gps.icd153.Icd153Formatter;

import java.io.IOException;

/**
 * Detects an ICD-153 GPS: listens 3 s at each baud for a position message, then reports
 * "ICD153 GPS (baud)", or null when none came.
 */
public class IcdScanner extends SerialScanner {
    /**
     * At worst five bauds at 3 s each, about 15 s, pass before null is reported.
     */
    public static final int[] BAUDS = {4800, 9600, 19200, 38400, 115200};
    public static final long LISTEN_MILLIS = 3000;

    private final String kind;

    public IcdScanner(final Context context, final UsbDevice device, final String serialNumber,
                      final DeviceStatusListener listener) {
        this(context, device, serialNumber, listener, "icdscanner", "ICD153 GPS Detection", "ICD153 GPS");
    }

    protected IcdScanner(final Context context, final UsbDevice device, final String serialNumber,
                         final DeviceStatusListener listener, final String tag, final String name,
                         final String kind) {
        super(context, device, serialNumber, tag, name);
        this.statusListener = listener;
        this.kind = kind;
        this.instructions = "Identifying the device, please wait.";
    }

    @Override
    public void run() {
        for (final int baud : BAUDS) {
            try {
                if (listen(baud, LISTEN_MILLIS)) {
                    report(kind + " (" + baud + ")");
                    return;
                }
            } catch (final IOException e) {
                Log.d(tag, "no data at " + baud, e);
            }
        }
        report(null);
    }

    @Override
    protected void onFrame(final int[] message) {
        // Only frames whose header and data checksums both passed arrive here.
        if (message[0] == Icd153Formatter.POSITION) {
            found = true;
        }
    }
}
