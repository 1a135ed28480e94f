package bin.data.io.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import b.b.a.a.e;

/**
 * Каталог, полученный от сервера: каждый вызов b() даёт новый поток по тем же байтам.
 */
public class BinaryReader implements e {

	private byte[] data;

	public BinaryReader(byte[] data) {
		this.data = data;
	}

	@Override
	public InputStream b() {
		return new ByteArrayInputStream(data);
	}

}
