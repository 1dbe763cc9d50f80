/*
 * An activity-bound RelativeLayout whose ad, rating and lifecycle methods are all empty, so every
 * call to it has no effect.
 */
package com.alnetia.tf;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdManager extends RelativeLayout {

	public AdManager(Activity activity) {
		super(activity);
	}

	public void askRating() {
	}

	public void enableAds() {
	}

	public void disableAds() {
	}

	public void onDestroy() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

}
