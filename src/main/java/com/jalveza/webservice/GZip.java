package com.jalveza.webservice;

import ch.ellevio.lib.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GZip {

	/**
	 * Returns the gunzipped bytes as UTF-8 text, or null when they are not valid gzip data.
	 */
	public static String unzipData(byte[] data) {
		try {
			return IOHelper.openFile(new GZIPInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
