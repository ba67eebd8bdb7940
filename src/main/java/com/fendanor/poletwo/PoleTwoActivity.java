/*
 * Runs a game on a SurfaceView with one background thread that draws a splash image, initializes
 * the game, and then loops over a shared static table of up to 20 timed Tasks. Each tick lasts the
 * greatest common divisor of the scheduled intervals, so a task fires every interval / tick ticks.
 * Touches, back-key presses and the exit dialog write their input into static fields and interrupt
 * the thread to wake it early. Tasks enter the table through schedule and leave when stop nulls
 * their slot; after running tasks, the loop compacts the table and recomputes timing, and it draws
 * a frame only on ticks where some task fired.
 */
package com.fendanor.poletwo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Random;

/**
 * State is static and shared by the UI thread, the game thread and Task objects; input is handed
 * over by writing a field first and interrupting the thread second.
 */
public class PoleTwoActivity extends Activity
{
	class GameThread extends Thread
	{
		private SurfaceHolder holder;

		public boolean running = false;

		public GameThread(SurfaceHolder holder, Resources res)
		{
			this.holder = holder;
		}

		/**
		 * Clearing running before the interrupt makes the woken thread return at its running check
		 * instead of sleeping again.
		 */
		public void stopThread()
		{
			running = false;
			interrupt();
		}

		@Override
		public void run() {
			Canvas canvas = null;
			// Draws the splash once, then recycles it. A null canvas makes drawSplash throw, the
			// splash stays, and the loop retries while the surface lasts. initGame runs on this
			// thread once the splash is gone.
			while (PoleTwoActivity.splashScreen != null && running) {
				try {
					canvas = holder.lockCanvas(null);
					synchronized (holder) {
						drawSplash(canvas);
						PoleTwoActivity.splashScreen.recycle();
						PoleTwoActivity.splashScreen = null;
					}
				} catch (NullPointerException e) {
				}
				finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
					if (PoleTwoActivity.splashScreen == null) {
						PoleTwoActivity.this.initGame();
					}
				}
			}

			long then = 0;

			// needsRedraw makes the first tick call updateTasks, and tasksChanged makes it run
			// GameEngine.update; 100 ms is the starting tick that updateTasks lowers.
			needsRedraw = true;
			Matrix matrix = new Matrix();
			// scaleX and scaleY are set by initGame, which the splash loop calls on the thread's
			// first start.
			matrix.setScale(PoleTwoActivity.scaleX, PoleTwoActivity.scaleY);

			then = System.currentTimeMillis();
			currentSpeed = 100;
			tasksChanged = true;

			while (running) {
				frameDelay = currentSpeed;
				boolean interrupted;
				boolean updated;
				// sleep until the next tick; an interrupt means input arrived
				do {
					try {
						// updateTasks sets -1 when no task has an interval; that, or an active
						// interstitial, makes the thread sleep in 5 s chunks until it is
						// interrupted or running is cleared.
						if (frameDelay != -1 && !PoleTwoActivity.adManager.interstitialActive) {
							long elapsed = System.currentTimeMillis() - then;
							if (elapsed < frameDelay) {
								// Example: a 100 ms tick with 30 ms already spent since then
								// sleeps 70 ms; if 100 ms or more have passed, it does not sleep.
								frameDelay = (int) (frameDelay - elapsed);
								sleep(frameDelay);
							}
						}
						else {
							do {
								sleep(5000);
							} while (running);
						}
						interrupted = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
						then = System.currentTimeMillis();
						interrupted = true;
					}
					if (!running) {
						return;
					}
					// -1 in both coordinates means no pending touch, and resetting them after use
					// handles each touch once; a pending key then replaces the touch's result
					// rather than combining with it.
					if (touchX != -1 && touchY != -1) {
						updated = GameEngine.handleTouch(touchX, touchY, touchAction);
						touchX = -1;
						touchY = -1;
					}
					else {
						updated = false;
					}
					if (pendingKeyCode != -1) {
						updated = GameEngine.handleKey(pendingKeyCode);
						pendingKeyCode = -1;
					}
					// A task change counts as an update, so an interrupt during a change still
					// leads into a tick.
					if (!updated) {
						updated = tasksChanged;
					}
				} while (interrupted && !updated);
				then = System.currentTimeMillis();
				// tasksBlocked is false only while task callbacks and the update loop run; after
				// the first tick, schedule and stop throw outside this window.
				tasksBlocked = false;
				// Tasks scheduled by callbacks in this pass land beyond tasksAtStart and first
				// advance on the next tick.
				int tasksAtStart = taskCount;
				int sleeping = 0;
				int totalTasks = 0;
				int i = 0;
				int fired = 0;
				int ended = 0;
				for (i = 0; i < tasksAtStart; i++) {
					Task task = tasks[i];
					if (task == null || task.interval < 0) {
						continue;
					}
					totalTasks++;
					// A positive delay is counted down in tick lengths. Example: delay 250 with a
					// 100 ms tick goes 150, then 50, then -50, so the task skips two ticks and
					// advances on the third.
					if (task.delay > 0) {
						task.delay -= currentSpeed;
						if (task.delay > 0) {
							continue;
						}
					}
					// With stepTicks 3 the task fires on every third tick. schedule sets cycles to
					// -1, so it reaches 0 on the first firing, the only time onComplete runs
					// before the action.
					task.progress++;
					if (task.progress >= task.stepTicks) {
						task.cycles++;
						if (task.cycles == 0 && task.onComplete != null) {
							task.onComplete.run();
							task.onComplete = null;
						}
						task.action.run();
						task.progress = 0;
						fired++;
						// A firing task whose finishedCount is 0 counts as ended, and any ended
						// task makes this tick show the menu or run its pending action.
						if (task.finishedCount == 0) {
							ended++;
						}
					}
					if (task.progress == 0 || task.waitCount > 0) {
						sleeping++;
					}
				}
				// When every task is idle and the tick differs from the computed GCD, timing is
				// recomputed so the loop can return to the GCD tick.
				if (tickInterval != currentSpeed && totalTasks == sleeping) {
					needsRedraw = true;
				}
				// GameEngine.update repeats until at least one task is active, so it must
				// eventually schedule one or this loop never ends; a pending reset clears the
				// table inside the loop.
				if (tasksChanged) {
					while (!hasActiveTask()) {
						GameEngine.update();
						if (pendingReset != -1) {
							PoleTwoActivity.clearAllTasks();
						}
					}
					tasksChanged = false;
				}
				tasksBlocked = true;
				// Slots nulled by stop are closed by moving entries left, keeping their order: [A,
				// null, B, null] becomes [A, B, null, null] and taskCount drops from 4 to 2.
				int nulls = 0;
				for (i = 0; i < taskCount; i++) {
					if (tasks[i] == null) {
						nulls++;
					}
				}
				if (nulls > 0) {
					boolean done = false;
					while (!done) {
						done = true;
						for (i = 0; i < taskCount - 1; i++) {
							if (tasks[i] == null && tasks[i + 1] != null) {
								tasks[i] = tasks[i + 1];
								tasks[i + 1] = null;
								done = false;
							}
						}
					}
					taskCount -= nulls;
					needsRedraw = true;
				}
				// updateTasks runs only after compaction because it reads every slot below
				// taskCount without a null check.
				if (needsRedraw) {
					updateTasks();
					needsRedraw = false;
				}
				if (fired > 0) {
					if (ended > 0) {
						if (GameEngine.menu.pendingAction == null) {
							GameEngine.menu.show();
						}
						else {
							GameEngine.menu.pendingAction.run();
						}
					}
					canvas = null;
					try {
						canvas = holder.lockCanvas(null);
						synchronized (holder) {
							// The background is scaled from design size to the screen, the back
							// buffer is drawn only while its scroll position is on screen, and
							// bubbles only when any exist.
							canvas.drawBitmap(GameEngine.background, matrix, null);
							if (GameScreens.scrollPos < PoleTwoActivity.screenHeight)
								canvas.drawBitmap(GameScreens.backBuffer, 0, GameScreens.scrollPos, null);
							if (PoleRenderer.bubbleCount > 0)
								PoleRenderer.draw(canvas);
						}
					} catch (NullPointerException e) {
					}
					finally {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
		}
	}

	static class Task
	{
		protected int taskId = 0;
		public int delay;
		protected int cycles;
		protected int waitCount = 0;
		private int interval = -1;  // in milliseconds
		private int progress = 0;
		/**
		 * Ticks per firing, set by updateTasks as interval divided by the tick length.
		 */
		private int stepTicks = 0;
		protected boolean scheduled = false;
		protected boolean active = true;
		public Runnable onCancel = null;
		public Runnable onComplete = null;
		public Task linkedTask = null;
		public Runnable action;
		GameEngine.Room group = null;
		/**
		 * Holds at most four children, because addChild stops one short of the array length and
		 * ignores further adds.
		 */
		private Task[] children = new Task[5];
		private int childCount = 0;
		public int finishedCount = 0;

		public Task(int interval, Runnable action)
		{
			this.interval = interval;
			this.action = action;
		}

		public Task(Runnable action)
		{
			this.action = action;
		}

		public Task()
		{
		}

		public void addChild(Task child)
		{
			if (childCount >= children.length - 1) {
				return;
			}
			children[childCount] = child;
			childCount++;
		}

		/**
		 * Turning an active task off flags a task change, and the new state is copied only to
		 * children that are scheduled.
		 */
		public void setActive(boolean active)
		{
			if (this.active && !active) {
				tasksChanged = true;
			}
			this.active = active;
			int i = 0;
			for (i = 0; i < childCount; i++) {
				Task task = children[i];
				if (task != null && task.scheduled) {
					task.active = active;
				}
			}
		}

		public void setDelay(int delay)
		{
			this.delay = delay;
			int i = 0;
			for (i = 0; i < childCount; i++) {
				Task task = children[i];
				if (task != null && task.scheduled) {
					task.delay = delay;
				}
			}
		}

		/**
		 * Throws from schedule when the task is already in the table or when called outside the
		 * tick window.
		 */
		public void reschedule(int interval)
		{
			this.interval = interval;
			schedule();
			// children stay the way they were
		}

		/**
		 * Puts this task back into the table through schedule without touching the interval; stop
		 * uses it to start the linked task.
		 */
		public void cancel()
		{
			schedule();
		}

		public int getInterval()
		{
			return interval;
		}

		/**
		 * Appending at taskCount keeps the table packed, so a 21st entry exceeds the 20-slot
		 * array. cycles -1 makes the first firing run onComplete.
		 */
		private void schedule()
		{
			if (scheduled) {
				throw new NullPointerException("ZOLTAN ALREDY RUNIG");
			}
			if (tasksBlocked) {
				throw new NullPointerException("ZOLTAN TASKS BLOCKED");
			}
			scheduled = true;
			cycles = -1;
			progress = 0;
			tasks[taskCount] = this;
			taskCount++;
			needsRedraw = true;
		}

		/**
		 * With fromOwn false, the task must be in the table: its slot is nulled for later
		 * compaction, onCancel runs, and the linked task is scheduled with this task's active
		 * flag. With fromOwn true, the slot stays and the caller must clear it, while linked tasks
		 * are stopped along the chain. Both paths then reset all per-run state and drop the
		 * children.
		 */
		public void stop(boolean fromOwn)
		{
			if (!fromOwn) {
				if (scheduled) {
					if (tasksBlocked) {
						throw new NullPointerException("ZOLTAN TASKS BLOCKED");
					}
					int i;
					for (i = 0; i < taskCount; i++) {
						if (tasks[i] == this) {
							tasks[i] = null;
							break;
						}
					}
					if (onCancel != null) {
						onCancel.run();
					}
					if (linkedTask != null) {
						linkedTask.active = active;
						linkedTask.cancel();
					}
				}
				else {
					throw new NullPointerException("ZOLTAN ALREDY STOP");
				}
			}
			else if (linkedTask != null) {
				linkedTask.stop(true);
			}
			scheduled = false;
			group = null;
			onCancel = null;
			linkedTask = null;
			onComplete = null;
			if (active) {
				tasksChanged = true;
			}
			delay = 0;
			int i;
			for (i = 0; i < childCount; i++) {
				children[i] = null;
			}
			childCount = 0;
		}

		/**
		 * Setting -1 makes the tick loop skip the task; a scheduled task flags a redraw so
		 * updateTasks recomputes the tick.
		 */
		public void setInterval(int interval)
		{
			if (this.interval == interval) {
				return;
			}
			this.interval = interval;
			if (this.interval == -1) {
				stepTicks = 0;
				progress = 0;
			}
			if (scheduled) {
				needsRedraw = true;
			}
		}
	}

	public class GameView extends SurfaceView implements SurfaceHolder.Callback
	{
		private GameThread gameThread;

		public void interruptThread()
		{
			gameThread.interrupt();
		}

		public GameView(Context context)
		{
			super(context);
			getHolder().addCallback(this);
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		/**
		 * Each surface creation starts a new thread, as a finished Thread cannot be restarted;
		 * since splashScreen stays null, later threads skip the splash and initGame.
		 */
		public void surfaceCreated(SurfaceHolder holder)
		{
			PoleTwoActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			gameThread = new GameThread(getHolder(), getResources());
			gameThread.running = true;
			gameThread.start();
		}

		/**
		 * join blocks the UI thread until the game thread leaves its loop, retrying if
		 * interrupted, so the thread never draws on a destroyed surface.
		 */
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			int prevSpeed = currentSpeed;
			currentSpeed = 0;

			resetCounter = 0;

			gameThread.running = false;
			boolean retry = true;
			while (retry) {
				try {
					gameThread.join();
					retry = false;
				} catch (InterruptedException e) {
					// we will try it again and again...
				}
			}
			currentSpeed = prevSpeed;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Only ACTION_DOWN is forwarded, and only the latest touch is kept; clearing
			// interstitialActive lets the thread return to timed sleeps.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				adManager.interstitialActive = false;
				touchAction = event.getAction();
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				gameThread.interrupt();
			}
			return true;
		}
	}

	/**
	 * Runs on the UI thread and clears the message after showing it, so a repost without a new
	 * message shows nothing.
	 */
	public final static Runnable showToastTask =new Runnable()
	{
		public void run()
		{
			if (PoleTwoActivity.toastMessage != null) {
				final Toast toast = Toast.makeText(PoleTwoActivity.appContext, PoleTwoActivity.toastMessage,
					Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				toastMessage = null;
			}
		}
	};
	public static Runnable showExitDialogTask = new Runnable() {
		@Override
		public void run() {
			exitDialog.show();
		}
	};

	public static GameView gameView;
	public static RelativeLayout gameLayout;
	public static AlertDialog exitDialog;
	public static int pendingKeyCode = -1;
	public static AssetManager assets;
	public static Context appContext;
	public static SharedPreferences prefs;
	public static Random random;
	public static int screenWidth, screenHeight;
	public static float scaleX, scaleY;
	public static Sprite splashScreen;
	public static int touchX = -1, touchY = -1, touchAction = 0;
	public static int pendingReset = -1;
	public static int resetCounter;
	private static int currentSpeed = 0, tickInterval, frameDelay;
	/**
	 * Fixed table of scheduled tasks; slots below taskCount may be null between stop and the
	 * tick's compaction.
	 */
	private static final Task[] tasks = new Task[20];
	private static int taskCount = 0;
	private static boolean tasksChanged = false;
	private static boolean needsRedraw;
	/**
	 * Scratch space for updateTasks; gcdOf overwrites its contents.
	 */
	private static final int[] tickBuffer = new int[20];
	private static boolean tasksBlocked = false;
	static GameEngine engine;
	static AdManager adManager;
	static public String toastMessage;

	public void showToast(String msg)
	{
		toastMessage = msg;
		runOnUiThread(showToastTask);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		random = new Random();
		assets = getResources().getAssets();
		appContext = getApplicationContext();
		prefs = getPreferences(MODE_PRIVATE);

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		splashScreen = new Sprite();
		splashScreen.bitmap = Sprite.loadBitmap(assets, "logo.png");
		splashScreen.fitToSize(screenWidth, screenHeight);

		gameView = new GameView(this);

		// Compares the width in density-independent pixels: 1080 px at density 3 is 360, so no
		// banner layout is used.
		if (screenWidth / metrics.density >= 400) {
			adManager = new AdManager(this, true, metrics);
			gameLayout = new RelativeLayout(this);
			gameLayout.addView(gameView);
			if (AdManager.bannerAd != null) {
				gameLayout.addView(AdManager.bannerAd, AdManager.bannerLayoutParams);
			}
			setContentView(gameLayout);
		}
		else {
			adManager = new AdManager(this, false, metrics);
			setContentView(gameView);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Выйти в меню?");
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Goes through the same pendingKeyCode path that the game thread reads; it is set
				// before the interrupt, so the woken thread finds it.
				pendingKeyCode = 31337;
				gameView.gameThread.interrupt();
			}
		});
		builder.setNegativeButton("Нет", null);
       	builder.setCancelable(true);
		exitDialog = builder.create();
	}

	@Override
	public void onPause()
	{
		if (GameEngine.soundOn == 1 && GameEngine.soundPool != null) {
			GameEngine.soundPool.autoPause();
		}
		if (GameEngine.music != null && GameEngine.music.isPlaying()) {
			GameEngine.music.pause();
		}
		super.onPause();
		adManager.pauseBanner();
	}

	@Override
	public void onResume()
	{
		if (GameEngine.soundOn == 1 && GameEngine.soundPool != null) {
			GameEngine.soundPool.autoResume();
		}
		if (GameEngine.music != null) {
			GameEngine.music.start();
		}
		super.onResume();
		adManager.resumeBanner();
	}

	@Override
	protected void onDestroy()
	{
		// The thread is stopped before the engine releases its resources, and System.exit ends the
		// process, discarding all static state.
		if (gameView != null && gameView.gameThread != null) {
			gameView.gameThread.stopThread();
			gameView.gameThread = null;
		}
		GameEngine.releaseAll();
		GameEngine.resetAll();
		GameEngine.clearAll();
		super.onDestroy();
		adManager.destroyBanner();
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		// Back is handed to the game thread except when GameData.count is 0, 1 or 31, where the
		// system handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && GameData.count != 0 && GameData.count != 1 && GameData.count != 31) {
			adManager.interstitialActive = false;
			pendingKeyCode = keyCode;
			gameView.gameThread.interrupt();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, keyEvent);
		}
	}

	public static void drawSplash(Canvas canvas)
	{
		Matrix matrix = new Matrix();
		matrix.setScale(splashScreen.scaleX, splashScreen.scaleY);
		matrix.postTranslate(0, 0);
		canvas.drawBitmap(splashScreen.bitmap, matrix, null);
	}

	/**
	 * Collects the intervals of enabled tasks, picks a tick, then converts each interval into a
	 * tick count.
	 */
	private static void updateTasks()
	{
		int taskCounter = 0;
		int sleeping = 0;
		int i;
		for (i = 0; i < taskCount; i++) {
			Task task = tasks[i];
			if (task.interval < 0) {
				continue;
			}
			if (task.progress == 0 || task.waitCount > 0) {
				sleeping++;
			}
			tickBuffer[taskCounter] = task.interval;
			taskCounter++;
		}
		if (taskCounter == 0) {
			currentSpeed = -1;
			return;
		}
		// Example: intervals 300 and 500 give a 100 ms tick, so stepTicks become 3 and 5.
		if (taskCounter > 1) {
			tickInterval = gcdOf(tickBuffer, taskCounter);
		}
		else {
			tickInterval = tickBuffer[0];
		}
		// The tick only shrinks, except when every task is idle, where it may grow to the new GCD.
		if (tickInterval < currentSpeed || sleeping == taskCounter) {
			currentSpeed = tickInterval;
		}
		// A zero tick would divide by zero below, so 500 ms is used and stepTicks stay as they
		// were.
		if (currentSpeed == 0) {
			currentSpeed = 500;
		}
		else for (i = 0; i < taskCount; i++) {
			Task task = tasks[i];
			if (task.interval >= 0) {
				int prevSteps = task.stepTicks;
				task.stepTicks = task.interval / currentSpeed;
				// Progress is rescaled to the new tick: 2 of 4 steps becomes 1 of 2. A newly
				// scheduled task has 0 of 0, which gives NaN in float math, and Math.round returns
				// 0 for NaN.
				task.progress = Math.round(task.progress * 1f * task.stepTicks / prevSteps);
				if (task.progress == task.stepTicks) {
					task.progress = 0;
				}
			}
		}
	}

	/**
	 * Matches are packed at the front of an array sized to taskCount, with nulls after them; a
	 * negative id matches any id, and null is returned when nothing matches.
	 */
	public static Task[] findTasksByGroup(GameEngine.Room group, int id)
	{
		Task[] calls = new Task[taskCount];
		int i, j = 0;

		for (i = 0; i < taskCount; i++) {
			if (tasks[i] != null && tasks[i].group == group && (id < 0 || tasks[i].taskId == id)) {
				calls[j] = tasks[i];
				j++;
			}
		}
		return (j > 0) ? calls : null;
	}

	/**
	 * Returns the first match and reads each slot without a null check, so it expects a compacted
	 * table.
	 */
	public static Task findTaskById(int taskId)
	{
		int i;
		for (i = 0; i < taskCount; i++) {
			if (tasks[i].taskId == taskId) {
				return tasks[i];
			}
		}
		return null;
	}

	/**
	 * Repeatedly takes the smallest positive value and reduces every other positive value modulo
	 * it until all reach zero. Example: {300, 500} becomes {300, 200}, then {100, 200}, then {100,
	 * 0}, returning 100. It overwrites nums and ignores zero or negative values.
	 */
	public static int gcdOf(int[] nums, int size)
	{
		int divisor = Integer.MAX_VALUE;
		boolean zeroReached = false;
		while (!zeroReached) {
			int i = 0;
			for (i = 0; i < size; i++) {
				if (divisor > nums[i] && nums[i] > 0) {
					divisor = nums[i];
				}
			}
			int exists = 0;
			int accomplished = 0;
			for (i = 0; i < size; i++) {
				if (nums[i] != divisor && nums[i] > 0) {
					exists++;
					nums[i] %= divisor;
					if (nums[i] == 0) {
						accomplished++;
					}
				}
			}
			if (exists == accomplished) {
				zeroReached = true;
			}
		}
		return divisor;
	}

	/**
	 * Null slots are skipped, so tasks stopped during this tick do not count.
	 */
	public static boolean hasActiveTask()
	{
		int i = 0;
		for (i = 0; i < taskCount; i++) {
			if (tasks[i] != null && tasks[i].active) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every slot below taskCount is dereferenced, so the table must be compacted.
	 */
	public static void pauseAllTasks()
	{
		int i = 0;
		for (i = 0; i < taskCount; i++) {
			tasks[i].active = false;
		}
		tasksChanged = true;
	}

	/**
	 * stop(true) leaves slots in place, so this method nulls them itself; it then applies
	 * pendingReset to GameData.count and empties animators and bubbles.
	 */
	public static void clearAllTasks()
	{
		int i = 0;
		for (i = 0; i < taskCount; i++) {
			if (tasks[i] != null) {
				tasks[i].stop(true);
				tasks[i] = null;
			}
		}
		taskCount = 0;
		Avatar.animatorCount = 0;
		PoleRenderer.bubbleCount = 0;
		GameData.count = pendingReset;
		pendingReset = -1;
		GameEngine.lastTouchIndex = -1;
		tasksChanged = true;
	}

	/**
	 * Runs on the game thread. Scale factors map the design size onto the screen; a 1080-wide
	 * screen on a 540-wide design gives scaleX 2.
	 */
	public void initGame()
	{
		GameEngine.typeface = Typeface.createFromAsset(assets, "impact.ttf");
		engine = new GameEngine(this);
		scaleX = screenWidth * 1f / GameEngine.designWidth;
		scaleY = screenHeight * 1f / GameEngine.designHeight;

		GameEngine.init(this);
		PoleRenderer.init();
	}
}
