/*
 * Runs Bluetooth LE device discovery for a Unity player as a headless fragment attached to the
 * current Unity activity. getInstance creates and adds the single fragment, and onResume or
 * isBluetoothEnabled then fetches the adapter. The request methods ask the user to turn on
 * Bluetooth or location, or to grant location permission; if the fragment is not yet attached, the
 * dialog is deferred to onAttach. They also set a waiting flag that the result callbacks clear.
 * scanForDevices runs a timed scan on its own thread, and the scan callback records devices whose
 * advertisements carry manufacturer data, one per MAC address, for the getters to read under a
 * shared lock.
 */
package com.selvotra.fusioncore.ble;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FusionCoreApi extends Fragment {

	static final String LOG_PREFIX = "FusionCoreApi";
	/**
	 * TANTOS_BASE_UUID is a compile-time constant string, so it can be used here even though it is
	 * declared further down.
	 */
	static final UUID TANTOS_TRANSPORT_SERVICE_UUID = getTantosUUID(1);

	static private final String TANTOS_BASE_UUID = "448944-FECA-EFBE-ADDE-B915F0B915F0";
	static private final int TANTOS_READ_TRANSPORT_INDEX_OFFSET = 2;
	static private final int TANTOS_WRITE_TRANSPORT_INDEX_OFFSET = 5;
	static private final int NUM_TANTOS_READ_TRANSPORT_CHANNELS = 1;
	static private final int NUM_TANTOS_WRITE_TRANSPORT_CHANNELS = 1;
	/**
	 * Filled by the static block: read channel i uses index i + 2, write channel i uses index i +
	 * 5.
	 */
	static final UUID [] TANTOS_READ_CHARACTERISTIC_UUID = new UUID[NUM_TANTOS_READ_TRANSPORT_CHANNELS];
	static final UUID [] TANTOS_WRITE_CHARACTERISTIC_UUID = new UUID[NUM_TANTOS_WRITE_TRANSPORT_CHANNELS];

	static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID;

	/**
	 * Set by the constructor and by getInstance, and cleared only when getInstance fails to add
	 * the fragment.
	 */
	private static FusionCoreApi instance = null;
	/**
	 * Set when a request arrives before the fragment is attached; onAttach replays the request and
	 * clears the flag.
	 */
	private boolean wantRequestBluetoothEnable = false;
	private boolean wantRequestLocationEnable = false;
	private boolean wantRequestLocationPermit = false;

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Volatile because the scanner thread clears it while other threads read it through
	 * isScanningForDevices.
	 */
	private volatile boolean scanningForDevices;
	/**
	 * True from a request call until the matching result callback, or at once for the location
	 * permission below Marshmallow.
	 */
	private boolean waitingForUserResponse = false;
	/**
	 * The list keeps discovery order for index lookups and the map finds an entry by MAC address;
	 * both change together while holding the lock on bluetoothDevices.
	 */
	private final List<FusionCoreDiscoveredDevice> bluetoothDevices = new ArrayList<FusionCoreDiscoveredDevice>();
	private final Map<String, FusionCoreDiscoveredDevice> bluetoothDevicesByMac = new HashMap<String, FusionCoreDiscoveredDevice>();

	public static final boolean VERBOSE_SCAN = false;
	static private final int BLE_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = 0x2902;

	static {
		for (int i = 0; i < NUM_TANTOS_READ_TRANSPORT_CHANNELS; i++)
			TANTOS_READ_CHARACTERISTIC_UUID[i] = getTantosUUID(i + TANTOS_READ_TRANSPORT_INDEX_OFFSET);
		for (int i = 0; i < NUM_TANTOS_WRITE_TRANSPORT_CHANNELS; i++)
			TANTOS_WRITE_CHARACTERISTIC_UUID[i] = getTantosUUID(i + TANTOS_WRITE_TRANSPORT_INDEX_OFFSET);
		CLIENT_CHARACTERISTIC_CONFIG_UUID = getBLEStandard16bitUUID(BLE_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);
	}

	private final BluetoothAdapter.LeScanCallback leScanCallback =
			new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
			int i = 0;
			byte[] manData = null;
			// Walks length-type-data structures, where the length byte counts the type byte. For
			// example, 3, 0xFF, a, b gives len 3 and type 255, with two data bytes starting at
			// offset 2; i then advances to 4.
			while (i < scanRecord.length - 2) {
				int len = scanRecord[i++] & 255;
				int type = scanRecord[i++] & 255;
				if (type == 0) // A zero type byte ends the list
					break;
				// len - 1 data bytes must fit in what is left of the record, or the copy below
				// would run past its end.
				if (len == 0 || len - 1 > scanRecord.length - i) // Empty or truncated structure ends the list
					break;
				// Only the first manufacturer-specific structure is kept; any later ones are
				// skipped.
				if (type == 255 && manData == null) { // Manufacturer-specific data
					manData = cutOutScanRecord(scanRecord, i, len);
				}
				i += len - 1;
			}
			// Devices with no manufacturer data are never recorded.
			if (manData != null) {
				synchronized (bluetoothDevices) {
					// A repeat advertisement from a known address updates the existing entry, so
					// the list holds no duplicates.
					FusionCoreDiscoveredDevice d = bluetoothDevicesByMac.get(device.getAddress());
					if (d == null) {
						d = new FusionCoreDiscoveredDevice(device, rssi, manData);
						bluetoothDevicesByMac.put(device.getAddress(), d);
						bluetoothDevices.add(d);
					} else {
						d.updateScanData(rssi, manData);
					}
				}
			}
        }
    };

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; 0xA7 gives v = 167, so
	 * hexArray[10] = 'A' and hexArray[7] = '7'. A null array gives the text "null".
	 */
	static String bytesToHex(byte[] bytes) {
		if (bytes == null)
			return "null";
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * len includes the type byte, so the copy is len - 1 bytes long and starts at the first data
	 * byte.
	 */
	private static byte[] cutOutScanRecord(byte[] scanRecord, int offset, int len) {
		final byte[] dest = new byte[len-1];
		System.arraycopy(scanRecord, offset, dest, 0, len - 1);
		return dest;
	}
	final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

	static private UUID getBLEStandard16bitUUID(int uuidShort) {
		// Fills a 16-bit value into the Bluetooth base UUID; 0x2902 gives
		// "00002902-0000-1000-8000-00805f9b34fb".
		return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", uuidShort));
	}

	private static BluetoothManager getBluetoothManager() {
		return (BluetoothManager) UnityPlayer.currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	@SuppressWarnings("unused")
	public static FusionCoreApi getInstance() {
		// Created on first use and added to the current Unity activity under FRAGMENT_TAG; commit
		// runs the add later, so the fragment may not be attached when this returns.
		if (instance == null) {
			try {
				instance = new FusionCoreApi();
				final FragmentTransaction trans = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
				trans.add(instance, FRAGMENT_TAG);
				trans.commit();
			} catch (final Throwable e) {
				Log.e(LOG_PREFIX, "Cannot get FusionCoreApi fragment", e);
				// Reset so that the next call tries again instead of returning a fragment that was
				// never added.
				instance = null;
			}
		}
		return instance;
	}

	static private final String FRAGMENT_TAG = FusionCoreApi.class.getName();

	// Tantos UUIDs are the base UUID prefixed with a two-digit hex index
	private static UUID getTantosUUID(final int index) {
		// The index must stay within 0 to 255 so the prefix stays two hex digits. For example, index 1
		// gives "01448944-FECA-EFBE-ADDE-B915F0B915F0".
		return UUID.fromString(String.format("%02X" + TANTOS_BASE_UUID, index));
	}

	private static final int REQUEST_ENABLE_BLUETOOTH = 2001;
	private static final int REQUEST_ENABLE_LOCATION = 2002;
	private static final int REQUEST_PERMIT_LOCATION = 3001;

	/**
	 * Results are only logged; the user's choice is checked again through isBluetoothEnabled and
	 * isLocationEnabledOrNotNeededForBluetooth.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(LOG_PREFIX, "Bluetooth enabling...");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d(LOG_PREFIX, "Bluetooth enable dialog cancelled by user!");
			} else {
				Log.w(LOG_PREFIX, "Unexpected result from bluetooth enable dialog: " + resultCode);
			}
			waitingForUserResponse = false;
		} else if (requestCode == REQUEST_ENABLE_LOCATION) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(LOG_PREFIX, "Location enabled");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.w(LOG_PREFIX, "Location enable dialog was cancelled by the user!");
			} else {
				Log.w(LOG_PREFIX, "Unexpected result from location enable dialog: " + resultCode);
			}
			waitingForUserResponse = false;
		}
	}

	/**
	 * startActivityForResult and requestPermissions need an attached fragment, so requests made
	 * earlier run here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (wantRequestBluetoothEnable) {
			requestEnableBluetoothInner();
			wantRequestBluetoothEnable = false;
		}
		if (wantRequestLocationEnable) {
			requestEnableLocationInner();
			wantRequestLocationEnable = false;
		}
		if (wantRequestLocationPermit) {
			requestPermitLocationInner();
			wantRequestLocationPermit = false;
		}
	}

	public FusionCoreApi() {
		Log.d(LOG_PREFIX, "Transport SVC UUID: " + TANTOS_TRANSPORT_SERVICE_UUID.toString());
		for (int i = 0; i < NUM_TANTOS_READ_TRANSPORT_CHANNELS; i++)
			Log.d(LOG_PREFIX, "Read Transport UUID[" + i + "] = " + getTantosUUID(i + TANTOS_READ_TRANSPORT_INDEX_OFFSET));
		for (int i = 0; i < NUM_TANTOS_WRITE_TRANSPORT_CHANNELS; i++)
			Log.d(LOG_PREFIX, "Write Transport UUID[" + i + "] = " + getTantosUUID(i + TANTOS_WRITE_TRANSPORT_INDEX_OFFSET));
		// The constructor records itself too, so a fragment that the system recreates becomes the
		// instance.
		instance = this;
	}

	private void initialiseBluetoothAdaptor() {
		if (!isBluetoothLESupported()) {
			Log.w(LOG_PREFIX, "BTLE not supported");
		} else {
			// Left null when BLE is unsupported, so callers check it before use.
			bluetoothAdapter = getBluetoothManager().getAdapter();
		}
	}

	@SuppressWarnings("unused")
	public static boolean isBluetoothLESupported() {
		return (UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
				getBluetoothManager().getAdapter() != null);
	}

	private void requestEnableBluetoothInner() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
	}

	private void requestEnableLocationInner() {
		Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(enableLocationIntent, REQUEST_ENABLE_LOCATION);
	}

	private void requestPermitLocationInner() {
		// Below Marshmallow no dialog appears and no callback arrives, so the waiting flag is
		// cleared here.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMIT_LOCATION);
		else
			waitingForUserResponse = false; // Granted at install time, so nobody is asked
	}

	@SuppressWarnings("unused")
	public void cancelScanForDevices() {
		// Locks the same object that the scanner thread holds while starting the scan, so a stop
		// cannot overlap the start.
		synchronized (leScanCallback) {
			bluetoothAdapter.stopLeScan(leScanCallback);
			scanningForDevices = false;
		}
	}

	@SuppressWarnings("unused")
	public void clearDiscoveredDevices() {
		synchronized (bluetoothDevices) {
			bluetoothDevices.clear();
			bluetoothDevicesByMac.clear();
		}
	}

	@SuppressWarnings("unused")
	public FusionCoreDiscoveredDevice getDiscoveredDevice(int index) {
		synchronized (bluetoothDevices) {
			// An index outside 0 to getNumberOfDevicesDiscovered() - 1 throws
			// IndexOutOfBoundsException.
			return bluetoothDevices.get(index);
		}
	}

	@SuppressWarnings("unused")
	public int getNumberOfDevicesDiscovered() {
		synchronized (bluetoothDevices) {
			return bluetoothDevices.size();
		}
	}

	@SuppressWarnings("unused")
	public boolean isBluetoothEnabled() {
		// Fetches the adapter on demand if onResume has not yet done so.
		if (bluetoothAdapter == null)
			initialiseBluetoothAdaptor();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	@SuppressWarnings("unused")
	public boolean isLocationEnabledOrNotNeededForBluetooth() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return true; // explicit enablement of location not required before Marshmallow
		} else {
			ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
			// A missing setting reads as LOCATION_MODE_OFF, so it counts as disabled.
			return Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
		}
	}

	@SuppressWarnings("unused")
	public boolean isLocationPermittedOrNotNeededForBluetooth() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return true; // explicit permission of location not required before Marshmallow
		} else {
			return UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
	}

	@SuppressWarnings("unused")
	public boolean isScanningForDevices() {
		return scanningForDevices;
	}

	@SuppressWarnings("unused")
	public boolean isWaitingForUserResponse() {
		return waitingForUserResponse;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMIT_LOCATION) {
			// An empty result array, which Android sends when the request is interrupted, is
			// treated as a denial.
			if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(LOG_PREFIX, "User granted location permission");
			} else {
				Log.w(LOG_PREFIX, "User denied location permission");
			}
			waitingForUserResponse = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches the adapter again on each resume, so a scan needs the fragment to have resumed
		// or isBluetoothEnabled to have run first.
		initialiseBluetoothAdaptor();
	}

	@SuppressWarnings("unused")
	public void requestEnableBluetooth() {
		waitingForUserResponse = true;
		// Not attached yet, so the request is deferred to onAttach; the waiting flag is already
		// set either way.
		if (isAdded() && getActivity() != null) {
			requestEnableBluetoothInner();
		} else {
			wantRequestBluetoothEnable = true;
		}
	}

	@SuppressWarnings("unused")
	public void requestEnableLocation() {
		waitingForUserResponse = true;
		if (isAdded() && getActivity() != null) {
			requestEnableLocationInner();
		} else {
			wantRequestLocationEnable = true;
		}
	}

	@SuppressWarnings("unused")
	public void requestPermitLocation() {
		waitingForUserResponse = true;
		if (isAdded() && getActivity() != null) {
			requestPermitLocationInner();
		} else {
			wantRequestLocationPermit = true;
		}
	}

	@SuppressWarnings("unused")
	public void scanForDevices(final long scanLengthMS) {
		// Set before the thread starts so isScanningForDevices is true as soon as this returns.
		scanningForDevices = true;
		Thread scannerThread = new Thread() {
			public void run () {
				synchronized (leScanCallback) {
					// bluetoothAdapter must already be set by onResume or isBluetoothEnabled.
					bluetoothAdapter.startLeScan(leScanCallback);
				}
				try {
					// An interrupt ends the wait early, but the scan is still stopped below.
					Thread.sleep(scanLengthMS);
				} catch (InterruptedException ignored) {}
				cancelScanForDevices();
			}
		};
		scannerThread.start();
	}

	@SuppressWarnings("unused")
	public boolean shouldExplainNeedForLocationServices() {
		// Below Marshmallow there is no runtime permission to explain, so this is false.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				&& shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@SuppressWarnings("unused")
	public void shutdown() {
		// The scan is stopped first so the callback does not refill the lists after they are
		// cleared.
		if (isScanningForDevices())
			cancelScanForDevices();
		clearDiscoveredDevices();
	}

}
