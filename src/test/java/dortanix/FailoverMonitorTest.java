/*
 * Tests the failover check by serving a test install over local HTTP and starting TestApp in new
 * JVMs. A target file on the server names which server to use, primary or backup, and gives their
 * URLs. The tests expect exactly one relaunch with update_url moved to the backup, no relaunch
 * when the app already uses the required server, and no check without a check URL. Launch
 * properties are set in this JVM, and forkVirtualApp copies them into each child.
 */
package dortanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

public class FailoverMonitorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout appsEnd = Timeout.seconds(60);
	private HttpServer server;
	private File app;
	private String primary;
	private String backup;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.putApp(tmp.newFolder(), "testapp", 1, "testapp");
		server = TestSupport.serve(tmp.getRoot(), 0);
		primary = TestSupport.url(server);
		// The port after the primary's; it is only compared as text in URLs.
		backup = "http://localhost:" + (server.getAddress().getPort() + 1);
		JWLaunchProperties.overrideProperty(JWSystem.INSTALL_DIR, app.getPath());
		JWLaunchProperties.overrideProperty("update_url", primary + "/app");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void makeMovesThePathToTheOtherServer() {
		// The scheme, host and port are replaced while the path is kept, and a trailing slash on
		// the new server is not doubled.
		assertEquals("http://b.example:9090/app/updates", FailoverMonitor.make("http://a.example:8080/app/updates", "http://b.example:9090"));
		assertEquals("http://b.example/app", FailoverMonitor.make("http://a.example/app", "http://b.example/"));
	}

	private String runApp(String use, String checkURL) throws Exception {
		// Served at <primary>/target.txt, since the server's root is the temporary folder.
		Files.write(new File(tmp.getRoot(), "target.txt").toPath(), ("use=" + use + "\nprimary_x=" + primary + "\nbackup_x=" + backup + "\n").getBytes());
		JWLaunchProperties.overrideProperty("failover_update_url", checkURL);
		// inheritIO is false, so the child's output can be read here until its stream ends.
		return TestSupport.output(JWSystem.forkVirtualApp("testapp", null, null, false, false));
	}

	@Test
	public void relaunchesOnceToTheRequiredServer() throws Exception {
		String out = runApp("backup", primary + "/target.txt");
		assertEquals(backup + "/app", FailoverMonitor.checkTargetURL());
		// With a limit of -1, one occurrence splits into two pieces, so the count is 1.
		assertEquals(out, 1, out.split("\\[HAF\\] Relaunching now", -1).length - 1);
		assertTrue(out, out.contains("update_url=" + backup + "/app"));
	}

	@Test
	public void staysAtTheRequiredLevel() throws Exception {
		String out = runApp("primary", primary + "/target.txt");
		assertFalse(out, out.contains("Relaunching"));
		assertTrue(out, out.contains("[TestApp] vapp=testapp args=[] update_url=" + primary + "/app"));
	}

	@Test
	public void runsOnWithoutACheckURL() throws Exception {
		String out = runApp("backup", "");
		assertTrue(out, out.contains("[HAF] No Failover Check URL specified"));
		assertTrue(out, out.contains("update_url=" + primary + "/app"));
	}

	@Test
	public void mainRelaunchesFromTheTargetOnThisMachine() throws Exception {
		server.stop(0);
		server = TestSupport.serve(tmp.getRoot(), 8401);
		primary = TestSupport.url(server);
		Files.write(new File(tmp.getRoot(), "shtarget.txt").toPath(), ("use=backup\nprimary_x=" + primary + "\nbackup_x=" + backup + "\n").getBytes());
		Properties props = new Properties();
		props.setProperty(JWSystem.INSTALL_DIR, app.getPath());
		props.setProperty("gu_virt_app", "testapp");
		props.setProperty("update_url", primary + "/app");
		File file = tmp.newFile();
		props.store(new FileOutputStream(file), null);
		// Runs FailoverMonitor's own main in a fresh JVM that has the launcher's classes, with
		// launch properties passed as a file.
		String out = TestSupport.output(TestSupport.launcherJVM("-D" + JWLaunchProperties.FILE_PROPERTY + "=" + file, "dortanix.FailoverMonitor").start());
		assertTrue(out, out.contains("[HAF] Relaunching now"));
		assertTrue(out, out.contains("update_url=" + backup + "/app"));
	}
}
