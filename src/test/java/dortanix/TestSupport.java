package dortanix;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.net.httpserver.HttpServer;

import dortanix.jwutils.JWSystem;

public class TestSupport {
	/**
	 * Serves the files of root over HTTP on this machine; port 0 takes a free one.
	 */
	public static HttpServer serve(File root, int port) throws IOException {
		// Loopback only; a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// The request path resolves under root, so /app/app.properties serves
			// root/app/app.properties.
			File file = new File(root, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			// A length of -1 sends no body with the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/**
	 * Puts the app into root/appName as the update server and an install hold it: app.jar with
	 * TestApp, and app.properties with the version and TestApp as each virtual app's main.
	 */
	public static File putApp(File root, String appName, int version, String... vapps) throws IOException {
		File dir = new File(root, appName);
		dir.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "app.jar")))) {
			jar.putNextEntry(new JarEntry("dortanix/TestApp.class"));
			// Only TestApp goes in the jar; the launcher's classes come from the classpath entry
			// forkVirtualApp puts first.
			jar.write(TestApp.class.getResourceAsStream("TestApp.class").readAllBytes());
		}
		// Example: putApp(root, "x", 1, "a") writes version=1, files=app.jar and
		// main.a=dortanix.TestApp.
		String props = "version=" + version + "\nfiles=app.jar\n";
		for (String vapp : vapps) {
			props += "main." + vapp + "=dortanix.TestApp\n";
		}
		Files.write(new File(dir, "app.properties").toPath(), props.getBytes());
		return dir;
	}

	/**
	 * A JVM with the launcher's classes, as its jar runs them.
	 */
	public static ProcessBuilder launcherJVM(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(JWSystem.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		command.addAll(Arrays.asList(args));
		// Errors merged into output so output() sees both.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/**
	 * All that the process and the apps it starts print, once they have all ended.
	 */
	public static String output(Process process) throws IOException {
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		// The stream ends only when every process writing to it, forked apps included, has closed
		// it.
		while ((line = reader.readLine()) != null) {
			out.append(line).append('\n');
		}
		return out.toString();
	}

	/**
	 * The lines that TestApp wrote in its install folder, once there are count of them.
	 */
	public static List<String> waitForRuns(File installDir, int count) throws Exception {
		File ran = new File(installDir, "ran.txt");
		// Up to 300 tries 100 ms apart, about 30 seconds.
		for (int i = 0; i < 300; i++) {
			if (ran.exists() && Files.readAllLines(ran.toPath()).size() >= count) {
				return Files.readAllLines(ran.toPath());
			}
			Thread.sleep(100);
		}
		fail("TestApp did not run " + count + " time(s) from " + installDir);
		return null;
	}
}
