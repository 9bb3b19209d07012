/*
 * Checks that starting MainActivity under Robolectric loads the bundled launch page into the
 * WebView with id 100.
 */
package my.gov.zalnelor.eKeberadaan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsCordovaWebViewOnTheLaunchPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(100);
		// The Robolectric shadow records the last URL passed to the WebView without rendering it.
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
	}
}
