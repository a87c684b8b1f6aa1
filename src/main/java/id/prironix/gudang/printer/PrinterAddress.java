/*
 * Validates raw printer address text and normalises it into an immutable Bluetooth or LAN address.
 * For a null kind or "bluetooth", parse trims and uppercases the text, then requires six
 * colon-separated hex pairs; the port is 0. For "lan" it requires a dotted IPv4 address with an
 * optional port, checks that each octet is at most 255, and defaults the port to 9100 while
 * allowing only 9100–9109. The host must be in a private or link-local range, or in 127.x when
 * loopback is allowed. Because the host is rebuilt from the parsed integers, key() yields one
 * stable string per printer.
 */
package id.prironix.gudang.printer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alamat printer yang sudah dinormalisasi. LAN hanya menerima IP v4 di private
 * range, port 9100-9109; loopback hanya bila diizinkan pemanggil.
 */
public final class PrinterAddress {

    public enum Kind { BLUETOOTH, LAN }

    public static final int DEFAULT_LAN_PORT = 9100;
    public static final int MIN_LAN_PORT = 9100;
    public static final int MAX_LAN_PORT = 9109;

    private static final Pattern MAC =
            Pattern.compile("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$");

    /**
     * The octet pattern rejects leading zeros such as "01" but lets up to three digits through, so
     * "999" passes here and is rejected in the octet loop.
     */
    private static final String OCTET = "(0|[1-9]\\d{0,2})";
    /**
     * Groups 1–4 are the octets and group 5 is the optional port. The port cannot start with zero,
     * so ":0" fails the match.
     */
    private static final Pattern LAN =
            Pattern.compile("^" + OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET
                    + "(?::([1-9]\\d{0,4}))?$");

    public final Kind kind;
    public final String host;
    public final int port;

    private PrinterAddress(Kind kind, String host, int port) {
        this.kind = kind;
        this.host = host;
        this.port = port;
    }

    /** Kunci stabil dipakai sebagai id koneksi. */
    public String key() {
        return kind == Kind.BLUETOOTH ? "bt:" + host : "lan:" + host + ":" + port;
    }

    /** Hanya untuk tes: alamat LAN tanpa validasi. */
    static PrinterAddress forTest(String host, int port) {
        return new PrinterAddress(Kind.LAN, host, port);
    }

    public static PrinterAddress parse(String kind, String raw, boolean allowLoopback) {
        if (raw == null) throw new IllegalArgumentException("Alamat printer tidak valid");
        String host = raw.trim();
        // A null kind is treated as Bluetooth.
        if (kind == null || kind.equals("bluetooth")) {
            // Uppercasing before the match accepts lowercase hex and stores one canonical form.
            host = host.toUpperCase(Locale.ROOT);
            if (!MAC.matcher(host).matches()) {
                throw new IllegalArgumentException("Alamat printer tidak valid");
            }
            return new PrinterAddress(Kind.BLUETOOTH, host, 0);
        }
        if (!kind.equals("lan")) {
            throw new IllegalArgumentException("Jenis sambungan printer tidak dikenal");
        }
        Matcher m = LAN.matcher(host);
        if (!m.matches()) {
            throw new IllegalArgumentException(
                    "Alamat printer LAN harus berupa IP, mis. 192.168.1.50:9100");
        }
        int[] octet = new int[4];
        for (int i = 0; i < 4; i++) {
            // Integer.parseInt cannot overflow here because each group has at most three digits.
            octet[i] = Integer.parseInt(m.group(i + 1));
            if (octet[i] > 255) {
                throw new IllegalArgumentException("Alamat printer LAN tidak valid");
            }
        }
        int port = m.group(5) == null ? DEFAULT_LAN_PORT : Integer.parseInt(m.group(5));
        if (port < MIN_LAN_PORT || port > MAX_LAN_PORT) {
            throw new IllegalArgumentException(
                    "Port printer LAN harus " + MIN_LAN_PORT + "-" + MAX_LAN_PORT);
        }
        // Any address whose first octet is 127 counts as loopback.
        boolean loopback = octet[0] == 127;
        if (loopback && !allowLoopback) {
            throw new IllegalArgumentException("Printer LAN harus berada di jaringan lokal");
        }
        if (!loopback && !isPrivate(octet)) {
            throw new IllegalArgumentException("Printer LAN harus berada di jaringan lokal");
        }
        // Rebuilding the host from integers gives each address one canonical string.
        return new PrinterAddress(Kind.LAN,
                octet[0] + "." + octet[1] + "." + octet[2] + "." + octet[3], port);
    }

    private static boolean isPrivate(int[] o) {
        // Accepts 10.x, 172.16–31.x, 192.168.x and the 169.254.x link-local range.
        return o[0] == 10
                || (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
                || (o[0] == 192 && o[1] == 168)
                || (o[0] == 169 && o[1] == 254);
    }
}
