/*
 * Robolectric tests of WebNode, through which the engine creates, places, shows, hides, loads and
 * removes web views by integer ID on an 800 by 480 screen. Changes take effect once the main
 * looper runs, and page events reach the engine under the node's ID.
 */
package com.alnetia.tf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebNodeTest {
	@Before
	public void launchOnAnEightHundredByFourEightyScreen() throws Exception {
		Game.launch();
		// With the counter reset to 0, each test's first node gets ID 1.
		WebNode.next_webnode_id = 0;
		JNILib.resize(800, 480);
		Game.clear();
	}

	private static RelativeLayout.LayoutParams placeOf(int id) {
		return (RelativeLayout.LayoutParams) WebNode.webnode_id_to_view.get(id).getLayoutParams();
	}

	@Test
	public void nodesAreCreatedPlacedShownAndLoaded() {
		int first = WebNode.create_webnode();
		int second = WebNode.create_webnode();
		WebNode.position_webnode(first, 0, 0, 200, 100, 0);
		WebNode.position_webnode(second, -500, 300, 200, 100, 0);
		WebNode.hide_webnode(second);
		WebNode.webnode_load_url(first, "http://example.com/news");
		WebNode.webnode_load_string(second, "<p>hi</p>");
		Game.idle();

		assertEquals(Arrays.asList(1, 2), Arrays.asList(first, second));
		// Node 1, 200 by 100 at 0, 0, gets margins 300 and 190, that is (800 − 200) / 2 and (480 −
		// 100) / 2, so 0, 0 centres a node on the screen.
		assertEquals(Arrays.asList(300, 190, 200, 100), Arrays.asList(placeOf(first).leftMargin, placeOf(first).topMargin, placeOf(first).width, placeOf(first).height));
		// Node 2's x of −500 would put its left edge 200 px off screen by that rule, yet both its
		// margins are expected to be 0.
		assertEquals(Arrays.asList(0, 0), Arrays.asList(placeOf(second).leftMargin, placeOf(second).topMargin));
		WebView view = WebNode.webnode_id_to_view.get(second);
		assertEquals(View.INVISIBLE, view.getVisibility());
		WebNode.show_webnode(second);
		Game.idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("http://example.com/news", shadowOf(WebNode.webnode_id_to_view.get(first)).getLastLoadedUrl());
		assertEquals("<p>hi</p>", shadowOf(view).getLastLoadData().data);
	}

	@Test
	public void pageEventsReachTheEngineForLiveNodesOnly() {
		int id = WebNode.create_webnode();
		Game.idle();
		WebView view = WebNode.webnode_id_to_view.get(id);
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageFinished(view, "http://example.com/");
		client.onLoadResource(view, "http://example.com/a.png");
		// Only the node ID and URL reach the engine, not the error code or description.
		client.onReceivedError(view, -2, "lookup failed", "http://example.com/b");

		WebNode.remove_webnode(id);
		Game.idle();
		client.onPageFinished(view, "http://example.com/");

		assertNull(view.getParent());
		assertEquals(Arrays.asList("webNodePageFinished(1, http://example.com/)", "webNodeLoadUrl(1, http://example.com/a.png)",
				"webNodeReceivedError(1, http://example.com/b)"), Game.engine());
	}
}
