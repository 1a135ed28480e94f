/*
 * Offers and polls strings in a PersistentQueue whose size limit is set, in string length, well
 * below the total offered, and checks that strict FIFO order holds throughout.
 */
package ru.solnetra.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PersistentQueueTest {

	@Test
	public void keepsOrderAcrossItsByteLimit() throws Exception {
		// The limit is 10 and each item's size is its length, so "item0" and "item1" already fill
		// it, and later items of 6 characters go past it.
		PersistentQueue<String> queue = new PersistentQueue<String>(10, new PersistentQueue.Sizer<String>() {
			@Override
			public int measure(String item) {
				return item.length();
			}
		});
		queue.setPrefix("persistentQueueTest");
		int offered = 0, polled = 0;
		// Five rounds of seven offers and four polls queue 35 items and take 20, so the backlog
		// grows past the limit every round; the remaining 15 are drained after the loop.
		for (int round = 0; round < 5; round++) {
			for (int i = 0; i < 7; i++) queue.offer("item" + offered++);
			for (int i = 0; i < 4; i++) {
				assertEquals("item" + polled, queue.peek());
				assertEquals("item" + polled++, queue.poll(0));
			}
		}
		while (polled < offered) assertEquals("item" + polled++, queue.poll(0));
		// Once drained, peek gives null and poll(20) gives null instead of an item.
		assertNull(queue.peek());
		assertNull(queue.poll(20));
	}
}
