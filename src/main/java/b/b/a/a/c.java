package b.b.a.a;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Каталог из локального файла.
 */
public class c implements e {

	private String fileName;

	public c(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public InputStream b() throws IOException {
		return new FileInputStream(fileName);
	}

}
