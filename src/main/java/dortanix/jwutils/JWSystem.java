package dortanix.jwutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import dortanix.updater.JWLaunchProperties;

public class JWSystem {
	/**
	 * The launch property that names the folder the application is installed in.
	 */
	public static final String INSTALL_DIR = "install_dir";

	public static String getUpdateURL() {
		return JWLaunchProperties.getProperty("update_url");
	}

	/**
	 * The virtual app this process runs.
	 */
	public static String getMyAppName() {
		return JWLaunchProperties.getProperty("gu_virt_app");
	}

	/**
	 * Starts the virtual app vapp of the installed application in a new JVM with this process's
	 * launch properties (gu_virt_app set to vapp), and returns once it has started. Its main class
	 * is main.&lt;vapp&gt; of the installed app.properties; dortanix.JWAppMain starts it.
	 * @param args the app's arguments, or null
	 * @param jvmArgs options for the new JVM, or null
	 * @param elevate run the command through sudo
	 * @param inheritIO the new JVM writes to this process's output; when false the caller reads the returned Process
	 */
	public static Process forkVirtualApp(String vapp, String[] args, String[] jvmArgs, boolean elevate, boolean inheritIO) throws Exception {
		Properties props = new Properties();
		// A copy, so setting gu_virt_app here leaves this process's own properties as they were.
		JWLaunchProperties.addAllProperties(props, JWLaunchProperties.getAllProperties());
		props.setProperty("gu_virt_app", vapp);
		// new File(null) throws NullPointerException when install_dir is not set.
		File dir = new File(props.getProperty(INSTALL_DIR));
		Properties app = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "app.properties"))) {
			app.load(in);
		}
		String mainClass = app.getProperty("main." + vapp);
		if (mainClass == null) {
			throw new IOException("[JWSystem] No virtual app " + vapp + " in " + dir);
		}
		// The launcher's own jar or class folder comes first, so JWAppMain and these classes load
		// from it; then each installed file in the order of files.
		String classpath = new File(JWSystem.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		for (String name : app.getProperty("files", "").split(",")) {
			classpath += File.pathSeparator + new File(dir, name.trim()).getPath();
		}
		// Handed over as a file; the new JVM reads it once and deletes it, as JWLaunchProperties
		// does.
		File launchProps = File.createTempFile("dortanix-launch", ".properties");
		try (OutputStream out = new FileOutputStream(launchProps)) {
			props.store(out, null);
		}
		List<String> command = new ArrayList<String>();
		if (elevate) {
			command.add("sudo");
		}
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		if (jvmArgs != null) {
			command.addAll(Arrays.asList(jvmArgs));
		}
		// Order matters: JVM options, then JWAppMain, then the app's main class and its arguments,
		// as JWAppMain.main expects them.
		command.addAll(Arrays.asList("-D" + JWLaunchProperties.FILE_PROPERTY + "=" + launchProps.getAbsolutePath(), "-cp", classpath, "dortanix.JWAppMain", mainClass));
		if (args != null) {
			command.addAll(Arrays.asList(args));
		}
		System.out.println("[JWSystem] Starting " + command);
		// The new JVM runs in the install folder, so relative paths resolve there.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
		if (inheritIO) {
			builder.inheritIO();
		}
		return builder.start();
	}
}
