/*
 * A one-shot countdown on the task table: start() clears finished and reschedules, and the action
 * sets finished and stops the task when it fires.
 */
package com.fendanor.poletwo;

/**
 * A countdown, or a room's animator. It is inactive, so it never holds the script. A paused timer's
 * ticks do no work; an animator that is not paused redraws the stage on each tick.
 */
public class Timer extends PoleTwoActivity.Task
{
	public boolean finished = true;
	public boolean paused = false;

	public Timer()
	{
		active = false;
		action = new Runnable()
		{
			public void run()
			{
				// finishedCount 0 asks the loop to redraw the stage.
				finishedCount = paused ? 1 : 0;
				if (!finished)
				{
					finished = true;
					stop(false);
				}
			}
		};
	}

	/** Counts ms down once, then sets finished and leaves the table. */
	public void start(int ms)
	{
		// Restarting a timer that is still scheduled stops it first, so the new ms replaces the
		// old countdown.
		if (scheduled)
		{
			stop(false);
		}
		finished = false;
		reschedule(ms);
	}
}
