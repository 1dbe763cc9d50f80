/*
 * Keeps web views that native code controls, placed over the activity's RelativeLayout and
 * addressed by integer ids. Each public method posts its UI work to main_handler, so it returns at
 * once and the view changes happen later, in posting order. create_webnode reserves an id, and its
 * posted task builds the WebView, records it in webnode_id_to_view and adds it to view_group. The
 * other calls look the view up by id and skip ids that have no view. The shared client reports
 * resource loads, finished pages and errors back through JNILib, tagged with the view's id.
 */
package com.alnetia.tf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class WebNode {

	/**
	 * Incremented before each use, so the first id is 1 and 0 is left free to mean no webnode or
	 * failure.
	 */
	public static int next_webnode_id = 0;
	public static Activity activity = null;
	/**
	 * Written only inside tasks posted to main_handler; the client callbacks read it to map a view
	 * back to its id.
	 */
	public static Map<Integer, WebView> webnode_id_to_view = new HashMap<Integer, WebView>();
	public static RelativeLayout view_group = null;
	public static Handler main_handler = null;
	/**
	 * One client instance serves every view; it tells the views apart by a reverse lookup in
	 * webnode_id_to_view.
	 */
	public static TfWebViewClient web_view_client = new TfWebViewClient();

	private static class TfWebViewClient extends WebViewClient {

		/**
		 * Linear scan comparing by reference. Returns 0 for a view not in the map, for example one
		 * already removed by remove_webnode, and the callbacks then report nothing.
		 */
		private int get_webnode_id(WebView web_view) {
			for (Map.Entry<Integer, WebView> entry : webnode_id_to_view.entrySet()) {
				if (entry.getValue() == web_view) {
					return entry.getKey();
				}
			}
			return 0;
		}

		@Override
		public void onLoadResource(WebView web_view, String url) {
			Log.d("tf", "TfWebViewClient.onLoadResource " + url + ".");
			int webnode_id = get_webnode_id(web_view);
			if (webnode_id != 0) {
				Log.d("tf", "onLoadResource OK.");
				JNILib.webNodeLoadUrl(webnode_id, url);
			}
		}

		@Override
		public void onPageFinished(WebView web_view, String url) {
			Log.d("tf", "TfWebViewClient.onPageFinished " + url + ".");
			int webnode_id = get_webnode_id(web_view);
			if (webnode_id != 0) {
				Log.d("tf", "onPageFinished OK.");
				JNILib.webNodePageFinished(webnode_id, url);
			}
		}

		@Override
		public void onReceivedError(final WebView web_view, final int errorCode, final String description, final String failing_url) {
			Log.d("tf", "TfWebViewClient.onReceivedError for " + failing_url + ": " + description + ".");
			int webnode_id = get_webnode_id(web_view);
			if (webnode_id != 0) {
				Log.d("tf", "onReceivedError.");
				JNILib.webNodeReceivedError(webnode_id, failing_url);
			}
		}
	}

	public static int create_webnode() {
		Log.d("tf", "webnode: creating new WebView for activity" + activity);
		int webnode_id = next_webnode_id + 1;
		next_webnode_id = webnode_id;

		final float ad_w = JNILib.screen_width;
		final float ad_h = JNILib.screen_height;
		try {
			Log.d("tf", "main_handler " + main_handler);
			final int id = webnode_id;
			// The id is returned before this task runs. Later calls post to the same handler, so
			// they run after it and find the view already registered.
			main_handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d("tf", "Going to create a new webnode.");
						WebView web_view = new WebView(activity);
						if (Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO) {
							web_view.clearCache(true);
						}
						web_view.getSettings().setDefaultFontSize(12);
						web_view.setVisibility(View.VISIBLE);
						web_view.setBackgroundColor(Color.TRANSPARENT);
						web_view.setWebViewClient(web_view_client);
						webnode_id_to_view.put(id, web_view);

						// A new view starts at the top-left corner with the full screen size until
						// position_webnode resizes it.
						RelativeLayout.LayoutParams relParamsRolledUp = new RelativeLayout.LayoutParams((int)ad_w, (int)ad_h);
						relParamsRolledUp.leftMargin = 0;
						relParamsRolledUp.topMargin = 0;

						view_group.addView(web_view, relParamsRolledUp);

						Log.d("tf", "Done creating new WebView.");
					} });
		} catch (Exception e) {
			Log.w("tf", "Caught an exception: " + e.toString());
			e.printStackTrace();
			// Only an exception raised while posting, such as main_handler still being null, turns
			// the result into 0. Errors inside the task are not caught here.
			webnode_id = 0;
		}
		return webnode_id;
	}

	public static void position_webnode(int webnode_id, float x, float y, float w, float h, float deg) {
		Log.d("tf", "webnode: reposition WebView " + webnode_id + ".");
		Log.d("tf", "x " + x + " y " + y + " w " + w + " h " + h + " deg " + deg);
		if (webnode_id == 0) {
			Log.d("tf", "Note: webnode_id was zero, error in library.");
			return;
		}
		float scale = activity.getResources().getDisplayMetrics().density;

		Log.d("tf", "webnode: density of pixels is " + scale + ".");

		// Convert center-based coordinates (y up) to top-left screen coordinates.
		final float ad_x = (JNILib.screen_width/2.0f + x - w/2.0f);
		// Example: on an 800x480 screen, x=0, y=100, w=200, h=100 gives ad_x = 400+0-100 = 300 and
		// ad_y = 240-100-50 = 90. A larger y moves the view up.
		final float ad_y = (JNILib.screen_height/2.0f - y - h/2.0f);

		Log.d("tf", "webnode: position real x " + ad_x + " y " + ad_y);

		// Negative offsets are clamped to 0, so a view reaching past the left or top edge is
		// shifted inward rather than cropped. Its width and height stay the same.
		final float pos_x = ad_x >= 0 ? ad_x : 0;
		final float pos_y = ad_y >= 0 ? ad_y : 0;

		Log.d("tf", "webnode: size real w " + w + " h " + h);

		try {
			main_handler.post(new Runnable() {
					@Override
					public void run() {
						WebView web_view = webnode_id_to_view.get(webnode_id);
						if (web_view == null) {
							Log.d("tf", "Note: WebView was null, error in library or the WebView has not loaded yet.");
							return;
						}
						Log.d("tf", "WEBVIEW SIZE IS " + web_view.getWidth() + ", " + web_view.getHeight() );
						ViewGroup.LayoutParams p = web_view.getLayoutParams();
						// A view not yet attached to a layout has no params, and the new position
						// is then dropped.
						if (p != null) {
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)p;
							assert lp != null;
							lp.leftMargin = (int)pos_x;
							lp.topMargin = (int)pos_y;
							lp.width = (int)w;
							lp.height = (int)h;
							web_view.setLayoutParams(lp);
							Log.d("tf", "set WebView coords to " + pos_x + ", " + pos_y + ".");
						}
					}});
		} catch (Exception e) {
			Log.w("tf", "Caught an exception: " + e.toString());
			e.printStackTrace();
		}
	}

	public static void remove_webnode(int webnode_id) {
		main_handler.post(new Runnable() {
				@Override
				public void run() {
					// The view is taken out of the map before it leaves the layout, so any later
					// client callback for it finds id 0 and stays silent.
					WebView web_view = webnode_id_to_view.remove(webnode_id);
					if (web_view == null) {
						Log.d("tf", "Note: WebView was null, error in library");
						return;
					}
					Log.d("tf", "remove_webnode" + web_view + ".");
					view_group.removeView(web_view);
				}});
	}

	public static void show_webnode(int webnode_id) {
		main_handler.post(new Runnable() {
				@Override
				public void run() {
					WebView web_view = webnode_id_to_view.get(webnode_id);
					if (web_view != null) {
						Log.d("tf", "show_webnode " + web_view + ".");
						web_view.setVisibility(View.VISIBLE);
					}
				}});
	}

	public static void hide_webnode(int webnode_id) {
		main_handler.post(new Runnable() {
				@Override
				public void run() {
					WebView web_view = webnode_id_to_view.get(webnode_id);
					if (web_view != null) {
						Log.d("tf", "hide_webnode " + web_view + ".");
						// INVISIBLE keeps the view's space in the layout, and show_webnode can
						// restore it with the same bounds.
						web_view.setVisibility(View.INVISIBLE);
					}
				}});
	}

	public static void webnode_load_url(int webnode_id, String url) {
		main_handler.post(new Runnable() {
				@Override
				public void run() {
					WebView web_view = webnode_id_to_view.get(webnode_id);
					if (web_view != null) {
						Log.d("tf", "webnode_load_url " + web_view + ".");
						web_view.loadUrl(url);
					}
				}});
	}

	public static void webnode_load_string(int webnode_id, String contents) {
		main_handler.post(new Runnable() {
				@Override
				public void run() {
					WebView web_view = webnode_id_to_view.get(webnode_id);
					if (web_view != null) {
						Log.d("tf", "webnode_load_string " + web_view + " " + contents + ".");
						web_view.loadData(contents, "text/html", "utf-8");
						web_view.loadData(contents, "text/html", "utf-8");
					}
				}});
	}
}
