package com.selvotra.fusioncore.ble;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;
import android.util.Log;

/**
 * Container for a discovered FusionCore BLE device.  Can be used to create a connection if desired. 
 */
public class FusionCoreDiscoveredDevice {
	/**
	 * The lock on this instance keeps rssi, lastSeen and manufacturerData consistent with each
	 * other across updates.
	 */
	private final BluetoothDevice device;
	private long lastSeen;
	private int rssi;
	private byte[] manufacturerData;

	/**
	 * Internal constructor
	 * @param device Native bluetooth device object
	 * @param rssi Received signal strength in dBm
	 * @param manufacturerData Manufacturer specific data received from the Bluetooth advertisement
	 */
	FusionCoreDiscoveredDevice(BluetoothDevice device, int rssi, byte[] manufacturerData)
	{
		this.device = device;
		this.rssi = rssi;
		this.manufacturerData = manufacturerData;
		lastSeen = System.currentTimeMillis();
	}

	/**
	 * Connect to this device.
	 * @return The FusionCoreConnection instance if created, or null if we could not connect
	 */
	public FusionCoreConnection connect()
	{
		// Returns null when the connection could not be started.
		FusionCoreConnection result = null;

		try {
			result = new FusionCoreConnection(this);
		} catch (RemoteException e)
		{
			Log.e("FusionCoreApi", "Failed to connect to " + device.getAddress(), e);
		}

		return result;
	}

	/**
	 * Gets the underlying Android Bluetooth device interface
	 * @return The Android Bluetooth device interface for this discovered device
	 */
	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Check when we last saw this device, this will update if it is detected in new advertisements.
	 * @return The time of last visibility (using System.currentTimeMillis)
	 */
	public long getLastSeen() {
		synchronized (this)	// The following read in multiple steps, synchronize
		{
			return lastSeen;
		}
	}

	/**
	 * Get the data this device advertises as manufacturer specific data.
	 * @return The data advertised by this device in its manufacturer specific data.
	 */
	public byte[] getManufacturerSpecificData() {
		synchronized (this)	// Object might change out from under us
		{
			// Returns the stored array itself, so its contents can be seen by any holder of the
			// reference.
			return manufacturerData;
		}
	}

	/**
	 * Get the name that this device advertises.
	 * @return The device advertised name
	 */
	public String getName() {
		return device.getName();
	}

	/**
	 * Get the last known RSSI value.
	 * @return the last known RSSI in dBm
	 */
	public int getRssi() {
		synchronized (this)	// Int should be atomic, but we're doing two step update, so synch
		{
			return rssi;
		}
	}

	/**
	 * Updates the time stamp and RSSI data from an actual RSSI request
	 * @param rssi RSSI value obtained
	 */
	void updateRssiData(int rssi) {
		synchronized (this)	// Int should be atomic, but we're doing two step update, so synch
		{
			this.rssi = rssi;
			// A successful RSSI read also counts as having seen the device.
			lastSeen = System.currentTimeMillis();
		}
	}

	/**
	 * Updates the time stamp and RSSI data based on the last value received from a packet.
	 * @param rssi RSSI value received
	 * @param manufacturerSpecificData Manufacturer specific data received in the packet
	 */
	void updateScanData(int rssi, byte[] manufacturerSpecificData) {
		synchronized (this)	// Data change could be seen as corrupt, so synch
		{
			this.rssi = rssi;
			// Keeps the caller's array reference as given.
			manufacturerData = manufacturerSpecificData;
			lastSeen = System.currentTimeMillis();
		}
	}
}
