/*
 * Starts the real MainActivity under Robolectric, takes the Cordova plugin instance it registered,
 * and drives it through execute with actions and JSON arguments, as the web page would. Zip
 * bundles are built in memory and served by an HttpServer on a loopback port. The handler for
 * /slow.zip blocks on slowRelease, which lets a test keep one download pending while it starts
 * another. Results arrive through Answer objects, and the installed files are read back from the
 * app's private assets directory under "latest/".
 */
package GarraNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.gov.zalnelor.eKeberadaan.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the plugin as Cordova does in the started app, downloading from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class OtaAssetUpdatesTest {

	/**
	 * Taken from the running web view's plugin manager, so each test uses the instance Cordova
	 * created rather than a new one.
	 */
	private CordovaPlugin plugin;
	private File assetsDir;
	private HttpServer server;
	private final CountDownLatch slowRelease = new CountDownLatch(1);

	/** Records the plugin's one answer as "ok: ..." or "error: ...". */
	static class Answer extends CallbackContext {
		private final CountDownLatch done = new CountDownLatch(1);
		private String text;

		Answer() {
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			// getStatus is an int here, so it is compared with the OK ordinal; any other status
			// becomes "error: ".
			text = (result.getStatus() == PluginResult.Status.OK.ordinal() ? "ok: " : "error: ") + result.getStrMessage();
			done.countDown();
		}

		String await() throws InterruptedException {
			// Fails the test if nothing arrives within 20 seconds; a later result would overwrite
			// text, but the latch opens only once.
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			return text;
		}
	}

	@Before
	public void setUp() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CordovaWebViewEngine.EngineView view = activity.findViewById(100);
		plugin = view.getCordovaWebView().getPluginManager().getPlugin("OtaAssetUpdates");
		assetsDir = activity.getApplicationContext().getDir(OtaAssetUpdates.assetsDirName, Context.MODE_PRIVATE);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Arguments alternate entry name and content, so this zip holds PACKVERSION "2" and
		// index.html.
		byte[] v2 = zip("PACKVERSION", "2", "index.html", "<html>v2</html>");
		// slip.zip names an entry outside the extraction folder, and v3 has "plugins" as a plain
		// file, which the tests expect to break the copying step.
		Map<String, byte[]> served = Map.of("/v2.zip", v2, "/slow.zip", v2, "/slip.zip", zip("../evil.txt", "x"),
				"/v0.zip", zip("PACKVERSION", "0", "index.html", "<html>v0</html>"),
				"/v3.zip", zip("PACKVERSION", "3", "index.html", "<html>v3</html>", "plugins", "not a folder"));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try {
				if (path.equals("/slow.zip")) {
					// The wait result is ignored, so after 20 seconds the bundle is served anyway.
					slowRelease.await(20, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = served.get(path);
			// A length of -1 sends no body for a 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releases any handler still blocked on /slow.zip before stopping the server.
		slowRelease.countDown();
		server.stop(0);
	}

	private static byte[] zip(String... namesAndContents) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream must close before toByteArray so the zip's central directory is written.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				// An odd count of arguments fails here on i + 1.
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return bytes.toByteArray();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Answer call(String action, Object... args) throws Exception {
		Answer answer = new Answer();
		// True only means the action was accepted; the answer may come later from another thread.
		assertTrue(plugin.execute(action, new JSONArray(args), answer));
		return answer;
	}

	private String download(String path) throws Exception {
		return call("downloadNewZip", url(path)).await();
	}

	private String latest(String name) throws Exception {
		return new String(Files.readAllBytes(new File(assetsDir, "latest/" + name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void getIndexUrlAnswersTheBundledPageWithNothingDownloaded() throws Exception {
		assertEquals("ok: file:///android_asset/www/index.html", call("getIndexUrl").await());
	}

	@Test
	public void downloadNewZipPutsTheBundleInPlaceAndOnlyAHigherVersionIsShown() throws Exception {
		File index = new File(assetsDir, "latest/index.html");
		assertEquals("ok: " + index.getPath(), download("/v2.zip"));
		assertEquals("<html>v2</html>", latest("index.html"));
		assertTrue(latest("cordova.js").length() > 0);
		assertTrue(latest("cordova_plugins.js").contains("plugins/OtaAssetUpdates.js"));
		assertTrue(latest("plugins/OtaAssetUpdates.js").contains("downloadNewZip"));
		assertFalse(new File(assetsDir, "latest.tmp").exists());
		assertEquals("ok: " + index.toURI(), call("getIndexUrl").await());

		// Version 0 is still extracted in place, yet getIndexUrl goes back to the bundled page.
		assertEquals("ok: " + index.getPath(), download("/v0.zip"));
		assertEquals("<html>v0</html>", latest("index.html"));
		assertFalse(new File(assetsDir, "latest.tmp").exists());
		assertEquals("ok: file:///android_asset/www/index.html", call("getIndexUrl").await());
	}

	@Test
	public void downloadNewZipReportsItsErrors() throws Exception {
		assertEquals("error: No URL passed to native Android plugin", call("downloadNewZip").await());

		// This request stays pending on the server while a second download is refused.
		Answer slow = call("downloadNewZip", url("/slow.zip"));
		assertEquals("error: Download is already in progress!", download("/v2.zip"));
		slowRelease.countDown();
		assertTrue(slow.await().startsWith("ok: "));

		assertTrue(download("/missing.zip").startsWith("error: Error downloading new Zip: "));

		// The rejected zip leaves the version 2 files installed.
		assertEquals("error: Error extracting new Zip: Zip entry outside target directory: ../evil.txt",
				download("/slip.zip"));
		assertEquals("<html>v2</html>", latest("index.html"));
		assertEquals("2", latest("PACKVERSION"));

		// A failed copy of the plugin files also keeps version 2.
		assertTrue(download("/v3.zip").startsWith("error: Error copying native interface to new assets: "));
		assertEquals("2", latest("PACKVERSION"));
		assertTrue(latest("plugins/OtaAssetUpdates.js").contains("downloadNewZip"));
	}
}
