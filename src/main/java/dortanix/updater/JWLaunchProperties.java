package dortanix.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launch properties of this process. A JVM started by the launcher gets them in a properties
 * file whose path is the system property FILE_PROPERTY; the file is read once and then removed.
 */
public class JWLaunchProperties {
	public static final String FILE_PROPERTY = "dortanix.launch_properties";
	private static Properties properties;

	/**
	 * This process's launch properties themselves: a change shows in what it forks afterwards.
	 */
	public static synchronized Properties getAllProperties() {
		// Loaded once per JVM; synchronized so two first callers can't both load it.
		if (properties == null) {
			properties = new Properties();
			String path = System.getProperty(FILE_PROPERTY);
			if (path != null) {
				try (InputStream in = new FileInputStream(path)) {
					properties.load(in);
				} catch (Exception x) {
					System.out.println("[JWLaunchProperties] Unable to read launch properties " + path + ": " + x);
				}
				// Deleted even when reading failed, so a second process given the same path finds
				// nothing.
				new File(path).delete();
			}
		}
		return properties;
	}

	public static String getProperty(String key) {
		return getAllProperties().getProperty(key);
	}

	public static void overrideProperty(String key, String value) {
		getAllProperties().setProperty(key, value);
	}

	/**
	 * Copies the entries of from into to.
	 */
	public static void addAllProperties(Properties to, Properties from) {
		// Entries of from replace the same keys in to.
		to.putAll(from);
	}

	public static boolean isNonEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
