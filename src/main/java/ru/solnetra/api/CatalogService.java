/*
 * Holds the settings for a remote catalog endpoint and a locally kept catalog file, whose name
 * defaults to catalog.xml. load parses that file into a Catalog, and saveToFile writes the
 * catalog's source stream back to the same file name. The remaining members only store values that
 * callers set and read.
 */
package ru.solnetra.api;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.xml.sax.SAXException;

import ru.solnetra.cache.Catalog;

class CatalogService {
	private static Logger log = LoggerFactory.getLogger(CatalogService.class);
	
	private String url;
	private String login;
	private String password;
	private String fileName = "catalog.xml";
	private Catalog catalog;
	private String serverAddress = "ni";
	private String token;
	private boolean partInsertSupported;
	private boolean partInsert;
	private boolean trusted;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	
	public void setToken(String token) {
		this.token = token;
	}

	public boolean isPartInsertSupported() {
		return partInsertSupported;
	}

	public void setPartInsertSupported(boolean partInsertSupported) {
		this.partInsertSupported = partInsertSupported;
	}

	public boolean isPartInsert() {
		return partInsert;
	}

	public void setPartInsert(boolean partInsert) {
		this.partInsert = partInsert;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}

	/**
	 * Does nothing when fileName is null; otherwise a parse error from Catalog propagates, and the
	 * previous catalog is kept.
	 */
	public void load() throws IOException, SAXException {
		if (fileName != null) {
			catalog = new Catalog(new FileSystemResource(fileName));
		}
	}

	public void saveToFile() {
		// Without both a target name and a catalog there is nothing to write.
		if (fileName == null || catalog == null) return;
		try (ReadableByteChannel inc = Channels.newChannel(catalog.openStream());
				FileOutputStream fos = new FileOutputStream(fileName)) {
			// FileOutputStream has already truncated the file, so the copy starts at position 0
			// and Long.MAX_VALUE simply means the whole blocking stream.
			FileChannel outc = fos.getChannel();
			outc.transferFrom(inc, 0, Long.MAX_VALUE);
		} catch (Exception e) {
			// Failures are not rethrown: the message is logged as a warning and the stack trace
			// only at debug level.
			log.warn(e.getMessage());
			log.debug("", e);
		}
	}
}
