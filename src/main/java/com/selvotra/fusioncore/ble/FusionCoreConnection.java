package com.selvotra.fusioncore.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Wrapper for a Tantos connection, one instance of this class wraps one connection
 * instance. This class facilitates GATT commands and notifications.
 */
public class FusionCoreConnection {
	private static final boolean VERBOSE = false;

	/**
	 * getConnectionState exposes the ordinal, so callers see these values as 0 to 5. Reordering or
	 * inserting entries changes those numbers.
	 */
	private enum ConnectionState
	{
		DISCONNECTED,
		CONNECTING,
		AWAITING_DISCOVERY,
		SETTING_UP_NOTIFICATIONS,
		CONNECTED,
		DISCONNECTING
	}

	private interface GattOperation
	{
		/**
		 * Executes the operation on a GATT context.
		 * @return true if the operation was started, false if it immediately failed
		 */
		boolean run();
	}

	private final class BluetoothIO
	{
		private final List<BluetoothGattCharacteristic> gattReadCharacteristics;
		private final List<BluetoothGattCharacteristic> gattWriteCharacteristics;

		private int txCharIndex;

		public BluetoothIO()
		{
			txCharIndex = 0;
			gattReadCharacteristics = new ArrayList<BluetoothGattCharacteristic>(FusionCoreApi.TANTOS_READ_CHARACTERISTIC_UUID.length);
			gattWriteCharacteristics = new ArrayList<BluetoothGattCharacteristic>(FusionCoreApi.TANTOS_WRITE_CHARACTERISTIC_UUID.length);
		}

		/**
		 * Adds a characteristic to the list of characteristics which we can TX/RX data on.
		 * @param characteristic Characteristic to use
		 * @param isWrite true for a characteristic to write to, false for one to read from
		 */
		public void addCharacteristic(BluetoothGattCharacteristic characteristic, boolean isWrite)
		{
			if (isWrite)
				gattWriteCharacteristics.add(characteristic);
			else
				gattReadCharacteristics.add(characteristic);
		}

		public void writeToNextCharacteristic(final byte[] data)
		{
			// Pre-incrementing rotates writes across the write characteristics, starting at index
			// 1: with three of them, writes go to 1, 2, 0, 1, and so on. Without any write
			// characteristic the data is dropped.
			if (gattWriteCharacteristics.isEmpty())
			{
				Log.e("FusionCoreApi", "No characteristic to write to");
				return;
			}
			final BluetoothGattCharacteristic txCharacteristic = gattWriteCharacteristics.get(++txCharIndex % gattWriteCharacteristics.size());

			queueGattOperation(new GattOperation() {
				@Override
				public boolean run() {
					boolean success = false;

					if (!txCharacteristic.setValue(data))
					{
						Log.e("FusionCoreApi", "Failed to write to characteristic (local value): " + txCharacteristic.getUuid());
					}
					else if (!gatt.writeCharacteristic(txCharacteristic))
					{
						Log.e("FusionCoreApi", "Failed to write to characteristic (send): " + txCharacteristic.getUuid());
					}
					else
						success = true;

					return success;
				}});
		}
	}

	private long lastPacketSentTime;
	/**
	 * This is shared by all connections and appears only in log messages.
	 */
	private static int connectionOpenCount = 0;

	private final FusionCoreDiscoveredDevice discoveredDevice;
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothIO bluetoothIO;
	private final ArrayDeque<GattOperation> gattOperationQueue;
	private final ArrayDeque<byte[]> receivedData;
	private volatile boolean gattOperationInProgress;
	private volatile ConnectionState connectionState;
	private volatile boolean wantReconnect;

	/**
	 * Only one GATT operation runs at a time. The completion callback of a started operation calls
	 * this again to start the next. An operation that returns false produces no callback, so the
	 * next one is started here straight away. Everything runs while the queue lock is held.
	 */
	private void executeNextGattOperation() {
		GattOperation operation;
		synchronized(gattOperationQueue) {
			operation = gattOperationQueue.poll();
			if (operation != null) {
				gattOperationInProgress = true;
				if (!operation.run()) {
					gattOperationInProgress = false;
					executeNextGattOperation();
				}
			} else
				gattOperationInProgress = false;
		}
	}

	private void queueGattOperation(GattOperation operation)
	{
		synchronized (gattOperationQueue)
		{
			gattOperationQueue.offer(operation);

			// If an operation is already in flight, its completion callback will pick this one up.
			// Only an idle queue is started from here.
			if (!gattOperationInProgress)
				executeNextGattOperation();
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		// Notification setup is chained through descriptor writes outside the operation queue.
		// Each onDescriptorWrite for the config descriptor triggers the next characteristic until
		// this queue is empty.
		private Queue<BluetoothGattCharacteristic> pendingEnableNotifications;

		private void enableServerSideNotifications(BluetoothGattCharacteristic characteristic)
		{
			BluetoothGattDescriptor configDescriptor = characteristic.getDescriptor(FusionCoreApi.CLIENT_CHARACTERISTIC_CONFIG_UUID);
			if (configDescriptor != null)
			{
				Log.d("FusionCoreApi", "Requesting notifications for " + characteristic.getUuid());
				configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (!gatt.writeDescriptor(configDescriptor))
				{
					// No callback follows a write that didn't start, so the chain moves on here.
					Log.e("FusionCoreApi", "Failed to request notifications for " + characteristic.getUuid());
					enableNextNotification();
				}
			}
			else
			{
				Log.e("FusionCoreApi", "Somehow didn't get config descriptor");
				enableNextNotification();
			}
		}

		private void enableNextNotification()
		{
			final BluetoothGattCharacteristic nextCharacteristic = pendingEnableNotifications.poll();
			if (nextCharacteristic != null)
				enableServerSideNotifications(nextCharacteristic);
			else
			{
				// Read characteristics are added only after a successful descriptor write. An
				// empty list therefore means no notification was enabled, so the connection is
				// dropped instead of reporting CONNECTED.
				if (bluetoothIO.gattReadCharacteristics.isEmpty())
				{
					Log.e("FusionCoreApi", "Enabled notifications on no characteristics!");
					disconnect();
				}
				else
					setConnectionState(ConnectionState.CONNECTED);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications are appended in arrival order and drained by
			// receiveNextCharacteristicUpdate.
			synchronized (gattCallback) {
				byte[] data = characteristic.getValue();
				synchronized (receivedData) {
					receivedData.add(data);
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.w("FusionCoreApi", "Unexpected read callback for characteristic " + characteristic.getUuid());
			// Any read completion frees the operation slot so the queue does not stall.
			executeNextGattOperation();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// A write completion is the signal that the queued write finished, so the next
			// operation can start.
			executeNextGattOperation();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.e("FusionCoreApi", "Error status on connection state change (to connected) for bluetooth device: " + device.getAddress() + " (status = " + status + ", COC: " + connectionOpenCount + ")");
					disconnect();
				} else {
					Log.d("FusionCoreApi", "Connected to BLE device (status = " + status + ", COC: " + connectionOpenCount + ")");
					if (!gatt.discoverServices())
						Log.e("FusionCoreApi", "Service discovery was not started when we expected it to be!");
					setConnectionState(ConnectionState.AWAITING_DISCOVERY);
				}
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				if (status != BluetoothGatt.GATT_SUCCESS)
					Log.e("FusionCoreApi", "Error status on connection state change (to disconnected) for bluetooth device: " + device.getAddress() + " (status = " + status + ", COC: " + connectionOpenCount + ")");
				Log.d("FusionCoreApi", "Disconnected from bluetooth device: " + device.getAddress() + ", COC: " + connectionOpenCount);
				setConnectionState(ConnectionState.DISCONNECTED);
				// Queued operations belong to the closed GATT handle, so they are dropped before
				// it is closed, along with the one in flight, whose callback won't come.
				synchronized (gattOperationQueue) {
					gattOperationQueue.clear();
					gattOperationInProgress = false;
				}
				gatt.close();
				connectionOpenCount--;
				// wantReconnect is set by disconnect(true) and consumed once. A null handle from
				// connectGatt leaves the state DISCONNECTED.
				if (wantReconnect) {
					wantReconnect = false;

					final BluetoothGatt newGatt = device.connectGatt(
							UnityPlayer.currentActivity.getApplicationContext(), false, gattCallback);
					if (newGatt != null) {
						setConnectionState(ConnectionState.CONNECTING);
						FusionCoreConnection.this.gatt = newGatt;
					}
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.w("FusionCoreApi", "Got read notification to unexpected descriptor UUID: " + descriptor.getUuid());
			executeNextGattOperation();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Config descriptor writes belong to the notification chain, so they continue it via
			// enableNextNotification and not via the operation queue.
			if (descriptor.getUuid().equals(FusionCoreApi.CLIENT_CHARACTERISTIC_CONFIG_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Log.d("FusionCoreApi", "Enabled server side notifications for " + descriptor.getCharacteristic().getUuid());
					// A read characteristic counts only once the device has confirmed the
					// descriptor write.
					bluetoothIO.addCharacteristic(descriptor.getCharacteristic(), false);
				}
				else
					Log.e("FusionCoreApi", "Failed to enable notifications for UUID: " + descriptor.getCharacteristic().getUuid());
				enableNextNotification();
			} else {
				Log.e("FusionCoreApi", "Got write notification to unexpected descriptor UUID: " + descriptor.getUuid());
				// Any other descriptor write is treated as the completion of a queued operation.
				executeNextGattOperation();
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				Log.d("FusionCoreApi", "MTU to " + device.getAddress() + " is now " + mtu);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				discoveredDevice.updateRssiData(rssi);
			// The RSSI result is stored only on success, but the slot is released either way.
			executeNextGattOperation();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService tantosTransport = gatt.getService(FusionCoreApi.TANTOS_TRANSPORT_SERVICE_UUID);
				if (tantosTransport == null)
				{
					Log.e("FusionCoreApi", "Device has no transport service");
					disconnect();
					return;
				}

				bluetoothIO = new BluetoothIO();

				pendingEnableNotifications = new LinkedList<BluetoothGattCharacteristic>();
				for (int i = 0; i < FusionCoreApi.TANTOS_READ_CHARACTERISTIC_UUID.length; i++)
				{
					BluetoothGattCharacteristic characteristic = tantosTransport.getCharacteristic(FusionCoreApi.TANTOS_READ_CHARACTERISTIC_UUID[i]);
					if (characteristic != null)
					{
						if (!gatt.setCharacteristicNotification(characteristic, true))
							Log.e("FusionCoreApi", "Failed to enable notifications for characteristic: " + characteristic.getUuid());
						else
						{
							characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							pendingEnableNotifications.add(characteristic);
						}
					}
				}

				for (int i = 0; i < FusionCoreApi.TANTOS_WRITE_CHARACTERISTIC_UUID.length; i++)
				{
					BluetoothGattCharacteristic characteristic = tantosTransport.getCharacteristic(FusionCoreApi.TANTOS_WRITE_CHARACTERISTIC_UUID[i]);
					if (characteristic != null)
						bluetoothIO.addCharacteristic(characteristic, true);
				}

				// The state is set before the chain starts, because the chain may end in CONNECTED
				// or disconnect synchronously.
				setConnectionState(ConnectionState.SETTING_UP_NOTIFICATIONS);

				enableNextNotification();
			}
			else
			{
				Log.e("FusionCoreApi", "onServicesDiscovered failed: " + status);
				disconnect();
			}
		}
	};

	private void setConnectionState(ConnectionState connectionState)
	{
		Log.d("FusionCoreApi", "ConnectionState -> " + connectionState);
		this.connectionState = connectionState;
	}

	/**
	 * Main constructor for this class, constructs a connection to a device.
	 * @param device Device to create a connection to
	 * @throws RemoteException Thrown when the connection fails to build
	 */
	public FusionCoreConnection(FusionCoreDiscoveredDevice device) throws RemoteException
	{
		gattOperationQueue = new ArrayDeque<FusionCoreConnection.GattOperation>();
		receivedData = new ArrayDeque<byte[]>();
		gattOperationInProgress = false;
		wantReconnect = false;
		discoveredDevice = device;
		this.device = this.discoveredDevice.getDevice();
		gatt = this.device.connectGatt(UnityPlayer.currentActivity.getApplicationContext(), false, gattCallback);
		// The count is raised before the null check, so it is incremented even when the
		// constructor throws.
		connectionOpenCount++;

		if (gatt == null)
		{
			throw new RemoteException("Failed to connect to remote GATT context");
		}

		// CONNECTING is set only once connectGatt returned a handle.
		setConnectionState(ConnectionState.CONNECTING);
	}

	/**
	 * Closes the connection, releasing its resources.
	 */
	public void close() {
		gatt.disconnect();
		gatt.close();
		FusionCoreConnection.connectionOpenCount--;
	}

	/**
	 * Disconnects from the device
	 */
	public void disconnect()
	{
		disconnect(false);
	}

	/**
	 * Disconnects from the device, optionally reconnecting once the disconnect completes.
	 * @param wantReconnect true to reconnect after disconnecting
	 */
	public void disconnect(boolean wantReconnect)
	{
		// Pending operations are discarded. The DISCONNECTED state, the close and any reconnect
		// happen later in onConnectionStateChange.
		setConnectionState(ConnectionState.DISCONNECTING);
		synchronized (gattOperationQueue) {
			gattOperationQueue.clear();
		}
		// This is read by onConnectionStateChange when the disconnect completes, so it is set first.
		this.wantReconnect = wantReconnect;
		gatt.disconnect();
	}

	/**
	 * Gets the current connection state as the ordinal of the state.
	 * @return The current connection state
	 */
	public int getConnectionState()
	{
		return connectionState.ordinal();
	}

	/**
	 * Determines how many GATT operations are currently outstanding.
	 * @return The number of GATT operations
	 */
	public int getGattOperationQueueSize() {
		// Returns the number of operations still queued, not counting one already in flight.
		return gattOperationQueue != null ? gattOperationQueue.size() : 0;
	}

	/**
	 * Gets the time the last packet was sent
	 * @return The time the last packet was sent
	 */
	public long getLastPacketSentTime() {
		return lastPacketSentTime;
	}

	/**
	 * Gets the last known RSSI value for this connection
	 * @return Last known RSSI in dbm
	 */
	public int getLastRssi()
	{
		return discoveredDevice.getRssi();
	}

	/**
	 * Determines if this connection has data that can be received.
	 * @return true if there is data that can be received, false if not.
	 */
	public boolean hasData()
	{
		synchronized (receivedData) {
			return !receivedData.isEmpty();
		}
	}

	/**
	 * Notifies this connection that the end of a packet has been queued for send.  The send time
	 * is recorded once all previously queued GATT operations have been run.
	 */
	public void notifyEndOfPacketQueued()
	{
		queueGattOperation(new GattOperation(){
			@Override
			public boolean run() {
				lastPacketSentTime = System.currentTimeMillis();
				// Returning false means no callback is awaited, so the queue moves straight on.
				// The timestamp is taken once every operation queued before it has completed its
				// callback.
				return false;
			}});
	}

	/**
	 * Reconnects if disconnected, otherwise disconnects and reconnects once the disconnect completes.
	 * @return false if a new connection could not be started, true otherwise.
	 */
	public boolean reconnect()
	{
		boolean success = true;

		// A new connection starts only from DISCONNECTED. In any other state the reconnect is
		// deferred until the disconnect callback.
		if (connectionState == ConnectionState.DISCONNECTED)
		{
			final BluetoothGatt newGatt = device.connectGatt(
					UnityPlayer.currentActivity.getApplicationContext(), false, gattCallback);
			if (newGatt != null) {
				setConnectionState(ConnectionState.CONNECTING);
				gatt = newGatt;
				connectionOpenCount++;
			} else {
				success = false;
			}
		} else
			disconnect(true);

		return success;
	}

	/**
	 * Returns null when nothing is queued. Data comes out oldest first.
	 */
	public byte[] receiveNextCharacteristicUpdate() {
		synchronized (receivedData) {
			return receivedData.poll();
		}
	}

	/**
	 * Requests an update to the RSSI value for this connection.
	 */
	public void requestRssiUpdate()
	{
		// The RSSI value arrives later through onReadRemoteRssi and updates discoveredDevice.
		if (connectionState == ConnectionState.CONNECTED)
		{
			queueGattOperation(new GattOperation(){
				@Override
				public boolean run() {
					return gatt.readRemoteRssi();
				}});
		}
	}

	/**
	 * Sends data to the next characteristic.
	 * @param data Data to send
	 */
	public void sendToNextCharacteristic(byte[] data)
	{
		// Outside CONNECTED the data is dropped without any signal to the caller.
		if (connectionState == ConnectionState.CONNECTED)
			bluetoothIO.writeToNextCharacteristic(data);
	}
}
