/*
 * Watches attached USB serial devices, works out which scanner each one needs, and shows a view
 * per active device above a scrolling log. After setupUi, a background DeviceScanner polls every 5
 * seconds and keys each device by its serial number, or by "vendor:product" when it has none. It
 * uses the value stored in SharedPreferences under that key to probe, prompt or start a scanner.
 * Detectors report back through onDeviceStatus, which moves a device along the ICD153, NMEA,
 * TruPulse and LRF stages and then asks the user. attachScanner is the one place that swaps
 * entries in activeScanners and deviceViews. The lifecycle methods do nothing until setupUi has
 * set initialized.
 */
package com.ralvaza.serialmanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import crash.CrashReporter;
import gps.DeviceStatusListener;
import gps.NotificationChannelHelper;
import gps.ResettableGps;
import moskito.MoskitoScanner;
import plrf.PlrfScanner;
import stormslx.StormslxScanner;
import trupulse.TrupulseScanner;
import genericgps.GenericGpsScanner;
import scanners.IcdScanner;
import scanners.NmeaScanner;

import androidx.annotation.NonNull;

import gps.icd153.Icd153Formatter;
import gps.icd153.Icd153GpsScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements DeviceStatusListener so that the detector and GPS scanners built with this activity
 * as their listener report their outcome to onDeviceStatus.
 */
public class SerialManager extends Activity implements DeviceStatusListener {
    public static final String TAG = "SerialManager";
    /**
     * One action string serves two purposes: it is the broadcast the permission PendingIntent in
     * onStart fires, and it is a filter registered for usbReceiver. UsbDetachReceiver returns at
     * once when it sees this action.
     */
    public static final String USB_PERMISSION_ACTION = "com.ralvaza.serialmanager.USB_PERMISSION";
    /**
     * These stage markers are stored in prefs under a device key while automatic detection runs.
     * onDeviceStatus switches on them to decide which detector comes next after one fails.
     */
    public static final String NMEA_SCANNER = "nmeascanner";
    public static final String ICD153_SCANNER = "icd153scanner";
    public static final String TRUPULSE_SCANNER = "trupulsescanner";
    public static final String LRF_SCANNER = "lrfscanner";
    /**
     * When the stored value for a device equals this marker, the poll loop opens the feature
     * dialog instead of probing or starting a scanner.
     */
    public static final String PROMPT = "prompt";

    // Scanner names
    public static final String PLRF = "PLRF";
    public static final String PLRF_DAGR_MODE = "PLRF DAGR-MODE";
    public static final String TRUPULSE = "TRUPULSE";
    public static final String MOSKITO = "MOSKITO";
    public static final String STORMSLX = "STORMSLX";
    /**
     * A scanner can report this status string to onDeviceStatus. The stored value is then removed
     * and the device detached, so the next poll pass probes it from the start.
     */
    public static final String DATA_MISMATCH_STATUS = "data not matching expected format";

    // icd153 gps values
    public static final int ICD_GPS_VENDOR_ID = 0x2A54;  // 10836 decimal
    // lrf values
    public static final int LRF_VENDOR_ID = 0x1C05; // 7173
    /**
     * Together with LRF_VENDOR_ID this product id is one of the device matches for which
     * attachScanner auto-configures a GenericGpsScanner instead of registering it.
     */
    public static final int LRF_PRODUCT_ID = 0x4040;    // 16448
    public static final String BATTERY_OPTIMIZATION_ACTION = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS";

    public UsbManager usbManager;
    public UsbDetachReceiver usbReceiver;
    public ActiveSerialReceiver activeSerialReceiver;
    /**
     * Default preferences keyed by device serial, or by "vendor:product". A value is a stage
     * marker, a label from the prompt list or a status string. The field is set only in setupUi,
     * so code that reads it must run after setupUi.
     */
    public SharedPreferences prefs;
    public NotificationManager notificationManager;

    /**
     * Kept so that onDestroy can call stop on the polling loop that setupUi started.
     */
    public DeviceScanner scanThread;
    /**
     * Set true by onStart when the launch intent carries no device, and false by onPause. While it
     * is false, a plug-event launch sends the task to the back.
     */
    public boolean idle;
    public final boolean enabled = false;
    public final String[] requiredPermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    };

    /**
     * Both log fields stay null until setupUi. appendLog and clearLog check logView, so lines
     * logged earlier go only to logcat.
     */
    public TextView logView = null;
    public ScrollView logScroll = null;
    public LinearLayout mainLayout;
    /**
     * Toggled by the show button. While false, onDetail messages are written to logcat only and
     * never reach the on-screen log.
     */
    public boolean showDetails = false;
    /**
     * Read and set inside the synchronized promptDeviceFeature, so at most one feature dialog is
     * open at a time. Only the dialog's two buttons clear it.
     */
    public boolean promptShowing = false;
    /**
     * Filled by createResetGpsDialog and emptied by that dialog's cancel button. The dismiss
     * listener in onOptionsItemSelected resets every GPS left in it.
     */
    public List<ResettableGps> resetGpsList = new ArrayList<>();
    /**
     * Set when attachScanner starts an auto-configure thread and cleared when that thread ends.
     * While it is set, further matching attaches start no second thread.
     */
    public boolean autoConfiguring = false;


    /**
     * Running scanner per device key. The poll loop skips any key found here, so holding an entry
     * is what stops a device from being probed again on every 5 second pass.
     */
    public final Map<String, SerialScanner> activeScanners = new HashMap<>();
    /**
     * One status view per device key. refreshDeviceViews adds them to linearMain in HashMap
     * iteration order, not in the order devices were attached.
     */
    public final Map<String, View> deviceViews = new HashMap<>();
    /**
     * Given to each scanner before its thread starts. Messages always reach the on-screen log,
     * while details reach it only when showDetails is on.
     */
    public final SerialScanner.ScannerListener logListener = new SerialScanner.ScannerListener() {
        @Override
        public void onMessage(final String tag, final String msg) {
            logLine(tag, msg);
        }

        @Override
        public void onDetail(final String tag, final String msg) {
            if (showDetails) {
                logLine(tag, msg);
            } else {
                Log.d(tag, msg);
            }
        }
    };

    /**
     * These two fields point at the views of the device view created most recently, and the
     * auto-configure branch of attachScanner writes its progress text into them.
     */
    public TextView deviceNameView;
    public TextView tipView;


    @Override
    public void onNewIntent(final Intent i) {
        // Replaces the stored intent so that onStart reads the "device" extra of the newest launch
        // rather than the one that first created the activity.
        setIntent(i);
    }

    /**
     * Sends the WebView's console messages and load progress to logcat only. It returns the
     * superclass result so the default console handling is kept.
     */
    public static class LogChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            Log.d(TAG, consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.d(TAG, "loading progress: " + newProgress);
        }
    }

    public static class LogWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            Log.d(TAG, "shouldOverride: " + url);
            // Returning false lets the WebView itself load every URL it is sent to.
            return false;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            Log.d(TAG, "started retrieving: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Log.d(TAG, "ended retrieving: " + url);
            super.onPageFinished(view, url);
        }
    }

    /**
     * Builds the notice viewer: a zoomable, scrollable WebView with JavaScript off that fills its
     * parent and loads the eula asset bundled with the app.
     */
    public final View createEulaView() {
        final WebView webview = new WebView(this);
        webview.setVerticalScrollBarEnabled(true);
        webview.setHorizontalScrollBarEnabled(true);
        final WebSettings webSettings = webview.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);

        webview.setWebChromeClient(new LogChromeClient());
        webview.loadUrl("about:blank");
        // Force links and redirects to open in the WebView instead of in a browser
        webview.setWebViewClient(new LogWebViewClient());

        webview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The asset is loaded after LogWebViewClient is set, so the client sees that page's start
        // and finish events.
        webview.loadUrl("file:///android_asset/eula.html");
        // Opens the page at 90 percent scale, with built-in zoom gestures enabled but no on-screen
        // zoom buttons.
        webview.setInitialScale(90);
        return webview;
    }

    /**
     * Each of these device getters is wrapped so that listing devices never throws: a
     * SecurityException gives "[restricted]" and any other exception gives "error-" followed by
     * the exception text.
     */
    public final String safeDeviceName(final UsbDevice device) {
        try {
            return device.getDeviceName();
        } catch (final SecurityException e) {
            return "[restricted]";
        } catch (final Exception e) {
            return "error-" + e;
        }
    }

    public final String safeManufacturerName(final UsbDevice device) {
        try {
            return device.getManufacturerName();
        } catch (final SecurityException e) {
            return "[restricted]";
        } catch (final Exception e) {
            return "error-" + e;
        }
    }

    public final String safeProductId(final UsbDevice device) {
        try {
            // Concatenating with an empty string gives decimal text, so product 0x4040 is logged
            // as 16448.
            return "" + device.getProductId();
        } catch (final SecurityException e) {
            return "[restricted]";
        } catch (final Exception e) {
            return "error-" + e;
        }
    }


    public final String safeSerialNumber(final UsbDevice device) {
        // From Android Q on, the serial number is never read and "[unavailable]" is returned.
        // Below Q the same catch rules as the other getters apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                return device.getSerialNumber();
            } catch (final SecurityException e) {
                return "[restricted]";
            } catch (final Exception e) {
                return "error-" + e;
            }
        } else {
            return "[unavailable]";
        }
    }

    public final String safeVendorId(final UsbDevice device) {
        try {
            return "" + device.getVendorId();
        } catch (final SecurityException e) {
            return "[restricted]";
        } catch (final Exception e) {
            return "error-" + e;
        }
    }

    public final boolean hasPermissions(final String[] permissions) {
        // Runtime permissions are checked from API 23 on; below 23 this always returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final String p : permissions) {
                if (checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes one numbered line per attached device between two rule lines, counting from 1 in map
     * order, for example "1) vendorid: 7173 productid: 16448 ...". Each field goes through the
     * wrappers above.
     */
    public void logAttachedDevices() {
        final UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        final HashMap<String, UsbDevice> attachedDevices = manager.getDeviceList();
        final Iterator<UsbDevice> iterator = attachedDevices.values().iterator();
        int count = 0;
        logLine(TAG, "------ Attached Devices --------------------------------");
        while (iterator.hasNext()) {
            final UsbDevice device = iterator.next();
            count++;
            final String deviceVendorId = safeVendorId(device);
            final String deviceProductId = safeProductId(device);
            final String deviceSerialNumber = safeSerialNumber(device);
            final String deviceName = safeDeviceName(device);
            final String manufacturerName = safeManufacturerName(device);
            logLine(TAG,
                    count + ") vendorid: " + deviceVendorId
                            + " productid: " + deviceProductId
                            + " serialnumber: " + deviceSerialNumber
                            + " usbname: " + deviceName
                            + "manufacturername: " + manufacturerName
            );
        }
        logLine(TAG, "--------------------------------------------------------");
    }

    @SuppressLint("InflateParams")
    public final View createDeviceView(final SerialScanner scanner) {
        final View v = getLayoutInflater().inflate(R.layout.device_desc, null);
        deviceNameView = v.findViewById(R.id.name_tv);
        deviceNameView.setText(scanner.getName());
        scanner.setInstructionsView(v.findViewById(R.id.name_instructions));

        if (scanner.getName().contains("GPS")) {
            tipView = v.findViewById(R.id.tip_tv);
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(R.string.continuous_mode2);
        } else if (scanner.getName().contains("Range Finder")) {
            tipView = v.findViewById(R.id.tip_tv);
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(R.string.pc_mode);
        }

        final TextView cableView = v.findViewById(R.id.cable_tv);
        cableView.setText(String.format(Locale.US, getString(R.string.cable_id), scanner.getCableId()));
        return v;
    }

    /**
     * Asks the user which feature the device offers and stores the chosen label under its key.
     * Because no scanner is active for that key, the next poll passes the label to startScanner. A
     * second call returns while a dialog is showing.
     */
    public synchronized void promptDeviceFeature(final String serialNumber, final UsbDevice device) {
        if (promptShowing) {
            return;
        }
        promptShowing = true;
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.feature_identification);
        dialog.setMessage("Set the feature offered by the recently connected device (serial) " + serialNumber + ".");

        // Each label is matched by a case in startScanner. "IGNORE" and any other unmatched label
        // reach its default branch, which starts nothing.
        final String[] items = {
                PLRF,
                MOSKITO,
                TRUPULSE,
                STORMSLX,
                "GENERIC GPS",
                "RSR PUCK",
                "DAGR",
                "RTK",
                "GENERIC GPS (4800)",
                "GENERIC GPS (9600)",
                "GENERIC GPS (19200)",
                "GENERIC GPS (38400)",
                "GENERIC GPS (115200)",
                "ICD153 GPS (4800)",
                "ICD153 GPS (9600)",
                "ICD153 GPS (19200)",
                "ICD153 GPS (38400)",
                "ICD153 GPS (115200)",
                "IGNORE",
        };

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_text_view, items);
        final Spinner spinner = new Spinner(this);
        spinner.setAdapter(adapter);

        dialog.setView(spinner);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                final String value = spinner.getSelectedItem().toString();
                logLine(TAG, "serialNumber: " + serialNumber + " associated with: " + value);
                // The label is stored rather than started here; the poll loop starts it on its
                // next pass, within about 5 seconds.
                prefs.edit().putString(serialNumber, value).apply();
                promptShowing = false;
                // 93678 is the id passed to showNotification at the end of this method, so this
                // clears that ongoing notification.
                cancelNotification(93678);
            }
        });

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Storing null removes the key from SharedPreferences, so the next poll pass finds
                // no value and starts automatic probing again.
                prefs.edit().putString(serialNumber, null).apply();
                promptShowing = false;
                cancelNotification(93678);
            }
        });
        final Dialog promptDialog = dialog.create();
        // The dialog cannot be dismissed outside its buttons, because promptShowing would stay true
        // and block every later prompt.
        promptDialog.setCancelable(false);
        promptDialog.show();
        // Posts an ongoing notification that reopens this activity, so a prompt raised while the
        // app is in the background can still be found.
        showNotification(getString(R.string.new_device), getString(R.string.new_device_desc), R.drawable.launcher, 93678);
    }

    /**
     * Rebuilds linearMain from deviceViews on the UI thread, holding the activity's lock, which
     * the synchronized methods also use. It then broadcasts the active devices as "key|name"
     * strings, such as "1234|GPS", from the calling thread. Any exception in the broadcast part is
     * swallowed.
     */
    public final void refreshDeviceViews() {
        runOnUiThread(new Runnable() {
            public void run() {
                synchronized (SerialManager.this) {
                    mainLayout = findViewById(R.id.linearMain);
                    mainLayout.removeAllViews();
                    for (final String k : deviceViews.keySet()) {
                        final View view = deviceViews.get(k);
                        mainLayout.addView(view);
                    }
                }
            }
        });
        try {
            final List<String> lst = new ArrayList<>();
            for (final String k : activeScanners.keySet()) {
                final SerialScanner scanner = activeScanners.get(k);
                if (scanner != null)
                    lst.add(k + "|" + scanner.getName());
            }
            final String[] arr = lst.toArray(new String[0]);
            final Intent i = new Intent("com.ralvaza.serialmanager.ActiveSerial");
            i.putExtra("active", arr);
            sendBroadcast(i);
        } catch (final Exception e) {
            // ignore
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    public final void requestAppPermissions() {
        // The first three calls each ask the system for every required permission, using request
        // code 315. From the fourth call on, a dialog that cannot be cancelled opens the app's
        // settings page and finishes the activity.
        if (permissionRequests < 3) {
            permissionRequests++;
            requestPermissions(requiredPermissions, 315);
            return;
        }

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.permission_warning);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.permit_manually, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                final Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first denied result triggers another request and stops, so setupUi runs only when no
        // result was denied. For example, three denials in a row lead to the settings dialog on
        // the fourth request.
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Log.e(TAG, "permission denied: " + permissions[i]);
                requestAppPermissions();
                return;
            }
        }
        setupUi();
    }


    /**
     * First step of automatic detection. A device with the ICD153 vendor and product 1104 is
     * stored as IGNORE; every other device starts with the ICD153 detector.
     */
    public void probeDevice(final String serialNumber, final UsbDevice device) {
        final int vendorId = device.getVendorId();
        final int productId = device.getProductId();
        // The ICD153 GPS vendor with product 1104 is marked IGNORE and no detector runs for it.
        if (vendorId == ICD_GPS_VENDOR_ID && productId == 1104) {
            prefs.edit().putString(serialNumber, "IGNORE").apply();
        } else {
            useIcd153Scanner(serialNumber, device);
        }
    }

    /**
     * Stores the stage before attaching, so that when the detector reports failure onDeviceStatus
     * knows to try NMEA next.
     */
    public final void useIcd153Scanner(final String serialNumber, final UsbDevice device) {
        prefs.edit().putString(serialNumber, ICD153_SCANNER).apply();
        final SerialScanner s = new IcdScanner(this, device, serialNumber, this);
        attachScanner(serialNumber, s);
    }

    public final void useLrfScanner(final String serialNumber, final UsbDevice device) {
        // Takes the current scanner out of the map and closes it here, so the attachScanner call
        // below finds nothing left to close.
        final SerialScanner existing = activeScanners.remove(serialNumber);
        if (existing != null) {
            existing.close();
        }
        prefs.edit().putString(serialNumber, LRF_SCANNER).apply();
        final SerialScanner s = new LrfScanner(this, device, serialNumber, this);
        attachScanner(serialNumber, s);
    }

    /**
     * Second detection stage. If it reports failure, onDeviceStatus tries TruPulse and then the
     * LRF scanner.
     */
    public final void useNmeaScanner(final String serialNumber, final UsbDevice device) {
        prefs.edit().putString(serialNumber, NMEA_SCANNER).apply();
        final SerialScanner s = new NmeaScanner(this, device, serialNumber, this);
        attachScanner(serialNumber, s);
    }

    /**
     * Shows the notice WebView in a dialog whose window is sized to fill the screen once the
     * dialog is shown.
     */
    public final void showEula() {
        final AlertDialog.Builder eulaDialog = new AlertDialog.Builder(this);
        final View v = createEulaView();
        eulaDialog.setView(v);
        eulaDialog.setTitle("Notice").setView(v);
        eulaDialog.setPositiveButton("OK", null);
        final Dialog dialog = eulaDialog.create();
        dialog.show();
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * About dialog with the distribution text. Its positive button opens the notice dialog and
     * then dismisses itself, and it cannot be dismissed by tapping outside.
     */
    public final void showAbout() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("About").setMessage(R.string.distribution)
                .setCancelable(false)
                .setPositiveButton("Show EULA",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                showEula();
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton("Dismiss", null);
        dialog.show();
    }

    /**
     * Collects every active scanner that implements ResettableGps into a fresh list. The reset
     * button only dismisses the dialog and leaves the list as it is; the cancel button empties it
     * first, so the dismiss listener skips the reset. With no GPS found, a plain OK dialog is
     * returned and the list stays empty.
     */
    public final AlertDialog createResetGpsDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        resetGpsList = new ArrayList<>();
        if (!activeScanners.entrySet().isEmpty()) {
            for (final Map.Entry<String, SerialScanner> entry : activeScanners.entrySet()) {
                if (entry.getValue() instanceof ResettableGps) {
                    resetGpsList.add((ResettableGps) entry.getValue());
                }
            }
        }
        if (!resetGpsList.isEmpty()) {
            dialog.setTitle("Reset GPS?")
                    .setMessage(R.string.reset_gps_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton("RESET GPS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setNegativeButton("CANCEL",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    resetGpsList = new ArrayList<>();
                                    dialog.dismiss();
                                }
                            }
                    );
        } else {
            dialog.setTitle("No GPS detected")
                    .setMessage(R.string.reset_gps_no_gps_dialog_message)
                    .setPositiveButton("OK",
                            null
                    );
        }
        return dialog.create();
    }

    /**
     * Maps a label to a new scanner and attaches it. If the scanner now under this key is an
     * LrfScanner, its port, mode and payload go to the PLRF, MOSKITO and STORMSLX scanners so that
     * they reuse it. An unmatched label returns before attachScanner is called.
     */
    public final synchronized void startScanner(final String serialNumber, final String value, final UsbDevice device) {
        // grab any existing LRF device information.
        final UsbSerialPort port;
        final String mode;
        final byte[] payload;
        final SerialScanner exists = activeScanners.get(serialNumber);
        if (exists instanceof LrfScanner) {
            final LrfScanner lrf = (LrfScanner) exists;
            mode = lrf.getMode();
            port = lrf.getPort();
            payload = lrf.getPayload();
        } else {
            port = null;
            mode = null;
            payload = null;
        }

        final SerialScanner s;
        switch (value) {
            case PLRF:
                s = new PlrfScanner(this, device, serialNumber, port, mode);
                break;
            case MOSKITO:
                s = new MoskitoScanner(this, device, serialNumber, port, mode);
                break;
            case STORMSLX:
                s = new StormslxScanner(this, device, serialNumber, "stormslx",
                        "ICD-153 Laser Range Finder", port, payload);
                break;
            case TRUPULSE:
                s = new TrupulseScanner(this, device, serialNumber);
                break;
            case "GENERIC GPS (4800)":
                s = new GenericGpsScanner(this, device, serialNumber, 4800,
                        "Generic GPS Device(4800)", this);
                break;
            // "GENERIC GPS", "RSR PUCK", "RTK" and "DAGR" each create a 4800 baud
            // GenericGpsScanner and differ only in the display name.
            case "GENERIC GPS":
                s = new GenericGpsScanner(this, device, serialNumber, 4800,
                        "Generic GPS Device", this);
                break;
            case "GENERIC GPS (9600)":
                s = new GenericGpsScanner(this, device, serialNumber, 9600,
                        "Generic GPS Device (9600)", this);
                break;
            case "GENERIC GPS (19200)":
                s = new GenericGpsScanner(this, device, serialNumber,
                        19200,
                        "Generic GPS Device (19200)", this);
                break;
            case "GENERIC GPS (38400)":
                s = new GenericGpsScanner(this, device, serialNumber,
                        38400,
                        "Generic GPS Device (38400)", this);
                break;
            case "GENERIC GPS (115200)":
                s = new GenericGpsScanner(this, device, serialNumber,
                        115200,
                        "Generic GPS Device (115200)", this);
                break;
            case "RSR PUCK":
                s = new GenericGpsScanner(this, device, serialNumber,
                        4800, "RSR Puck", this);
                break;
            // The ICD153 labels carry their baud rate in the text; each one creates an
            // Icd153GpsScanner at that rate.
            case "ICD153 GPS (4800)":
                s = new Icd153GpsScanner(this, device, serialNumber, 4800,
                        this);
                break;
            case "ICD153 GPS (9600)":
                s = new Icd153GpsScanner(this, device, serialNumber, 9600,
                        this);
                break;
            case "ICD153 GPS (19200)":
                s = new Icd153GpsScanner(this, device, serialNumber, 19200,
                        this);
                break;
            case "ICD153 GPS (38400)":
                s = new Icd153GpsScanner(this, device, serialNumber, 38400,
                        this);
                break;
            case "ICD153 GPS (115200)":
                s = new Icd153GpsScanner(this, device, serialNumber, 115200,
                        this);
                break;
            case "RTK":
                s = new GenericGpsScanner(this, device, serialNumber, 4800,
                        "RTK", this);
                break;
            case "DAGR":
                s = new GenericGpsScanner(this, device, serialNumber, 4800,
                        "DAGR", this);
                break;
            default:
                return;
        }
        attachScanner(serialNumber, s);
    }


    /**
     * Background polling loop, started once in setupUi and stopped through stop() in onDestroy.
     * Only devices whose vendor id appears in the list are looked at. Each inactive match is
     * handed to the UI thread, which chooses between probing, prompting and starting a scanner.
     */
    public class DeviceScanner implements Runnable {
        public boolean stopRequested = false;

        public void stop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            final UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            while (!stopRequested) {
                final HashMap<String, UsbDevice> attachedDevices = manager.getDeviceList();
                for (final UsbDevice device : attachedDevices.values()) {
                    if (device.getVendorId() == 0x0403
                            || device.getVendorId() == 0x0C52
                            || device.getVendorId() == 0x0525
                            || device.getVendorId() == ICD_GPS_VENDOR_ID
                            || device.getVendorId() == LRF_VENDOR_ID
                            || device.getVendorId() == 0x067B
                            || device.getVendorId() == 0x20F0
                            || device.getVendorId() == 0x2017
                            || device.getVendorId() == 0x1F00
                            || device.getVendorId() == 0x10C4
                            || device.getVendorId() == 0x1546
                            || device.getVendorId() == 0x0483
                            || device.getVendorId() == 0x099E
                    ) {
                        // openDevice returns null for a device the app has no permission for. Such
                        // a device is skipped on this pass and tried again on later passes.
                        final UsbDeviceConnection connection = manager.openDevice(device);
                        if (connection != null) {
                            String serialNumber = connection.getSerial();
                            // The connection is opened only to read the serial number and is
                            // closed at once, so that the scanner can later open the device
                            // itself.
                            connection.close();
                            if (serialNumber == null) {
                                // The fallback key is built from decimal ids, for example vendor
                                // 7173 and product 16448 give "7173:16448". The note is logged
                                // only while no scanner is active under that key, which avoids
                                // repeating it every pass.
                                serialNumber = device.getVendorId() + ":" + device.getProductId();
                                if (activeScanners.get(serialNumber) == null) {
                                    logLine(TAG, "device has no serial number, log the device and vendor id[" + serialNumber + "]");
                                }
                            }
                            if (activeScanners.get(serialNumber) == null) {
                                Log.d(TAG, "actively scanning found device");
                                final String deviceSerial = serialNumber;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A missing value starts probing, the PROMPT marker opens
                                        // the dialog, and any other value is treated as a label
                                        // for startScanner.
                                        final String value = prefs.getString(deviceSerial, null);
                                        if (value == null) {
                                            Log.d(TAG, "scan for gps");
                                            probeDevice(deviceSerial, device);
                                        } else if (value.equals(PROMPT)) {
                                            Log.d(TAG, PROMPT);
                                            promptDeviceFeature(deviceSerial, device);
                                        } else {
                                            Log.d(TAG, "start listening: " + value);
                                            startScanner(deviceSerial, value, device);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                try {
                    // Waits 5 seconds between passes. An interrupt is logged and the loop carries
                    // on until stopRequested is set.
                    Thread.sleep(5000);
                } catch (final Exception e) {
                    Log.e(TAG, "error occurred", e);
                }
            }
        }
    }


    /**
     * Replaces whatever scanner is under the key, closing the old one and logging any failure. A
     * null scanner only removes the view. Otherwise the listener is set, the scanner is put in the
     * map and gets a view before its thread starts, so nothing it reports is missed.
     */
    public final void attachScanner(final String serialNumber, final SerialScanner scanner) {
        final SerialScanner old = activeScanners.remove(serialNumber);
        if (old != null) {
            try {
                old.close();
            } catch (final Exception e) {
                Log.e(TAG, "error", e);
            }
        }

        // When override files exist and a GenericGpsScanner is attached to an LRF vendor and
        // product device, or to any ICD153 vendor device, it is never registered. Instead it
        // auto-configures on a background thread.
        if (scanner != null && Icd153Formatter.hasOverrideFiles(getApplicationContext()) &&
                ((scanner.getDevice().getVendorId() == LRF_VENDOR_ID &&
                        scanner.getDevice().getProductId() == LRF_PRODUCT_ID) ||
                (scanner.getDevice().getVendorId() == ICD_GPS_VENDOR_ID)) &&
                scanner instanceof GenericGpsScanner) {
            // While this flag is set, a repeat attach for a matching device neither shows the
            // progress text nor starts a second thread; it only refreshes the views.
            if (!autoConfiguring) {
                autoConfiguring = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceNameView != null) {
                            deviceNameView.setText(R.string.auto_configuring_gps);
                        }
                        if (tipView != null) {
                            tipView.setText(R.string.auto_configuring_in_progress);
                        }
                    }
                });
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        scanner.setListener(logListener);
                        ((GenericGpsScanner) scanner).autoConfigure();
                        // Once autoConfigure returns, the stored value and the view for this key
                        // are removed, so the next poll pass treats the device as new and probes
                        // it again.
                        prefs.edit().remove(serialNumber).apply();
                        deviceViews.remove(serialNumber);
                        autoConfiguring = false;
                    }
                })).start();
            }
            refreshDeviceViews();
            return;
        }

        if (scanner != null) {
            scanner.setListener(logListener);
            logLine(TAG, "inserted: " + scanner);
            activeScanners.put(serialNumber, scanner);
            deviceViews.put(serialNumber, createDeviceView(scanner));
            refreshDeviceViews();
            (new Thread(scanner)).start();
        } else {
            deviceViews.remove(serialNumber);
            refreshDeviceViews();
        }
    }

    /**
     * Every line goes to logcat at verbose level. When the on-screen log holds more than 3000
     * lines, the text before the 1001st newline is cut off, which drops roughly the oldest 1000
     * lines before the new line is appended.
     */
    public final void appendLog(final String tag, final String line) {
        Log.v(tag, line);
        if (this.logView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (logView.getLineCount() > 3000) {
                        final String text = logView.getText().toString();
                        // With nth set to 1000, indexOfNth returns the index of the 1001st
                        // newline, and substring keeps that newline as the first character.
                        final int lineEnd = indexOfNth(text, '\n', 1000);
                        if (lineEnd > 0) {
                            logView.setText(text.substring(lineEnd));
                            Log.d(tag, "cycling the log, reached 3000 lines, deleting line " + lineEnd);
                        }
                    }
                    logView.append(line);
                }
            });
            // The scroll is posted to logScroll's queue so that it runs after the append.
            // logScroll is set in setupUi together with logView, so it is not null here.
            logScroll.post(new Runnable() {
                @Override
                public void run() {
                    logScroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Adds the newline that appendLog expects, so that each call produces one line in the view.
     */
    public final void logLine(final String tag, final String line) {
        appendLog(tag, line + "\n");
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Passes null rather than the saved state to the superclass. The UI is built only once
        // permissions are held, or at once below Android M, which has no runtime permissions.
        super.onCreate(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermissions(requiredPermissions)) {
                setupUi();
            } else {
                requestAppPermissions();
            }
        } else {
            setupUi();
        }
    }


    /**
     * Builds the whole activity and may run only once, from onCreate or after permissions are
     * granted. It sets up the crash log folder, layout, notification channel, receivers and
     * buttons, then starts the poll thread. It ends by setting initialized, which the lifecycle
     * methods check.
     */
    public void setupUi() {
        // Crash logs are written under "acra/logs" on external storage. Failures are only logged
        // and do not stop the rest of the setup.
        final File logBase = new File(Environment.getExternalStorageDirectory() + "/acra/");
        try {
            if (!logBase.exists()) {
                if (!logBase.mkdirs()) {
                    Log.e(TAG, "could not make the base directory: " + logBase);
                }
            }
            final File logs = new File(logBase, "logs");
            if (!logs.mkdir()) {
                Log.e(TAG, "could not make the directory" + logs);
            }
            CrashReporter.getInstance().setLogPrefix(logs + "/serial_crash_");
            Log.d(TAG, "initialized logging directory: " + logs);
        } catch (final Exception e) {
            Log.d(TAG, "could not create: " + logBase);
        }

        // The layout has to be set before the findViewById calls below, because those calls read
        // views from it.
        setContentView(R.layout.main);
        this.logView = findViewById(R.id.log_txt);
        this.logScroll = findViewById(R.id.logScroll);


        this.logView.setTextSize(10);
        this.logView.setTextColor(Color.GRAY);


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id must match the one showNotification sets, or notifications would have no
        // channel on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = NotificationChannelHelper.createChannel(
                    "serialmonitor.def",
                    "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        try {
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            logLine(TAG, "Serial Monitor Version: " + info.versionName);
        } catch (final Exception e) {
            logLine(TAG, "error retrieving version code");
        }


        logLine(TAG, "Device Model: " + Build.BRAND + " " + Build.MODEL);
        logLine(TAG, "Device Version: " + Build.DISPLAY);

        this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        this.usbReceiver = new UsbDetachReceiver();

        final IntentFilter detachFilter = new IntentFilter();
        detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The same receiver object is registered for detach events and, just below, for the
        // permission action. A single unregister in onDestroy removes both registrations.
        registerReceiver(this.usbReceiver, detachFilter);

        IntentFilter intentFilter;

        intentFilter = new IntentFilter(USB_PERMISSION_ACTION);
        registerReceiver(usbReceiver, intentFilter);

        this.activeSerialReceiver = new ActiveSerialReceiver();

        intentFilter = new IntentFilter();
        // Other components can send this action to receive the current list of active devices,
        // which is broadcast back as "ActiveSerial".
        intentFilter.addAction("com.ralvaza.serialmanager.RequestActiveSerial");
        registerReceiver(this.activeSerialReceiver, intentFilter);

        final Button clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clearDevices();
            }
        });

        final Button quitButton = findViewById(R.id.quit);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        final Button showButton = findViewById(R.id.show);
        showButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (showDetails) {
                    showButton.setText("Show\nDetails");
                    showDetails = false;
                } else {
                    showButton.setText("Hide\nDetails");
                    showDetails = true;
                }
            }
        });
        final Button recordButton = findViewById(R.id.record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Toggles recording on each scanner separately. When the scanners are in mixed
                // states, the button text ends up matching the last scanner visited.
                if (activeScanners.isEmpty()) {
                    Toast.makeText(SerialManager.this, "No Devices Attached", Toast.LENGTH_SHORT).show();
                }
                for (final SerialScanner scanner : activeScanners.values()) {
                    if (scanner.isRecording()) {
                        scanner.setRecording(false);
                        recordButton.setText(R.string.record);
                    } else {
                        scanner.setRecording(true);
                        recordButton.setText(R.string.stop);
                    }
                }
            }
        });

        // prefs is assigned before the poll thread starts, because the UI callbacks of that thread
        // read it.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.scanThread = new DeviceScanner();
        (new Thread(this.scanThread)).start();
        initialized = true;
    }

    /**
     * Returns the index of occurrence number nth+1, counting from zero, or -1 when there are
     * fewer. For example, with "a\nb\nc\n" and nth 1 it returns 3, and with nth 0 it returns the
     * first index, 1.
     */
    public static int indexOfNth(final String str, final char value, int nth) {
        int offset = str.indexOf(value);
        for (int i = 0; i < nth; i++) {
            if (offset == -1) {
                return -1;
            }
            offset = str.indexOf(value, offset + 1);
        }
        return offset;
    }


    /**
     * Counts system permission requests. requestAppPermissions switches to the settings dialog
     * once this reaches 3.
     */
    public int permissionRequests = 0;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.serial_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The reset item first shows the confirmation dialog. On dismissal, if GPS units remain in
        // the list, a wait dialog appears and each unit resets on its own thread. Another thread
        // joins them all, waits 30 seconds, closes the wait dialog and calls clearDevices.
        if (item.getItemId() == R.id.about) {
            showAbout();
            return true;
        } else if (item.getItemId() == R.id.resetGps) {
            final Dialog resetGPSDialog = createResetGpsDialog();
            if (resetGPSDialog != null) {
                resetGPSDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        if (!resetGpsList.isEmpty()) {
                            final AlertDialog resettingDialog = createResettingDialog(SerialManager.this);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resettingDialog.show();
                                }
                            });

                            final List<Thread> threads = new ArrayList<>();
                            for (final ResettableGps gps : resetGpsList) {
                                final Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each unit resets on its own thread, so a slow unit does
                                        // not hold up the others; the ender thread waits for all
                                        // of them.
                                        gps.reset();
                                    }
                                };

                                final Thread t = new Thread(r);
                                threads.add(t);
                                t.start();
                            }
                            final Runnable ender = new Runnable() {
                                @Override
                                public void run() {
                                    for (final Thread t : threads) {
                                        try {
                                            t.join();
                                        } catch (final InterruptedException e) {
                                            Log.e(TAG, "failed to wait or delay.", e);
                                        }
                                    }
                                    try {
                                        // The extra 30 seconds after every reset has returned come
                                        // before clearDevices clears all stored values and closes
                                        // the activity.
                                        Thread.sleep(30000);
                                    } catch (final InterruptedException e) {
                                        Log.e(TAG, "failed to delay.", e);
                                    }
                                    resettingDialog.dismiss();
                                    clearDevices();
                                }
                            };
                            (new Thread(ender)).start();
                        }

                        dialog.dismiss();
                    }
                });
                resetGPSDialog.show();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cannot be cancelled, so it stays on screen until the ender thread dismisses it after the
     * resets and the 30 second wait.
     */
    public final AlertDialog createResettingDialog(final Context context) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Resetting GPS")
                .setView(R.layout.wait)
                .setCancelable(false);
        return dialog.create();
    }

    public boolean initialized = false;

    /**
     * Does nothing before setupUi. On every start it asks for the battery exemption. A launch
     * carrying a "device" extra requests USB permission through a broadcast; the extra is then
     * removed, so a later start with the same intent does not ask again. A launch without one
     * marks the activity idle.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!initialized) {
            return;
        }
        final Intent i = getIntent();
        requestBatteryExemption();
        final UsbDevice device = i.getParcelableExtra("device");
        if (device != null) {
            logLine(TAG, "detected plug event for vendor: "
                    + device.getVendorId() + " product: " + device.getProductId()
            );
            // The system fires USB_PERMISSION_ACTION when the user answers. The poll loop then
            // finds that openDevice succeeds on one of its later passes.
            final PendingIntent permissionIntent = PendingIntent
                    .getBroadcast(this, 0, new Intent(USB_PERMISSION_ACTION),
                            PendingIntent.FLAG_IMMUTABLE);

            try {
                usbManager.requestPermission(device, permissionIntent);
            } catch (final SecurityException e) {
                logLine(TAG, "\n\n\n***NOTE***:   If you are seeing this message and unable to get the serial monitor to work, you may need to enable Device Administrator for Serial Monitor under Settings->General->Security\n\n\n");
            }
            // On a first plug-event launch, or after any pause, idle is false, so the task goes to
            // the back and scanning continues behind other apps.
            if (!idle) {
                onBackPressed();
            }
            i.removeExtra("device");
        } else {
            idle = true;
        }
        logAttachedDevices();
        logLine(TAG, "If the device is a GPS device and is unable to be configured and currently in LRF scanning mode, unplug and plug the device back in for proper detection");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!initialized) {
            return;
        }
        // Clearing idle here means the next plug-event launch sends the task to the back instead
        // of keeping it in front.
        idle = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (initialized) {
            if (this.scanThread != null) {
                this.scanThread.stop();
            }
            unregisterReceiver(this.usbReceiver);
            unregisterReceiver(this.activeSerialReceiver);

            for (final SerialScanner scanner : activeScanners.values()) {
                scanner.close();
            }
        }
    }

    /**
     * Handles detach broadcasts under the activity's lock. It finds the key whose scanner's device
     * id matches the detached device, removes its scanner and view, closes the scanner and
     * refreshes the layout. Broadcasts without a device, with a null action or with the permission
     * action are ignored.
     */
    public class UsbDetachReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();


            final UsbDevice device = intent.getParcelableExtra("device");
            if (device != null) {
                if ((action == null) || USB_PERMISSION_ACTION.equals(action)) {
                    return;
                } else if (action.equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    synchronized (SerialManager.this) {
                        String serialNumber = null;

                        for (final String k : activeScanners.keySet()) {
                            final SerialScanner scanner = activeScanners.get(k);
                            // The device id is compared rather than the key, because the detach
                            // intent's device carries no key. If more than one entry matches, the
                            // last key seen is used.
                            if (scanner != null && scanner.getDevice().getDeviceId() == device.getDeviceId()) {
                                serialNumber = k;
                            }
                        }

                        if (serialNumber != null) {
                            final SerialScanner scanner = activeScanners.remove(serialNumber);
                            deviceViews.remove(serialNumber);
                            if (scanner != null) {
                                logLine(TAG, "cable disconnected: " + scanner
                                        + " session: " + device.getDeviceId());
                                scanner.close();
                            }
                            refreshDeviceViews();
                        }
                    }
                } else {
                    logLine(TAG, "unknown event: " + intent.getAction());
                }
            }
        }
    }

    /**
     * Answers any broadcast that has an action with the same "key|name" list that
     * refreshDeviceViews sends, using the receiver's context to send it.
     */
    public class ActiveSerialReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            logLine(TAG, "external request for active serial devices");
            try {
                final List<String> lst = new ArrayList<>();
                for (final String k : activeScanners.keySet()) {
                    final SerialScanner scanner = activeScanners.get(k);
                    if (scanner != null)
                        lst.add(k + "|" + scanner.getName());
                }
                final String[] arr = lst.toArray(new String[0]);
                final Intent i = new Intent("com.ralvaza.serialmanager.ActiveSerial");
                i.putExtra("active", arr);
                context.sendBroadcast(i);
            } catch (final Exception e) {
                Log.d(TAG, "error occured making external request", e);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the back instead of finishing it, so the poll loop and scanners keep
        // running. The quit button and plug-event launches both use this.
        moveTaskToBack(true);
    }

    @Override
    public synchronized void onDeviceStatus(final String serialNumber, final UsbDevice device, final String status) {
        if (status == null) {
            // With no stored stage, a null status has nothing to advance and is ignored.
            final String storedValue = prefs.getString(serialNumber, null);
            if (storedValue != null) {
                switch (storedValue) {
                    case ICD153_SCANNER:
                        Log.d(TAG, "could not find icd 153 gps, starting nmea scanner");
                        useNmeaScanner(serialNumber, device);
                        break;
                    case NMEA_SCANNER:
                        Log.d(TAG, "could not find nmea gps, starting lrf scanner");
                        // This scanner is built only to call isDetected. On success the TRUPULSE
                        // label is stored and startScanner attaches a new TrupulseScanner for the
                        // device.
                        final TrupulseScanner trupulseScanner =
                                new TrupulseScanner(getApplicationContext(), device, serialNumber);
                        trupulseScanner.setListener(logListener);
                        if (trupulseScanner.isDetected()) {
                            prefs.edit().putString(serialNumber, TRUPULSE).apply();
                            startScanner(serialNumber, TRUPULSE, device);
                            return;
                        }

                        // assume Trupulse is a dead link at this point.
                        prefs.edit().remove(serialNumber).apply();

                        useLrfScanner(serialNumber, device);
                        break;
                    case LRF_SCANNER:
                    // A failed LRF stage or an unknown stored value both end in asking the user,
                    // on the UI thread.
                    default:
                        logLine(TAG, "prompting for a human supplied value");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Detaching first removes the device's view and scanner, so the
                                // key is free for the scanner the user's answer will start.
                                attachScanner(serialNumber, null);
                                promptDeviceFeature(serialNumber, device);
                            }
                        });
                        break;
                }
            }
        } else {
            logLine(TAG, "device: " + serialNumber + " status: " + status);
            if (status.equals("DISCONNECTED")) {
                prefs.edit().remove(serialNumber).apply();
                attachScanner(serialNumber, null);
            } else if (status.equals(DATA_MISMATCH_STATUS)) {
                logLine(TAG, "device: " + serialNumber + " restarting scan");
                prefs.edit().remove(serialNumber).apply();
                attachScanner(serialNumber, null);
            } else {
                prefs.edit().putString(serialNumber, status).apply();
                startScanner(serialNumber, status, device);
            }
        }
    }

    /**
     * Used with id 93678 to take down the new-device notification once the prompt is answered.
     */
    public void cancelNotification(final int notificationId) {
        notificationManager.cancel(notificationId);
    }

    /**
     * Posts an ongoing notification whose tap reopens this activity with CLEAR_TOP and SINGLE_TOP,
     * so a running instance receives onNewIntent instead of a new copy being started. On Android O
     * and later it uses the channel created in setupUi.
     */
    public void showNotification(final String title,
                                 final String message,
                                 final int smallIconResourceId,
                                 final int notificationId) {
        final Intent intent = new Intent(this, SerialManager.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        final Notification.Builder builder = (new Notification.Builder(this))
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIconResourceId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("serialmonitor.def");
        }

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Opens the system request to ignore battery optimizations unless the app is already exempt.
     * If that activity cannot be started, only a warning is logged.
     */
    public void requestBatteryExemption() {
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        final String packageName = getPackageName();
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Log.v(TAG, "Battery optimizations already allowed to be ignored.");
            return;
        }
        try {
            final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "Failed to disable battery optimizations.");
        }
    }

    /**
     * Empties the on-screen log on the UI thread. Before setupUi there is no view, so it does
     * nothing.
     */
    public final void clearLog() {
        if (this.logView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logView.setText("");
                }
            });
        }
    }

    /**
     * Clears the stored value of every device, not only the active ones, then finishes the
     * activity. onDestroy then closes all scanners and stops the poll loop.
     */
    public final void clearDevices() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SerialManager.this, "Removed all Registered Devices", Toast.LENGTH_SHORT).show();
                prefs.edit().clear().apply();
                finish();
            }
        });
    }

}
