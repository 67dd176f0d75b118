/*
 * Checks that removeSingleton ends the background UpdateDataThread, and that a key flushed
 * afterwards stays in the refresh queue with no value stored.
 */
package com.opensymphony.oscache.extend;

import static org.junit.Assert.*;

import org.junit.Test;

/** Stops the static update thread, so it runs in a JVM of its own (see the pom's Surefire settings). */
public class RemoveSingletonTest {

	private static boolean updateThreadAlive() {
		// Scans every live thread for one of type UpdateDataThread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof UpdateDataThread) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void removeSingletonStopsTheUpdateThread() throws Exception {
		CacheManager cacheManager = CacheManager.getSingleton();
		assertTrue(updateThreadAlive());
		cacheManager.removeSingleton();
		long deadline = System.currentTimeMillis() + 10000;
		while (updateThreadAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertFalse(updateThreadAlive());

		cacheManager.setCacheupdateDataCommand("stopped", new CacheManagerTest.Counter(1));
		cacheManager.flushCache("stopped");
		Thread.sleep(200);
		// With no update thread left, the flushed key waits in the queue and is never loaded.
		assertTrue(cacheManager.getMustRefreshQueue().contains("stopped"));
		assertNull(cacheManager.getFromCache("stopped"));
	}
}
