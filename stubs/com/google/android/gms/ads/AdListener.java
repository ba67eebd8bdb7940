// A stand-in for the ads SDK, not the real one: only the members that the game calls.
package com.google.android.gms.ads;

public class AdListener {
	/** The ad opened. */
	public void onAdOpened() {
	}

	/** The ad is showing. */
	public void onAdImpression() {
	}

	/** The ad closed. */
	public void onAdClosed() {
	}
}
