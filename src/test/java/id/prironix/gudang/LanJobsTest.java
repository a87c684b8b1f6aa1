/*
 * Drives the plugin's LAN jobs through Phone against LanPrinter listeners on loopback; Phone.start
 * allows loopback by marking the app as a debug build. Each LanPrinter binds a free port in
 * 9100-9109 and records what the app sends. Tests connect by that printer's address, write base64
 * data, then read the bytes or the closed state back from its input. JUnit makes a new instance
 * for each test, so every test starts with a fresh Phone and no links. Listeners are closed
 * through try-with-resources or finally so their ports are free again.
 */
package id.prironix.gudang;

import static id.prironix.gudang.Phone.options;
import static id.prironix.gudang.Phone.outcome;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Jobs 5-9 for LAN printers, each a TCP listener of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LanJobsTest {

    private final Phone phone = Phone.start(true, Collections.emptyMap());

    private JSONObject lan(LanPrinter printer) throws Exception {
        return options("connection", "lan", "address", printer.address());
    }

    /**
     * With an address, the answer covers that one printer. With empty options, it reports
     * connected overall plus the key of every open link.
     */
    private JSONObject isConnected(JSONObject options) throws Exception {
        return phone.call("isConnected", options).getJSONObject("data");
    }

    @Test
    public void connectsAndWritesToTheNamedOrTheLastPrinter() throws Exception {
        try (LanPrinter first = new LanPrinter(); LanPrinter last = new LanPrinter()) {
            JSONObject connected = phone.call("connect", lan(first)).getJSONObject("data");
            assertEquals("lan:" + first.address(), connected.getString("key"));
            // Connecting the second printer makes it the last one, which a write without an
            // address falls back on.
            phone.call("connect", lan(last));

            // The first write names its printer and the second names none. Each listener must get
            // exactly its own payload, five bytes and four bytes.
            assertEquals("resolved", outcome(phone.call("write", lan(first).put("data", "Zmlyc3Q="))));
            assertEquals("resolved", outcome(phone.call("write", options("data", "bGFzdA=="))));
            assertArrayEquals("first".getBytes(), first.input.received(5));
            assertArrayEquals("last".getBytes(), last.input.received(4));

            assertTrue(isConnected(lan(first)).getBoolean("connected"));
            JSONObject all = isConnected(new JSONObject());
            assertTrue(all.getBoolean("connected"));
            // Both links stay open after the writes, so the overall answer lists two keys.
            assertEquals(2, all.getJSONArray("connections").length());
        }
    }

    @Test
    public void disconnectClosesTheNamedPrinterOrEveryPrinter() throws Exception {
        try (LanPrinter first = new LanPrinter(); LanPrinter second = new LanPrinter()) {
            phone.call("connect", lan(first));
            phone.call("connect", lan(second));

            // A named disconnect closes only that link: the first listener sees its stream end,
            // and the second key is the only one left.
            assertEquals("resolved", outcome(phone.call("disconnect", lan(first))));
            assertTrue(first.input.ended());
            assertEquals("[\"lan:" + second.address() + "\"]", isConnected(new JSONObject()).getJSONArray("connections").toString());

            // Empty options close every remaining link.
            assertEquals("resolved", outcome(phone.call("disconnect", new JSONObject())));
            assertTrue(second.input.ended());
            assertEquals(0, isConnected(new JSONObject()).getJSONArray("connections").length());
        }
    }

    @Test
    public void closingTheAppClosesEveryLink() throws Exception {
        try (LanPrinter printer = new LanPrinter()) {
            phone.call("connect", lan(printer));
            // Destroying the activity closes the link without any disconnect call.
            phone.destroy();
            assertTrue(printer.input.ended());
        }
    }

    @Test
    public void rejectsAddressesOutsideTheLocalNetwork() throws Exception {
        // A public address and a connect with no address at all both fail the address check.
        assertEquals("INVALID_ADDRESS", outcome(phone.call("connect", options("connection", "lan", "address", "8.8.8.8"))));
        assertEquals("INVALID_ADDRESS", outcome(phone.call("connect", new JSONObject())));
        // Clearing the debug flag that Phone.start set makes loopback an invalid address too, even
        // with a printer port.
        phone.activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("INVALID_ADDRESS", outcome(phone.call("connect", options("connection", "lan", "address", "127.0.0.1:9100"))));
    }

    @Test
    public void writeRejectsMissingOrBadDataAndAMissingPrinter() throws Exception {
        // Data is checked first. With no printer connected, a missing or non-base64 payload is
        // still reported as a data error, and only valid data reaches NOT_CONNECTED.
        assertEquals("NO_DATA", outcome(phone.call("write", new JSONObject())));
        assertEquals("INVALID_DATA", outcome(phone.call("write", options("data", "not base64!"))));
        assertEquals("NOT_CONNECTED", outcome(phone.call("write", options("data", "QUJD"))));
    }

    @Test
    public void connectRejectsAnUnreachablePrinterAndAFifthPrinter() throws Exception {
        // Closing the listener frees its port, so the connect finds nothing there.
        LanPrinter gone = new LanPrinter();
        gone.close();
        assertEquals("CONNECT_FAILED", outcome(phone.call("connect", lan(gone))));

        LanPrinter[] printers = new LanPrinter[5];
        try {
            // Five listeners take five of the ten ports. Four links are the limit, so the fifth is
            // refused and left unregistered.
            for (int i = 0; i < 5; i++) printers[i] = new LanPrinter();
            for (int i = 0; i < 4; i++) assertEquals("resolved", outcome(phone.call("connect", lan(printers[i]))));
            assertEquals("TOO_MANY_PRINTERS", outcome(phone.call("connect", lan(printers[4]))));
            assertFalse(isConnected(lan(printers[4])).getBoolean("connected"));
        } finally {
            for (LanPrinter printer : printers) if (printer != null) printer.close();
        }
    }
}
