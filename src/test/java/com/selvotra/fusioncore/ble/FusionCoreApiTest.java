/*
 * Checks the Bluetooth LE plug-in against Robolectric's shadow adapter, device and GATT: enabling
 * Bluetooth and location, scanning, connecting, queued writes, notifications, signal strength, and
 * the disconnect and reconnect paths. setUp resets the singleton, turns on the BLE feature and the
 * adapter, and names one remote device, which plays every peripheral the scans report. scan feeds
 * advertisements to the plug-in's scan callback once it is registered. answer then plays the
 * device's side of a connection by calling the plug-in's GATT callback by hand, in the order a
 * device would: connection state, service discovery, descriptor write. Because the shadow's own
 * callback is replaced with an empty one, the test alone decides when each GATT answer reaches the
 * plug-in.
 */
package com.selvotra.fusioncore.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.selvotra.UnityTestHost;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FusionCoreApiTest {

    /**
     * The test's names for the integers that getConnectionState answers, compared directly against
     * the plug-in's states.
     */
    private static final int CONNECTING = 1, AWAITING_DISCOVERY = 2, SETTING_UP_NOTIFICATIONS = 3, CONNECTED = 4,
            DISCONNECTED = 0, DISCONNECTING = 5;
    /**
     * Every simulated GATT callback below reports this success status.
     */
    private static final int OK = BluetoothGatt.GATT_SUCCESS;

    private Activity activity;
    private BluetoothAdapter adapter;
    private FusionCoreApi api;
    private BluetoothDevice device;

    // The device's GATT server, and the plug-in's callback that its answers go to
    private BluetoothGatt gatt;
    /**
     * The plug-in's GATT callback, captured in answer so the test can call it directly as the
     * device's answers.
     */
    private BluetoothGattCallback plugin;
    private BluetoothGattCharacteristic readCharacteristic, writeCharacteristic;

    @Before
    public void setUp() throws Exception {

        // launch clears the plug-in's static instance; the BLE feature and the enabled adapter are
        // set up before getInstance is called.
        activity = UnityTestHost.launch(FusionCoreApi.class).get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Every advertisement in these tests comes from this one named device, so repeated reports
        // update one discovered entry.
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("FusionCore");
        api = FusionCoreApi.getInstance();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts, so a condition that never
     * holds fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {

        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Scans while the device advertises the given records, each heard at its own signal strength. */
    private void scan(byte[]... advertisements) throws InterruptedException {

        // The scan starts in the background, so isScanningForDevices is true at once, but its scan
        // callback is registered later; the await makes sure the callback exists before any
        // advertisement is fed to it.
        api.scanForDevices(200);
        assertTrue(api.isScanningForDevices());
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        for (byte[] advertisement : advertisements) {
            // The reported strength is -60 minus the record's length: the 11-byte ADVERTISEMENT is
            // heard at -71 and the 8-byte record at -68.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60 - advertisement.length, advertisement);
        }
        // No stop call is made; the wait relies on the 200 passed to scanForDevices ending the
        // scan on its own.
        await(() -> !api.isScanningForDevices());
    }

    /**
     * connect feeds only this record, and getDiscoveredDevice(0) then succeeds, so this record
     * alone is enough for the device to be listed.
     */
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 3, (byte)0xFF, 0x0A, 0x0B, 3, 0x09, 'F', 'C'};

    /** Finds the device, connects, and answers as a device does, with a notifying read characteristic if asked. */
    private FusionCoreConnection connect(boolean canNotify) throws InterruptedException {

        // Runs queued main-thread work, such as the plug-in's fragment attaching, before the scan
        // begins.
        UnityTestHost.idle();
        scan(ADVERTISEMENT);
        // The connection stays CONNECTING until answer plays the device's side.
        final FusionCoreConnection connection = api.getDiscoveredDevice(0).connect();
        assertEquals(CONNECTING, connection.getConnectionState());
        answer(connection, 0, canNotify);
        return connection;
    }

    /** Answers on the connection's GATT handle with the given number, as the device does. */
    private void answer(FusionCoreConnection connection, int handle, boolean canNotify) {

        // The handle number counts GATT connections opened to the device: 0 for the first connect
        // and 1 after one reconnect.
        gatt = shadowOf(device).getBluetoothGatts().get(handle);
        plugin = shadowOf(gatt).getGattCallback();
        // The shadow's own callback is swapped for an empty one, so callbacks that the shadow
        // raises by itself go nowhere, and the plug-in hears only what the test sends through
        // plugin.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});

        final BluetoothGattService service = new BluetoothGattService(FusionCoreApi.TANTOS_TRANSPORT_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristics take index 0 of the plug-in's UUID arrays. The read characteristic
        // carries the client configuration descriptor that the plug-in writes to turn on
        // notifications.
        readCharacteristic = new BluetoothGattCharacteristic(FusionCoreApi.TANTOS_READ_CHARACTERISTIC_UUID[0],
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        readCharacteristic.addDescriptor(new BluetoothGattDescriptor(FusionCoreApi.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        writeCharacteristic = new BluetoothGattCharacteristic(FusionCoreApi.TANTOS_WRITE_CHARACTERISTIC_UUID[0],
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(readCharacteristic);
        service.addCharacteristic(writeCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        if (canNotify) {
            // Without this permission, turning on notifications for the read characteristic fails,
            // which disconnectsDeviceThatCannotNotify relies on.
            shadowOf(gatt).allowCharacteristicNotification(readCharacteristic);
        }

        // A connected state moves the plug-in to AWAITING_DISCOVERY; the discovered services then
        // move it on to SETTING_UP_NOTIFICATIONS when notifications can be set up.
        plugin.onConnectionStateChange(gatt, OK, BluetoothProfile.STATE_CONNECTED);
        assertEquals(AWAITING_DISCOVERY, connection.getConnectionState());
        plugin.onServicesDiscovered(gatt, OK);
        if (canNotify) {
            assertEquals(SETTING_UP_NOTIFICATIONS, connection.getConnectionState());
            // Data sent before the connection is set up is dropped
            connection.sendToNextCharacteristic(new byte[] {9});
            // The byte 9 sent during setup was not written: the latest bytes on the GATT are still
            // the descriptor's enable-notification value.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
            // The successful descriptor write ends setup, which leaves the connection CONNECTED,
            // as connects asserts.
            plugin.onDescriptorWrite(gatt, readCharacteristic.getDescriptor(FusionCoreApi.CLIENT_CHARACTERISTIC_CONFIG_UUID), OK);
        }
    }

    /** B1, with the enable request made before the fragment attaches. */
    @Test
    public void checksAndEnablesBluetooth() throws Exception {

        assertTrue(FusionCoreApi.isBluetoothLESupported());
        api.requestEnableBluetooth();
        // The request is made before the fragment attaches, yet already counts as waiting; the
        // enable intent is only started during the idle that follows.
        assertTrue(api.isWaitingForUserResponse());
        UnityTestHost.idle();
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The result arrives with null data, and the plug-in must still clear its wait.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(api.isWaitingForUserResponse());
        assertTrue(api.isBluetoothEnabled());
        // Disabling the adapter afterwards turns isBluetoothEnabled false, so the plug-in reads
        // the adapter on each call rather than keeping the answer from the enable request.
        shadowOf(adapter).setEnabled(false);
        assertFalse(api.isBluetoothEnabled());
    }

    /** B2 */
    @Test
    public void checksAndEnablesLocation() {

        UnityTestHost.idle();
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(api.isLocationEnabledOrNotNeededForBluetooth());
        api.requestEnableLocation();
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        // The setting is switched on before the result is delivered, since only the live setting,
        // not the result code, decides the check below.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(api.isWaitingForUserResponse());
        assertTrue(api.isLocationEnabledOrNotNeededForBluetooth());

        // Coarse location isn't granted yet, and no rationale is due before the first request.
        assertFalse(api.isLocationPermittedOrNotNeededForBluetooth());
        assertFalse(api.shouldExplainNeedForLocationServices());
        api.requestPermitLocation();
        UnityTestHost.grantRequested(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(api.isWaitingForUserResponse());
        assertTrue(api.isLocationPermittedOrNotNeededForBluetooth());
    }

    /**
     * B3: the manufacturer data is cut out of the advertisement; a device seen again is updated, not
     * added; an advertisement without manufacturer data adds nothing.
     */
    @Test
    public void scansForDevices() throws Exception {

        UnityTestHost.idle();
        // This record carries no manufacturer data, so the scan lists nothing.
        scan(new byte[] {2, 0x01, 0x06, 3, 0x09, 'F', 'C'});
        assertEquals(0, api.getNumberOfDevicesDiscovered());

        // Two records from the same device give one entry; the second record's data and strength
        // replace the first's.
        scan(ADVERTISEMENT, new byte[] {5, (byte)0xFF, 1, 2, 3, 4, 0, 0});
        // The scan removes its callback from the adapter once it ends.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(1, api.getNumberOfDevicesDiscovered());
        final FusionCoreDiscoveredDevice found = api.getDiscoveredDevice(0);
        assertEquals("FusionCore", found.getName());
        // Updated by the last advertisement, heard at -60 less its 8 bytes
        assertEquals(-68, found.getRssi());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, found.getManufacturerSpecificData());
        assertTrue(found.getLastSeen() > 0);

        // A scan set to run 60000 ms is cut short by shutdown, which stops the scan, removes its
        // callback and empties the discovered list.
        api.scanForDevices(60000);
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        api.shutdown();
        assertFalse(api.isScanningForDevices());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(0, api.getNumberOfDevicesDiscovered());
    }

    /** B4 */
    @Test
    public void connects() throws Exception {

        assertEquals(CONNECTED, connect(true).getConnectionState());
    }

    /** A device whose read characteristic can't notify is disconnected. */
    @Test
    public void disconnectsDeviceThatCannotNotify() throws Exception {

        // A read characteristic that can't notify makes the plug-in drop the device: setup ends in
        // DISCONNECTING, not CONNECTED.
        assertEquals(DISCONNECTING, connect(false).getConnectionState());
    }

    /** B5: one GATT write at a time, the next after the write callback; the packet's end is timed after them. */
    @Test
    public void sendsOneWriteAtATime() throws Exception {

        final FusionCoreConnection connection = connect(true);
        connection.sendToNextCharacteristic(new byte[] {1});
        connection.sendToNextCharacteristic(new byte[] {2});
        // The end-of-packet marker joins the same queue as the writes.
        connection.notifyEndOfPacketQueued();
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
        // Only the first write goes out at once; the second write and the end marker wait, hence a
        // queue size of 2.
        assertEquals(2, connection.getGattOperationQueueSize());

        plugin.onCharacteristicWrite(gatt, writeCharacteristic, OK);
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
        // The first write callback releases the second write, leaving only the end marker queued;
        // the sent time is still 0 because the packet's end has not been reached.
        assertEquals(1, connection.getGattOperationQueueSize());
        assertEquals(0, connection.getLastPacketSentTime());

        plugin.onCharacteristicWrite(gatt, writeCharacteristic, OK);
        assertEquals(0, connection.getGattOperationQueueSize());
        // The second callback drains the queue, and the end marker then records a positive sent
        // time.
        assertTrue(connection.getLastPacketSentTime() > 0);
    }

    /** A write that the device dropped in the middle of does not hold up writes on the next connection. */
    @Test
    public void sendsAfterDroppedWrite() throws Exception {

        final FusionCoreConnection connection = connect(true);
        connection.sendToNextCharacteristic(new byte[] {1});
        // The device drops the link while write {1} is still waiting for its callback, and that
        // callback never comes.
        plugin.onConnectionStateChange(gatt, OK, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(connection.reconnect());
        answer(connection, 1, true);
        assertEquals(CONNECTED, connection.getConnectionState());
        connection.sendToNextCharacteristic(new byte[] {2});
        // On the new connection {2} is written at once, so the unanswered write from the old
        // connection doesn't block the queue.
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
    }

    /** B6 */
    @Test
    public void receivesOldestFirst() throws Exception {

        final FusionCoreConnection connection = connect(true);
        assertFalse(connection.hasData());
        readCharacteristic.setValue(new byte[] {1});
        // Each notification is queued in arrival order; reading from an empty queue answers null.
        plugin.onCharacteristicChanged(gatt, readCharacteristic);
        readCharacteristic.setValue(new byte[] {2});
        plugin.onCharacteristicChanged(gatt, readCharacteristic);
        assertTrue(connection.hasData());
        assertArrayEquals(new byte[] {1}, connection.receiveNextCharacteristicUpdate());
        assertArrayEquals(new byte[] {2}, connection.receiveNextCharacteristicUpdate());
        assertFalse(connection.hasData());
        assertNull(connection.receiveNextCharacteristicUpdate());
    }

    /** B7 */
    @Test
    public void updatesSignalStrength() throws Exception {

        final FusionCoreConnection connection = connect(true);
        connection.requestRssiUpdate();
        plugin.onReadRemoteRssi(gatt, -42, OK);
        // The read strength updates both the connection and the discovered device entry it came
        // from.
        assertEquals(-42, connection.getLastRssi());
        assertEquals(-42, api.getDiscoveredDevice(0).getRssi());
    }

    /** B8: disconnect, reconnect, disconnect(true) connecting again once the disconnect completes, close. */
    @Test
    public void disconnectsAndReconnects() throws Exception {

        final FusionCoreConnection connection = connect(true);
        connection.disconnect();
        assertEquals(DISCONNECTING, connection.getConnectionState());
        plugin.onConnectionStateChange(gatt, OK, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(DISCONNECTED, connection.getConnectionState());
        // The disconnect callback moves the state to DISCONNECTED and closes the old GATT handle.
        assertTrue(shadowOf(gatt).isClosed());

        assertTrue(connection.reconnect());
        assertEquals(CONNECTING, connection.getConnectionState());
        // reconnect opened a second handle on the device, index 1.
        gatt = shadowOf(device).getBluetoothGatts().get(1);
        connection.disconnect(true);
        assertEquals(DISCONNECTING, connection.getConnectionState());
        plugin.onConnectionStateChange(gatt, OK, BluetoothProfile.STATE_DISCONNECTED);
        // disconnect(true) connects again once the disconnect completes, so the state returns to
        // CONNECTING and a third handle is opened.
        assertEquals(CONNECTING, connection.getConnectionState());
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());

        gatt = shadowOf(device).getBluetoothGatts().get(2);
        connection.close();
        // close closes the handle that is current, the third one.
        assertTrue(shadowOf(gatt).isClosed());
    }
}
