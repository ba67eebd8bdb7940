/*
 * Paints the whole stage into GameEngine.background through one Canvas made in the constructor, so
 * GameEngine.background and GameEngine.typeface must exist before a Menu is built. show() reads
 * the engine's shared state (shake ticks, board, drum sector, host and seated players) and draws
 * in layers: backdrop, top band, letter cells, drum, then figures and plates, each layer covering
 * the ones before it. The helpers share one Paint and one RectF, so each helper sets the colour,
 * size and bounds it needs before drawing.
 */
package com.fendanor.poletwo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** Draws the stage, in design units, into GameEngine.background. */
public class Menu
{
	/** When set, the loop runs it instead of show() (the title sets it to shake the stage). */
	public Runnable pendingAction = null;

	/** stage, drum and cell pieces from the media archive */
	private final Bitmap[] media;
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private final RectF rect = new RectF();
	/** The order the slots are drawn in: body, head, mouth, the held item. */
	private static final int[] SLOT_ORDER = { 0, 2, 8, 3 };

	public Menu(Bitmap[] media)
	{
		this.media = media;
		canvas = new Canvas(GameEngine.background);
		paint.setAntiAlias(true);
		paint.setTypeface(GameEngine.typeface);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** Redraws the stage: backdrop, board, drum, figures and the players' plates. */
	public void show()
	{
		// While shakeTicks is positive, the whole frame moves by a random offset from -s to s on
		// each axis. save() and restore() keep that offset out of the next frame.
		int s = GameEngine.shakeTicks;
		canvas.save();
		if (s > 0)
		{
			canvas.translate(PoleTwoActivity.random.nextInt(2 * s + 1) - s, PoleTwoActivity.random.nextInt(2 * s + 1) - s);
		}
		int top = GameEngine.layout.topMargin;
		drawPiece(0, 0, 0, GameEngine.designWidth, GameEngine.designHeight);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(20, 20, 60));
		canvas.drawRect(0, 0, GameEngine.designWidth, top, paint);
		Board board = GameEngine.board;
		if (board.word != null)
		{
			text(GameEngine.theme, GameEngine.designWidth / 2, 28, 22, Color.YELLOW);
			int length = board.word.length();
			// Each cell takes 52 units, 48 wide plus a 4-unit gap, and the row is centred: six
			// letters take 312 units and start at (designWidth - 312) / 2.
			int x = (GameEngine.designWidth - length * 52) / 2;
			for (int i = 0; i < length; i++, x += 52)
			{
				int value = board.cells[i];
				// A cell is boxed when it is revealed or holds a value other than -1. A revealed
				// cell shows the word's letter in black, a value of 0 or more shows letters[value]
				// in blue, and -2 gives a yellow box with a blank.
				if (board.revealed[i] == 1 || value != -1)
				{
					box(x, 40, 48, 64, value == -2 ? Color.YELLOW : Color.WHITE, Color.BLACK);
					char c = board.revealed[i] == 1 ? board.word.charAt(i) : value >= 0 ? board.letters[value] : ' ';
					text(String.valueOf(c), x + 24, 90, 44, board.revealed[i] == 1 ? Color.BLACK : Color.BLUE);
				}
				else
				{
					drawPiece(2, x, 40, 48, 64);
				}
			}
		}
		drawPiece(1, 140, 250, 160, 160);
		if (GameEngine.shown >= 0)
		{
			text(GameEngine.SECTORS[GameEngine.shown], 220, 342, 36, Color.WHITE);
		}
		drawRoom(GameEngine.host);
		for (int i = 0; i < GameEngine.players.length; i++)
		{
			GameEngine.Room r = GameEngine.players[i];
			if (r == null)
			{
				continue;
			}
			drawRoom(r);
			int fill = r.out ? Color.GRAY : (i == board.cursor) ? Color.YELLOW : Color.WHITE;
			// The plate reaches 20 units past the figure on each side, and its text is centred on
			// the figure's middle, posX + originX / 2.
			box(r.posX - 20, 430, r.originX + 40, 46, fill, Color.BLACK);
			String name = r.profile.displayName(0);
			text(r.seat.number + " " + (name == null ? "" : name), r.posX + r.originX / 2, 450, 16, Color.BLACK);
			text(GameData.formatAmount(r.money, 0), r.posX + r.originX / 2, 470, 18, Color.rgb(0, 120, 0));
		}
		canvas.restore();
	}

	/** One solid shape per item, in the item's colour; a flipped figure is mirrored. */
	private void drawRoom(GameEngine.Room r)
	{
		Avatar a = r.avatar;
		int top = GameEngine.layout.topMargin + r.posY;
		for (int slot : SLOT_ORDER)
		{
			Avatar.ItemDef item = a.slots[slot];
			if (item == null)
			{
				continue;
			}
			int[] shape = item.shapes[0];
			// A flipped figure mirrors each shape inside its originX width: with originX 100, a
			// shape at x 10 that is 30 wide lands at 100 - 10 - 30 = 60.
			int x = r.posX + (r.flipped ? r.originX - shape[0] - shape[3] : shape[0]);
			// The held item (slot 3) rises 10 units per step of states[3], and the mouth (slot 8)
			// is drawn twice as tall while states[8] is 1.
			int y = top + shape[1] - ((slot == 3) ? a.states[3] * 10 : 0);
			int h = (slot == 8 && a.states[8] == 1) ? shape[4] * 2 : shape[4];
			paint.setColor(item.color);
			rect.set(x, y, x + shape[3], y + h);
			if (slot == 2)
			{
				canvas.drawOval(rect, paint);
				if (a.slots[8] == null && item.shapes[1][4] == 2)
				{
					// A talking head draws its own mouth, open or shut.
					paint.setColor(Color.rgb(120, 0, 0));
					int w = shape[3] / 3;
					canvas.drawRect(rect.centerX() - w / 2, y + shape[4] * 3 / 4, rect.centerX() + w / 2, y + shape[4] * 3 / 4 + (a.states[8] == 1 ? 8 : 2), paint);
				}
			}
			else
			{
				canvas.drawRect(rect, paint);
			}
		}
		a.dirty = false;
	}

	private void drawPiece(int index, int x, int y, int w, int h)
	{
		rect.set(x, y, x + w, y + h);
		// A null source rectangle scales the whole bitmap into the box.
		canvas.drawBitmap(media[index], null, rect, null);
	}

	private void box(int x, int y, int w, int h, int fill, int stroke)
	{
		rect.set(x, y, x + w, y + h);
		paint.setStrokeWidth(2);
		FormView.drawRoundedBox(canvas, paint, rect, stroke, fill);
		// drawRoundedBox gets the shared paint, so FILL is set back afterwards; without that,
		// later text and shapes would be drawn in whatever style it left.
		paint.setStyle(Paint.Style.FILL);
	}

	private void text(String s, int x, int y, int size, int color)
	{
		paint.setTextSize(size);
		paint.setColor(color);
		canvas.drawText(s, x, y, paint);
	}
}
