/*
 * Runs AllPlatformWrapper for a current-user install in a temporary home, with an update URL where
 * no server runs, so any server access would make the test fail. It checks that a newer required
 * Java stops both methods before the listener hears anything, and that without matchVersions the
 * installed copy stays and the launch is reported.
 */
package dortanix.allplatformwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortanix.TestSupport;
import dortanix.cmdline.JWCommandLineWrapper;

public class AllPlatformWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private List<Object> told = new ArrayList<Object>();
	private File installed;

	@Before
	public void setUp() throws Exception {
		// Redirects SaveDir's per-user folder into tmp, where putApp already wrote DortaNix-app.
		System.setProperty("user.home", tmp.getRoot().getPath());
		installed = TestSupport.putApp(tmp.getRoot(), "DortaNix-app", 1, "app");
	}

	private AllPlatformWrapper wrapper(boolean matchVersions, String javaVersion) throws Exception {
		// no update server runs at this URL
		AllPlatformWrapper apw = new AllPlatformWrapper("app", "http://localhost:1", JWCommandLineWrapper.INSTALL_TYPE_CURRENT_USER, false, null, matchVersions, new Properties(), false, javaVersion);
		apw.setAPWrapperListener(new APWrapperListener() {
			public void canLaunch() {
				told.add("canLaunch");
			}
			public void setDownloadProgress(double progress) {
				told.add(progress);
			}
		});
		return apw;
	}

	@Test
	public void aNewerRequiredJavaStopsTheLaunch() throws Exception {
		AllPlatformWrapper apw = wrapper(false, "99");
		String message = "[AllPlatformWrapper] app needs Java 99 but this is Java " + System.getProperty("java.version");
		try {
			apw.prepareForLaunch();
			fail("prepared on an older Java");
		} catch (Exception x) {
			assertEquals(message, x.getMessage());
		}
		try {
			apw.launchNow();
			fail("launched on an older Java");
		} catch (Exception x) {
			assertEquals(message, x.getMessage());
		}
		// The Java check comes before any listener call in both methods.
		assertTrue(told.isEmpty());
	}

	@Test
	public void withoutMatchingVersionsTheInstalledCopyStays() throws Exception {
		// Needs Java 17 or later to pass the version check.
		wrapper(false, "17").prepareForLaunch();
		// No download happens, so progress goes straight from 0 to 1.
		assertEquals(Arrays.<Object>asList(0.0, 1.0, "canLaunch"), told);
		assertTrue(new String(Files.readAllBytes(new File(installed, "app.properties").toPath())).contains("version=1"));
	}
}
