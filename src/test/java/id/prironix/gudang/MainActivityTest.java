/*
 * Starts the app through Phone and checks that the bridge holds the ThermalPrinter plugin. It also
 * checks that a page call gets an answer carrying the plugin's id, a success flag and data. With
 * no links open, isConnected reports false and an empty list of connections.
 */
package id.prironix.gudang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithThePluginThatAnswersThePage() throws Exception {
        Phone phone = Phone.start(true, Collections.emptyMap());
        assertNotNull(phone.activity.getBridge().getPlugin("ThermalPrinter"));

        JSONObject answer = phone.call("isConnected", new JSONObject());

        // The answer itself is the failure message, so a rejected call shows its error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("ThermalPrinter", answer.getString("pluginId"));
        assertEquals(false, answer.getJSONObject("data").getBoolean("connected"));
        assertEquals(0, answer.getJSONObject("data").getJSONArray("connections").length());
    }
}
