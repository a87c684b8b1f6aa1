package id.prironix.gudang.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sambungan printer LAN: soket TCP raw; data dikirim apa adanya.
 */
public final class TcpPrinterLink implements PrinterLink {

    /** Timeout sambung (ms). */
    public static final int CONNECT_TIMEOUT_MS = 5000;

    private final Socket socket;
    private final OutputStream out;

    private TcpPrinterLink(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /**
     * Buka sambungan TCP ke port LAN printer. Soket diregistrasi dulu ke [abort]
     * agar watchdog bisa menutupnya bila connect nge-hang; bila gagal, soket ditutup.
     */
    public static TcpPrinterLink open(PrinterAddress address, int timeoutMs,
            PrinterLinks.Abort abort) throws IOException {
        if (address.kind != PrinterAddress.Kind.LAN) {
            throw new IllegalArgumentException("Bukan alamat LAN");
        }
        Socket socket = new Socket();
        try {
            // Register before connect so the watchdog can close a hanging connect. If the abort
            // has already fired, register closes the socket and throws.
            abort.register(socket);
            socket.setTcpNoDelay(true);
            // The wait ends at timeoutMs or when the watchdog closes the socket, whichever comes
            // first.
            socket.connect(new InetSocketAddress(address.host, address.port), timeoutMs);
            return new TcpPrinterLink(socket);
        } catch (IOException e) {
            // A failed or aborted connect leaves no open socket behind.
            try { socket.close(); } catch (IOException ignored) { }
            throw e;
        }
    }

    @Override
    public boolean isConnected() {
        // Socket.isConnected() stays true after close, so closed and output-shutdown are also
        // checked.
        return socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown();
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Flush so bytes are not left sitting in a buffer.
        out.write(data);
        out.flush();
    }

    @Override
    public void close() {
        try { socket.close(); } catch (IOException ignored) { }
    }
}
