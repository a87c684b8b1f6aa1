/*
 * Opens a classic Bluetooth RFCOMM serial connection to the printer whose MAC address is held in a
 * PrinterAddress, and exposes it as a raw byte sink. The static open tries a secure socket first
 * and falls back to an insecure one. Each socket is registered with the Abort handle so that a
 * watchdog firing can close a hanging connect. Instances are built only around a socket that has
 * already connected; write sends bytes and flushes them, and close shuts the socket while ignoring
 * errors.
 */
package id.prironix.gudang.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/** Printer Bluetooth klasik via socket SPP RFCOMM. */
public final class BluetoothPrinterLink implements PrinterLink {

    /** UUID profil Serial Port Profile — standar untuk RFCOMM. */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothSocket socket;
    private final OutputStream out;

    private BluetoothPrinterLink(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        // The stream is taken once here. If this throws, the outer catch in open closes the
        // socket.
        this.out = socket.getOutputStream();
    }

    /**
     * Buka sambungan SPP ke perangkat Bluetooth berdasarkan MAC address. Mencoba
     * socket secure dulu, lalu fallback insecure. Bila gagal, socket ditutup.
     */
    public static BluetoothPrinterLink open(BluetoothAdapter adapter, PrinterAddress address,
            PrinterLinks.Abort abort) throws IOException {
        BluetoothDevice device = adapter.getRemoteDevice(address.host);
        BluetoothSocket socket = null;
        try {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // The socket is registered before connect so that a timeout can close it
                // mid-connect. If the abort has already fired, register closes the socket and
                // throws.
                abort.register(socket);
                socket.connect();
            } catch (IOException e) {
                closeQuietly(socket);
                // When the abort has fired, this failure came from the timeout, so the insecure
                // retry is skipped.
                if (abort.fired()) throw e;
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                abort.register(socket);
                socket.connect();
            }
            return new BluetoothPrinterLink(socket);
        } catch (IOException | RuntimeException e) {
            // This handles a failed fallback or constructor; socket may still be null, which
            // closeQuietly accepts.
            closeQuietly(socket);
            throw e;
        }
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    @Override public boolean isConnected() { return socket.isConnected(); }

    @Override
    public void write(byte[] data) throws IOException {
        out.write(data);
        // Flushing on every write pushes the bytes to the printer before returning.
        out.flush();
    }

    @Override
    public void close() {
        closeQuietly(socket);
    }
}
