package com.fendanor.poletwo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

/** A canvas rectangle that contains interactive objects. */
public class FormView extends PoleTwoActivity.Task
{
	/**
	 * Implemented by an object expecting callback when a component is
	 * pressed.
	 */
	public interface Listener
	{
		void onClick(Widget component);
	}

	static class ImageButton extends TextBlock
	{
		private Sprite icon;

		private int margin;

		public Bitmap[] icons;

		// Initial values / overridable
		public boolean keepIconBitmap = false;
		public boolean stretchIcon = true;
		public boolean pressed = false;
		public int bgColor = Color.WHITE;
		public int strokeColor = Color.BLACK;
		private boolean needsIconLayout = true;
		public int pressDelay = 200;
		public int soundId = 1;
		public Listener listener;
		public Listener selectListener;

		private RectF bounds = new RectF();

		public ImageButton()
		{
			super();
		}

		public ImageButton(int left, int top, int right, int bottom)
		{
			super(left, top, right, bottom);
		}

		public ImageButton(String text, int left, int top, int right, int bottom)
		{
			super(text, left, top, right, bottom);
		}

		public void cancel()
		{
			super.cancel();

			bounds = null;
			// With keepIconBitmap set, the bitmap is left for its other users.
			if (icon != null && !keepIconBitmap)
			{
				// Manually recycle
				icon.recycle();
			}
			icon = null;
			selectListener = null;
			listener = null;
		}

		public void release()
		{
			pressed = false;
		}

		public void setBounds(int left, int top, int right, int bottom)
		{
			super.setBounds(left, top, right, bottom);
			if (icon != null)
			{
				// Layout is flagged only when an icon exists. The TextBlock constructor calls this
				// before the ImageButton field initializers run, when icon is still null.
				needsIconLayout = true;
			}
		}

		public void applyPaint()
		{
			super.applyPaint();

			if (pressed)
			{
				// Pressed captions without shadow are drawn as outlines.
				if (!shadow)
				{
					paint.setStyle(Paint.Style.STROKE);
				}
				else
				{
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
				}
			}
		}

		/** Sets new bitmap for button's icon */
		public void setIcon(Bitmap bitmap, boolean recycleCurrent)
		{
			if (icon == null)
			{
				icon = new Sprite();
			}
			else
			{
				// Recycle previous icon bitmap
				if (recycleCurrent)
				{
					// With recycleCurrent false, the previous bitmap stays with the caller.
					icon.recycle();
				}
			}

			// Associate and scale bitmap
			icon.bitmap = bitmap;
			final float ratio = 0.03f;
			// Uses the size at call time with a 3% margin and stretches the icon. This placement
			// holds until layoutIcon runs after the next setBounds, press or release.
			float marginH = width * ratio;
			float marginV = height * ratio;
			icon.offsetX = (int) marginH;
			icon.offsetY = (int) marginV;
			int toWidth = (int) (width - (marginH * 2));
			int toHeight = (int) (height - (marginV * 2));
			icon.fitToSize(toWidth, toHeight);
		}

		private void layoutIcon()
		{
			float ratio = pressed ? 0.02f : 0.03f;
			// The vertical margin is also taken from width. Pressed uses 2% instead of 3%, which
			// enlarges the icon.
			margin = (int) (width * ratio);

			if (stretchIcon)
			{
				icon.fitToSize(width - (margin * 2), height - (margin * 2));
				icon.offsetX = margin;
				icon.offsetY = margin;
			}
			else
			// Maintain ratio
			{
				float ratioHori = (width - margin * 2) * 1f / icon.bitmap.getWidth();
				float ratioVert = (height - margin * 2) * 1f / icon.bitmap.getHeight();
				// The smaller ratio keeps the whole bitmap inside and preserves its aspect ratio.
				// Example: a 200x100 button with margin 6 and a 50x50 bitmap gives ratios 3.76 and
				// 1.76, scale 1.76, an 88x88 icon, and offset (56, 6).
				float iconScale = Math.min(ratioHori, ratioVert);
				icon.setScale(iconScale, iconScale);
				icon.offsetX = (width - icon.scaledWidth) / 2;
				icon.offsetY = (height - icon.scaledHeight) / 2;
			}
		}

		public void draw(int dx, int dy)
		{
			// Draw rounded button box
			paint.setStrokeWidth(sizeUnit);
			int drawLeft = left + dx;
			int drawTop = top + dy;
			int buttonColor;

			if (pressed)
			{
				buttonColor = Color.YELLOW;
				// A pressed button grows 3% on each side, so a width of 200 widens the box by 6 px
				// left and right.
				float pushOut = width * 0.03f;
				float pushDown = height * 0.03f;
				bounds.set(drawLeft - pushOut, drawTop - pushDown, right + dx + pushOut, bottom + dy + pushDown);
			}
			else
			{
				buttonColor = bgColor;
				bounds.set(drawLeft, drawTop, right + dx, bottom + dy);
			}

			// drawRoundedBox leaves paint in STROKE, and the caption's applyPaint resets the
			// style.
			drawRoundedBox(form.canvas, paint, bounds, strokeColor, buttonColor);

			// Draw caption for button
			super.draw(dx, dy);

			// Draw icon if there is one
			if (icon != null)
			{
				// Layout waits until draw because the margin depends on pressed.
				if (needsIconLayout)
				{
					needsIconLayout = false;
					layoutIcon();
				}

				// Position icon inside button
				matrix.setScale(icon.scaleX, icon.scaleY);
				matrix.postTranslate(drawLeft + icon.offsetX, drawTop + icon.offsetY);
				form.canvas.drawBitmap(icon.bitmap, matrix, paint);
			}
		}

		void onAction(int actionCode)
		{
			if (actionCode == 0)
			{
				// Click sound if has one
				if (soundId > -1 && GameEngine.soundOn == 1)
				{
					GameEngine.playSound(soundId, 0, 1.0f);
				}

				// The press shortens the interval to pressDelay, so the release tick follows after
				// it.
				pressed = !pressed;
				form.timer.setInterval(pressDelay);

				if (selectListener != null)
				{
					selectListener.onClick(this);
				}

				needsIconLayout = true;
				form.drawChildren();
			}
			else if (actionCode == 1)
			{
				pressed = false;
				// Setting -1 reopens onPress for the next touch.
				form.timer.setInterval(-1);
				if (listener != null)
				{
					listener.onClick(this);
				}
				needsIconLayout = true;
				form.drawChildren();
			}
		}
	}

	/** Inactive text block component. */
	static class Label extends TextBlock
	{
		public Label()
		{
			super();
			init();
		}

		public Label(int left, int top, int right, int bottom)
		{
			super(left, top, right, bottom);
			init();
		}

		public Label(String text, int left, int top, int right, int bottom)
		{
			super(text, left, top, right, bottom);
			init();
		}

		private void init()
		{
			enabled = false;
			inactiveColor = Color.BLACK;
		}

		@Override
		void onAction(int actionCode)
		{
		}
	}

	static class TextInput extends TextBlock
	{
		// Settables
		public int maxLength = 10;
		public int backgroundColor = Color.WHITE;
		public int borderColor = Color.BLACK;
		private int caretColor = Color.GRAY;
		public boolean showCaret = false;

		private int caretHeight;
		private int textWidth;
		private int caretWidth;

		public TextInput()
		{
			super();
			init();
		}

		public TextInput(String text, int left, int top, int right, int bottom)
		{
			super(text, left, top, right, bottom);
			init();
		}

		private void init()
		{
			setAlign(TextBlock.ALIGN_LEFT);
		}

		/** Sets the text size and computes caret size. */
		public void setTextSize(float textSize)
		{
			super.setTextSize(textSize);
			// Depends on the current height, so set the bounds first. Example: height 40 and text
			// size 20 give padding 2 and a caret 36 high and 18 wide.
			caretHeight = (int) (height - (padding * 2));
			caretWidth = caretHeight / 2;
		}

		/** Calculates text width and start X pos right after of text. */
		public void layout()
		{
			super.layout();
			// textWidth already includes one padding, and draw adds another as the gap before the
			// caret.
			textWidth = (int) (measureText(getText(0), paint) + padding);
		}

		public void draw(int dx, int dy)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(backgroundColor);
			form.canvas.drawRect(left + dx, top + dy, right + dx, bottom + dy, paint);

			// Draw border
			paint.setStrokeWidth(sizeUnit);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			form.canvas.drawRect(left + dx, top + dy, right + dx, bottom + dy, paint);

			super.draw(dx, dy);

			if (showCaret)
			{
				paint.setColor(caretColor);
				int caretLeft = (int) (dx + left + textWidth + padding);
				int caretTop = (int) (dy + top + padding);
				form.canvas.drawRect(caretLeft, caretTop, caretLeft + caretWidth, caretTop + caretHeight, paint);
			}
		}

		/**
		 * Appends specified text to current text, no action if text does not
		 * fit.
		 * 
		 * @throws NullPointerException
		 *             if specified text is null
		 */
		public void append(String text)
		{
			String current = getText(0);
			if (current == null)
			{
				current = "";
			}

			// Text that would pass maxLength is rejected whole, never cut. Example: with maxLength
			// 10 and 8 characters, appending "abc" does nothing.
			if (current.length() + text.length() > maxLength)
			{
				return;
			}
			setLines(new String[]
			{ current + text });
		}

		public void backspace()
		{
			String current = getText(0);
			if (current == null || current.length() < 1)
			{
				return;
			}
			setLines(new String[]
			{ current.substring(0, current.length() - 1) });
		}

		void onAction(int actionCode)
		{
		}
	}

	/**
	 * Component that displays one line text.
	 */
	static abstract class TextBlock extends Widget
	{
		// Text alignment
		private static final int ALIGN_LEFT = 0;
		private static final int ALIGN_MIDDLE = 1;

		private float[] lineX;

		/** Drawing text. */
		private float[] lineY;

		public Typeface typeface;

		/** Color of active text (if clickable). */
		public int textColor = Color.BLACK;

		/** Color of inactive text (if not clickable). */
		public int inactiveColor = Color.LTGRAY;

		// Caption layout
		private float textSize = 20;

		public float padding = 2;

		/** Alignment: 0 = left, 1 = middle, 2 = right */
		private int align = ALIGN_MIDDLE;

		private boolean dirty = true;

		/** Draw shadow. */
		public boolean shadow = false;

		private String[] lines;

		public String getText(int index)
		{
			// A block made without text has no lines yet: its text is null.
			return lines == null ? null : lines[index];
		}

		public TextBlock()
		{
			init();
		}

		public TextBlock(int left, int top, int right, int bottom)
		{
			init();
			setBounds(left, top, right, bottom);
		}

		public TextBlock(String text, int left, int top, int right, int bottom)
		{
			init();
			setLines(new String[]
			{ text });
			setBounds(left, top, right, bottom);
		}

		@Override
		public void cancel()
		{
			super.cancel();
			lines = null;
			lineX = null;
			lineY = null;
		}

		private void init()
		{
			typeface = GameEngine.typeface;
		}

		public void setBounds(int left, int top, int right, int bottom)
		{
			super.setBounds(left, top, right, bottom);
			dirty = true;
		}

		public void setLines(String[] lines)
		{
			this.lines = lines;
			dirty = true;
		}

		public void setTextSize(float aSize)
		{
			this.textSize = aSize;
			// Padding follows the text size, so size 20 gives padding 2.
			padding = this.textSize / 10f;
			dirty = true;
		}

		public void setAlign(int alignment)
		{
			align = alignment;
			dirty = true;
		}

		public void applyPaint()
		{
			paint.setTypeface(typeface);
			paint.setStrokeWidth(1);

			// Fill only on forms narrower than 800 px
			if (form.width < 800)
			{
				paint.setStyle(Paint.Style.FILL);
			}
			else
			{
				// Forms 800 px and wider add the 1 px stroke to thicken glyphs.
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			}

			paint.setTextSize(textSize);
		}

		/**
		 * Computes position for each text line in the component. Overriders
		 * should take this into consideration.
		 */
		public void layout()
		{
			if (lines == null)
			{
				return;
			}
			// The arrays are reused while the line count is unchanged.
			if (lineX == null || lineX.length != lines.length)
			{
				lineX = new float[lines.length];
			}
			if (lineY == null || lineY.length != lines.length)
			{
				lineY = new float[lines.length];
			}

			// Get vertical start position
			float ghostHeight = 0.7f * textSize;
			// 0.7 of the text size stands in for glyph height, and the rest of the height is split
			// into equal gaps around the lines. Example: height 40, size 20 and one line give
			// ghost 14, gap 13 and baseline 27.
			float vSpace = (height - lines.length * ghostHeight) / (lines.length + 1);

			for (int i = 0; i < lines.length; ++i)
			{
				if (align == ALIGN_LEFT)
				{
					lineX[i] = padding;
				}
				else
				{
					// Get caption length
					float textWidth = measureText(lines[i], paint);
					// Center aligned
					if (align == ALIGN_MIDDLE)
					{
						lineX[i] = (width - textWidth) / 2;
					}

					// Align right
					if (align == 2)
					{
						// Alignment 2 has no padding. Values other than 0, 1 and 2 leave the
						// previous x.
						lineX[i] = width - textWidth;
					}
				}

				// Vertical position
				lineY[i] = (vSpace + ghostHeight) * (i + 1);
			}
		}

		// Paints to screen
		public void draw(int dx, int dy)
		{
			if (lines == null)
			{
				return;
			}
			// applyPaint runs before layout so measureText uses the current typeface and size.
			applyPaint();

			if (dirty)
			{
				dirty = false;
				layout();
			}

			if (shadow)
			{
				// Draw slightly offset shadow
				paint.setColor(Color.BLACK);
				int shadowOffset = (int) (textSize * 0.1f);
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i] == null)
					{
						continue;
					}
					form.canvas.drawText(lines[i], dx + left + lineX[i] + shadowOffset, dy + top + lineY[i] + shadowOffset, paint);
				}
			}

			// Draw text in normal color
			if (enabled)
			{
				paint.setColor(textColor);
			}
			else
			{
				paint.setColor(inactiveColor);
			}

			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i] == null)
				{
					continue;
				}
				form.canvas.drawText(lines[i], dx + left + lineX[i], dy + top + lineY[i], paint);
			}
		}
	}

	/**
	 * Visual element that is located inside a FormView and can be
	 * interacted with.
	 */
	static abstract class Widget
	{
		protected FormView form;
		public int tag;
		protected int width;
		protected int height;
		protected int top;
		protected int left;
		protected int bottom;
		protected int right;
		boolean visible = true;
		boolean enabled = true;

		public Widget()
		{
		}

		/** Define bounds for this visual element in activity area. */
		public void setBounds(int left, int top, int right, int bottom)
		{
			this.left = left;
			this.top = top;
			// The third and fourth arguments are width and height, and right and bottom are
			// derived from them. Example: setBounds(10, 20, 100, 40) gives right 110 and bottom
			// 60.
			this.width = right;
			this.height = bottom;
			this.right = this.left + this.width;
			this.bottom = this.top + this.height;
		}

		/** Returns true if specified point is inside this component. */
		public boolean contains(int x, int y)
		{
			// Edges count as inside on all four sides.
			return x >= left && x <= right && y >= top && y <= bottom;
		}

		public void cancel()
		{
			form = null;
		}

		/** Called from panel with delay while pressed. */
		abstract void onAction(int actionCode);

		/**
		 * Called when panel view needs to be updated on canvas.
		 * 
		 * @param dx
		 *            pixels to shift from left
		 * @param dy
		 *            pixels to shift from top
		 */
		abstract void draw(int dx, int dy);

		/** Intermediate button state when released and before removed. */
		public void release()
		{
		}
	}

	/**
	 * Image view is component able to display a bitmap.
	 */
	public static class ImageView extends Widget
	{
		private Sprite sprite = null;

		// Metrics
		private boolean needsLayout = true;

		public ImageView()
		{
			init();
		}

		public ImageView(Bitmap bitmap, int left, int top, int right, int bottom)
		{
			init();
			this.setBitmap(bitmap);
			setBounds(left, top, right, bottom);
		}

		private void init()
		{
			sprite = new Sprite();
			enabled = false;
		}

		/** Define bounds for this visual element in activity area. */
		public void setBounds(int left, int top, int right, int bottom)
		{
			super.setBounds(left, top, right, bottom);
			needsLayout = true;
		}

		/**
		 * Sets bitmap to display.
		 */
		public void setBitmap(Bitmap bitmap)
		{
			// Clean up previous bitmap
			sprite.recycle();

			// Associate new bitmap and adjust image to maximize viewing area
			sprite.bitmap = bitmap;
			// The previous bitmap was recycled above, so the view owns the bitmap it is given.
			// Layout is redone on the next draw.
			needsLayout = true;
		}

		void draw(int dx, int dy)
		{
			if (needsLayout)
			{
				// Layout waits until a bitmap is present.
				if (sprite.bitmap != null)
				{
					sprite.fitToSize(width, height);
					needsLayout = false;
				}
			}

			// Nothing is drawn until a bitmap is set.
			if (sprite.bitmap == null)
			{
				return;
			}

			int iconLeft = dx + this.left;
			int iconTop = dy + this.top;

			// Position bitmap at its offset inside the view
			matrix.setScale(sprite.scaleX, sprite.scaleY);
			matrix.postTranslate(iconLeft + sprite.offsetX, iconTop + sprite.offsetY);
			form.canvas.drawBitmap(sprite.bitmap, matrix, paint);
		}

		void onAction(int actionCode)
		{
		}
	}

	protected static int sizeUnit;

	/**
	 * Paint and matrix are shared by every form and widget, so each draw sets the style, color and
	 * transform it relies on.
	 */
	private static final Paint paint = new Paint();

	/** Scale, scroll image drawn in panel. */
	private static final Matrix matrix = new Matrix();

	/**
	 * The top left corner of the view in pixels where origin is in
	 * top-left corner of activity window.
	 */
	public int x;

	public int y;
	public int width;
	public int height;

	/** False once the form has been hidden. */
	public boolean visible;

	public int background;

	/** Canvas and buffer. */
	private Bitmap buffer;

	private final Canvas canvas = new Canvas();

	public Widget focused = null;

	private int pressTicks = 0;

	/**
	 * Ticks count from 0 after each onPress and are passed to focused.onAction; ImageButton reads
	 * 0 as press and 1 as release. The timer stops itself once focus is cleared.
	 */
	private PoleTwoActivity.Task timer = new PoleTwoActivity.Task(new Runnable()
	{
		public void run()
		{
			if (focused == null)
			{
				timer.stop(false);
				return;
			}
			focused.onAction(pressTicks);
			++pressTicks;
		}
	});

	// Render
	protected Widget[] children = new Widget[64];
	protected int childCount = 0;

	public static void setup()
	{
		// Padding is a 200th of window height
		sizeUnit = PoleTwoActivity.screenHeight / 200;
		// Example: a 480 px screen gives 2. Below 200 px the quotient is 0, so it is raised to 1.
		if (sizeUnit < 1)
		{
			sizeUnit = 1;
		}

		// Create paint
		paint.setTypeface(GameEngine.typeface);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	public FormView()
	{
		init();
	}

	public FormView(int left, int top, int width, int height)
	{
		init();
		setBounds(left, top, width, height);
	}

	public void clearChildren()
	{
		focused = null;
		for (int i = 0; i < childCount; ++i)
		{
			if (children[i] != null)
			{
				children[i].cancel();
				children[i] = null;
			}
		}
		childCount = 0;
	}

	private void init()
	{
		taskId = 5;
		finishedCount = 1;
		timer.finishedCount = 1;
	}

	public void setBounds(int left, int top, int width, int height)
	{
		this.x = left;
		this.y = top;
		this.width = width;
		this.height = height;
	}

	public boolean contains(int x, int y)
	{
		return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
	}

	@Override
	public void cancel()
	{
		timer.setActive(false);
		timer.reschedule(-1);
		// Children are released and drawn once more so the last frame shows no button pressed.
		// This runs before super.cancel, while the children still hold this form.
		visible = true;
		releaseChildren();
		drawChildren();
		super.cancel();
	}

	/** Hide form and cancel task. */
	public void hide()
	{
		// onPress ignores touches once visible is false.
		visible = false;
		stop(false);
		timer.stop(false);
		GameScreens.beginTransitionOut(this);
	}

	/**
	 * Associates bitmap that will be drawn on canvas.
	 */
	public void setBuffer(Bitmap buffer)
	{
		this.buffer = buffer;

		// The clip uses the current x, y, width and height, so call this after setBounds.
		canvas.setBitmap(this.buffer);

		// Clip rectangle so activity cannot draw outside it
		canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	public static float measureText(String text, Paint paint)
	{
		float width = 0;
		// Sums the per-character widths; null or empty text measures 0.
		if (text == null || text.length() < 1)
		{
			return 0;
		}
		float[] widths = new float[text.length()];
		paint.getTextWidths(text, widths);
		for (int i = 0; i < text.length(); ++i)
		{
			width += widths[i];
		}
		return width;
	}

	// Draw rounded rectangle to canvas.
	public static void drawRoundedBox(Canvas canvas, Paint paint, RectF rectF, int strokeColor, int fillColor)
	{
		// Draw rounded button box
		float radius = (rectF.bottom - rectF.top) / 10;

		// The radius is a tenth of the box height, so a 50 px tall box gets radius 5.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		// The fill comes first so the outline stays on top. This leaves paint in STROKE style with
		// strokeColor.
		canvas.drawRoundRect(rectF, radius, radius, paint);

		paint.setColor(strokeColor);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rectF, radius, radius, paint);
	}

	public void addChild(Widget component)
	{
		// A widget belongs to one form, and adding it twice throws. The array holds 64 children,
		// so a 65th add throws ArrayIndexOutOfBoundsException.
		if (component.form != null)
		{
			throw new NullPointerException("KAREL VIEW HAVE FORM");
		}
		component.form = this;
		children[childCount++] = component;
	}

	/** Draws all components on canvas. */
	public void drawChildren()
	{
		// Clear to transparent by default
		if (background == 0)
		{
			// eraseColor clears the whole buffer regardless of the clip; the gray fill below only
			// covers the clipped form area. Other background values leave earlier drawing in
			// place.
			buffer.eraseColor(Color.TRANSPARENT);
		}

		// Clear to gray
		if (background == 1)
		{
			// Fill everything
			canvas.drawColor(Color.LTGRAY);
			// Paint black line along the top edge of the form
			int leftOver = sizeUnit / 2;
			paint.setStrokeWidth(sizeUnit);
			paint.setColor(Color.BLACK);
			canvas.drawLine(x, y + leftOver, x + width, y + leftOver, paint);
		}

		// Draw children
		for (int i = 0; i < childCount; ++i)
		{
			if (children[i].visible)
			{
				// Children are drawn offset by the form origin, so their bounds are relative to
				// the form.
				children[i].draw(x, y);
			}
		}
	}

	/**
	 * Called when client presses screen on this form. Handles processing of
	 * pressed UI-component if any.
	 * 
	 * @return true if component has handled the event
	 */
	public boolean onPress(int touchX, int touchY)
	{
		// Ignore while hidden or while a press is being handled
		if (!visible || timer.getInterval() > 0)
		{
			// A positive interval means a press is still pending. ImageButton's release sets it to
			// -1 to allow the next press.
			return false;
		}

		for (int i = 0; i < childCount; i++)
		{
			// The first matching child in insertion order takes the press.
			if (children[i].visible && children[i].enabled && children[i].contains(touchX, touchY))
			{
				focused = children[i];
				// pressTicks restarts at 0 so the first tick sends the press action.
				timer.setInterval(600);
				pressTicks = 0;
				return true;
			}
		}
		return false;
	}

	public void releaseChildren()
	{
		focused = null;
		for (int i = 0; i < childCount; ++i)
		{
			children[i].release();
		}
	}
}
