/*
 * Lets subclasses run onRemove once their referent has been garbage-collected, driven by one
 * shared reference queue and a single background thread started when the class loads.
 */
package ru.solnetra.queue;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Слабая ссылка, которая вызывает onRemove(), когда её объект собран сборщиком мусора.
 * Равенство -- по идентичности.
 */
public abstract class WeakEntry<T> extends WeakReference<T> {

	private static Logger log = LoggerFactory.getLogger(WeakEntry.class);

	/**
	 * Every entry registers with this one queue, so the single cleaner thread serves all of them.
	 */
	private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	static {
		Thread cleaner = new Thread("WeakEntry cleaner") {
			@Override
			public void run() {
				while (true) {
					try {
						((WeakEntry<?>) queue.remove()).onRemove();
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						// A failing onRemove is logged and the loop continues, so later entries
						// are still processed.
						log.error("onRemove failed: " + e, e);
					}
				}
			}
		};
		// As a daemon, the cleaner does not keep the JVM running.
		cleaner.setDaemon(true);
		cleaner.start();
	}

	public WeakEntry(T target) {
		super(target, queue);
	}

	public abstract void onRemove();

}
