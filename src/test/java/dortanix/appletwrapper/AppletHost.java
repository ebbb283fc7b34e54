package dortanix.appletwrapper;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * Does a browser applet host's part for JWAppletWrapper and no more: a frame holding the applet,
 * its parameters from name=value arguments, and the init() and start() calls.
 */
public class AppletHost implements AppletStub {
	private Map<String, String> parameters = new HashMap<String, String>();

	public static void main(String[] args) {
		host(new JWAppletWrapper(), args).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	public static JFrame host(JApplet applet, String... args) {
		AppletHost stub = new AppletHost();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			// An argument with no '=' gives indexOf -1, and substring(0, -1) throws.
			stub.parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		applet.setStub(stub);
		JFrame frame = new JFrame("JWAppletWrapper");
		frame.add(applet);
		// init before start, in the order a browser host calls them.
		applet.init();
		applet.start();
		// Sized and shown only after start has run.
		frame.setSize(300, 60);
		frame.setVisible(true);
		return frame;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		// Returns null; this host has no page or code base.
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
