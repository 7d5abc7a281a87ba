/*
 * Saves and loads Properties files in the "Android" folder of external storage, creating the
 * folder when it is missing. saveProperties stamps each save with the current time. Both methods
 * swallow I/O errors: a failed save writes nothing, and a failed load returns empty Properties.
 */
package com.zalnolix.widget;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertiesStore {
	static void saveProperties(Properties logProps,
			String filename) {
		String path = getSdCardPath();

		// Every save records the current time in milliseconds under "LastSaveTime".
		logProps.put("LastSaveTime", String.valueOf(System
				.currentTimeMillis()));

		FileOutputStream outputStream = null;
		try {
			File dir = new File(path + "/Android");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(path + "/Android", filename);

			outputStream = new FileOutputStream(file);

			// Properties.save ignores I/O errors while writing.
			logProps.save(outputStream, null);
		} catch (Exception e) {
		} finally {
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (IOException e) {
				}
		}
	}

	static String getSdCardPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		}
		// null means external storage is not mounted.
		return null;
	}

	static Properties loadProperties(String filename) {
		Properties logProps = new Properties();

		String path = getSdCardPath();

		FileInputStream inputStream = null;
		try {
			File dir = new File(path + "/Android");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(path + "/Android", filename);
			inputStream = new FileInputStream(file);

			logProps.load(inputStream);
		} catch (Exception e) {
			// A missing or unreadable file yields empty Properties rather than an exception.
			logProps = new Properties();

			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e2) {
				}
		}
		return logProps;
	}
}
