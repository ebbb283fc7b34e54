/*
 * Checks that openURL holds requests while no listener is set, hands them over in order once one
 * is set, and that OpenURLListener starts the installed app anew with the URL as its argument.
 */
package dortanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortanix.hidden.events.JWMacOSEventManager;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

public class JWMacOSEventManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void openURLRequestsAreQueuedThenStartTheAppAnew() throws Exception {
		JWMacOSEventManager manager = JWMacOSEventManager.INSTANCE;
		manager.openURL(null);
		for (int i = 0; i < 12; i++) {
			manager.openURL("app://" + i);
		}
		assertEquals("app://2", manager.getRequestedURL());
		List<String> handed = new ArrayList<String>();
		manager.setOSXEventListener(handed::add);
		manager.openURL("app://12");
		assertEquals(Arrays.asList("app://3", "app://4", "app://5", "app://6", "app://7", "app://8", "app://9", "app://10", "app://11", "app://12"), handed);
		assertNull(manager.getRequestedURL());

		File app = TestSupport.putApp(tmp.getRoot(), "testapp", 1, "testapp");
		JWLaunchProperties.overrideProperty(JWSystem.INSTALL_DIR, app.getPath());
		JWLaunchProperties.overrideProperty("gu_virt_app", "testapp");
		manager.setOSXEventListener(new OpenURLListener());
		// The space stays in the single argument the new app receives.
		manager.openURL("app://open me");
		assertTrue(TestSupport.waitForRuns(app, 1).get(0).startsWith("[TestApp] vapp=testapp args=[app://open me]"));
	}
}
