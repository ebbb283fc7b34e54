/*
 * Starts an update-and-launch from the command line by handing collected settings to a
 * JWAppletWrapper. The setters only record values. Nothing runs until updateAndLaunchAppNow or
 * main calls launch, which sets the update URL, launch properties, optional app override and
 * splash image, and then loads properties and launches.
 */
package dortanix.cmdline;

import java.util.Properties;

import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.appletwrapper.JWAppletWrapper;
import dortanix.updater.JWLaunchProperties;

public class JWCommandLineWrapper {
	public static final String INSTALL_TYPE_ALL_USERS = "perm_all";
	public static final String INSTALL_TYPE_CURRENT_USER = "perm_user";
	public static final String INSTALL_TYPE_TEMPORARY = "temp_user";
	/**
	 * Replaced by setLaunchProperties. launch passes this object together with rprops to
	 * JWLaunchProperties.addAllProperties, then gives this object to the wrapper.
	 */
	Properties lprops = new Properties();
	public void setLaunchProperties(Properties props) {
		lprops = props;
	}
	/**
	 * Runtime flags from setElevate and setVirtualApp, kept apart from lprops until launch
	 * combines them.
	 */
	Properties rprops = new Properties();
	public void setElevate(boolean elevate) {
		// Stored as the text "true" or "false".
		rprops.setProperty("launch_elevate", (elevate) + "");
	}
	public void setVirtualApp(String vapp) {
		rprops.setProperty("gu_virt_app", vapp);
	}
	String oVapp;
	String oUpdateURL;
	String oApp;
	boolean oMatch;
	String oInstall;
	public void overrideUpdateURL(String url) {
		oUpdateURL = url;
	}
	public void overrideApp(String appName, boolean matchAppVersionToServer, String installType) {
		oApp = appName;
		oMatch  = matchAppVersionToServer;
		oInstall = installType;
	}	
	public void updateAndLaunchAppNow() {
		launch();
	}
	private void launch() {
		JWAppletWrapper jwa = new JWAppletWrapper();
		// The wrapper's static update_url is only the default. A URL given to overrideUpdateURL,
		// such as main's first argument, replaces it.
		String updateURL = jwa.getStaticProperty("update_url");
		if (oUpdateURL!=null) {
			updateURL = oUpdateURL;
		}
		jwa.init();
		jwa.setCmdlineURL(updateURL);		
		JWLaunchProperties.addAllProperties(lprops, rprops);
		jwa.setCmdlineLaunchProps(lprops);
		// oMatch and oInstall are used only when overrideApp supplied an app name.
		if (oApp!=null) {
			jwa.setCmdlineApp(oApp, oMatch, oInstall);
		}
		// Reads splash_image only after the properties are combined, and passes it on as base64
		// PNG text only when it is non-empty.
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("splash_image"))) {
			jwa.setCmdlineBase64SplashPNG(lprops.getProperty("splash_image"));
		}
		// Runs after every cmdline setting is applied to the wrapper, just before the launch.
		jwa.loadProperties();
		jwa.launchNow();
	}
	public static void main(String[] args) {
		System.out.println("Usage: JWCommandLineWrapper <Optional Update URL>");
		// Set before any wrapper object is created.
		AllPlatformWrapper.APW_REDIRECT_TO_LOG = true;
		JWCommandLineWrapper jwc = new JWCommandLineWrapper();
		// Only the first argument is read, and any further arguments are ignored.
		if (args.length>0) {
			jwc.overrideUpdateURL(args[0]);
		}
		jwc.launch();
	}
}
