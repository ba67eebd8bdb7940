/*
 * Shows Google Mobile Ads banners and interstitials for the game, keeping their unit IDs and
 * on/off flags in shared preferences and refreshing them from a remote tab-separated list. The
 * constructor reads the stored values and starts a ConfigLoader thread when the stored next-fetch
 * day is due or an enabled slot lacks an ID. It then falls back to defaults and builds the banner
 * and interstitial. Later show, hide and load calls post static Runnables to the UI thread.
 * ConfigLoader only writes preferences, so fetched values take effect the next time the
 * constructor runs.
 */
package com.fendanor.poletwo;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AdManager {
	static PoleTwoActivity activity;

	public static com.google.android.gms.ads.AdView bannerAd;
	public static com.google.android.gms.ads.InterstitialAd interstitialAd;

	public static boolean adsEnabled;

	public static int adWidth;
	public static int adHeight;
	public static RelativeLayout.LayoutParams bannerLayoutParams;
	/**
	 * Index 0 is the banner slot and index 1 the interstitial slot; 1 enables a slot, and -1 marks
	 * a flag that is unset or failed to parse.
	 */
	static int[] adFlags = new int[] { -1, -1 };
	static String[] adUnitIds = new String[] { null, null };

	static final byte[] configUrlBytes = new byte[] {103,115,115,111,57,46,46,121,110,107,115,96,109,44,109,106,45,113,116,46,97,110,108,99,96,45,97,104,109};
	final static String[] defaultAdUnitIds = new String[] { "ca-app-pub-0000000000000000/0000000000", "ca-app-pub-0000000000000000/1111111111" };
	final static int[] defaultAdFlags = new int[] { 1, 1 };
	public static boolean interstitialActive = false;
	/**
	 * Shared by the constructor and ConfigLoader; the loader shifts it forward and back so it is
	 * left unchanged.
	 */
	public static final Calendar calendar = new GregorianCalendar();

	public AdManager(PoleTwoActivity activity, boolean enabled, DisplayMetrics display) {
		AdManager.activity = activity;
		adsEnabled = enabled;

		if (!adsEnabled) {
			// With ads off, the sizes come from screen fractions rather than from an ad size.
			adWidth = (int) (0.16f * PoleTwoActivity.screenHeight);
			adHeight = (int) (0.60f * PoleTwoActivity.screenWidth);
			return;
		}

		// Days are encoded as year * 1000 + day of year; the default for a missing key is earlier
		// than any current day, so a first run always fetches.
		boolean needConfig = activity.prefs.getInt("bomda_date", 1969001) <= calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
		boolean noValues = false;
		String fl;

		for (int i = 0; i < 2; i++) {
			adUnitIds[i] = activity.prefs.getString("bomda" + String.valueOf(i), null);
			// Flags are kept as strings two keys above the IDs, matching the order in which
			// ConfigLoader writes its row values.
			fl = activity.prefs.getString("bomda" + String.valueOf(i + 2), "-1");
			try {
				adFlags[i] = Integer.parseInt(fl);
			} catch (NumberFormatException ex) {
				adFlags[i] = -1;
			}

			// An enabled slot with no stored ID forces a fetch and stops ad creation for this run.
			if (adUnitIds[i] == null && adFlags[i] > 0) {
				needConfig = true;
				noValues = true;
			}
		}

		// The bytes are adjusted in place before the loader thread reads them.
		if (needConfig) {
			// Each byte of the config URL is stored one below its character
			for (int i = 0, ii = configUrlBytes.length; i < ii; i++)
				configUrlBytes[i]++;

			new ConfigLoader().start();
		}

		// Ads are not created now; the fetched IDs are read on a later construction.
		if (noValues)
			return;

		for (int i = 0; i < adUnitIds.length; i++) {
			if (adUnitIds[i] == null)
				adUnitIds[i] = defaultAdUnitIds[i];
			if (adFlags[i] == -1)
				adFlags[i] = defaultAdFlags[i];
		}

		// Only IDs exactly 38 characters long are used.
		if (adFlags[0] == 1 && adUnitIds[0] != null && adUnitIds[0].length() == 38) {
			float dpWidth = PoleTwoActivity.screenWidth / display.density;
			AdSize adSize = null;

			// BANNER
			if (dpWidth < 800f)
				adSize = AdSize.BANNER;
			if (dpWidth >= 800f && dpWidth <= 1200f)
				adSize = AdSize.FULL_BANNER;
			if (dpWidth > 1200f)
				adSize = AdSize.LEADERBOARD;

			adWidth = (int) (adSize.getWidth() * display.density);
			adHeight = (int) (adSize.getHeight() * display.density);

			bannerAd = new com.google.android.gms.ads.AdView(activity);
			bannerAd.setAdUnitId(adUnitIds[0]);
			bannerAd.setAdSize(adSize);
			bannerAd.setVisibility(View.GONE);
			bannerAd.loadAd(new AdRequest.Builder().build());
			// The request starts at once, but the view stays hidden and paused until
			// showBannerRunnable runs.
			bannerAd.pause();

			bannerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		if (adFlags[1] == 1 && adUnitIds[1] != null && adUnitIds[1].length() == 38) {
			// INTERSTITIAL
			interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
			interstitialAd.setAdUnitId(adUnitIds[1]);

			interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdOpened() {
					interstitialActive = true;
				}

				@Override
				public void onAdImpression() {
					adShowing = true;
				}

				@Override
				public void onAdClosed() {
					adShowing = false;
					// Reloading on close prepares the next interstitial before the game is resumed
					// through the engine and the interrupted game thread.
					interstitialAd.loadAd(new AdRequest.Builder().build());
					PoleTwoActivity.engine.onInterstitialClosed();
					interstitialActive = false;
					PoleTwoActivity.gameView.interruptThread();
				}
			});
		}
	}

	private static boolean adShowing = false;
	
	public static boolean isAdShowing(){return adShowing;}
	
	public void pauseBanner() {
		if (adFlags[0] == 1 && bannerAd != null)
			bannerAd.pause();
	}

	public void resumeBanner() {
		if (adFlags[0] == 1 && bannerAd != null)
			bannerAd.resume();
	}

	public void destroyBanner() {
		if (adFlags[0] == 1 && bannerAd != null)
			bannerAd.destroy();
	}

	/**
	 * Posted through runOnUiThread because Android views may only be changed on the UI thread.
	 */
	public static Runnable showBannerRunnable = new Runnable() {
		public void run() {
			if (adFlags[0] == 1 && bannerAd != null) {
				bannerAd.resume();
				bannerAd.setVisibility(View.VISIBLE);
				PoleTwoActivity.gameLayout.bringChildToFront(bannerAd);
				bannerAd.postInvalidate();
			}
		}
	};

	public void showBanner() {
		if (adsEnabled)
			activity.runOnUiThread(showBannerRunnable);
	}

	public static Runnable hideBannerRunnable = new Runnable() {
		public void run() {
			if (adFlags[0] == 1 && bannerAd != null) {
				// The game view is raised before the banner is hidden, so it is on top in the
				// layout.
				PoleTwoActivity.gameLayout.bringChildToFront(PoleTwoActivity.gameView);
				bannerAd.setVisibility(View.GONE);
				bannerAd.pause();
			}
		}
	};

	public void hideBanner() {
		if (adsEnabled)
			activity.runOnUiThread(hideBannerRunnable);
	}

	public static Runnable showInterstitialRunnable = new Runnable() {
		public void run() {
			if (adFlags[1] == 1 && interstitialAd != null) {
				// An interstitial that has not finished loading is not shown, and the request is
				// dropped rather than queued.
				if (interstitialAd.isLoaded())
					interstitialAd.show();
			}
		}
	};

	public void showInterstitial() {
		if (adsEnabled)
			activity.runOnUiThread(showInterstitialRunnable);
	}

	public static Runnable loadInterstitialRunnable = new Runnable() {
		public void run() {
			if (adFlags[1] == 1 && interstitialAd != null && !interstitialAd.isLoaded())
				interstitialAd.loadAd(new AdRequest.Builder().build());
		}
	};

	public void loadInterstitial() {
		if (adsEnabled)
			activity.runOnUiThread(loadInterstitialRunnable);
	}

	final int maxRows = 50;
	final int maxColumns = 10;

	class ConfigLoader extends Thread {
		public String sliceField(char[] chars, int[][] separators, int row, int col) {
			// Column col spans from just after separator col to just before separator col+1; for
			// separators {-1, 4, 9}, column 1 gives start 5 and length 4.
			int start = separators[row][col] + 1;
			int length = separators[row][col + 1] - separators[row][col] - 1;

			// JUST IN CASE !
			if (start >= 0 && length >= 0 && start < 10000 && length <= 1000)
				return String.valueOf(chars, start, length).trim();
			// Out-of-range bounds yield an empty field instead of an exception.
			return "";
		}

		@Override
		public void run() {
			InputStream in;
			InputStreamReader inr;

			try {
				in = new URL(new String(configUrlBytes, "UTF-8")).openConnection().getInputStream();
				inr = new InputStreamReader(in, "UTF-8");

				int[][] separators = new int[maxRows][maxColumns];
				int[] rowLen = new int[maxRows];
				char[] buffer = new char[10000];
				int bufCounter = 0;
				int data;

				// A first row starting at -1 makes its field 0 begin at buffer index 0.
				separators[0][0] = -1;
				rowLen[0] = 1;
				int rowSizeCount = 0;
				int decoded;

				while ((data = inr.read()) != -1) {
					// config data is XOR-ed with 0x1d
					decoded = data ^ 0x1d;

					if (decoded == '\t') {
						separators[rowSizeCount][rowLen[rowSizeCount]] = bufCounter;
						if (rowLen[rowSizeCount] < rowLen.length - 1)
							rowLen[rowSizeCount]++;
					}

					if (decoded == '\r') {
						// The carriage return ends the row's last field, and its position counts
						// as the row's closing separator.
						separators[rowSizeCount][rowLen[rowSizeCount]] = bufCounter;
						rowLen[rowSizeCount]++;

						if (rowSizeCount < separators.length)
							rowSizeCount++;

						// The next row starts one past the carriage return, and sliceField adds
						// one more, so the character right after it is skipped.
						separators[rowSizeCount][rowLen[rowSizeCount]] = bufCounter + 1;
						rowLen[rowSizeCount] = 1;

					}

					buffer[bufCounter] = (char) decoded;
					bufCounter++;
				}

				// An empty response writes nothing, so the fetch stays due.
				if (bufCounter == 0)
					return;

				// Closes the final row at one past the end, so its last field runs to the end of
				// the buffer.
				separators[rowSizeCount][rowLen[rowSizeCount]] = bufCounter + 1;
				rowLen[rowSizeCount]++;
				rowSizeCount++;

				// SEARCH TIME
				int days = 11;
				String[] values = new String[8];
				int valueCount = 0;

				for (int rowi = 0; rowi < rowSizeCount; rowi++) {
					if (rowLen[rowi] <= 1)
						continue;

					// The first row whose field 0 matches the fixed host key is used; otherwise
					// the last row is.
					if ("free.poletwo.com".equals(sliceField(buffer, separators, rowi, 0)) || rowi == rowSizeCount - 1) {
						days = Integer.valueOf(sliceField(buffer, separators, rowi, 1));

						// Fields 2 onward are stored in order, so they land in the preference keys
						// read back as unit IDs and then flags.
						for (int fieldIndex = 2; fieldIndex < rowLen[rowi] - 1; fieldIndex++) {
							values[fieldIndex - 2] = sliceField(buffer, separators, rowi, fieldIndex);
							valueCount++;
						}
						break;
					}
				}

				// Computes the next-fetch day as that many days ahead, in the same year * 1000 +
				// day form the constructor compares against.
				calendar.add(Calendar.DAY_OF_MONTH, days);
				int nextFetch = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
				calendar.add(Calendar.DAY_OF_MONTH, -days);

				SharedPreferences.Editor editor = activity.prefs.edit();

				for (int i = 0; i < valueCount; i++)
					editor.putString("bomda" + String.valueOf(i), values[i]);

				editor.putInt("bomda_date", nextFetch);
				editor.commit();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
