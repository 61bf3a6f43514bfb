package com.pritatia.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * Socket communication helper. It finds servers in the local network.
 */
public class CommUtil {
	private static final String TAG = "CommUtil";
	private Set<String> foundIPs = new HashSet<String>();

	private boolean isFound = false;

	private SavedSettingsUtil savedSettingsUtil = SavedSettingsUtil.getInstance();

	public boolean isFound() {
		return isFound;
	}

	public synchronized void setFound(boolean isFound) {
		this.isFound = isFound;
	}

	/**
	 * Finds available servers.
	 *
	 * @param prefix Address prefix
	 * @return First found server address
	 */
	public String autoFindServer(final String prefix) {

		final int numThreads = 10;
		// With 10 threads the step is ceil(25.5) = 26, so thread 0 scans 0..26 and thread 9 scans
		// 234..260, which run() cuts off at 255.
		final int step = (int) Math.ceil(255. / numThreads);

		final Thread[] threads = new Thread[numThreads];
		for (int index = 0; index < numThreads; ++index) {
			// Ranges are inclusive at both ends, so each boundary address (26, 52, ...) is probed
			// by two threads.
			threads[index] = getThread(prefix, index * step, (index + 1) * step);
			threads[index].start();
		}

		// Joining all threads before reading foundIPs makes their additions visible here.
		for (int index = 0; index < numThreads; ++index) {
			try {
				threads[index].join();
			} catch (InterruptedException e) {
			}
		}

		if (foundIPs.size() > 0) {
			// HashSet order is unspecified, so this is any found address, not necessarily the
			// first one found.
			return foundIPs.iterator().next();
		}

		return null;
	}

	/**
	 * Adds found server to the set of found addresses
	 *
	 * @param ip Server address
	 */
	private synchronized void addIP(final String ip) {
		foundIPs.add(ip);
	}

	/**
	 * Returns new thread object for checking
	 * whether servers are available for the address range.
	 *
	 * @param prefix Address prefix
	 * @param from   Starting
	 * @param to     Ending
	 * @return Thread
	 */
	public Thread getThread(final String prefix, final int from, final int to) {
		return new Thread() {
			@Override
			public void run() {
				// Every thread stops once any thread has set the found flag, so usually only one
				// or a few addresses get collected.
				for (int ip = from; ip <= to && ip <= 255 && !isFound(); ++ip) {
					String checkAddress = prefix + ip;
					// Read on every probe, so a port change applies to the remaining addresses.
					int port = savedSettingsUtil.getPortPref();
					if (isConnectionValid(checkAddress, port)) {
						setFound(true);
						addIP(checkAddress);
					}
				}
			}
		};
	}

	/**
	 * Checks whether a server accepts connections at the address.
	 *
	 * @param address Address
	 * @param port    Port
	 * @return true, if connected successfully, false otherwise
	 */
	public static boolean isConnectionValid(final String address, final int port) {
		boolean result;
		try {
			final Socket s = new Socket();
			// Each unreachable address costs up to 500 ms, which bounds a thread's scan to about
			// 27 × 0.5 s.
			s.connect(new InetSocketAddress(address, port), 500);
			s.close();
			result = true;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
}
