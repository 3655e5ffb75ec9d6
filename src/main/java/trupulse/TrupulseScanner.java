/*
 * Reads at 4800 baud; isDetected blocks for up to DETECT_MILLIS and closes the port afterwards, so
 * run opens it again later.
 */
package trupulse;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.ralvaza.serialmanager.SerialScanner;

import java.io.IOException;

/**
 * A TruPulse range finder at 4800 baud: logs each $PLTIT,HV reading.
 */
public class TrupulseScanner extends SerialScanner {
    public static final long DETECT_MILLIS = 5000;

    public TrupulseScanner(final Context context, final UsbDevice device, final String serialNumber) {
        super(context, device, serialNumber, "trupulse", "TruPulse Range Finder");
        this.baud = 4800;
    }

    /** Listens 5 s for a $PLTIT sentence, then closes the port. */
    public boolean isDetected() {
        try {
            return listen(baud, DETECT_MILLIS);
        } catch (final IOException e) {
            return false;
        }
    }

    @Override
    protected void onSentence(final String sentence) {
        if (!sentence.startsWith("$PLTIT,")) {
            return;
        }
        // Any $PLTIT sentence counts for detection, not only HV ones.
        found = true;
        final String[] f = fields(sentence);
        // f[1] always exists, since the prefix ends in a comma and split keeps the trailing empty
        // field; each value is logged with the field after it.
        if (f[1].equals("HV") && f.length > 9) {
            message("slope distance " + f[8] + " " + f[9] + " azimuth " + f[4] + " " + f[5]
                    + " inclination " + f[6] + " " + f[7]);
        }
    }
}
