/*
 * Tests the command-line wrapper two ways: as a separate JVM against a local server, and
 * in-process through its setters. The first test installs into a temporary home, then updates once
 * the server offers version 2. With the server stopped and a fresh home, it expects the connection
 * failure to be logged and the app not to start. The second test makes two temporary installs of a
 * chosen virtual app, once elevated with a base64 PNG splash and once unelevated with an empty
 * splash. It checks each run's launch properties.
 */
package dortanix.cmdline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import dortanix.TestSupport;

public class JWCommandLineWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String runLauncher(File home, String updateURL) throws Exception {
		// Passing user.home to the child JVM puts the install under the given home; the child's
		// output is returned for checks.
		return TestSupport.output(TestSupport.launcherJVM("-Duser.home=" + home, "dortanix.cmdline.JWCommandLineWrapper", updateURL).start());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void installsUpdatesAndStartsTheApp() throws Exception {
		File server = tmp.newFolder();
		TestSupport.putApp(server, "stubapp", 1, "stubapp");
		HttpServer http = TestSupport.serve(server, 0);
		File home = tmp.newFolder();
		File installed = new File(home, "DortaNix-stubapp");

		String out = runLauncher(home, TestSupport.url(http) + "/");
		assertTrue(out, out.contains("[TestApp] vapp=stubapp args=[] update_url=" + TestSupport.url(http)));
		assertTrue(read(new File(installed, "app.properties")).contains("version=1"));

		TestSupport.putApp(server, "stubapp", 2, "stubapp");
		// Reusing the same home makes the launcher compare the installed version 1 with server
		// version 2, which the log records.
		out = runLauncher(home, TestSupport.url(http));
		assertTrue(read(new File(installed, "launcher.log")).contains("Installed version 1, server version 2"));
		assertTrue(read(new File(installed, "app.properties")).contains("version=2"));
		assertTrue(out, out.contains("[TestApp]"));

		// After the server stops, a fresh home has nothing installed and nothing to download, so
		// the log shows ConnectException and the app does not start.
		http.stop(0);
		File newHome = tmp.newFolder();
		out = runLauncher(newHome, TestSupport.url(http));
		assertFalse(out, out.contains("[TestApp]"));
		String log = read(new File(newHome, "DortaNix-stubapp/launcher.log"));
		assertTrue(log, log.contains("java.net.ConnectException") && log.contains("stubapp is not installed"));
	}

	@Test
	public void startsTheChosenVirtualAppOfTheChosenApp() throws Exception {
		File server = tmp.newFolder();
		TestSupport.putApp(server, "otherapp", 1, "otherapp", "second");
		HttpServer http = TestSupport.serve(server, 0);
		// Temporary installs are looked up under java.io.tmpdir in DortaNix-otherapp-<user.name>,
		// so it is redirected to a fresh folder.
		System.setProperty("java.io.tmpdir", tmp.newFolder().getPath());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// Iteration 0 gets a base64 40x20 PNG as its splash and iteration 1 an empty string.
		String[] splashes = { Base64.getEncoder().encodeToString(png.toByteArray()), "" };
		for (int i = 0; i < splashes.length; i++) {
			JWCommandLineWrapper wrapper = new JWCommandLineWrapper();
			wrapper.overrideUpdateURL(TestSupport.url(http));
			wrapper.overrideApp("otherapp", true, JWCommandLineWrapper.INSTALL_TYPE_TEMPORARY);
			wrapper.setVirtualApp("second");
			wrapper.setElevate(i == 0);
			Properties props = new Properties();
			props.setProperty("test_prop", "run" + i);
			props.setProperty("splash_image", splashes[i]);
			wrapper.setLaunchProperties(props);
			wrapper.updateAndLaunchAppNow();
			// Runs accumulate in the same install folder, so iteration i waits for i+1 runs and
			// checks entry i.
			List<String> runs = TestSupport.waitForRuns(new File(System.getProperty("java.io.tmpdir"), "DortaNix-otherapp-" + System.getProperty("user.name")), i + 1);
			assertTrue(runs.get(i), runs.get(i).startsWith("[TestApp] vapp=second args=[] update_url=" + TestSupport.url(http) + " test_prop=run" + i));
		}
		http.stop(0);
	}
}
