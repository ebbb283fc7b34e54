package dortanix;

import dortanix.jwutils.JWSystem;

/**
 * Starts this virtual app anew with the URL as its argument.
 */
class OpenURLThread extends Thread {
	private String url;

	OpenURLThread(OpenURLListener listener, String url) {
		this.url = url;
	}

	public void run() {
		try {
			// A new JVM for the same virtual app, with the URL as its only argument and output
			// inherited.
			JWSystem.forkVirtualApp(JWSystem.getMyAppName(), new String[] { url }, null, false, true);
		} catch (Exception x) {
			System.out.println("[OpenURLThread] Unable to open " + url);
			x.printStackTrace();
		}
	}
}
