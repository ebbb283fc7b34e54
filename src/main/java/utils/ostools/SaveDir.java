package utils.ostools;

import java.io.File;

public class SaveDir {
	/**
	 * Resolves Windows paths; not used on other systems.
	 */
	public interface WindowPathResolver {
		public String getShortNameFor(String fullPath);
		public String getEnv(String env, boolean getShortPath);
	}

	/**
	 * The per-user folder of that name, created, its path ending in the separator: in APPDATA on
	 * Windows where a resolver is given, else in the user's home.
	 */
	public static String getUserSpecificSaveDirWithSlash(String name, WindowPathResolver resolver) {
		String base = System.getProperty("user.home");
		// APPDATA only on Windows with a resolver; otherwise the home folder, e.g. user.home
		// /home/u and name X give /home/u/X/.
		if (resolver != null && File.separatorChar == '\\') {
			base = resolver.getEnv("APPDATA", true);
		}
		File dir = new File(base, name);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
