/*
 * Runs a whole small-screen game on one full-screen canvas. A self-rescheduling run loop repaints
 * at most every 100 ms, and paint dispatches on the static state number to the splash, menu,
 * loading, play, pause and results screens. All resources come through one shared DataInputStream
 * that setStream replaces and closes. Loading is split into numbered progress steps, so each frame
 * does a little work and can draw a bar. In play, script entries in scriptData spawn and despawn
 * pawns from a fixed pool of 63, and the map is drawn through a wrapping offscreen buffer that
 * repaints only newly exposed tiles.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and only the loop and the canvas callbacks belong to the instance, so
 * one instance is expected; its constructor starts the thread that begins the repaint cycle.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Screen number that paint dispatches on. It starts at 1, whose first frame reads metadata and
	 * sounds before the splash state 0. Change it only through setState, which also resets the
	 * frame counters and keeps the pause timing right.
	 */
	static int state = 1;
	static int levelIndex;
	/**
	 * Counts paints since the last setState. Screens use it for one-time setup on frame 1, for
	 * blinking (frameTick % 8 >= 4 shows text half the time), for timed splash steps and for
	 * scrolling text positions.
	 */
	static int frameTick;
	/**
	 * The first requestExit only raises this flag; the next run call sees it and calls requestExit
	 * again, which then destroys the MIDlet.
	 */
	static boolean exitRequested;
	static int unlockedLevel;
	/**
	 * Wall-clock start of the current level. setState moves it forward by the length of each
	 * pause, so the elapsed time recorded for the results screen leaves paused time out.
	 */
	static long playStartMillis;
	static long pauseStartMillis;
	static int minutes;
	static int seconds;
	static int bonus;
	/**
	 * Results slots that setState fills on entering 19: 0 items collected, 1 elapsed seconds, 2
	 * bonus, 3 health lost. Slots 4 and 5 are stored and restored with checkpoints.
	 */
	static int[] stats = new int[7];
	/**
	 * Points per unit for the stats slot with the same index; the results score uses slot 0 (100
	 * per item) and slot 2 (150 per bonus).
	 */
	static final int[] statMultipliers = { 100, 10, 150, 1, 1, 1 };
	static int[] levelStars;
	static int totalStars;
	static boolean roundWon;
	static long nextRepaintMillis;
	static long nowMillis;
	/**
	 * Key masks that the main menu expects in order. keyCodeToMask gives 128 for key code 55 and
	 * 512 for code 57, so pressing those two keys alternately, four presses in all, toggles
	 * godMode.
	 */
	final int[] cheatKeys = { 128, 512, 128, 512 };
	/**
	 * Position reached in the cheatKeys sequence; any other newly pressed key sets it back to 0.
	 */
	static int cheatStep;
	static Graphics screenGraphics;
	/**
	 * Set to 1 when the ending screen 38 moves on to the scrolling text screen 6, so that screen
	 * finishes on screen 45 instead of the main menu.
	 */
	static int fromEnding;
	/**
	 * True while coming back to the main menu from help, scrolling text, level select or exit
	 * confirmation, so state 7 does not restart sound 2 on its first frame.
	 */
	static boolean keepMenuMusic;
	/**
	 * Screen to go back to from help (22) and exit confirmation (3); the menus on states 7 and 11
	 * set it every frame they run.
	 */
	static int returnState;
	static int pageIndex;
	/**
	 * Once started it counts from 1 up to 16, and drawHud forces a HUD redraw on each of those
	 * frames; 0 means idle.
	 */
	static int shakeTimer = 0;
	static boolean needsRedraw = false;
	public static int lives;
	public static int maxLives;
	static final int[] pauseMenuOptions = { 10, 11, 12, 8, 6, 7 };
	static final int[] fullMenuOptions = { 0, 1, 8, 6, 5, 7 };
	static final int[] mainMenuOptions = { 0, 8, 6, 5, 7 };
	/**
	 * Glyph index of '0' in the font order string; drawText adds a digit's value to it, so '7'
	 * becomes digitBase + 7. The string's order must match the frames of the font bank.
	 */
	static final int digitBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%/_ÁÂÃÊÌÒÔÕÙÚÛÄÖÜß¡¿ÎÈÀÉÓÃñÇïÍ#~$©=®"
			.indexOf('0');
	/**
	 * Glyph index of 'A' in the same order string; drawText maps 'C' to upperBase + 2.
	 */
	static final int upperBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%/_ÁÂÃÊÌÒÔÕÙÚÛÄÖÜß¡¿ÎÈÀÉÓÃñÇïÍ#~$©=®"
			.indexOf('A');
	static final int lowerBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%/_ÁÂÃÊÌÒÔÕÙÚÛÄÖÜß¡¿ÎÈÀÉÓÃñÇïÍ#~$©=®"
			.indexOf('a');
	/**
	 * Highlighted item in the current menu or level list. moveSelection wraps it within the item
	 * count, and setState resets it except when entering or leaving state 3.
	 */
	static int selected;
	/**
	 * Flips between 0 and 2 on every drawOptionMenu call, so the side arrows step outward by 2
	 * pixels on alternate frames.
	 */
	static int slideOffset;
	static Random random;
	/**
	 * The one open input stream that all read helpers use. setStream closes the old stream before
	 * replacing it, so only one resource is open at a time.
	 */
	static DataInputStream dataStream;
	/**
	 * Progress of the current staged loader, 0 to 100. Each band of values selects the step that
	 * the next loader call performs, and the same value sets the length of the loading bar.
	 */
	static int loadProgress;
	/**
	 * Item counter within a loading stage, such as the tile or layer being read; loadLevelStep
	 * also uses it to hold a string record number between two steps.
	 */
	static int loadIndex;
	/**
	 * Bytes of the image pack already passed during layer sprite loading, so each skip is measured
	 * from the stream's current position.
	 */
	static int loadOffset;
	static int recordCount;
	/**
	 * Record start offsets read by readIndex, with entry 0 fixed at 0 and one extra entry marking
	 * the end. setStream drops the array whenever it replaces a stream.
	 */
	static int[] recordOffsets;
	static String mapPath;
	static String tilePath;
	static String levelPathPrefix;
	static String imagePath;
	/**
	 * Exit happens in two steps. The first call only marks the request so the current cycle can
	 * finish; the second, made by run on its next pass, destroys the MIDlet.
	 */
	final void requestExit() {
	    if (!exitRequested) {
	        exitRequested = true;
	    } else {
	        GloftPOPC.instance.notifyDestroyed();
	    }
	}
	/**
	 * Called when the canvas is hidden: sound is silenced and the MIDlet reports itself paused.
	 */
	protected final void hideNotify() {
	    stopSound(0);
	    GloftPOPC.instance.notifyPaused();
	}
	/**
	 * On becoming visible again the HUD is forced to redraw, and a game in progress (state 10)
	 * goes to the pause menu, which also stamps the pause start time.
	 */
	protected final void showNotify() {
	    needsRedraw = true;
	    if (state == 10) {
	        setState(11);
	    }
	}
	/**
	 * Runs once on the thread started by the constructor, then queues itself again with
	 * callSerially, so later passes run in the display's event sequence. Repaints are throttled:
	 * with nextRepaintMillis at 1000, a pass at 1050 does nothing and a pass at 1101 repaints and
	 * moves the deadline to about 1201.
	 */
	public final void run() {
		nowMillis = System.currentTimeMillis();
	    if (!exitRequested) {
	        if (nowMillis > nextRepaintMillis) {
	            nextRepaintMillis = System.currentTimeMillis() + 100L;
	            repaint();
	        }
	        Display.getDisplay(GloftPOPC.instance).callSerially(this);
	    } else {
	        requestExit();
	    }
	}
	static String[] strings;
	static Image[] images;
	static byte[] levelFlags;
	static byte[] typeBanks;
	static byte[] typeLayers;
	static byte[] typeRoles;
	static int partBankCount;
	static int[] partBankOffsets;
	static int tileCount;
	static int[] tileOffsets;
	static int imageCount;
	static int[] imageOffsets;
	static int levelCount;
	static int[] levelOffsets;
	/**
	 * Runs one frame of the current screen. Key edges are worked out first, so every handler in
	 * this frame sees the same justPressed. Any exception thrown by a screen is swallowed, and
	 * keys released early are cleared at the end.
	 */
	protected final void paint(Graphics graphics) {
	    screenGraphics = graphics;
	    frameTick++;
	    // A bit is set only for a key that is down now and was not down at the previous paint, so
	    // holding a key triggers a menu action once.
	    justPressed = ~prevPressed & pressedKeys;
	    prevPressed = pressedKeys;
	    try {
	        switch (state) {
	        case 1:
	            // The first paint in state 1 loads metadata and sounds. The next paint enters the
	            // splash with its counters cleared and no stream open, so loadStep starts from
	            // step 0.
	            if (loadProgress == 0) {
	                loadMeta();
	                loadSounds();
	                loadProgress = 5;
	            } else {
	                setState(0);
	                frameTick = 0;
	                loadProgress = 0;
	                setStream(null);
	            }
	            break;
	        case 0:
	            // The splash is timed by frameTick while loadStep does one loading step per frame.
	            // Ticks 1 to 14 show image 6, then strings 26 to 30 for ten ticks each, image 4
	            // from tick 65, and from tick 75 the sound question.
	            fillBand(graphics, 0, 0, 65);
	            if (loadProgress < 100) {
	                loadProgress = loadStep();
	            }
	            if (frameTick >= 15) {
	                if (frameTick >= 25) {
	                    if (frameTick >= 35) {
	                        if (frameTick >= 45) {
	                            if (frameTick >= 55) {
	                                if (frameTick >= 65) {
	                                    if (frameTick >= 75) {
	                                        drawTextBlock(strings[32],
	                                                0,
	                                                48,
	                                                30 + 1,
	                                                1, 0x14, 16,
	                                                true, 0,
	                                                0);
	                                        drawSoftKeys(
	                                                strings[20],
	                                                strings[19]);
	                                        // 24576 is 8192 | 16384, the left soft key or the fire
	                                        // key, which answers yes to sound; 4096, the right
	                                        // soft key, answers no. Both answers continue to the
	                                        // title screen 58.
	                                        if (
	                                                ((justPressed & 24576) != 0)) {
	                                            soundOn = true;
	                                            playSound(2);
	                                            setState(58);
	                                            break;
	                                        }
	                                        if (((justPressed & 4096) != 0)) {
	                                            soundOn = false;
	                                            setState(58);
	                                            break;
	                                        }
	                                        break;
	                                    }
	                                    // Image 4 is composed into the offscreen buffer once, on
	                                    // its first tick, and then copied to the screen each frame
	                                    // until tick 75.
	                                    if (frameTick == 65) {
	                                        Image img = loadImage(4);
	                                        fillBand(offscreenGraphics,0, 0, 65);
	                                        offscreenGraphics
	                                                .drawImage(img,
	                                                        48,32,3);
	                                        System.gc();
	                                    }
	                                    graphics.drawImage(
	                                            offscreenImage,
	                                            0, 0, 20);
	                                    break;
	                                }
	                                drawTextBlock(strings[30],
	                                        0, 48,
	                                        5, 1,
	                                        20, 16, true,
	                                        0, 0);
	                                break;
	                            }
	                            drawTextBlock(strings[29],
	                                    0, 48,
	                                    5, 1,
	                                    20, 16, true,
	                                    0, 0);
	                            break;
	                        }
	                        drawTextBlock(strings[28],
	                                0, 48,
	                                5, 1,
	                                20, 16, true,
	                                0, 0);
	                        break;
	                    }
	                    drawTextBlock(strings[27], 0,
	                            48, 5, 1,
	                            20, 16, true, 0,
	                            0);
	                    break;
	                }
	                drawTextBlock(strings[26], 0,
	                        48, 5, 1, 20,
	                        16, true, 0, 0);
	                break;
	            }
	            // Before tick 15 the first image is decoded into the offscreen buffer only on
	            // frame 1 and then copied each frame.
	            if (frameTick == 1) {
	                Image img = loadImage(6);
	                fillBand(offscreenGraphics, 0, 0,
	                        65);
	                offscreenGraphics.drawImage(img,
	                        48, 32, 3);
	            }
	            graphics.drawImage(offscreenImage, 0,
	                    0, 20);
	            break;
	        // Title screen: the background images are composed into the offscreen buffer on frame
	        // 1 and copied each frame under a blinking prompt. Any newly pressed key opens the
	        // main menu.
	        case 58:
	            fillBand(graphics, 0, 0, 65);
	            if (frameTick == 1) {
	                fillBand(offscreenGraphics, 0, 0, 65);
	                Image img = loadImage(7);
	                offscreenGraphics.drawImage(img, 3, 6, 0);
	                Image img1 = loadImage(5);
	                offscreenGraphics.drawImage(img1, 48, 30 + 25, 17);
	                System.gc();
	            }
	            graphics.setClip(0, 0, 96, 65);
	            graphics.drawImage(offscreenImage, 0, 0, 20);
	            if (frameTick % 8 >= 4) {
	                drawTextBlock(strings[39], 0, 48, 30 + 16, 1,
	                        20, 16, true, 0, 0);
	            }
	            if (anyKeyPressed()) {
	                setState(7);
	            }
	            break;
	        // Exit confirmation: the left soft key quits through requestExit, and the right soft
	        // key returns to the screen that opened it.
	        case 3:
	            fillBand(graphics, 0, 0, 65);
	            drawTextBlock(strings[35], 0, 48, 25, 1, 2, 16, false, 0, 0);
	            drawSoftKeys(strings[20], strings[19]);
	            if ((0x2000 & justPressed) != 0) {
	                requestExit();
	                break;
	            }
	            if ((0x1000 & justPressed) != 0) {
	                setState(returnState);
	            }
	            break;
	        case 6:
	            fillBand(graphics, 0, 0, 65);
	            // Scrolling text: the block starts at y = 30 + 35 = 65 and rises 2 pixels per
	            // frame, and drawTextBlock reports true once its last line has passed above the
	            // top. The right soft key skips ahead.
	            if (
	                    ((justPressed & 4096) != 0)

	                    || drawTextBlock(strings[33], 0, 48, 30 + (35 - frameTick * 2), 1, 100, 16, true, 0, 0)) {
	                if (fromEnding == 1) {
	                    fromEnding = 0;
	                    setState(45);
	                } else {
	                    setState(7);
	                }
	            }
	            // Black bands over the top and bottom 13 pixels hide the text as it scrolls under
	            // the title and soft-key rows.
	            fillBand(graphics, 0, 0, -17 + 30);
	            fillBand(graphics, 0, 47 + 5, -17 + 30);
	            drawSoftKeys(strings[18], strings[15]);
	            break;
	        // Main menu. On frame 1 the background is composed again, and sound 2 starts unless
	        // keepMenuMusic shows that the player came back from a submenu.
	        case 7:
	            fillBand(graphics, 0, 0, 65);
	            if (frameTick == 1) {
	                fillBand(offscreenGraphics, 0, 0, 65);
	                Image img = loadImage(7);
	                offscreenGraphics.drawImage(img, 3, 6, 0);
	                Image img1 = loadImage(5);
	                offscreenGraphics.drawImage(img1, 48, 30 + 20, 17);
	                System.gc();
	                if (!keepMenuMusic) {
	                    playSound(2);
	                }
	                keepMenuMusic = false;
	            }
	            graphics.setClip(0, 0, 96, 65);
	            graphics.drawImage(offscreenImage, 0, 0, 20);
	            // Cheat entry: a key matching the next mask in cheatKeys advances cheatStep, and
	            // after the fourth match godMode flips. Any other key restarts the sequence.
	            if (((justPressed & cheatKeys[cheatStep]) != 0)) {
	                cheatStep++;
	                if (cheatStep >= 4) {
	                    godMode = !godMode;
	                    cheatStep = 0;
	                }
	            } else if (anyKeyPressed()) {
	                cheatStep = 0;
	            }
	            // The level-select item (id 1) appears only once more than one stage is unlocked,
	            // or when godMode is on.
	            int[] items = maxStage > 1 ? fullMenuOptions : mainMenuOptions;
	            if (godMode) {
	                items = fullMenuOptions;
	            }
	            // Turning godMode off can shorten the list under the selection; both lists end in exit.
	            if (selected >= items.length) {
	                selected = items.length - 1;
	            }
	            drawOptionMenu(items);
	            moveSelection(items.length);
	            onMenuAction(items[selected]);
	            returnState = 7;
	            System.gc();
	            break;
	        // Ending screen, reached from nextStage. Confirming goes through the scrolling text
	        // with fromEnding = 1, so that screen ends on screen 45.
	        case 38:
	            fillBand(graphics, 0, 0, 65);
	            drawTextBlock(strings[24],
	                    0, 48,
	                    30 + 2, 1, levelCount, 16,
	                    true, 0, 0);
	            drawTextBlock(strings[21],
	                    0, 2,
	                    30 + 25, 4, 1,
	                    16, false, 0, 0);
	            if (
	                    ((justPressed & 24576) != 0)

	            ) {
	                try {
	                    fromEnding = 1;
	                    setState(6);
	                } catch (Exception ex) {
	                    ex.printStackTrace();
	                }
	            }
	            break;
	        case 39:
	            // The story text is shown only when levelIndex is 0; any other level goes straight
	            // to play. The text rises 2 pixels per frame and starts again at the bottom once
	            // it has scrolled off, until a key is pressed. The timer starts only when play
	            // begins.
	            if (levelIndex == 0) {
	                fillBand(graphics, 0, 0, 65);
	                if (drawTextBlock(strings[59], 0, 48, 65 - frameTick * 2, 1, 100, 16, true, 0, 0)) {
	                    frameTick = 0;
	                }
	                fillBand(graphics, 0, 0, 13);
	                fillBand(graphics, 0, 47, 18);
	                if (frameTick % 8 >= 4) {
	                    drawTextBlock(strings[39], 0, 48, 50, 1, 20, 16, true, 0, 0);
	                }
	                if (anyKeyPressed()) {
	                    setState(10);
	                    playStartMillis = System.currentTimeMillis();
	                }
	                break;
	            }
	            setState(10);
	            playStartMillis = System.currentTimeMillis();
	            break;
	        // Final message after the scrolling text; confirming returns to the main menu.
	        case 45:
	            fillBand(graphics, 0, 0, 65);
	            drawTextBlock(strings[71],
	                    0, 48,
	                    10, 1, 14, 16,
	                    true, 0, 0);
	            drawTextBlock(strings[21],
	                    0, 2,
	                    30 + 25, 4, 1,
	                    16, false, 0, 0);
	            if (
	                    ((justPressed & 24576) != 0)

	            ) {
	                setState(7);
	            }
	            break;
	        case 8:
	            if (godMode) {
	                maxStage = levelCount;
	            }
	            fillBand(graphics, 0, 0, 65);
	            int top = (65- 7 * levelCount
	            * 4/ 3) / 2;
	            int count = maxStage > 0 ? maxStage : 1;
	            String label = "";
	            for (int idx = 0; idx
	            < count; idx++) {
	            	label = strings[40]
	                        + " " + (idx + 1);
	                drawTextBlock(label, 0, 48
	                        - label.length() * 5/2,
	                        top + 9 * idx, 4, levelCount,
	                        16, true, 0, 0);
	            }
	            // The arrow is placed from the width of the last label drawn, about 5 pixels per
	            // character. This matches every line while the stage numbers have the same digit
	            // count.
	            int arrowX = 48 - label.length() * 5/2
	            - 5 - 2;
	            int arrowY = top + (selected
	            * 9) + 3;
	            drawSprite(screenGraphics, 83, arrowX,
	                    arrowY - 4, 0,
	                    paletteIndex[0]);
	            drawSoftKeys(strings[18],
	                    strings[16]);
	            moveSelection(count);
	            // Confirm stores the chosen level and starts loading it; the selection resets so
	            // the next menu opens on its first item.
	            if (((justPressed & 24576) != 0)) {
	                levelIndex = selected;
	                selected = 0;
	                setState(9);
	            } else if (
	                    ((justPressed & 4096) != 0)

	            ) {
	                selected = 0;
	                setState(7);
	            }
	            break;
	        case 9:
	            // Level loading does one loadLevelStep per frame. At 100 the level starts fresh:
	            // restoreCheckpoint(1) resets the counters and the checkpoint, and input is
	            // cleared so keys held during loading do not act in play.
	            if (
	                    (loadProgress = loadLevelStep
	                    (levelIndex)) >= 100) {
	                loadProgress = 0;
	                restoreCheckpoint(1);
	                startLevel();
	                needsRedraw = true;
	                shakeTimer = 0;
	                resetInput();
	                setState(39);
	            } else {
	                fillBand(graphics, 0, 0, 65);
	                drawTextBlock(strings[62
	                    + levelIndex], 0, 48,
	                    30 + 1, 1, 2, 16, false, 0, 0);
	                // The loading bar grows to 76 pixels: at 50 percent it runs from x 10 to x 48.
	                graphics.setColor(
	                	16777215);
	                graphics.drawLine(10, 61, 10 + 76
	                    * loadProgress / 100, 61);
	            }
	            break;
	        case 10:
	            // Play: pawns are updated and drawn, then the HUD. In godMode the 0 key (mask 1)
	            // ends the round at once unless the player is in action 33. The left soft key
	            // pauses; a won round frees the level data before the results screen.
	            updatePawns();
	            graphics.translate(0, 0);
	            drawPawns(graphics);
	            if (godMode && player.action != 33
	                    && ((justPressed & 1) != 0)) {
	                playSound(0);
	                roundWon = true;
	            }
	            graphics.translate(0, 0);
	            drawHud(graphics);
	            // The small triangle over the left soft key is drawn in opaque red (ARGB
	            // 0xFFFF0000).
	            DirectUtils.getDirectGraphics(screenGraphics).fillTriangle(3, 59, 9, 59, 6, 62, -65536);
	            if (((justPressed & 8192) != 0)) {
	                setState(11);
	            }
	            else if (roundWon) {
	                releaseLevel();
	                roundWon = false;
	                setState(19);
	            }
	            break;
	        case 11:
	            // Pause: the frozen scene is drawn again each frame, with a black panel over the
	            // bottom 30 pixels for the item carousel.
	            graphics.translate(0, 0);
	            drawPawns(graphics);
	            graphics.translate(0,
	                    0);
	        	graphics.setClip(0, 35, 96 , 30);
	            graphics.setColor(0);
	            graphics.fillRect(0, 35, 96 , 30);
	            drawHud(graphics);
	            drawOptionMenu(pauseMenuOptions);
	            moveSelection(pauseMenuOptions.length);
	            onMenuAction(pauseMenuOptions
	                    [selected]);
	            returnState = 11;
	            break;
	        case 12:
	            // Restart from the saved checkpoint. The script data and counters return to their
	            // checkpoint values, and the level rebuilds its pawns from an empty pool.
	            restoreCheckpoint(0);
	            startLevel();
	            needsRedraw = true;
	            shakeTimer = 0;
	            resetInput();
	            setState(10);
	            break;
	        case 24:
	            fillBand(graphics, 0, 0, 65);
	            // Retry prompt with the text centred on 7 lines of 9 pixels. An empty string
	            // counts as 1 line, so for a 3-line message top = (7 - (1 + 3 + 1) - 1) * 9 / 2 =
	            // 4 and the text starts at y 13. The left soft key retries from the checkpoint,
	            // and the right soft key leaves for the menu.
	            int emptyLines = countLines("", 0, 16, false);
	            int top1 = (7
	                    - (emptyLines + countLines(strings[38], 0, 16, false) + 1) - 1) * 9 / 2;
	            if (top1 < 1) {
	                top1 = 1;
	            }
	            drawTextBlock(strings[38], 0, 48, top1
	                    + 0 + emptyLines *
	                    9, 1, 20, 16, false,
	                    0, 0);
	            drawSoftKeys(strings[20],
	                    strings[19]);
	            if ((0x2000 & justPressed) != 0) {
	                setState(12);
	            } else if (
	                    ((justPressed & 4096) != 0)

	            ) {
	                releaseLevel();
	                setState(7);
	            }
	            break;
	        case 19:
	            // Results: rows at y 20, 28, 36 and 44. The score counts up over the first 10
	            // frames, and fire continues only after that.
	            fillBand(graphics, 0, 0, 65);
	            graphics.setColor(0);
	            graphics.fillRect(0, 21, 96, 31);
	        	graphics.setColor(16777215);
	            graphics.drawLine(0, 3, 96, 3);
	            graphics.drawLine(0, 16, 96, 16);
	            graphics.drawLine(0, 52, 96, 52);
	            if (frameTick % 8 >= 4) {
	                drawTextBlock(strings[57], 0, 48, 52 + 4,
	                        1, 20, 16, true, 1, 0);
	            }
	            drawTextBlock(strings[42], 0, 48, 5 + 3, 1,
	                    1, 20, false, 1, 0);
	            for (int idx1 = 0; idx1
	            < 4; idx1 += 1) {
	                if ((idx1 != 1)) {
	                    drawTextBlock(strings[43 + idx1],
	                            0, 1, 6 + idx1 * 8
	                                    + 14, 4, 1, 16, false, 1, 0);
	                }
	                if (idx1 != 1 && idx1 != 3) {
	                    drawTextBlock(stats[idx1]
	                            * statMultipliers[idx1] + "",
	                            0, 91, 6 + idx1 * 8
	                                    + 14, 8, 1, 16, false, 1, 0);
	                }
	            }
	            // Score = time bonus (450 minus the seconds, when under 450) + 100 per item + 150
	            // per bonus. With 200 seconds, 12 items and 3 bonuses this is 250 + 1200 + 450 =
	            // 1900, shown as 950 at frameTick 5.
	            long score = 0;
	            if (frameTick < 10) {
	                if (stats[1] < 450) {
	                    score = (450 - stats[1] +
	                            stats[0] *
	                                    statMultipliers[0] + stats[2]
	                            * statMultipliers[2]) * frameTick
	                            / 10;
	                } else {
	                    score = (stats[0] *
	                            statMultipliers[0] + stats[2]
	                            * statMultipliers[2])
	                            * frameTick / 10;
	                }
	            } else {
	                if (stats[1] < 450) {
	                    score = 450 - stats[1] +
	                            stats[0] *
	                                    statMultipliers[0] + stats[2]
	                            * statMultipliers[2];
	                } else {
	                    score = stats[0] *
	                            statMultipliers[0] + stats[2]
	                            * statMultipliers[2];
	                }
	            }
	            // Elapsed time is shown as (m:ss), with a leading zero below 10 seconds.
	            drawTextBlock("(" + minutes + ":", 0,
	                    15, 15 + 13, 8, 1, 16,
	                    false, 1, 0);
	            if (seconds >= 10) {
	                drawTextBlock(seconds + ")", 0,
	                        15, 15 + 13, 4, 1, 16,
	                        false, 1, 0);
	            } else {
	                drawTextBlock("0" + seconds + ")",
	                        0, 15, 15 + 13, 4, 1,
	                        16, false, 1, 0);
	            }
	            drawTextBlock(score + "", 0, 91,
	                    15 + 29, 8, 1, 16, false,
	                    1, 0);
	            if (stats[1] < 450) {
	                drawTextBlock((450 - stats[1])
	                        + "", 0, 91, 15 + 13,
	                        8, 1, 16, false, 1, 0);
	            } else {
	                drawTextBlock("0", 0, 91,
	                        15 + 13, 8, 1, 16, false,
	                        1, 0);
	            }
	            if (((justPressed & 16384) != 0)
	                    && frameTick >= 10) {
	                nextStage();
	            }
	            break;
	        case 22:
	            // Help: three pages from strings 48 to 50, each centred on the screen. Left (16)
	            // goes back and right (64) goes forward with wrap, so from page 0 left gives (0 +
	            // 2) % 3 = 2.
	            fillBand(graphics, 0, 0, 65);
	            String page = strings[48 + pageIndex];
	            int top2 = (7
	                    - countLines(page, 0,
	                            16, true) - 1) * 9 / 2;
	            if (top2 < 1) {
	                top2 = 1;
	            }
	            drawTextBlock(page,
	                    0, 48, top2, 1, 14,
	                    16, true, 0, 0);
	            drawTextBlock((pageIndex + 1) + "-3", 0, 46,
	                    56, 1, 20, 16, true,
	                    0, 0);
	            drawSprite(screenGraphics, 84, 32, 55, 0, paletteIndex[0]);
	            drawSprite(screenGraphics, 83, 55, 55, 0, paletteIndex[0]);
	            drawSoftKeys(strings[18],
	                    strings[15]);
	            if (((justPressed & 4096) != 0)

	            ) {
	                setState(returnState);
	            } else if ((0x0010 & justPressed) != 0) {
	                pageIndex = (pageIndex + 2) % 3;
	            } else if ((0x0040 & justPressed) != 0) {
	                pageIndex = (pageIndex + 1) % 3;
	            }
	            break;
	        case 27:
	            // Quit confirmation over the paused scene: the left soft key frees the level and
	            // returns to the main menu, and the right soft key goes back to pause.
	            graphics.translate(0, scrollOffsetY);
	            drawPawns(graphics);
	            graphics.translate(0,
	                    -scrollOffsetY);
	            screenGraphics.setClip(0, 35, 96 , 30);
	            screenGraphics.setColor(0);
	            screenGraphics.fillRect(0, 35, 96 , 30);
	            drawHud(graphics);
	            drawTextBlock(strings[36],
	                    0, 48,
	                    30 + 13, 1, 2, 16,
	                    false, 0, 0);
	            drawSoftKeys(strings[20],
	                    strings[19]);
	            if (((justPressed & 8192) != 0)) {
	                releaseLevel();
	                setState(7);
	            } else if (
	                    ((justPressed & 4096) != 0)

	            ) {
	                setState(11);
	            }
	            break;
	        case 28:
	            // Restart confirmation: the left soft key moves to state 12 after
	            // restoreCheckpoint(1) has made the pristine level data the checkpoint, so the
	            // restore that state 12 runs becomes a full restart.
	            graphics.translate(0,
	                    scrollOffsetY);
	            drawPawns(graphics);
	            graphics.translate(0, -scrollOffsetY);
	        	screenGraphics.setClip(0, 35, 96 , 30);
	            screenGraphics.setColor(0);
	            screenGraphics.fillRect(0, 35, 96 , 30);
	            drawHud(graphics);
	            drawTextBlock(strings[13],
	                    0, 48,
	                    30 + 13, 1, 2, 16,
	                    false, 0, 0);
	            drawSoftKeys(strings[20],
	                    strings[19]);
	            if (((justPressed & 8192) != 0)) {
	                setState(12);
	                restoreCheckpoint(1);
	            } else if (
	                    ((justPressed & 4096) != 0)

	            ) {
	                setState(11);
	            }
	            break;
	        }
	    } catch (Exception ex) {
	        // An exception in a screen only ends that frame's drawing; the godMode tag and the key
	        // bookkeeping below still run.
	        ;
	    }
	    if (godMode) {
	        graphics.setClip(77 - 11, 2, 30, 15);
	        graphics.setColor(65280);
	        graphics.drawString("GOD", 77 - 11, 2, 0);
	    }
	    // Keys released before any paint saw them are removed here, after one frame as held, so a
	    // quick tap still registers.
	    pressedKeys &= ~releasedKeys;
	    releasedKeys = 0;
	}
	/**
	 * Reads image number index from the image pack: it skips to imageOffsets[index] and decodes
	 * the bytes up to the next offset, so offsets 100 and 350 give a 250-byte image. Returns null
	 * if any step fails. The shared stream is replaced, so no other load may be using it.
	 */
	final Image loadImage(int index) {
		Image image = null;
	    try {
	        setStream(new DataInputStream(
	                "".getClass()
	                        .getResourceAsStream(imagePath)));
	        skipBytes(imageOffsets[index]);
	        byte[] data = new byte[imageOffsets[index + 1]
	                - imageOffsets[index]];
	        readFully(data);
	        setStream(null);
	        System.gc();
	        image = Image.createImage(data, 0, data.length);
	    } catch (Exception ex) {
	        ;
	    }
	    return image;
	}
	/**
	 * Leaves the clip set to the band, so later drawing must set its own clip.
	 */
	public static final void fillBand(Graphics graphics, int color, int y, int height) {
	    graphics.setClip(0, y, 96, height);
	    graphics.setColor(color);
	    graphics.fillRect(0, y, 96, height);
	}
	/**
	 * Central state change. It resets the frame and page counters, and it keeps the selection when
	 * entering or leaving state 3 so the exit prompt returns to the same menu item. The pause
	 * timing reads the old state, so it must run before state is overwritten.
	 */
	static final void setState(int next) {
	    frameTick = 0;
	    pageIndex = 0;
	    if (next != 3 && state != 3) {
	        selected = 0;
	    }
	    // Leaving the retry prompt for the pause menu is refused, but only after the counters
	    // above have already been cleared.
	    if (state == 24 && next == 11) {
	        return;
	    }
	    // Leaving pause adds the paused span to the start time: 30 seconds in pause moves
	    // playStartMillis 30 seconds later.
	    if (state == 11) {
	        playStartMillis += System.currentTimeMillis()
	                - pauseStartMillis;
	    }
	    if (next == 11) {
	        pauseStartMillis = System.currentTimeMillis();
	    }
	    // Snapshot for the results screen. 3725 elapsed seconds give 62 minutes, capped to 59, and
	    // 5 seconds.
	    if (next == 19) {
	        stats[2] = bonus;
	        stats[3] = Pawn.maxHealth
	                - player.health;
	        stats[0] = Pawn.collected;
	        stats[1] = (int) ((System
	                .currentTimeMillis() - playStartMillis) / 1000L);
	        minutes = stats[1] / 60;
	        if (minutes >= 60) {
	            minutes = 59;
	        }
	        seconds = stats[1] % 60;
	        Pawn.collected = 0;
	    }
	    if (next == 9) {
	        loadProgress = 0;
	    }
	    state = next;
	    // Entering level loading records the chosen stage as current and saves progress.
	    if (state == 9) {
	        currentStage = levelIndex;
	        saveProgress();
	    }
	    if (state == 22) {
	        pageIndex = 0;
	    }
	    if (next == 22 || next == 6 || next == 8
	            || next == 3) {
	        keepMenuMusic = true;
	    }
	    if (next == 45) {
	        keepMenuMusic = false;
	    }
	}
	/**
	 * Rectangles are [left, top, right, bottom] with inclusive edges. One whose left equals its
	 * right counts as empty and never overlaps. [0,0,10,10] and [10,5,20,20] overlap because they
	 * share the edge at x 10.
	 */
	static final boolean rectsOverlap(short[] rectA, short[] rectB) {
	    if (rectA[0] != rectA[2] && rectB[0] != rectB[2]
	            && rectA[0] <= rectB[2]
	            && rectA[2] >= rectB[0]
	            && rectA[1] <= rectB[3]
	            && rectA[3] >= rectB[1]) {
	        return true;
	    }
	    return false;
	}
	/**
	 * Grows rectA in place to the bounding box of both rectangles; rectB is not changed.
	 */
	static final void unionRect(short[] rectA, short[] rectB) {
	    rectA[0] = rectA[0] < rectB[0] ? rectA[0]
	            : rectB[0];
	    rectA[1] = rectA[1] < rectB[1] ? rectA[1]
	            : rectB[1];
	    rectA[2] = rectA[2] > rectB[2] ? rectA[2]
	            : rectB[2];
	    rectA[3] = rectA[3] > rectB[3] ? rectA[3]
	            : rectB[3];
	}
	static final void offsetRect(short[] rect, int offsetX, int offsetY) {
	    rect[0] += offsetX;
	    rect[2] += offsetX;
	    rect[1] += offsetY;
	    rect[3] += offsetY;
	}
	/**
	 * Distance estimate without a square root: dx + dy minus about five eighths of the smaller
	 * one. For (30, 40): 70 - 15 - 7 + 3 = 51, against a true 50.
	 */
	static final int approxDistance(int dx, int dy) {
	    dx = dx >= 0 ? dx : -dx;
	    dy = dy >= 0 ? dy : -dy;
	    int min = dx > dy ? dy : dx;
	    return dx + dy - (min >> 1)
	            - (min >> 2) + (min >> 3);
	}
	/**
	 * Walks the segment in 8.8 fixed point, about twice for every 8-pixel tile crossed, and
	 * returns false if any sample lands on a tile for which tileAt gives 10. For (0,0) to
	 * (40,-16): steps = max(5, 2) * 2 = 10, each moving 4 pixels in x and about -1.6 in y. The
	 * start point is not tested, but the end point is.
	 */
	static final boolean lineClear(int x0, int y0, int x1, int y1) {
	    int dx = x1 - x0;
	    int dy = y1 - y0;
	    int steps = (Math.max(
	            Math.abs(dx / 8),
	            Math.abs(dy / 8))) << 1;
	    if (steps < 1) {
	        steps = 1;
	    }
	    int stepX = (dx << 8) / steps;
	    int stepY = (dy << 8) / steps;
	    int px = x0 << 8;
	    int py = y0 << 8;
	    for (int s = 0; s < steps; s++) {
	        px += stepX;
	        py += stepY;
	        int tx = (px >> 8) / 8;
	        int ty = (py >> 8) / 8;
	        if (10
	                == Pawn.tileAt(tx, ty)) {
	            return false;
	        }
	    }
	    return true;
	}
	/**
	 * The HUD is drawn only while needsRedraw is set. Hearts and lives use the part bank named
	 * by typeBanks[4], and the item counter uses typeBanks[3].
	 */
	final void drawHud(Graphics graphics) {
	    byte hudBank = typeBanks[4];
	    if (shakeTimer > 0 && shakeTimer < 16) {
	        shakeTimer++;
	        needsRedraw = true;
	    }
	    if (needsRedraw) {
	        graphics.setClip(0, 0, 96, 0);
	    	graphics.setColor(0);
	        graphics.fillRect(0, 0, 96, 0);
	        // One heart per point of maximum health, 7 pixels apart from x 0: part 3 for health
	        // still held and part 2 for the rest.
	        for (int idx = 0; idx < Pawn.maxHealth;
	                idx++) {
	            if (idx < player.health) {
	                drawPart(3, 0 + idx
	                        * 7, 3, false,
	                        hudBank);
	            }  else if (
	                    idx < Pawn.maxHealth) {
	                drawPart(2, 0 + idx
	                        * 7, 3, false,
	                        hudBank);
	            }
	        }
	        int lx = 0;
	        if (maxLives != 0
	                && Pawn.showLives) {
	            // Lives are drawn leftward from the right edge, at x 88, 81, 74 and so on: part 1
	            // for lives left and part 0 for lives lost.
	            while (lx < maxLives) {
	                if (lx < lives) {
	                    drawPart(1, 96
	                            - (lx * 7 + 8), 3,
	                            false, hudBank);
	                } else if (lx < maxLives) {
	                    drawPart(0, 96
	                            - (lx * 7 + 8), 3,
	                            false, hudBank);
	                }
	                lx++;
	            }
	        }
	        int collectedCount = Pawn.collected;
	        byte digitBank = typeBanks[3];
	        drawPart(22, 46, 13, false,
	                digitBank);
	        // The counter shows two digits as part 12 + digit, so 37 draws parts 15 and 19.
	        drawPart(12 + collectedCount / 10, 54, 10, false,
	                digitBank);
	        drawPart(12 + collectedCount % 10, 61, 10, false,
	                digitBank);
	    }
	}
	/**
	 * Draws up to `lines` lines from y, 9 pixels apart. Returns true only when the text ends on a
	 * line above the screen, which the scrolling screens use to tell that the block has gone.
	 * Lines at y 0 or above the top are skipped, and a line below 65 stops drawing and returns
	 * false. The font is bank paletteIndex[0], and anim picks its animation through
	 * setSpriteAnim.
	 */
	static final boolean drawTextBlock(
	        String text, int start, int x, int y, int align, int lines,
	        int spacing, boolean pipeWrap, int unusedA, int anim) {
	    if (paletteIndex[0] == -1) {
	        paletteIndex[0] = 0;
	    }
	    setSpriteAnim(anim, paletteIndex[0]);
	    screenGraphics.setClip(0, 0, 96, 65);
	    int end = start;
	    int length = text.length();
	    for (int line = 0; line < lines; line++) {
	        // With pipeWrap each line runs to the next '|'. Otherwise a line takes `spacing`
	        // characters and backs up to the last space: for "GAME OVER TRY AGAIN NOW" with 16,
	        // position 16 is not a space, so it backs up to 13 and the first line is "GAME OVER
	        // TRY " (end 14).
	        if (pipeWrap) {
	            for (; end < length
	                    && text.charAt(end) != '|'; end++) {
	                ;
	            }
	        } else if ((end += spacing) < length) {
	            for (; end > start
	                    && text.charAt(end) != ' '; end--) {
	                ;
	            }
	            if (end > start) {
	                end++;
	            }
	        } else {
	            end = length;
	        }
	        if (y > 65) {
	            return false;
	        }
	        if (y > 0) {
	            drawText(text, start, end, x, y, align, -1);
	        }
	        if (end == length) {
	            if (y < 0) {
	                return true;
	            }
	            return false;
	        }
	        y += 9;
	        // Steps over the '|' so that the next line starts after it.
	        if (pipeWrap) {
	            end++;
	        }
	        start = end;
	    }
	    if (y < 0) {
	        return true;
	    }
	    return false;
	}
	/**
	 * Works in two passes. The first maps each character to a glyph index and adds up the width
	 * for alignment (1 centres on x, 8 ends at x, 4 starts at x); the second draws. Glyph 0, the
	 * space, is a 2-pixel gap. Characters missing from the order string get -1 and are neither
	 * drawn nor advanced over. `spacing` is added after every other glyph.
	 */
	static final void drawText(String text, int start, int end, int x, int y, int align, int spacing) {
	    int cursorX = x;
	    short[] glyphs = new short[text.length()];
	    int total = 0;
	    char ch = 0;
	    int glyph = 0;
	    for (int idx = start; idx < end; idx++) {
	        if ((ch = text.charAt(idx)) >= 'a'
	                && ch <= 'z') {
	            glyph = ch - 97
	                    + lowerBase;
	        } else if (ch >= 'A' && ch <= 'Z') {
	            glyph = ch - 65
	                    + upperBase;
	        } else if (ch >= '0' && ch <= '9') {
	            glyph = ch - 48
	                    + digitBase;
	        } else {
	            glyph = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%/_ÁÂÃÊÌÒÔÕÙÚÛÄÖÜß¡¿ÎÈÀÉÓÃñÇïÍ#~$©=®"
	                    .indexOf(ch);
	        }
	        glyphs[idx - start] = (short) glyph;
	        if (glyph >= 0 && align != 4) {
	            if (glyph == 0) {
	                total += 2;
	            } else {
	                // A glyph's width is the first byte of its pair in spriteRects for the font
	                // bank.
	                total += spriteRects[paletteIndex[0]][glyph << 1] + spacing;
	            }
	        }
	    }
	    if (align == 8) {
	        cursorX = x - total;
	    } else if (align == 1) {
	        cursorX = x - (total >> 1);
	    }
	    for (int idx = start; idx < end; idx++) {
	        int glyphIndex;
	        if ((glyphIndex = glyphs[idx
	                - start]) > 0) {
	            // The second byte, the glyph's height, bottom-aligns the glyphs on a line: a
	            // 5-pixel glyph on a line at y 10 is drawn from y 10 + 7 - 5 - 1 = 11.
	            byte glyphHeight = spriteRects[paletteIndex[0]][1
	                    + (glyphIndex << 1)];
	            drawSprite(screenGraphics, glyphIndex, cursorX, y
	                    + 7 - glyphHeight
	                    - 1, 0,
	                    paletteIndex[0]);
	        }
	        if (glyphIndex >= 0) {
	            if (glyphIndex == 0) {
	                cursorX += 2;
	            } else {
	                cursorX += spriteRects[paletteIndex[0]][glyphIndex
	                        << 1]
	                        + spacing;
	            }
	        }
	    }
	}
	/**
	 * Counts the lines that drawTextBlock would make with the same wrapping rules, without
	 * drawing. "A|B|C" with pipeWrap gives 3, and an empty string gives 1.
	 */
	static final int countLines(String text, int start, int width, boolean pipeWrap) {
	    int pos = start;
	    int length = text.length();
	    int lines = 0;
	    while (true) {
	        if (pipeWrap) {
	            for (; pos < length
	                    && text.charAt(pos) != '|'; pos++) {
	                ;
	            }
	        } else if ((pos += width) < length) {
	            for (; pos
	                    > start && text.charAt(pos) != ' '; pos--) {
	                ;
	            }
	            if (pos > start) {
	                pos++;
	            }
	        } else {
	            pos = length;
	        }
	        lines++;
	        if (pos == length) {
	            break;
	        }
	        if (pipeWrap) {
	            pos++;
	        }
	        start = pos;
	    }
	    return lines;
	}
	/**
	 * Draws the soft-key labels on the bottom row at y 58: the second argument left-aligned at x
	 * 2, and the first right-aligned so it ends at x 94.
	 */
	final void drawSoftKeys(String rightLabel,
	                                                   String leftLabel) {
	    drawTextBlock(leftLabel, 0, 2, 58,
	            4, 1, 16, false, 1, 0);
	    drawTextBlock(rightLabel, 0, 96 - 2,
	            58, 8, 1, 16, false, 1, 0);
	}
	/**
	 * Shows only the selected item, centred at y 43, with arrow sprites 84 and 83 on either side.
	 * Item ids are used directly as string indexes; item 8 also gets the on or off word appended.
	 */
	final void drawOptionMenu(int[] items) {
	    slideOffset = 2 - slideOffset;
	    String label = strings[items[selected
	                                                                  ]];
	    if (items[selected
	              ] == 8) {
	        label = label
	                + strings[soundOn ? 19
	                          : 20];
	    }
	    drawTextBlock(label, 0, 48,
	            43, 1, 1, 16, false, 0, 0);
	    // Label width is taken as 5 pixels per character plus two characters, less 4: a
	    // 10-character label gives 56, which puts the left arrow at x 16 or 14 as slideOffset
	    // alternates.
	    int width = (label.length() + 2) * 5;
	    screenGraphics.setClip(0, 0, 96, 65);
	    width -= 4;
	    drawSprite(screenGraphics, 84, 48
	            - width / 2 - slideOffset - 4, 42, 0, paletteIndex[0]);
	    drawSprite(screenGraphics, 83,48+
	    width / 2 + slideOffset + 4 - 5, 42, 0, paletteIndex[0]);
	    drawSoftKeys(strings[15],
	            strings[16]);
	}
	/**
	 * Masks 4 and 16 move back and masks 64 and 256 move forward, with wrap, so forward from count
	 * - 1 gives 0. Returns whether the selection moved.
	 */
	final boolean moveSelection(int count) {
	    if (
	            ((justPressed & (16 | 4)) != 0)
	    ) {
	        selected--;
	        if (selected < 0) {
	            selected = count - 1;
	        }
	        return true;
	    }
	    if (
	            ((justPressed & (256 | 64)) != 0)
	    ) {
	        selected++;
	        if (selected >= count) {
	            selected = 0;
	        }
	        return true;
	    }
	    return false;
	}
	/**
	 * Acts on the highlighted id when fire or the left soft key was just pressed. Each id matches
	 * the value in the menu arrays and the string index drawn for it.
	 */
	final void onMenuAction(int action) {
	    if (
	            ((justPressed & 24576) != 0)

	    ) {
	        // For the sound toggle, which stays in the same state, -1 makes the screen's frame-1
	        // setup run again on the second paint after; every other case goes through setState,
	        // which resets frameTick to 0.
	        frameTick = -1;
	        switch (action) {
	        case 10:
	            setState(10);
	            break;
	        case 11:
	            setState(27);
	            break;
	        case 12:
	            setState(28);
	            break;
	        case 5:
	            setState(6);
	            break;
	        case 8:
	            soundOn = !soundOn;
	            if (!soundOn) {
	                stopSound(0);
	            } else if (state == 11) {
	                playSound(6);
	            }
	            break;
	        case 1:
	            setState(8);
	            break;
	        case 0:
	            levelIndex = 0;
	            setState(9);
	            break;
	        case 6:
	            setState(22);
	            break;
	        case 7:
	            System.gc();
	            setState(3);
	            break;
	        }
	    }
	}
	/**
	 * Result lies in the inclusive range: randRange(3, 5) gives abs(n) % 3 + 3, so 3, 4 or 5.
	 */
	static final int randRange(int min, int max) {
	    return Math.abs(random
	            .nextInt()) % (max - min + 1)
	            + min;
	}
	/**
	 * Fills three lookup tables from pack record 3 as big-endian shorts: 33, 65 and 65 entries, in
	 * that order. A failure is ignored and leaves the remaining entries zero.
	 */
	static final void loadGameData() {
	    random = new Random();
	    try {
	        setStream(openResource("/d.b", 3));
	        int idx;
	        for (idx = 0; idx < 33; idx++) {
	            curveA[idx] = toShort(
	                    readByte(), readByte());
	        }
	        for (idx = 0; idx < 65; idx++) {
	            curveB[idx] = toShort(
	                    readByte(), readByte());
	        }
	        for (idx = 0; idx < 65; idx++) {
	            curveC[idx] = toShort(
	                    readByte(), readByte());
	        }
	        setStream(null);
	    } catch (Exception ex) {
	        ;
	    }
	}
	/**
	 * Closes the stream being replaced and drops recordOffsets with it, since those offsets
	 * describe the old stream. Passing null just closes the current stream.
	 */
	static final void setStream(DataInputStream stream) throws Exception {
	    if (dataStream != null) {
	        recordOffsets = null;
	        dataStream.close();
	    }
	    dataStream = stream;
	}
	/**
	 * Reads a record index at the current position: a short count, then one int per record, stored
	 * from slot 1 so that slot 0 is 0. The offsets count from the end of the index.
	 */
	static final void readIndex() throws Exception {
	    loadOffset = 0;
	    loadIndex = 0;
	    recordCount = readShort();
	    recordOffsets = new int[recordCount + 1];
	    recordOffsets[0] = 0;
	    for (int i = 1; i < recordCount + 1; i++) {
	        recordOffsets[i] = readInt();
	    }
	}
	static final void skipBytes(long count) throws Exception {
	    dataStream.skip(count);
	}
	static final byte readByte() throws Exception {
	    return dataStream.readByte();
	}
	static final void readFully(byte[] buf) throws Exception {
	    dataStream.readFully(buf);
	}
	static final String readUtf() throws Exception {
	    return dataStream.readUTF();
	}
	static final short readShort() throws Exception {
	    return dataStream.readShort();
	}
	/**
	 * Builds a big-endian pair with the low byte masked so its sign does not spread: 0x12 and
	 * (byte) 0xF0 give 0x12F0.
	 */
	static final short toShort(byte b0, byte b1) {
	    return (short) (b0 << 8 | b1 & 255);
	}
	static final int readInt() throws Exception {
	    return dataStream.readInt();
	}
	/**
	 * Builds a big-endian int: bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304.
	 */
	static final int toInt(byte b0, byte b1, byte b2, byte b3) {
	    return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8
	            | b3 & 255;
	}
	static final int readIntAt(byte[] buf, int offset) {
	    return (buf[offset++] & 255) << 24 | (buf[offset++] & 255) << 16
	            | (buf[offset++] & 255) << 8 | buf[offset] & 255;
	}
	/**
	 * Inverse of readIntAt: 0x01020304 is stored as the bytes 1, 2, 3, 4 at offset through offset
	 * + 3.
	 */
	static final void writeIntAt(byte[] buf, int offset, int value) {
	    buf[offset++] = (byte) (255 & value >> 24);
	    buf[offset++] = (byte) (255 & value >> 16);
	    buf[offset++] = (byte) (255 & value >> 8);
	    buf[offset] = (byte) (255 & value);
	}
	/**
	 * Reads string record index from pack record 1. Each string is upper-cased, but any character
	 * whose upper-case form lies above 'z' is put back as it was. Closes the stream before
	 * returning.
	 */
	static final String[] loadStrings(int index) throws Exception {
	    setStream(openResource("/d.b", 1));
	    readIndex();
	    skipBytes(recordOffsets[index]);
	    String[] list = new String[readShort()];
	    for (int i = 0; i < list.length; i++) {
	        list[i] = dataStream.readUTF();
	        char[] chars = list[i].toCharArray();
	        list[i] = list[i].toUpperCase();
	        char[] upperChars = list[i].toCharArray();
	        for (int j = 0; j < upperChars.length; j++) {
	            if (upperChars[j] > 'z') {
	                upperChars[j] = chars[j];
	            }
	        }
	        list[i] = new String(upperChars);
	    }
	    setStream(null);
	    return list;
	}
	/**
	 * Reads pack record 4: four resource paths, four offset tables of count + 1 big-endian ints
	 * each, per-level flags, and three byte tables of the same length. It then loads the main
	 * string list and writes the MIDlet-Version property into string 33. Always returns 100, even
	 * when a step fails.
	 */
	static final int loadMeta() {
	    try {
	        System.gc();
	        setStream(openResource("/d.b", 4));
	        // Paths are given a leading '/' so that getResourceAsStream finds them from the root
	        // of the archive.
	        mapPath = "/" + readUtf();
	        tilePath = "/" + readUtf();
	        levelPathPrefix = "/" + readUtf();
	        imagePath = "/" + readUtf();
	        // two further paths are present in the data but not used
	        readUtf();
	        readUtf();
	        partBankCount = readByte();
	        partBankOffsets = new int[partBankCount + 1];
	        for (int idx = 0; idx < partBankCount + 1; idx++) {
	            partBankOffsets[idx] = toInt(
	                    readByte(), readByte(), readByte(), readByte());
	        }
	        tileCount = readByte();
	        tileOffsets = new int[tileCount + 1];
	        for (int idx = 0; idx < tileCount + 1; idx++) {
	            tileOffsets[idx] = toInt(
	                    readByte(), readByte(), readByte(), readByte());
	        }
	        imageCount = readByte();
	        imageOffsets = new int[imageCount + 1];
	        for (int idx = 0; idx < imageCount + 1; idx++) {
	            imageOffsets[idx] = toInt(
	                    readByte(), readByte(), readByte(), readByte());
	        }
	        levelCount = readByte();
	        levelOffsets = new int[levelCount + 1];
	        for (int idx = 0; idx < levelCount + 1; idx++) {
	            levelOffsets[idx] = toInt(
	                    readByte(), readByte(), readByte(), readByte());
	        }
	        levelFlags = new byte[levelCount];
	        readFully(levelFlags);
	        byte typeCount = readByte();
	        typeBanks = new byte[typeCount];
	        readFully(typeBanks);
	        typeLayers = new byte[typeCount];
	        readFully(typeLayers);
	        typeRoles = new byte[typeCount];
	        for (int idx = 0; idx < typeCount; idx++) {
	            typeRoles[idx] = readByte();
	            // Forces bit 7 on in every entry, so each stored value is negative as a byte.
	            typeRoles[idx] |= 0xffffff80;
	        }
	        setStream(null);
	        System.gc();
	        strings = loadStrings(0);
	        String appVersion = GloftPOPC.instance
	                .getAppProperty("MIDlet-Version");
	        String str = strings[33];
	        // Keeps "|VERS" and the four characters after it, inserts the version, and continues
	        // from the next '|'.
	        int start = str.indexOf("|VERS");
	        int end = str.indexOf('|', start + 1);
	        str = str.substring(0, start + 9) + appVersion
	                + str.substring(end);
	        strings[33] = str;
	        // The sound menu label gets ": " so that drawOptionMenu can append the on or off word.
	        strings[8] = strings[8] + ": ";
	    } catch (Exception ex) {
	        ;
	    }
	    return 100;
	}
	/**
	 * Startup loader, run once per splash frame. The progress value picks the step: 0 to 4 read
	 * saved progress and the tables, 5 opens the tile file, 6 and 7 allocate images, 8 to 59 read
	 * one tile entry per call, 60 closes, 61 opens the map file, 62 resets the counter, 63 to 98
	 * read one part bank per call, and then it closes and reaches 100.
	 */
	static final int loadStep() {
	    try {
	        System.gc();
	        if (loadProgress < 5) {
	            readProgress();
	            loadGameData();
	            loadProgress = 5;
	        } else if (loadProgress < 6) {
	            setStream(new DataInputStream(""
	                    .getClass().getResourceAsStream(tilePath)));
	            loadProgress = 6;
	        } else if (loadProgress < 8) {
	            images = new Image[tileCount];
	            loadProgress = 8;
	            loadIndex = 0;
	        } else if (loadProgress < 60) {
	            // Each tile entry starts with a flag byte. Non-zero means a sprite bank follows;
	            // zero means image bytes fill the rest of the entry, hence the length minus 1.
	            boolean isSprite = readByte() != 0;
	            if (isSprite) {
	                loaded[loadIndex] = true;
	                loadSprite(loadIndex);
	            } else {
	                byte[] data = new byte[tileOffsets[loadIndex + 1]
	                        - tileOffsets[loadIndex] - 1];
	                readFully(data);
	                images[loadIndex] = Image.createImage(data, 0,
	                        data.length);
	            }
	            // Progress splits the remaining distance over the items left, and the last item
	            // adds whatever remains, so it lands on 60: with progress 8 and 13 tiles, the
	            // first step adds 52 / 13 = 4.
	            loadProgress += (60 - loadProgress)
	                    / (tileCount - loadIndex);
	            loadIndex++;
	        } else if (loadProgress < 61) {
	            setStream(null);
	            loadProgress = 61;
	        } else if (loadProgress < 62) {
	            setStream(new DataInputStream(""
	                    .getClass().getResourceAsStream(mapPath)));
	            loadProgress = 62;
	        } else if (loadProgress < 63) {
	            loadProgress = 63;
	            loadIndex = 0;
	        } else if (loadProgress < 99) {
	            loadPartBank(loadIndex);
	            loadProgress += (99 - loadProgress)
	                    / (partBankCount - loadIndex);
	            loadIndex++;
	        } else {
	            setStream(null);
	            loadProgress = 100;
	        }
	        System.gc();
	    } catch (Exception ex) {
	        ;
	    }
	    return loadProgress;
	}
	/**
	 * Level loader, run once per frame on screen 9, with the same progress bands as loadStep. It
	 * reads the layer file for levelNo, rewrites layer 2, loads tile banks 14 + layer from the
	 * image pack, reads the level's script entries from pack record 0, and keeps a pristine copy
	 * of scriptData. Progress from 46 to 65 and from 88 to 100 only moves the bar.
	 */
	static final int loadLevelStep(int levelNo) {
	    try {
	        if (loadProgress < 1) {
	            releaseLevel();
	            loadProgress = 1;
	        } else if (loadProgress < 3) {
	            setStream(new DataInputStream(
	                    ""
	                            .getClass().getResourceAsStream(
	                            levelPathPrefix
	                                    + levelNo)));
	            loadProgress = 3;
	        } else if (loadProgress < 5) {
	            // Layer file header: one skipped byte, then the layer count, which sizes all
	            // per-layer arrays.
	            readByte();
	            layerCount = readByte();
	            layerWidths = new int[layerCount];
	            layerHeights = new int[layerCount];
	            layerPixelW = new int[layerCount];
	            layerPixelH = new int[layerCount];
	            layerTiles = new byte[layerCount][];
	            layerIds = new int[layerCount];
	            loadProgress = 5;
	            loadIndex = 0;
	        } else if (loadProgress < 20) {
	            // Layer record: id byte, width and height in tiles, 12 more bytes skipped, then
	            // width × height tile bytes. A 40 × 20 layer is 320 × 160 pixels and has 800 tile
	            // bytes.
	            int layer = loadIndex;
	            layerIds[layer] = readByte();
	            layerWidths[layer] = readShort();
	            layerHeights[layer] = readShort();
	            readByte();
	            readByte();
	            skipBytes(10L);
	            layerPixelW[layer] = layerWidths[layer]
	                    * 8;
	            layerPixelH[layer] = layerHeights[layer]
	                    * 8;
	            int size = layerWidths[layer]
	                    * layerHeights[layer];
	            layerTiles[layer] = new byte[size];
	            readFully(layerTiles[layer]);
	            loadProgress += (20 - loadProgress)
	                    / (layerCount - loadIndex);
	            loadIndex++;
	        } else if (loadProgress < 21) {
	            setStream(null);
	            loadProgress = 21;
	        } else if (loadProgress < 22) {
	            // Layer 2 is rewritten in place: -1 becomes 0, and 3 becomes 10, the value that
	            // lineClear tests for.
	            for (int i = 0; i < layerTiles[2].length;
	                    i++) {
	                if (layerTiles[2][i] == -1) {
	                    layerTiles[2][i] = 0;
	                } else if (layerTiles[2][i] == 3) {
	                    layerTiles[2][i] = 10;
	                }
	            }
	            loadProgress = 22;
	        } else if (loadProgress < 23) {
	            setStream(new DataInputStream(""
	                    .getClass().getResourceAsStream(imagePath)));
	            loadProgress = 23;
	            loadIndex = 0;
	            loadOffset = 0;
	        } else if (loadProgress < 40) {
	            int layer = loadIndex;
	            // Layer 2 gets no bank, and a layer that shares its id with an earlier layer also
	            // loads nothing, because findSameLayer returns the earlier index. The image stream
	            // only moves forward, so skips are taken relative to loadOffset, and the layers
	            // must reach their banks at rising offsets.
	            if (layer != 2) {
	                if (findSameLayer(layer) == layer) {
	                    int index = layerIds[layer];
	                    skipBytes(imageOffsets
	                            [index]
	                            - loadOffset);
	                    loadSprite(14 + layer);
	                    loadOffset = imageOffsets
	                            [index + 1];
	                    System.gc();
	                }
	                System.gc();
	            }
	            loadProgress += (40 - loadProgress)
	                    / (layerCount - loadIndex);
	            loadIndex++;
	        } else if (loadProgress < 41) {
	            setStream(null);
	            loadProgress = 41;
	        } else if (loadProgress < 46) {
	            loadProgress = 46;
	            loadIndex = 0;
	        } else if (loadProgress < 65) {
	            loadProgress += (65 - loadProgress)
	                    / (layerCount - loadIndex);
	            loadIndex++;
	        } else if (loadProgress < 66) {
	            setStream(openResource("/d.b", 0));
	            skipBytes(levelOffsets[levelNo]);
	            loadProgress = 66;
	        } else if (loadProgress < 70) {
	            // Level header: a flag word (startLevel uses bit 7 to choose the tile banks'
	            // animation), two skipped shorts, the number of script entries, and the total size
	            // of their data.
	            levelHeaderFlags = toInt(readByte(),
	                    readByte(), readByte(),
	                    readByte());
	            readShort();
	            readShort();
	            entryCount = readShort();
	            scriptOffsets = new short[entryCount];
	            pawnSlots = new byte[entryCount];
	            pawnMasks = new long[entryCount];
	            scriptData = new byte[readShort()];
	            loadProgress = 70;
	        } else if (loadProgress < 77) {
	            // Each entry is a length byte followed by that length + 12 bytes, so a length byte
	            // of 4 gives a 16-byte entry. The entries are packed one after another into
	            // scriptData, with each start recorded in scriptOffsets, all in one step.
	            int usedBytes = 0;
	            for (int idx = 0; idx < entryCount;
	                    idx++) {
	                scriptOffsets[idx] = (short) usedBytes;
	                int dataLen = readByte() + 12;
	                for (int j = 0; j < dataLen; j++) {
	                    scriptData[usedBytes + j] = readByte();
	                }
	                usedBytes += dataLen;
	            }
	            playerEntry = readShort();
	            loadProgress = 77;
	        } else if (loadProgress < 80) {
	            loadProgress = 80;
	        } else if (loadProgress < 81) {
	            loadProgress = 81;
	        } else if (loadProgress < 82) {
	            // Three bytes follow; the middle one is kept in loadIndex as a string record
	            // number for the next step.
	            readByte();
	            loadIndex = readByte();
	            readByte();
	            setStream(null);
	            loadProgress = 82;
	        } else if (loadProgress < 86) {
	            if (loadIndex >= 0) {
	                loadStrings(
	                        loadIndex);
	            }
	            loadProgress = 86;
	        } else if (loadProgress < 88) {
	            // pristineScriptData keeps the freshly loaded script data for restoreCheckpoint(1).
	            System.arraycopy(scriptData, 0,
	                    pristineScriptData, 0,
	                    scriptData.length);
	            loadProgress = 88;
	            loadIndex = 0;
	        } else if (loadProgress < 100) {
	            System.gc();
	            loadProgress += (100 - loadProgress)
	                    / (tileCount - loadIndex);
	            loadIndex++;
	        }
	        System.gc();
	    } catch (Exception ex) {
	        ;
	    }
	    return loadProgress;
	}
	/**
	 * Drops the per-level arrays, and pixelBuf with them, so their memory can be reclaimed before
	 * the next level loads.
	 */
	static final void releaseLevel() {
	    freeLayers();
	    scriptData = null;
	    scriptOffsets = null;
	    pawnSlots = null;
	    pawnMasks = null;
	    pixelBuf = null;
	    System.gc();
	}
	/**
	 * Clears all key state so that keys held across a screen change do not act on the next screen.
	 */
	static final void resetInput() {
	    prevPressed = justPressed = pressedKeys = releasedKeys = 0;
	}
	static final boolean isHeld(int mask) {
	    if ((pressedKeys & mask) != 0) {
	        return true;
	    }
	    return false;
	}
	static final boolean anyKeyPressed() {
	    if (justPressed != 0) {
	        return true;
	    }
	    return false;
	}
	static final boolean wasPressed(int mask) {
	    if ((justPressed & mask) != 0) {
	        return true;
	    }
	    return false;
	}
	protected final void keyPressed(int keyCode) {
	    // Replaces the pressed mask instead of adding to it, so only the most recent key counts as
	    // held.
	    pressedKeys = keyCodeToMask(keyCode);
	}
	protected final void keyReleased(int keyCode) {
	    // A key that at least one paint has seen is released now. A key pressed and released
	    // between paints is kept until the end of the next paint, so it is not lost.
	    if ((prevPressed & keyCodeToMask(keyCode)) != 0) {
	        pressedKeys &= ~keyCodeToMask(keyCode);
	    } else {
	        releasedKeys |= keyCodeToMask(keyCode);
	    }
	}
	/**
	 * Maps key codes to bit masks. 1, 2, 5 and 6 match the standard Canvas game action values for
	 * up, left, right and down, and keypad 2, 4, 6, 8 and 5 share the masks 4, 16, 64, 256 and
	 * 16384 with them. Unknown codes give 0.
	 */
	static final int keyCodeToMask(int keyCode) {
		switch (keyCode) {
		case -7:
		case 22:
			return 4096;
		case -6:
		case 21:
			return 8192;
		case -5:
		case 20:
		case KEY_NUM5:
			return 16384;
		case -4:
		case 5:
		case KEY_NUM6:
			return 64;
		case -3:
		case 2:
		case KEY_NUM4:
			return 16;
		case -2:
		case 6:
		case KEY_NUM8:
			return 256;
		case -1:
		case 1:
		case KEY_NUM2:
			return 4;
		case KEY_POUND:
			return 2048;
		case KEY_STAR:
			return 1024;
		case KEY_NUM0:
			return 1;
		case KEY_NUM1:
			return 2;
		case KEY_NUM3:
			return 8;
		case KEY_NUM7:
			return 128;
		case KEY_NUM9:
			return 512;
		default:
			return 0;
		}
	}
	/**
	 * Puts all 63 pawns into the free list in order, 0 → 1 → … → 62, and leaves the active list
	 * empty; handle -1 marks each pawn as not spawned.
	 */
	private static void initPawnPool() {
		for (int idx = 0; idx < 63; idx++) {
			nextLink[idx] = idx + 1;
			prevLink[idx] = idx - 1;
			pawns[idx].handle = -1;
		}
		prevLink[0] = -1;
		nextLink[62] = -1;
		activeHead = -1;
		freeHead = 0;
	}
	/**
	 * Builds the level from the current scriptData, so the caller must restore scriptData first. It
	 * clears the script-to-pawn slots, caches each entry's 128-pixel cell mask, spawns the scene
	 * entry playerEntry, snaps the camera, redraws the whole tile buffer, and runs one update so
	 * the first frame has its pawns in place.
	 */
	static final void startLevel() {
		Pawn.resetLevel();
		scrollOffsetY = 0;
		roundWon = false;
		for (int idx = 0; idx < entryCount; idx++) {
			pawnSlots[idx] = -1;
			readPawnBox(idx, Pawn.scriptBox);
			pawnMasks[idx] = tileMask(Pawn.scriptBox);
		}
		setSpriteAnim(((levelHeaderFlags & 128) != 0
				? 1 : 0), 14);
		setSpriteAnim(((levelHeaderFlags & 128) != 0
				? 1 : 0), 15);
		spawnPawn(playerEntry, true);
		player.activate();
		updateScroll(false);
		updateDirtyRect(scrollX, scrollY, true);
		tick = 0;
		needsRedraw = true;
		stopSound(0);
		updatePawns();
		System.gc();
	}
	/**
	 * Records the counters in checkpointShorts, writes each active pawn's flags back into its
	 * script data, and copies scriptData to savedScriptData, so a mode 0 restore can rebuild pawns
	 * from that snapshot. scriptData must fit the 2000-byte copy.
	 */
	static final void saveCheckpoint() {
		checkpointShorts[20] = (short) GameScreen.stats[5];
		checkpointShorts[21] = (short) GameScreen.stats[4];
		checkpointShorts[23] = (short) Pawn.collected;
		checkpointShorts[24] = (short) bonus;
		for (int idx = activeHead; idx >= 0; idx
				= nextLink[idx]) {
			// Field code 16385 has bit 14 set, which writePawnField routes to byte 1 of the
			// entry's script data.
			pawns[idx].clearFlags(-2147483646);
			pawns[idx].setField((short) 16385,
					pawns[idx].flags
							& 0x300000ff);
		}
		System.arraycopy(scriptData, 0, savedScriptData, 0,
				scriptData.length);
	}
	/**
	 * Mode 0 returns to the last checkpoint. Any other mode restores the pristine level data,
	 * zeroes the counters, restarts the timer and makes this the new checkpoint. Both modes empty
	 * the pawn pool first.
	 */
	static final void restoreCheckpoint(int mode) {
		initPawnPool();
		if (mode == 0) {
			System.arraycopy(savedScriptData, 0, scriptData, 0,
					scriptData.length);
			GameScreen.stats[5] = checkpointShorts[20];
			GameScreen.stats[4] = checkpointShorts[21];
			Pawn.collected = checkpointShorts[23];
			bonus = checkpointShorts[24];
		} else {
			System.arraycopy(pristineScriptData, 0, scriptData, 0,
					scriptData.length);
			playStartMillis = System.currentTimeMillis();
			GameScreen.stats[5] = 0;
			GameScreen.stats[4] = 0;
			Pawn.collected = 0;
			bonus = 0;
			saveCheckpoint();
		}
	}
	/**
	 * One game tick. Entries are scanned from last to first. An entry is live when byte 1 of its
	 * data has bit 4 set or its box meets the view: a live entry without a pawn gets one, and an
	 * entry that is not live loses its pawn. Then every active pawn updates, the camera follows,
	 * and newly exposed tiles are drawn.
	 */
	static final void updatePawns() {
		tick++;
		for (int idx = entryCount - 1; idx >= 0; idx--) {
			byte flags;
			boolean active = ((flags = scriptData[1
					+ scriptOffsets[idx]]) & 4) ==
					4 ||
					rectsOverlap(viewRect,
							readPawnBox(idx, Pawn.scriptBox));
			byte slot = pawnSlots[idx];
			Pawn pawn;
			if (active) {
				if (slot < 0 && null
						!= (pawn = spawnPawn(idx,
								false))) {
					pawn.activate();
				}
			} else {
				if (slot >= 0 && null
						!= (pawn = removePawn(slot))) {
					pawn.deactivate();
				}
				// When flag bits 16 and 2 are both set, leaving the view clears bit 2, so flags
				// 0x13 become 0x11.
				if ((flags & 0x12)
						== 18) {
					writePawnField(idx,
							(short) 16385,
							flags & -3);
				}
			}
		}
		for (int idx = activeHead; idx >= 0; idx
				= drawCursor) {
			// The next link is read before update, so a pawn may remove itself from the active
			// list during its update without breaking the walk.
			drawCursor = nextLink[idx];
			Pawn pawn;
			(pawn = pawns[idx]).update();
			// A pawn whose type has bit 16 set in typeRoles becomes the focus pawn that
			// syncPawnMotion moves.
			if ((typeRoles[pawn.type] & 16) != 0) {
				setFocusPawn(pawn);
			}
			pawn.lateUpdate();
		}
		updateScroll(true);
		updateDirtyRect(scrollX, scrollY, mapDirty);
		mapDirty = false;
	}
	/**
	 * Advances after a won level. Past the last level it unlocks every stage, resets currentStage
	 * and shows the ending; otherwise it raises maxStage to at least the next stage number and
	 * loads that stage. Progress is saved in both cases.
	 */
	static final void nextStage() {
		levelIndex++;
		if (levelIndex == levelCount) {
			maxStage = levelCount;
			currentStage = 0;
			setState(38);
		} else {
			currentStage = levelIndex;
			if (maxStage < levelIndex + 1) {
				maxStage = levelIndex + 1;
			}
			setState(9);
		}
		saveProgress();
	}
	/**
	 * Draws the tile view first, then every active pawn with a drawLayer of 0 or more and the
	 * flags tested by hasFlags, linked through drawNext in ascending layer order so that lower
	 * layers are drawn first.
	 */
	static final void drawPawns(Graphics graphics) {
	    drawTiles(graphics, scrollX, scrollY);

	    int head = -1;

	    int p = activeHead;
	    while (p >= 0) {
	        Pawn pawn = pawns[p];
	        int layer = pawn.drawLayer;

	        if (layer >= 0 && pawn.hasFlags(-2147483640)) {
	            int cur = head;
	            int prev = -1;

	            // Inserted into the draw list in ascending layer order.
	            while (cur >= 0 && pawns[cur].drawLayer < layer) {
	                prev = cur;
	                cur = drawNext[cur];
	            }

	            if (prev < 0) {
	                head = p;
	            } else {
	                drawNext[prev] = p;
	            }
	            drawNext[p] = cur;
	        }
	        p = nextLink[p];
	    }

		drawCursor = head;
	    while (drawCursor >= 0) {
	        pawns[drawCursor].draw(graphics);
	        drawCursor = drawNext[drawCursor];
	    }
	}
	/**
	 * Sets the camera target in map pixels; updateScroll centres the view on it.
	 */
	static final void setTarget(int x, int y) {
	    targetX = x;
	    targetY = y;
	}
	/**
	 * Centres the view on the target, clamped to the map, so x ranges from 0 to width - 97. When
	 * following, the step is limited: for a gap of 80 by 20, the ratio (20 << 8) / 80 = 64 cuts
	 * the move to 30 by 7, and only a quarter in x and a half in y is applied, which is 7 and 3
	 * pixels. Otherwise the view snaps and the target is pinned to its centre. viewRect then holds
	 * the visible area.
	 */
	static final void updateScroll(boolean follow) {
	    int tx = targetX - 48;
	    if (tx < 0) tx = 0;
	    if (tx >= layerPixelW[0] - 96) tx = layerPixelW[0] - 96 - 1;

	    int ty = targetY - 32;
	    if (ty < 0) ty = 0;
	    if (ty >= layerPixelH[0] - 65) ty = layerPixelH[0] - 65 - 1;

	    if (follow) {
	        int dx = tx - scrollX;
	        int dy = ty - scrollY;
	        int adx = dx >= 0 ? dx : -dx;
	        int ady = dy >= 0 ? dy : -dy;

	        if (adx > ady) {
	            if (adx > 30) {
	                int ratio = (dy << 8) / dx;
	                dx = dx > 0 ? 30 : -30;
	                dy = (dx * ratio) >> 8;
	            }
	        } else if (adx < ady) {
	            if (ady > 30) {
	                int ratio = (dx << 8) / dy;
	                dy = dy > 0 ? 30 : -30;
	                dx = (dy * ratio) >> 8;
	            }
	        }
	        scrollX += dx / 4;
	        scrollY += dy / 2;
	    } else {
	        scrollX = tx;
	        scrollY = ty;
	        targetX = tx + 48;
	        targetY = ty + 32;
	    }

	    viewRect[0] = (short) scrollX;
	    viewRect[1] = (short) scrollY;
	    viewRect[2] = (short) (scrollX + 96);
	    viewRect[3] = (short) (scrollY + 65);
	}
	/**
	 * Takes the first free pawn. If none is free or the pawn's spawn refuses, it returns null and
	 * leaves the lists unchanged. Otherwise it records the handle in pawnSlots for a non-negative
	 * scriptID and makes the pawn the new head of the active list.
	 */
	static final Pawn spawnPawn(int scriptID, boolean global) {
	    int handle = freeHead;
	    if (handle < 0) return null;

	    Pawn pawn = pawns[handle];
	    if (!pawn.spawn(handle, scriptID, global)) return null;

	    // Maps the script entry to its pawn.
	    if (scriptID >= 0) pawnSlots[scriptID] = (byte) handle;

	    // Pops the pawn off the free list.
	    freeHead = nextLink[handle];
	    if (freeHead >= 0) prevLink[freeHead] = -1;

	    // Pushes it onto the head of the active list.
	    nextLink[handle] = activeHead;
	    if (activeHead >= 0) prevLink[activeHead] = handle;
	    activeHead = handle;

	    return pawns[handle];
	}

	/**
	 * Returns null and changes nothing if release refuses. Otherwise it clears the script slot,
	 * unlinks the pawn from the active list through its prev link, and pushes it onto the front of
	 * the free list.
	 */
	static final Pawn removePawn(int handle) {
	    int scriptID = pawns[handle].scriptIndex;
	    Pawn pawn = pawns[handle];

	    if (!pawn.release()) return null;

	    // Clears the script entry's slot.
	    if (scriptID >= 0) pawnSlots[scriptID] = -1;

	    // Unlinks it from the doubly linked active list.
	    if (prevLink[handle] >= 0) {
	        nextLink[prevLink[handle]] = nextLink[handle];
	    } else {
	        activeHead = nextLink[handle];
	    }
	    if (nextLink[handle] >= 0) {
	        prevLink[nextLink[handle]] = prevLink[handle];
	    }

	    // Pushes it onto the free list.
	    prevLink[handle] = -1;
	    nextLink[handle] = freeHead;
	    if (freeHead >= 0) prevLink[freeHead] = handle;
	    freeHead = handle;

	    return pawns[handle];
	}

	/**
	 * Spawns and activates the entry's pawn if it has none, then returns it; this relies on
	 * spawnPawn succeeding.
	 */
	static final Pawn getPawn(int scriptID) {
		Pawn pawn;
	    if (pawnSlots[scriptID] < 0) {
	        pawn = spawnPawn(scriptID, true);
	        pawn.activate();
	    }
	    return pawns[pawnSlots[scriptID]];
	}

	/**
	 * The box is bytes 8 to 11 of the entry, each an unsigned tile coordinate multiplied by 8, so
	 * byte 12 gives pixel 96. Fills out and returns it.
	 */
	static final short[] readPawnBox(int scriptID, short[] out) {
	    byte[] b = new byte[4];
	    System.arraycopy(scriptData, scriptOffsets[scriptID] + 8, b, 0, 4);
	    out[0] = (short) ((b[0] & 0xFF) << 3);
	    out[1] = (short) ((b[1] & 0xFF) << 3);
	    out[2] = (short) ((b[2] & 0xFF) << 3);
	    out[3] = (short) ((b[3] & 0xFF) << 3);
	    return out;
	}

	// Bit 14 of field picks the script data over the pawn's fields; the low 8 bits are the field.
	static final void writePawnField(int scriptID, short field, int value) {
	    // Without bit 14 the value goes into the live pawn's fields, so the entry must have a pawn
	    // at that moment.
	    if ((field & 0x4000) == 0x4000) {
	        scriptData[(field & 0xFF) + scriptOffsets[scriptID]] = (byte) value;
	    } else {
	        pawns[pawnSlots[scriptID]].fields[field & 0xFF] = (short) value;
	    }
	}
	/**
	 * Marks the 128-pixel cells of layer 0 that a box touches, one bit per cell, row by row with a
	 * stride of the column count. On a 512-pixel-wide map the stride is 4, and a box spanning x
	 * 100 to 300 and y 130 to 140 covers columns 0 to 2 of row 1, which are bits 4, 5 and 6
	 * (0x70). The map must have no more than 64 cells.
	 */
	static final long tileMask(short[] box) {
	    long mask = 0L;

	    int maxCol = (layerPixelW[0] - 1) >> 7;
	    int maxRow = (layerPixelH[0] - 1) >> 7;

	    int right = box[2] >> 7;
	    if (right > maxCol) right = maxCol;

	    int bottom = box[3] >> 7;
	    if (bottom > maxRow) bottom = maxRow;

	    int top = box[1] >> 7;
	    if (top < 0) top = 0;

	    int left = box[0] >> 7;
	    if (left < 0) left = 0;

	    int stride = maxCol + 1;
	    long bit = 1L << (top * stride);

	    for (int row = top; row <= bottom; row++) {
	        for (int col = left; col <= right; col++) {
	            mask |= bit << col;
	        }
	        bit <<= stride;
	    }
	    return mask;
	}
	static final void initOffscreen() {
	    tileBufferW = 96 + 8;  // 104
	    tileBufferH = 65 + 8;  // 73
	    // The buffer is one tile larger than the screen in each direction: height 73 is rounded
	    // down to 72 and given one more row, so the buffer is 104 × 80 pixels, 13 × 10 tiles.
	    tileBufferH = (tileBufferH / 8) * 8 + 8;
	    offscreenImage = Image.createImage(tileBufferW, tileBufferH);
	    offscreenGraphics = offscreenImage.getGraphics();
	}

	static final void freeLayers() {
	    layerWidths = layerHeights = layerPixelW = layerPixelH = null;
	    layerTiles = null;
	    layerIds = null;
	}

	/**
	 * Tracks which tile columns and rows the buffer holds: a window of 13 columns (tx to tx + 12)
	 * and 10 rows. When scrolling moves the window, only the strip that came into it is drawn, so
	 * going from columns 3–15 to 4–16 draws column 16 alone. forceRedraw draws the whole window.
	 */
	static final void updateDirtyRect(int scrollX, int scrollY, boolean forceRedraw) {
	    int tx = scrollX / 8;
	    int ty = scrollY / 8;
	    int right = tx + 12;
	    int bottom = ty + 8 + 1;

	    if (forceRedraw) {
	        redrawTiles(tx, ty, right, bottom);
	        dirtyX0 = tx; dirtyY0 = ty; dirtyX1 = right; dirtyY1 = bottom;
	    }

	    if (dirtyX0 != tx || dirtyX1 != right) {
	        int x0, x1;
	        if (dirtyX0 < tx) {
	            x0 = dirtyX1 + 1;
	            x1 = right;
	        } else {
	            x0 = tx;
	            x1 = dirtyX0 - 1;
	        }
	        redrawTiles(x0, ty, x1, bottom);
	        dirtyX0 = tx;
	        dirtyX1 = right;
	    }

	    if (dirtyY0 != ty || dirtyY1 != bottom) {
	        int y0, y1;
	        if (dirtyY0 < ty) {
	            y0 = dirtyY1 + 1;
	            y1 = bottom;
	        } else {
	            y0 = ty;
	            y1 = dirtyY0 - 1;
	        }
	        redrawTiles(tx, y0, right, y1);
	        dirtyY0 = ty;
	        dirtyY1 = bottom;
	    }
	}

	/**
	 * Copies the 96 × 65 view out of the wrapping buffer in up to four pieces. With scrollX 50,
	 * srcX is 50 and the right edge wraps to 146 % 104 = 42, so 54 columns come from x 50 to 103
	 * and the last 42 from x 0.
	 */
	static final void drawTiles(Graphics g, int scrollX, int scrollY) {
	    int srcX = scrollX % tileBufferW;
	    int srcY = scrollY % tileBufferH;
	    int srcR = (scrollX + 96) % tileBufferW;
	    int srcB = (scrollY + 65) % tileBufferH;

	    if (srcR > srcX) {
	        if (srcB > srcY) {
	            drawBufferPart(g, srcX, srcY, 96, 65, 0, 0);
	        } else {
	            drawBufferPart(g, srcX, srcY, 96, 65 - srcB, 0, 0);
	            drawBufferPart(g, srcX, 0, 96, srcB, 0, 65 - srcB);
	        }
	    } else {
	        if (srcB > srcY) {
	            drawBufferPart(g, srcX, srcY, 96 - srcR, 65, 0, 0);
	            drawBufferPart(g, 0, srcY, srcR, 65, 96 - srcR, 0);
	        } else {
	            drawBufferPart(g, srcX, srcY, 96 - srcR, 65 - srcB, 0, 0);
	            drawBufferPart(g, srcX, 0, 96 - srcR, srcB, 0, 65 - srcB);
	            drawBufferPart(g, 0, srcY, srcR, 65 - srcB, 96 - srcR, 0);
	            drawBufferPart(g, 0, 0, srcR, srcB, 96 - srcR, 65 - srcB);
	        }
	    }
	}

	/**
	 * Draws map tiles into the buffer cells that wrap with the buffer size, with the range clamped
	 * to layer 0. Layers 2 and 4 are not drawn. Each tile byte keeps its index in the low 7 bits,
	 * with 127 meaning empty, and bit 7 asks for a horizontal flip (DirectGraphics value 8192).
	 * Each layer is drawn with sprite bank 14 + layer.
	 */
	static final void redrawTiles(int tx0, int ty0, int tx1, int ty1) {
	    if (tx0 < 0) tx0 = 0;
	    if (ty0 < 0) ty0 = 0;
	    if (tx1 >= layerWidths[0]) tx1 = layerWidths[0] - 1;
	    if (ty1 >= layerHeights[0]) ty1 = layerHeights[0] - 1;

	    int sy = ty0 * 8 % tileBufferH;
	    for (int ty = ty0; ty <= ty1; ty++) {
	        int sx = tx0 * 8 % tileBufferW;
	        for (int tx = tx0; tx <= tx1; tx++) {
	            offscreenGraphics.setClip(sx, sy, 8, 8);
	            for (int l = 0; l < layerCount; l++) {
	                if (l == 2 || l == 4) continue;
	                int t = layerTiles[l][layerWidths[l] * ty + tx] & 0xFF;
	                int flag = 0;
	                if ((t & 0x80) != 0) flag = 8192;
	                if ((t &= 0x7F) != 127) {
	                    drawSprite(offscreenGraphics, t, sx, sy, flag, 14 + l);
	                }
	            }
	            sx += 8;
	            if (sx >= tileBufferW) sx -= tileBufferW;
	        }
	        sy += 8;
	        if (sy >= tileBufferH) sy -= tileBufferH;
	    }
	}

	/**
	 * Clips to the destination and offsets the whole buffer so that the source point (srcX, srcY)
	 * lands on (dstX, dstY).
	 */
	static final void drawBufferPart(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
	    g.setClip(dstX, dstY, w, h);
	    g.drawImage(offscreenImage, dstX - srcX, dstY - srcY, 20);
	}
	static final void setFocusPawn(Pawn p) {
	    focusPawn = p;
	}

	/**
	 * Pushes the focus pawn out of whatever its box collides with, clearing the low 8 bits of each
	 * coordinate it moved (0x12A7 becomes 0x1200), then resolves collisions against its mask.
	 * Always returns 0.
	 */
	static final int syncPawnMotion(int dummy) {
	    focusPawn.getBox(1, Pawn.motionBox);
	    Pawn.findCollisions(null, Pawn.motionBox, true);

	    if (Pawn.pushX != 0) {
	        focusPawn.posX += Pawn.pushX;
	        focusPawn.posX &= ~255;
	    }
	    if (Pawn.pushY != 0) {
	        focusPawn.posY += Pawn.pushY;
	        focusPawn.posY &= ~255;
	    }

	    focusPawn.getBox(1, Pawn.motionBox);
	    Pawn.resolveCollision(Pawn.motionBox, focusPawn.getCollisionMask(), 0);
	    return 0;
	}
	/**
	 * Returns the first earlier layer with the same id, or the layer itself when there is none:
	 * ids 5, 7, 5 give 0 for layer 2.
	 */
	static final int findSameLayer(int layer) {
	    int i = 0;
	    while (i < layer) {
	        if (layerIds[i] == layerIds[layer]) return i;
	        i++;
	    }
	    return i;
	}
	/**
	 * Saves or loads progress in the first record of record store "r": three bytes (unlocked
	 * level, highest stage, current stage), the star total as an int, then one int per level.
	 * Loading sets defaults first, keeps them when the store is empty, and recomputes the total
	 * from the per-level ints. Saving needs levelStars, which only loading allocates, so a load
	 * must come first. Errors are ignored, and the store is closed in every case.
	 */
	static final void persistProgress(boolean save) {
	    RecordStore store = null;
	    int size = 3 + 4 + levelCount * 4;  // 7 + 4*levelCount

	    if (!save) {
	        unlockedLevel = 0;
	        maxStage = 1;
	        currentStage = 0;
	        levelStars = new int[levelCount];
	        for (int i = 0; i < levelCount; i++) {
	            levelStars[i] = 0;
	        }
	        totalStars = 0;
	    }

	    try {
	        store = RecordStore.openRecordStore("r", true);
	        RecordEnumeration re = store.enumerateRecords(null, null, false);

	        if (save) {
	            byte[] data = new byte[size];
	            int i = 0;
	            data[i++] = (byte) unlockedLevel;
	            data[i++] = (byte) maxStage;
	            data[i++] = (byte) currentStage;
	            writeIntAt(data, i, totalStars);
	            i += 4;
	            for (int j = 0; j < levelCount; j++) {
	                writeIntAt(data, i, levelStars[j]);
	                i += 4;
	            }
	            if (re.hasNextElement()) {
	                store.setRecord(re.nextRecordId(), data, 0, size);
	            } else {
	                store.addRecord(data, 0, size);
	            }
	        } else {
	            if (re.hasNextElement()) {
	                byte[] data = store.getRecord(re.nextRecordId());
	                int i = 0;
	                unlockedLevel = data[i++];
	                maxStage = data[i++];
	                currentStage = data[i++];
	                totalStars = 0;
	                i += 4;
	                for (int j = 0; j < levelCount; j++) {
	                    levelStars[j] = readIntAt(data, i);
	                    i += 4;
	                    totalStars += levelStars[j];
	                }
	            }
	        }
	        re.destroy();
	    } catch (Exception ignored) {
	    } finally {
	        try {
	            if (store != null) store.closeRecordStore();
	        } catch (Exception ignored) {}
	    }
	}

	static final void saveProgress()   { persistProgress(true); }
	static final void readProgress() throws Exception { persistProgress(false); }
	/**
	 * Draws frame frameIndex of sprite bank paletteIndex at (x, y). Nothing is drawn for a frame
	 * past the bank's count, for a bank with no animation chosen, or before the banks exist. The
	 * frame is decoded into pixelBuf and drawn with DirectGraphics.
	 */
	public static final void drawSprite(Graphics graphics, int frameIndex, int x, int y, int flip, int paletteIndex) {
	    if (frameIndex >= framesPerSprite[paletteIndex] || animIndex[paletteIndex] < 0) {
	        return;
	    }
	    if (sprites == null) {
	        return;
	    }

	    // Sizes the frame, in compact or fixed-size mode.
	    selectFrame(frameIndex, paletteIndex);
	    if (drawW <= 0 || drawH <= 0) return;

	    // Decodes the frame's pixels.
	    decodeFrame(
	        (frameIndex + framesPerSprite[paletteIndex] * animIndex[paletteIndex])
	            % framesPerSprite[paletteIndex],
	        drawW * drawH,
	        paletteIndex
	    );

	    // Low flip flags (bit 1 horizontal, bit 0 vertical) become DirectGraphics flips.
	    int transform = flip;
	    // Values from 0x11 up are passed through unchanged as DirectGraphics transforms, such as
	    // 8192 from redrawTiles.
	    if (transform < 0x11) {
	        transform = 0;
	        if ((flip & 0x02) != 0) transform = 8192;
	        if ((flip & 0x01) != 0) transform |= 0x4000;
	    }

	    // Drawn through DirectUtils as ARGB 4444.
	    DirectUtils.getDirectGraphics(graphics).drawPixels(
	        pixelBuf, true, 0, drawW,
	        x, y, drawW, drawH,
	        transform, 4444
	    );

	    // pixelBuf is released after each draw, so a large frame buffer does not stay allocated
	    // after use.
	    pixelBuf = null;
	}

	public static final void selectFrame(int frameIndex, int paletteIndex) {
	    if ((spriteFlags[paletteIndex] & 1024) != 0) {
	        // Banks of fixed size give every frame the same size; otherwise a frame's width and
	        // height are its byte pair in spriteRects.
	        drawW = spriteW[paletteIndex];
	        drawH = spriteH[paletteIndex];
	    } else {
	        int offset = frameIndex * 2;
	        drawW = spriteRects[paletteIndex][offset] & 0xFF;
	        drawH = spriteRects[paletteIndex][offset + 1] & 0xFF;
	    }
	}

	public static final void loadSprite(int paletteIndex) {
		// Reads a sprite bank from the current stream: a flags int, the header and pixel data, a
		// size table when bit 524288 is set, then each frame's data length, summed into
		// frameStart, so lengths 10, 6 and 8 give starts 0, 10 and 16. Fixed-size banks use width
		// × height per frame, and bit 2097152 selects two-byte lengths. Animation 0 is chosen at
		// the end.
		int frameOffset;
	    try {
	        spriteFlags[paletteIndex] = toInt(
	                readByte(), readByte(), readByte(), readByte());

	        readSpriteHeader(paletteIndex);

	        if ((spriteFlags[paletteIndex] & 524288) != 0) {
	            framesPerSprite[paletteIndex] = readShort();
	            spriteRects[paletteIndex] = new byte[framesPerSprite[paletteIndex] * 2];
	            readFully(spriteRects[paletteIndex]);
	        }

	        frameStart[paletteIndex] = new int[framesPerSprite[paletteIndex]];
	        frameOffset = 0;
	        for (int f = 0; f < framesPerSprite[paletteIndex]; f++) {
	        	frameStart[paletteIndex][f] = frameOffset;
	            if ((spriteFlags[paletteIndex] & 1024) != 0) {
	                frameOffset += spriteW[paletteIndex] * spriteH[paletteIndex];
	            } else if ((spriteFlags[paletteIndex] & 2097152) == 0) {
	                // one-byte frame length
	                frameOffset += readByte() & 0xFF;
	            } else {
	                // two-byte frame length
	                frameOffset += readShort();
	            }
	        }
	        setSpriteAnim(0, paletteIndex);
	    } catch (Exception ex) {
	        ;
	    }
	    System.gc();
	}

	private static void decodeFrame(int frameIndex, int totalPixels, int paletteIndex) {
		// Decodes one frame into pixelBuf as 16-bit colours, using the 1024-short scratch array
		// unless the frame is larger. Compact banks store one byte per run: the high bits are the
		// run code and the low pixelBits bits the colour.
		int frameOffset;
		int pixelIndex; // pixels filled so far

		if (totalPixels > 1024) {
			pixelBuf = new short[totalPixels];
		} else {
			pixelBuf = scratchShorts;
		}

		if (sprites == null)
			return;

		short[][] frames = sprites[paletteIndex][animIndex[paletteIndex]];
		frameOffset = frameStart[paletteIndex][frameIndex];

		pixelIndex = 0;
		while (pixelIndex < totalPixels) {
			if ((spriteFlags[paletteIndex] & 1024) != 0) {
				// Fixed-size frames: one colour index a pixel.
				pixelBuf[pixelIndex++] = frames[spriteFrames[paletteIndex][frameOffset++] & 0xFF][0];
			} else {
				int code;
				// With pixelBits 4, byte 0x35 is code 3 and colour 5, a run of 4 pixels. With
				// pixelBits 3, byte 0xFA is code 31 and colour 2, a run of 32 pixels copied as 16
				// + 16, because each colour row holds 16 copies.
				code = (spriteFrames[paletteIndex][frameOffset] & 0xFF)
						>> pixelBits[paletteIndex];
				if (code == 0) {
					// A single pixel.
					pixelBuf[pixelIndex++] = frames[spriteFrames[paletteIndex][frameOffset++] & pixelMask[paletteIndex]][0];
				} else if (code <= 15) {
					// A short run: code + 1 pixels of one colour.
					int runLen = code + 1;
					System.arraycopy(frames[spriteFrames[paletteIndex][frameOffset++] & pixelMask[paletteIndex]], 0, pixelBuf,
							pixelIndex, runLen);
					pixelIndex += runLen;
				} else {
					// A long run: 16 pixels, then the rest.
					code++;
					System.arraycopy(frames[spriteFrames[paletteIndex][frameOffset] & pixelMask[paletteIndex]], 0, pixelBuf, pixelIndex, 16);
					pixelIndex += 16;
					System.arraycopy(frames[spriteFrames[paletteIndex][frameOffset] & pixelMask[paletteIndex]], 0, pixelBuf, pixelIndex, code - 16);
					pixelIndex += code - 16;
					frameOffset++;
				}
			}
		}
	}

	private static void readSpriteHeader(int paletteIndex) {
	    // Reads the bank header. Fixed banks give width, height and frame count; compact banks
	    // give the colour bit count, from which the mask is built (3 bits give 7). Then come the
	    // pixel data length, the animation count, the colours per animation, one 16-bit colour per
	    // entry repeated 16 times so runs can be block-copied, and the pixel bytes.
	    try {
	        if ((spriteFlags[paletteIndex] & 1024) != 0) {
	            // Fixed-size frames.
	            spriteW[paletteIndex] = readByte();
	            spriteH[paletteIndex] = readByte();
	            framesPerSprite[paletteIndex] = readShort();
	        } else {
	            // Compact encoding.
	            pixelBits[paletteIndex] = readByte() & 0xFF;
	            pixelMask[paletteIndex] = 0xFF >> (8 - pixelBits[paletteIndex]);
	        }

	        dataLength[paletteIndex] = toInt(
	            readByte(), readByte(), readByte(), readByte());

	        animCount[paletteIndex] = readByte();
	        sprites[paletteIndex] = new short[animCount[paletteIndex]][][];

	        int colorCount = readByte() & 0xFF;
	        for (int a = 0; a < animCount[paletteIndex]; a++) {
	            sprites[paletteIndex][a] = new short[colorCount][16];
	            for (int c = 0; c < colorCount; c++) {
	                short rgb = readShort();
	                for (int s = 0; s < 16; s++) {
	                    sprites[paletteIndex][a][c][s] = rgb;
	                }
	            }
	        }

	        spriteFrames[paletteIndex] = new byte[dataLength[paletteIndex]];
	        readFully(spriteFrames[paletteIndex]);
	    } catch (Exception ex) {
	        ;
	    }
	    System.gc();
	}

	public static final boolean setSpriteAnim(int animIndex, int paletteIndex) {
	    // Selects animation animIndex for a bank and reports whether the value changed; drawSprite
	    // draws nothing while a bank's value is -1.
	    if (animIndex < sprites.length && GameScreen.animIndex[paletteIndex] != animIndex) {
	    	GameScreen.animIndex[paletteIndex] = (byte) animIndex;
	        return true;
	    }
	    return false;
	}
	/**
	 * Draws a composite part: each 4-byte entry gives a frame, flip flags and x and y offsets.
	 * When mirrored, the x offsets are negated and the horizontal flag toggled, and a flipped
	 * frame is shifted back by its stored offset. paletteIndex picks the part bank, whose own
	 * paletteIndex entry names the sprite bank actually drawn.
	 */
	public static final void drawPart(int partIndex, int screenX, int screenY, boolean mirrored, int paletteIndex) {
		int partOffset;
		int partEnd;
		int i;

		// A pending clip keeps drawing below clipTop, clamped to 0; otherwise the whole screen is
		// open.
		if (clipDirty) {
			int top = 0 > clipTop ? 0 : clipTop;
			screenGraphics.setClip(0, top, 96, 65 - top);
			screenGraphics.clipRect(0, top, 96, 65 - top);
			clipDirty = false;
		} else {
			screenGraphics.setClip(0, 0, 96, 65);
		}

		byte[] partBytes = partData[paletteIndex];
		partOffset = partStarts[paletteIndex][partIndex] << 2;
		partEnd = partOffset + (partSizes[paletteIndex][partIndex] << 2);
		for (i = partOffset; i < partEnd; i += 4) {
			int frame = (partBytes[i] & 0xFF) << 2;
			int flags = partBytes[i + 1];
			byte offsetW = frameBits[paletteIndex][frame + 2];
			byte offsetH = frameBits[paletteIndex][frame + 3];
			int drawX = screenX;
			int drawY = screenY;
			if (mirrored) {
				drawX -= partBytes[2 + i]; // mirrored x offset
				flags ^= 2; // toggles the horizontal flip
			} else {
				drawX += partBytes[2 + i]; // x offset
			}
			drawY += partBytes[3 + i]; // y offset

			if ((flags & 2) != 0) {
				drawX -= offsetW;
			}
			if ((flags & 1) != 0) {
				drawY -= offsetH;
			}

			GameScreen.drawSprite(screenGraphics, frame >> 2, drawX, drawY - 2, flags, GameScreen.paletteIndex[paletteIndex]);
		}
	}

	/**
	 * Reads one part bank from the map stream: its sprite bank number, 4-byte frame entries,
	 * 2-byte entries, part entries with a count per part, two hit tables, box groups each with a
	 * priority byte, and records of 4 shorts. The per-part counts are summed into start indexes,
	 * so counts 2, 3 and 1 give starts 0, 2 and 5.
	 */
	public static final void loadPartBank(int index) throws Exception {
		paletteIndex[index] = (byte) readShort();
		spriteImages[index] = images[paletteIndex[index]];

		// Frame entries, 4 bytes each.
		short frameEntryCount = readShort();
		frameBits[index] = new byte[frameEntryCount * 4];
		readFully(frameBits[index]);

		// 2 bytes a part.
		short partCount = readShort();
		frameSub[index] = new byte[partCount * 2];
		readFully(frameSub[index]);

		// Part elements, 4 bytes each: frame, flags, dx, dy.
		int elementCount = readShort() & 0xFFFF;
		partData[index] = new byte[elementCount << 2];
		partSizes[index] = new byte[partCount]; // elements of each part
		partStarts[index] = new short[partCount]; // first element of each part
		readFully(partData[index]);
		readFully(partSizes[index]);

		// Each start is the sum of the counts before it.
		partStarts[index][0] = 0;
		for (int i = 0; i < partCount - 1; i++) {
			partStarts[index][i + 1] = partStarts[index][i];
			partStarts[index][i + 1] += partSizes[index][i];
		}

		short hitCount = readShort();
		hitData[index] = new byte[hitCount * 4];
		readFully(hitData[index]);
		short hitCountB = readShort();
		hitDataB[index] = new byte[hitCountB * 4];
		readFully(hitDataB[index]);

		short groupCount = readShort();
		boxCount[index] = new byte[groupCount];
		boxes[index] = new short[groupCount][];
		boxPriority[index] = new byte[groupCount];
		for (int i = 0; i < groupCount; i++) {
			int n = readByte() & 0xFF;
			boxCount[index][i] = (byte) n;
			boxes[index][i] = new short[n];
			for (int j = 0; j < n; j++) {
				boxes[index][i][j] = readShort();
			}
			boxPriority[index][i] = readByte();
		}

		byte extraCount = readByte();
		extra[index] = new short[extraCount * 4];
		for (int i = 0; i < extraCount * 4; i++) {
			extra[index][i] = readShort();
		}
		clipDirty = false;
	}

	/**
	 * Reads every sound clip from pack record 2 in one read, then copies each record out by its
	 * offsets.
	 */
	final void loadSounds() {
	    try {
	        setStream(openResource("/d.b", 2));
	        readIndex();
	        soundData = new byte[recordCount][];
	        byte[] buf = new byte[recordOffsets[recordCount]];
	        // setStream(null) clears recordOffsets, so keep a reference
	        int[] off = recordOffsets;
	        readFully(buf);
	        setStream(null);
	        System.gc();
	        for (int i = 0; i < recordCount; i++) {
	            int len = off[i + 1] - off[i];
	            soundData[i] = new byte[len];
	            System.arraycopy(buf, off[i], soundData[i], 0, len);
	        }
	        System.gc();
	    } catch (Exception ex) {
	    }
	}
	/**
	 * Plays clip index once while sound is on. On the main menu while clip 2 is current, other
	 * clips are ignored and clip 2 restarts only once it has stopped (Sound state 1). The Sound
	 * object is created once and then given new data with init, after being stopped if it is
	 * playing (state 0).
	 */
	static final void playSound(int index) {
	    if (!soundOn || index < 0 || index > soundData.length) {
	        return;
	    }
	    if (music != null && state == 7 && currentSound == 2
	            && (index != 2 || music.getState() != 1)) {
	        return;
	    }
	    try {
	        if (music == null) {
	            music = new Sound(soundData[index], 1);
	            music.play(1);
	            currentSound = (byte) index;
	        } else {
	            if (music.getState() == 0) {
	                music.stop();
	            }
	            music.init(soundData[index], 1);
	            music.play(1);
	            currentSound = (byte) index;
	        }
	    } catch (Exception ex) {
	    }
	}
	static final void stopSound(int index) {
	    if (music != null) {
	        music.stop();
	    }
	}
	static Sound music;
	static byte currentSound;
	static int[] resOffsets;
	static int resCount;
	static byte[][] soundData;
	static boolean soundOn;
	/**
	 * When set, the next updatePawns redraws the whole visible tile window, and the flag is then
	 * cleared.
	 */
	static boolean mapDirty;
	static int tick;
	/**
	 * Vertical shift applied when the quit and restart confirmations draw the scene; startLevel
	 * sets it to 0.
	 */
	static int scrollOffsetY;
	/**
	 * Copy of scriptData at the last checkpoint, restored by restoreCheckpoint(0); 2000 bytes.
	 */
	static byte[] savedScriptData;
	static byte[] pristineScriptData;
	/**
	 * Checkpoint counters: slots 20 and 21 hold stats 5 and 4, 23 the items collected and 24 the
	 * bonus.
	 */
	static short[] checkpointShorts;
	static int targetX;
	static int targetY;
	static Pawn focusPawn;
	static int maxStage;
	static int currentStage;
	/**
	 * Frame pixels decoded by decodeFrame; set to null after each draw.
	 */
	static short[] pixelBuf;
	private static short[] scratchShorts;
	/**
	 * Keys held now, as keyCodeToMask bits.
	 */
	public static int pressedKeys;
	/**
	 * Keys newly pressed this frame, worked out at the start of paint.
	 */
	public static int justPressed;
	/**
	 * Releases deferred until the end of the next paint because no paint had seen the press.
	 */
	private static int releasedKeys;
	private static int prevPressed;
	/**
	 * Tile columns and rows currently valid in the offscreen buffer, kept by updateDirtyRect.
	 */
	static int dirtyX0;
	static int dirtyX1;
	static int dirtyY0;
	static int dirtyY1;
	static int tileBufferW;
	static int tileBufferH;
	static Image offscreenImage;
	static Graphics offscreenGraphics;
	static int layerCount;
	static int[] layerWidths;
	static int[] layerHeights;
	static int[] layerPixelW;
	static int[] layerPixelH;
	static byte[][] layerTiles;
	static int[] layerIds;
	static int scrollX;
	static int scrollY;
	/**
	 * Visible map area [left, top, right, bottom], updated by updateScroll and tested against
	 * entry boxes.
	 */
	static short[] viewRect;
	static Pawn[] pawns;
	/**
	 * Links pawns by handle within either the active list or the free list; -1 ends a list.
	 */
	static int[] nextLink;
	static int[] prevLink;
	static int activeHead;
	static int freeHead;
	/**
	 * Draw order built fresh by drawPawns each frame.
	 */
	static int[] drawNext;
	/**
	 * List walker shared by updatePawns and drawPawns; each sets it before use.
	 */
	static int drawCursor;
	static int levelHeaderFlags;
	static int entryCount;
	/**
	 * All script entries packed one after another; scriptOffsets gives the start of each.
	 */
	static byte[] scriptData;
	static short[] scriptOffsets;
	/**
	 * Pawn handle for each script entry, or -1 when it has none.
	 */
	static byte[] pawnSlots;
	/**
	 * Cells each entry's box touches, from tileMask.
	 */
	static long[] pawnMasks;
	static int playerEntry;
	static Pawn player;
	static boolean godMode;
	static short[] curveA = new short[33];
	static short[] curveB = new short[65];
	static short[] curveC = new short[65];
	static byte[][] spriteFrames;
	static int[][] frameStart;
	/**
	 * Colours per bank, animation and colour index, each a row of 16 copies of one colour.
	 */
	static short[][][][] sprites;
	static byte[] animIndex;
	static int[] spriteFlags;
	static byte[] spriteW;
	static byte[] spriteH;
	static int[] dataLength;
	static int[] pixelBits;
	static int[] pixelMask;
	static int[] framesPerSprite;
	/**
	 * Width and height byte pairs per frame; for the font bank these are glyph width and height.
	 */
	static byte[][] spriteRects;
	static int drawW;
	static int drawH;
	static int[] animCount;
	static boolean[] loaded;
	static int clipTop;
	static boolean clipDirty;
	/**
	 * For each part bank, the sprite bank its frames come from; entry 0 is also the font bank. -1
	 * until loaded.
	 */
	public static byte[] paletteIndex;
	public static byte[][] frameBits;
	public static byte[][] frameSub;
	public static short[][] partStarts;
	public static byte[][] partSizes;
	public static byte[][] partData;
	public static byte[][] hitData;
	public static byte[][] hitDataB;
	public static byte[][] boxCount;
	public static short[][][] boxes;
	public static byte[][] boxPriority;
	public static short[][] extra;
	public static Image[] spriteImages;
	static {
	    // Pawn 0 is the player. The pool, the link arrays and the 16 bank slots are allocated once
	    // here, and the offscreen buffer is created before any canvas exists.
	    viewRect = new short[4];
	    pawns = new Pawn[63];
	    nextLink = new int[63];
	    prevLink = new int[63];
	    drawNext = new int[63];
	    player = pawns[0] = new Pawn();
	    for (int i = 1; i < 63; i++) {
	        pawns[i] = new Pawn();
	        pawns[i].handle = i;
	    }
	    initOffscreen();
	    savedScriptData = new byte[2000];
	    pristineScriptData = new byte[2000];
	    checkpointShorts = new short[32];
	    targetX = 48;
	    targetY = 32;
	    scratchShorts = new short[1024];
	    spriteFrames = new byte[16][];
	    frameStart = new int[16][];
	    sprites = new short[16][][][];
	    animIndex = new byte[16];
	    spriteFlags = new int[16];
	    spriteW = new byte[16];
	    spriteH = new byte[16];
	    dataLength = new int[16];
	    pixelBits = new int[16];
	    pixelMask = new int[16];
	    framesPerSprite = new int[16];
	    spriteRects = new byte[16][];
	    animCount = new int[16];
	    loaded = new boolean[16];
	    // drawPart clamps it to 0 when a clip is pending.
	    clipTop = Integer.MIN_VALUE;
	    paletteIndex = new byte[16];
	    frameBits = new byte[16][];
	    frameSub = new byte[16][];
	    partStarts = new short[16][];
	    partSizes = new byte[16][];
	    partData = new byte[16][];
	    hitData = new byte[16][];
	    hitDataB = new byte[16][];
	    boxCount = new byte[16][];
	    boxes = new short[16][][];
	    boxPriority = new byte[16][];
	    extra = new short[16][];
	    spriteImages = new Image[16];
	}
	/**
	 * Marks every bank as having no animation and no mapping (-1), then starts the thread whose
	 * run begins the repaint cycle.
	 */
	public GameScreen() {
	    for (int i = 0; i < 16; i++) {
	        animIndex[i] = -1;
	        paletteIndex[i] = -1;
	    }
	    loadProgress = 0;
	    new Thread(this).start();
	}
	/**
	 * Opens a pack file, reads its header (a count int, then count + 1 offset ints), and skips to
	 * record index, so the stream stands at that record's first byte; offsets count from the end
	 * of the header. Errors are printed, and the stream is returned as it is, possibly null.
	 */
	public static final DataInputStream openResource(String path,
	        int index) {
	    DataInputStream stream = null;
	    try {
	        resOffsets = null;
	        stream = new DataInputStream(path
	                .getClass().getResourceAsStream(path));
	        resCount = stream.readInt();
	        resOffsets = new int[resCount + 1];
	        for (int i = 0; i < resCount + 1; i++) {
	            resOffsets[i] = stream.readInt();
	        }
	        stream.skip(resOffsets[index]);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    return stream;
	}
}
