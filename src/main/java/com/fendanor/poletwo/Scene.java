/*
 * Builds the labels for item indices: a fixed text for index 0, then each item's name from
 * Avatar.items.
 */
package com.fendanor.poletwo;

/** What the home and garage screens print for an item index. */
public class Scene
{
	/** Index 0 is an empty slot, then the name of item i. */
	public final String[] optionTexts = new String[Avatar.itemCount];

	public Scene()
	{
		optionTexts[0] = "пусто";
		for (int i = 1; i < Avatar.itemCount; i++)
		{
			optionTexts[i] = Avatar.items[i].getName();
		}
	}
}
