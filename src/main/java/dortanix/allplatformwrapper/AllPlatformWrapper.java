/*
 * Installs an application from an update server into a temporary, all-users or per-user folder
 * named DortaNix-<appName>, then starts it in a new JVM. prepareForLaunch reads the installed
 * app.properties version and, only when nothing is installed or matchVersions is set, compares it
 * with the server's; on any difference it downloads every listed file and records the server's
 * properties, reporting progress and then canLaunch to the listener. launchNow needs that
 * installed app.properties and forks the chosen virtual app with merged launch properties. Both
 * methods check the required Java version first, and the listener must be set before
 * prepareForLaunch.
 */
package dortanix.allplatformwrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

import dortanix.cmdline.JWCommandLineWrapper;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.SaveDir;

/**
 * Fetches the application from the update server, installs it and starts it. The server holds
 * &lt;update_url&gt;/&lt;app_name&gt;/app.properties (version, files, main.&lt;virtual app&gt;) and the files it names.
 */
public class AllPlatformWrapper {
	/**
	 * When true, the launcher's output goes to launcher.log in the per-user folder of the app.
	 */
	public static boolean APW_REDIRECT_TO_LOG = false;

	/**
	 * Used twice: in the install folder name DortaNix-<appName> and as the path segment after
	 * updateURL on the server.
	 */
	private String appName;
	private String updateURL;
	private String installType;
	private boolean canOverrideSplash;
	private String base64PNGSplash;
	/**
	 * When false, an installed copy of any version is kept and the server is never contacted.
	 */
	private boolean matchVersions;
	private Properties launchProperties;
	private String requiredJavaVersion;
	private APWrapperListener listener;

	public AllPlatformWrapper(String appName, String updateURL, String installType, boolean canOverrideSplash, String base64PNGSplash, boolean matchVersions, Properties launchProperties, boolean unused, String requiredJavaVersion) throws Exception {
		this.appName = appName;
		this.updateURL = updateURL;
		this.installType = installType;
		this.canOverrideSplash = canOverrideSplash;
		this.base64PNGSplash = base64PNGSplash;
		this.matchVersions = matchVersions;
		this.launchProperties = launchProperties;
		this.requiredJavaVersion = requiredJavaVersion;
		if (APW_REDIRECT_TO_LOG) {
			// The log is opened in append mode with autoflush and takes both output streams; it
			// always goes in the per-user folder, whatever installType is.
			PrintStream log = new PrintStream(new FileOutputStream(SaveDir.getUserSpecificSaveDirWithSlash("DortaNix-" + appName, null) + "launcher.log", true), true);
			System.setOut(log);
			System.setErr(log);
		}
	}

	public void setAPWrapperListener(APWrapperListener listener) {
		this.listener = listener;
	}

	private File getInstallDir() {
		String folder = "DortaNix-" + appName;
		File dir;
		// With appName "app", a temporary install goes to
		// <java.io.tmpdir>/DortaNix-app-<user.name>, one folder per user; any type other than
		// temporary or all-users counts as a per-user install.
		if (JWCommandLineWrapper.INSTALL_TYPE_TEMPORARY.equals(installType)) {
			dir = new File(System.getProperty("java.io.tmpdir"), folder + "-" + System.getProperty("user.name"));
		} else if (JWCommandLineWrapper.INSTALL_TYPE_ALL_USERS.equals(installType)) {
			dir = new File(File.separatorChar == '\\' ? System.getenv("ProgramData") : "/usr/local/share", folder);
		} else {
			dir = new File(SaveDir.getUserSpecificSaveDirWithSlash(folder, null));
		}
		dir.mkdirs();
		return dir;
	}

	private void checkJavaVersion() throws Exception {
		// Null or empty means no requirement; compareToIgnoreOptional ranks 17.0.2 above 17, so
		// "17" passes on Java 17.0.2, while "99" fails.
		if (JWLaunchProperties.isNonEmpty(requiredJavaVersion) && Runtime.version().compareToIgnoreOptional(Runtime.Version.parse(requiredJavaVersion.trim())) < 0) {
			throw new Exception("[AllPlatformWrapper] " + appName + " needs Java " + requiredJavaVersion + " but this is Java " + System.getProperty("java.version"));
		}
	}

	/**
	 * Closes the stream even when parsing fails.
	 */
	private static Properties load(InputStream in) throws Exception {
		try {
			Properties props = new Properties();
			props.load(in);
			return props;
		} finally {
			in.close();
		}
	}

	private InputStream open(String name) throws Exception {
		URLConnection connection = new URL(updateURL + "/" + appName + "/" + name).openConnection();
		connection.setUseCaches(false);
		return connection.getInputStream();
	}

	/**
	 * Fetches and installs the application where needed, then tells the listener it can launch.
	 */
	public void prepareForLaunch() throws Exception {
		checkJavaVersion();
		File dir = getInstallDir();
		File installed = new File(dir, "app.properties");
		String installedVersion = installed.exists() ? load(new FileInputStream(installed)).getProperty("version") : null;
		listener.setDownloadProgress(0);
		// A missing app.properties or a missing version key both give null here.
		if (installedVersion == null || matchVersions) {
			Properties server = load(open("app.properties"));
			String version = server.getProperty("version");
			System.out.println("[AllPlatformWrapper] Installed version " + installedVersion + ", server version " + version + " in " + dir);
			// Any difference, newer or older, reinstalls.
			if (!version.equals(installedVersion)) {
				String[] files = server.getProperty("files", "").split(",");
				for (int i = 0; i < files.length; i++) {
					String name = files[i].trim();
					System.out.println("[AllPlatformWrapper] Fetching " + name);
					try (InputStream in = open(name); OutputStream out = new FileOutputStream(new File(dir, name))) {
						in.transferTo(out);
					}
					// With four files, progress goes 0.25, 0.5, 0.75, 1.0.
					listener.setDownloadProgress((i + 1) / (double) files.length);
				}
				// Written only after every file has arrived, so a failed fetch leaves the old
				// version recorded and the next run tries again.
				try (OutputStream out = new FileOutputStream(installed)) {
					server.store(out, null);
				}
			}
		}
		// Reached even when nothing was downloaded, so the listener always ends with 1 followed by
		// canLaunch.
		listener.setDownloadProgress(1);
		listener.canLaunch();
	}

	/**
	 * Starts the installed application's virtual app gu_virt_app with the launch properties.
	 */
	public void launchNow() throws Exception {
		checkJavaVersion();
		File dir = getInstallDir();
		// launchNow never downloads; prepareForLaunch has to have installed the app first.
		if (!new File(dir, "app.properties").exists()) {
			throw new Exception("[AllPlatformWrapper] " + appName + " is not installed in " + dir);
		}
		JWindow splash = null;
		if (canOverrideSplash && base64PNGSplash != null) {
			splash = new JWindow();
			// The splash is decoded from Base64 PNG data and shown only when overriding is allowed
			// and an image is given.
			splash.add(new JLabel(new ImageIcon(Base64.getDecoder().decode(base64PNGSplash))));
			splash.pack();
			splash.setLocationRelativeTo(null);
			splash.setVisible(true);
		}
		try {
			// This is the process's own launch properties object, so the values set here are what
			// forkVirtualApp copies into the child; it finds app.properties and the classes
			// through INSTALL_DIR.
			Properties props = JWLaunchProperties.getAllProperties();
			JWLaunchProperties.addAllProperties(props, launchProperties);
			props.setProperty("update_url", updateURL);
			props.setProperty("app_name", appName);
			props.setProperty(JWSystem.INSTALL_DIR, dir.getAbsolutePath());
			String vapp = launchProperties.getProperty("gu_virt_app", appName);
			System.out.println("[AllPlatformWrapper] Launching " + vapp + " from " + dir);
			// forkVirtualApp returns once the child has started, so the splash closes then, not
			// when the app ends; elevation needs launch_elevate to be exactly "true".
			JWSystem.forkVirtualApp(vapp, null, null, "true".equals(launchProperties.getProperty("launch_elevate")), true);
		} finally {
			if (splash != null) {
				splash.dispose();
			}
		}
	}
}
