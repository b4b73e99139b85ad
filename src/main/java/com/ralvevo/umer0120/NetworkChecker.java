/*
 * Looks only at local network interfaces and opens no connection, so an interface that is up with
 * an address counts as online even if nothing beyond it can be reached. A SocketException or a
 * null interface list yields false.
 */
package com.ralvevo.umer0120;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkChecker {
	/**
	 * @return True if a network interface other than loopback is up and has an address
	 */
	public static boolean isOnline() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) return true;
			}
		} catch (SocketException ignored) {
		}

		return false;
	}
}
