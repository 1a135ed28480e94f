package ru.solnetra.asynchio;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Собирает сообщения из поступающих блоков данных, определяя их границы с помощью FrameSplitter.
 */
public class MessageExtractor implements BlockSource {

	private static Logger log = LoggerFactory.getLogger(MessageExtractor.class);

	private FrameSplitter frameSplitter;

	// текущий блок данных, пришедший по вызову feed
	private byte[] currentBlock = null;

	// offset в последнем полученном блоке, откуда нужно начать поиск сообщения внутри этого блока данных
	// иначе говоря - сколько байт мы уже обработали.
	private int blockOffset;

	// список блоков данных, ждущих выборки
	private ArrayList<byte[]> pendingBlocks = new ArrayList<byte[]>();

	// offset в первом блоке, с которого нужно начать чтение сообщения
	private int messageStart;

	// сколько байт накоплено без завершённого сообщения
	private int skippedBytes = 0;

	public MessageExtractor(FrameSplitter frameSplitter) {
		this.frameSplitter = frameSplitter;
	}

	/**
	 * передаёт экстрактору блок данных
	 *
	 * @param data - блок данных
	 */
	@Override
	public void feed(byte[] data) {

		// Each block must be drained by nextMessage until it returns null before the next feed.
		if (currentBlock != null) {
			throw new IllegalStateException("last data block was not completely processed, call extractMessage()");
		}
		// Empty blocks are dropped, so currentBlock is never empty.
		if (data.length == 0) {
			return;
		}

		currentBlock = data;
		blockOffset = 0;

	}

	/**
	 * выделяет из текущего блока данных очередное сообщение и возвращает его,
	 * или null, если сообщение ещё не получено целиком
	 */
	@Override
	public InputStream nextMessage() {
		if (currentBlock == null) {
			return null;
		}
		// True when nothing is pending, which tells the splitter this block starts a new frame.
		int nextOffset = frameSplitter.scan(currentBlock, blockOffset, currentBlock.length, pendingBlocks.isEmpty());
		if (nextOffset == -1) {
			// фрейм сообщения ещё не кончился
			skippedBytes += currentBlock.length - blockOffset;

			// Only the first block of a frame sets where the message begins.
			if (pendingBlocks.isEmpty()) {
				messageStart = blockOffset;
			}
			// помещаем остаток в список ожидания
			pendingBlocks.add(currentBlock);
			currentBlock = null;

			frameSplitter.reportSkipped(skippedBytes);

			return null;
		}
		// A valid end offset lies in 1..block length.
		if (nextOffset <= 0 || nextOffset > currentBlock.length) {
			throw new RuntimeException("invalid nextOffset: " + nextOffset + ", data.length: " + currentBlock.length);
		}

		if (pendingBlocks.isEmpty()) {
			messageStart = blockOffset;
		}

		pendingBlocks.add(currentBlock);
		// вытаскиваем из списка ожидания блоки данных с сообщением
		BlockInputStream nextMessage = new BlockInputStream(pendingBlocks, messageStart, nextOffset);
		// A fresh list, because the stream keeps the old one.
		pendingBlocks = new ArrayList<byte[]>();
		messageStart = 0;
		blockOffset = nextOffset;

		if (blockOffset > currentBlock.length) {
			throw new RuntimeException("never");
		}
		// A drained block allows the next feed; otherwise the next call scans on from nextOffset.
		if (blockOffset == currentBlock.length) {
			currentBlock = null;
		}

		skippedBytes = 0;

		return nextMessage;

	}

	/**
	поток чтения сообщения из нескольких блоков данных
	 */
	private class BlockInputStream extends InputStream {

		// offset буфера, с которого берутся данные
		private int offset = 0;
		// конец сообщения в последнем буфере
		private int length;

		// агрегированные буферы
		private ArrayList<byte[]> blocks;
		// индекс буфера в буферах
		private int blockIndex = 0;

		public BlockInputStream(ArrayList<byte[]> blocks, int startOffset, int length) {
			this.blocks = blocks;
			this.length = length;
			this.offset = startOffset;
		}

		@Override
		public int read() throws IOException {
			if (isLastBlock() && offset == length) {
				return -1;
			}
			byte[] data = blocks.get(blockIndex);
			int result = data[offset] & 0xff;
			advance(1);
			return result;
		}

		@Override
		public int read(byte[] data, int off, int len) throws IOException {
			if (isLastBlock() && offset == length) {
				return -1;
			}
			byte[] buffer = blocks.get(blockIndex);
			// One read stops at the end of the current block, so it may return fewer bytes than
			// asked.
			len = Math.min(len, (isLastBlock() ? length : buffer.length) - offset);
			System.arraycopy(buffer, offset, data, off, len);
			advance(len);
			return len;
		}

		private void advance(int delta) {
			offset += delta;
			// On the last block offset stays at length, which read treats as end of stream.
			if (!isLastBlock() && offset == blocks.get(blockIndex).length) {
				blockIndex++;
				offset = 0;
			}
		}

		private boolean isLastBlock() {
			return blockIndex == blocks.size() - 1;
		}

	}

}
