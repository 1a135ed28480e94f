package ru.solnetra.asynchio;

/**
 * Обработчик таймаута соединения.
 */
public interface TimeoutHandler {

	/**
	 * callback на истечение таймаута
	 * @param conn соединение, на котором истёк таймаут
	 *
	 */
	public void onTimeout(AsyncConnection conn);

}
