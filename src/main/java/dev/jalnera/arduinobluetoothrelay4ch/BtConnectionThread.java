package dev.jalnera.arduinobluetoothrelay4ch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * One connection to a Bluetooth device. It reads whatever the device sends and hands it to the
 * handler, and writes the commands the activity gives it.
 */
public class BtConnectionThread extends Thread {
	private static final String TAG = "BtConnectionThread";

	private final BluetoothSocket socket;
	private final Handler handler;
	/**
	 * Sent back as msg.what, so the handler knows which thread the data came from.
	 */
	private final int index;

	public BtConnectionThread(BluetoothSocket socket, Handler handler, int index) {
		this.socket = socket;
		this.handler = handler;
		this.index = index;
	}

	/**
	 * Reads until the stream ends or fails, which disconnect() causes by closing the socket.
	 */
	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int bytes;
			while ((bytes = in.read(buffer)) != -1) {
				// Each message gets its own copy, so the next read does not overwrite it
				handler.obtainMessage(index, bytes, -1, Arrays.copyOf(buffer, bytes))
						.sendToTarget();
			}
		} catch (IOException ioe) {
			Log.e(TAG, "read: connection ended", ioe);
		}
	}

	public void write(byte[] bytes) {
		try {
			socket.getOutputStream().write(bytes);
		} catch (IOException ioe) {
			Log.e(TAG, "write: problem sending data", ioe);
		}
	}

	public void disconnect() {
		try {
			socket.close();
		} catch (IOException ioe) {
			Log.e(TAG, "disconnect: problem closing socket", ioe);
		}
	}

	/**
	 * The device name together with its mac address, as the activity keys its spinner
	 */
	public String getDeviceDisplayVal() {
		BluetoothDevice device = socket.getRemoteDevice();
		return device.getName() + "  " + device.getAddress();
	}
}
