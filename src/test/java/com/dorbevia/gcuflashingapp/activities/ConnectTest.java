/*
 * Drives the app's connect flow against a simulated unit. syncAndPlug() syncs the first category
 * from the release server through the UI and plugs the unit in; signIn() fills in and submits the
 * customer dialog. The tests then check the bytes written to the unit, the static identity fields
 * and device map on MainActivity, the dialogs shown, and whether flashing is enabled. Other tests
 * cover the USB status broadcasts and the cleanup of receivers.
 */
package com.dorbevia.gcuflashingapp.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import app.config.constants.Constants;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.launcher.AppHost;
import com.dorbevia.gcuflashingapp.methods.UsbService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The USB test stops the host itself and sets it to null, so it is not stopped twice.
        if (host != null) {
            host.stop();
        }
    }

    /** Starts the app, syncs the Genset category from the release server and plugs the unit in. */
    private void syncAndPlug() {
        // YES, the first row and save choose the first category and start the sync; the unit is
        // plugged in only after the download completes.
        main = host.start();
        host.tap("YES");
        host.row(0);
        host.menu("action_save");
        assertTrue(host.screen(), host.waitForText("Data downloaded successfully", 60000));
        host.plug();
        assertTrue(host.screen(), host.screen().contains("Device ready"));
    }

    /**
     * Types the credentials and submits them without waiting; callers wait for the expected text.
     */
    private void signIn(String name, String password) {
        host.click("imageButtonConnect");
        host.type("customerName", name);
        host.type("customerPassword", password);
        host.click("btnSignIn");
    }

    private void waitFor(String text) {
        assertTrue(host.screen(), host.waitForText(text, 10000));
    }

    private boolean flashEnabled() {
        return main.findViewById(R.id.imageButtonFlash).isEnabled();
    }

    /** Disconnects: the app writes HEADER_BYTES_2 and goes back to Connect. */
    private void disconnect() {
        // Clears the recorded writes first, so the single write after the click must be the
        // disconnect header. The screen check accepts either form in which the Connect label
        // appears.
        host.unit.clear();
        host.click("imageButtonConnect");
        assertTrue(host.waitFor(() -> host.screen().contains("Device disconnected"), 10000));
        assertEquals(1, host.unit.writes().size());
        assertArrayEquals(Constants.HEADER_BYTES_2, host.unit.writes().get(0));
        assertTrue(host.screen(), host.screen().contains("[Connect]") || host.screen().contains("\nConnect\n"));
        assertFalse(flashEnabled());
    }

    @Test
    public void signInConnectsAndReadsUnitIdentityAndDeviceMap() {
        syncAndPlug();
        host.click("imageButtonConnect");
        host.click("btnSignIn");
        // Empty fields and a wrong password are both rejected before anything is written to the
        // unit.
        assertTrue(host.screen(), host.screen().contains("Please enter all fields"));
        host.type("customerName", "fieldtech");
        host.type("customerPassword", "wrong");
        host.click("btnSignIn");
        assertTrue(host.screen(), host.screen().contains("Invalid customer name or password"));
        assertTrue(host.unit.writes().isEmpty());
        host.type("customerPassword", "gcu1234");
        host.click("btnSignIn");
        // Unit revision 3 = product revision 3.
        waitFor("Needs Re-Flash");
        assertEquals("CUST01", main.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getString("customerCode", ""));
        List<byte[]> writes = host.unit.writes();
        // Sign-in writes exactly two headers in order: HEADER_BYTES_1, then HEADER_BYTES_3.
        assertEquals(2, writes.size());
        assertArrayEquals(Constants.HEADER_BYTES_1, writes.get(0));
        assertArrayEquals(Constants.HEADER_BYTES_3, writes.get(1));
        assertEquals("GC510", MainActivity.productId);
        assertEquals("01000203", MainActivity.pcbCode);
        assertEquals("3.0", MainActivity.deviceRevision);
        assertEquals("GC510 Genset Controller", MainActivity.deviceName);
        assertEquals("008000", MainActivity.deviceConfig.get("FirmwareStartAddress"));
        assertEquals("0007D000", MainActivity.deviceConfig.get("CFGZNumericData"));
        // Java bytes are signed, so -128 here is the byte 0x80.
        assertEquals("[0, 5, 0, -128, 0, 0]", Arrays.toString(MainActivity.flashCommands.get("FLASH_FIRMWARE_COMMAND")));
        // Declining the re-flash connects the unit without enabling the flash button.
        host.tap("NO");
        waitFor("Connected to GC510 Genset Controller");
        assertTrue(host.screen().contains("Disconnect"));
        assertFalse(flashEnabled());
        disconnect();
    }

    @Test
    public void unitRevisionAgainstProductRevisionDecidesUpdate() {
        syncAndPlug();
        // Revision 2 is below the product revision 3, so flashing is offered. Revision 12 is above
        // it, and "No update required." shows that the comparison is numeric, since as text "12"
        // would sort before "3".
        host.unit.revision = 2;
        signIn("fieldtech", "gcu1234");
        waitFor("Connected to GC510 Genset Controller");
        assertTrue(flashEnabled());
        assertEquals("2.0", MainActivity.deviceRevision);
        disconnect();

        host.unit.revision = 12;
        signIn("fieldtech", "gcu1234");
        waitFor("No update required.");
        assertEquals("12.0", MainActivity.deviceRevision);
        assertTrue(host.screen().contains("Connected to GC510 Genset Controller"));
        assertFalse(flashEnabled());
        host.tap("OK");
        disconnect();

        // The second customer maps to CUST02, and the test expects no release for this device
        // under that code.
        signIn("othercust", "other5678");
        waitFor("Update for selected device Not Available");
        assertEquals("CUST02", main.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getString("customerCode", ""));
        assertFalse(flashEnabled());
    }

    @Test
    public void usbServiceBroadcastsShowTheirStatus() {
        main = host.start();
        shadowOf(host.app).clearBroadcastIntents();
        // Plugs the unit in without USB permission. Because a device is found, no ACTION_NO_USB
        // broadcast may be sent.
        host.plug(false);
        // A device was found, so there is no "no USB" news.
        assertFalse(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent -> intent.getAction().equals(UsbService.ACTION_NO_USB)));
        assertTrue(host.screen(), host.screen().contains("USB permission not granted"));
        host.unplug();
        assertTrue(host.screen(), host.screen().contains("Please connect the device\n"));
        assertTrue(host.screen(), host.screen().contains("-- toast --\nDevice disconnected"));
        host.plug();
        assertTrue(host.screen(), host.screen().contains("Device ready"));
        // settle() lets the broadcast reach its receiver before the screen is read.
        host.app.sendBroadcast(new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED"));
        host.settle();
        assertTrue(host.screen(), host.screen().contains("USB device not supported"));
        // A destroyed service leaves no receiver behind.
        host.stop();
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
        host = null;
    }
}
