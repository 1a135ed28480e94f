package ru.solnetra.queue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;

/**
 * Очередь FIFO, которая никогда не отказывает в offer: элементы держатся в памяти,
 * пока их суммарный размер (по Sizer) не превышает maxBytes, остальные пишутся
 * во временный файл с префиксом prefix и читаются из него в том же порядке.
 */
public class PersistentQueue<T> {

	public interface Sizer<T> {
		int measure(T item);
	}

	private int maxBytes;
	private Sizer<T> sizer;
	private String prefix = "queue";

	// все элементы в памяти старше всех элементов в файле
	private ArrayDeque<T> memory = new ArrayDeque<T>();
	private long memoryBytes = 0;

	private RandomAccessFile file;
	private long readPosition = 0;
	private long writePosition = 0;
	// сколько элементов лежит в файле
	private int stored = 0;

	public PersistentQueue(int maxBytes, Sizer<T> sizer) {
		this.maxBytes = maxBytes;
		this.sizer = sizer;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public synchronized void offer(T item) {
		int size = sizer.measure(item);
		if (stored == 0 && memoryBytes + size <= maxBytes) {
			memory.addLast(item);
			memoryBytes += size;
		} else {
			store(item);
		}
		notifyAll();
	}

	public synchronized T peek() {
		if (memory.isEmpty() && stored > 0) load();
		return memory.peekFirst();
	}

	// ждёт элемент не дольше timeout миллисекунд
	public synchronized T poll(long timeout) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeout;
		while (memory.isEmpty() && stored == 0) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) return null;
			wait(left);
		}
		if (memory.isEmpty()) load();
		T item = memory.pollFirst();
		memoryBytes -= sizer.measure(item);
		return item;
	}

	private void store(T item) {
		try {
			if (file == null) {
				File path = File.createTempFile(prefix, ".queue");
				path.deleteOnExit();
				file = new RandomAccessFile(path, "rw");
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(item);
			out.close();
			file.seek(writePosition);
			file.writeInt(bytes.size());
			file.write(bytes.toByteArray());
			writePosition = file.getFilePointer();
			stored++;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// переносит из файла в память самый старый элемент
	@SuppressWarnings("unchecked")
	private void load() {
		try {
			file.seek(readPosition);
			byte[] data = new byte[file.readInt()];
			file.readFully(data);
			readPosition = file.getFilePointer();
			if (--stored == 0) {
				file.setLength(0);
				readPosition = 0;
				writePosition = 0;
			}
			T item = (T) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
			memory.addLast(item);
			memoryBytes += sizer.measure(item);
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
