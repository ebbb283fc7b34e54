package dortanix.jwutils;

/**
 * Stand-in: Windows short (8.3) paths need the Windows API, which is not here. Paths are
 * returned unchanged and variables are read from the environment.
 */
public class JWWindowsOS {
	public String getShortPathFormatFor(String path) {
		return path;
	}

	public String getEnvShortPath(String env) {
		// Null when the variable is not set, since System.getenv returns null.
		return getShortPathFormatFor(getEnvironmentVariable(env));
	}

	public String getEnvironmentVariable(String env) {
		return System.getenv(env);
	}
}
