/*
 * Holds one round's puzzle. setWord maps the word to alphabet indices and resets every per-cell
 * and per-letter array, open marks a letter as named and uncovers its cells, and hidden counts
 * what is still closed. Letters are indices into letters throughout, so answers, flags and typed
 * cells share one numbering. The turn cursor walks GameEngine.players.
 */
package com.fendanor.poletwo;

/** The word on the board, its open cells, the letters named and whose turn it is. */
public class Board
{
	private static final String ALPHABET = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";

	/** The alphabet, А to Я without Ё. */
	public final char[] letters = ALPHABET.toCharArray();
	public String word;
	/** 1 where the cell is open. */
	public int[] revealed = new int[0];
	/** The index in letters of each cell's letter. */
	public int[] answers = new int[0];
	/** What each hidden cell shows: a typed letter's index, -1 nothing, -2 the cursor. */
	public int[] cells = new int[0];
	/** 1 once the letter has been named. */
	public final int[] flags = new int[letters.length];
	/** The seat whose turn it is. */
	public int cursor;

	public void setWord(String word)
	{
		this.word = word;
		// A null word empties every cell array, which is how the title clears the board.
		int length = (word == null) ? 0 : word.length();
		revealed = new int[length];
		answers = new int[length];
		cells = new int[length];
		for (int i = 0; i < length; i++)
		{
			answers[i] = ALPHABET.indexOf(word.charAt(i));
			cells[i] = -1;
		}
		// The named flags are cleared for every new word.
		for (int i = 0; i < flags.length; i++)
		{
			flags[i] = 0;
		}
	}

	/** The cell shows letters[value], nothing (-1) or the blinking cursor (-2). */
	public void setCell(int cell, int value)
	{
		cells[cell] = value;
	}

	/** Passes the turn n seats on, past the players who are out of the round. */
	public void shiftCursor(int n)
	{
		for (int i = 0; i < n; i++)
		{
			// Skips empty seats and players who are out, so at least one seat must hold a player
			// still in, or this never ends.
			do
			{
				cursor = (cursor + 1) % GameEngine.players.length;
			} while (GameEngine.players[cursor] == null || GameEngine.players[cursor].out);
		}
	}

	/** Names the letter and opens every cell of it; returns how many cells opened. */
	public int open(int letter)
	{
		flags[letter] = 1;
		int opened = 0;
		for (int i = 0; i < answers.length; i++)
		{
			// A letter named a second time opens nothing and returns 0.
			if (answers[i] == letter && revealed[i] == 0)
			{
				revealed[i] = 1;
				opened++;
			}
		}
		return opened;
	}

	public int hidden()
	{
		int count = 0;
		for (int i = 0; i < revealed.length; i++)
		{
			// Each closed cell adds 1 and each open one adds 0.
			count += 1 - revealed[i];
		}
		return count;
	}
}
