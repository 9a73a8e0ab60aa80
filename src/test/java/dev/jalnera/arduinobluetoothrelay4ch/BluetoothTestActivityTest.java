package dev.jalnera.arduinobluetoothrelay4ch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Spinner;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app's jobs with the test playing the Arduino through the Bluetooth socket's shadow. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTestActivityTest {
	private static final String KEY = "HC-05  00:11:22:33:44:55";

	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private ActivityController<BluetoothTestActivity> controller;
	private BluetoothTestActivity activity;

	@Before
	public void setUp() throws Exception {
		adapter = BluetoothAdapter.getDefaultAdapter();
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("HC-05");
		// On a phone the platform gives the socket its remote device; the shadow leaves it unset.
		socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		ReflectionHelpers.setField(socket, "mDevice", device);
	}

	private void start(boolean paired) {
		shadowOf(adapter).setBondedDevices(paired ? Collections.singleton(device) : Collections.emptySet());
		controller = Robolectric.buildActivity(BluetoothTestActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startRequestsBluetoothAndListsPairedDevices() {
		shadowOf(adapter).setEnabled(false);
		start(true);

		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertEquals(KEY, ((Spinner) activity.findViewById(R.id.foundSpin)).getSelectedItem());
	}
}
