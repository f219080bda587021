package ch.ellevio.lib;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Quiet close and flush: null is skipped and failures are only printed.
 */
public class StreamHelper {

	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void flush(Flushable stream) {
		if (stream != null) {
			try {
				stream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
