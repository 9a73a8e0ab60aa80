/*
 * Lets the user pick a paired or discovered Bluetooth device, open an RFCOMM socket to it and
 * switch four relay lamps by writing one-character commands, while lines sent back by the device
 * update the lamp buttons. configureBluetooth fills btDeviceMap and the spinner from bonded
 * devices, and BluetoothReceiver adds devices found by discovery under the same key format.
 * cbtconnect connects to the selected device, starts a BtConnectionThread whose Handler calls back
 * into this activity, and stores it under connectedAddy. The lamp handlers then reach that thread
 * through getSelectedConnThread and write to it. Bytes read by the thread come back through
 * handleMessage, which collects them into lines; the int flags track what each button shows, and
 * flagconnect gates every lamp handler.
 */
package dev.jalnera.arduinobluetoothrelay4ch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

/**
 * 
 * Arduino Bluetooth and LED control app
 * 
 * This app will allow user to toggle LED on the Arduino from the Android phone.
 * Also, any serial messages sent from the Arduino will be shown here.
 * 
 */
public class BluetoothTestActivity extends Activity implements Handler.Callback {
	/**
	 * Request code passed with the enable-Bluetooth intent in configureBluetooth.
	 */
	private static final int REQUEST_ENABLE_BT = 666;
	/**
	 * Collects text from successive handleMessage calls until a "\r\n" line end arrives; it is
	 * emptied once a line has been handled.
	 */
	private StringBuilder sb = new StringBuilder();

	private static final String TAG = "BluetoothTest";
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord; the remote device must
	 * offer a service under this UUID for connect() to succeed.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Registered only when a Bluetooth adapter exists, so it stays null on devices without one.
	 */
	private BroadcastReceiver bluetoothReceiver;
	private BluetoothSocket bluetoothSocket;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Maps each spinner text (name, two spaces, MAC address) to its device, so cbtconnect can turn
	 * the selected item back into a BluetoothDevice.
	 */
	private HashMap<String, BluetoothDevice> btDeviceMap = new HashMap<String, BluetoothDevice>();
	private Spinner foundDevicesSpinner;
	/**
	 * Backing list of the spinner; configureBluetooth and BluetoothReceiver add keys to it, and
	 * the find menu item clears it.
	 */
	private ArrayAdapter<String> foundDevices;
	private TextView messageTv, sensorValTv, countTv;

	// Storing one conn thread per BT device
	private HashMap<String, BtConnectionThread> btConnThreadMap = new HashMap<String, BtConnectionThread>();
	/**
	 * Maps the index given to each thread to that thread, so handleMessage can find the sender
	 * from msg.what; entries are never removed, so each new index from size() stays unique.
	 */
	private HashMap<Integer, BtConnectionThread> btConnThreadLookup = new HashMap<Integer, BtConnectionThread>();
	/**
	 * Spinner text of the connected device, the key of its thread in btConnThreadMap.
	 */
	private String connectedAddy;

	/**
	 * Each lamp button's background shows tombolon when on and btn when off.
	 */
	ImageButton btLamp1, btLamp2, btLamp3, btLamp4, btalloff, btallon, btconnect;
	private Dialog dialog;
	/**
	 * Each lampN flag is 1 when that lamp is shown on, otherwise 0; flaglampon and flaglampoff
	 * stop the all-on and all-off buttons from resending until a single lamp is toggled.
	 */
	int flaglamp1, flaglamp2, flaglamp3, flaglamp4, flagconnect, flaglampon,
			flaglampoff;

	private AdView mAdView;
	/**
	 * Full-screen ad that is shown as soon as it finishes loading.
	 */
	private InterstitialAd mInterstitial;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Banner Ad
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getResources().getString(
				R.string.admob_publisher_interstitial_id));

		// Begin loading your interstitial.
		mInterstitial.loadAd(new AdRequest.Builder().build());

		// Set the ad listener.
		mInterstitial.setAdListener(new AdListener() {
			// Called once the ad request completes; the isLoaded check makes show() run only when
			// an ad is ready.
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (mInterstitial.isLoaded()) {
					mInterstitial.show();
				}
			}
		});

		Log.d(TAG, "onCreate: bt test");
		// The spinner and the message label must be looked up before configureBluetooth, which
		// attaches the device list to the spinner and may call showMessage indirectly.
		foundDevicesSpinner = findViewById(R.id.foundSpin);
		messageTv = findViewById(R.id.msgLabel);

		// Configure the device's Bluetooth adapter
		configureBluetooth();
		// initialize image button
		btconnect = findViewById(R.id.imgbtconnect);
		btalloff = findViewById(R.id.imgbtalloff);
		btallon = findViewById(R.id.imgbtallon);
		btLamp1 = findViewById(R.id.btlampu1);
		btLamp2 = findViewById(R.id.btlampu2);
		btLamp3 = findViewById(R.id.btlampu3);
		btLamp4 = findViewById(R.id.btlampu4);
		// All buttons start in their off look, so every flag starts at 0 to match.
		flagconnect = 0;
		flaglamp1 = 0;
		flaglamp2 = 0;
		flaglamp3 = 0;
		flaglamp4 = 0;
		flaglampon = 0;
		flaglampoff = 0;

		// about dialog
		dialog = new Dialog(BluetoothTestActivity.this);
		// Built once here and only shown later from the about menu item.
		dialog.setContentView(R.layout.about);
		dialog.setTitle("About");

	}

	// Connect to the selected bluetooth device in the spinner
	public void cbtconnect(View v) {
		// flagconnect is the connection state: 0 means not connected and 1 means connected. The
		// same button connects or disconnects depending on it.
		if (flagconnect == 0) {

			// MAC address to connect must be in the spinner
			// n.b. this must be done otherwise will get #IOException from
			// bluetoothSocket.connect() below
			bluetoothAdapter.cancelDiscovery();
			// Returns null when the spinner is empty; HashMap.get(null) then returns null, so the
			// check below logs and returns without connecting.
			String addy = (String) foundDevicesSpinner.getSelectedItem();
			Log.d(TAG, "connect: address to connect:" + addy);
			BluetoothDevice btDevice = btDeviceMap.get(addy);

			if (btDevice == null) {
				Log.w(TAG, "connect: no bt device to connect to");
				return;
			}

			try {
				bluetoothSocket = btDevice
						.createRfcommSocketToServiceRecord(MY_UUID);
				Log.d(TAG, "connect 0: socket:" + bluetoothSocket);
			} catch (IOException ioe) {
				String err = "Problem creating BT socket for " + addy;
				showMessage(6, err);
				
				Log.e(TAG, err);
				ioe.printStackTrace();
				return;
			}

			// Actually try to connect to the remote device via the BT socket
			// Calling connect() is a blocking call, which will be successful
			// only if the remote device is accepting connections
			try {
				// connect() blocks the calling thread until the link is up or an IOException is
				// thrown.
				bluetoothSocket.connect();
				showMessage(4, "Successfully connected to " + addy);
				// flagconnect becomes 1 only after connect() returns, so a failed attempt leaves
				// the button in connect mode.
				flagconnect = 1;
				btconnect.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.btconnect));
			} catch (IOException ioe) {
				String err = "Problem connecting to " + addy;
				showMessage(6, err);
				
				Log.e(TAG, err);
				ioe.printStackTrace();
				try {
					// Closing the failed socket releases it before returning; the next press
					// creates a fresh socket.
					bluetoothSocket.close();
				} catch (IOException closeIoe) {
					Log.e(TAG, "connect: problem closing socket", closeIoe);
				}
				return;
			}

			int threadIndex = btConnThreadLookup.size(); // e.g. if this will be
															// 1st thread,
															// index = 0, 2nd
															// index = 1 etc
			BtConnectionThread btConnThread = new BtConnectionThread(
					bluetoothSocket, new Handler(this), threadIndex);
			// The thread takes over reading from the socket and sends received bytes to
			// handleMessage through the Handler built on this activity.
			btConnThread.start();
			// Threads are keyed by the spinner text. Later lamp commands go to this device, whatever
			// the spinner shows by then.
			connectedAddy = addy;
			btConnThreadMap.put(addy, btConnThread);
			btConnThreadLookup.put(threadIndex, btConnThread);

			Log.d(TAG, "number of connection threads:" + btConnThreadMap.size());
			// Sends "T" once per new connection, to the thread just stored under addy.
			senddatatoarduino();
		} else if (flagconnect == 1) {
			// Disconnect mode: the thread is looked up through connectedAddy, so it is the one
			// opened by the last successful connect.
			BtConnectionThread btConnThread = getSelectedConnThread();
			if (btConnThread != null) {
				showMessage(6, "Disconnecting from " + btConnThread.getDeviceDisplayVal());
				btConnThread.disconnect();
				// Removes by the connected device's key, the same key getSelectedConnThread used
				// above.
				removeSelectedConnThread();
				flagconnect = 0;
				btconnect.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btnc));
			}
		}
	}

	/**
	 * Unregister our broadcast listener and disconnect all connection threads
	 */
	@Override
	protected void onDestroy() {

		// We must call the superclass to allow the destroy operation to take
		// place
		super.onDestroy();

		Log.d(TAG, "onDestroy: unregistering");
		// No receiver is registered when the device has no Bluetooth adapter
		if (bluetoothReceiver != null) {
			// Registration happened in configureBluetooth, so unregistering here pairs with it.
			unregisterReceiver(bluetoothReceiver);
		}
		// Stops every stored connection thread before the activity is gone.
		disconnectAll();

	}

	/**
	 * Run on app initialization, this checks the availability of the Bluetooth
	 * adapter, requests that it be enabled if necessary Called once at app
	 * initialization
	 */
	private void configureBluetooth() {
		// Returns null on hardware without Bluetooth; in that case no spinner adapter and no
		// receiver are set up.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Log.d(TAG, "configureBluetooth 1: bluetoothAdapter is null");
		} else {
			Log.d(TAG, "configureBluetooth 2: GOT BT ADAPTER!");

			if (!bluetoothAdapter.isEnabled()) {
				// Bluetooth is NOT enabled, presently.
				// So now, need to start an Activity to request that
				// bluetooth be enabled
				Log.d(TAG, "configureBluetooth 3: NOT enabled - enabling");
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);

				// The request runs as a separate activity and returns at once, so listing bonded
				// devices below goes ahead whether or not the user agrees.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				Log.d(TAG, "configureBluetooth 4: bluetooth already enabled ");
			}

			// iterate all previously paired devices and add to spinner
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter
					.getBondedDevices();

			// configure the spinner to show the names of devives
			foundDevices = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);

			if (pairedDevices.size() > 0) {

				for (BluetoothDevice device : pairedDevices) {
					// Key is the device name together with its mac address
					String key = device.getName() + "  " + device.getAddress();

					// A repeated key overwrites the map entry, while the spinner list would show
					// it twice.
					btDeviceMap.put(key, device);
					foundDevices.add(key);

				}
			} else {
				Log.d(TAG, "configureBluetooth 5: no paired devices to show");
			}
			// Attached whatever the count, so devices that discovery adds show too.
			foundDevicesSpinner.setAdapter(foundDevices);

			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			bluetoothReceiver = new BluetoothReceiver();
			// Only ACTION_FOUND broadcasts are delivered, so BluetoothReceiver receives discovery
			// results only.
			registerReceiver(bluetoothReceiver, filter);
		}
	}

	/**
	 * Calls disconnect on every thread in btConnThreadMap; the map itself and flagconnect are left
	 * as they are.
	 */
	private void disconnectAll() {
		for (BtConnectionThread btConnThread : btConnThreadMap.values()) {
			btConnThread.disconnect();
		}
		showMessage(6, "Disconnecting from all devices");
		
	}

	/**
	 * Toggles lamp 1: sends "1" to switch it on or "A" to switch it off, flipping flaglamp1 and
	 * the button image to match.
	 */
	public void cbtlampu1(View v) {
		if (flagconnect == 1) {
			// Any single-lamp change clears both group flags and resets both group buttons, so
			// all-on and all-off can act again.
			flaglampon = 0;
			flaglampoff = 0;

			btallon.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.btn));
			btalloff.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.btn));

			if (flaglamp1 == 0) {
				flaglamp1 = 1;
				btLamp1.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				// flagconnect is 1 only after a successful connect stored a thread under
				// connectedAddy, so this lookup finds the connected device's thread.
				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "Lamp1 on " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("1".getBytes());
			} else if (flaglamp1 == 1) {
				flaglamp1 = 0;
				btLamp1.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "Lamp1 off " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("A".getBytes());
			}
		} else {
			showMessage(6, "Pleace connected device");
		}
		return;
	}

	/**
	 * Same toggle as cbtlampu1 for lamp 2, using "2" for on and "B" for off.
	 */
	public void cbtlampu2(View v) {
		if (flagconnect == 1) {
			flaglampon = 0;
			flaglampoff = 0;

			btallon.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.btn));
			btalloff.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.btn));

			if (flaglamp2 == 0) {
				flaglamp2 = 1;
				btLamp2.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "Lamp2 on " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("2".getBytes());
			} else if (flaglamp2 == 1) {
				flaglamp2 = 0;
				btLamp2.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));

				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "Lamp2 off " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("B".getBytes());
			}
		} else {
			showMessage(6, "Pleace connected device");
		}
		return;
	}

	/**
	 * Same toggle as cbtlampu1 for lamp 3, using "3" for on and "C" for off.
	 */
	public void cbtlampu3(View v) {
		if (flagconnect == 1) {
			flaglampon = 0;
			flaglampoff = 0;

			btallon.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.btn));
			btalloff.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.btn));

			if (flaglamp3 == 0) {
				flaglamp3 = 1;
				btLamp3.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "Lamp3 on " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("3".getBytes());
			} else if (flaglamp3 == 1) {
				flaglamp3 = 0;
				btLamp3.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));

				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "Lamp3 off " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("C".getBytes());
			}
		} else {
			showMessage(6, "Pleace connected device");
		}
		return;
	}

	/**
	 * Same toggle as cbtlampu1 for lamp 4, using "4" for on and "D" for off.
	 */
	public void cbtlampu4(View v) {
		if (flagconnect == 1) {
			flaglampon = 0;
			flaglampoff = 0;

			btallon.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.btn));
			btalloff.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.btn));

			if (flaglamp4 == 0) {
				flaglamp4 = 1;
				btLamp4.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "Lamp4 on " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("4".getBytes());
			} else if (flaglamp4 == 1) {
				flaglamp4 = 0;
				btLamp4.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));

				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "Lamp4 off " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("D".getBytes());
			}
		} else {
			showMessage(6, "Pleace connected device");
		}
		return;
	}

	public void cbtallon(View v) {
		if (flagconnect == 1) {
			// Acts only when all-on is not already active, so a second press sends nothing until a
			// single lamp or all-off clears flaglampon.
			if (flaglampon == 0) {
				flaglampon = 1;
				flaglampoff = 0;
				btallon.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				btalloff.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));

				BtConnectionThread btConnThread = getSelectedConnThread();
				
				showMessage(4, "All Lamp On " + btConnThread.getDeviceDisplayVal());
				// One "9" command switches every lamp; the four buttons and flags are then set on
				// locally without waiting for a reply.
				btConnThread.write("9".getBytes());

				btLamp1.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				btLamp2.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				btLamp3.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				btLamp4.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				flaglamp1 = 1;
				flaglamp2 = 1;
				flaglamp3 = 1;
				flaglamp4 = 1;
			}
		} else {
			showMessage(6, "Pleace connected device");
		}
		return;
	}

	public void cbtalloff(View v) {
		if (flagconnect == 1) {
			// Mirror of cbtallon: acts only while flaglampoff is 0 and sends "I" to switch every
			// lamp off.
			if (flaglampoff == 0) {
				flaglampoff = 1;
				flaglampon = 0;
				btallon.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				btalloff.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));

				BtConnectionThread btConnThread = getSelectedConnThread();
				showMessage(4, "All Lamp Off " + btConnThread.getDeviceDisplayVal());
				btConnThread.write("I".getBytes());

				btLamp1.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				btLamp2.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				btLamp3.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				btLamp4.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				flaglamp1 = 0;
				flaglamp2 = 0;
				flaglamp3 = 0;
				flaglamp4 = 0;
			}
		} else {
			showMessage(6, "Pleace connected device");
		}
		return;
	}

	/**
	 * Type 6 shows red text, type 5 yellow, and any other type (4 in this class) green; each call
	 * replaces the label's text, so only the last message is visible.
	 */
	public void showMessage(int msgType, String message) {
		if (msgType == 6) { // Error
			messageTv.setTextColor(Color.rgb(200, 0, 0));
		} else if (msgType == 5) { // Normal
			messageTv.setTextColor(Color.rgb(255, 255, 0));
		}else{
			messageTv.setTextColor(Color.parseColor("#00B700"));
		}		
		messageTv.setText(message);
	}

	/**
	 * connectedAddy keeps its value, so getSelectedConnThread returns null afterwards until a new
	 * connect stores a thread.
	 */
	private void removeSelectedConnThread() {
		btConnThreadMap.remove(connectedAddy);
	}

	private BtConnectionThread getSelectedConnThread() {
		// Returns null when no device is connected.
		return btConnThreadMap.get(connectedAddy);
	}
	
	// always send data arduino in the first time
	private void senddatatoarduino(){
	
	// Called straight after cbtconnect stores the new thread under connectedAddy, so the "T"
	// command goes to the device just connected.
	BtConnectionThread btConnThread = getSelectedConnThread();
	showMessage(4, "check status" + btConnThread.getDeviceDisplayVal());
	btConnThread.write("T".getBytes());
	}

	/**
	 * BroadcastReceiver for ACTION_FOUND. Triggered on device discovery (started
	 * from the find menu item)
	 */
	class BluetoothReceiver extends BroadcastReceiver {

		/**
		 * Receives broadcasts for the receiver registered in configureBluetooth.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onreceive 0");
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Log.d(TAG, "onreceive 1: found BT device");
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Same key format as configureBluetooth, so cbtconnect can find a discovered
				// device from its spinner text.
				String key = device.getName() + "  " + device.getAddress();
				btDeviceMap.put(key, device);
				foundDevices.add(key);
				// A device reported again by discovery is added to the spinner list again, while
				// its map entry is overwritten.
				showMessage(4, "Found Device:" + key);
			} else {
				Log.d(TAG, "onreceive 2: different bt action received");
			}
		}
	};

	/**
	 * Handles data received from a connection thread
	 * 
	 */
	@Override
	public boolean handleMessage(Message msg) {

		Log.d(TAG, "handleMessage: got message obj:" + msg.obj);
		// Reads msg.obj as a byte buffer of which the first msg.arg1 bytes are text; msg.what is
		// the sending thread's index in btConnThreadLookup.
		byte[] byteArr = (byte[]) msg.obj;

		String msgStr = new String(byteArr, 0, msg.arg1);
		
		if(msgStr != null && (btConnThreadLookup.get(msg.what) != null)){
			showMessage(4, "Received message from " + btConnThreadLookup.get(msg.what).getDeviceDisplayVal());
		}
		
		String status = "A";
		// Joining byteArr into a string gives the array's type and hash, not its bytes; later
		// showMessage calls in this method replace this text.
		showMessage(4, "status lamp:" +msgStr+"dan"+byteArr);
		if (status.equals(msgStr)){
		showMessage(4, "nilai nya adalah: " + status);
		}

		// Chunks add up across calls: "1" then "\r\n" leaves sb as "1\r\n", so endOfLineIndex is 1
		// and sbprint is "1".
		sb.append(msgStr);
		int endOfLineIndex = sb.indexOf("\r\n");

		// A line end at index 0 (nothing before it) or none at all leaves sb untouched, so the
		// text waits for more chunks.
		if (endOfLineIndex > 0) {
			String sbprint = sb.substring(0, endOfLineIndex);

			// Clears the whole buffer, including any text that arrived after the line end.
			sb.delete(0, sb.length());
			showMessage(4, "Data from Arduino: " + sbprint);
			
			// Writes msgStr, the latest chunk, not the whole line; in the "1" then "\r\n" example
			// this sends "\r\n".
			BtConnectionThread btConnThread = getSelectedConnThread();
			// Echoes the received text back to the connected device.
			btConnThread.write(msgStr.getBytes());
			//KONDISI KALO BERUBAH BACKGROUND
			if ("1".equals(sbprint)) {
				btLamp1.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				flaglamp1 = 1;
			} 
			if ("2".equals(sbprint)) {
				btLamp2.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				flaglamp2 = 1;
			} 
			if ("3".equals(sbprint)) {
				btLamp3.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				flaglamp3 = 1;
			}
			if ("4".equals(sbprint)) {
				btLamp4.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.tombolon));
				flaglamp4 = 1;
			} 
			if ("A".equals(sbprint)){
					btLamp1.setBackgroundDrawable(this.getResources().getDrawable(
							R.drawable.btn));
					flaglamp1 = 0;
				} 
			if ("B".equals(sbprint)){
				btLamp2.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				flaglamp2 = 0;
			} 
			if ("C".equals(sbprint)){
				btLamp3.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				flaglamp3 = 0;
			} 
			if ("D".equals(sbprint)){
				btLamp4.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.btn));
				flaglamp4 = 0;
			} 
			
			}

		// Returning true tells the Handler this message has been handled.
		return true;
	}

	/*
	 * MENU INIT
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu resource defines the find, tutorial, arduino, avr, about and exit items handled
		// below.
		inflater.inflate(R.layout.menu, menu);
		return true;
	}

	/*
	 * CONTROL MENU
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;

		switch (item.getItemId()) {

		// Clears the spinner list and starts discovery; each device found arrives later through
		// BluetoothReceiver, while btDeviceMap keeps its earlier entries.
		case R.id.findbt:
			foundDevices.clear();
			bluetoothAdapter.startDiscovery();
			showMessage(4, "");
			break;

		case R.id.tutorial:

			// Opens the tutorial page in whatever app handles web links.
			Intent intento = new Intent(Intent.ACTION_VIEW);
			Uri uriu = Uri
					.parse("https://docs.example/relay4ch/tutorial");
			intento.setData(uriu);
			startActivity(intento);
			break;
			
		case R.id.arduino:

			Intent it = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri
					.parse("https://downloads.example/relay4ch/arduino-sketch.zip");
			it.setData(uri);
			startActivity(it);
			break;

		case R.id.avr:

			String groups = "";
			Intent gintent = new Intent(Intent.ACTION_VIEW, Uri.parse(groups));
			startActivity(gintent);

			break;

		case R.id.about:
			// The dialog was built once in onCreate.
			dialog.show();
			break;

		case R.id.exit:

			// Exit asks first; Yes disconnects every thread and then ends the process, and the
			// other button opens the app's store page.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.app_name));
			alert.setIcon(R.drawable.ic_launcher);
			alert.setMessage("Are You Sure You Want To Quit?");
			alert.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Log.d(TAG, "onOptionsItemSelected: exiting via menu item");
							
							disconnectAll();
							int pid = android.os.Process.myPid();
							android.os.Process.killProcess(pid);
							BluetoothTestActivity.this.finish();
							
						}
					});
			alert.setNegativeButton("Rate App",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String appName = getPackageName();
							// The market scheme is tried first; if no app handles it,
							// ActivityNotFoundException makes it fall back to the web page for the
							// same package.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ appName)));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id="
												+ appName)));
							}
						}
					});
			alert.show();
			break;

		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	/*
	 * EXIT DIALOG menggunakan sistem dari hp
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flags = false;
		// Back is handled here and true is returned, so the default back action does not run; Yes
		// only calls finish, and the threads are then disconnected by onDestroy.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// here to write logic of Dialog

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getString(R.string.app_name));
			alert.setIcon(R.drawable.ic_launcher);
			alert.setMessage("Are You Sure You Want To Quit?");
			alert.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			alert.setNegativeButton("Rate App",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String appName = getPackageName();
							// Same store-page fallback as in the exit menu dialog.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ appName)));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id="
												+ appName)));
							}
						}
					});
			alert.show();

			flags = true;
		} else {
			// All other keys keep their default handling.
			flags = super.onKeyDown(keyCode, event);
		}
		return flags;
	}

}
