package id.prironix.gudang.printer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registri koneksi printer + executor IO + watchdog. Semua state koneksi dan
 * thread dimiliki pool berkap; pemanggil hanya memegang id koneksi. Batas waktu
 * menutup sambungan yang macet.
 */
public final class PrinterLinks {

    public static final int DEFAULT_TIMEOUT_MS = 10000;
    public static final int MAX_LINKS = 4;
    public static final int MAX_THREADS = 4;
    public static final int MIN_TIMEOUT_MS = 1000;
    public static final int MAX_TIMEOUT_MS = 60000;

    /** Buka sambungan dari alamat ter-parse; soket harus didaftarkan ke [abort]. */
    public interface Opener {
        PrinterLink open(PrinterAddress address, Abort abort) throws IOException;
    }

    /**
     * Handle pembatalan milik pemanggil koneksi. Watchdog memanggil [fire] untuk
     * menutup apa pun yang sudah [register].
     */
    public static final class Abort {
        private volatile Closeable target;
        private final AtomicBoolean fired = new AtomicBoolean(false);

        /**
         * Setting target before checking fired pairs with fire(), which sets fired before reading
         * target. Either fire sees this target or this check sees fired, so a late socket is
         * always closed.
         */
        public void register(Closeable c) throws IOException {
            target = c;
            if (fired.get()) {
                closeQuietly(c);
                throw new PrinterTimeoutException();
            }
        }

        void fire() {
            // compareAndSet makes the close run once. Target may still be null if nothing was
            // registered; closeQuietly skips null.
            if (fired.compareAndSet(false, true)) closeQuietly(target);
        }

        public boolean fired() { return fired.get(); }
    }

    private final Opener opener;
    private final Map<String, PrinterLink> links = new ConcurrentHashMap<>();
    private final Map<String, ExecutorService> io = new ConcurrentHashMap<>();
    /**
     * Daemon thread, so the watchdog alone does not keep the process alive.
     */
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "printer-watchdog");
        t.setDaemon(true);
        return t;
    });
    private volatile String lastKey;

    public PrinterLinks(Opener opener) { this.opener = opener; }

    /** Batas waktu dijepit ke rentang yang diizinkan; null memakai bawaan. */
    public static int clampTimeout(Integer timeoutMs) {
        if (timeoutMs == null) return DEFAULT_TIMEOUT_MS;
        // Examples: 500 becomes 1000, 120000 becomes 60000.
        return Math.max(MIN_TIMEOUT_MS, Math.min(MAX_TIMEOUT_MS, timeoutMs.intValue()));
    }

    /** Executor IO milik id koneksi; dibuat bila belum ada, gagal bila melebihi batas. */
    public synchronized ExecutorService executor(String id) throws IOException {
        ExecutorService e = io.get(id);
        if (e != null) return e;
        // Only executors whose id has no entry in links are evicted. shutdown() still lets their
        // queued tasks finish.
        if (io.size() >= MAX_THREADS) {
            // Executor tanpa sambungan aktif dilepas untuk memberi tempat.
            for (String stuck : new ArrayList<>(io.keySet())) {
                if (links.containsKey(stuck)) continue;
                ExecutorService dead = io.remove(stuck);
                if (dead != null) dead.shutdown();
                if (io.size() < MAX_THREADS) break;
            }
        }
        // Still full when every executor belongs to a live link.
        if (io.size() >= MAX_THREADS) throw new IOException("Terlalu banyak printer tersambung");
        e = Executors.newSingleThreadExecutor();
        io.put(id, e);
        return e;
    }

    /** Jumlah executor IO yang terdaftar. */
    public int threadCount() { return io.size(); }

    /** Alamat eksplisit menang; kosong memakai koneksi terakhir. */
    public String resolve(PrinterAddress address) {
        return address != null ? address.key() : lastKey;
    }

    /** Buka sambungan, tutup dulu koneksi lama dengan kunci sama. PrinterTimeoutException bila watchdog terlampaui. */
    public void connect(PrinterAddress address, int timeoutMs) throws IOException {
        String key = address.key();
        // Closing the old link with the same key first means a reconnect does not count against
        // MAX_LINKS.
        close(key);
        if (links.size() >= MAX_LINKS) throw new IOException("Terlalu banyak printer tersambung");
        Abort abort = new Abort();
        ScheduledFuture<?> wd = watchdog.schedule(abort::fire, timeoutMs, TimeUnit.MILLISECONDS);
        PrinterLink link;
        try {
            link = opener.open(address, abort);
        } catch (IOException e) {
            // An IOException caused by the watchdog closing the socket is reported as a timeout.
            if (abort.fired()) throw new PrinterTimeoutException();
            throw e;
        } finally {
            // cancel(false) does not interrupt a fire() that is already running.
            wd.cancel(false);
        }
        // Covers fire() running after open returned but before the cancel took effect.
        if (abort.fired()) {
            // Kalah lomba tipis dengan watchdog dan koneksi yang baru selesai tidak akan pernah dipakai.
            link.close();
            throw new PrinterTimeoutException();
        }
        links.put(key, link);
        lastKey = key;
    }

    public boolean isConnected(String key) {
        PrinterLink l = key == null ? null : links.get(key);
        return l != null && l.isConnected();
    }

    /** Tulis bytes; PrinterTimeoutException + sambungan ditutup saat terlampaui; IOException biasa tetap menutup. */
    public void write(String key, byte[] bytes, int timeoutMs) throws IOException {
        PrinterLink link = key == null ? null : links.get(key);
        if (link == null || !link.isConnected()) throw new NotConnectedException();
        AtomicBoolean timedOut = new AtomicBoolean(false);
        // Closing the link makes a blocked write throw, which ends up in the catch below.
        ScheduledFuture<?> wd = watchdog.schedule(() -> {
            timedOut.set(true);
            link.close();
        }, timeoutMs, TimeUnit.MILLISECONDS);
        try {
            link.write(bytes);
        } catch (IOException e) {
            // Any write failure removes the link from the registry, so the next write gets
            // NotConnectedException.
            close(key);
            if (timedOut.get()) throw new PrinterTimeoutException();
            throw e;
        } finally {
            wd.cancel(false);
        }
        if (timedOut.get()) {
            close(key);
            throw new PrinterTimeoutException();
        }
    }

    /** Tutup idempoten. */
    public void close(String key) {
        if (key == null) return;
        PrinterLink l = links.remove(key);
        if (l != null) l.close();
        // Clearing lastKey makes resolve(null) return null instead of a closed key.
        if (key.equals(lastKey)) lastKey = null;
    }

    public void closeAll() {
        for (String k : new ArrayList<>(links.keySet())) close(k);
    }

    public List<String> connectedKeys() {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, PrinterLink> e : links.entrySet()) {
            if (e.getValue().isConnected()) keys.add(e.getKey());
        }
        return keys;
    }

    /**
     * Synchronized with executor(), so no executor is created during shutdown. shutdownNow
     * interrupts running tasks.
     */
    public synchronized void shutdown() {
        closeAll();
        for (ExecutorService e : io.values()) e.shutdownNow();
        io.clear();
        watchdog.shutdownNow();
    }

    public static final class NotConnectedException extends IOException {
        public NotConnectedException() { super("Printer belum terhubung"); }
    }

    public static final class PrinterTimeoutException extends IOException {
        public PrinterTimeoutException() { super("Printer tidak merespons (batas waktu habis)"); }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException | RuntimeException ignored) { }
    }
}
