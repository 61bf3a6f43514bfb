/*
 * Static helpers that hold a device id, which stays null until it is set, and that format the
 * local IP addresses reported by ClientCommSocket.
 */
package com.pritatia.util;

import android.util.Log;

import com.pritatia.comm.ClientCommSocket;

import java.util.List;

public class Util {
	public static final String TAG = "Util";
	private static String deviceId = null;

	public static String getDeviceId() {
		return deviceId;
	}

	public static void setDeviceId(String deviceId) {
		Util.deviceId = deviceId;
	}

	public static String getAllLocalIPsAsString() {
		final StringBuilder allAddressesLabel = new StringBuilder();
		// Each address is followed by a newline. On any exception the text built so far is
		// returned, which may be empty.
		try {
			final List<String> allIpAddresses = ClientCommSocket.getAllLocalIpAddresses();
			for (String ip : allIpAddresses) {
				allAddressesLabel.append(ip).append("\n");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cannot detect ip");
		}
		return allAddressesLabel.toString();
	}
}
