/*
 * Exposes Bluetooth and LAN thermal printers to the web layer: each plugin method validates its
 * arguments, checks Bluetooth permission and the adapter only where a Bluetooth printer is
 * involved, and then hands the work to the shared PrinterLinks registry. Connect and write are
 * queued on the executor returned for the printer's key, and every branch ends by resolving or
 * rejecting the PluginCall. Permission requests re-enter through the named PermissionCallback
 * methods, which re-read the call's arguments before continuing. All connections live in the
 * single links field, which is shut down when the plugin is destroyed.
 */
package id.prironix.gudang;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import id.prironix.gudang.printer.BluetoothPrinterLink;
import id.prironix.gudang.printer.PrinterAddress;
import id.prironix.gudang.printer.PrinterLink;
import id.prironix.gudang.printer.PrinterLinks;
import id.prironix.gudang.printer.TcpPrinterLink;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * Native thermal printer bridge over Bluetooth and raw TCP (LAN).
 *
 * <p>All printer I/O runs on a per-printer executor, never the UI thread.
 * Connections are held per printer key.
 *
 * <p>Bridge contract:
 * <pre>
 * bluetoothPermission      → { state }
 * requestBluetoothPermission → { state }            // triggers the system sheet
 * listPairedDevices        → { devices: [{name, address}] }   // needs permission
 * connect   { connection?, address, timeoutMs }     → { connected, key }
 * disconnect { connection?, address? }   // null closes ALL links → resolves
 * isConnected { connection?, address? } → { connected, connections: [key,…] }
 * write { connection?, address?, data(base64), timeoutMs }   → resolves
 * </pre>
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
    }
)
public class ThermalPrinterPlugin extends Plugin {

    // The registry receives this::open as its opener, so the actual socket setup for LAN or
    // Bluetooth lives in the open method below while PrinterLinks decides when to call it.
    private final PrinterLinks links = new PrinterLinks(this::open);

    /** Opens a link to the given printer; invoked by {@link PrinterLinks}. */
    private PrinterLink open(PrinterAddress address, PrinterLinks.Abort abort) throws IOException {
        // LAN links get PrinterLinks.MAX_TIMEOUT_MS for opening, not the per-call timeout, and
        // never touch the Bluetooth adapter.
        if (address.kind == PrinterAddress.Kind.LAN) {
            return TcpPrinterLink.open(address, PrinterLinks.MAX_TIMEOUT_MS, abort);
        }
        BluetoothAdapter adapter = adapter();
        // This method has no PluginCall to reject, so a missing or disabled adapter becomes an
        // IOException for the caller to handle.
        if (adapter == null || !adapter.isEnabled()) throw new IOException("bluetooth off");
        return BluetoothPrinterLink.open(adapter, address, abort);
    }

    private boolean hasPermission() {
        // Below Android 12 no runtime permission exists for Bluetooth connect, so access is
        // treated as granted.
        return !needsRuntimePermission() || getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    private BluetoothAdapter adapter() {
        // A null manager and a null adapter both mean the device has no usable Bluetooth, and both
        // are reported as null.
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Returns the adapter if present and enabled; otherwise rejects the call and returns null. */
    private BluetoothAdapter usableAdapter(PluginCall call) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            // Callers must stop when this returns null, because the call has already been answered
            // here.
            call.reject("Perangkat ini tidak mendukung Bluetooth", "NO_BLUETOOTH");
            return null;
        }
        if (!adapter.isEnabled()) {
            call.reject("Bluetooth mati. Nyalakan Bluetooth lalu coba lagi", "BLUETOOTH_OFF");
            return null;
        }
        return adapter;
    }

    /** Loopback printer addresses are accepted only in debuggable builds. */
    private boolean allowLoopback() {
        // Bit test on the application flags: any debuggable build sets FLAG_DEBUGGABLE.
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Parses the call's connection/address arguments. Returns null when no address
     * is given; on an invalid address rejects the call, sets failed[0] and returns null. */
    private PrinterAddress named(PluginCall call, boolean[] failed) {
        String address = call.getString("address");
        // A missing address is not an error here; each caller decides: connect rejects it,
        // disconnect closes every link, and isConnected and write pass null on to links.resolve.
        if (address == null) return null;
        try {
            return PrinterAddress.parse(
                call.getString("connection"), address, allowLoopback());
        } catch (IllegalArgumentException e) {
            // Both a missing address and an invalid one return null, so the failed flag is the
            // only way callers can tell that the call was already rejected and must not be
            // answered again.
            failed[0] = true;
            call.reject(e.getMessage(), "INVALID_ADDRESS");
            return null;
        }
    }

    /** Runs the task on the printer's own executor; rejects the call if none is available. */
    private void onPrinterThread(PluginCall call, String key, Runnable task) {
        try {
            // Either a failed executor lookup or a refused task means the task never runs, so the
            // call is rejected here to keep it from hanging.
            links.executor(key).execute(task);
        } catch (IOException | RejectedExecutionException e) {
            call.reject("Terlalu banyak printer tersambung", "TOO_MANY_PRINTERS");
        }
    }

    /** Per-call timeout, clamped by {@link PrinterLinks#clampTimeout}. */
    private int timeout(PluginCall call) {
        // getInt yields null when timeoutMs is absent, and that null is passed straight to
        // clampTimeout.
        return PrinterLinks.clampTimeout(call.getInt("timeoutMs"));
    }

    /** Backwards-compat: pre-permission SDK is granted automatically. */
    private String permissionState() {
        if (!needsRuntimePermission()) return "granted";
        PermissionState state = getPermissionState("bluetooth");
        // A null state is reported as "prompt", so the web layer always receives some state
        // string.
        return state == null ? "prompt" : state.toString();
    }

    @PluginMethod
    public void bluetoothPermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("state", permissionState());
        call.resolve(result);
    }

    @PluginMethod
    public void requestBluetoothPermission(PluginCall call) {
        // If access is already granted, the current state is returned at once without showing the
        // system sheet.
        if (hasPermission()) {
            bluetoothPermission(call);
            return;
        }
        // The callback is looked up by this method name, so renaming afterPermissionRequest
        // requires changing the string too.
        requestPermissionForAlias("bluetooth", call, "afterPermissionRequest");
    }

    @PermissionCallback
    private void afterPermissionRequest(PluginCall call) {
        // Resolves with whatever state the user chose, including a denial; this path never
        // rejects.
        bluetoothPermission(call);
    }

    @PluginMethod
    public void listPairedDevices(PluginCall call) {
        if (!hasPermission()) {
            requestPermissionForAlias("bluetooth", call, "afterPermissionList");
            return;
        }
        doList(call);
    }

    @PermissionCallback
    private void afterPermissionList(PluginCall call) {
        // Re-checked because the user may have denied access in the system sheet.
        if (hasPermission()) {
            doList(call);
        } else {
            call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED");
        }
    }

    private void doList(PluginCall call) {
        BluetoothAdapter adapter = usableAdapter(call);
        if (adapter == null) return;
        try {
            JSArray devices = new JSArray();
            // A null set of bonded devices is treated as an empty list.
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    JSObject entry = new JSObject();
                    String name = device.getName();
                    // Devices without a readable name fall back to their address, so every entry
                    // has a display name.
                    entry.put("name", name == null ? device.getAddress() : name);
                    entry.put("address", device.getAddress());
                    devices.put(entry);
                }
            }
            JSObject result = new JSObject();
            result.put("devices", devices);
            call.resolve(result);
        } catch (SecurityException e) {
            call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED");
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        boolean[] failed = { false };
        PrinterAddress printer = named(call, failed);
        // Checked before the null test, because an invalid address has already been rejected
        // inside named.
        if (failed[0]) return;
        if (printer == null) {
            call.reject("Alamat printer tidak valid", "INVALID_ADDRESS");
            return;
        }

        // LAN needs no Bluetooth permission or adapter; only Bluetooth printers
        // check them.
        if (printer.kind == PrinterAddress.Kind.BLUETOOTH) {
            if (!hasPermission()) {
                requestPermissionForAlias("bluetooth", call, "afterPermissionConnect");
                return;
            }
            // The adapter check runs only after permission is known, and usableAdapter has already
            // rejected the call when it returns null.
            if (usableAdapter(call) == null) return;
        }
        doConnect(call, printer);
    }

    @PermissionCallback
    private void afterPermissionConnect(PluginCall call) {
        if (!hasPermission()) {
            call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED");
            return;
        }
        boolean[] failed = { false };
        // Only the PluginCall survives the permission round trip, so the address is parsed again
        // from its arguments.
        PrinterAddress printer = named(call, failed);
        if (failed[0] || printer == null) return;
        if (usableAdapter(call) == null) return;
        doConnect(call, printer);
    }

    private void doConnect(PluginCall call, PrinterAddress printer) {
        // The timeout is read from the call before queuing, so the task only captures an int.
        final int timeoutMs = timeout(call);
        // Connects off the UI thread; every outcome resolves or rejects the call.
        onPrinterThread(call, printer.key(), () -> {
            try {
                links.connect(printer, timeoutMs);
                JSObject result = new JSObject();
                result.put("connected", true);
                result.put("key", printer.key());
                call.resolve(result);
            } catch (SecurityException e) {
                call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED");
            } catch (PrinterLinks.PrinterTimeoutException e) {
                call.reject("Printer tidak merespons (batas waktu habis)", "TIMEOUT");
            } catch (IOException e) {
                // The same CONNECT_FAILED code is used for both kinds, with a message chosen by
                // printer kind.
                call.reject(printer.kind == PrinterAddress.Kind.LAN
                        ? "Printer LAN tidak dapat dihubungi (mati, alamat salah, atau beda jaringan)"
                        : "Printer tidak dapat dihubungi (mati, di luar jangkauan, atau dipakai perangkat lain)",
                    "CONNECT_FAILED");
            }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        boolean[] failed = { false };
        PrinterAddress printer = named(call, failed);
        if (failed[0]) return;

        if (printer == null) {
            // Calling disconnect without an address closes every open link, both LAN and
            // Bluetooth.
            links.closeAll();
            call.resolve();
            return;
        }
        // Resolves even when no link exists for this key, so disconnect is safe to repeat.
        links.close(printer.key());
        call.resolve();
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        boolean[] failed = { false };
        PrinterAddress named = named(call, failed);
        if (failed[0]) return;

        JSObject result = new JSObject();
        // resolve turns the parsed address, or null when none was given, into the key being
        // checked, while connections lists every connected key regardless of that choice.
        result.put("connected", links.isConnected(links.resolve(named)));
        JSArray connections = new JSArray();
        for (String key : links.connectedKeys()) connections.put(key);
        result.put("connections", connections);
        call.resolve(result);
    }

    @PluginMethod
    public void write(PluginCall call) {
        String encoded = call.getString("data");
        // The data is checked before the address, so a call missing both is rejected with NO_DATA.
        if (encoded == null) {
            call.reject("Tidak ada data untuk dicetak", "NO_DATA");
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Malformed base64 is rejected instead of left unanswered.
            call.reject("Data cetak tidak valid", "INVALID_DATA");
            return;
        }
        boolean[] failed = { false };
        PrinterAddress printer = named(call, failed);
        if (failed[0]) return;

        String key = links.resolve(printer);
        // A key that cannot be resolved is rejected here, before anything is queued on an
        // executor.
        if (key == null) {
            call.reject("Printer belum terhubung", "NOT_CONNECTED");
            return;
        }
        final int timeoutMs = timeout(call);
        // Writes go through the same per-key executor lookup as doConnect, so the bytes are sent
        // off the UI thread.
        onPrinterThread(call, key, () -> {
            try {
                links.write(key, bytes, timeoutMs);
                call.resolve();
            } catch (PrinterLinks.NotConnectedException e) {
                // The link can drop between resolving the key and running this task, which is
                // reported as NOT_CONNECTED rather than a write failure.
                call.reject("Printer belum terhubung", "NOT_CONNECTED");
            } catch (PrinterLinks.PrinterTimeoutException e) {
                call.reject("Printer tidak merespons (batas waktu habis)", "TIMEOUT");
            } catch (IOException e) {
                call.reject("Gagal mengirim ke printer (mati atau kertas habis?)", "WRITE_FAILED");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Releases every link and executor held by the registry when the plugin is destroyed.
        links.shutdown();
    }

    private static boolean needsRuntimePermission() {
        // BLUETOOTH_CONNECT became a runtime permission starting with Android 12 (API level S).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
