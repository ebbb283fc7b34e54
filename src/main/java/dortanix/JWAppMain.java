package dortanix;

import java.awt.Desktop;
import java.util.Arrays;

import dortanix.hidden.events.JWMacOSEventManager;

/**
 * The started app's own start: JWSystem.forkVirtualApp runs this as the new JVM's main, with the
 * virtual app's main class as the first argument and the app's arguments after it.
 */
public class JWAppMain {
	public static void main(String[] args) throws Exception {
		// open-URL requests from the OS (macOS)
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI)) {
			// Set before the app's main is looked up, so open-URL requests are taken from the
			// start of the run.
			Desktop.getDesktop().setOpenURIHandler(e -> JWMacOSEventManager.INSTANCE.openURL(e.getURI().toString()));
		}
		// a URL sent to the running app starts a new instance, unless the app sets a listener of its own
		JWMacOSEventManager.INSTANCE.setOSXEventListener(new OpenURLListener());
		FailoverMonitor.checkSetup(true);
		// args[0] names the class and the remaining args go to its main; empty args throws
		// ArrayIndexOutOfBoundsException, and exceptions from main arrive wrapped in
		// InvocationTargetException.
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
