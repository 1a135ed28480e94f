package b.b.a.a;

import java.io.IOException;
import java.io.InputStream;

/**
 * Источник каталога: каждый вызов b() открывает новый поток с его содержимым.
 */
public interface e {

	InputStream b() throws IOException;

}
