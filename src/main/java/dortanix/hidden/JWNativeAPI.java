package dortanix.hidden;

public class JWNativeAPI {
	/**
	 * The name of the native helper library for this OS and architecture: its file name when
	 * fileName is true, else the name that System.loadLibrary takes. No such library ships.
	 */
	public static String getAppropriateLibName(boolean fileName) {
		// Example: "Mac OS X" on aarch64 gives JWNativeAPI_macosx_aarch64, mapped on macOS to
		// libJWNativeAPI_macosx_aarch64.dylib.
		String os = System.getProperty("os.name").toLowerCase().replaceAll("[^a-z]", "");
		String name = "JWNativeAPI_" + os + "_" + System.getProperty("os.arch");
		return fileName ? System.mapLibraryName(name) : name;
	}
}
