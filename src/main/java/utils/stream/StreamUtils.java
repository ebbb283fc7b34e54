package utils.stream;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		// Blocks until the end and holds the whole stream in one array.
		return in.readAllBytes();
	}
}
