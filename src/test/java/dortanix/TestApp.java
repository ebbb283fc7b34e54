package dortanix;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

/**
 * The app that the tests install: reports its virtual app, arguments and launch properties on its
 * output and in ran.txt of the folder it is installed in.
 */
public class TestApp {
	public static void main(String[] args) throws Exception {
		String line = "[TestApp] vapp=" + JWSystem.getMyAppName() + " args=" + Arrays.toString(args) + " update_url=" + JWSystem.getUpdateURL()
				+ " test_prop=" + JWLaunchProperties.getProperty("test_prop") + "\n";
		System.out.print(line);
		// Appended, so each run adds one line that waitForRuns counts; the folder comes from the
		// launch properties.
		Files.write(Paths.get(JWLaunchProperties.getProperty(JWSystem.INSTALL_DIR), "ran.txt"), line.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
