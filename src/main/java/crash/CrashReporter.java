/*
 * Installs itself as the default uncaught-exception handler on the first getInstance, remembering
 * the handler it replaced. On a crash it writes the thread name and stack trace to a file named by
 * logPrefix plus a millisecond timestamp, then passes the exception on to the previous handler, if
 * any, so the usual crash handling still runs.
 */
package crash;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to a file, then hands the exception on to the
 * handler it replaced.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashReporter";
    private static CrashReporter instance;

    private final Thread.UncaughtExceptionHandler previous;
    private String logPrefix = "serial_crash_";

    private CrashReporter() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void setLogPrefix(final String prefix) {
        logPrefix = prefix;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {
        final String name = logPrefix
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";
        // Unless logPrefix holds a directory, the name resolves against the working directory; a
        // failure to write is only logged.
        try (PrintStream out = new PrintStream(new FileOutputStream(name))) {
            out.println("thread: " + thread.getName());
            e.printStackTrace(out);
        } catch (final Exception ex) {
            Log.e(TAG, "could not write " + name, ex);
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
