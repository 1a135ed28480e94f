package ru.solnetra.asynchio;

/**
 * Интерфейс для обработки полученных сообщений.
 */
public interface MessageHandler {

	/**
	 * callback на получение сообщения
	 * @param conn соединение, получившее сообщение
	 *
	 */
	public void accept(AsyncConnection conn);

}
