// A stand-in for the ads SDK, not the real one: only the members that the game calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String adUnitId;
	private AdSize adSize;
	private boolean loaded;
	private boolean paused;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	/**
	 * Marks the view loaded at once and draws a grey placeholder, whereas the real AdView fetches
	 * an ad over the network asynchronously.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
		invalidate();
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public void destroy() {
		loaded = false;
		paused = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!loaded || adSize == null)
			return;
		int w = getWidth();
		int h = getHeight();
		paint.setColor(Color.GRAY);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(h * 0.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("РЕКЛАМА", w / 2f, (h - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
