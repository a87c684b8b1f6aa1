/*
 * Exercises PrinterLinks with a fake opener instead of sockets. The lambda handed to the
 * constructor builds a Link per address, registers it with the abort handle so PrinterLinks can
 * close it, and picks its behaviour from the port. Tests build PrinterAddress values directly with
 * forTest, then call connect, write, close and resolve. They check timeouts, the executor cap and
 * which link an unnamed job falls back on. Each test gets a fresh PrinterLinks, which is shut down
 * after it.
 */
package id.prironix.gudang.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class PrinterLinksTest {

    /** A printer link whose open or write hangs, when asked to, until it is closed. */
    static final class Link implements PrinterLink, Closeable {
        /**
         * Counted down on close; it serves both as the connected flag and as what a hang waits on.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        final boolean hangs;

        Link(boolean hangs) { this.hangs = hangs; }

        @Override public boolean isConnected() { return closed.getCount() > 0; }

        @Override
        public void write(byte[] data) throws IOException {
            if (hangs) hang();
        }

        @Override public void close() { closed.countDown(); }

        /**
         * Blocks until close and then always throws, so a hung open or write fails once
         * PrinterLinks closes the link on timeout.
         */
        void hang() throws IOException {
            try {
                closed.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller's thread still sees it; the
                // IOException follows either way.
                Thread.currentThread().interrupt();
            }
            throw new IOException("closed");
        }
    }

    private Link opened;
    /**
     * Links on port 9101 hang on write, links on port 9109 hang on open, and every other port
     * opens and writes at once.
     */
    private final PrinterLinks links = new PrinterLinks((address, abort) -> {
        Link link = new Link(address.port == 9101);
        abort.register(link);
        // A printer on port 9109 never answers the open.
        if (address.port == 9109) link.hang();
        // Keeps the last link opened, so a test can check whether PrinterLinks closed it.
        return opened = link;
    });

    private static PrinterAddress printer(int port) {
        // Skips parse and its checks; every key here shares one host and differs only by port.
        return PrinterAddress.forTest("192.168.1.5", port);
    }

    @After
    public void shutdown() {
        links.shutdown();
    }

    @Test
    public void timeoutIsClampedToOneToSixtySeconds() {
        // No timeout gives the default; 500 is raised to 1000, and 120000 is cut to 60000.
        assertEquals(PrinterLinks.DEFAULT_TIMEOUT_MS, PrinterLinks.clampTimeout(null));
        assertEquals(1000, PrinterLinks.clampTimeout(500));
        assertEquals(5000, PrinterLinks.clampTimeout(5000));
        assertEquals(60000, PrinterLinks.clampTimeout(120000));
    }

    @Test
    public void aHungOpenTimesOutAndClosesWhatItRegistered() {
        // The open hangs until the timeout closes the registered link, which makes the hang throw.
        assertThrows(PrinterLinks.PrinterTimeoutException.class, () -> links.connect(printer(9109), 50));
        assertFalse(links.isConnected(printer(9109).key()));
        // A failed connect leaves no last printer to fall back on.
        assertNull(links.resolve(null));
    }

    @Test
    public void aHungWriteTimesOutAndDropsTheLink() throws IOException {
        links.connect(printer(9101), 1000);
        String key = printer(9101).key();
        // The write outlives its 50 ms, so the link is closed and removed; the next write finds no
        // link instead of hanging again.
        assertThrows(PrinterLinks.PrinterTimeoutException.class, () -> links.write(key, new byte[] { 1 }, 50));
        assertFalse(opened.isConnected());
        assertThrows(PrinterLinks.NotConnectedException.class, () -> links.write(key, new byte[] { 1 }, 50));
    }

    @Test
    public void executorsAreCappedAndThoseWithoutALinkMakeRoom() throws IOException {
        // An executor for a key that has no link.
        ExecutorService idle = links.executor("idle");
        for (int port = 9100; port < 9103; port++) {
            links.executor(printer(port).key());
            links.connect(printer(port), 1000);
        }
        // The idle executor plus three for connected printers bring the count to the cap.
        assertEquals(PrinterLinks.MAX_THREADS, links.threadCount());
        links.executor(printer(9104).key());
        // A new key at the cap shuts down an executor whose key has no link, to make room.
        assertTrue(idle.isShutdown());
        links.connect(printer(9104), 1000);
        // Every executor now belongs to a connected printer, so none can be evicted and another
        // key fails.
        assertThrows(IOException.class, () -> links.executor("fifth"));
    }

    @Test
    public void closingTheLastPrinterLeavesNoneToFallBackOn() throws IOException {
        links.connect(printer(9100), 1000);
        links.connect(printer(9102), 1000);
        links.close(printer(9100).key());
        // After one printer is closed, an unnamed job falls back on the other, which is still
        // open.
        assertEquals(printer(9102).key(), links.resolve(null));
        links.close(printer(9102).key());
        assertNull(links.resolve(null));
    }
}
