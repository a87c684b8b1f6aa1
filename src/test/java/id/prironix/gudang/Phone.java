/*
 * Stands between a test and the app. start prepares the Robolectric application and Bluetooth
 * adapter, then launches MainActivity and takes the WebView's androidBridge handler. call posts
 * one message per page call, then turns the main looper until the WebView evaluates a script
 * carrying that call's callback id, answering any permission sheet raised along the way. The
 * userGrants, sheets and lastSheet fields are shared between call and answerSheet. start must run
 * before any other method, since the rest reads the activity and adapter it set up.
 */
package id.prironix.gudang;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The host's part in a run or a test, with Robolectric as the phone: starts {@link MainActivity} as a
 * debug build, plays the phone's Bluetooth and the user's answer on the permission sheet, and plays
 * the web page, posting each call to the bridge's "androidBridge" interface as Capacitor's
 * native-bridge.js does and reading the answer that the bridge sends to the page.
 */
public final class Phone {

    /** Robolectric has no service-worker controller; the bridge only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Replaces the static lookup with a controller that has no settings and ignores the
            // client it is handed.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /**
     * Kept for destroy, which walks the activity through pause, stop and destroy.
     */
    private final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WebView webView;
    /**
     * The handler that the page's postMessage calls reach; call hands it JSON in the same form the
     * page would.
     */
    private final MessageHandler bridge;
    /** How the user answers the permission sheet. */
    public boolean userGrants = true;
    /** How many times the system showed the permission sheet. */
    public int sheets;
    /** What reaches the Bluetooth printer through the RFCOMM socket that Robolectric hands every device. */
    public final PrinterInput bluetoothPrinter =
        new PrinterInput("bluetooth-printer", () -> shadowOf(printerSocket()).getOutputStreamSink());
    /**
     * The last permission request already answered, kept so the same request is never counted or
     * answered twice.
     */
    private ShadowActivity.PermissionsRequest lastSheet;
    /**
     * Counts calls so that each gets its own callback id, starting at 1.
     */
    private int callbacks;

    private Phone(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Found by its interface name on the WebView once setup has run; if it were missing, every
        // call would fail.
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Starts the app with Bluetooth on or off and the given devices (address → name, "" for none) paired. */
    public static Phone start(boolean bluetoothOn, Map<String, String> paired) {
        Application app = RuntimeEnvironment.getApplication();
        // A debug build, in which the plugin accepts a LAN printer on loopback.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter's enabled state decides whether the Bluetooth jobs run or reject with
        // BLUETOOTH_OFF.
        shadowOf(adapter).setEnabled(bluetoothOn);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (Map.Entry<String, String> device : paired.entrySet()) {
            BluetoothDevice bonding = ShadowBluetoothDevice.newInstance(device.getKey());
            // An empty name in the map stands for a device with no name, so the shadow gets null
            // rather than an empty string.
            shadowOf(bonding).setName(device.getValue().isEmpty() ? null : device.getValue());
            bonded.add(bonding);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        // setup runs the activity through create, start and resume, so the bridge and plugin exist
        // before the constructor reads them.
        return new Phone(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The user grants the Bluetooth permission in the system settings. */
    public void grantBluetooth() {
        // The grant is made at the application level, so later permission checks in the app see it
        // without any sheet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Posts ThermalPrinter.method(options) as the web page does and returns the bridge's answer. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        // Pre-increment makes the first id 1 and every later id different, and the answer is
        // matched on that id.
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "ThermalPrinter")
            .put("methodName", method)
            .put("options", options);
        bridge.postMessage(message.toString());
        // The bridge's answer script contains the call's JSON with this exact field, for example
        // "callbackId":"3" for the third call.
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        // 70 seconds outlasts the longest printer timeout, which PrinterLinksTest shows clamped at
        // 60000 ms, so even a slow job answers before this gives up.
        long end = System.currentTimeMillis() + 70000;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-thread work, including the bridge's evaluation of its answer
            // script.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(marker)) {
                // The answer JSON is the argument of the evaluated call: everything between the
                // script's first opening parenthesis and its last closing one.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            // A call that needs the permission raises a sheet and waits, so the sheet is answered
            // here before the next poll.
            answerSheet();
            Thread.sleep(2);
        }
        throw new AssertionError("the bridge never answered " + message);
    }

    /** The options object the page passes: name, value, name, value, … */
    public static JSONObject options(String... pairs) throws Exception {
        JSONObject options = new JSONObject();
        // Pairs are read two at a time; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) options.put(pairs[i], pairs[i + 1]);
        return options;
    }

    /** The answer's error code, or "resolved". */
    public static String outcome(JSONObject answer) throws Exception {
        // A rejected answer carries error.code, for example PERMISSION_DENIED or TIMEOUT.
        return answer.getBoolean("success") ? "resolved" : answer.getJSONObject("error").getString("code");
    }

    private void answerSheet() {
        ShadowActivity.PermissionsRequest sheet = shadowOf(activity).getLastRequestedPermission();
        // Nothing new was asked for, or this request was already answered.
        if (sheet == null || sheet == lastSheet) return;
        lastSheet = sheet;
        sheets++;
        // The grant is also made at the application level, so later checks agree with the result
        // delivered below.
        if (userGrants) grantBluetooth();
        // Every permission in the request gets the same answer.
        int[] results = new int[sheet.requestedPermissions.length];
        Arrays.fill(results, userGrants ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The system hands the answer back as it does on a phone, which also ends the activity's request.
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", sheet.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", sheet.requestCode, Activity.RESULT_OK, answer);
    }

    /** The RFCOMM socket that Robolectric hands every Bluetooth device: the printer's end. */
    public static BluetoothSocket printerSocket() throws IOException {
        // Any address and UUID serve here, since Robolectric returns the same socket for every
        // device.
        return ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** The activity goes away, as when the user closes the app. */
    public void destroy() {
        // Pause and stop come first, as when an app closes. Idling afterwards runs the queued
        // teardown so links are closed before the caller checks them.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
