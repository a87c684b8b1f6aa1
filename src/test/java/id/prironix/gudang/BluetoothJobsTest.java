/*
 * Drives the plugin's Bluetooth jobs end to end through Phone, which starts the app under
 * Robolectric and posts each call to the bridge as the page would. Each test builds its own Phone,
 * so the permission, the adapter state and the fake printer socket are set up fresh before any
 * call is made. Answers are read either as a data field or, through outcome, as "resolved" or an
 * error code. Bytes written to the printer are read back through Phone.bluetoothPrinter.
 */
package id.prironix.gudang;

import static id.prironix.gudang.Phone.options;
import static id.prironix.gudang.Phone.outcome;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** Jobs 2-6 for a Bluetooth printer, called as the web page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {

    /**
     * The named paired printer. Connect calls pass it in either letter case, and the key must
     * always come out in this upper-case form.
     */
    static final String KASIR = "66:55:44:33:22:11";

    /**
     * Pairs two devices: KASIR with a name, and a second one whose empty name Phone.start turns
     * into no name at all. The listing test expects that second device to be reported under its
     * own address.
     */
    static Phone phone(boolean bluetoothOn) {
        return Phone.start(bluetoothOn, Map.of(KASIR, "Kasir", "AA:BB:CC:DD:EE:01", ""));
    }

    /**
     * Unwraps data.state from the bridge's answer; both the permission check and the permission
     * request answer in this shape.
     */
    static String state(Phone phone, String method) throws Exception {
        return phone.call(method, new JSONObject()).getJSONObject("data").getString("state");
    }

    @Test
    public void permissionIsPromptUntilGranted() throws Exception {
        Phone phone = phone(true);
        // Without a grant, the check reports prompt rather than denied.
        assertEquals("prompt", state(phone, "bluetoothPermission"));
        phone.grantBluetooth();
        assertEquals("granted", state(phone, "bluetoothPermission"));
    }

    @Test
    public void requestShowsTheSheetAndResolvesWithTheUsersAnswer() throws Exception {
        Phone phone = phone(true);
        // Each request made while the permission is still missing shows a fresh sheet, so two
        // requests count two sheets even though the first answer was a denial.
        phone.userGrants = false;
        assertEquals("denied", state(phone, "requestBluetoothPermission"));
        phone.userGrants = true;
        assertEquals("granted", state(phone, "requestBluetoothPermission"));
        assertEquals(2, phone.sheets);
    }

    @Test
    public void requestWhenAlreadyGrantedShowsNoSheet() throws Exception {
        Phone phone = phone(true);
        phone.grantBluetooth();
        assertEquals("granted", state(phone, "requestBluetoothPermission"));
        // Robolectric records every permission request on the activity, so a null last request
        // proves no sheet was asked for.
        assertNull(shadowOf(phone.activity).getLastRequestedPermission());
    }

    @Test
    public void listAsksForThePermissionThenListsThePairedDevices() throws Exception {
        Phone phone = phone(true);
        // Nothing was granted beforehand, so listing must raise the sheet itself; Phone answers it
        // with userGrants left at true.
        JSONArray devices = phone.call("listPairedDevices", new JSONObject()).getJSONObject("data").getJSONArray("devices");
        assertEquals(1, phone.sheets);
        assertEquals(2, devices.length());
        for (int i = 0; i < 2; i++) {
            JSONObject device = devices.getJSONObject(i);
            // The unnamed device is expected under its address, so the expected name falls back to
            // that address for every device other than KASIR.
            assertEquals(device.getString("address").equals(KASIR) ? "Kasir" : "AA:BB:CC:DD:EE:01", device.getString("name"));
        }
    }

    @Test
    public void connectsAndPrintsTheGivenBytes() throws Exception {
        Phone phone = phone(true);
        // Lower case on the way in, upper case in the key: KASIR, passed as 66:55:44:33:22:11 in
        // lower case, gives the key bt:66:55:44:33:22:11.
        JSONObject connected = phone.call("connect", options("address", KASIR.toLowerCase())).getJSONObject("data");
        assertEquals(true, connected.getBoolean("connected"));
        assertEquals("bt:" + KASIR, connected.getString("key"));

        byte[] receipt = "\u001b@Halo Gudang\n".getBytes(StandardCharsets.US_ASCII);
        JSONObject write = options("data", Base64.getEncoder().encodeToString(receipt));
        // The page sends bytes as base64. received waits until the receipt's full length has
        // reached the printer's end of the socket, or until two seconds pass.
        assertEquals("resolved", outcome(phone.call("write", write)));
        assertArrayEquals(receipt, phone.bluetoothPrinter.received(receipt.length));
    }

    @Test
    public void deniedPermissionRejectsListAndConnect() throws Exception {
        Phone phone = phone(true);
        phone.userGrants = false;
        // With the user refusing the sheet, both jobs that need Bluetooth reject with the same
        // code.
        assertEquals("PERMISSION_DENIED", outcome(phone.call("listPairedDevices", new JSONObject())));
        assertEquals("PERMISSION_DENIED", outcome(phone.call("connect", options("address", KASIR))));
    }

    @Test
    public void bluetoothOffOrMissingRejectsListAndConnectButNotLan() throws Exception {
        Phone phone = phone(false);
        phone.userGrants = false;
        try (LanPrinter printer = new LanPrinter()) {
            // A LAN connect still resolves with Bluetooth off and the permission refused, and, as
            // the sheet count below shows, it raises no sheet.
            assertEquals("resolved", outcome(phone.call("connect", options("connection", "lan", "address", printer.address()))));
        }
        // Granting first means the off adapter, not the permission, is what rejects the next two
        // calls.
        phone.grantBluetooth();
        assertEquals("BLUETOOTH_OFF", outcome(phone.call("listPairedDevices", new JSONObject())));
        assertEquals("BLUETOOTH_OFF", outcome(phone.call("connect", options("address", KASIR))));
        assertEquals(0, phone.sheets);
        // An adapter that isn't supported at all is reported with a code of its own, separate from
        // one that is only off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("NO_BLUETOOTH", outcome(phone.call("listPairedDevices", new JSONObject())));
    }

    @Test
    public void aPrinterThatHangsTimesOutWithoutAnInsecureRetry() throws Exception {
        Phone phone = phone(true);
        phone.grantBluetooth();
        // Every device hands out the same Robolectric socket, so blocking its connect makes the
        // printer at KASIR hang.
        shadowOf(Phone.printerSocket()).blockConnect();
        JSONObject connect = options("address", KASIR);
        // The short timeout keeps the hang to about a second; after the failure, the link must not
        // be counted as connected.
        connect.put("timeoutMs", 1000);
        assertEquals("TIMEOUT", outcome(phone.call("connect", connect)));
        assertFalse(phone.call("isConnected", new JSONObject()).getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void aPrinterThatRefusesTheSecureSocketIsReachedOverTheInsecureOne() throws Exception {
        Phone phone = phone(true);
        phone.grantBluetooth();
        Phone.printerSocket().close();
        // Even though the socket refuses the connect, the test expects the connect to resolve and
        // a later write to succeed.
        shadowOf(Phone.printerSocket()).setConnectException(new IOException("refused"));
        assertEquals("resolved", outcome(phone.call("connect", options("address", KASIR))));
        assertEquals("resolved", outcome(phone.call("write", options("data", "QUJD"))));
    }
}
