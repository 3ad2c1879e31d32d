/*
 * Tests the BluetoothClassic plugin through PluginHost against Robolectric's adapter. Each test
 * begins with Bluetooth on and one bonded printer, and grants permissions only where its case
 * needs them. The cases cover permission checks, a shared discovery, data both ways on a link, the
 * disconnected event for each way a link ends, connect's rejections in check order, and adapter
 * state and settings screens. Remote input comes from remote and drop lines; bytes the plugin
 * writes come back as received lines.
 */
package io.github.belbelio.bluetoothclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.PluginHost;
import java.io.IOException;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicPluginTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * Options that name the printer; reused by every call that targets a device.
     */
    private static final String DEVICE = "{\"deviceId\": \"" + PRINTER + "\"}";
    /**
     * Connects to the printer on one interface UUID; the disconnected event later names the same
     * UUID.
     */
    private static final String CONNECT =
        "BluetoothClassic.connect {\"deviceId\": \"" + PRINTER + "\", \"interfaces\": [\"00001101-0000-1000-8000-00805F9B34FB\"]}";
    private static final String SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String CONNECT_PERMISSION = "android.permission.BLUETOOTH_CONNECT";

    private final PluginHost host = new PluginHost();

    @Before
    public void start() throws IOException {
        host.start();
        host.line("bluetooth on");
        host.line("bonded " + PRINTER + " Printer");
    }

    @After
    public void stop() {
        host.line("destroy");
    }

    private void connected() {
        // Both permissions are granted first; a successful connect resolves with an empty object.
        host.line("grant " + SCAN + " " + CONNECT_PERMISSION);
        assertEquals(List.of("BluetoothClassic.connect resolve {}"), host.line(CONNECT));
    }

    @Test
    public void listAsksForEachMissingPermission() {
        // Before any grant, bluetooth reports denied while location reports granted.
        assertEquals(
            List.of("BluetoothClassic.checkPermissions resolve {\"bluetooth\":\"denied\",\"location\":\"granted\"}"),
            host.line("BluetoothClassic.checkPermissions")
        );
        // list checks the scan permission first; once scan is granted it fails on the connect
        // permission instead.
        assertEquals(
            List.of("BluetoothClassic.list reject PERMISSION_DENIED Bluetooth scan permission not granted."),
            host.line("BluetoothClassic.list")
        );
        host.line("grant " + SCAN);
        assertEquals(
            List.of("BluetoothClassic.list reject PERMISSION_DENIED Bluetooth Connect permission not granted."),
            host.line("BluetoothClassic.list")
        );
        host.line("grant " + CONNECT_PERMISSION);
        // requestPermissions prompts nothing here; the host answers with the grants so far, so
        // both now read granted.
        assertEquals(
            List.of("BluetoothClassic.requestPermissions resolve {\"bluetooth\":\"granted\",\"location\":\"granted\"}"),
            host.line("BluetoothClassic.requestPermissions")
        );
        // Only bonded devices are listed, each with its id equal to its address.
        assertEquals(
            List.of("BluetoothClassic.list resolve {\"devices\":[{\"name\":\"Printer\",\"address\":\"" + PRINTER + "\",\"id\":\"" + PRINTER + "\"}]}"),
            host.line("BluetoothClassic.list")
        );
    }

    @Test
    public void callsDuringOneScanShareItsResult() {
        host.line("grant " + SCAN + " " + CONNECT_PERMISSION);
        host.line("nearby 66:77:88:99:AA:BB Scanner");
        // Two discoveries are started without waiting. The host clears the nearby list after one
        // scan, so a second scan would find nothing; both calls resolving with the scanner shows
        // that they share one scan's result.
        host.line("&BluetoothClassic.discoverUnpaired");
        host.line("&BluetoothClassic.discoverUnpaired");
        String scanner = "{\"name\":\"Scanner\",\"address\":\"66:77:88:99:AA:BB\",\"id\":\"66:77:88:99:AA:BB\"}";
        String found = "BluetoothClassic.discoverUnpaired resolve {\"devices\":[" + scanner + "]}";
        // The deviceDiscovered event prints once, before both resolves.
        assertEquals(List.of("BluetoothClassic event deviceDiscovered " + scanner, found, found), host.line("wait 100"));
    }

    @Test
    public void linkCarriesDataBothWays() {
        connected();
        // The link is up right after connect resolves.
        assertEquals(List.of("BluetoothClassic.isConnected resolve {\"connected\":true}"), host.line("BluetoothClassic.isConnected " + DEVICE));
        host.line("BluetoothClassic.subscribe {\"deviceId\": \"" + PRINTER + "\", \"delimiter\": \";\"}");
        host.line("BluetoothClassic.subscribeRaw " + DEVICE);
        String from = "{\"deviceId\":\"" + PRINTER + "\",\"interfaceId\":\"" + PRINTER + "\",\"data\":";
        // One remote chunk "a;b;c" yields one data event per complete ";"-ended piece, delimiter
        // included, and a single rawData event for the whole chunk in base64.
        assertEquals(
            List.of(
                "BluetoothClassic event data " + from + "\"a;\"}",
                "BluetoothClassic event data " + from + "\"b;\"}",
                "BluetoothClassic event rawData " + from + "\"YTtiO2M=\"}"
            ),
            host.line("remote " + PRINTER + " a;b;c")
        );
        // The unended "c" stays buffered after the delimited events, and read returns it.
        assertEquals(List.of("BluetoothClassic.read resolve {\"data\":\"c\"}"), host.line("BluetoothClassic.read " + DEVICE));
        host.line("BluetoothClassic.unsubscribe " + DEVICE);
        host.line("BluetoothClassic.unsubscribeRaw " + DEVICE);
        // After both unsubscribes, new input produces no events and only fills the buffer.
        assertEquals(List.of(), host.line("remote " + PRINTER + " ok;rest"));
        // readUntil returns up to and including the first delimiter and leaves "rest" buffered;
        // clear then empties the buffer, so available reads 0.
        assertEquals(
            List.of("BluetoothClassic.readUntil resolve {\"data\":\"ok;\"}"),
            host.line("BluetoothClassic.readUntil {\"deviceId\": \"" + PRINTER + "\", \"delimiter\": \";\"}")
        );
        host.line("BluetoothClassic.clear " + DEVICE);
        assertEquals(List.of("BluetoothClassic.available resolve {\"available\":0}"), host.line("BluetoothClassic.available " + DEVICE));
        // write takes base64 data; the host's pump prints what the device received within the same
        // line, after the resolve.
        assertEquals(
            List.of("BluetoothClassic.write resolve {}", "remote " + PRINTER + " received PRINT"),
            host.line("BluetoothClassic.write {\"deviceId\": \"" + PRINTER + "\", \"data\": \"UFJJTlQ=\"}")
        );
        // Data that is not base64 is rejected before anything is sent.
        assertEquals(
            List.of("BluetoothClassic.write reject INVALID_ARGUMENT data is not base64"),
            host.line("BluetoothClassic.write {\"deviceId\": \"" + PRINTER + "\", \"data\": \"%\"}")
        );
    }

    @Test
    public void endedLinksSendDisconnected() {
        // The disconnected event names the interface UUID used at connect, and a message that
        // depends on how the link ended.
        String event = "BluetoothClassic event disconnected {\"deviceId\":\"" + PRINTER
            + "\",\"interfaceId\":\"00001101-0000-1000-8000-00805F9B34FB\",\"message\":";
        connected();
        // Dropping the remote stream reports a lost link, and the device is no longer connected.
        assertEquals(List.of(event + "\"Device connection was lost\"}"), host.line("drop " + PRINTER));
        assertEquals(List.of("BluetoothClassic.isConnected resolve {\"connected\":false}"), host.line("BluetoothClassic.isConnected " + DEVICE));
        // Each case ends the link, so the test reconnects before the next case; a manual
        // disconnect prints the event before the resolve.
        connected();
        assertEquals(
            List.of(event + "\"Device was manually disconnected\"}", "BluetoothClassic.disconnect resolve {}"),
            host.line("BluetoothClassic.disconnect " + DEVICE)
        );
        connected();
        assertEquals(
            List.of(event + "\"Device was manually disconnected\"}", "BluetoothClassic.disconnectAll resolve {}"),
            host.line("BluetoothClassic.disconnectAll")
        );
        connected();
        // Destroy prints only the pending discovery's resolve with no devices, and leaves the
        // printer disconnected.
        host.line("&BluetoothClassic.discoverUnpaired");
        assertEquals(List.of("BluetoothClassic.discoverUnpaired resolve {\"devices\":[]}"), host.line("destroy"));
        assertEquals(List.of("BluetoothClassic.isConnected resolve {\"connected\":false}"), host.line("BluetoothClassic.isConnected " + DEVICE));
    }

    @Test
    public void connectRejectsWhatCannotConnect() {
        // Checks run in this order: a disabled adapter comes first, then the missing connect
        // permission, which is reported under CONNECT_FAILED.
        host.line("bluetooth off");
        assertEquals(List.of("BluetoothClassic.connect reject BLUETOOTH_DISABLED Bluetooth is disabled."), host.line(CONNECT));
        host.line("bluetooth on");
        assertEquals(
            List.of("BluetoothClassic.connect reject CONNECT_FAILED Bluetooth Connect permission not granted."),
            host.line(CONNECT)
        );
        host.line("grant " + CONNECT_PERMISSION);
        // With the permission granted, a deviceId that is not an address and then a missing
        // interfaces list each reject as INVALID_ARGUMENT.
        assertEquals(
            List.of("BluetoothClassic.connect reject INVALID_ARGUMENT Could not connect to printer"),
            host.line("BluetoothClassic.connect {\"deviceId\": \"printer\", \"interfaces\": [\"00001101-0000-1000-8000-00805F9B34FB\"]}")
        );
        assertEquals(
            List.of("BluetoothClassic.connect reject INVALID_ARGUMENT interfaces is required"),
            host.line("BluetoothClassic.connect " + DEVICE)
        );
        // Without a link, a write rejects NO_CONNECTION.
        assertEquals(
            List.of("BluetoothClassic.write reject NO_CONNECTION No Interface"),
            host.line("BluetoothClassic.write {\"deviceId\": \"" + PRINTER + "\", \"data\": \"UFJJTlQ=\"}")
        );
    }

    @Test
    public void adapterStateAndSettings() {
        host.line("bluetooth off");
        assertEquals(List.of("BluetoothClassic.isEnabled resolve {\"enabled\":false}"), host.line("BluetoothClassic.isEnabled"));
        // The queued cancel answers the enable screen; the screen prints before the rejection
        // because the host prints started screens before each answer.
        host.line("answer cancel");
        assertEquals(
            List.of("started android.bluetooth.adapter.action.REQUEST_ENABLE", "BluetoothClassic.enable reject BLUETOOTH_DISABLED User did not enable Bluetooth"),
            host.line("BluetoothClassic.enable")
        );
        // An ok answer also turns the shadow adapter on, so enable resolves and isEnabled then
        // reads true.
        host.line("answer ok");
        assertEquals(
            List.of("started android.bluetooth.adapter.action.REQUEST_ENABLE", "BluetoothClassic.enable resolve {}"),
            host.line("BluetoothClassic.enable")
        );
        assertEquals(List.of("BluetoothClassic.isEnabled resolve {\"enabled\":true}"), host.line("BluetoothClassic.isEnabled"));
        assertEquals(
            List.of("started android.settings.BLUETOOTH_SETTINGS", "BluetoothClassic.showBluetoothSettings resolve {}"),
            host.line("BluetoothClassic.showBluetoothSettings")
        );
        // Only the start of the line is checked, since just the unimplemented kind matters here.
        assertTrue(host.line("BluetoothClassic.getBluetoothState").get(0).startsWith("BluetoothClassic.getBluetoothState unimplemented"));
    }
}
