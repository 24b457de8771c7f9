package com.obnevo.chgkd;

import android.app.Activity;

/**
 * Stand-in for the ad networks: no ad network is linked, so no ad is ever loaded or shown and
 * the click counters stay at zero. It holds only the members that GameScreen uses.
 */
public class AdModule {
	public static int mClicksAdmob, mClicksLeadbolt, mClicksMobFox, mClicksWapStart, mClicksJetView;
	public static boolean adOnScreen;
	/** The controller of a loaded ad; none is ever loaded, so it stays null. */
	public static AdController myController;
	public boolean mClicked;

	/**
	 * The activity is ignored, and init and hideAd do nothing, so calling them has no effect.
	 */
	public AdModule(Activity activity) {
	}

	public void init() {
	}

	public void hideAd() {
	}

	public static class AdController {
		/**
		 * Always false: no ad is ever reported as loaded.
		 */
		public boolean getAdLoaded() {
			return false;
		}

		public boolean getAdDestroyed() {
			return true;
		}
	}
}
