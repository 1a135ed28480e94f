package ru.solnetra.model;

/**
 * Адресат сообщения: хост, имя и порт, из которых строится путь адресного пакета.
 */
public class ServerRecord {

	private String host;
	private String name;
	private int port;

	public void populate(long id, String host, String name, int port, String login, String password) {
		this.host = host;
		this.name = name;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}

}
