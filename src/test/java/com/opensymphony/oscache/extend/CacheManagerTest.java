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

	private final CacheManager cacheManager = CacheManager.getSingleton();

	/** Returns the key and the number of its calls; each call first takes a permit of its gate. */
	static class Counter implements UpdateDataCommand {
		final Semaphore gate;
		final AtomicInteger calls = new AtomicInteger();

		Counter(int permits) {
			gate = new Semaphore(permits);
		}

		public Object updateData(String key) throws Exception {
			gate.acquire();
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
		while (!expected.equals(value = cacheManager.getFromCache(key)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return value;
	}

	/** Registers a new marker key and waits for its value: the queue is served in order, so keys queued before it are handled. */
	private void awaitQueueServed(String marker) throws Exception {
		cacheManager.putInCache(marker, new Counter(1), 3600);
		assertEquals(marker + "1", await(marker, marker + "1"));
	}

	@Test
	public void putInCacheLoadsOnTheUpdateThreadAndReplacesAnOldRegistration() throws Exception {
		Counter first = new Counter(0);
		cacheManager.putInCache("put", first, 3600);
		assertNull(cacheManager.getFromCache("put"));
		first.gate.release();
		assertEquals("put1", await("put", "put1"));

		Counter second = new Counter(1);
		cacheManager.putInCache("put", second, 3600);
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
		cacheManager.putInCache("flush", new Counter(9), 3600);
		assertEquals("flush1", await("flush", "flush1"));
		long deadline = System.currentTimeMillis() + 10000;
		while (!"flush2".equals(cacheManager.getFromCache("flush")) && System.currentTimeMillis() < deadline) {
			cacheManager.flushCache("flush");
			Thread.sleep(100);
		}
		assertEquals("flush2", cacheManager.getFromCache("flush"));
	}

	@Test
	public void updateNowRunsTheCommandOnTheCallersThread() throws Exception {
		cacheManager.putInCache("now", new Counter(9), 3600);
		assertEquals("now1", await("now", "now1"));
		cacheManager.updateNow("now");
		assertEquals("now2", cacheManager.getFromCache("now"));

		cacheManager.setCacheupdateDataCommand("now", FAILING);
		try {
			cacheManager.updateNow("now");
			fail();
		} catch (Exception e) {
			assertEquals("no data", e.getMessage());
		}

		cacheManager.updateNow("unregistered");
		assertNull(cacheManager.getFromCache("unregistered"));
	}

	@Test
	public void removedKeyIsNotLoadedAgain() throws Exception {
		Counter command = new Counter(9);
		cacheManager.putInCache("remove", command, 1);
		assertEquals("remove1", await("remove", "remove1"));
		cacheManager.removeFromCache("remove");
		assertNull(cacheManager.getFromCache("remove"));
		cacheManager.updateNow("remove");
		cacheManager.flushCache("remove");
		awaitQueueServed("removeMarker");
		assertNull(cacheManager.getFromCache("remove"));
		assertEquals(1, command.calls.get());
	}

	@Test
	public void shorterRefreshPeriodTakesEffect() throws Exception {
		cacheManager.putInCache("period", new Counter(9), 3600);
		assertEquals("period1", await("period", "period1"));
		cacheManager.setCacheRefreshPeriod("period", 1);
		assertEquals("period2", await("period", "period2"));
	}

	@Test
	public void nextUpdateRunsTheNewCommand() throws Exception {
		cacheManager.putInCache("command", new Counter(9), 3600);
		assertEquals("command1", await("command", "command1"));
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
		Logger.getLogger(UpdateDataThread.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		cacheManager.putInCache("failing", FAILING, 3600);
		awaitQueueServed("afterFailure");
		assertNull(cacheManager.getFromCache("failing"));
		assertTrue(log.toString().contains("ERROR - failing 更新时出错"));
	}

	@Test
	public void secondUpdateWithinThreeSecondsIsDropped() throws Exception {
		Counter command = new Counter(9);
		cacheManager.putInCache("twice", command, 3600);
		assertEquals("twice1", await("twice", "twice1"));
		cacheManager.flushCache("twice");
		awaitQueueServed("twiceMarker");
		assertEquals(1, command.calls.get());
		assertEquals("twice1", cacheManager.getFromCache("twice"));
	}
}
