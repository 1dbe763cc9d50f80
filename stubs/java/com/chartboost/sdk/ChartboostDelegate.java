/*
 * Stand-in for the ad library's delegate, which can't be had: only the callbacks that the
 * Chartboost stand-in makes.
 */
package com.chartboost.sdk;

public interface ChartboostDelegate {
	boolean shouldRequestInterstitial(String location);
	boolean shouldDisplayInterstitial(String location);
	void didCacheInterstitial(String location);
	void didShowInterstitial(String location);
	void didCloseInterstitial(String location);
	void didClickInterstitial(String location);
	void didDismissInterstitial(String location);
}
