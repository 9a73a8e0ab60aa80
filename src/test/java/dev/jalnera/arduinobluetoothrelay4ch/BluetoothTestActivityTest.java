/*
 * Drives the relay activity under Robolectric, with the test acting as the remote device through
 * the shadow of one Bluetooth socket: bytes the app writes are read back from the shadow's output
 * sink, and bytes the device would send are pushed into its input feeder. setUp builds the device
 * and socket before each test, and start then chooses whether that device is paired before the
 * activity is created, so every test calls start or connect first. Replies arrive on the
 * connection thread and reach the screen only through the main looper, which the helpers idle
 * explicitly. Reading sent bytes drains them, so each check sees only output since the previous
 * one.
 */
package dev.jalnera.arduinobluetoothrelay4ch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app's jobs with the test playing the Arduino through the Bluetooth socket's shadow. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTestActivityTest {
	/**
	 * Built the way getDeviceDisplayVal builds it: the device name, two spaces, then the address
	 * set in setUp.
	 */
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
		// getDeviceDisplayVal asks the socket for its remote device, so without this field the
		// name-and-address key the tests compare against could not be built.
		ReflectionHelpers.setField(socket, "mDevice", device);
	}

	private void start(boolean paired) {
		// The bonded set must be in place before the activity is built, because setup runs
		// creation, where the paired list fills the spinner; with an empty set there is nothing to
		// connect to, as findDevicesAddsFoundDeviceToSpinner relies on.
		shadowOf(adapter).setBondedDevices(paired ? Collections.singleton(device) : Collections.emptySet());
		controller = Robolectric.buildActivity(BluetoothTestActivity.class).setup();
		activity = controller.get();
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
	}

	private String label() {
		return ((TextView) activity.findViewById(R.id.msgLabel)).getText().toString();
	}

	/** What the app has sent to the Arduino since the last call. */
	private String sent() throws Exception {
		// available() counts what is buffered and reading it drains the sink, so a second call
		// with nothing new written returns an empty string.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes);
	}

	private void connect() throws Exception {
		start(true);
		press(R.id.imgbtconnect);
		// Connecting writes a single T before anything else; consuming it here leaves later checks
		// with only the bytes they cause.
		assertEquals("T", sent());
	}

	private void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs whatever the click posted to the main looper before the test asserts on its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startRequestsBluetoothAndListsPairedDevices() {
		shadowOf(adapter).setEnabled(false);
		start(true);

		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertEquals(KEY, ((Spinner) activity.findViewById(R.id.foundSpin)).getSelectedItem());
	}

	@Test
	public void findDevicesAddsFoundDeviceToSpinner() {
		start(false);
		press(R.id.imgbtconnect);
		press(R.id.btlampu1);
		assertEquals("Pleace connected device", label());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.findbt));
		assertTrue(adapter.isDiscovering());
		// The found-device broadcast goes to the receiver the activity registered, and idling
		// below delivers it before the spinner is read.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(KEY, ((Spinner) activity.findViewById(R.id.foundSpin)).getItemAtPosition(0));
		assertEquals("Found Device:" + KEY, label());
	}

	@Test
	public void connectSendsTAndSecondPressDisconnects() throws Exception {
		connect();
		assertTrue(socket.isConnected());

		press(R.id.imgbtconnect);
		assertEquals("Disconnecting from " + KEY, label());
		assertFalse(socket.isConnected());

		// The shadow's socket stays closed, so connecting again fails.
		press(R.id.imgbtconnect);
		TextView label = activity.findViewById(R.id.msgLabel);
		assertEquals("Problem connecting to " + KEY, label.getText().toString());
		assertEquals(Color.rgb(200, 0, 0), label.getCurrentTextColor());
		press(R.id.btlampu1);
		assertEquals("Pleace connected device", label());
	}

	@Test
	public void lampsToggleBetweenOnAndOffCodes() throws Exception {
		start(true);
		press(R.id.btlampu1);
		assertEquals("Pleace connected device", label());
		assertEquals("", sent());

		press(R.id.imgbtconnect);
		assertEquals("T", sent());
		int[] lamps = {R.id.btlampu1, R.id.btlampu2, R.id.btlampu3, R.id.btlampu4};
		String[] codes = {"1A", "2B", "3C", "4D"};
		// Each lamp's first press sends its digit and the second its letter, so two presses on
		// lamp 1 leave 1A in the sink.
		for (int i = 0; i < lamps.length; i++) {
			press(lamps[i]);
			press(lamps[i]);
			assertEquals(codes[i], sent());
		}

		// Find empties the spinner, yet the lamps and the disconnect still reach the device.
		shadowOf(activity).clickMenuItem(R.id.findbt);
		// The loop left lamp 1 off, so this press sends only its on digit.
		press(R.id.btlampu1);
		assertEquals("1", sent());
		press(R.id.imgbtconnect);
		assertEquals("Disconnecting from " + KEY, label());
	}

	@Test
	public void allOnAndAllOffSendOnceUntilSomethingChanges() throws Exception {
		connect();
		press(R.id.imgbtallon);
		press(R.id.imgbtallon);
		// Two presses yield a single 9, because a repeated all-on is not sent again.
		assertEquals("9", sent());
		press(R.id.btlampu1);
		// All-on left lamp 1 on, so pressing it sends its off letter.
		assertEquals("A", sent());

		press(R.id.imgbtalloff);
		press(R.id.imgbtalloff);
		// As with all-on, the second all-off press sends nothing more.
		assertEquals("I", sent());
		press(R.id.imgbtallon);
		assertEquals("9", sent());
		press(R.id.imgbtalloff);
		assertEquals("I", sent());
	}

	@Test
	public void statusFromArduinoUpdatesLamps() throws Exception {
		connect();
		press(R.id.btlampu2);
		assertEquals("2", sent());

		// A status line of 1 marks lamp 1 as on, so the next press on it sends A rather than 1.
		arduinoSends("1\r\n");
		press(R.id.btlampu1);
		assertEquals("A", sent());

		// B reports lamp 2 off, so pressing it sends its on digit again.
		arduinoSends("B\r\n");
		press(R.id.btlampu2);
		assertEquals("2", sent());
	}

	private void arduinoSends(String line) throws Exception {
		shadowOf(socket).getInputStreamFeeder().write(line.getBytes());
		String expected = "Data from Arduino: " + line.trim();
		// The read happens on the connection thread, which posts to the handler; polling up to 50
		// times at 100 ms allows about five seconds, idling the main looper each round so the
		// message reaches the label.
		for (int i = 0; i < 50 && !expected.equals(label()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, label());
		sent(); // the app echoes what it received
	}

	@Test
	public void menuOpensLinksAboutAndExit() throws Exception {
		connect();
		shadowOf(activity).clickMenuItem(R.id.tutorial);
		assertEquals("https://docs.example/relay4ch/tutorial",
				shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.arduino);
		assertEquals("https://downloads.example/relay4ch/arduino-sketch.zip",
				shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(activity).clickMenuItem(R.id.exit);
		assertEquals("Are You Sure You Want To Quit?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button does not just close the dialog: it starts a view of the app's store
		// page.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://details?id=dev.jalnera.arduinobluetoothrelay4ch",
				shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity).clickMenuItem(R.id.exit);
		// Confirming from the menu closes the socket and kills the process rather than only
		// finishing.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(socket.isConnected());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backKeyAsksThenFinishesAndCleansUp() throws Exception {
		connect();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Are You Sure You Want To Quit?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// The receiver and socket are released during the lifecycle's later stages, so these
		// checks only hold after driving it through destroy.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(activity.getApplication())
				.hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
		assertFalse(socket.isConnected());
	}
}
