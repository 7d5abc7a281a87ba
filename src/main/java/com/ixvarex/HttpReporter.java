/*
 * Sends a GET to url followed by params and returns the whole body decoded as UTF-8; any exception
 * is logged under tag HttpReporter and gives null.
 */
package com.ixvarex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpReporter {

	// GET url + params; the answer's body, or null when the request fails
	static String sendRequest(String url, String params) {
		try {
			// The two parts are joined with no separator, so callers end url with ? as
			// DisplayedStatTask does.
			HttpURLConnection urlc = (HttpURLConnection) new URL(url + params).openConnection();
			urlc.setConnectTimeout(6000);
			InputStream is = urlc.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int readNum;
			while ((readNum = is.read(buf)) != -1)
				body.write(buf, 0, readNum);
			is.close();
			urlc.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			DebugLog.error("HttpReporter", "request failed: " + url + " " + e.toString());
			return null;
		}
	}
}
