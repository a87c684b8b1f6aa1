/*
 * Plays a LAN printer as a loopback TCP listener whose address tests pass to the plugin's connect.
 * A PrinterInput reads the app's bytes on the one connection it accepts. The port range is the
 * same one the plugin accepts for LAN printers.
 */
package id.prironix.gudang;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** A LAN printer played by a TCP listener of the test's own on 127.0.0.1, on a free port in 9100-9109. */
public final class LanPrinter implements AutoCloseable {

    /**
     * Declared before input, so the server is bound before the reader thread starts accepting on
     * it.
     */
    private final ServerSocket server = bind();
    /** What the app sends over its one connection. */
    public final PrinterInput input =
        new PrinterInput("lan-printer-" + server.getLocalPort(), () -> server.accept().getInputStream());

    /**
     * The body is empty, but the constructor is declared to throw because bind runs in a field
     * initialiser.
     */
    public LanPrinter() throws IOException { }

    private static ServerSocket bind() throws IOException {
        // Ports are tried in order, so the first free one wins; with all ten taken, construction
        // fails.
        for (int port = 9100; port <= 9109; port++) {
            try {
                return new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
            } catch (IOException taken) {
                // the next port
            }
        }
        throw new IOException("no free port in 9100-9109");
    }

    /** "127.0.0.1:PORT" */
    public String address() { return "127.0.0.1:" + server.getLocalPort(); }

    @Override
    public void close() throws IOException { server.close(); }
}
