package dortanix;

/**
 * Static, so it is shared by every caller in this JVM; nothing here sets it back to false.
 */
public class InsideApplet {
	/**
	 * Set by JWAppletWrapper.start when a browser's applet host runs the wrapper.
	 */
	public static boolean INSIDE_APPLET = false;
}
