package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPiper {
	/**
	 * Copies in to out until in ends, then closes the streams asked for.
	 * @param waitUntilDone true to copy in this thread and return when done, false to copy in a new thread
	 */
	public static void pipe(final InputStream in, final OutputStream out, boolean waitUntilDone, final boolean closeIn, final boolean closeOut) throws IOException {
		if (waitUntilDone) {
			copy(in, out, closeIn, closeOut);
			return;
		}
		// With waitUntilDone false the caller returns at once, and an IOException in the new
		// thread is only printed.
		new Thread() {
			public void run() {
				try {
					copy(in, out, closeIn, closeOut);
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		}.start();
	}

	private static void copy(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			// Closed in finally, so even a failed copy closes what was asked.
			if (closeIn) {
				in.close();
			}
			if (closeOut) {
				out.close();
			}
		}
	}
}
