/*
 * Plays a scripted session against the started game. The play property, which defaults to waiting
 * 3000 ms and then taking a shot named title, is split on ';'. Each step is split on whitespace,
 * and its first word picks the Stage call to make.
 */
package com.fendanor.poletwo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the game on an 800 x 480 screen and plays the script of the property play,
 * steps separated by ';': tap X Y, back, yes, no, wait MS, shot NAME (target/NAME.png). After each
 * step it prints the script's step, the screen mode and what the board shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = Stage.ShadowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRunner
{
	@Test
	public void play() throws Exception
	{
		Stage stage = new Stage().start();
		for (String step : System.getProperty("play", "wait 3000;shot title").split(";"))
		{
			String[] words = step.trim().split("\\s+");
			switch (words[0])
			{
			case "tap":
				stage.tap(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
				break;
			case "back":
				stage.back();
				break;
			case "yes":
			case "no":
				stage.answer(words[0].equals("yes"));
				break;
			case "wait":
				stage.pause(Long.parseLong(words[1]));
				break;
			case "shot":
				stage.shot(words[1]);
				break;
			// A misspelt step fails the run instead of being skipped.
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			System.out.println(step.trim() + " -> " + Stage.state());
		}
		stage.stop();
	}
}
