/*
 * Holds only the seat number that Menu prints on each player's plate.
 */
package com.fendanor.poletwo;

/** A player's seat plate on the stage. */
public class Label
{
	/** The seat, 1 to 3. */
	public int number;

	public Label(int number)
	{
		this.number = number;
	}
}
