package com.ralvaza.serialmanager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import gps.DeviceStatusListener;
import gps.icd153.Icd153Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads one USB serial device on its own thread. Whole NMEA sentences with a right checksum go to
 * onSentence and whole ICD-153 frames to onFrame; readings go to the listener's onMessage and raw
 * data to its onDetail.
 */
public abstract class SerialScanner implements Runnable {
    public interface ScannerListener {
        void onMessage(String tag, String msg);

        void onDetail(String tag, String msg);
    }

    // The longest NMEA sentence is 82 characters; a '$' with no end within this is not one.
    public static final int MAX_SENTENCE = 100;

    protected final Context context;
    protected final UsbDevice device;
    protected final String serialNumber;
    protected final String tag;
    protected final String name;
    protected String instructions = "Take a shot; each reading shows in the log.";
    protected int baud = 9600;
    protected UsbSerialPort port;
    /**
     * Set by close from another thread. The loops check it between reads.
     */
    protected volatile boolean closed = false;
    // Set by the detectors' handlers when the data they wait for came.
    protected volatile boolean found = false;
    // Told what a detector found, or what became of a GPS; null for the other scanners.
    protected DeviceStatusListener statusListener;
    /**
     * Must be set before anything is logged, because message and detail do not check it.
     */
    private ScannerListener listener;
    private FileOutputStream recording;
    /**
     * Bytes of a sentence or frame that was still incomplete at the end of the last read.
     */
    private byte[] pending = new byte[0];

    public SerialScanner(final Context context, final UsbDevice device, final String serialNumber,
                         final String tag, final String name) {
        this.context = context;
        this.device = device;
        this.serialNumber = serialNumber;
        this.tag = tag;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public String getCableId() {
        return serialNumber;
    }

    public void setInstructionsView(final TextView view) {
        view.setText(instructions);
    }

    public void setListener(final ScannerListener listener) {
        this.listener = listener;
    }

    public synchronized boolean isRecording() {
        return recording != null;
    }

    /** Appends every byte read from now on to a file under external storage. */
    public synchronized void setRecording(final boolean record) {
        try {
            // Opened in append mode. The name holds the tag and the time in ms, so each start gets
            // its own file.
            if (record && recording == null) {
                final File file = new File(Environment.getExternalStorageDirectory(), "serial_" + tag + "_"
                        + System.currentTimeMillis() + ".raw");
                recording = new FileOutputStream(file, true);
                message("recording to " + file);
            } else if (!record && recording != null) {
                recording.close();
                recording = null;
                message("recording stopped");
            }
        } catch (final IOException e) {
            message("recording failed: " + e.getMessage());
        }
    }

    public void close() {
        // closed is set first, so the read that then fails on the closed port is not reported as a
        // failure.
        closed = true;
        closePort();
        setRecording(false);
    }

    @Override
    public String toString() {
        return name + " (" + serialNumber + ")";
    }

    /** Reads until closed, or until keepReading says no; a running scanner's loop. */
    @Override
    public void run() {
        try {
            open(baud);
            while (!closed && keepReading()) {
                poll(500);
            }
        } catch (final IOException e) {
            if (!closed) {
                failed(e);
            }
        }
    }

    protected boolean keepReading() {
        return true;
    }

    protected void failed(final IOException e) {
        message("read failed: " + e.getMessage());
    }

    protected void onSentence(final String sentence) {
    }

    protected void onFrame(final int[] message) {
    }

    /** Tells the status listener, unless this scanner was closed meanwhile. */
    protected void report(final String status) {
        // Only scanners given a status listener may reach this. For the others the listener is
        // null.
        if (!closed) {
            statusListener.onDeviceStatus(serialNumber, device, status);
        }
    }

    protected void message(final String msg) {
        listener.onMessage(tag, msg);
    }

    protected void detail(final String msg) {
        listener.onDetail(tag, msg);
    }

    /** Opens the device's port at the baud, unless a port is already held; that one is used as it is. */
    protected void open(final int baud) throws IOException {
        // A port handed over by a detector keeps the baud it was opened with, and the baud given
        // here is ignored.
        if (port != null) {
            return;
        }
        final UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            throw new IOException("no serial driver for " + device.getDeviceName());
        }
        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Only the device's first port is used.
        final UsbSerialPort p = driver.getPorts().get(0);
        p.open(manager.openDevice(device));
        p.setParameters(baud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        port = p;
    }

    protected void closePort() {
        final UsbSerialPort p = port;
        port = null;
        // Dropping leftover bytes keeps a partial sentence read at one baud from joining data read
        // at the next.
        pending = new byte[0];
        if (p != null) {
            try {
                p.close();
            } catch (final IOException e) {
                Log.e(tag, "could not close the port", e);
            }
        }
    }

    /** Listens at the baud for up to the time given, or until found; closes the port after. */
    protected boolean listen(final int baud, final long millis) throws IOException {
        final long end = System.currentTimeMillis() + millis;
        try {
            open(baud);
            while (!closed && !found && System.currentTimeMillis() < end) {
                poll(200);
            }
        } finally {
            // Closed even on failure, so the next baud opens a fresh port.
            closePort();
        }
        return found;
    }

    /** Reads once, waiting up to timeout ms, and hands on each whole sentence and frame. */
    protected void poll(final int timeout) throws IOException {
        // Local copy, because close may clear port from another thread between the check and the
        // read.
        final UsbSerialPort p = port;
        if (p == null) {
            throw new IOException("port closed");
        }
        final byte[] buf = new byte[1024];
        final int n = p.read(buf, timeout);
        if (n <= 0) {
            return;
        }
        // Same lock as setRecording, which may switch the file from another thread while this
        // reads.
        synchronized (this) {
            if (recording != null) {
                recording.write(buf, 0, n);
            }
        }
        // Leftover bytes go first, so a sentence or frame split across two reads is joined.
        final byte[] b = Arrays.copyOf(pending, pending.length + n);
        System.arraycopy(buf, 0, b, pending.length, n);
        int i = 0;
        while (i < b.length) {
            if (b[i] == '$') {
                int end = i;
                // Looks for the newline no further than MAX_SENTENCE bytes past the '$'.
                while (end < b.length && end - i < MAX_SENTENCE && b[end] != '\n') {
                    end++;
                }
                // The bytes ran out before a newline: keep everything from the '$' and wait for
                // the next read.
                if (end == b.length) {
                    break;
                }
                if (b[end] == '\n') {
                    // trim drops the '\r' of a "\r\n" ending.
                    final String sentence = new String(b, i, end - i, StandardCharsets.ISO_8859_1).trim();
                    if (checksumOk(sentence)) {
                        detail(sentence);
                        onSentence(sentence);
                        // Jumps to the newline, and the i++ below steps past it. On a bad checksum
                        // or no newline only the '$' is skipped, so a later '$' can still start a
                        // sentence.
                        i = end;
                    }
                }
                i++;
            } else if ((b[i] & 0xFF) == 0xFF) {
                // 0 means the frame is not complete yet and is kept for the next read. -1 means no
                // valid header starts here.
                final int length = Icd153Formatter.frameLength(b, i, b.length - i);
                if (length == 0) {
                    break;
                }
                // A good header with bad data (decode gives null) costs one byte, and the search
                // goes on.
                final int[] message = length > 0 ? Icd153Formatter.decode(b, i, length) : null;
                if (message != null) {
                    detail(hex(b, i, length));
                    onFrame(message);
                    i += length;
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
        // Everything from i on waits for the next read. After a full parse this is empty.
        pending = Arrays.copyOfRange(b, i, b.length);
    }

    /** True for "$fields*hh" where hh is the XOR of the characters between '$' and '*'. */
    public static boolean checksumOk(final String sentence) {
        final int star = sentence.lastIndexOf('*');
        // Exactly two hex digits must follow the last '*'.
        if (!sentence.startsWith("$") || star < 0 || star + 3 != sentence.length()) {
            return false;
        }
        int sum = 0;
        for (int i = 1; i < star; i++) {
            // The characters are ISO-8859-1, so the XOR fits in two hex digits. The case of the
            // digits does not matter.
            sum ^= sentence.charAt(i);
        }
        return String.format(Locale.US, "%02X", sum).equalsIgnoreCase(sentence.substring(star + 1));
    }

    /** The comma-separated fields of a sentence, without its checksum. */
    protected static String[] fields(final String sentence) {
        // Needs a '*', which checksumOk ensures. The -1 limit keeps trailing empty fields, so
        // field indices stay fixed. Field 0 is the '$' with the tag.
        return sentence.substring(0, sentence.lastIndexOf('*')).split(",", -1);
    }

    private static String hex(final byte[] b, final int off, final int len) {
        final StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            // Lowercase and space separated, e.g. "ff 81" for the start of a header.
            s.append(String.format(Locale.US, "%02x ", b[i] & 0xFF));
        }
        return s.toString().trim();
    }
}
