/*
 * Loads the item catalogue from the database rows and builds figures from it. Each worn item lands
 * in the slot that its own shape row names, and the per-slot states pick the frame each part is
 * drawn with. weightedPick is the shared random chooser, used for bot letters, item picks and
 * viewer guesses. recolorBitmap swaps one exact colour throughout a bitmap.
 */
package com.fendanor.poletwo;

import android.graphics.Bitmap;

/** A figure's items by slot and their frames, and the catalogue of every item. */
public class Avatar
{
	/** Everything a figure wears or holds and every prize: item i is row i of table items. */
	public static ItemDef[] items;
	public static int itemCount;
	/** Room animators running. */
	public static int animatorCount = 0;

	static class ItemDef
	{
		private final String name;
		/** The price. */
		public final int weight;
		public final int color;
		/** counts[0]: how often the shop offers the item, 0 never. */
		public final int[] counts = new int[1];
		/** shapes[0]: {dx, dy, slot, w, h} on a figure; shapes[1][4]: mouth frames a head draws itself. */
		public final int[][] shapes = new int[2][5];

		/** Reads row i of table items: name, price, shop, dx, dy, slot, w, h, mouth, color. */
		ItemDef(ScriptDatabase.Table table, int i)
		{
			name = table.getString(i, 0);
			weight = ScriptDatabase.readInt(table.getCellBytes(i, 1), 0);
			counts[0] = table.getCellBytes(i, 2)[0];
			for (int k = 0; k < 5; k++)
			{
				byte[] cell = table.getCellBytes(i, 3 + k);
				// A one-byte cell is read as a signed byte and a longer one as a short from its
				// start, so small offsets may be negative.
				shapes[0][k] = (cell.length == 1) ? cell[0] : ScriptDatabase.readShort(cell, 0);
			}
			shapes[1][4] = table.getCellBytes(i, 8)[0];
			color = ScriptDatabase.readInt(table.getCellBytes(i, 9), 0);
		}

		public String getName()
		{
			return name;
		}
	}

	static class HeldItem
	{
		ItemDef item;
	}

	/** Items worn, by slot: 0 body, 2 head, 3 arm, 8 mouth. */
	public final ItemDef[] slots = new ItemDef[11];
	/** Frame per slot: states[8] the mouth open (1) or shut, states[3] the arm raised. */
	public final int[] states = new int[11];
	public boolean dirty = true;
	private final HeldItem[] held = { new HeldItem() };

	public Avatar(ItemDef... worn)
	{
		for (ItemDef item : worn)
		{
			if (item != null)
			{
				// The slot comes from shapes[0][2]. When two items share a slot, the later one
				// wins, and a null part such as a missing mouth is skipped.
				slots[item.shapes[0][2]] = item;
			}
		}
		// The held item is copied from the arm slot once, here, so later changes to slots[3] do
		// not reach it.
		held[0].item = slots[3];
	}

	public int getSlotState(int i)
	{
		return states[i];
	}

	public HeldItem getHeld(int i)
	{
		return held[i];
	}

	/** An index below n, chosen with probability weights[i] / sum of the n weights. */
	public static int weightedPick(int[] weights, int n)
	{
		int sum = 0;
		for (int i = 0; i < n; i++)
		{
			sum += weights[i];
		}
		// nextInt needs a positive sum, so at least one of the n weights must be above zero.
		int rest = PoleTwoActivity.random.nextInt(sum);
		int i = 0;
		// Walks the weights until rest falls inside one. With weights {2, 0, 3}, rest 1 gives 0,
		// while rest 3 passes 2 (leaving 1) and then the zero weight, stopping at 2. A zero weight
		// is never returned.
		while (rest >= weights[i])
		{
			rest -= weights[i];
			i++;
		}
		return i;
	}

	/** Every pixel equal to from becomes to, in place; the bitmap must be mutable. */
	public static void recolorBitmap(Bitmap bitmap, int from, int to)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
		{
			// Only an exact ARGB match, alpha included, is replaced.
			if (pixels[i] == from)
			{
				pixels[i] = to;
			}
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}
}
