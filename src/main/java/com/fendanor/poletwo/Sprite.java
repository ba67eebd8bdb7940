package com.fendanor.poletwo;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image with position, scale and angle that can be animated.
 */
public class Sprite
{
	public Bitmap bitmap;

	// Current position
	public int offsetX = 0;
	public int offsetY = 0;

	public float scaleX = 1;
	public float scaleY = 1;
	public float angle = 0;

	// Animation
	public boolean animating = false;
	private int frameIndex;
	// Movement
	private int frameCount;
	private int targetX;
	private int stepX;
	private int targetY;
	private int stepY;
	public int scaledWidth;
	public int scaledHeight;
	private float targetAngle;
	private float stepAngle;

	/**
	 * Animates to the specified target position.
	 * 
	 * @param frameCount
	 *            number of frames to move
	 * @param deltaX
	 *            total translation in horizontal direction
	 * @param deltaY
	 *            total translation in vertical direction
	 * @param deltaAngle
	 *            total rotation
	 */
	public void startAnimation(int frameCount, int deltaX, int deltaY, float deltaAngle)
	{
		this.frameCount = frameCount;
		targetX = offsetX + deltaX;
		// Integer division truncates, and advanceFrame snaps to the target on the last frame to
		// absorb the remainder. A frameCount of zero throws ArithmeticException. Example: deltaX
		// 10 over 3 frames gives stepX 3 and offsets 3, 6, then 10.
		stepX = deltaX / frameCount;
		targetY = offsetY + deltaY;
		stepY = deltaY / frameCount;
		targetAngle = angle + deltaAngle;
		stepAngle = deltaAngle / frameCount;
		frameIndex = 0;
		animating = true;
	}

	/** Updates the position while animating. */
	public void advanceFrame()
	{
		// Finishing takes frameCount calls; with a frameCount of 1 the first call jumps straight
		// to the target.
		if (frameIndex == frameCount - 1)
		{
			// Exactly reach target when finished
			offsetX = targetX;
			offsetY = targetY;
			angle = targetAngle;
			animating = false;
		}
		else
		{
			offsetX += stepX;
			offsetY += stepY;
			angle += stepAngle;
			++frameIndex;
		}
	}

	public void setScale(float scaleX, float scaleY)
	{
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// Needs a non-null bitmap; the scaled sizes are truncated toward zero.
		scaledWidth = (int) (this.scaleX * bitmap.getWidth());
		scaledHeight = (int) (this.scaleY * bitmap.getHeight());
	}

	/**
	 * Scales the bitmap to fit the specified size.
	 */
	public void fitToSize(int width, int height)
	{
		// Each axis is scaled on its own, so the aspect ratio is not kept.
		float sx = width * 1f / bitmap.getWidth();
		float sy = height * 1f / bitmap.getHeight();
		setScale(sx, sy);
	}

	public void fitToHeight(int height)
	{
		float scale = height * 1f / bitmap.getHeight();
		setScale(scale, scale);
	}

	public void recycle()
	{
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
	}

	/**
	 * Tries to load Bitmap from asset with the specified path.
	 * 
	 * @return bitmap or null if failed loading the asset
	 */
	public static Bitmap loadBitmap(AssetManager assetManager, String name)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 16 bits per pixel and has no alpha channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// Get input stream
		InputStream fis;
		try
		{
			fis = assetManager.open(name);
			InputStream bufferedStream = new BufferedInputStream(fis);
			// Get bitmap
			Bitmap bitmap = BitmapFactory.decodeStream(bufferedStream, null, options);
			// Close and return
			bufferedStream.close();
			// decodeStream returns null when the data cannot be decoded, so a null result does not
			// always mean an IOException.
			return bitmap;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
