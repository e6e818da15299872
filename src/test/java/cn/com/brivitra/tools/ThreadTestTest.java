/*
 * Checks that ThreadTest calls its callback repeatedly on one background thread until stop(), that
 * the thread then ends, and that start() afterwards runs calls on a new thread.
 */
package cn.com.brivitra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ThreadTestTest {
	/**
	 * Synchronized because the callback adds from the worker thread while the test reads the size.
	 */
	private final List<Thread> calls = Collections.synchronizedList(new ArrayList<Thread>());

	/**
	 * Polls every 20 ms for up to 5 s, and returns false on timeout so the assertion reports it.
	 */
	private boolean waitForCalls(int n) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; calls.size() < n;) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	public void callsBackUntilStoppedAndStartsAgain() throws Exception {
		ThreadTest test = new ThreadTest();
		test.setCallback(new ThreadTest.RunnableCallback() {
			@Override
			public void callback() {
				calls.add(Thread.currentThread());
			}
		});
		long start = System.currentTimeMillis();
		test.start();
		assertTrue(waitForCalls(2));
		// The first two calls take at least 1400 ms from start().
		assertTrue(System.currentTimeMillis() - start >= 1400);
		assertNotSame(Thread.currentThread(), calls.get(0));
		// The two calls run on the same thread, which is not the test's own thread.
		assertEquals(calls.get(0), calls.get(1));

		test.stop();
		Thread first = calls.get(0);
		// Waits up to 3 s for the worker to finish after stop().
		first.join(3000);
		assertFalse(first.isAlive());
		int stopped = calls.size();
		// Allows one more call beyond the two awaited, since a call may already be under way when
		// stop() is made.
		assertTrue(stopped <= 3);

		test.start();
		assertTrue(waitForCalls(stopped + 1));
		// After a restart the calls come from a different thread.
		assertNotSame(first, calls.get(stopped));
		test.stop();
	}
}
