/*
 * Runs the app under Robolectric from the command line. System properties set the paired devices,
 * the Bluetooth state and the user's answer; then each line of the calls file is posted through
 * Phone.call and echoed together with its answer.
 */
package id.prironix.gudang;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the app as its users run it, with Robolectric as the phone, and makes the web page's calls:
 * {@code mvn test -Dtest=RunApp -Dcalls=FILE [-Dpaired=MAC=NAME,...] [-Dbluetooth=off] [-Dpermission=deny]}.
 * Each line of FILE is {@code {"methodName": "...", "options": {...}}}; the bridge's answer to each is printed,
 * then the bytes that reached the Bluetooth printer, and the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Map<String, String> paired = new LinkedHashMap<>();
        // An unset property gives one empty entry, which is skipped. Splitting with limit 2 keeps
        // any = inside a name, and an entry with no = gets an empty name, meaning no name.
        for (String device : System.getProperty("paired", "").split(",")) {
            String[] pair = device.split("=", 2);
            if (!device.isEmpty()) paired.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // Bluetooth is on, and the permission granted, unless the property says otherwise.
        Phone phone = Phone.start(!"off".equals(System.getProperty("bluetooth")), paired);
        phone.userGrants = !"deny".equals(System.getProperty("permission"));
        // The calls property must be set, since Paths.get throws a NullPointerException on null.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            // A line without options passes an empty object.
            JSONObject options = call.optJSONObject("options");
            System.out.println("> " + line);
            System.out.println("< " + phone.call(call.getString("methodName"), options == null ? new JSONObject() : options));
        }
        System.out.println("Bluetooth printer received (base64): "
            + Base64.getEncoder().encodeToString(phone.bluetoothPrinter.received(0)));
        phone.destroy();
    }
}
