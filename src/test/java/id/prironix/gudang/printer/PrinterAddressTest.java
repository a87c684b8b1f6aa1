/*
 * Checks how PrinterAddress.parse turns a connection kind and a raw address into a key, and which
 * addresses it refuses with IllegalArgumentException. The third argument is false everywhere
 * except one check, where true lets loopback through.
 */
package id.prironix.gudang.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PrinterAddressTest {

    private static String key(String kind, String raw) {
        return PrinterAddress.parse(kind, raw, false).key();
    }

    /**
     * Fails on the first address that parse accepts.
     */
    private static void rejected(String kind, String... addresses) {
        for (String raw : addresses) {
            try {
                PrinterAddress.parse(kind, raw, false);
                fail(raw + " was accepted");
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void bluetoothIsTheDefaultAndItsMacIsUpperCased() {
        // No kind means Bluetooth; surrounding spaces are trimmed and hex letters upper-cased.
        assertEquals("bt:66:55:44:33:22:AB", key(null, " 66:55:44:33:22:ab "));
        assertEquals("bt:66:55:44:33:22:AB", key("bluetooth", "66:55:44:33:22:AB"));
        rejected(null, "66:55:44:33:22", "66-55-44-33-22-11", "192.168.1.5");
        // An unknown kind is rejected even with a valid LAN address.
        rejected("wifi", "192.168.1.5");
    }

    @Test
    public void lanTakesOnlyThePrivateRangesUpToTheirEdges() {
        // The lowest and highest addresses of each private and link-local block; a LAN key gets
        // port 9100 when no port is given.
        for (String host : new String[] { "10.0.0.0", "10.255.255.255", "172.16.0.1", "172.31.255.255",
                "192.168.0.1", "192.168.255.255", "169.254.0.1", "169.254.255.255" }) {
            assertEquals("lan:" + host + ":9100", key("lan", host));
        }
        // Each address lies just outside a block, plus a public address and loopback while
        // loopback is off.
        rejected("lan", "9.255.255.255", "11.0.0.0", "172.15.255.255", "172.32.0.0", "192.167.1.1",
            "192.169.0.1", "169.253.1.1", "169.255.0.1", "8.8.8.8", "127.0.0.1");
        assertEquals("lan:127.0.0.1:9105", PrinterAddress.parse("lan", "127.0.0.1:9105", true).key());
    }

    @Test
    public void lanRejectsOctetsOver255AndLeadingZeros() {
        rejected("lan", "192.168.1.256", "192.168.1.999", "192.168.01.5", "010.0.0.1", "192.168.1", "192.168.1.5.6");
    }

    @Test
    public void lanPortDefaultsTo9100AndStaysWithin9100To9109() {
        assertEquals("lan:192.168.1.5:9109", key("lan", " 192.168.1.5:9109 "));
        // Out-of-range, zero-padded, empty and oversized ports are all refused.
        rejected("lan", "192.168.1.5:9099", "192.168.1.5:9110", "192.168.1.5:09100", "192.168.1.5:", "192.168.1.5:999999");
    }
}
