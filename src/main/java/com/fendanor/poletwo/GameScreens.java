/*
 * Builds and drives the game's on-screen panels: a letter keyboard, a row of list buttons, a strip
 * of puzzle cells and a title screen with a menu, plus dialogs built on demand for options, name
 * entry, statistics, gender choice and item shopping. loadAssets must run first, because it
 * creates the shared backBuffer, binds the canvas and builds the fixed panels. Most show methods
 * fill the widgets, set screenMode, call beginTransition to slide the panel up from below the
 * screen, and attach it to backBuffer. Button listeners report choices through GameData fields
 * (lastIndex, scores, pendingText, playerName) and hide their form. The shared ticker task moves
 * the scroll position and, once a panel rests, runs the game-over blink or the message-banner
 * animation.
 */
package com.fendanor.poletwo;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Random;

/**
 * All state is static and shared by every method and listener, so panels built here are meant to
 * be driven one sequence at a time.
 */
public class GameScreens extends Object {
	public static FormView mainScreen;
	public static FormView listScreen;
	public static FormView gridScreen;
	public static int screenMode; // 0 - letters, 1 - list, 2 - letter entry, 3 - puzzle, 4 - game over, 5 - message, 6 - result, 7 - title, 8 - gender, 9 - name input, 10 - statistics
	/**
	 * A screen-sized ARGB bitmap created in loadAssets. The static canvas draws into it and every
	 * panel is given it through setBuffer, so it must exist before any show or build method runs.
	 */
	public static Bitmap backBuffer;
	/**
	 * A generic choice listener: the pressed widget's tag becomes GameData.lastIndex. Each button
	 * that uses it needs a distinct tag, such as 0 to 4 on the list and title rows, 0 to 14 on
	 * puzzle cells and 0 to 32 on the keyboard.
	 */
	public static FormView.Listener confirmListener=new FormView.Listener(){
		@Override
		public void onClick(FormView.Widget w) {
			GameData.lastIndex=w.tag;
			w.form.hide();
		}
	};
	/**
	 * Collects picks from the end backwards. The caller sets GameData.lastIndex to the number of
	 * picks wanted. Each press disables that key and stores its tag in the next lower slot, and
	 * the form hides once the count reaches zero. Example: with lastIndex 3, the tags go to
	 * scores[2], then scores[1], then scores[0], and the form then hides.
	 */
	public static FormView.Listener removeListener=new FormView.Listener(){
		@Override
		public void onClick(FormView.Widget w) {
			w.enabled=false;
			GameData.lastIndex--;
			GameData.scores[GameData.lastIndex]=w.tag;
			if (GameData.lastIndex<=0) w.form.hide();
		}
	};
	/**
	 * Holds the guess for each position of the puzzle word. Each entry is an index into
	 * board.letters, or for revealed cells the board.answers value copied in by moveCell. It is
	 * sized to the 15 puzzle cells of gridScreen.
	 */
	public static int[] slotLetters=new int[15];
	/**
	 * Fills the current hidden cell with the pressed letter and moves on to the next hidden cell.
	 * When no hidden cell remains, it hides the keyboard and builds GameData.pendingText: for each
	 * position it takes board.letters at the stored index when that index is above -1, and the
	 * word's own character otherwise.
	 */
	public static FormView.Listener guessListener=new FormView.Listener(){
		@Override
		public void onClick(FormView.Widget w) {
			slotLetters[cellIndex]=w.tag;
			GameEngine.board.setCell(cellIndex, w.tag);
			boolean found=moveCell(1);
			if (!found) {
				w.form.hide();
				String code="";
				for (int i=0; i<GameEngine.board.word.length(); ++i) {
					int idx=slotLetters[i];
					if (idx>-1)
						code+=GameEngine.board.letters[idx];
					else
						code+=GameEngine.board.word.charAt(i);
				}
				GameData.pendingText=code;
			}
			else {
				// Another hidden cell follows, so the blink phase is reset and the new cell gets
				// -2, one of the two values that blinkTask alternates between.
				blinkState=-1;
				GameEngine.board.setCell(cellIndex, -2);
			}
		}
	};
	/**
	 * Clears the current cell and steps back to the previous hidden cell. If there is none before
	 * it, the entry is abandoned: pendingText becomes null, the board cursor shifts by one and the
	 * keyboard hides.
	 */
	public static FormView.Listener resetListener=new FormView.Listener(){
		@Override
		public void onClick(FormView.Widget w) {
			GameEngine.board.setCell(cellIndex, -1);
			boolean found=moveCell(-1);
			if (!found) {
				GameData.pendingText=null;
				GameEngine.board.shiftCursor(1);
				w.form.hide();
			}
			else {
				blinkState=-1;
				GameEngine.board.setCell(cellIndex, -2);
			}
		}
	};
	/**
	 * Clears the current cell and steps back like resetListener. At the first hidden cell it stays
	 * open and restores the cursor, because a failed moveCell leaves cellIndex out of range.
	 */
	public static FormView.Listener undoListener=new FormView.Listener(){
		@Override
		public void onClick(FormView.Widget w) {
			GameEngine.board.setCell(cellIndex, -1);
			int pos=cellIndex;
			boolean found=moveCell(-1);
			if (!found)
				cellIndex=pos;
			else {
				blinkState=-1;
				GameEngine.board.setCell(cellIndex, -2);
			}
		}
	};
	/**
	 * The word position that keyboard input targets. showGameMode sets it to -1 and then calls
	 * moveCell(1) so it lands on the first hidden cell.
	 */
	public static int cellIndex;
	public static int blinkState=-1;
	/**
	 * Runs as mainScreen's action every 250 ms in the entry modes and toggles the current cell
	 * between the values -1 and -2.
	 */
	public static Runnable blinkTask=new Runnable(){
		@Override
		public void run() {
			if (blinkState==-1)
				blinkState=-2;
			else
				blinkState=-1;
			GameEngine.board.setCell(cellIndex, blinkState);
		}
	};
	/**
	 * The timer task shared by all panels. While scrollPhase is not 2 it advances the slide. Once
	 * a panel rests in phase 2, it runs the game-over blink in mode 4 or the banner animation in
	 * mode 5.
	 */
	protected static PoleTwoActivity.Task ticker=new PoleTwoActivity.Task(new Runnable(){
		@Override
		public void run() {
			if (scrollPhase!=2) {
				// stepScroll returns true when there is nothing to move or when a scroll-in step
				// has gone past the target, and the tick then ends. Otherwise the position snaps
				// to scrollTarget and a finished scroll-in becomes phase 2. The ticker stops after
				// a scroll-out (phase 0), or when the mode has no resting animation.
				if (!stepScroll()) return;
				scrollPos=scrollTarget;
				if (scrollPhase==1) scrollPhase=2;
				if (scrollPhase==0||(screenMode!=4&&screenMode!=5))
					ticker.stop(false);
				return;
			}
			if (screenMode==4) { // game over
				// The first resting tick only turns the ticker inactive and sets a 5000 ms
				// interval. Later ticks alternate the text between half the screen height,
				// followed by 1000 ms, and just below the screen, followed by 3000 ms.
				if (ticker.active) {
					ticker.setActive(false);
					ticker.setInterval(5000);
				}
				else {
					if (scrollPos>PoleTwoActivity.screenHeight) {
						scrollPos=PoleTwoActivity.screenHeight/2;
						ticker.setInterval(1000);
					}
					else {
						scrollPos=PoleTwoActivity.screenHeight+1;
						ticker.setInterval(3000);
					}
				}
			}
			else if (screenMode==5) { // message banner
				// Steps above 99 are the final sprite animation. Step 100 starts it once with a 20
				// ms interval. Each later tick advances one frame and redraws until the sprite
				// stops animating, which ends the ticker.
				if (animStep>99) { // final sprite animation
					if (animStep==100) {
						ticker.setInterval(20);
						boat.startAnimation(10, margin-boat.offsetX, margin-boat.offsetY, -135.0f);
						++animStep;
					}
					boat.advanceFrame();
					drawFrame(false);
					if (!boat.animating) {
						ticker.setInterval(-1);
						ticker.setActive(false);
					}
				}
				else {
					// showMessage starts animStep at -1, so steps -1 and 0 draw the banner, with
					// only step 0 shaken. Step 1 waits 2000 ms, step 2 switches to 50 ms ticks and
					// plays sound 9, and later steps shake on even values.
					if (animStep==1) {
						++animStep;
						ticker.setInterval(2000);
						GameEngine.pauseTimer.start(2000);
						return;
					}
					if (animStep==2) {
						ticker.setInterval(50);
						GameEngine.playSound(9, 0, 1);
					}
					drawFrame(animStep%2==0);
					++animStep;
					// At step 20 there is one chance in four, when nextInt(4) returns 1, of
					// jumping to the final animation. Otherwise the cycle restarts at step 1 and
					// counts a round, and the ticker stops once roundNumber passes 4.
					if (animStep==20) {
						if (random.nextInt(4)==1) // switch to the final animation
							animStep=100;
						else{
							animStep=1;
							++roundNumber;
							if (roundNumber>4) { // stop after five rounds
								ticker.setInterval(-1);
								ticker.setActive(false);
							}
						}
					}
				}
			}
		}
	});
	private static int bannerHeight; // banner size for showMessage
	private static int margin; // sprite offset unit
	/**
	 * A single Paint, Matrix and Canvas are reused by every drawing method. Each method sets the
	 * text size, style or colour it needs before drawing, since other methods leave them changed.
	 */
	private static Paint textPaint=new Paint();
	private static Matrix matrix=new Matrix();
	private static Canvas canvas=new Canvas();
	public static Random random=PoleTwoActivity.random;
	/**
	 * The banner box, computed in showMessage and drawn by drawFrame.
	 */
	private static RectF bounds=new RectF();
	/**
	 * The left edges that centre each banner line, set in showMessage.
	 */
	private static int line1X, line2X;
	private static Sprite boat=new Sprite();
	private static String line1Text, line2Text;
	/**
	 * The banner animation step. The ticker interprets its ranges: -1 to 20 for the shake cycle
	 * and 100 and above for the final animation.
	 */
	private static int animStep;
	/**
	 * Shake cycles finished by the banner. showMessage resets it to 0.
	 */
	public static int roundNumber;
	private static float textSize;
	// message display scrolling
	public static int scrollPos, scrollTarget, scrollStep, scrollPhase; // 0 - hidden, 1 - scroll in, 2 - stay, 3 - scroll out
	/**
	 * The height used by transitions when no form is passed: half the screen for game over, and
	 * bannerHeight for messages.
	 */
	public static int stackSize;
	/**
	 * Counts title action ticks since showTitle and sets the splash timeline.
	 */
	private static int splashTicks;
	public static FormView titleScreen;
	public static FormView.Label titleLabel;
	/**
	 * Puts the panel just below the screen and marks it hidden (phase 0) without touching the
	 * ticker.
	 */
	public static void resetScroll() {
		scrollPos=PoleTwoActivity.screenHeight+1;
		scrollPhase=0;
	}
	/**
	 * Moves scrollPos by a tenth of the remaining distance each call, but by at least scrollStep.
	 * Example: screenHeight 800 gives scrollStep 10. Scrolling in from 801 to 400 gives delta -401
	 * and step -40, so the position becomes 761 and the method returns false.
	 */
	public static boolean stepScroll() {
		int delta=scrollTarget-scrollPos;
		if (delta==0||scrollPhase==0) return true;
		int step=delta/10;
		// Integer division gives 0 for distances under 10, so short distances use the fixed step,
		// and its sign comes from the phase.
		if (Math.abs(step)<scrollStep) {
			if (scrollPhase==1) step=-scrollStep;
			if (scrollPhase==3) step=scrollStep;
		}
		scrollPos+=step;
		if (scrollPhase==1&&scrollPos<scrollTarget) return true;
		// A scroll-out counts as finished, and the panel as hidden, once the position is below the
		// screen.
		if (scrollPhase==3&&scrollPos>PoleTwoActivity.screenHeight) {
			scrollPhase=0;
		}
		return false;
	}
	// moves to the next hidden cell; false when there is none in that direction
	private static boolean moveCell(int direction) {
		// Revealed cells are skipped, but their answer is copied into slotLetters so the built
		// text uses it. On false, cellIndex is left at -1 or at the word length.
		do {
			cellIndex+=direction;
			if (cellIndex<0||cellIndex>=GameEngine.board.word.length()) return false;
			if (GameEngine.board.revealed[cellIndex]==1) {
				slotLetters[cellIndex]=GameEngine.board.answers[cellIndex];
			}
		} while(GameEngine.board.revealed[cellIndex]==1);
		return true;
	}
	/**
	 * Draws the words twice into backBuffer, first dark grey and then red offset by 1% of the
	 * screen width, at a text size of a sixth of the screen width and centred horizontally. It
	 * sets stackSize to half the screen and starts the slide; the ticker then runs the mode-4
	 * blink.
	 */
	public static PoleTwoActivity.Task showGameOver() {
		GameScreens.backBuffer.eraseColor(Color.TRANSPARENT);
		int charNumberHeight=PoleTwoActivity.screenWidth/6;
		GameScreens.textPaint.setTextSize(charNumberHeight);
		float charSize=FormView.measureText("GAME OVER", GameScreens.textPaint);
		int x=((int)(PoleTwoActivity.screenWidth-charSize))/2;
		int d=PoleTwoActivity.screenWidth/100;
		int y=charNumberHeight;
		GameScreens.textPaint.setColor(Color.DKGRAY);
		canvas.drawText("GAME OVER", x, y, GameScreens.textPaint);
		GameScreens.textPaint.setColor(Color.rgb(200, 0, 0));
		canvas.drawText("GAME OVER", x+d, y+d, GameScreens.textPaint);
		GameScreens.stackSize=PoleTwoActivity.screenHeight/2;
		ticker.setInterval(1000);
		screenMode=4;
		ticker.active=false;
		beginTransition(null);
		return ticker;
	}
	/**
	 * Redraws the whole banner into backBuffer: the sprite, then the rounded box, then both text
	 * lines at baselines textSize and 2×textSize. With shake, the angle and both offsets each get
	 * a random extra of -5 to 5 from nextInt(11)-5.
	 */
	public static void drawFrame(boolean shake) {
		backBuffer.eraseColor(Color.TRANSPARENT);
		matrix.reset();
		float rotation=boat.angle;
		if (shake) rotation+=random.nextInt(11)-5;
		// Rotating first and then scaling and translating keeps the rotation pivot at the centre
		// of the unscaled bitmap.
		matrix.setRotate(rotation, boat.bitmap.getWidth()/2, boat.bitmap.getHeight()/2);
		matrix.postScale(boat.scaleX, boat.scaleY);
		int x=boat.offsetX;
		int y=boat.offsetY;
		if (shake) {
			x+=PoleTwoActivity.random.nextInt(11)-5;
			y+=PoleTwoActivity.random.nextInt(11)-5;
		}
		matrix.postTranslate(x, y);
		canvas.drawBitmap(boat.bitmap, matrix, null);
		GameScreens.textPaint.setStrokeWidth(FormView.sizeUnit*2);
		FormView.drawRoundedBox(canvas, GameScreens.textPaint, bounds, Color.BLACK, Color.WHITE);
		GameScreens.textPaint.setStrokeWidth(1);
		GameScreens.textPaint.setTextSize(textSize);
		GameScreens.textPaint.setStyle(Paint.Style.FILL);
		GameScreens.textPaint.setColor(Color.BLACK);
		canvas.drawText(line1Text, line1X, textSize, GameScreens.textPaint);
		canvas.drawText(line2Text, line2X, textSize*2, GameScreens.textPaint);
	}
	/**
	 * Lays out a two-line banner. textSize is an eighth of bannerHeight; a screen height of 800
	 * gives bannerHeight 400 and size 50. Each line is centred, and the box runs from the leftmost
	 * line start to the end of the widest line, padded by 2% of the screen width, and is 2.3 text
	 * heights tall. The sprite starts at angle 135, offset by 3 and 4 margins.
	 */
	public static PoleTwoActivity.Task showMessage(String line1, String line2) {
		stackSize=bannerHeight;
		line1Text=line1;
		line2Text=line2;
		textSize=bannerHeight*1.0f/8.0f;
		textPaint.setStrokeWidth(1);
		textPaint.setTextSize(textSize);
		textPaint.setStyle(Paint.Style.FILL);
		float w1=FormView.measureText(line1, textPaint);
		float w2=FormView.measureText(line2, textPaint);
		line1X=(int)((PoleTwoActivity.screenWidth-w1)/2);
		line2X=(int)((PoleTwoActivity.screenWidth-w2)/2);
		int x=Math.min(line1X, line2X);
		int pad=(int)(PoleTwoActivity.screenWidth*0.02f);
		bounds.set(x-pad, FormView.sizeUnit, x+Math.max(w1, w2)+pad, FormView.sizeUnit+textSize*2.3f);
		scrollPos=PoleTwoActivity.screenHeight+1;
		scrollTarget=PoleTwoActivity.screenHeight-bannerHeight;
		boat.angle=135.0f;
		boat.offsetX=margin*3;
		boat.offsetY=margin*4;
		screenMode=5;
		animStep=-1;
		GameScreens.drawFrame(false);
		ticker.setInterval(10);
		ticker.active=true;
		GameScreens.beginTransition(null);
		roundNumber=0;
		return ticker;
	}
	/**
	 * Shows 16 numbered option texts in two columns of eight rows above a centred OK button that
	 * only hides the form. Each text is looked up in scene.optionTexts by scores[i], so scores
	 * needs at least 16 valid indexes.
	 */
	public static FormView buildOptionsScreen(int[] scores) {
		int width=backBuffer.getWidth();
		int height=(int)(PoleTwoActivity.screenHeight*0.7f);
		FormView form=new FormView(0, 0, width, height);
		form.background=1;
		int pad=(int)(width*0.01f);
		int buttonWidth=(int)(width*0.3f);
		int buttonHeight=(int)(height*0.2f);
		int y1=height-buttonHeight;
		FormView.ImageButton okButton=new FormView.ImageButton("\u041e\u041a", (width-buttonWidth)/2, y1-pad, buttonWidth, buttonHeight);
		okButton.setTextSize(buttonHeight*0.7f);
		okButton.shadow=true;
		okButton.textColor=Color.WHITE;
		okButton.bgColor=Color.rgb(0, 150, 0);
		okButton.listener=new FormView.Listener(){
			@Override
			public void onClick(FormView.Widget w) {
				w.form.hide();
			}
		};
		form.addChild(okButton);
		int pad2=(int)(width*0.1f);
		int w2=(width-pad2)/2;
		int h2=(y1-pad*3)/8;
		float fontSize=h2*0.9f;
		for (int i=0; i<16; ++i) {
			String s=String.valueOf(i+1)+") "+GameEngine.scene.optionTexts[scores[i]];
			FormView.Label l=new FormView.Label(s, (i%2==0?0:w2)+pad2, pad+h2*(i/2), w2, h2);
			l.setAlign(0);
			l.setTextSize(fontSize);
			form.addChild(l);
		}
		beginTransition(form);
		form.setBuffer(backBuffer);
		form.active=true;
		form.cancel();
		return form;
	}
	/**
	 * A name-entry dialog: the question, an input prefilled with name, and OK and cancel buttons,
	 * with a 3×11 key grid underneath. OK stores the input text in GameData.playerName, cancel
	 * stores null, and both hide the form. The form action toggles and redraws the caret every 300
	 * ms.
	 */
	public static FormView buildConfirmScreen(String question, String name) {
		int width=backBuffer.getWidth();
		int pad=(int)(width*0.01f);
		// Eleven cells and twelve gaps fill the width, the same as mainScreen. Example: width 1080
		// gives pad 10 and cellSize 87, and h1 is 10+97×3 = 301.
		int cellSize=(width-12*pad)/11;
		int h1=pad+(cellSize+pad)*3;
		// The upper part is two thirds of the grid height, 200 pixels in the example above, and
		// holds two rows of height h3.
		int h2=h1*2/3;
		FormView form=new FormView(0, 0, width, h1+h2);
		form.background=1;
		int h3=(h2-pad*3)/2;
		float fontSize=width*0.07f;
		FormView.Label l=new FormView.Label(question, pad, pad, width-pad*2, h3);
		l.setAlign(0);
		l.setTextSize(fontSize);
		form.addChild(l);
		FormView.ImageButton cancel=new FormView.ImageButton("Отмена", width-pad-(int)(width*0.2f), pad*2+h3, (int)(width*0.2f), h3);
		cancel.setTextSize(fontSize*0.7f);
		cancel.shadow=true;
		cancel.textColor=Color.WHITE;
		cancel.bgColor=Color.RED;
		form.addChild(cancel);
		// OK sits just left of cancel, and the input fills the width left over from both buttons.
		FormView.ImageButton ok=new FormView.ImageButton("\u041e\u041a", width-pad-cancel.width-pad-(int)(width*0.1f), pad*2+h3, (int)(width*0.1f), h3);
		ok.setTextSize(fontSize*0.7f);
		ok.shadow=true;
		ok.textColor=Color.WHITE;
		ok.bgColor=Color.rgb(0, 150, 0);
		form.addChild(ok);
		final FormView.TextInput input=new FormView.TextInput(name, pad, pad*2+h3, width-cancel.width-ok.width-pad*4, h3);
		input.setTextSize(fontSize);
		input.typeface=Typeface.DEFAULT;
		input.textColor=Color.rgb(0, 0, 150);
		form.addChild(input);
		ok.listener=new FormView.Listener(){
			@Override
			public void onClick(FormView.Widget w) {
				GameData.playerName=input.getText(0);
				w.form.hide();
			}
		};
		cancel.listener=new FormView.Listener(){
			@Override
			public void onClick(FormView.Widget w) {
				GameData.playerName=null;
				w.form.hide();
			}
		};
		form.action=new Runnable() {
			@Override
			public void run() {
				input.showCaret=!input.showCaret;
				input.draw(form.x, form.y);
			}
		};
		float keyFontSize=width/15;
		FormView.Listener charListener=new FormView.Listener() {
			@Override
			public void onClick(FormView.Widget w) {
				FormView.ImageButton bb=(FormView.ImageButton)w;
				input.append(bb.getText(0));
			}
		};
		for (int row=0; row<3; ++row)
			for (int col=0; col<11; ++col) {
				FormView.ImageButton b=new FormView.ImageButton(pad+col*(cellSize+pad), h2+pad+row*(cellSize+pad), cellSize, cellSize);
				b.tag=row*11+col;
				b.setTextSize(keyFontSize);
				b.typeface=Typeface.DEFAULT;
				b.pressDelay=50;
				b.selectListener=charListener;
				b.listener=null;
				// The last key (row 2, column 10) erases the last letter. Every other key's label
				// comes from board.letters at its key index, and tapping it appends that label to
				// the input.
				if (col==10&&row==2) {
					b.setIcon(buttonIcon, false);
					b.keepIconBitmap=true;
					b.selectListener=new FormView.Listener(){
						@Override
						public void onClick(FormView.Widget w) {
							input.backspace();
						}
					};
				}
				else {
					// Keys 0 to 31 read board.letters by tag, so the array needs at least 32
					// entries when this dialog is built.
					b.setLines(new String[]{String.valueOf(GameEngine.board.letters[b.tag])});
					b.soundId=2;
				}
				form.addChild(b);
			}
		form.setInterval(300);
		beginTransition(form);
		screenMode=9;
		form.setBuffer(backBuffer);
		form.active=true;
		form.cancel();
		return form;
	}
	/**
	 * Must run once before the other methods. It creates backBuffer and binds the canvas, sizes
	 * the banner and sprite, and builds mainScreen, listScreen, gridScreen and titleScreen. It
	 * reads media[3] through media[8].
	 */
	public static void loadAssets(Bitmap[] media) {
		ticker.waitCount=1;
		buttonIcon=media[3];
		scrollPos=PoleTwoActivity.screenHeight+1;
		FormView.setup();
		ticker.finishedCount=1;
		backBuffer=Bitmap.createBitmap(PoleTwoActivity.screenWidth, PoleTwoActivity.screenHeight, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(backBuffer);
		boat.bitmap=media[4];
		// The banner is half the buffer height, and margin is 5% of that; a height of 800 gives
		// 400 and 20.
		bannerHeight=(int)(backBuffer.getHeight()*0.5f);
		margin=(int)(bannerHeight*0.05f);
		boat.fitToHeight(bannerHeight-2*margin);
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setTypeface(GameEngine.typeface);
		textPaint.setStyle(Paint.Style.FILL);
		// A height of 800 gives 10 pixels per tick; heights under 80 are clamped to 1 so a scroll
		// still moves.
		scrollStep=PoleTwoActivity.screenHeight/80;
		if (scrollStep<1) scrollStep=1;
		int width=backBuffer.getWidth();
		int pad=(int)(width*0.01f);
		int cellSize=(width-12*pad)/11;
		// 33 keys with tags row*11+col. The icon key, tag 32, is the last child, and fillLetters
		// and showGameMode rely on that order.
		mainScreen=new FormView(0, 0, width, pad+(cellSize+pad)*3);
		mainScreen.background=1;
		float fontSize=width/15;
		for (int row=0; row<3; ++row)
			for (int col=0; col<11; ++col) {
				FormView.ImageButton b=new FormView.ImageButton(pad+col*(cellSize+pad), pad+row*(cellSize+pad), cellSize, cellSize);
				b.tag=row*11+col;
				b.setTextSize(fontSize);
				b.typeface=Typeface.DEFAULT;
				if (col==10&&row==2) {
					b.setIcon(media[3], false);
					b.soundId=1;
				}
				else
					b.soundId=2;
				mainScreen.addChild(b);
			}
		// =============================================================================================
		int h=(int)(PoleTwoActivity.screenHeight*0.22f);
		int w=backBuffer.getWidth();
		listScreen=new FormView(0, 0, w, h);
		listScreen.setInterval(-1);
		pad=(int)(w*0.015f);
		int bcol=(w-6*pad)/5;
		int brow=h-2*pad;
		fontSize=bcol*0.2f;
		for (int i=0; i<5; ++i) {
			FormView.ImageButton b=new FormView.ImageButton(pad+i*(bcol+pad), pad, bcol, brow);
			b.tag=i;
			b.setTextSize(fontSize);
			b.listener=confirmListener;
			listScreen.addChild(b);
		}
		gridScreen=new FormView();
		gridScreen.setInterval(-1);
		gridScreen.background=Color.TRANSPARENT;
		// The 15 puzzle cells get their size and position later in showPuzzle.
		for (int i=0; i<15; ++i) {
			FormView.ImageButton b=new FormView.ImageButton();
			b.tag=i;
			b.strokeColor=Color.BLACK;
			b.listener=confirmListener;
			gridScreen.addChild(b);
		}
		// ============================================================================
		w=backBuffer.getWidth();
		int maxWidth=(int)(w*0.8f);
		int x=(w-maxWidth)/2;
		// Scales the image to 80% of the width and keeps its aspect ratio. Example: width 1080
		// gives 864, and a 400×200 image then becomes 432 high.
		int imageHeight=media[5].getHeight()*maxWidth/media[5].getWidth();
		FormView.ImageView image=new FormView.ImageView(media[5], x, 0, maxWidth, imageHeight);
		h=(int)(imageHeight*1.4f);
		titleLabel=new FormView.Label(0, imageHeight, w, h-imageHeight);
		titleLabel.inactiveColor=Color.WHITE;
		titleLabel.shadow=true;
		titleLabel.setTextSize(titleLabel.height/3);
		// The menu buttons sit in a strip one quarter of the screen high, below the label.
		int totalHeight=h+PoleTwoActivity.screenHeight/4;
		titleScreen=new FormView(0, 0, w, totalHeight);
		titleScreen.addChild(image);
		titleScreen.addChild(titleLabel);
		// Splash timeline: at tick 20 the panel starts sliding in, ticks 31 to 49 each decrement
		// shakeTicks, and after tick 50 the interval is set to splashTicks-40 every tenth tick (60
		// gives 20 ms, 500 gives 460 ms). After tick 500 the action stops.
		titleScreen.action=new Runnable() {
			@Override
			public void run() {
				if (splashTicks>500)
					titleScreen.setInterval(-1);
				else {
					++splashTicks;
					if (splashTicks>50) {
						if (splashTicks%10==0)
							titleScreen.setInterval(splashTicks-40); // ticks get slower
					}
					else {
						if (splashTicks==20) // scroll in
							GameScreens.beginTransition(titleScreen);
						if (splashTicks>30&&splashTicks<50) // shaking
							GameEngine.shakeTicks--;
					}
				}
			}
		};
		// ================================================================
		pad=(int)(w*0.015f);
		int bh=totalHeight-h;
		// The buttons keep a 20% margin of the strip height above and below.
		int yb=(int)(bh*0.2f);
		bcol=(w-6*pad)/5;
		brow=bh-2*yb;
		fontSize=bcol*0.2f;
		int green=Color.rgb(0, 120, 0);
		for (int i=0; i<5; ++i) {
			FormView.ImageButton b=new FormView.ImageButton(pad+i*(bcol+pad), h+yb, bcol, brow);
			b.tag=i;
			b.setTextSize(fontSize);
			// The first two buttons use sound 0; the others have soundId -1.
			if (i<2) b.soundId=0;
			else b.soundId=-1;
			if (i==0) { // new game
				b.setLines(new String[]{"НОВАЯ", "ИГРА"});
				b.textColor=green;
				b.listener=confirmListener;
			}
			if (i==1) { // my home
				b.setLines(new String[]{"МОЙ", "ДОМ"});
				b.textColor=green;
				b.listener=confirmListener;
			}
			if (i==2) { // my garage
				b.setLines(new String[]{"МОЙ", "ГАРАЖ"});
				b.textColor=green;
				b.listener=confirmListener;
			}
			if (i==3) { // sound
				Avatar.recolorBitmap(media[7], Color.BLACK, green);
				Avatar.recolorBitmap(media[8], Color.RED, green);
				b.pressDelay=50;
				b.icons=new Bitmap[]{media[7], media[8]};
				b.stretchIcon=false;
				// Toggles GameEngine.soundOn between 1 and 0 and plays a sample only when turning
				// it on. It then stores the value under "snd" and swaps the icon: icons[0] when
				// on, icons[1] when off.
				b.selectListener=new FormView.Listener() {
					@Override
					public void onClick(FormView.Widget w) {
						if (GameEngine.soundOn==1)
							GameEngine.soundOn=0;
						else {
							GameEngine.soundOn=1;
							GameEngine.playSound(0, 0, 1.0f); // play a sample
						}
						// save preference
						SharedPreferences.Editor editor=PoleTwoActivity.prefs.edit();
						editor.putInt("snd", GameEngine.soundOn);
						// commit writes the preference synchronously before the icon is updated.
						editor.commit();
						FormView.ImageButton b=(FormView.ImageButton)w;
						b.setIcon((GameEngine.soundOn==1)?b.icons[0]:b.icons[1], false);
					}
				};
				b.setIcon((GameEngine.soundOn==1)?b.icons[0]:b.icons[1], false);
			}
			if (i==4) {
				Avatar.recolorBitmap(media[6], Color.BLACK, green);
				b.setIcon(media[6], false);
				b.listener=confirmListener;
			}
			titleScreen.addChild(b);
		}
	}
	/**
	 * Shows one key per letter and hides the surplus. The loop stops before the last child, so the
	 * icon key is untouched and letters beyond the 32 letter keys are not shown.
	 */
	public static void fillLetters(char[] letters) {
		for (int i=0; i<mainScreen.childCount-1; ++i) {
			FormView.ImageButton b=(FormView.ImageButton)mainScreen.children[i];
			if (i>=letters.length)
				b.visible=false;
			else {
				b.visible=true;
				b.enabled=true;
				b.setLines(new String[]{String.valueOf(letters[i])});
			}
		}
	}
	/**
	 * Starts a slide from just below the screen up to where the panel's bottom meets the screen
	 * bottom. The target is screenHeight − (form.y + form.height), or screenHeight − stackSize
	 * when form is null. Example: a screen of 800 and a 301-pixel form at y 0 give a target of
	 * 499.
	 */
	public static void beginTransition(FormView form) {
		scrollPos=PoleTwoActivity.screenHeight+1;
		int h=(form!=null)?(form.y+form.height):stackSize;
		scrollTarget=PoleTwoActivity.screenHeight-h;
		scrollPhase=1; // scroll in
		ticker.active=true;
		ticker.reschedule(10);
	}
	/**
	 * Slides the panel down to half its height below the bottom edge, and stepScroll sets phase 0
	 * once it leaves the screen. An already scheduled ticker only gets the 10 ms interval instead
	 * of a new schedule. Sound 7 plays when sound is on.
	 */
	public static void beginTransitionOut(FormView form) {
		int h=(form!=null)?(form.height):stackSize;
		scrollTarget=PoleTwoActivity.screenHeight+(h)/2;
		scrollPhase=3; // scroll out
		ticker.active=true;
		if (!ticker.scheduled)
			ticker.reschedule(10);
		else
			ticker.setInterval(10);
		if (GameEngine.soundOn==1)
			GameEngine.playSound(7, 0, 1.0f);
	}
	/**
	 * Rebinds the letter keys for a mode. Mode 0 makes them choice buttons through confirmListener
	 * with a 200 ms press delay; modes 1 and 3 send presses to guessListener, and mode 2 to
	 * removeListener. A key is enabled only where board.flags is 0. Modes 1 and 3 also show the
	 * last key as reset or undo, put the cursor on the first hidden cell and blink it every 250
	 * ms.
	 */
	public static PoleTwoActivity.Task showGameMode(int mode) {
		if (GameData.host.bubble!=null)	GameData.host.bubble.stop(false);
		// Uses one key per board letter, so board.letters must not have more entries than there
		// are letter keys.
		for (int i=0; i<GameEngine.board.letters.length; ++i) {
			FormView.ImageButton b=(FormView.ImageButton)mainScreen.children[i];
			if (mode>0) {
				b.pressDelay=50;
				b.selectListener=null;
				b.listener=null;
				if (mode==1||mode==3)
					b.selectListener=guessListener;
				if (mode==2)
					b.selectListener=removeListener;
			}
			else {
				b.selectListener=null;
				b.pressDelay=200;
				b.listener=confirmListener;
			}
			b.enabled=GameEngine.board.flags[i]==0;
		}
		FormView.ImageButton btn=(FormView.ImageButton)mainScreen.children[mainScreen.childCount-1];
		btn.visible=mode==1||mode==3;
		btn.selectListener=null;
		btn.listener=null;
		if (btn.visible) {
			screenMode=2;
			if (mode==1)
				btn.selectListener=resetListener;
			if (mode==3)
				btn.selectListener=undoListener;
			btn.pressDelay=50;
			cellIndex=-1;
			moveCell(1);
			mainScreen.setInterval(250);
			mainScreen.action=blinkTask;
		}
		else {
			screenMode=0;
			mainScreen.setInterval(-1);
			mainScreen.action=null;
		}
		beginTransition(mainScreen);
		// In the entry modes finishedCount is 0; in modes 0 and 2 it is 1.
		mainScreen.finishedCount=(mode==1||mode==3)?0:1;
		mainScreen.setBuffer(backBuffer);
		mainScreen.active=true;
		mainScreen.cancel();
		if (GameEngine.soundOn==1) GameEngine.playSound(6, 0, 1); // button sound
		return mainScreen;
	}
	/**
	 * Each string becomes one list button whose lines are its '/'-separated parts; "A/B" gives the
	 * lines "A" and "B". A null string leaves that button hidden.
	 */
	public static PoleTwoActivity.Task showPair(String s1, String s2) {
		String[][] text=new String[2][];
		if (s1!=null) text[0]=s1.split("/");
		if (s2!=null) text[1]=s2.split("/");
		return showLists(text);
	}
	public static PoleTwoActivity.Task showTriple(String s1, String s2, String s3) {
		String[][] text=new String[3][];
		if (s1!=null) text[0]=s1.split("/");
		if (s2!=null) text[1]=s2.split("/");
		if (s3!=null) text[2]=s3.split("/");
		return showLists(text);
	}
	public static PoleTwoActivity.Task showList(String[] multiple) {
		String[][] text=new String[multiple.length][];
		for (int i=0; i<multiple.length; ++i) {
			if (multiple[i]!=null)
				text[i]=multiple[i].split("/");
		}
		return showLists(text);
	}
	/**
	 * Only five list buttons exist, so entries past the fifth are ignored. Buttons past
	 * words.length, or with null words, are hidden.
	 */
	private static PoleTwoActivity.Task showLists(String[][] words) {
		for (int i=0; i<listScreen.childCount; ++i) {
			if (i>=words.length||words[i]==null)
				listScreen.children[i].visible=false;
			else {
				FormView.ImageButton b=(FormView.ImageButton)listScreen.children[i];
				b.visible=true;
				b.enabled=true;
				b.setLines(words[i]);
			}
		}
		screenMode=1;
		beginTransition(listScreen);
		listScreen.setBuffer(backBuffer);
		listScreen.active=true;
		listScreen.cancel();
		if (GameEngine.soundOn==1) GameEngine.playSound(6, 0, 1); // button sound
		return listScreen;
	}
	/**
	 * Starts the splash without a slide: the title action calls beginTransition at tick 20, and
	 * shakeTicks starts at 20 for the shaking phase.
	 */
	public static PoleTwoActivity.Task showTitle() {
		screenMode=7;
		titleScreen.setBuffer(backBuffer);
		titleScreen.active=true;
		titleScreen.finishedCount=0;
		GameEngine.shakeTicks=20;
		splashTicks=0;
		titleScreen.setInterval(10);
		titleScreen.cancel();
		return titleScreen;
	}
	/**
	 * Integer division truncates: total 7 and part 2 give 200/7 = 28, so " (28%)". A zero total or
	 * zero part returns the empty string, which also avoids dividing by zero.
	 */
	public static String formatPercent(int total, int part) {
		if (total==0||part==0) return "";
		return " ("+String.valueOf(part*100/total)+"%)";
	}
	/**
	 * A full-width form 80% of the screen high, with a title over two label columns. Each line
	 * pairs a counter with its success counter and the percentage from formatPercent. The
	 * per-sector spin lines take their percentage of stats[9].
	 */
	public static FormView showStatistics() {
		int h=(int)(PoleTwoActivity.screenHeight*0.8f);
		int w=PoleTwoActivity.screenWidth;
		FormView form=new FormView(0, 0, w, h);
		form.background=1;
		int pad=w/60;
		FormView.Label title=new FormView.Label("ВАША СТАТИСТИКА ИГР", 0, 0, w, h/5);
		title.setTextSize(title.height*0.8f);
		title.inactiveColor=Color.rgb(0, 150, 0);
		title.shadow=true;
		form.addChild(title);
		String[] l1_lines={
			"Запусков приложения : "+String.valueOf(GameEngine.stats[0]),
			"Игр в 1-ом раунде : "+String.valueOf(GameEngine.stats[1])+", побед "+String.valueOf(GameEngine.stats[5])+formatPercent(GameEngine.stats[1], GameEngine.stats[5]),
			"Игр в 2-ом раунде : "+String.valueOf(GameEngine.stats[2])+", побед "+String.valueOf(GameEngine.stats[6])+formatPercent(GameEngine.stats[2], GameEngine.stats[6]),
			"Игр в 3-ом раунде : "+String.valueOf(GameEngine.stats[3])+", побед "+String.valueOf(GameEngine.stats[7])+formatPercent(GameEngine.stats[3], GameEngine.stats[7]),
			"Игр в супер игре : "+String.valueOf(GameEngine.stats[4])+", побед "+String.valueOf(GameEngine.stats[8])+formatPercent(GameEngine.stats[4], GameEngine.stats[8]),
			"Названо букв : "+String.valueOf(GameEngine.stats[20])+", верных "+String.valueOf(GameEngine.stats[21])+formatPercent(GameEngine.stats[20], GameEngine.stats[21]),
			"Названо слов : "+String.valueOf(GameEngine.stats[22])+", верных "+String.valueOf(GameEngine.stats[23])+formatPercent(GameEngine.stats[22], GameEngine.stats[23]),
			"Шкатулок : "+String.valueOf(GameEngine.stats[24])+", угаданных "+String.valueOf(GameEngine.stats[25])+formatPercent(GameEngine.stats[24], GameEngine.stats[25]),
			"Звонков зрителю : "+String.valueOf(GameEngine.stats[26])+", удачных "+String.valueOf(GameEngine.stats[27])+formatPercent(GameEngine.stats[26], GameEngine.stats[27]),
			"Торгов за приз : "+String.valueOf(GameEngine.stats[28])+", выбор денег "+String.valueOf(GameEngine.stats[29])+formatPercent(GameEngine.stats[28], GameEngine.stats[29])
		};
		String[] l2_lines={
			"Сектор Ключ : "+String.valueOf(GameEngine.stats[30])+", удачных "+String.valueOf(GameEngine.stats[31])+formatPercent(GameEngine.stats[30], GameEngine.stats[31]),
			"Ходов (вращений барабана) : "+String.valueOf(GameEngine.stats[9]),
			"     Банкрот : "+String.valueOf(GameEngine.stats[10])+formatPercent(GameEngine.stats[9], GameEngine.stats[10]),
			"     Сектор ноль : "+String.valueOf(GameEngine.stats[11])+formatPercent(GameEngine.stats[9], GameEngine.stats[11]),
			"     Сектор шанс : "+String.valueOf(GameEngine.stats[12])+formatPercent(GameEngine.stats[9], GameEngine.stats[12]),
			"     Сектор плюс : "+String.valueOf(GameEngine.stats[13])+formatPercent(GameEngine.stats[9], GameEngine.stats[13]),
			"     Сектор приз : "+String.valueOf(GameEngine.stats[14])+formatPercent(GameEngine.stats[9], GameEngine.stats[14]),
			"     Сектор ключ : "+String.valueOf(GameEngine.stats[17])+formatPercent(GameEngine.stats[9], GameEngine.stats[17]),
			"     умнож. на 4 : "+String.valueOf(GameEngine.stats[15])+formatPercent(GameEngine.stats[9], GameEngine.stats[15]),
			"     умнож. на 2 : "+String.valueOf(GameEngine.stats[16])+formatPercent(GameEngine.stats[9], GameEngine.stats[16])
		};
		int w2=(w-2*pad)/2;
		int sumHeight=h-title.height-pad;
		float fontSize=w2/16;
		FormView.Label l1=new FormView.Label(pad, title.height, w2, sumHeight);
		l1.setTextSize(fontSize);
		l1.setAlign(0);
		l1.setLines(l1_lines);
		form.addChild(l1);
		// ====================================
		int yLast=(int)(sumHeight*0.2f);
		int x2=pad*2+l1.width;
		FormView.Label l2=new FormView.Label(x2, title.height, w2, sumHeight-yLast);
		l2.setTextSize(fontSize);
		l2.setAlign(0);
		l2.setLines(l2_lines);
		form.addChild(l2);
		FormView.ImageButton okButton=new FormView.ImageButton("OK", x2+pad*5, title.height+l2.height, w2-pad*10, yLast);
		okButton.listener=confirmListener;
		okButton.setTextSize(fontSize*1.2f);
		form.addChild(okButton);
		screenMode=10;
		beginTransition(form);
		form.setBuffer(backBuffer);
		form.active=true;
		form.cancel();
		return form;
	}
	/**
	 * Two buttons with tags 0 and 1 report the choice through confirmListener.
	 */
	public static FormView showGenderSelect() {
		FormView form=new FormView(0, 0, PoleTwoActivity.screenWidth, (int)(PoleTwoActivity.screenHeight*0.28f));
		int pad=(int)(form.width*0.03f);
		int bw=(form.width-pad*4)/2;
		int gap=pad*2;
		int bh=form.height-gap;
		float fontSize=bw*0.15f;
		for (int i=0; i<2; ++i) {
			String s=(i==0)?"Я МАЛЬЧИК":"Я ДЕВОЧКА";
			FormView.ImageButton b=new FormView.ImageButton(s, pad+(bw+gap)*i, pad, bw, bh);
			b.setTextSize(fontSize);
			b.listener=confirmListener;
			b.tag=i;
			form.addChild(b);
		}
		screenMode=8;
		beginTransition(form);
		form.setBuffer(backBuffer);
		form.active=true;
		form.cancel();
		return form;
	}
	// array select
	private static int cellCount;
	/**
	 * The icon of the last key, taken from media[3] in loadAssets.
	 */
	public static Bitmap buttonIcon;
	private static FormView.Listener cellClick=new FormView.Listener() {
		@Override
		public void onClick(FormView.Widget w) {
			GameScreens.updateTotal(w.form);
		}
	};
	/**
	 * Returns null when the choice is made without asking; the pick is then in GameData.scores[0]
	 * and lastIndex is 1. Otherwise it returns a form that is not yet on screen, for showResult to
	 * display.
	 */
	public static FormView showShop() {
		// Example: a budget of 1000 gives a threshold of 270. Item 0 is never considered.
		int threshold=(int)(GameData.budget*0.27f);
		int maxWeight=0;
		int maxIndex=0;
		for (int i=1; i<Avatar.itemCount; ++i)
			if (Avatar.items[i].weight>maxWeight) {
				maxWeight=Avatar.items[i].weight;
				maxIndex=i;
			}
		if (threshold>maxWeight) {
			// auto select max
			GameData.scores[0]=maxIndex;
			GameData.lastIndex=1;
			return null;
		}
		int[] buffer=new int[Avatar.itemCount];
		int[] weights=new int[Avatar.itemCount];
		int n=0;
		int minIndex=88;
		int minWeight=0;
		for (int i=1; i<Avatar.itemCount; ++i) {
			// Only items with a counts[0] of at least 1 and a shapes[0][2] of 9 count.
			if (Avatar.items[i].counts[0]<1) continue;
			if (Avatar.items[i].shapes[0][2]!=9) continue;
			if (Avatar.items[i].weight<threshold) {
				if (Avatar.items[i].weight>minWeight) { // heaviest below the threshold
					minWeight=Avatar.items[i].weight;
					minIndex=i;
				}
			}
			// Candidates weigh between the threshold and the budget inclusive. Their pick weight
			// is counts[0].
			if (Avatar.items[i].weight<=GameData.budget&&Avatar.items[i].weight>=threshold) {
				buffer[n]=i;
				weights[n]=Avatar.items[i].counts[0];
				n++;
			}
		}
		if (n==1) { // auto select if there's only one
			GameData.scores[0]=buffer[0];
			GameData.lastIndex=1;
			return null;
		}
		if (n<1) { // nothing in range, take the heaviest below the threshold
			GameData.scores[0]=minIndex;
			GameData.lastIndex=1;
			return null;
		}
		final FormView form=new FormView(0, 0, backBuffer.getWidth(), (int)(backBuffer.getHeight()*0.5f));
		form.background=1;
		int pad=(int)(form.width*0.01f);
		int bcol=(form.width-6*pad)/5;
		int brow=(form.height-4*pad)/3;
		float fontSize=bcol/7;
		cellCount=0;
		// The break at 10 stops the third row before its first cell, so at most ten candidates are
		// drawn without repeats. weightedPick chooses an index by weight, and the arrays are then
		// closed over it.
		for (int i=0; i<3; ++i) {
			for (int j=0; j<5; ++j) {
				if (j+i*5>=10) break;
				int index=Avatar.weightedPick(weights, n);
				int tag=buffer[index];
				for (int k=index; k<n-1; ++k) {
					buffer[k]=buffer[k+1];
					weights[k]=weights[k+1];
				}
				n--;
				FormView.ImageButton b=new FormView.ImageButton(pad+j*(bcol+pad), pad+i*(brow+pad), bcol, brow);
				b.tag=tag;
				b.setTextSize(fontSize);
				Avatar.ItemDef part=Avatar.items[tag];
				b.setLines(new String[]{String.valueOf(part.weight), part.getName()});
				b.pressDelay=-1;
				b.selectListener=cellClick;
				form.addChild(b);
				++cellCount;
				if (n<1) break; // nothing left to pick
			}
			if (n<1) break; // nothing left to pick
		}
		// Done and then the label are added after the cells, so updateTotal finds them at
		// childCount-2 and childCount-1.
		int yDone=pad+(brow+pad)*2;
		FormView.ImageButton b=new FormView.ImageButton(pad+4*(bcol+pad), yDone, bcol, brow);
		b.tag=-1;
		b.setTextSize(fontSize*1.5f);
		b.bgColor=Color.rgb(0, 150, 0);
		b.textColor=Color.WHITE;
		b.setLines(new String[]{"ГОТОВО"});
		b.listener=new FormView.Listener(){
			@Override
			public void onClick(FormView.Widget w) {
				// Copies the tags of the pressed cells, in cell order, into GameData.scores and
				// sets lastIndex to their count.
				int count=0;
				for (int i=0; i<GameScreens.cellCount; ++i) {
					FormView.ImageButton cell=(FormView.ImageButton)form.children[i];
					if (cell.pressed) {
						GameData.scores[count]=cell.tag;
						count++;
					}
				}
				GameData.lastIndex=count;
				form.hide();
			}
		};
		form.addChild(b);
		FormView.Label label=new FormView.Label(pad, yDone, form.width-bcol*2, brow);
		label.setAlign(0);
		label.setTextSize(fontSize*2.5f);
		label.inactiveColor=Color.rgb(0, 150, 0);
		form.addChild(label);
		updateTotal(form);
		return form;
	}
	/**
	 * Shows a prebuilt form, such as the one from showShop, as mode 6.
	 */
	public static void showResult(FormView form) {
		screenMode=6;
		beginTransition(form);
		form.setBuffer(backBuffer);
		form.active=true;
		form.cancel();
	}
	/**
	 * Done is enabled only when something is checked. An unchecked cell stays enabled only if
	 * adding it keeps the sum within the budget. Example: a budget of 1000 and checked 300+400
	 * leave 300, so a 350 cell is disabled.
	 */
	private static void updateTotal(FormView form) {
		int total=0;
		for (int i=0; i<cellCount; ++i) {
			FormView.ImageButton cell=(FormView.ImageButton)form.children[i];
			if (cell.pressed) {
				total+=Avatar.items[cell.tag].weight;
			}
		}
		FormView.ImageButton cell=(FormView.ImageButton)form.children[form.childCount-2];
		cell.enabled=total!=0;
		for (int i=0; i<cellCount; ++i) {
			cell=(FormView.ImageButton)form.children[i];
			if (cell.pressed) continue;
			int itemWeight=Avatar.items[cell.tag].weight;
			// A cell stays enabled only if the budget still covers it after the checked total.
			int diff=GameData.budget-total-itemWeight;
			cell.enabled=(diff>=0);
		}
		FormView.Label label=(FormView.Label)form.children[form.childCount-1];
		// Shows the remaining budget; a budget of 1000 with 700 checked shows 300.
		label.setLines(new String[]{"Сумма : "+String.valueOf(GameData.budget-total)+" руб."});
	}
	/**
	 * Sizes the cells at 38:50 (width to height) to fill the width. Example: width 1080 and 10
	 * letters give 108×142. When the height would exceed half the screen it is capped: 3 letters
	 * with a screen height of 800 give 304×400, a strip 912 wide, centred at x 84.
	 */
	public static PoleTwoActivity.Task showPuzzle() {
		int length=GameEngine.board.word.length();
		int width=backBuffer.getWidth();
		int w=width/length;
		int h=w*50/38;
		if (h>PoleTwoActivity.screenHeight/2) {
			h=PoleTwoActivity.screenHeight/2;
			w=h*38/50;
			width=w*length;
		}
		gridScreen.setBounds((backBuffer.getWidth()-width)/2, 0, width, h);
		int pad=(int)(w*0.04f);
		int w2=w-pad*2;
		int padY=(int)(h*0.04f);
		int h2=h-padY*2;
		float fontSize=w2*1.1f;
		for (int i=0; i<gridScreen.childCount; ++i) {
			if (i>=GameEngine.board.word.length())
				gridScreen.children[i].visible=false;
			else {
				FormView.ImageButton b=(FormView.ImageButton)gridScreen.children[i];
				b.visible=true;
				String[] lines=null;
				// Revealed cells show their character on white and are disabled; hidden cells stay
				// dark grey, empty and enabled.
				if (GameEngine.board.revealed[i]==1) {
					lines=new String[]{String.valueOf(GameEngine.board.word.charAt(i))};
					b.bgColor=Color.WHITE;
					b.inactiveColor=Color.BLACK;
					b.enabled=false;
				}
				else {
					b.bgColor=Color.DKGRAY;
					b.inactiveColor=Color.WHITE;
					b.enabled=true;
				}
				b.setTextSize(fontSize);
				b.setLines(lines);
				// Each cell sits inside its slot with a 4% inset on every side.
				b.setBounds((pad*2+w2)*i+pad, padY, w2, h2);
			}
		}
		screenMode=3;
		beginTransition(gridScreen);
		gridScreen.setBuffer(backBuffer);
		gridScreen.active=true;
		gridScreen.cancel();
		return gridScreen;
	}
}
