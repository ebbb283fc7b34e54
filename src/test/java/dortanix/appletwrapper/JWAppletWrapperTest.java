/*
 * Tests the applet wrapper by hosting it through AppletHost against a local HTTP server that
 * serves the app and a 600x300 splash PNG. Each test gets a fresh temporary user.home, so installs
 * and recorded runs land in DortaNix-stubapp under it. The first test wraps setDownloadProgress to
 * record the button state at each progress report. It then checks the label, the painted gradient,
 * a real mouse click that starts the app, and a single splash window. The second test uses
 * auto_run under a permissive SecurityManager and checks that the app starts unprompted and the
 * manager stays in place.
 */
package dortanix.appletwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JWindow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dortanix.TestSupport;

public class JWAppletWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String url;
	private File installed;

	@Before
	public void setUp() throws Exception {
		File home = tmp.newFolder();
		// Setting user.home before each test keeps every install inside the temporary folder, and
		// installed points to where runs are expected.
		System.setProperty("user.home", home.getPath());
		installed = new File(home, "DortaNix-stubapp");
		File server = tmp.newFolder();
		TestSupport.putApp(server, "stubapp", 1, "stubapp");
		ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", new File(server, "splash.png"));
		// Port 0 lets the server pick a free port, and url is built from whatever port it got.
		url = TestSupport.url(TestSupport.serve(server, 0));
	}

	private static void assertColor(Color expected, int rgb) {
		Color color = new Color(rgb);
		// Allows the sum of the per-channel differences to be up to 11 to absorb gradient
		// rounding; for example, (200,100,50) against (197,102,50) differs by 5 and passes.
		assertTrue(expected + " vs " + color, Math.abs(expected.getRed() - color.getRed()) + Math.abs(expected.getGreen() - color.getGreen()) + Math.abs(expected.getBlue() - color.getBlue()) < 12);
	}

	@Test
	public void launchButtonShowsProgressThenStartsTheAppOnAClick() throws Exception {
		final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
		JWAppletWrapper applet = new JWAppletWrapper() {
			public void setDownloadProgress(double d) {
				// a press while the button is disabled does not launch
				button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
				progress.add(button.isEnabled() + " " + d + " " + launch.haveLaunched);
				super.setDownloadProgress(d);
			}
		};
		AppletHost.host(applet, "update_url=" + url + "/", "txt_launchnow=Launch now", "gradientTop=200,100,50", "gradientBottom=#3366CC",
				"jwParameterList=test_prop", "test_prop=from the page", "splash_image=" + url + "/splash.png");
		// Polls up to 100 times at 100 ms, which is about ten seconds, for the button to become
		// enabled.
		for (int i = 0; i < 100 && !applet.button.isEnabled(); i++) {
			Thread.sleep(100);
		}
		// The expected list holds three reports, 0.0 and then 1.0 twice, each with the button
		// disabled and nothing launched.
		assertEquals("[false 0.0 false, false 1.0 false, false 1.0 false]", progress.toString());
		assertEquals("Launch now", ((JLabel) applet.button.getComponent(0)).getText());
		BufferedImage painted = new BufferedImage(applet.button.getWidth(), applet.button.getHeight(), BufferedImage.TYPE_INT_RGB);
		applet.button.paint(painted.getGraphics());
		// The top-right pixel must match gradientTop, given as a decimal triple, and the
		// bottom-right pixel must match gradientBottom, given in hex, so both colour formats are
		// checked.
		assertColor(new Color(200, 100, 50), painted.getRGB(painted.getWidth() - 1, 0));
		assertColor(new Color(0x33, 0x66, 0xCC), painted.getRGB(painted.getWidth() - 1, painted.getHeight() - 1));

		final List<Icon> splashes = Collections.synchronizedList(new ArrayList<Icon>());
		// The listener is registered before the click so that it sees the splash JWindow open; it
		// takes the icon of the first label in the content pane.
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof JWindow) {
				splashes.add(((JLabel) ((JWindow) event.getSource()).getContentPane().getComponent(0)).getIcon());
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		Point at = applet.button.getLocationOnScreen();
		Robot robot = new Robot();
		// Robot moves the real pointer to the button centre, so this test needs a display.
		robot.mouseMove(at.x + applet.button.getWidth() / 2, at.y + applet.button.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// update_url was configured with a trailing slash but is expected without it, and
		// test_prop comes through jwParameterList.
		assertTrue(TestSupport.waitForRuns(installed, 1).get(0).startsWith("[TestApp] vapp=stubapp args=[] update_url=" + url + " test_prop=from the page"));
		// Flushes pending events so that WINDOW_OPENED has been delivered before the splash count
		// is read.
		robot.waitForIdle();
		assertEquals(1, splashes.size());
		// The 600x300 served image is expected at half size, 300x150.
		assertEquals(300, splashes.get(0).getIconWidth());
		assertEquals(150, splashes.get(0).getIconHeight());
	}

	@Test
	public void autoRunStartsTheAppWithoutAClick() throws Exception {
		// An empty checkPermission grants every permission, so the final setSecurityManager(null)
		// is allowed.
		SecurityManager host = new SecurityManager() {
			public void checkPermission(Permission perm) {
			}
		};
		System.setSecurityManager(host);
		try {
			AppletHost.host(new JWAppletWrapper(), "update_url=" + url, "txt_launchnow=Launch now", "gradientTop=#BFD4FC", "gradientBottom=224,234,254", "auto_run=true");
			// Confirms the wrapper left the installed manager in place.
			assertSame(host, System.getSecurityManager());
			// Without jwParameterList, test_prop is not passed and shows as null.
			assertTrue(TestSupport.waitForRuns(installed, 1).get(0).startsWith("[TestApp] vapp=stubapp args=[] update_url=" + url + " test_prop=null"));
		} finally {
			// Clearing the manager in finally keeps later tests from running under it.
			System.setSecurityManager(null);
		}
	}
}
