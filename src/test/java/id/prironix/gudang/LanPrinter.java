package id.prironix.gudang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A LAN printer played by a TCP listener of the test's own on 127.0.0.1, on a free port in 9100-9109. */
public final class LanPrinter implements AutoCloseable {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final CountDownLatch hungUp = new CountDownLatch(1);

    public LanPrinter() throws IOException {
        server = bind();
        Thread accept = new Thread(this::serve, "lan-printer-" + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    private static ServerSocket bind() throws IOException {
        for (int port = 9100; port <= 9109; port++) {
            try {
                return new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
            } catch (IOException taken) {
                // the next port
            }
        }
        throw new IOException("no free port in 9100-9109");
    }

    private void serve() {
        try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                synchronized (received) { received.write(buffer, 0, n); }
            }
        } catch (IOException ignored) {
            // the listener was closed
        }
        hungUp.countDown();
    }

    /** "127.0.0.1:PORT" */
    public String address() { return "127.0.0.1:" + server.getLocalPort(); }

    /** The bytes received, once at least the given count has arrived or two seconds passed. */
    public byte[] received(int atLeast) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (true) {
            synchronized (received) {
                if (received.size() >= atLeast || System.currentTimeMillis() > end) return received.toByteArray();
            }
            Thread.sleep(5);
        }
    }

    /** True once the app has closed its connection. */
    public boolean hungUp() throws InterruptedException { return hungUp.await(2, TimeUnit.SECONDS); }

    @Override
    public void close() throws IOException { server.close(); }
}
