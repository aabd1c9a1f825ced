/*
 * Sleeps without throwing; an interrupt ends the sleep early and is flagged on the thread again.
 */
package com.briravex.utilities;

public class ThreadUtilities {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
