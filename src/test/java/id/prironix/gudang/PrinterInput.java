/*
 * Collects the bytes the app sends to a fake printer on a daemon reader thread. Tests can then
 * wait with received for a number of bytes, or with ended for the sender to close. The reader
 * thread and received share the byte buffer under the buffer's own lock.
 */
package id.prironix.gudang;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What reaches a printer: its input, drained on a thread of its own as a printer reads it. */
public final class PrinterInput {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CountDownLatch ended = new CountDownLatch(1);

    public PrinterInput(String name, Callable<InputStream> source) {
        Thread reader = new Thread(() -> {
            // The source is opened on the reader thread, so a blocking accept or sink lookup
            // doesn't hold up the test.
            try (InputStream in = source.call()) {
                for (int b; (b = in.read()) >= 0; ) {
                    synchronized (bytes) { bytes.write(b); }
                }
            } catch (Exception ignored) {
                // the sender went away
            }
            // Counted down after a normal end and after any failure, so ended also turns true when
            // the source can't be opened at all.
            ended.countDown();
        }, name);
        // A daemon thread, so a reader still blocked on a stream never keeps the JVM alive after
        // the tests.
        reader.setDaemon(true);
        reader.start();
    }

    /** The bytes received, once at least the given count has arrived or two seconds passed. */
    public byte[] received(int atLeast) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (true) {
            synchronized (bytes) {
                // After two seconds, whatever has arrived is returned even if it is short of
                // atLeast, so the caller's comparison shows what is missing. An atLeast of 0
                // returns at once.
                if (bytes.size() >= atLeast || System.currentTimeMillis() > end) return bytes.toByteArray();
            }
            Thread.sleep(5);
        }
    }

    /** True once the sender has closed its end. */
    public boolean ended() throws InterruptedException { return ended.await(2, TimeUnit.SECONDS); }
}
