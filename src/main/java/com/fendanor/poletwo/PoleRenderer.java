/*
 * Draws speech bubbles that type out their text inside a rounded box, either placed relative to a
 * room or pinned to a bottom screen corner. A fixed pool of ten SpeechBubble objects lives in
 * bubbles, and obtainBubble and removeBubble keep the bubbleCount active ones packed at the front.
 * setContent parses and lays out a bubble's text and computes where it may sit. Each bubble's
 * action then prints one character per run into the bubble's own bitmap, animationTask slides
 * bubbles toward their chosen slot, and draw copies the bitmaps to the screen. init must run
 * first, because every size and each bubble bitmap comes from the scale it copies.
 */
package com.fendanor.poletwo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class PoleRenderer {
	private static float scaleX, scaleY;
	
	private static final int[] boardWidths = new int[2];
	private static final int[] boardHeights = new int[2];
	private static final int[] strokeWidths = new int[2];
	private static final int[] textSizes = new int[2];
	 
	private static final Paint paint = new Paint();
	
	/**
	 * Number of active bubbles; entries at or past this index are idle pooled objects kept for
	 * reuse.
	 */
	protected static int bubbleCount = 0;
	/**
	 * Raised by draw when a slot changes while animationTask is not scheduled; the next bubble
	 * action clears it and calls animationTask.cancel().
	 */
	public static boolean dirty = false;
	/**
	 * Each tick moves every scheduled bubble a tenth of the remaining distance toward its slot
	 * target, but at least speed, and snaps once closer than speed. With speed 3: dx 95 moves 9,
	 * dx 20 moves 3 because 20/10 is below speed, and dx 2 snaps. The task stops itself on the
	 * first tick where nothing moved.
	 */
	public final static PoleTwoActivity.Task animationTask = new PoleTwoActivity.Task(50, new Runnable(){
		@Override
		public void run(){
			boolean moved = false;
			int targetX, targetY, dx, dy, d;
			int sx, sy;
			for (int k=0; k<bubbleCount; k++){
				if (!bubbles[k].scheduled){
				}else{
					targetX = bubbles[k].offsetsX[bubbles[k].variant][bubbles[k].slot];
					targetY = bubbles[k].offsetsY[bubbles[k].slot];
					if (bubbles[k].curX!=targetX || bubbles[k].curY!=targetY){
						dx = targetX - bubbles[k].curX;
						dy = targetY - bubbles[k].curY;
						sx = (dx<0)? -1 : 1;
						sy = (dy<0)? -1 : 1;
						d = dx/10;
						if (Math.abs(dx) < bubbles[k].speed){
							bubbles[k].curX = targetX;
						}else if(Math.abs(d)<bubbles[k].speed){
							d = bubbles[k].speed*sx;
							bubbles[k].curX += d;
						}else{
							bubbles[k].curX += d;
						}
						d = dy/10;
						if (Math.abs(dy) < bubbles[k].speed){
							bubbles[k].curY = targetY;
						}else if(Math.abs(d)<bubbles[k].speed){
							d = bubbles[k].speed*sy;
							bubbles[k].curY += d;
						}else{
							bubbles[k].curY += d;
						}
						moved = true;
					}
				}
			}
			if (!moved) animationTask.stop(false);
		}
	});
	
	public final static SpeechBubble[] bubbles = new SpeechBubble[10];
	
	/**
	 * Index 1 holds sizes 1.4 times those at index 0. With scaleX 1.5 the board widths are 300 and
	 * 420 and the strokes 3 and 4. The stroke floors of 1 and 2 keep an outline at tiny scales.
	 */
	public static void init(){
		paint.setAntiAlias(true);
		scaleX = PoleTwoActivity.scaleX;
		scaleY = PoleTwoActivity.scaleY;
		boardWidths[0] = (int)(scaleX*200);
		boardHeights[0] = (int)(scaleY*100);
		strokeWidths[0] = (int)(scaleX*2);
		if (strokeWidths[0]<1) strokeWidths[0] = 1;
		textSizes[0] = (int)(scaleX*26);
		boardWidths[1] = (int)(boardWidths[0]*1.4f);
		boardHeights[1] = (int)(boardHeights[0]*1.4f);
		strokeWidths[1] = (int)(strokeWidths[0]*1.4f);
		if (strokeWidths[1]<2) strokeWidths[1] = 2;
		textSizes[1] = (int)(textSizes[0]*1.4f);
	}
		
	/**
	 * Skips bubbles whose cycles is below 0 or that are not scheduled. Large bubbles sit
	 * bottom-left when they have no room or a tier-1 room, and bottom-right otherwise; small ones
	 * follow the room, with design-unit offsets scaled to pixels.
	 */
	public static void draw(Canvas canvas){
		SpeechBubble b;
		int x, y;
		for (int k=0; k<bubbleCount; k++){
			b = bubbles[k];
			if (b.cycles>-1 && b.scheduled){
				if (b.sizeIndex==1){
					x = ((b.group==null || b.group.tier==1))? 0 : PoleTwoActivity.screenWidth - b.boxWidth;
					y = PoleTwoActivity.screenHeight - b.boxHeight;
				}else{
					// pickSlot rereads the room's position and flipped flag here; a changed target
					// found while the animation is idle raises dirty.
					if (b.group.target.finished){
						b.pickSlot();
						if (!animationTask.scheduled && (b.curX!=b.offsetsX[b.variant][b.slot] || b.curY!=b.offsetsY[b.slot])) dirty = true;
					}
					x = (int)(scaleX*(b.group.posX + b.curX));
					y = (int)(scaleY*(b.group.posY + b.curY));
				}
				canvas.drawBitmap(b.bitmap, x, y, null);
			}
		}
	}
	
	/**
	 * Reuses the entry at bubbleCount, so fields from its last use remain until setContent
	 * replaces them.
	 */
	public static SpeechBubble obtainBubble(){
		if (bubbles[bubbleCount]==null) bubbles[bubbleCount] = new SpeechBubble(); 
		bubbleCount++;
		return bubbles[bubbleCount-1];
	}
	
	/**
	 * Swaps the bubble with the last active one before shrinking the count, so the order of active
	 * bubbles changes. A bubble that is not active raises NullPointerException.
	 */
	public static void removeBubble(SpeechBubble b){
		int k = -1;
		for (int i=0; i<bubbleCount; i++){
			if (bubbles[i]==b){
				k = i;
				break;
			}
		}
		if (k==-1){
			throw new NullPointerException("ZOLTAN CLOUD NOT FOUND");
		}
		if (k > -1 && k<bubbleCount-1){
			SpeechBubble temp = bubbles[k];
			bubbles[k] = bubbles[bubbleCount-1];
			bubbles[bubbleCount-1] = temp;
		}
		bubbleCount--;
		return;
	}

	/**
	 * Pooled Task that prints its text into its own bitmap, using cycles as the index of the
	 * character shown on each run of action.
	 */
	static class SpeechBubble extends PoleTwoActivity.Task {

		/**
		 * Sized for the larger board so either size set fits; the area outside the framed box
		 * stays transparent.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(
				boardWidths[1], boardHeights[1],
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		
		/**
		 * Parsed text in which 1 is a page break, 2 a line break and 3 a pause; the ten spare
		 * slots take breaks inserted by wrapping.
		 */
		private char[] chars;
		float[] charLineShifts;
		/**
		 * One-based line number of each printable character within its page.
		 */
		int[] charLines;
		
		int length;

		/**
		 * Three candidate positions relative to the room, in design units; the first index selects
		 * the mirrored set used for a flipped room.
		 */
		int [][] offsetsX = new int[2][3];
		int[] offsetsY = new int[3];
		
		int curX;
		int curY;
		int variant;
		int slot;
		int boxWidth, boxHeight;
		int speed;
		
		int scaledWidth, scaledHeight;
		int padding;
		/**
		 * maxLines is the most lines on any page, capped at 3; lineIndex is the current page;
		 * lineShift counts lines scrolled off a page that has more than three lines.
		 */
		int maxLines, lineIndex, lineShift;
		int[] lineCounts;
		boolean autoClose;
		int baseDelay;

		private RectF rect;

		private Paint textPaint = new Paint();

		
		public SpeechBubble() {
			finishedCount = 1;
			textPaint.setTypeface(GameEngine.typeface);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);
			action = new Runnable() {
				@Override
				public void run() {
					if (dirty){
						dirty = false;
						if (!animationTask.scheduled){
							animationTask.active = false;
							animationTask.cancel();
						}
					}
					// On the last character the next wait becomes baseDelay, and an active bubble
					// takes autoClose as its active state.
					if (cycles==length-1){
						if (active) setActive(autoClose);
						delay = baseDelay;
					}
					// One run after the last character the bubble removes itself. A page break
					// just ahead holds the current page with a delay of 1000.
					if (cycles==length){
						stop(false);
						return;
					}else if (cycles < length-1 && chars[cycles+1]=='\1'){
						delay = 1000;
					}
					// A page break clears the box, moves to the next page and recentres it
					// vertically. Nothing is printed or played for breaks, and a pause only sets a
					// delay of 500.
					if (chars[cycles]=='\1'){
						segmentStart = cycles;
						drawFrame();
						lineShift = 0;
						++lineIndex;
						alignText();
						return;
					}else if (chars[cycles]=='\2'){
						return;
					}else if (chars[cycles]=='\3'){
						delay = 500;
						return;
					}else if (charLines[cycles]-lineShift>3){
						++lineShift;
						drawFrame();
						for (int k=segmentStart+1; k<cycles; k++){
							if (chars[k]>4){
								if (charLines[k]-lineShift>0) canvas.drawText(chars, k, 1, charLineShifts[k], padding+textSizes[sizeIndex]*(charLines[k]-lineShift), textPaint);
							}
						}
					}
					float volume = GameEngine.volumes[20];
					float rate = (group!=null)? group.speedScale : 1.1f;
					if (GameEngine.soundOn==1) GameEngine.soundPool.play(GameEngine.soundIds[20], volume, volume, 0, 0, rate);
					// Line numbers start at 1, so the first baseline lies one text size below
					// textY.
					canvas.drawText(chars, cycles, 1,
							charLineShifts[cycles],
							textY
									+ textSizes[sizeIndex]
									* (charLines[cycles]
											- lineShift),
							textPaint);
					// Animates the avatar's mouth: state 8 alternates between the two frames with
					// each character and rests on frames[0] during any delay. With the item held,
					// state 3 is 2 only while the delay is above 999, as in the page-break hold.
					if (group!=null && group.avatar.slots[2]!=null && (group.avatar.slots[8]!=null || group.avatar.slots[2].shapes[1][4]==2)){
						int value = (delay>0)? frames[0] : frames[cycles%2];
						group.avatar.states[8] = value;
						if (hasItem) {
							value = (delay<=999)?1:2;
							group.avatar.states[3] = value;
						}
						group.avatar.dirty = true;
					}
				}
	
			};
		}
		
		@Override
		public void cancel(){
			if (group!=null && group.timer!=null){
				savedFlag = group.timer.paused;
				group.timer.paused = false;
			}
			segmentStart = 0;
			super.cancel();
		}

		@Override
		public void stop(boolean force){
			removeBubble(this);
			if (group!=null){
				if (group.timer!=null) group.timer.paused = savedFlag;
				group.bubble = null;
				group = null;
			}
			super.stop(force);
		}
		
		/**
		 * Set as onComplete by setContent; it puts the bubble straight onto its picked slot, with
		 * no animation.
		 */
		public Runnable resetTask = new Runnable(){
			@Override
			public void run(){
				pickSlot();
				curX = offsetsX[variant][slot];
				curY = offsetsY[slot];
			}
		};
		
		public void setContent(GameEngine.Room room, String content, int delay, boolean autoClose, int speed) {
			this.group = room;
			setInterval(speed);
			this.baseDelay = delay;
			this.autoClose = autoClose;
			// Size set 0 is used only with a room whose tier is 0 or below.
			sizeIndex = (room==null || room.tier>0)? 1 : 0;
			textPaint.setTextSize(textSizes[sizeIndex]);
			
			// marks[0] holds spaces, marks[1] page breaks, marks[2] every line break including
			// page breaks, marks[3] pauses. markCounts are their counts. Their capacities cap the
			// input, for example 50 spaces.
			int[][] marks = {new int[50], new int[10], new int[20], new int[20]};
			int[] markCounts = new int[4];
			int k, r;
			
			chars = new char[content.length()+10];
			content.getChars(0, content.length(), chars, 0);
			int removed = 0;
			// "#c", "#n" and "#p" become control chars 1, 2 and 3; spaces are kept as break candidates
			for (int i=0; i<chars.length; i++){
				r = -1;
				k = i+1;
				if (chars[i]=='#'){
					switch (chars[k]){
					case 'c':
						r = 1;
						break;
					case 'n':
						r = 2;
						break;
					case 'p':
						r = 3;
						break;
					}
					chars[i] = (char)r;
					++removed;
					// The character after '#' is dropped by shifting the rest left. Example:
					// "Hi#cYo" becomes H, i, 1, Y, o, with length 5 and the page break recorded at
					// 2 in marks[1] and marks[2].
					while (k < chars.length-1){
						chars[k] = chars[k+1];
						++k;
					}
					chars[content.length() - removed] = 0;
				}
				if (chars[i]==' '){
					r = 0;
				}
				if (r>-1){
					marks[r][markCounts[r]] = i;
					++markCounts[r];
					if (r==1){
						marks[2][markCounts[2]] = i;
						++markCounts[2];
					}
				}
			}
			length = content.length() - removed;
			float[] charLengths = new float[content.length()+10];
			textPaint.getTextWidths(chars, 0, length, charLengths);
			
			boolean loop;
			// Padding is four strokes. At scale 1 with size 0 that is 8, so lines may be 184 wide
			// in the 200-wide board.
			padding = strokeWidths[sizeIndex]*4;
			int maxLength = boardWidths[sizeIndex] - padding*2;
			int k0 = -1, k1 = 0;
			float lineWidth = 0;
			// Widths add up from the last break. At maxLength, the latest space at or after k1 and
			// not past k0 becomes \2 and leaves the space list. With no such space, a \2 is
			// inserted before k0, provided there is room past the last char; without room the line
			// runs on.
			while (k0<length){
				++k0;
				if (chars[k0]=='\1' || chars[k0]=='\2' ){
					k1 = k0;
					lineWidth = 0;
					continue;
				}
				lineWidth += charLengths[k0];
				if (lineWidth<maxLength) continue;
				
				// break at the last space after the previous break
				k = markCounts[0]-1;
				while (k>=0 && marks[0][k]>k0) k--;
				if (k>=0 && marks[0][k]>=k1){
					k1 = marks[0][k];
					for (; k<markCounts[0]-1; k++){
						marks[0][k] = marks[0][k+1];
					}
					--markCounts[0];
					k0 = k1;
				}else{
					k1 = -1;
				}
				if (k1==-1 && k0>-1 && length<chars.length-1){
					// no usable space: insert a break before the current char
					for (int k3=length; k3>k0; k3--){
						chars[k3] = chars[k3-1];
						charLengths[k3] = charLengths[k3-1];
					}
					for (int k4=0; k4<4; k4++){
						for (int k5=0; k5<markCounts[k4]; k5++){
							if (marks[k4][k5]>k0) ++marks[k4][k5];
						}
					}
					charLengths[k0] = 0;
					++length;
					k1 = k0;
				}
				if (k1==-1){
					// no room for another break: the next one is sought from here
					k1 = k0;
					lineWidth = 0;
					continue;
				}
				// The chosen space or inserted slot becomes a line break and is added to the break
				// list.
				chars[k1] = 2;
				marks[2][markCounts[2]] = k1;
				++markCounts[2];
				lineWidth = 0;
			}
			// Breaks added by wrapping are appended out of text order, so the break list is sorted
			// before lines are read from it.
			do {
				loop = true;
				for (k0=0; k0<markCounts[2]-1; k0++){
					if (marks[2][k0]>marks[2][k0+1]){
						k = marks[2][k0];
						marks[2][k0] = marks[2][k0+1];
						marks[2][k0+1] = k;
						loop = false;
					}
				}
			}while (!loop);
			charLineShifts = new float[length];
			charLines = new int[length];
			float[] lineLengths = new float[markCounts[2]+1];
			float lineMax = 0;
			lineCounts = new int[markCounts[1]+1];
			lineIndex = 0;
			int k2, end;
			maxLines = 0;
			// When a page break lies before a line's start, that line opens a new page, and the
			// finished page's line count feeds maxLines. Only characters above 9 are measured and
			// numbered, so control characters take no width.
			for (k0=0; k0<markCounts[2]+1; k0++){
				k1 = (k0==0)? 0 : marks[2][k0-1]+1;
				k2 = (k0==markCounts[2])? length : marks[2][k0];
				while (lineIndex<markCounts[1] && marks[1][lineIndex]<k1){
					if (lineCounts[lineIndex]>maxLines) maxLines = lineCounts[lineIndex];
					++lineIndex;
					lineCounts[lineIndex] = 0;
				}
				++lineCounts[lineIndex];
				end = k1;
				lineLengths[k0] = 0;
				while (end<k2){
					if (chars[end]>9){
						lineLengths[k0] += charLengths[end];
						charLines[end] = lineCounts[lineIndex];
					}
					++end;
				}
				if (lineMax<lineLengths[k0]) lineMax = lineLengths[k0];
			}
			if (lineCounts[lineIndex]>maxLines) maxLines = lineCounts[lineIndex];
			// Example at scale 1, size 0: with text size 26 and padding 8, two lines give a height
			// of 76, while three give 102 and are held to the board height of 100.
			boxWidth = (int)lineMax + padding*2;
			if (boxWidth>boardWidths[sizeIndex]) boxWidth = boardWidths[sizeIndex];
			if (maxLines>3) maxLines = 3;
			boxHeight = maxLines*textSizes[sizeIndex] + padding*3;
			if (boxWidth>boardWidths[sizeIndex]) boxWidth = boardWidths[sizeIndex];
			if (boxHeight>boardHeights[sizeIndex]) boxHeight = boardHeights[sizeIndex];
			this.speed = boxWidth/20;
			if (this.speed<1) this.speed = 1;
			scaledWidth = (int)(boxWidth/scaleX);
			scaledHeight = (int)(boxHeight/scaleY);
			for (k0=0; k0<markCounts[2]+1; k0++){
				k1 = (k0==0)? 0 : marks[2][k0-1]+1;
				k2 = (k0==markCounts[2])? length : marks[2][k0];
				// Each line starts at half the spare width, which centres it.
				float len = (boxWidth - lineLengths[k0])/2;
				end = k1;
				while (end<k2){
					if (chars[end]>9){
						charLineShifts[end] = len;
						len += charLengths[end];
					}
					++end;
				}
			}

			// Slot 0 centres the box over coords[0] with its bottom at coords[1]. Slot 1 starts at
			// coords[2] and slot 2 ends at coords[3], both raised a third of the box height. The
			// mirrored set puts each left edge at originX minus the original left edge minus the
			// box width.
			if (group!=null){
				int[] coords = group.anchorPoint();
				offsetsX[0][0] = coords[0] - scaledWidth/2;
				offsetsY[0] = coords[1] - scaledHeight + GameEngine.layout.topMargin;
				offsetsX[0][1] = coords[2];
				offsetsY[1] = coords[1] - scaledHeight/3 + GameEngine.layout.topMargin;
				offsetsX[0][2] = coords[3] - scaledWidth;
				offsetsY[2] = offsetsY[1];
				for (int s=0; s<3; s++) offsetsX[1][s] = -offsetsX[0][s] + group.originX - (int)(boxWidth/scaleX);
			}
			int strokeWidth = strokeWidths[sizeIndex]/2;
			// Inset by half a stroke so the outline stays inside the bitmap.
			this.rect = new RectF(strokeWidth, strokeWidth, boxWidth - strokeWidth, boxHeight - strokeWidth);
			lineShift = 0;
			lineIndex = 0;
			alignText();
			drawFrame();
			if (group!=null){
				frames[0] = group.avatar.getSlotState(8);
				// frames[1] is chosen to differ from the avatar's current state 8.
				if (frames[0]!=1){
					frames[1] = 1;
				}else{
					frames[1] = 0;
				}
				Avatar.HeldItem item = group.avatar.getHeld(0);
				hasItem = (item!=null && item.item==Avatar.items[1]);
			}
			onComplete = resetTask;
		}
		
		private int segmentStart;
		int textY;
		private boolean hasItem;
		private boolean savedFlag;
		int[] frames = new int[2];
		
		/**
		 * Takes the first slot inside designWidth and not above the top, falling back to slot 0.
		 */
		private void pickSlot(){
			if (group==null) return;
			variant = (group.flipped)? 1 : 0;
			int i;
			for (i=0; i<3; i++){
				int x = group.posX + offsetsX[variant][i],
					y = group.posY + offsetsY[i];
				if (x>=0 && x+scaledWidth<=GameEngine.designWidth && y >=0) break;
			}
			if (i>2) i=0;
			slot = i;
		}
		
		/**
		 * Centres the current page within maxLines lines. With 3 lines and text size 26, a
		 * one-line page moves down 26 and a two-line page 13.
		 */
		private void alignText(){
			float lines = Math.min(maxLines, 3);
			int current = lineCounts[lineIndex];
			textY = padding;
			if (current<lines){
				textY += (lines - current)/2*textSizes[sizeIndex];
			}
		}
		
		int sizeIndex = 4;
		
		/**
		 * Clears the whole bitmap, text included, before drawing the box, so any text must be
		 * printed after this call.
		 */
		private void drawFrame(){
			bitmap.eraseColor(Color.TRANSPARENT);
			paint.setStrokeWidth(strokeWidths[sizeIndex]);
			FormView.drawRoundedBox(canvas, paint, rect,
					Color.BLACK,
					Color.YELLOW);
		}
		
	}

}
