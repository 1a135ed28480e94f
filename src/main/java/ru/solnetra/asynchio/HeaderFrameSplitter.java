package ru.solnetra.asynchio;

/**
 * Реализация FrameSplitter для протоколов, фреймы которых содержат заголовки с известным форматом.
 */
public abstract class HeaderFrameSplitter implements FrameSplitter {

	// буфер для чтения заголовка
	private byte[] headerData;

	// сколько байт фрейма уже получено
	private int headerDataLength;

	// размер фрейма сообщения в байтах или -1, если он ещё не определён
	private int messageLength;

	// конструктор принимает размер заголовка в байтах
	protected HeaderFrameSplitter(int headerSize) {
		headerData = new byte[headerSize];
	}

	/**
	 * накапливает заголовок и определяет по нему длину сообщения
	 * возвращает индекс в buf, следующий за концом сообщения,
	 * или -1, если сообщение ещё не получено целиком
	 */
	@Override
	final public int scan(byte[] buf, int blockStart, int blockEnd, boolean isCompleteFrame) {
		// A complete-frame block always starts a new frame, so any state left from an unfinished
		// frame is dropped.
		if (isCompleteFrame) {
			// можем считать, что этот блок данных гарантированно является началом фрейма!
			headerDataLength = 0;
			messageLength = -1;
		}
		// Header bytes are collected only until a length is known or the header buffer is full.
		if (messageLength < 0 && headerDataLength < headerData.length) {
			// headerData может уже содержать байты заголовка из предыдущего блока данных
			int bytes = Math.min(headerData.length - headerDataLength, blockEnd - blockStart);
			System.arraycopy(buf, blockStart, headerData, headerDataLength, bytes);
			int parsedLength = headerDataLength + bytes;	// сколько байт заголовка прочитали
			// An empty block at the start of a frame gives parsedLength 0 and throws here.
			if ((parsedLength <= 0) || (parsedLength > headerData.length)) {
				throw new RuntimeException("never");
			}
			// пытаемся парсить заголовок
			messageLength = parseLength(headerData, parsedLength);
			if (messageLength < 0) {
				// парсинг закончился неудачей
				if (parsedLength == headerData.length) {
					// всё содержимое прочитано, а длину парсить не удалось -- неизвестное сообщение!
					throw new RuntimeException("header is full but message length is still unknown");
				}
			} else if (messageLength > headerDataLength) {
				// всё в порядке, можно распределять данные
			} else {
				// что за ерунда?
				throw new RuntimeException("message length is less than received header");
			}
		}
		// From here headerDataLength counts every byte of the frame received so far, not just
		// header bytes.
		headerDataLength += blockEnd - blockStart;
		// Example: messageLength 10 with 6 bytes seen before, then block 12..20 gives
		// headerDataLength 14, so the message ends at 20 - 4 = 16.
		if ((messageLength > 0) && (messageLength <= headerDataLength)) {
			// распределяем данные
			return (blockEnd - (headerDataLength - messageLength));
		}
		else {
			// не хватило данных
			return -1;
		}
	}

	/**
	 * parse header
	 *
	 * @return length of the message (bytes) or a negative value if it is still unknown
	 */
	abstract public int parseLength(byte[] header, int parsedBytesCount);

}
