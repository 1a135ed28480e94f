package ru.solnetra.asynchio;

/**
 * Интерфейс для обработки полученных сообщений.
 */
public interface TimeoutHandler {

	/**
	 * callback на получение сообщения
	 * @param conn соединение, получившее сообщение
	 *
	 */
	public void accept(AsyncConnection conn);

}
