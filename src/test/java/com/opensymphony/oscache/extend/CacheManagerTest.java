/*
 * Tests the shared CacheManager singleton with stub UpdateDataCommand objects whose values are
 * stored by a background update thread, so most checks poll with await instead of reading once.
 * Counter's semaphore gate lets a test hold that thread inside a command and count its calls. The
 * helper load registers a key and waits for its first value. A marker key loaded after other
 * queued work shows that the earlier work has been served, since the queue is handled in order.
 * Every test uses keys of its own because all of them share one singleton.
 */
package com.opensymphony.oscache.extend;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class CacheManagerTest {

	/**
	 * One singleton is shared by every test, so state carries over between tests; distinct keys
	 * keep them apart.
	 */
	private final CacheManager cacheManager = CacheManager.getSingleton();

	/** Returns the key and the number of its calls; each call first takes a permit of its gate. */
	static class Counter implements UpdateDataCommand {
		/**
		 * The permit count limits calls. Counter(0) blocks its first call until a release, and
		 * Counter(1) blocks its second call.
		 */
		final Semaphore gate;
		final AtomicInteger calls = new AtomicInteger();

		Counter(int permits) {
			gate = new Semaphore(permits);
		}

		public Object updateData(String key) throws Exception {
			gate.acquire();
			// The first call for "put" returns "put1" and the next returns "put2".
			return key + calls.incrementAndGet();
		}
	}

	static final UpdateDataCommand FAILING = new UpdateDataCommand() {
		public Object updateData(String key) throws Exception {
			throw new Exception("no data");
		}
	};

	/** Reads the key until it holds the expected value or ten seconds have passed. */
	private Object await(String key, Object expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		Object value;
		// The value is assigned inside the condition, so the last read is returned. On timeout the
		// caller's assertEquals then shows the actual value.
		while (!expected.equals(value = cacheManager.getFromCache(key)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return value;
	}

	/**
	 * Registers a new Counter for the key and waits until the update thread has stored its first value.
	 * The queue is served in order, so keys queued before a new key are handled once it is loaded.
	 */
	private Counter load(String key, int refreshPeriod) throws Exception {
		// Nine permits let later refreshes run without blocking the update thread.
		Counter command = new Counter(9);
		cacheManager.putInCache(key, command, refreshPeriod);
		assertEquals(key + "1", await(key, key + "1"));
		return command;
	}

	@Test
	public void putInCacheLoadsOnTheUpdateThreadAndReplacesAnOldRegistration() throws Exception {
		Counter first = new Counter(0);
		cacheManager.putInCache("put", first, 3600);
		// Nothing is stored yet, because the command waits on a gate with zero permits.
		assertNull(cacheManager.getFromCache("put"));
		first.gate.release();
		assertEquals("put1", await("put", "put1"));

		Counter second = new Counter(1);
		cacheManager.putInCache("put", second, 3600);
		// Registering the key again clears the stored value. The "put1" that follows comes from
		// second's own first call, as the call counts confirm.
		assertNull(cacheManager.getFromCache("put"));
		assertEquals("put1", await("put", "put1"));
		assertEquals(1, first.calls.get());
		assertEquals(1, second.calls.get());
	}

	@Test
	public void expiredKeyAnswersAtOnceWithTheOldValueWhileItIsRefreshed() throws Exception {
		Counter command = new Counter(1);
		cacheManager.putInCache("refresh", command, 1);
		assertEquals("refresh1", await("refresh", "refresh1"));
		long deadline = System.currentTimeMillis() + 10000;
		// The command's single permit went to its first call, so the refresh blocks in acquire.
		// Until then, every read must still give the old value.
		while (!command.gate.hasQueuedThreads() && System.currentTimeMillis() < deadline) {
			assertEquals("refresh1", cacheManager.getFromCache("refresh"));
			Thread.sleep(50);
		}
		// The update thread now waits inside the command.
		assertTrue(command.gate.hasQueuedThreads());
		assertEquals("refresh1", cacheManager.getFromCache("refresh"));
		command.gate.release();
		assertEquals("refresh2", await("refresh", "refresh2"));
	}

	@Test
	public void flushCacheQueuesAnUpdate() throws Exception {
		load("flush", 3600);
		long deadline = System.currentTimeMillis() + 10000;
		// The flush is repeated because an update asked for within three seconds of the last one
		// is dropped, as secondUpdateWithinThreeSecondsIsDropped shows.
		while (!"flush2".equals(cacheManager.getFromCache("flush")) && System.currentTimeMillis() < deadline) {
			cacheManager.flushCache("flush");
			Thread.sleep(100);
		}
		assertEquals("flush2", cacheManager.getFromCache("flush"));
	}

	@Test
	public void updateNowRunsTheCommandOnTheCallersThread() throws Exception {
		load("now", 3600);
		cacheManager.updateNow("now");
		// No await is needed: the new value is already present when updateNow returns.
		assertEquals("now2", cacheManager.getFromCache("now"));

		cacheManager.setCacheupdateDataCommand("now", FAILING);
		try {
			cacheManager.updateNow("now");
			fail();
		} catch (Exception e) {
			assertEquals("no data", e.getMessage());
		}

		// An unknown key throws nothing and stores nothing.
		cacheManager.updateNow("unregistered");
		assertNull(cacheManager.getFromCache("unregistered"));
	}

	@Test
	public void removedKeyIsNotLoadedAgain() throws Exception {
		Counter command = load("remove", 1);
		cacheManager.removeFromCache("remove");
		assertNull(cacheManager.getFromCache("remove"));
		cacheManager.updateNow("remove");
		cacheManager.flushCache("remove");
		// The marker proves any queued update for "remove" was handled, so a count of one means
		// the command never ran again.
		load("removeMarker", 3600);
		assertNull(cacheManager.getFromCache("remove"));
		assertEquals(1, command.calls.get());
	}

	@Test
	public void shorterRefreshPeriodTakesEffect() throws Exception {
		load("period", 3600);
		cacheManager.setCacheRefreshPeriod("period", 1);
		assertEquals("period2", await("period", "period2"));
	}

	@Test
	public void nextUpdateRunsTheNewCommand() throws Exception {
		load("command", 3600);
		cacheManager.setCacheupdateDataCommand("command", new UpdateDataCommand() {
			public Object updateData(String key) throws Exception {
				return "new";
			}
		});
		cacheManager.updateNow("command");
		assertEquals("new", cacheManager.getFromCache("command"));
	}

	@Test
	public void failedUpdateIsLoggedAndTheThreadGoesOn() throws Exception {
		StringWriter log = new StringWriter();
		// Captures what UpdateDataThread logs so the failure message can be checked.
		Logger.getLogger(UpdateDataThread.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		cacheManager.putInCache("failing", FAILING, 3600);
		load("afterFailure", 3600);
		assertNull(cacheManager.getFromCache("failing"));
		assertTrue(log.toString().contains("ERROR - failing 更新时出错"));
	}

	@Test
	public void secondUpdateWithinThreeSecondsIsDropped() throws Exception {
		Counter command = load("twice", 3600);
		// This flush comes right after the first load, well within three seconds, so it is
		// dropped. The marker load proves the queue was drained.
		cacheManager.flushCache("twice");
		load("twiceMarker", 3600);
		assertEquals(1, command.calls.get());
		assertEquals("twice1", cacheManager.getFromCache("twice"));
	}
}
