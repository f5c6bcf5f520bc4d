package com.galterex.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads application settings: each settings name is a properties resource of that name on the
 * classpath (e.g. "DPAL" is DPAL.properties).
 */
public class ApplicationUtil {

	/**
	 * Returns the value of a key in the named settings, or null when the key is not set.
	 */
	public static String getSystemProperty(String settingsName, String key) {

		Properties properties = new Properties();

		// Nothing is cached: every call opens, reads and closes the resource again.
		try (InputStream in = ApplicationUtil.class.getResourceAsStream("/" + settingsName
				+ ".properties")) {
			// A missing resource comes back as null rather than an exception; failing here keeps
			// it distinct from an unset key.
			if (in == null) {
				throw new IllegalStateException("Settings not found: " + settingsName);
			}
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read settings " + settingsName, e);
		}

		return properties.getProperty(key);
	}
}
