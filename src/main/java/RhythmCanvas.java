/*
 * Runs the whole game on one full-screen canvas, 176 by 208 pixels. A timer task fires about every
 * 83 ms and does four things in order: it polls KeyInput, passes any key to the handler for the
 * current screen code, calls update, and repaints. paint then picks a draw routine from the same
 * integer screen code. A screen change goes from slideTo (an animated slide driven by the timer)
 * to goToScreen, which parks on holding screen 30, 31 or 32 while a background thread loads images
 * or does network work, and then to setScreen, which prepares state and sets screen. The timer
 * task, the loader threads and the paint calls all read and write the same fields, most of them
 * static. A round runs like this: startGame sets up note slots, update moves them through
 * updateNote, checkHits judges key presses, and once enough notes are judged drawGame counts up
 * the results.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * FullCanvas from the Nokia UI API covers the whole display with no command area. Every draw
 * routine here clips to, and fills, the fixed 176 by 208 area rather than asking the canvas for
 * its size.
 */
public final class RhythmCanvas extends FullCanvas {

    /**
     * Owner of this canvas. It supplies splashCanvas, display, the invite form fields and the
     * application properties.
     */
    public MainMidlet midlet;
    /**
     * DirectGraphics wrapper around the current Graphics, rebuilt on each paint. It is used only
     * to draw the arrow image flipped vertically.
     */
    public static DirectGraphics dg;
    /**
     * Created in setScreen(11). It holds the score to upload, stats, the count of ranking rows and
     * the data table drawn on the score screens.
     */
    public NetClient client;
    /**
     * Drives the game loop; its single task is scheduled in the constructor.
     */
    public Timer timer;

    /**
     * Sound effect player, indexed by clip number. initSound creates it in both branches.
     */
    public static SoundEffects sound;
    /**
     * Stays null unless both the media Player class and MusicPlayer can be loaded. When it is
     * null, song tracks are played through sound instead.
     */
    public static SoundEffects music;

    //state variables
    public byte selectedItem;
    /**
     * 1 while the in-game pause menu is active. Both hideNotify and key index 16 during play set
     * it, and resuming from the pause menu clears it.
     */
    public byte pauseFlag;
    /**
     * Main menu index, used as a row offset into menuTitle. Up and down navigation only lands on
     * 0, 1, 3, 6, 7, 9 and 10, because 2, 4, 5 and 8 are stepped over.
     */
    public byte cursor;
    /**
     * Help page 0..3. handleHelpKeys clamps it and drawHelp picks an image from it.
     */
    public byte helpPage;

    /**
     * Tick counter, incremented once per timer run. It wraps from 9999 to 49, and many screen
     * changes reset it to 0. Animation phases and gates such as frame > 20 in play and frame > 40
     * on results read it.
     */
    public static int frame;
    public static int score;
    /**
     * Width in pixels of the black bar drawn from each side in drawGame. At 88 the two bars meet
     * (2 × 88 = 176) and the pause menu may appear.
     */
    public static int fadeWidth;
    public static int perfect;
    public static int good;
    public static int bad;
    /**
     * Divisor used by the results count-up in drawGame. It is set to 5 when a round ends and at
     * the end of each results row.
     */
    public static int countUpDivisor;
    /**
     * Vertical scroll of list text in pixels: 0, or a negative multiple of 132 set by handleScores
     * paging.
     */
    public static int listY;
    public static int listYLimit;
    /**
     * Negative while a screen opens: setScreen sets it to -1 and paint counts it down to -8, then
     * resets it to 0. Positive while closing: drawTransition, and paint on the results view, count
     * it up to 7.
     */
    public static int fadeStep;
    /**
     * 0 during play. It counts ticks after the last note is judged; see update.
     */
    public static int endDelay;
    /**
     * Paint counter of the results view; each block of 5 steps reveals one more row.
     */
    public static int resultStep;
    // game play variables
    public static int volume        = 1;
    /**
     * x of the dancer image on the main screens. setScreen(11) centres it, and the main menu paint
     * slides it left by 8 pixels each time until it reaches 0.
     */
    public static int playerX;
    public static int pageCount;
    /**
     * Soft button anchors. buttonY is recomputed each update as 195 - frame % 4 / 2, so it bobs
     * between 195 and 194.
     */
    public static int leftButtonX   = 10;
    public static int rightButtonX  = 166;
    public static int buttonY       = 195;
    /**
     * Settings preset 1..3. applySpeedPreset turns it into difficulty and speed, and
     * updateSpeedPreset derives it back from them.
     */
    public static int levelPreset;
    /**
     * 1..5. It chooses how many note slots move (see update and startGame) and multiplies the
     * combo bonus in checkHits.
     */
    public static int difficulty;
    /**
     * Highlighted settings row, clamped to 0..5. Row 5 is the song choice.
     */
    public static int settingsItem;
    public static int currentNote;
    public static int noteCount;
    /**
     * Column heights for the game background are randomized as abs(nextInt % barHeightMax) +
     * barHeightMin, so the start values 18 and 4 give 4..21. The results phase shrinks both.
     */
    public static int barHeightMax;
    public static int barHeightMin;
    /**
     * Index into notes. update advances it once every scrollSpeed ticks.
     */
    public static int noteIndex     = 0;
    /**
     * Ticks between note-table steps, computed as 3 - ySpeed / 2. Speeds 1..5 give 3, 2, 2, 1, 1.
     */
    public static int scrollSpeed   = 2;

    /**
     * Graphics of the paint call in progress, kept static so the static draw helpers can reach it.
     * It is only meaningful while paint runs.
     */
    public static Graphics g;

    /**
     * Shared images, loaded on first need in goToScreen for the target screen and then kept.
     * softButton and the help images are not loaded by this class.
     */
    public static Image mainLogo, helpImage0, comboImage, accurateImage, menuTitle, effectLine,
                 danceImage, optionImage, onImage, offImage,
                 helpImage1, helpImage2, helpImage3, waterTile, barImage,
                 button01, button02, hit3Image, hit2Image, hit1Image;

    public static Image playerImage, selection1, selection2, lrudImage,
                 menu01, menu03, musicImage, scoreBoard, lifebar;
    public static Image[] softButton;

    /**
     * Becomes true 30 ticks after the last note is judged. It switches drawGame, update and
     * handleGame from play to the results view.
     */
    public static boolean resultShown;
    /**
     * When set, checkHits treats every lane as pressed and moves every slot to y 187. Each slot
     * then scores a perfect on every tick.
     */
    public static boolean cheat;
    public static int[] notes;
    public static int[] songPos;
    /**
     * Seven column heights for drawGame, in units of 5 pixels.
     */
    public static int[] waterTileH;

    /**
     * Lines shown by drawList, chosen by loadHelpText for screens 41, 42 and 60.
     */
    public String[] helpText;
    public String[] menuItems;
    public String[] pauseItems;
    public String[] options;

    /**
     * While true, update returns at once, so play is frozen, and drawGame animates the side bars.
     * It is cleared when opening bars reach width 0.
     */
    public boolean fadeOut;
    /**
     * Direction of the side-bar animation: true closes toward 88 pixels, false opens toward 0.
     */
    public boolean fadeInside;
    /**
     * While true, the main menu shows the exit dialog and its keys answer it.
     */
    public boolean exitPromptOpen;

    public static boolean vibration = true;
    /**
     * Set when the microedition.profiles property contains "2". It gates vibration feedback, the
     * help links and which banner drawHelp shows.
     */
    public static boolean midp20;
    /**
     * When true, paint draws the options screen and handleKey routes keys to handleOptionsKeys,
     * whatever screen holds.
     */
    public static boolean inTransition;
    public static boolean tournament;
    /**
     * Integer code of the current screen. Codes 30, 31 and 32 are holding states while
     * goToScreen's thread works, and the timer passes no keys during 30, 31 and 32.
     */
    public int screen;
    /**
     * Pixel offset of the selection highlight. Key handlers set it to plus or minus one row
     * height, and setSlideColor walks it back to 0 during paint.
     */
    public int selectionOffset;
    public int pauseCount;

    /**
     * Table of strings from client. Row 0 holds a status flag and a message, row 1 column 1 is
     * shown on the ranking screen, and ranking entries start at row 2.
     */
    public String[][] data;
    public boolean loadFail = false;
    public String errorMsg = "";
    public String email = "";
    public String[] texts;
    /**
     * Seeded from the clock. It supplies note spawns, lanes for slots 5 and up, and background
     * column heights.
     */
    public Random random = new Random( System.currentTimeMillis() );

    //game play
    public static int[] noteLane;
    /**
     * y of each note slot. A value of 308 or more marks a parked slot waiting to respawn;
     * updateNote moves active slots down by 2 × ySpeed each tick.
     */
    public static int[] noteY;
    /**
     * Note speed 1..5, in units of 2 pixels per tick.
     */
    public int ySpeed  = 1;
    /**
     * Number of note slots for the round, set by startGame.
     */
    public int yBlocks = 5;
    public int roll = 0;
    /**
     * Height of the note bar image. It is set only when that image is first loaded and widens the
     * miss and draw ranges.
     */
    public int yHeight = 0;
    /**
     * Per lane: 0 when idle, otherwise the 1..4 frame of the hit flash that drawGame plays.
     */
    public int[] blockStatus = new int[5];

    public String grade;
    /**
     * correct + wrong gives blocks, the count of judged notes. The round ends when blocks reaches
     * totalBlocks.
     */
    public int correct = 0;
    public int wrong   = 0;
    public int fallen  = 0;
    public int blocks  = 0;
    public int totalBlocks = 50;
    /**
     * Row of accurateImage to show: 0 perfect, 1 good, 2 miss, 3 bad, -1 none yet.
     */
    public int hit = -1;
    /**
     * Set to 15 on each judgement. drawGame decrements it per paint while raising the label 2
     * pixels per step.
     */
    public int hitMove = 0;
    public int combo;
    public int highestCombo = 0;
    /**
     * Per lane: 5 on a press, decremented per paint, so the pressed button image shows for 5
     * paints.
     */
    public int[] buttonStatus = new int[5];
    /**
     * Key index for each lane, in the same lane order checkHits uses.
     */
    public int[] laneKeys = new int[]{2,5,6,7,4};

    /**
     * Slide offset in pixels: 0..160 going out, 170 down to 0 coming back. Menu draw routines add
     * it to their y positions.
     */
    public int slideSrc;
    public int nextScreen;
    public int slideDir;
    public boolean slide = false;

    public int menuBarHeight = 0;
    /**
     * Menu wheel animation: plus or minus 1 starts a move, each paint steps it by 5, and it resets
     * at plus or minus 30.
     */
    public int bounce = 0;
    /**
     * Column heights for the menu background, drawn 8 pixels per unit and rerolled only by
     * setScreen, so they hold still.
     */
    public int[] menuBarHeights = new int[7];

    // list management
    public int drawListY = 0;
    /**
     * Visible window [listStart, listEnd) of the shop and saved-song lists, with sel the
     * highlighted index inside it.
     */
    public int listStart;
    public int listEnd;
    public int sel;
    public int itemPerPage;
    public int cellHeight;
    /**
     * Shop mode; the values are explained beside drawShop.
     */
    public int listMode;
    public int loadingSong;
    public boolean songMenuOpen;
    /**
     * Bytes of the song most recently loaded in the shop. handleShop saves them into the chosen
     * slot.
     */
    public byte[] buffer;
    public Thread thread;
    /**
     * Pause dialog state: 0 menu, 1 confirm return to the main menu, 2 confirm exit, 3 leaving.
     * While it is non-zero, paint also keeps drawing the screen during a slide.
     */
    public int subState = 0;

    /**
     * Builds the canvas and starts the 83 ms game loop. The email application property is read for
     * display with error messages.
     */
    public RhythmCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        midlet.splashCanvas.advanceProgress();
        if (timer == null) {
            timer = new Timer();
            // Period 83 ms, so about 12 ticks per second. Every timing in ticks below uses this
            // rate, for example 30 ticks is about 2.5 seconds.
            timer.schedule( new TimerTask() {

                public int key;

                public final void run() {
                    // Wrapping to 49 rather than 0 keeps frame above the 20 and 40 thresholds that
                    // play and results checks rely on.
                    if (++frame == 9999) {
                        frame = 49;
                    }
                    // Runs the garbage collector every 100 ticks, about every 8 seconds.
                    if (frame % 100 == 0) {
                    	System.gc();
                    }
                    
                    key = KeyInput.poll();
                    
                    // Keys are passed on only when poll returns a positive value, no slide is
                    // running and the screen is not a holding screen.
                    if ((key > 0) && (!slide) && (screen != 30 && screen != 31 && screen != 32)) {
                        handleKey(key);
                    }
                    
                    // A slide has two phases. Going out, slideSrc grows 10 per tick until it hits
                    // 160 (16 ticks from 0), then jumps to 170, calls goToScreen and turns around.
                    // Coming back, it shrinks 10 per tick until it drops below 0, then clamps to 0
                    // and the slide ends. A slide that begins at 150 reaches 160 on the first
                    // tick.
                    if (slide) 
                    {
                        if (slideDir == 0) 
                        {
                            slideSrc += 10;
                            if (slideSrc == 160) 
                            {
                                slideSrc = 170;
                                goToScreen(nextScreen);
                                slideDir = 1;
                            }
                        } 
                        else 
                        {
                            slideSrc -= 10;
                            if (slideSrc < 0) 
                            {
                                slideSrc = 0;
                                slide = false;
                            }
                        }
                    }
                    update();
                    // Outside the game lastKey is cleared each tick. On screen 90 it is left for
                    // handleGame, which clears it itself while paused.
                    if (screen != 90) 
                    {
                        KeyInput.lastKey = 0;
                    }
                    repaint();
                }
            }, 0, 83);
        }
        // getAppProperty runs inside a try, so any exception from the property lookup leaves email
        // as an empty string.
        try{
        	email = midlet.getAppProperty("email");
        }catch(Exception exe){
        	email = ""; 
        }
        
    }

    /**
     * Stores g and a DirectGraphics wrapper for the helpers, then draws the current screen and
     * finally a 1-pixel border.
     */
    public final void paint(Graphics g) {
        RhythmCanvas.g = g;
        dg = DirectUtils.getDirectGraphics(RhythmCanvas.g);
        RhythmCanvas.g.setClip(0, 0, 176, 208);
        if (screen == 90) {
            drawGame();
            // Opening fade after setScreen. fadeStep goes -2 to -7, and each side bar is 176 / (1
            // - fadeStep) wide: 58, 44, 35, 29, 25, 22. At -8 it resets to 0 and stops.
            if (fadeStep < 0) {
                fadeStep--;
                if (fadeStep < -7) {
                    fadeStep = 0;
                } else {
                    RhythmCanvas.g.setColor(0, 0, 0);
                    RhythmCanvas.g.fillRect(0, 0, 176 / (1 - fadeStep), 208);
                    RhythmCanvas.g.fillRect(176 - (176 / (1 - fadeStep)), 0, 176 / (1 - fadeStep), 208);
                }
            } else {
                // Closing fade over the results view. Bars of 176 / (8 - fadeStep) grow from 29 at
                // step 2 to 176 at step 7, which blacks out the screen.
                if (resultShown && fadeStep > 0) {
                    fadeStep++;
                    if (fadeStep >= 7) {
                        fadeStep = 7;
                    }
                    RhythmCanvas.g.setColor(0, 0, 0);
                    RhythmCanvas.g.fillRect(0, 0, 176 / (8 - fadeStep), 208);
                    RhythmCanvas.g.fillRect(176 - (176 / (8 - fadeStep)), 0, 176 / (8 - fadeStep), 208);
                }
            }
        } else {
            // The main screens are drawn even during a slide, because drawMain applies slideSrc
            // itself.
            if (screen == 10 || screen == 11 || screen == 12) {
                drawMain();
			} 
            else if(screen == 31 || screen == 32) {
                drawTransition();
			}
            else if (!slide || subState != 0) 
            {
                if (screen == 89) {
                    drawSettings();
                } else {
                    // inTransition is tested before the screen code, so options draws over any
                    // screen.
                    if (screen == 70 || inTransition) {
                        drawOptions();
                    } else if (screen == 83) {
                        drawShop();
                    } else if (screen == 82) {
                        drawHelp();
                    } else if (screen == 81) {
                        drawErrorMessage();
                    } else if (screen == 42 || screen == 41 || screen == 60) {
                        drawList();
                    } else if (screen == 84) {
                        drawSaved();
                    } else if (screen == 50) {
                        drawScores(0);
                    } else if (screen == 51) {
                        drawScores(1);
                    } else if (screen == 20) {
                        drawCredits();
                    }
                }
            } 
            else drawMenuBackground();
        }
        if (cheat) {
            BitmapFont.drawText("cheat", 176, 188, 1, 2);
        }
        RhythmCanvas.g.setClip(0, 0, 176, 208);
        RhythmCanvas.g.setColor(188, 202, 213);
        // Border drawn last, over everything, with the clip reset first so no earlier clip cuts
        // it.
        RhythmCanvas.g.drawRect(0, 0, 175, 207);
    }

    public final void showNotify() {
        // Music resumes only in a running game with the pause menu closed. Outside a game the fade
        // is dropped.
        if (screen == 90 && !resultShown) {
            if (pauseFlag == 0) {
                playSound(0);
            }
        } else {
            fadeOut = false;
        }
        repaint();
    }

    /**
     * Called when the canvas is hidden. It freezes play by setting fadeOut, puts the bars fully
     * closed at once with fadeWidth 88, opens the pause menu unless results are shown, and stops
     * all audio.
     */
    public final void hideNotify() {
        fadeOut  = true;
        fadeInside = true;
        if (!resultShown) 
        {
        	pauseFlag   = 1;
        }
        fadeWidth = 88;
        stopSounds();
        repaint();
    }

    /**
     * Only records the key. The timer thread handles it on its next tick.
     */
    public final void keyPressed(int keyCode)
    {
    	KeyInput.press(keyCode);
    }
    
    // key arguments of KeyInput.isPressed are KeyInput key indices
    public final void handleKey(int keyCode){
    	// Options comes first, so inTransition takes over keys even while screen is 90.
    	if(screen == 70 || inTransition) handleOptionsKeys();
		else if(screen == 90) handleGame();
		else if(screen == 89) handleSettings();
		else if(screen == 82) handleHelpKeys();
		else if(screen == 10 || screen == 11 || screen == 12)
    	{
    		if(!slide)handleMainKeys();
    	}
		else if(screen == 84) handleSaved();
		else if(screen == 50)
        {
			if (KeyInput.isPressed (17))
			{
			    slideTo (12);
			}
        }
		else if(screen == 83) handleShop();
		else if(screen == 51)
    	{
    		// After a failed load any key clears the failure and reloads data from client, so the
    		// next paint shows the table.
    		if(loadFail)
        	{
        		loadFail = false;
        		data = client.data;
        	}
    		else
    		{
    		    if (KeyInput.isPressed (17)) 
    		        slideTo (12);
    		    else if (KeyInput.isPressed (16))
                {
                    // Screen 80 makes goToScreen post the score and then land back on screen 51.
                    if (client.canUpload ()){
                        goToScreen (80);
                    }
                }
			}
    	}
		else if(screen == 81)
    	{
    		// Any key dismisses the error screen back to the main menu.
    		loadFail = false;
    		slideTo(12);
    	}
        else if(screen == 42 || screen == 41 || screen == 60)
        {
            handleScores();
        }
		KeyInput.release (keyCode);
    }
    
    public final void keyRepeated(int keyCode)
    {
    	
    }
    
    public final void keyReleased(int keyCode)
    {
    	KeyInput.release (keyCode);
    }


    /**
     * Advances non-drawing state once per tick. While fadeOut is set or screen is 30, nothing
     * moves.
     */
    public final void update ()
    {
        if (fadeOut || screen == 30)
            return;
        buttonY = 195 - frame % 4 / 2;
        if (screen == 90)
        {
            int index;
            if (!resultShown)
            {
                // The note table and background columns move only while bars are not closing and
                // after the first 20 ticks of a round.
                if (!fadeInside && frame > 20)
                {
                    if (frame % scrollSpeed == 0)
                    {
                        // Stops 8 entries short of the end and wraps to 0, leaving the last 8
                        // entries for the results phase below.
                        if (noteIndex < noteCount - 8)
                        {
                            noteIndex++;
                        } 
                        else
                        {
                            noteIndex = 0;
                        }
                        currentNote = notes[noteIndex];
                    }
                    for (int i = 0; i < 7; i++)
                    {
                        waterTileH[i] = Math.abs (random.nextInt() % barHeightMax) + barHeightMin;
                    }
                }
                if (frame > 20)
                {
                    // Chooses the moving slots. Difficulty 1 moves slots 1 and 3, and difficulty 2
                    // moves slots 1 to 3. In a tournament, difficulty 3 moves slots 0..4, 4 moves
                    // 0..7 and 5 moves all ten. Otherwise every slot up to yBlocks moves.
                    for (index = 0; index < yBlocks; index++)
                    {
                        if (difficulty == 1)
                        {
                            if (index == 1 || index == 3)
                                updateNote (index);
                        } 
                        else if (difficulty == 2)
                        {
                            if (index == 1 || index == 2 || index == 3)
                                updateNote (index);
                        } 
                        else if (tournament)
                        {
                            if (difficulty == 3 && index < 5)
                                updateNote (index);
                            else if (difficulty == 4 && index < 8)
                                updateNote (index);
                            else if (difficulty == 5)
                                updateNote (index);
                        } 
                        else
                            updateNote (index);
                    }
                    checkHits ();
                }
                // endDelay is 0 while playing. Once every note is judged, the grade is fixed and
                // endDelay counts 30 ticks (about 2.5 s) before resultShown switches to the
                // results view.
                if (endDelay == 0)
                {
                    // Grade from the best combo: above 100 is S, above 75 is A, above 35 is B,
                    // above 20 or a score above 2000 is C, above 10 or a score above 500 is D, and
                    // anything else is E. For example, highestCombo 80 gives A, while 15 with
                    // score 600 gives D.
                    index = 0;
                    if (blocks >= totalBlocks)
                    {
                        endDelay = 1;
                        // countUpDivisor is the divisor of the results count-up. It starts at 5 and
                        // drops by one each paint, so each figure climbs to its true value.
                        countUpDivisor = 5;
                        if (highestCombo > 100)
                            index = 4;
                        else if (highestCombo > 75)
                            index = 3;
                        else if (highestCombo > 35)
                            index = 2;
                        else if (highestCombo > 20 || score > 2000)
                            index = 1;
                        if (index == 4)
                        {
                            grade = "S";
                        } 
                        else if (index == 3)
                            grade = "A";
                        else if (index == 2)
                            grade = "B";
                        else if (index == 1)
                            grade = "C";
                        else if (highestCombo > 10 || score > 500)
                            grade = "D";
                        else
                            grade = "E";
                        // The results show highestCombo - 1, so raising 0 to 1 makes them show 0.
                        if (highestCombo == 0)
                            highestCombo = 1;
                    }
                } 
                else
                {
                    endDelay++;
                    if (endDelay == 30)
                    {
                        resultShown = true;
                        stopSounds();
                        frame = 0;
                        endDelay = 0;
                        resultStep = 0;
                    }
                }
                return;
            }
            // Results phase: noteIndex jumps to 8 before the end and then steps one entry at a
            // time to the last entry.
            if (frame % scrollSpeed == 0)
            {
                if (noteIndex < noteCount - 8)
                {
                    noteIndex = noteCount - 8;
                } 
                else if (noteIndex < noteCount - 1)
                {
                    noteIndex++;
                }
                currentNote = notes[noteIndex];
            }
            int i;
            // The columns collapse. barHeightMin goes 4, 2, 0 and barHeightMax goes 18, 15, 12, 9,
            // 6, 3, 1. Once max is 1, nextInt % 1 is 0, so every column ends at height 0 after six
            // ticks.
            if (barHeightMin > 0)
                barHeightMin -= 2;
            if (barHeightMax > 3)
                barHeightMax -= 3;
            else if (barHeightMax <= 3)
                barHeightMax = 1;
            for (i = 0; i < 7; i++)
            {
                waterTileH[i] = Math.abs (random.nextInt() % barHeightMax) + barHeightMin;
            }
            return;
        }
        // During holding screens 31 and 32, the splash canvas is repainted each tick.
        if (screen == 31 || screen == 32)
        {
            if(midlet.splashCanvas!=null)
            {
                midlet.splashCanvas.repaint();
            }
        } 
        else if (screen == 60)
        {
            if (listY > listYLimit)
            {
                listY -= 2;
            }
        } 
        else if (screen == 83)
        {
            // listMode 2 means a download just ended. The shop switches to slot choice with the
            // first five slots visible and slot 0 selected.
            if (listMode == 2)
            {
                listStart = 0;
                listEnd = listStart + 5;
                sel = 0;
                listMode = 1;
                return;
            }
        } 
        else if (screen == 20)
        {
            // The credits stay for 40 ticks, about 3.3 seconds, and then the application is
            // destroyed.
            if(frame>40){
                stopSounds();
                midlet.destroyApp (false);
                midlet.notifyDestroyed();
            }
        }
    }

    /**
     * Moves one slot by a tick. A parked slot (y of 308 or more) may respawn on every fifth tick
     * while fewer than totalBlocks notes have spawned. A moving slot falls 2 × ySpeed pixels and
     * steps its lane's hit flash.
     */
    private void updateNote(int i) {
        if (noteY[i] >= 308 && frame % 5 == 0 && fallen < totalBlocks) {
            roll = Math.abs(random.nextInt() % 100);
            // Values 81..99 respawn, so a parked slot spawns on 19 of 100 tries. The start y is
            // -(roll % 5) × yHeight × 3; for example, roll 87 gives 87 % 5 = 2, so y is -6 ×
            // yHeight, above the screen.
            if (roll > 80) {
                noteY[i] = 0 - (roll % 5) * yHeight * 3;
                // Slots 0..4 keep their fixed lanes. Higher slots take the lane roll % 5.
                if (i > 4) {
                    noteLane[i] = noteLane[roll % 5];
                }
                fallen++;
                // A tournament speeds up every 40 spawns until ySpeed reaches 5, and raises
                // difficulty every 20 spawns until it reaches 5. The return means a spawn that
                // raises the speed does not also raise difficulty.
                if (tournament) {
                    if (fallen % 40 == 0 && ySpeed < 5) {
                        ySpeed++;
                        scrollSpeed = 3 - (ySpeed / 2);
                        return;
                    }
                    if (fallen % 20 == 0 && difficulty < 5) {
                        difficulty++;
                        return;
                    }
                }
            }
        } else {
            // The lane flash advances once for each slot in that lane on each call, and clears
            // after frame 4.
            if (blockStatus[noteLane[i]] > 0) {
                blockStatus[noteLane[i]]++;
                if (blockStatus[noteLane[i]] > 4) {
                    blockStatus[noteLane[i]] = 0;
                }
            }
            noteY[i] += ySpeed * 2;
        }
    }

    /**
     * Judges this tick's presses against every note slot. Key indices 2, 5, 6, 7, 4 map to lanes
     * 0..4, the same order as laneKeys.
     */
    private void checkHits() {
        // Per lane, whether a press is still unused in this tick. A hit consumes it, so one press
        // scores at most one note per lane.
        boolean[] tempStatus = new boolean[5];
        if (KeyInput.isPressed(2)) {
            tempStatus[0] = true;
            buttonStatus[0] = 5;
        }
        if (KeyInput.isPressed(4)) {
            tempStatus[4] = true;
            buttonStatus[4] = 5;
        }
        if (KeyInput.isPressed(5)) {
            tempStatus[1] = true;
            buttonStatus[1] = 5;
        }
        if (KeyInput.isPressed(6)) {
            tempStatus[2] = true;
            buttonStatus[2] = 5;
        }
        if (KeyInput.isPressed(7)) {
            tempStatus[3] = true;
            buttonStatus[3] = 5;
        }
        // With cheat on, all lanes count as pressed.
        if (cheat) {
            for (int i = 0; i < 5; i++) {
                tempStatus[i] = true;
            }
        }
        int i;
        for (i = 0; i < yBlocks; i++) {
            if (cheat) {
                noteY[i] = 187;
            }
            // The judging window is y 183..192. A perfect is 187..189 and scores 4; a good is
            // 183..186 and scores 2; both add to combo. A bad is 190..192 and scores 1 without
            // touching combo.
            if (noteY[i] >= 183 && noteY[i] < 188 + 5) {
                int value = noteLane[i];
                if (tempStatus[value]) {
                    correct++;
                    if (noteY[i] >= 187 && noteY[i] <= 187 + 2) {
                        hit = 0;
                        score += 4;
                        combo += 1;
                        perfect++;
                    } else if (noteY[i] >= 183 && noteY[i] < 190) {
                        hit = 1;
                        score += 2;
                        combo += 1;
                        good++;
                    } else {
                        hit = 3;
                        score += 1;
                        bad++;
                    }
                    if (combo > highestCombo) {
                        highestCombo = combo;
                    }
                    // Combo bonus added on every hit, even a bad. At difficulty 3, a perfect that
                    // takes combo from 4 to 5 earns 4 + 5 × 3 = 19.
                    score += combo * difficulty;
                    hitMove = 15;
                    // A hit starts the lane flash, parks the slot, and clears both the lane key
                    // and the press.
                    blockStatus[value] = 1;
                    noteY[i] = 308;
                    KeyInput.clear(laneKeys[value]);
                    tempStatus[value] = false;
                }
            } else if (noteY[i] > (188 + yHeight) && noteY[i] < 308) {
                combo = 0;
                hit = 2;
                hitMove = 15;
                wrong++;
                score -= 2;
                if (score < 0) {
                    score = 0;
                }
                noteY[i] = 308;
            }
        }
        // Presses that matched no note are cleared so they do not carry into the next tick.
        for (i = 0; i < 5; i++) {
            if (tempStatus[i]) {
                tempStatus[i] = false;
                KeyInput.clear(laneKeys[i]);
            }
        }
        blocks = correct + wrong;
    }

    /**
     * Resets every per-round counter and chooses the slot count, note budget and track, then
     * starts the track. Called from setScreen(90) after goToScreen has loaded the game images.
     */
    private void startGame() {
        pauseFlag = 0;
        pauseItems = new String[]{"Resume", "Main Menu", "Sound Off", "Exit"};
        pauseCount = pauseItems.length;
        // The third pause label is chosen from the current sound state.
        if (sound.enabled) {
            pauseItems[2] = "Sound On";
        }
        stopSounds();
        // A tournament has 10 slots and 200 notes. Otherwise difficulty 1 or 2 gives 4 slots, 3
        // gives 5, 4 gives 8 and 5 gives 10, with 50 + 10 × difficulty notes, so 100 at difficulty
        // 5.
        if (tournament) {
            totalBlocks = 200;
            yBlocks = 10;
        } else {
            if (difficulty < 3) {
                yBlocks = 4;
            } else if (difficulty == 3) {
                yBlocks = 5;
            } else {
                yBlocks = 2 * difficulty;
            }
            totalBlocks = 50 + difficulty * 10;
        }
        scrollSpeed = 3 - (ySpeed / 2);
        noteLane = new int[yBlocks];
        noteY = new int[yBlocks];
        // Slots 0..4 start in lanes 0..4 and higher slots copy the lane five below. All slots
        // start parked at 308.
        for (int i = 0; i < yBlocks; i++) {
            if (i < 5) {
                noteLane[i] = i;
            } else {
                noteLane[i] = noteLane[i - 5];
            }
            noteY[i] = 308;
        }
        countUpDivisor = 0;
        score = 0;
        combo = 0;
        highestCombo = 0;
        fallen = 0;
        blocks = 0;
        correct = 0;
        hit = -1;
        grade = "E";
        hitMove = 0;
        wrong = 0;
        perfect = 0;
        good = 0;
        bad = 0;
        notes = new int[]{14, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 15, 13, 12, 11, 10, 9, 16, 17, 18, 19, 20, 21, 22, 23, 14, 3, 2, 1, 0, 9, 10, 11, 15, 15, 13, 12, 16, 18, 19, 20, 21, 20, 19, 3, 18, 17, 16, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 14, 23, 22, 21, 20, 19, 3, 18, 9, 10, 11, 12, 13, 15, 15, 13, 12, 11, 10, 9, 16, 7, 8, 7, 6, 7, 8, 9, 10, 11, 12, 11, 10, 9, 8, 9, 16, 17, 18, 3, 19, 20, 21, 22, 23, 12, 13, 15, 15, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 6, 7, 8, 10, 11, 12, 23};
        songPos = new int[]{0, 55, 114, 172, 248, 312, 376, 441, 516, 585, 674, 753, 825, 877, 927, 1008, 1058, 1172, 1294, 1390, 1479, 1613, 1735, 1821, 1874};
        noteIndex = 0;
        currentNote = notes[0];
        noteCount = notes.length;
        waterTileH = new int[7];
        barHeightMax = 18;
        barHeightMin = 4;
        subState = 0;
        resultShown = false;
        System.gc();
        fadeOut = false;
        fadeInside = false;
        inTransition = false;
        frame = 0;
        int song;
        // With the music player the song track is 0, because handleSettings has already given it
        // the resource. Without it, song choice 0, 1 or 2 picks sound clip 0, 3 or 4.
        if (music != null) 
        {
            song = 0;
        } 
        else if (sel == 0) 
        {
            song = 0;
        } 
        else if (sel == 1) 
        {
            song = 3;
        } 
        else 
        {
            song = 4;
        }
        playSound(song);
    }

    /**
     * Picks the text for list screens 42, 60 and 41. Any other code leaves helpText as it was.
     */
    private void loadHelpText(int screen) {
        if (screen == 42) {
            helpText = new String[]{"", "Developed by:", "Northwind Games", "www.northwind.example"};
        } else {
            if (screen == 60) {
                helpText = new String[]{"Press the right key at", "the right moment. Get", "as many perfect as you", "can to get hype combo.", "The more combos you", "get, the higher you'll", "score! You can upload", "the score into the", "groovy hall of fame."};
            } else {
                if (screen == 41) {
                    helpText = new String[]{" ","Join Mika in the world","of funky and groovy", "music. Mika needs your", "help to be the best", "performer. What you", "have to do is to hit", "the right tune. Don't", "be shoddy! Let's boost", "up Mika's performance!"," ", "Key Config", "Press 1/3/4/5/6", "accordingly when the", "bar touches the", "bottom bar."};
                }
            }
        }
    }

    /**
     * Row height is the medium font cell plus 5 pixels. A page holds 156 / cellHeight rows, at
     * most 10; for example, cellHeight 15 gives 10 rows.
     */
    public final void setupList() {
        cellHeight = BitmapFont.mediumCellHeight + 5;
        itemPerPage = 156 / cellHeight;
        if (itemPerPage > 10) {
            itemPerPage = 10;
        }
        listStart = 0;
        listEnd = listStart + itemPerPage;
        sel = 0;
    }

    /**
     * Only arms the slide; the timer task runs it and calls goToScreen halfway through.
     */
    private void slideTo(int screen) {
        slideSrc = 0;
        nextScreen = screen;
        slide = true;
        slideDir = 0;
    }

    /**
     * Moves to holding screen 30, or to 31 for the game and screen 11, or to 32 for screens 80 and
     * 81, where drawTransition shows loading text. A new thread then loads what the target needs
     * and calls setScreen, so image and network work stays off the timer thread.
     */
    public final void goToScreen(final int screen) {
        fadeOut = true;
        this.screen = 30;
        KeyInput.lastKey = 0;
        fadeOut = false;
        if (screen == 90 || screen == 11) {
            this.screen = 31;
        } else {
            if (screen == 80 || screen == 81) {
                this.screen = 32;
            }
        }
        new Thread() {
            public int target = screen;

            public final void run() {
                try {
                    fadeStep = 1;
                    // Each image is loaded only while its field is null, so returning to a screen
                    // costs nothing. yHeight is set only along with the bar image.
                    if (target == 90) {
                        if(RhythmCanvas.barImage == null) {
                            RhythmCanvas.barImage = Image.createImage ("/b_a.png");
                            yHeight = barImage.getHeight();
                        }
                        if(RhythmCanvas.button01 == null)
                            RhythmCanvas.button01 = Image.createImage ("/button01.png");
                        if(RhythmCanvas.button02 == null)
                            RhythmCanvas.button02 = Image.createImage ("/button02.png");
                        
                        if(RhythmCanvas.hit3Image == null)
                            RhythmCanvas.hit3Image =  Image.createImage ("/hit3.png");
                        if(RhythmCanvas.hit2Image == null)
                            RhythmCanvas.hit2Image =  Image.createImage ("/hit2.png");
                        if(RhythmCanvas.hit1Image == null)
                            RhythmCanvas.hit1Image =  Image.createImage ("/hit1.png");
                        if(RhythmCanvas.effectLine == null)
                            RhythmCanvas.effectLine =  Image.createImage ("/bar_effect.png");
                        
                        if(RhythmCanvas.danceImage == null)
                            RhythmCanvas.danceImage =  Image.createImage ("/dance.png");
                        if(RhythmCanvas.accurateImage == null)
                            RhythmCanvas.accurateImage = Image.createImage ("/accurate.png");
                        if(RhythmCanvas.comboImage == null)
                            RhythmCanvas.comboImage = Image.createImage ("/combo.png");
                        if(RhythmCanvas.scoreBoard == null)
                            RhythmCanvas.scoreBoard = Image.createImage ("/scoreboard.png");
                        if(RhythmCanvas.lifebar == null)
                            RhythmCanvas.lifebar = Image.createImage ("/lifebar.png");
                    } else if (target == 89 || target == 70) {
                        if(RhythmCanvas.musicImage == null)
                            RhythmCanvas.musicImage = Image.createImage ("/music.png");
                        if(RhythmCanvas.optionImage == null)
                            RhythmCanvas.optionImage = Image.createImage ("/option.png");
                        if(RhythmCanvas.onImage == null)
                            RhythmCanvas.onImage = Image.createImage ("/optionmode04.png");
                        if(RhythmCanvas.offImage == null)
                            RhythmCanvas.offImage = Image.createImage ("/optionmode03.png");
                    } else if (target == 10) 
                    {
                        if(RhythmCanvas.mainLogo == null)
                            RhythmCanvas.mainLogo = Image.createImage ("/mainlogo.png");
                        if(RhythmCanvas.waterTile == null)
                            RhythmCanvas.waterTile = Image.createImage ("/wave.png");
                        if(RhythmCanvas.playerImage == null)
                            RhythmCanvas.playerImage = Image.createImage ("/maingirl.png");
                        if(RhythmCanvas.selection1 == null)
                            RhythmCanvas.selection1 = Image.createImage ("/selection1.png");
                        if(RhythmCanvas.selection2 == null)
                            RhythmCanvas.selection2 = Image.createImage ("/selection2.png");
                        if(RhythmCanvas.lrudImage == null)
                            RhythmCanvas.lrudImage = Image.createImage ("/lrud.png");
                        if(RhythmCanvas.menu01 == null)
                            RhythmCanvas.menu01 = Image.createImage ("/menu01.png");
                        if(RhythmCanvas.menu03 == null)
                            RhythmCanvas.menu03 = Image.createImage ("/menu03.png");
                        if(RhythmCanvas.menuTitle == null)
                            RhythmCanvas.menuTitle = Image.createImage ("/menutitle.png");
                        
                        // A profiles string containing "2", as in MIDP-2.0, enables the MIDP 2.0
                        // features used here.
                        String p = System.getProperty ("microedition.profiles");
                        if (p.indexOf ("2", 0) >= 0)
                            midp20 = true;
                        else
                            midp20 = false;
                    } else if (target == 12) 
                    {
                        if(RhythmCanvas.waterTile == null)
                            RhythmCanvas.waterTile = Image.createImage ("/wave.png");
                        if(RhythmCanvas.playerImage == null)
                            RhythmCanvas.playerImage = Image.createImage ("/maingirl.png");
                        if(RhythmCanvas.selection1 == null)
                            RhythmCanvas.selection1 = Image.createImage ("/selection1.png");
                        if(RhythmCanvas.selection2 == null)
                            RhythmCanvas.selection2 = Image.createImage ("/selection2.png");
                        if(RhythmCanvas.lrudImage == null)
                            RhythmCanvas.lrudImage = Image.createImage ("/lrud.png");
                        if(RhythmCanvas.menu01 == null)
                            RhythmCanvas.menu01 = Image.createImage ("/menu01.png");
                        if(RhythmCanvas.menu03 == null)
                            RhythmCanvas.menu03 = Image.createImage ("/menu03.png");
                        if(RhythmCanvas.menuTitle == null)
                            RhythmCanvas.menuTitle = Image.createImage ("/menutitle.png");
                    } else if(target == 80){
                    	// Posts the score. A first cell of "true" means success, and client.check
                    	// gets stats[1] and the reply. Otherwise the second cell becomes the error
                    	// text, and an exception gives a fixed message. The ranking screen 51 then
                    	// shows the outcome.
                    	try{
                            data = client.send (client.score, 5);
                            if (data   [ 0 ] [ 0 ].equals ("true")) 
                            {
                                loadFail = false;
                                client.check (client.stats [1], data);
                            } 
                            else 
                            {
                                loadFail = true;
                                errorMsg = data [ 0 ] [ 1 ];
                            }
						}catch(Exception e){
							loadFail = true;
                            errorMsg = "Connection error...";
						}
                        target = 51;
                    } else if(target == 81) {
                            // Sends the invite form values. loadFail ends up false only when the
                            // reply's first cell is "true", and the second cell is shown either
                            // way.
                            try {
                                String[][] flag = client.sendInvite (midlet.nameText, midlet.pageText);
                                loadFail = true;
                                if (flag [ 0 ] [ 0 ].equals ("true")) 
                                {
                                    loadFail = false;
                                }
                                errorMsg = flag [ 0 ] [ 1 ];
                            }catch (Exception e) {
                                loadFail = true;
                                errorMsg = "Connection error...";
                            }
                    }else if(target == 83){
                        // The shop list window is set up before the song list is fetched.
                        setupList();
                        SongLibrary.fetchList ("http://localhost/musicRev/list.xml");
                    }
                }catch (Exception x) 
                {
                    x.printStackTrace();
                }
                // Runs after any exception in the try, so the target screen is still reached.
                setScreen(target);
            }
        }.start();
    }

    /**
     * If all present players are on, turns them off, sets volume to 0 and stops audio. Otherwise
     * turns them on, raises volume to at least 1 and plays clip 2 as feedback. The pause menu
     * label follows the new state, and exceptions are swallowed.
     */
    private void toggleSound() 
    {
        try 
        {
            if (sound.enabled && (music == null || music.enabled)) 
            {
                volume = 0;
                stopSounds();
                sound.enabled = false;
                if (music != null) 
                {
                    music.enabled = false;
                }
                pauseItems[2] = "Sound Off";
            } 
            else 
            {
                if (volume == 0) 
                {
                    volume = 1;
                }
                sound.enabled = true;
                if (music != null) 
                {
                    music.enabled = true;
                }
                pauseItems[2] = "Sound On";
                playSound(2);
            }
        } 
        catch (Exception exception) 
        {
        }
    }

    /**
     * Turning vibration on gives a 300 ms buzz on MIDP 2.0 devices.
     */
    private void toggleVibrate() {
        if (vibration) {
            vibration = false;
        } else {
            vibration = true;
            if (midp20) {
                midlet.display.vibrate(300);
            }
        }
    }

    /**
     * Stops sound channels 0..2 and then music channel 0, all in one try, so an exception skips
     * whatever remains.
     */
    private static void stopSounds() {
        try {
            for (int i = 0; i < 3; i++) {
                sound.stopSound(i, 0);
            }
            music.stopSound(0, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops everything first, so only one track or effect plays at a time.
     */
    private static void playSound(int song) {
        stopSounds();
        // Clips 0, 3 and 4 are song tracks. The music player, when present, plays its loaded
        // resource at 10 + (5 << volume), passing 10 as its last argument; otherwise the clip
        // plays through sound at 50 + (5 << volume).
        if (song == 0 || song == 3 || song == 4) {
            if (music == null) {
                sound.playSound(song, 50 + (5 << volume), 1, 1);
            } else {
                music.playSound(0, 10 + (5 << volume), 1, 10);
            }
        } else {
            try {
                sound.playSound(song, 50 + (5 << volume), 1, 1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * If either class lookup fails, music stays null and only the effect player is built.
     */
    private static final void initSound() {
        try {
            // use the music player only where the media API exists
            Class.forName("javax.microedition.media.Player");
            music = (SoundEffects) Class.forName("MusicPlayer").newInstance();
            sound = new SoundEffects();
            sound.initSounds();
        } catch (Exception x) {
            sound = new SoundEffects();
            sound.initSounds();
        }
    }

    /**
     * Prepares state for screen s and then sets screen, so draw routines never see a screen before
     * its data. It runs on goToScreen's thread, or directly from handleMainKeys for screen 12.
     */
    public final void setScreen(int s) {
        if (s == 90) {
            startGame();
        } else if (s == 10) {
            // First entry after loading. It steps the splash progress around initSound and then
            // shows the game canvas.
            midlet.splashCanvas.advanceProgress();
            midlet.splashCanvas.advanceProgress();
            initSound();
            midlet.splashCanvas.advanceProgress();
            midlet.splashCanvas.advanceProgress();    
            midlet.splashCanvas.advanceProgress();
            midlet.splashCanvas.advanceProgress();
            midlet.display.setCurrent(midlet.gameCanvas);
        } else if (s == 11) {
            // Game defaults are preset 2, which is difficulty 3 and speed 3. A new client also
            // supplies the first data table.
            SongLibrary.reset();
            levelPreset = 2;
            ySpeed = 3;
            difficulty = 3;
            frame = 0;
            playerX = (176 - playerImage.getWidth()) >> 1;
            client = new NetClient (midlet);
            data = client.data;
            playSound(1);
        } else if (s == 12) {
            // The first visit builds the menu labels; later visits replay the menu sound. frame 70
            // passes drawMain's logo gate (over 20) and dancer gate (over 60) at once, and the
            // logo clip of 4 × (70 - 20) = 200 pixels is already wider than the screen.
            if (menuItems == null) {
                menuItems = new String[]{"Play", "Tournament", "Music Shop", "High Score", "Ranking", "Storage", "Help", "Options", "Invite", "About", "Exit"};
            } else {
                playSound(1);
            }
            subState = 0;
            frame = 70;
        } else if (s == 42 || s == 81 || s == 83 || s == 84 || s == 41 || s == 60 || s == 50 || s == 51 || s == 70 || s == 89) {
            if (s != 50 && s != 51 && s != 70) {
                loadHelpText(s);
            }
            inTransition = false;
            selectedItem = 0;
            listY = 0;
            selectionOffset = 0;
            if (s == 84) {
                setupList();
                listStart = 0;
                listEnd = listStart + 5;
                sel = 0;
            }
            if (s == 41 || s == 42 || s == 60) {
                // One page per 11 lines plus one: 9 lines give 1 page and 16 lines give 2.
                pageCount = helpText.length / 11 + 1;
            }
            for (int i = 0; i < 7; i++) {
                // Menu background columns get new heights of 4..21 units here only.
                menuBarHeights[i] = Math.abs(random.nextInt() % 18) + 4;
            }
            if (s == 89) {
                options = new String[]{"Mode", "Level", "Speed", "Sound", "Volumn"};
                settingsItem = 0;
            } else if (s == 83) {
                songMenuOpen = false;
                pageCount = (SongLibrary.songNames.length / 11) + 1;
            }
            frame = 0;
        } else if (s == 20) {
            stopSounds();
            frame = 0;
        }
        // -1 starts the opening fade that paint runs on screen 90.
        fadeStep = -1;
        screen = s;
        repaint();
        System.gc();
    }

    /**
     * Moves selectionOffset one step of height toward 0 and picks the darker highlight colour
     * while it is still moving. For example, an offset of 20 with step 5 goes 15, 10, 5, 0 over
     * four paints.
     */
    private void setSlideColor(int height) {
        if (selectionOffset > 0) {
            selectionOffset -= height;
        } else {
            if (selectionOffset < 0) {
                selectionOffset += height;
            }
        }
        g.setClip(0, 0, 176, 208);
        if (selectionOffset != 0) {
            g.setColor(168, 208, 121);
        } else {
            g.setColor(188, 228, 141);
        }
    }

    /**
     * Settings screen: five value rows 20 pixels apart from y 70, with the song row below them.
     */
    private void drawSettings() {
        drawBackground();
        drawTitle("SETTINGS");
        setSlideColor(5);
        g.setClip(0, 0, 176, 208);
        g.fillRect(10, 67 + selectionOffset + settingsItem * 20, 156, 20);
        for (int i = 0; i < options.length; i++) 
        {
            // optionImage is a strip of 16-pixel labels. Row i clips to 16 pixels at 70 + 20i and
            // draws the image at 70 + 4i, which exposes the strip's i-th band. Anchor 24 is
            // TOP|RIGHT.
            g.setClip(0, 70 + 20 * i, 176, 16);
            g.drawImage(optionImage, 78, 70 + 20 * i - 16 * i, 24);
        }
        g.setClip(0, 70, 176, 14);
        // offImage bands are 14 pixels high; preset n shows band n - 1. onImage shows band 0 when
        // sound is on and band 1 when it is off.
        g.drawImage(offImage, 88, 70 - 14 * (levelPreset - 1), 20);
        g.setClip(0, 130, 176, 14);
        g.drawImage(onImage, 88, 130 - (sound.enabled?0:14), 20);
        g.setClip(0, 0, 176, 208);
        // One note icon per level of difficulty, speed and volume, each bobbing by (frame + i) % 3
        // pixels.
        for (int i = 0; i < difficulty; i++) {
            g.drawImage(musicImage, 83 + i * 16, 90 - ((frame + i) % 3), 20);
        }
        for (int i = 0; i < ySpeed; i++) {
            g.drawImage(musicImage, 83 + i * 16, 110 - ((frame + i) % 3), 20);
        }
        for (int i = 0; i < volume; i++) {
            g.drawImage(musicImage, 88 + 18 * i, 150 - ((frame + i) % 3), 20);
        }
        BitmapFont.drawText("Music", 44, 170, 3, 1);
        BitmapFont.drawText("Song" + (sel + 1), 93, 173, 2, 0);
        g.drawImage(softButton[2], leftButtonX, buttonY, 20);
        g.drawImage(softButton[1], rightButtonX, buttonY, 24);
    }

    /**
     * Draws the play field, or the results count-up once resultShown is set, then the fade bars
     * and the pause layer.
     */
    private void drawGame() {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(lifebar, 0, 0, 20);
        g.drawImage(scoreBoard, 0, 17, 20);
       
        // Seven 25-pixel columns, each showing the bottom 5 × height pixels of the wave image,
        // anchored BOTTOM|LEFT (36).
        for (int i = 0; i < 7; i++) {
            g.setClip(1 + i * 25, 208 - 5 * waterTileH[i], 25, 5 * waterTileH[i]);
            g.drawImage(waterTile, 1 + i * 25, 208, 36);
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(danceImage, 88, 24, 17);
        if (!resultShown) {
            for (int i = 0; i < yBlocks; i++) {
                // Notes are drawn only between y 40 and the miss line. barImage holds three
                // 36-pixel variants: lane 2 uses offset 0, lanes 1 and 3 use 36, and lanes 0 and 4
                // use 72. Each is clipped to its 35-pixel lane plus 1.
                if (noteY[i] < 188 + yHeight && noteY[i] > 40) {
                    if (noteLane[i] == 2) {
                        g.setClip(noteLane[i] * 35, noteY[i], 35 + 1, 5 + 1);
                        g.drawImage(barImage, noteLane[i] * 35, noteY[i], 20);
                    } else if (noteLane[i] == 1 || noteLane[i] == 3) {
                        g.setClip(noteLane[i] * 35, noteY[i], 35 + 1, 5 + 1);
                        g.drawImage(barImage, noteLane[i] * 35 - 36, noteY[i], 20);
                    } else if (noteLane[i] == 0 || noteLane[i] == 4) {
                        g.setClip(noteLane[i] * 35, noteY[i], 35 + 1, 5 + 1);
                        g.drawImage(barImage, noteLane[i] * 35 - 72, noteY[i], 20);
                    }
                }
            }
            g.setClip(0, 0, 176, 208);
            g.drawImage(button01, 0, 188, 20);
            // A pressed lane shows its hit image above the buttons and the pressed button art
            // clipped to its 35-pixel lane. The countdown here makes the highlight last 5 paints.
            for (int i = 0; i < 5; i++) {
                if (buttonStatus[i] > 0 && (i == 0 || i == 4)) {
                    g.drawImage(hit3Image, i * 35 + 3 + 1, 188, 36);
                    g.setClip (i*35, 188, 35, 20);
                    g.drawImage(button02, 0, 188, 20);
                } else if (buttonStatus[i] > 0 && i == 2) {
                    g.drawImage(hit1Image, i * 35, 188, 36);
                    g.setClip (i*35, 188, 35, 20);
                    g.drawImage(button02, 0, 188, 20);
                } else if (buttonStatus[i] > 0 && (i == 1 || i == 3)) {
                    g.drawImage(hit2Image, i * 35 + 2 + 1, 188, 36);
                    g.setClip (i*35, 188, 35, 20);
                    g.drawImage(button02, 0, 188, 20);
                }
                g.setClip(0, 0, 176, 208);
                if (buttonStatus[i] > 0) {
                    buttonStatus[i]--;
                }
            }
            // effectLine is a strip of 34-pixel frames. blockStatus - 1 selects the frame, and
            // lane offsets of 0, 41 and 82 select the variant, as with the note bars.
            for (int i = 0; i < yBlocks; i++) {
                if (blockStatus[noteLane[i]] > 0) {
                    g.setClip(noteLane[i] * 35 - 5, 165 + 6, 35 + 1 + 5, 34);
                   
                    if (noteLane[i] == 2) {
                        g.drawImage(effectLine, noteLane[i] * 35 - 5, 165 + 6 - (blockStatus[noteLane[i]] - 1) * 34, 20);
                    } else if (noteLane[i] == 1 || noteLane[i] == 3) {
                        g.drawImage(effectLine, noteLane[i] * 35 - 5 - 41, 165 + 6 - (blockStatus[noteLane[i]] - 1) * 34, 20);
                    } else if (noteLane[i] == 0 || noteLane[i] == 4) {
                        g.drawImage(effectLine, noteLane[i] * 35 - 5 - 82, 165 + 6 - (blockStatus[noteLane[i]] - 1) * 34, 20);
                    }
                }
            }
            g.setClip(0, 0, 176, 208);
            // The judgement line is drawn on 10 of every 12 ticks, which makes it blink.
            if (frame % 12 > 1) {
                g.setColor(255, 255, 255);
                g.fillRect(4, 184 - 3, 168, 5);
                g.setColor(255, 0, 0);
                g.fillRect(4, 184 - 2, 168, 3);
            }
            // The label rises 2 pixels per paint as hitMove counts down from 15. accurateImage
            // rows are 21 pixels, selected by hit, and the combo figure shows combo - 1.
            if (hitMove > 0) {
                g.setClip(24, 52 + hitMove * 2, 128, 21);
                g.drawImage(accurateImage, 24, 52 - hit * 21 + hitMove * 2, 20);
                hitMove--;
                if (combo > 1) 
                {
                	drawCombo(combo - 1, 15, 40 + hitMove * 2, 20);
                }
            }
            g.setClip(0, 0, 176, 208);
            BitmapFont.drawText("" + score, 55, 18 + 3, 2, 2);
            g.setColor(67, 53, 86);
            // The progress bar grows leftward from x 173. For example, 30 of 60 judged notes gives
            // 169 × 30 / 60 = 84 pixels starting at x 89.
            g.fillRect(173 - 169 * blocks / totalBlocks, 6, 169 * blocks / totalBlocks, 8);
            
        } else {
            BitmapFont.drawText("Correct: ", 113, 40, 2, 2);
            BitmapFont.drawText("Max Combo: ", 113, 60, 2, 2);
            BitmapFont.drawText("Perfect: ", 113, 80, 2, 2);
            BitmapFont.drawText("Good: ", 113, 100, 2, 2);
            BitmapFont.drawText("Bad: ", 113, 120, 2, 2);
            BitmapFont.drawText("Miss: ", 113, 140, 2, 2);
            BitmapFont.drawText("Score: ", 113, 160, 2, 2);
            BitmapFont.drawText("Grade: ", 113, 180, 2, 2);
            // Rows appear five steps apart, each counting up as value / countUpDivisor. The first
            // row uses divisors 5, 4, 3, 2, 1. Each reset to 5 at a row's last step is followed at
            // once by the decrement below, so later rows use 4, 3, 2, 1, 1; for example, 40
            // perfects show as 10, 13, 20, 40, 40. The hit rate is correct × 100 / blocks, so 45
            // of 60 gives 75%.
            if (resultStep < 5) {
                BitmapFont.drawText((correct * 100) / blocks / countUpDivisor + "%", 123, 40, 2, 0);
                if (resultStep == 4) {
                    countUpDivisor = 5;
                }
            } else if (resultStep < 10) {
                BitmapFont.drawText(correct * 100 / blocks + "%", 123, 40, 2, 0);
                BitmapFont.drawText((highestCombo - 1) / countUpDivisor + "", 123, 60, 2, 0);
                if (resultStep == 9) {
                    countUpDivisor = 5;
                }
            } else if (resultStep < 15) {
                BitmapFont.drawText(correct * 100 / blocks + "%", 123, 40, 2, 0);
                BitmapFont.drawText((highestCombo - 1) + "", 123, 60, 2, 0);
                BitmapFont.drawText(perfect / countUpDivisor + "", 123, 80, 2, 0);
                if (resultStep == 14) {
                    countUpDivisor = 5;
                }
            } else if (resultStep < 20) {
                BitmapFont.drawText(correct * 100 / blocks + "%", 123, 40, 2, 0);
                BitmapFont.drawText((highestCombo - 1) + "", 123, 60, 2, 0);
                BitmapFont.drawText(perfect + "", 123, 80, 2, 0);
                BitmapFont.drawText(good / countUpDivisor + "", 123, 100, 2, 0);
                if (resultStep == 19) {
                    countUpDivisor = 5;
                }
            } else if (resultStep < 25) {
                BitmapFont.drawText(correct * 100 / blocks + "%", 123, 40, 2, 0);
                BitmapFont.drawText((highestCombo - 1) + "", 123, 60, 2, 0);
                BitmapFont.drawText(perfect + "", 123, 80, 2, 0);
                BitmapFont.drawText(good + "", 123, 100, 2, 0);
                BitmapFont.drawText(bad / countUpDivisor + "", 123, 120, 2, 0);
                if (resultStep == 24) {
                    countUpDivisor = 5;
                }
            } else if (resultStep < 30) {
                BitmapFont.drawText(correct * 100 / blocks + "%", 123, 40, 2, 0);
                BitmapFont.drawText((highestCombo - 1) + "", 123, 60, 2, 0);
                BitmapFont.drawText(perfect + "", 123, 80, 2, 0);
                BitmapFont.drawText(good + "", 123, 100, 2, 0);
                BitmapFont.drawText(bad + "", 123, 120, 2, 0);
                BitmapFont.drawText(wrong / countUpDivisor + "", 123, 140, 2, 0);
                if (resultStep == 29) {
                    countUpDivisor = 5;
                }
            } else if (resultStep < 35) {
                BitmapFont.drawText(correct * 100 / blocks + "%", 123, 40, 2, 0);
                BitmapFont.drawText((highestCombo - 1) + "", 123, 60, 2, 0);
                BitmapFont.drawText(perfect + "", 123, 80, 2, 0);
                BitmapFont.drawText(good + "", 123, 100, 2, 0);
                BitmapFont.drawText(bad + "", 123, 120, 2, 0);
                BitmapFont.drawText(wrong + "", 123, 140, 2, 0);
                BitmapFont.drawText(score / countUpDivisor + "", 123, 160, 2, 0);
                if (resultStep == 34) {
                    countUpDivisor = 5;
                }
            } else {
                BitmapFont.drawText(correct * 100 / blocks + "%", 123, 40, 2, 0);
                BitmapFont.drawText((highestCombo - 1) + "", 123, 60, 2, 0);
                BitmapFont.drawText(perfect + "", 123, 80, 2, 0);
                BitmapFont.drawText(good + "", 123, 100, 2, 0);
                BitmapFont.drawText(bad + "", 123, 120, 2, 0);
                BitmapFont.drawText(wrong + "", 123, 140, 2, 0);
                BitmapFont.drawText(score + "", 123, 160, 2, 0);
                String s;
                // Grade letters cycle with frame until step 40, then the real grade stays.
                if (resultStep < 40) {
                    if (frame % 5 == 0) {
                        s = "A";
                    } else if (frame % 5 == 1) {
                        s = "B";
                    } else if (frame % 5 == 2) {
                        s = "C";
                    } else if (frame % 5 == 3) {
                        s = "D";
                    } else {
                        s = "E";
                    }
                } else {
                    s = grade;
                }
                BitmapFont.drawText(s, 123, 180, 3, 0);
            }
            if (countUpDivisor > 1) {
                countUpDivisor--;
            }
            resultStep++;
            g.drawImage(softButton[0], leftButtonX, buttonY, 20);
        }
        // Bars move 8 pixels per paint. Closing from 0 takes 11 paints to reach 88; opening clears
        // fadeOut once the width reaches 0.
        if (fadeOut) {
            if (fadeInside && fadeWidth < 88) 
            {
                fadeWidth += 8;
            }
            else if (!fadeInside && fadeWidth > 0) 
            {
                fadeWidth -= 8;
                if (fadeWidth <= 0) 
                {
                    fadeOut = false;
                }
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, fadeWidth, 208);
            g.fillRect(176 - fadeWidth, 0, fadeWidth, 208);
        }
        // The pause layer appears only when the bars fully cover the field. Dialog 12 confirms the
        // return to the menu, dialog 20 confirms exit, and subState 3 shows the loading box while
        // leaving.
        if (pauseFlag == 1 && fadeWidth >= 88) {
            if (subState > 0) {
                if (subState == 1) {
                    drawDialog(12);
                    return;
                } else if(subState == 2){
                    drawDialog(20);
                    return;
                }
                drawDialog(2);
            } else {
                // Pause rows are 18 pixels apart from y 70. The selected row is drawn last in font
                // 3, 2 pixels higher, over its highlight.
                setSlideColor(6);
                g.fillRect(10, 70 + selectedItem * 18 - 4 + selectionOffset, 156, 18);
                BitmapFont.drawText("PAUSE", 88, 20, 3, 1);
                for (int i = 0; i < pauseCount; i++) {
                    if (i != selectedItem) {
                        BitmapFont.drawText(pauseItems[i], 88, 70 + 18 * i, 2, 1);
                    }
                }
                BitmapFont.drawText(pauseItems[selectedItem], 88, 70 + selectedItem * 18 - 2, 3, 1);
                g.drawImage(softButton[2], leftButtonX, buttonY, 20);
                g.drawImage(softButton[1], rightButtonX, buttonY, 24);
            }
        }
    }

    /**
     * comboImage is a strip of 17-pixel digits. Digit d shows by shifting the image d × 17 left
     * inside a 17-pixel clip. For example, value 42 draws 4 in the clip at x - 17 and 2 in the
     * clip at x, then "combos" at x + 17. Values of 100 and above add a third digit and move the
     * text to x + 34.
     */
    private static void drawCombo(int value, int x, int y, int anchor) 
    {
        int textX = 0;
        int digitWidth = 17;
        String s = "combo";
        if (value >= 100) {
            g.setClip(x - digitWidth, y, digitWidth, 21);
            g.drawImage(comboImage, x - digitWidth - (value / 100) * digitWidth, y, anchor);
            g.setClip(x, y, digitWidth, 21);
            g.drawImage(comboImage, x - ((value % 100) / 10) * digitWidth, y, anchor);
            g.setClip(x + digitWidth, y, digitWidth, 21);
            g.drawImage(comboImage, x + digitWidth - (value % 10) * digitWidth, y, anchor);
            if (value > 1) {
                s = "combos";
            }
            textX = x + digitWidth * 2;
        } else {
            if (value >= 10) {
                g.setClip(x - digitWidth, y, digitWidth, 21);
                g.drawImage(comboImage, x - digitWidth - (value / 10) * digitWidth, y, anchor);
            }
            g.setClip(x, y, digitWidth, 21);
            g.drawImage(comboImage, x - (value % 10) * digitWidth, y, anchor);
            if (value > 1) {
                s = "combos";
            }
            textX = x + digitWidth;
        }
        BitmapFont.drawText(s, textX, y, 3, 0);
    }

    /**
     * Screen 10 asks about sound. Screens 11 and 12 draw the flickering columns, the logo and the
     * dancer; screen 11 adds blinking text and screen 12 adds the menu wheel or the exit dialog.
     */
    private void drawMain() {
        if (screen == 10) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            BitmapFont.drawText("Enable Sound?", 88, 104 - BitmapFont.smallCellHeight / 2, 2, 1);
            g.drawImage(softButton[2], leftButtonX, buttonY, 20);
            g.drawImage(softButton[3], rightButtonX, buttonY, 24);
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            if (!exitPromptOpen) {
                for (int i = 0; i < 7; i++) {
                    // Column heights are rerolled on each paint here, unlike the settled
                    // menuBarHeights used elsewhere.
                    menuBarHeight = Math.abs(random.nextInt() % 18) + 4;
                    g.setClip(1 + i * 25, 208 - 5 * menuBarHeight, 25, 5 * menuBarHeight);
                    g.drawImage(waterTile, 1 + i * 25, 208, 36);
                }
                if (frame > 20) {
                    // The logo is revealed from the centre by a clip 4 × (frame - 20) pixels wide;
                    // frame 30 shows 40 pixels.
                    g.setClip(88 - (frame - 20) * 2, 0, (frame - 20) * 2 + (frame - 20) * 2, 208);
                    g.drawImage(mainLogo, 176 / 2, 0 - slideSrc, 17);
                }
                if (frame > 60) {
                    g.drawImage(playerImage, playerX - slideSrc, 208, 36);
                }
            }
            g.setClip(0, 0, 176, 208);
            if (screen == 11) {
                if (frame % 10 < 5) {
                    BitmapFont.drawText(texts[12], 88, 168, 2, 1);
                }
                return;
            }
            if (screen != 12) {
                return;
            }
            if (exitPromptOpen) {
                drawDialog(20);
                return;
            }
            if (playerX != 0) {
                playerX -= 8;
                if (playerX < 0) {
                    playerX = 0;
                }
            }
            
            // The wheel turns for six paints: bounce goes from plus or minus 1 by 5 per paint
            // until it reaches plus or minus 30, then resets to 0. The arrow on the side of travel
            // bobs each paint.
            if (bounce > 0) 
            {
                bounce += 5;
                if (bounce >= 30) {
                    bounce = 0;
                }
            }
            else if (bounce < 0) {
                bounce -= 5;
                if (bounce <= -30) {
                    bounce = 0;
                }
            }
            if (bounce < 0) {
                g.drawImage(lrudImage, 88, 148 - (((frame % 2) == 0) ? 2 : 0), 33);
                dg.drawImage(lrudImage, 88, 188, 17, DirectGraphics.FLIP_VERTICAL);
            }
            else if (bounce > 0) 
            {
                dg.drawImage(lrudImage, 88, 188 + (((frame % 2) == 0) ? 2 : 0), 17, DirectGraphics.FLIP_VERTICAL);
                g.drawImage(lrudImage, 88, 148, 33);
            } 
            else 
            {
                g.drawImage(lrudImage, 88, 148 - (((frame % 8) > 3) ? 2 : 0) + slideSrc, 33);
                dg.drawImage(lrudImage, 88, 188 + (((frame % 8) > 3) ? 2 : 0) + slideSrc, 17, DirectGraphics.FLIP_VERTICAL);
            }
            g.drawImage(selection2, 88, 168 + slideSrc, 17);
            g.drawImage(selection2, 88, 168 + slideSrc, 33);
            
            // Three copies of selection1 scroll by bounce inside a 30-pixel window. menuTitle rows
            // are 12 pixels, so the row for cursor shows through the 12-pixel clip at y 163, and
            // only while the wheel is still.
            g.setClip(0, 153 + slideSrc, 176, 30);
            g.drawImage(selection1, 88, 188 + bounce + slideSrc, 17);
            g.drawImage(selection1, 88, 128 + bounce + slideSrc, 17);
            g.drawImage(selection1, 88, 158 + bounce + slideSrc, 17);
            g.setClip(0, 163 + slideSrc, 176, 12);
            if (bounce == 0) 
            {
                g.drawImage(menuTitle, 88, 163 - cursor * 12 + slideSrc, 17);
            }
        }
    }

    /**
     * Draws a 100 by 80 box at (38, 64) and the text for dialog codes 20, 83, 12, 1 and 2.
     * Question dialogs 20, 83 and 12 add two bobbing soft buttons.
     */
    private void drawDialog(int dialog) {
        drawColorBands( g, 38, 64, 100, 80, "255|255|255|124|197|0|&");
        if (dialog == 20) {
            BitmapFont.drawText(texts[50], 176 / 2, 85, 1, 1);
            BitmapFont.drawText(texts[51], 176 / 2, 105, 1, 1);
		}else if(dialog == 83){
			BitmapFont.drawText("Download", 176/2, 85, 1, 1);
			BitmapFont.drawText("this song?", 176/2, 105, 1, 1);
		}else if(dialog == 12){
			BitmapFont.drawText("Back to main", 176/2, 85, 1, 1);
			BitmapFont.drawText("menu?", 176/2, 105, 1, 1);
		} else if (dialog == 1) {
            BitmapFont.drawText ("Downloading", 176 / 2, 95, 1, 1);
        } else if (dialog == 2) {
            BitmapFont.drawText ("Loading", 176 / 2, 95, 1, 1);
        }
        if (dialog == 20 || dialog == 83 || dialog == 12) 
        {
            g.drawImage(softButton[2], 45, 130 - (frame % 3), 20);
            g.drawImage(softButton[3], 131, 130 - (frame % 3), 24);
        }
    }

    /**
     * The message wraps at 18 characters per line with 15-pixel spacing. The email line is added
     * only after a failure.
     */
    private void drawErrorMessage() {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        drawWrappedText(errorMsg, 176 / 2, 80 - 6, 2, 1, 15, 18);
        if (loadFail){
        	drawWrappedText(email, 176 / 2, 120 - 6, 2, 1, 15, 18);
        }
    }

    /**
     * Common list background: settled columns, side images anchored BOTTOM|LEFT and BOTTOM|RIGHT,
     * and a pale panel with a green top edge from y 24.
     */
    private void drawBackground() {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        for (int i = 0; i < 7; i++) {
            g.setClip(1 + i * 25, 208 - 8 * menuBarHeights[i], 25, 8 * menuBarHeights[i]);
            g.drawImage(waterTile, 1 + i * 25, 208, 36);
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(menu01, 7, 208, 36);
        g.drawImage(menu03, 169, 208, 40);
        g.setColor(216, 232, 186);
        g.fillRect(11, 24, 154, 208);
        g.setColor(115, 193, 0);
        g.fillRect(11, 24, 154, 2);
    }

    /**
     * n 0 shows the two client stats, and n 1 shows client.count ranking rows from data row 2 at
     * 15-pixel spacing. The upload button appears only when client.canUpload() allows it.
     */
    private void drawScores(int n) {
        drawBackground();
        drawTitle(n == 0 ? "High Scores" : "Ranking");
        if (loadFail) {
            BitmapFont.drawText(texts[22], 176 / 2, 60, 2, 1);
            drawWrappedText(errorMsg, 176 / 2, 94, 2, 1, 15, 18);
			drawWrappedText(email, 176 / 2, 134, 2, 1, 15, 18);
            return;
        }
        if (n == 0) {
            BitmapFont.drawText(texts[52], 176 / 2, 84, 2, 1);
            BitmapFont.drawText("" + client.stats[0], 176 / 2, 99, 3, 1);
            BitmapFont.drawText(texts[25], 176 / 2, 119, 2, 1);
            BitmapFont.drawText("" + client.stats[1], 176 / 2, 134, 3, 1);
        } else {
            BitmapFont.drawText(texts[23], 44, 60, 2, 1);
            BitmapFont.drawText(texts[24], 132, 60, 2, 1);
            for (int i = 0; i < client.count; i++) {
                BitmapFont.drawText(data[i + 2][0], 44, 75 + i * 15, 1, 1);
                BitmapFont.drawText(data[i + 2][1], 132, 75 + i * 15, 1, 1);
            }
            BitmapFont.drawText(texts[25] + client.stats[1], 176 / 2, 158, 2, 1);
            BitmapFont.drawText(texts[26] + data[1][1], 176 / 2, 178, 2, 1);
        }
        if (client.canUpload ()) {
            g.drawImage(softButton[4], leftButtonX, buttonY, 20);
        }
        g.drawImage(softButton[1], rightButtonX, buttonY, 24);
    }

    /**
     * Reads the whole resource one byte at a time, drops CR bytes, and counts LF bytes to size the
     * array as line breaks + 1. The lookup goes through String's class, so a path without a
     * leading '/' would resolve inside java.lang.
     */
    public static String[] readLines(String path) {
        InputStream is = path.getClass().getResourceAsStream(path);
        int count = 1;
        StringBuffer source = new StringBuffer();
        try {
            if (is != null) {
                int ch;
                while ((ch = is.read()) != -1) {
                    if (ch != 13) {
                        source.append((char) ch);
                    }
                    if ((char) ch == '\n') {
                        count++;
                    }
                }
                is.close();
            }
        } catch (IOException exe) {
            System.out.println("Error " + exe);
        }
        String[] t = new String[count];
        int length = source.length();
        StringBuffer temp = new StringBuffer();
        int loop = 0;
        // Splits on LF. The final character closes the last line even without a newline, and a
        // backslash followed by u takes the next four characters as hex and appends one char.
        for (int i = 0; i < length; i++) {
            if (source.charAt(i) == '\n') {
                t[loop++] = temp.toString();
                temp = new StringBuffer();
            } else if (i == (length - 1)) {
                temp.append(source.charAt(i));
                t[loop++] = temp.toString();
                temp = new StringBuffer();
            } else if ((source.charAt(i) == '\\') && (source.charAt(i + 1) == 'u')) {
                // decode a \\uXXXX escape
                StringBuffer value = new StringBuffer();
                value.append(new char[]{source.charAt(i + 2), source.charAt(i + 3), source.charAt(i + 4), source.charAt(i + 5)});
                char c = (char) Integer.parseInt(value.toString(), 16);
                i += 5;
                temp.append(c);
            } else {
                temp.append(source.charAt(i));
            }
        }
        return t;
    }

    /**
     * Draws text in lines of at most maxChars characters, each lineHeight below the last.
     * Exceptions are printed and drawing stops.
     */
    private static void drawWrappedText(String text, int x, int y, int font, int align, int lineHeight, int maxChars) {
        try {
            int p;
            int end;
            int start = 0;
            int length = text.length();
            int lineY = 0;
            int x1 = x;
            while (start < length) {
                // For example, "Connection error..." (19 characters) with maxChars 18 finds the
                // space at 10. It draws "Connection", restarts at 11, and the remaining 8
                // characters fit on the second line.
                if ((start + maxChars) >= length) {
                    BitmapFont.drawText(text.substring(start), x1, (y + lineY), font, align);
                    start = length;
                } else {
                    // break at the last space, or after the last '@', or else after maxChars
                    p = text.lastIndexOf (' ', start + maxChars);
                    if (p < start) {
                        p = text.lastIndexOf('@', start + maxChars);
                        if (p < start) {
                            p = start + maxChars - 1;
                        }
                        // A break at '@' keeps the '@' on the first line. With neither a space nor
                        // an '@', exactly maxChars characters are drawn.
                        end = p + 1;
                    } else {
                        end = p;
                    }
                    BitmapFont.drawText(text.substring(start, end), x1, (y + lineY), font, align);
                    start = p + 1;
                }
                lineY += lineHeight;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawTitle(String msg) {
        BitmapFont.drawText(msg, 176 / 2, 34, 3, 1);
    }

    /**
     * Help and list text in 12-pixel lines from y 60, shifted by listY, with up to 11 lines
     * visible from line -listY / 12.
     */
    private void drawList() {
        drawBackground();
        drawTitle(screen == 60 ? texts[39] : (screen == 42 ? texts[20] : texts[15]));
        int i;
        int max = -listY / 12 + 11;
        if (max > helpText.length) {
            max = helpText.length;
        }
        drawListY = listY;
        for (i = -drawListY / 12; i < max; i++) {
            // A line after an empty line is drawn 3 pixels higher in the other font. Screen 42
            // swaps the two fonts.
            if (i == 0 || !helpText[i - 1].equals("")) {
                BitmapFont.drawText(helpText[i], 176 / 2, 60 + 12 * i + drawListY, (screen == 42) ? 2 : 1, 1);
            } else {
                BitmapFont.drawText(helpText[i], 176 / 2, 58 + 12 * i + drawListY - 1, (screen == 42) ? 1 : 2, 1);
            }
        }
        // Scrollbar track of (100 / pageCount) × pageCount pixels. For example, 16 lines on 2
        // pages give 8 lines per page; at listY -132 the first line is 11, which is page 1, so the
        // thumb sits at y 110.
        if (pageCount > 1) {
            g.setColor(124, 197, 0);
            g.drawRect(155, 59, 11, (100 / pageCount) * pageCount + 1);
            g.setColor(184, 226, 133);
            g.fillRect(155 + 1, 59 + 1, 10, (100 / pageCount) * (pageCount));
            g.setColor(88, 139, 3);
            int firstLine = -listY / 12;
            int linesPerPage = helpText.length / pageCount;
            int p = (firstLine / linesPerPage);
            g.fillRect(155 + 1, 59 + 1 + (p * (100 / pageCount)), 10, (100 / pageCount));
        }
        // The down arrow shows while lines remain below the window, and the up arrow while listY
        // is below 0.
        if ((10 - listY / 12) < helpText.length - 1) {
            dg.drawImage(lrudImage, 176 / 2, 203 + ((frame % 8) > 3 ? 2 : 0), 33, DirectGraphics.FLIP_VERTICAL);
        }
        if (listY < 0) {
            g.drawImage(lrudImage, 176 / 2, 191 + ((frame % 8) > 3 ? 2 : 0), 33);
        }
        if (screen == 60) {
            g.drawImage(softButton[0], leftButtonX, buttonY, 20);
        }
        g.drawImage(softButton[1], rightButtonX, buttonY, 24);
    }

    /**
     * Two rows, sound at y 60 and vibration at y 135. The selected row blinks by hiding on ticks
     * where frame % 10 is 5 or more, and the note icons show the volume.
     */
    private void drawOptions() {
        drawBackground();
        drawTitle(texts[16]);
        for (int i = 0; i < volume; i++) {
            g.drawImage(musicImage, 40 + i * 30, 80 + ((frame + i) % 3), 20);
        }
        
        BitmapFont.drawText("Warning: Setting might not", 88, 153, 1, 1);
        BitmapFont.drawText("function properly on", 88,168, 1, 1);
        BitmapFont.drawText("some phones", 88,183, 1, 1);
        if (selectedItem != 0 || frame % 10 < 5) {
            BitmapFont.drawText(texts[27] + (sound.enabled ? texts[28] : texts[29]), 17, 60, 2, 0);
        }
        if (selectedItem != 1 || frame % 10 < 5) {
            BitmapFont.drawText(texts[38] + (vibration ? texts[28] : texts[29]), 17, 135, 2, 0);
        }
        g.drawImage(softButton[1], rightButtonX, buttonY, 24);
    }

    private void drawSaved() {
        drawBackground();
        drawTitle("Saved Song");
        setSlideColor(2);
        // The highlight covers row sel - listStart, offset by the sliding selectionOffset.
        g.fillRect(10, 58 + selectionOffset + cellHeight * (sel - listStart), 156, cellHeight);
        
        int i;
        // listStart..listEnd is the visible window into the list, 5 slots for saved songs.
        for (i = listStart; i < listEnd; i++) {
            BitmapFont.drawText(SongLibrary.savedNames[i], 17, 60 + cellHeight * (i - listStart), 1, 0);
        }
        if (listStart != 0) {
            g.drawImage(lrudImage, rightButtonX, 72 + 12 - ((frame % 2)), 40);
        }
        // The down arrow shows unless the window already ends at slot 5.
        if (listEnd != 5) {
            dg.drawImage(lrudImage, rightButtonX, 124 + ((frame % 2)), 24, DirectGraphics.FLIP_VERTICAL);
        }
        g.drawImage(softButton[2], leftButtonX, buttonY, 20);
        g.drawImage(softButton[1], rightButtonX, buttonY, 24);
    }

    private void drawShop() {
        drawBackground();
        String s = "Music Shop";
        // listMode: 0 shop list, 1 choosing a save slot, 2 download just done, 3
        // downloading.
        if (listMode == 1) {
            s = "Save Song";
        }
        drawTitle(s);
        setSlideColor(2);
        g.fillRect(10, 58 + selectionOffset + cellHeight * (sel - listStart), 156, cellHeight);
        int i;
        if (listMode != 1) 
        {
            for (i = listStart; i < listEnd; i++) 
            {
                BitmapFont.drawText(SongLibrary.songNames[i], 17, 60 + cellHeight * (i - listStart), 1, 0);
            }
        } 
        else 
        {
            for (i = listStart; i < listEnd; i++) 
            {
                BitmapFont.drawText(SongLibrary.savedNames[i], 17, 60 + cellHeight * (i - listStart), 1, 0);
            }
        }
        if (listStart != 0) 
        {
            g.drawImage(lrudImage, rightButtonX, 72 + 12 - ((frame % 2)), 40);
        }
        // The shop list has 10 entries, so the down arrow shows until listEnd reaches 10. The
        // download dialog takes priority over the busy box.
        if (listEnd != 10) 
        {
            dg.drawImage(lrudImage, rightButtonX, 124 + ((frame % 2)), 24, DirectGraphics.FLIP_VERTICAL);
        }
        if (songMenuOpen)
        {
            drawDialog(83);
        } 
        else if (listMode == 3)
        {
            drawDialog(1);
        }
        g.drawImage(softButton[1], rightButtonX, buttonY, 24);
    }

    /**
     * One of four help images. MIDP 2.0 devices get a blinking red banner with link prompts; other
     * devices get a different banner. Arrows show when a page exists in that direction.
     */
    private void drawHelp() 
    {
        	g.setColor(255, 255, 255);
            g.fillRect(0, 0, 176, 208);
            BitmapFont.drawText (texts[19], 88, 15, 3, 1);
            if(helpPage == 0) g.drawImage(helpImage0, 88, 119, Graphics.HCENTER | Graphics.VCENTER);
            else if(helpPage == 1) g.drawImage(helpImage1, 88, 119, Graphics.HCENTER | Graphics.VCENTER);
            else if(helpPage == 2) g.drawImage(helpImage2, 88, 119, Graphics.HCENTER | Graphics.VCENTER);
            else g.drawImage(helpImage3, 88, 80, Graphics.HCENTER | Graphics.TOP);
            if(midp20){
            	if(frame%10 < 5){
            		g.setColor(255, 0, 0);
            		g.fillRect(28, 166, 120, 24);
            		if(helpPage < 3){
            			BitmapFont.drawText (texts[44], 88, 168, 1, 1);
            			BitmapFont.drawText (texts[45], 88, 178, 1, 1);
            		}else{
            			BitmapFont.drawText (texts[44], 88, 168, 1, 1);
            			BitmapFont.drawText (texts[46], 88, 178, 1, 1);
            		}
            	}
            }else{
            	if(frame%15 < 10){
            		g.setColor(255, 0, 0);
            		g.fillRect(20, 92, 136, 60);
            		BitmapFont.drawText (texts[47] + " http://www.northwind.example", 88, 5, 1, 1);
            	}
            }
            if(helpPage > 0) dg.drawImage (lrudImage, 88, 188 + ((frame % 8) > 3?2:0), 17, DirectGraphics.FLIP_VERTICAL);
            if(helpPage < 3) g.drawImage(lrudImage, 88, 148 - ((frame % 8) > 3?2:0), 33);
            g.drawImage(softButton[1], rightButtonX, buttonY, 24);
    }

    /**
     * Closing bars for holding screens: fadeStep 2..7 gives widths 29, 35, 44, 58, 88, 176. Once
     * the screen is black, the status text and loading line appear.
     */
    private void drawTransition() {
        fadeStep++;
        if (fadeStep >= 7) {
            fadeStep = 7;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176 / (8 - fadeStep), 208);
        g.fillRect(176 - (176 / (8 - fadeStep)), 0, 176 / (8 - fadeStep), 208);
        String loading = texts[34];
        if (fadeStep > 6) {
            if(screen == 32){
                BitmapFont.drawText (texts[35], 88, 99, 2, 1);
            }else{
                BitmapFont.drawText (texts[36], 88, 99, 2, 1);
            }
            // Animated dots: the text minus its last 3 characters, plus (frame % 12) / 3 of them
            // back, so 0..3. The x is computed from the full text's width so the line does not
            // shift as it grows.
            BitmapFont.drawText (loading.substring(0, loading.length() - (3) + (frame % 12) / (12 / 4)), 88 - BitmapFont.textWidth (
                    loading, 1) / 2, 114, 1, 0);
        }
    }

    private void drawCredits() 
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(mainLogo, 88, 0, 17);
        BitmapFont.drawText(texts[30], 88, 124, 2, 1);
        BitmapFont.drawText(texts[41], 88, 144, 2, 1);
        BitmapFont.drawText(texts[42], 88, 159, 2, 1);
    }

    /**
     * Background shown during a slide. Column i appears once frame exceeds 3i, the side images
     * sink and the panel rises with slideSrc.
     */
    private void drawMenuBackground() 
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        for (int i = 0; i < 7; i++) 
        {
            if (i * 3 >= frame) 
            {
                continue;
            }
            g.setClip(1 + i * 25, 208 - 8 * menuBarHeights[i], 25, 8 * menuBarHeights[i]);
            g.drawImage(waterTile, 1 + i * 25, 208, 36);
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(menu01, 7, 208 + slideSrc, 36);
        g.drawImage(menu03, 169, 208 + slideSrc, 40);
        g.setColor(216, 232, 186);
        g.fillRect(11, 24 - slideSrc, 154, 208);
        g.setColor(115, 193, 0);
        g.fillRect(11, 24 - slideSrc, 154, 2);
    }

    // colors is "r|g|b|r|g|b|...&"; each color fills a rectangle one pixel further inside
    private static void drawColorBands(Graphics graphics, int x, int y, int width, int height, String colors) 
    {
        graphics.setClip(x, y, width, height);
        String tempData = "";
        short[] rgb = new short[3];
        short count = 0;
        short inset = 0;
        for (int i = 0; colors.charAt(i) != '&'; i++) 
        {
            if (colors.charAt(i) == '|') 
            {
                rgb[count++] = Short.parseShort(tempData);
                if (count == 3) 
                {
                    graphics.setColor(rgb[0], rgb[1], rgb[2]);
                    g.fillRect(x + inset, y + inset, width - inset * 2, height - inset * 2);
                    count = 0;
                    inset++;
                }
                tempData = "";
            } 
            else 
            {
                tempData += colors.charAt(i);
            }
        }
    }

    /**
     * Screen 10 answers the sound prompt, screen 11 moves on to the menu with any key, and screen
     * 12 runs the menu wheel and the exit dialog.
     */
    private void handleMainKeys() {
        if (screen == 10) 
        {
            // Key index 16 keeps the current sound state and key index 17 toggles it; both
            // continue to screen 11.
            if (KeyInput.isPressed (16))
            {
                this.goToScreen (11);
            }
            else if (KeyInput.isPressed (17)) 
            {
                toggleSound();
                this.goToScreen (11);
            }
        } else if (screen == 11) 
        {
            if (KeyInput.lastKey > 0) 
            {
                // Called directly rather than through goToScreen, because the images screen 12
                // needs were already loaded for screen 10.
                setScreen(12);
            }
        } else 
        {
            if (exitPromptOpen) 
            {
                if (KeyInput.isPressed (16)) 
                {
                    this.goToScreen (20);
                }
                else if (KeyInput.isPressed (17)) 
                {
                    exitPromptOpen = false;
                }
            } 
            else 
            {
                // Cursor 0 opens settings, 1 the tournament list, 3 high scores, 6 help, 7
                // options, 9 about and 10 the exit dialog. Cursor 8 builds the invite form on the
                // midlet and shows it in place of the canvas.
                if (KeyInput.isPressed(15) || KeyInput.isPressed(6) || KeyInput.isPressed(16)) 
                {
                    if (cursor == 0) 
                    {
                        slideTo(89);
                    }
                    else if (cursor == 1) 
                    {
                        slideTo(60);
                    } 
                    else if (cursor == 2)
                    {
                        slideTo(83);
                    } 
                    else if (cursor == 3) 
                    {
                        slideTo(50);
                    } 
                    else if (cursor == 4) 
                    {
                        slideTo(51);
                    } 
                    else if (cursor == 5) 
                    {
                        slideTo(84);
                    } 
                    else if (cursor == 6) 
                    {
                        slideTo(41);    
                    } 
                    else if (cursor == 7) 
                    {
                        slideTo(70);
                    }
                    else if (cursor == 8) 
                    {
                        midlet.nameField = new TextField(texts[31], midlet.nameText, 27, TextField.NUMERIC);
                        midlet.pageField = new TextField(texts[32], midlet.pageText, 40, TextField.ANY);
                        
                        midlet.form = new Form(texts[6]);
                        midlet.form.append(midlet.nameField);
                        midlet.form.append(midlet.pageField);
                        midlet.form.append(texts[33]);
                        
                        midlet.form.addCommand(midlet.submitCommand);
                        midlet.form.addCommand(midlet.backCommand);
                        midlet.form.setCommandListener(midlet);
                        midlet.display.setCurrent(midlet.form);
                    } 
                    else if (cursor == 9) 
                    {
                        slideTo(42);
                    } 
                    else 
                    {
                        exitPromptOpen = true;
                    }
                } 
                else if (KeyInput.isPressed (11) || KeyInput.isPressed (3)) 
                {
                    // Steps back and skips 2, 4, 5 and 8. cursor is a byte, so stepping back from
                    // 0 gives -1, which wraps to the last item.
                    cursor--;
                    if (cursor < 0) 
                    {
                        cursor = (byte) (menuItems.length - 1);
                    }
                    if (cursor == 2 || cursor == 4 || cursor == 8) 
                    {
                        cursor--;
                    }
                    else if (cursor == 5) 
                    {
                        cursor -= 2;
                    }
                    
                    bounce = -1;
                    repaint();
                } 
                else if (KeyInput.isPressed (12) || KeyInput.isPressed (9))
                {
                    // Steps forward with the same skips, wrapping past the last item to 0.
                    cursor++;
                    if (cursor > (menuItems.length - 1)) 
                    {
                        cursor = 0;
                    }
                    if (cursor == 2 || cursor == 5 || cursor == 8) 
                    {
                        cursor++;
                    }
                    else if (cursor == 4) 
                    {
                        cursor += 2;
                    }
                    
                    bounce = 1;
                    repaint();
                } 
            }
        }
    }

    /**
     * Key index 17 leaves, 13 or 5 and 14 or 7 page within 0..3, and on MIDP 2.0 key index 6 opens
     * a page-specific link. Link failures are ignored.
     */
    private void handleHelpKeys() {
        if (KeyInput.isPressed (17))
        {
            goToScreen (12);
            return;
        }
        if(KeyInput.isPressed(13)|| KeyInput.isPressed(5)){
    		if(helpPage > 0) helpPage--;
    	}
    	else if(KeyInput.isPressed(14)|| KeyInput.isPressed(7)){
    		if(helpPage < 3) helpPage++;
    	}
    	else if(KeyInput.isPressed(6) && midp20){
    		try{
    			if(helpPage == 0) midlet.platformRequest("http://www.gameportal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10546");
    			else if(helpPage == 1)midlet.platformRequest("http://www.gameportal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10641");
    			else if(helpPage == 2)midlet.platformRequest("http://www.gameportal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10543");
    			else midlet.platformRequest("http://www.northwind.example");
    		}catch(Exception e){}
    	}
    }

    /**
     * Two rows toggled by up or down. Row 0 toggles sound or changes volume 0..4, and row 1
     * toggles vibration. If inTransition is set, leaving returns to the pause menu with the sound
     * item selected.
     */
    private void handleOptionsKeys() {
        if (KeyInput.isPressed(17)) 
        {
            if (inTransition) 
            {
                inTransition = false;
                selectedItem = 2;
                fadeOut = true;
            } 
            else 
            {
                slideTo(12);
            }
        } 
        else if (KeyInput.isPressed(11) || KeyInput.isPressed(3) || KeyInput.isPressed(12) || KeyInput.isPressed(9)) 
        {
            selectedItem = (byte) (1 - selectedItem);
        } 
        else  
        {
            if (selectedItem == 0) 
            {
                if (KeyInput.isPressed(16) || KeyInput.isPressed(15) || KeyInput.isPressed(6)) 
                {
                    toggleSound();
                }
                // Reaching volume 0 toggles sound, and going from 0 to 1 toggles it again. For
                // example, volume 1 lowered turns sound off, and raising it back turns sound on.
                if ((KeyInput.isPressed(5) || KeyInput.isPressed(13)) && volume > 0) 
                {
                    volume--;
                    if (volume == 0) 
                    {
                        toggleSound();
                    }
                    playSound(2);
                } 
                else if (KeyInput.isPressed(7) || KeyInput.isPressed(14)) 
                {
                    volume++;
                    if (volume == 1) 
                    {
                        toggleSound();
                    }
                    if (volume > 4) 
                    {
                        volume = 4;
                    }
                    playSound(2);
                }
            } 
            else if (selectedItem == 1) 
            {
                if (KeyInput.isPressed(7) || KeyInput.isPressed(14) || KeyInput.isPressed(5) || KeyInput.isPressed(13) || KeyInput.isPressed(15) || KeyInput.isPressed(6)) 
                {
                    toggleVibrate();
                }
            }
        }
        repaint();
    }

    /**
     * The tournament starts at difficulty 1, speed 2. Paging moves 132 px, 11 lines of 12.
     */
    private void handleScores() 
    {
        if (KeyInput.isPressed(17)) 
        {
            slideTo(12);
        } 
        else if (KeyInput.isPressed(16) && screen == 60) 
        {
            difficulty = 1;
            ySpeed = 2;
            tournament = true;
            goToScreen(90);
        }
        else if (KeyInput.isPressed(12) || KeyInput.isPressed(9)) 
        {
            // Paging stops when the next window would start past the text. With 16 lines, listY 0
            // pages to -132 (11 < 16); after that 22 ≥ 16 blocks further paging.
            if (11 - listY / 12 >= helpText.length) 
            {
                return;
            }
            listY -= 132;
        } 
        else if (KeyInput.isPressed(11) || KeyInput.isPressed(3)) 
        {
            if (listY < 0) 
            {
                listY += 132;
            }
        }
    }

    /**
     * Key index 16 starts a normal game with the chosen song. Key indices 11 and 12 move between
     * rows 0..5 with a 20-pixel slide, and 13 and 14 lower and raise the row's value with
     * wrap-around.
     */
    private void handleSettings() 
    {
        if (KeyInput.isPressed(16)) 
        {
            tournament = false;
            if (music != null) 
            {
                // Songs 0..2 load a built-in background resource by name. Any higher index would
                // use a stored song path.
                if (sel < 3) 
                {
                    music.playResource("background" + sel);
                } 
                else 
                {
                    music.playResource(SongLibrary.songPaths[sel]);
                }
            }
            goToScreen(90);
        } 
        else if (KeyInput.isPressed(17)) 
        {
            slideTo(12);
        } 
        else if (KeyInput.isPressed(11)) 
        {
            if (settingsItem > 0) 
            {
                selectionOffset = 20;
            }
            settingsItem--;
            if (settingsItem < 0) 
            {
                settingsItem = 0;
            }
        } 
        else if (KeyInput.isPressed(12)) 
        {
            if (settingsItem < 5) 
            {
                selectionOffset = -20;
            }
            settingsItem++;
            if (settingsItem > 5) 
            {
                settingsItem = 5;
            }
        } 
        else if (KeyInput.isPressed(13)) 
        {
            switch (settingsItem) {
                case 0:
                    levelPreset--;
                    if (levelPreset < 1) {
                        levelPreset = 3;
                    }
                    applySpeedPreset();
                    break;
                case 1:
                    difficulty--;
                    if (difficulty < 1) 
                    {
                        difficulty = 5;
                    }
                    updateSpeedPreset();
                    break;
                case 2:
                    ySpeed--;
                    if (ySpeed < 1) 
                    {
                        ySpeed = 5;
                    }
                    updateSpeedPreset();
                    break;
                case 3:
                    toggleSound();
                    break;
                case 4:
                    if (volume > 0) {
                        volume--;
                        if (volume == 0) {
                            toggleSound();
                        }
                    }
                    playSound(2);
                    break;
                case 5:
                    sel--;
                    if (sel < 0) 
                    {
                        sel = 2;
                    }
                    break;
            }
        } 
        else if (KeyInput.isPressed(14)) 
        {
            switch (settingsItem) 
            {
                case 0:
                    levelPreset++;
                    if (levelPreset > 3) 
                    {
                        levelPreset = 1;
                    }
                    applySpeedPreset();
                    break;
                case 1:
                    difficulty++;
                    if (difficulty > 5) 
                    {
                        difficulty = 1;
                    }
                    updateSpeedPreset();
                    break;
                case 2:
                    ySpeed++;
                    if (ySpeed > 5) 
                    {
                        ySpeed = 1;
                    }
                    updateSpeedPreset();
                    break;
                case 3:
                    toggleSound();
                    break;
                case 4:
                    volume++;
                    if (volume == 1) {
                        toggleSound();
                    }
                    if (volume > 4) {
                        volume = 4;
                    }
                    playSound(2);
                    break;
                case 5:
                    sel++;
                    if (sel > 2) 
                    {
                        sel = 0;
                    }
                    break;
            }
        }
    }

    
    
    /**
     * Derives the preset from difficulty + speed: 4 or less is 1, up to 7 is 2, otherwise 3. For
     * example, 3 + 3 = 6 gives 2.
     */
    private void updateSpeedPreset() 
    {
        int p = ySpeed + difficulty;
        if (p <= 4) 
        {
            levelPreset = 1;
        } 
        else if (p <= 7) 
        {
            levelPreset = 2;
        } 
        else 
        {
            levelPreset = 3;
        }
    }

    /**
     * Preset 1 is difficulty 1 at speed 2, preset 2 is 3 at 3, and preset 3 is 5 at 4.
     */
    private void applySpeedPreset() 
    {
        if (levelPreset == 1) 
        {
            difficulty = 1;
            ySpeed = 2;
        } 
        else if (levelPreset == 2) 
        {
            difficulty = 3;
            ySpeed = 3;
        } 
        else 
        {
            difficulty = 5;
            ySpeed = 4;
        }
    }

    /**
     * In slot mode sel is the save slot 0..4 and loadingSong the song index. Otherwise sel is a shop
     * song 0..9.
     */
    private void handleShop() 
    {
    	if (listMode == 1)
		{
    		if(KeyInput.isPressed(17)){
    			listMode = 0;
			}
    		else if(KeyInput.isPressed(15) || KeyInput.isPressed(6)){
    			// Stores the downloaded bytes in slot sel under the downloaded song's name, then
    			// resets the window and returns to the shop list.
    			SongLibrary.save (buffer, sel, SongLibrary.songNames [loadingSong]);
				setupList ();
				listMode = 0;
			}
    		else if (KeyInput.isPressed(12) || KeyInput.isPressed(9))
    		{
    		    if (sel < 4)
    		    {
    		        selectionOffset = -cellHeight;
    		    }
    		    sel++;
    		    if (sel >= 5)
    		    {
    		        sel = 4;
    		    }
    		    // The window follows the selection: after moving down it ends at sel + 1 at least
    		    // and spans 5 slots; after moving up it starts at sel.
    		    if (listEnd <= sel + 1)
    		    {
    		        listEnd = sel + 1;
    		    }
    		    listStart = listEnd - 5;
    		    if (listStart < 0)
    		    {
    		        listStart = 0;
    		    }
    		}
    		else if (KeyInput.isPressed(11) || KeyInput.isPressed(3))
    		{
    		    if (sel > 0)
    		    {
    		        selectionOffset = cellHeight;
    		    }
    		    sel--;
    		    if (sel < 0)
    		    {
    		        sel = 0;
    		    }
    		    if (listStart > sel)
    		    {
    		        listStart = sel;
    		    }
    		    listEnd = listStart + 5;
    		}
		}else{
	        if (songMenuOpen)
	        {
	            if (KeyInput.isPressed(16))
	            {
	                //download selected song
	                thread = new Thread()
	                {
	                    public final void run()
	                    {
	                        listMode = 3;
	                        loadingSong = sel;
	                        buffer = SongLibrary.loadSong (sel);
	                        try 
	                        {
                                Thread.sleep (1000);
	                        } 
	                        catch (Exception x) {}
	                        listMode = 2;
	                    }
	                };
				    thread.start ();
	                songMenuOpen = false;
	            }
	            else if (KeyInput.isPressed (17))
	            {
	                //cancel download, back to list
	                songMenuOpen = false;
	            }
	        }
	        else if (KeyInput.isPressed(17))
	        {
	            slideTo (12);
	    	}
	        else if (KeyInput.isPressed(12) || KeyInput.isPressed(9))
	        {
	            if (sel < 9)
	            {
	                selectionOffset = -cellHeight;
	            }
	            sel++;
	            if (sel >= 10)
	            {
	                sel = 10 - 1;
	            }
	            // For example, with 5 rows per page, moving to sel 6 sets listEnd to 7 and
	            // listStart to 2.
	            if (listEnd <= sel + 1)
	            {
	                listEnd = sel + 1;
	            }
	            listStart = listEnd - itemPerPage;
	        }
	        else if (KeyInput.isPressed(11) || KeyInput.isPressed(3))
	        {
	            if (sel > 0)
	            {
	                selectionOffset = cellHeight;
	            }
	            sel--;
	            if (sel < 0)
	            {
	                sel = 0;
	            }
	            if (listStart > sel)
	            {
	                listStart = sel;
	            }
	            listEnd = listStart + itemPerPage;
	        }
	        else if (KeyInput.isPressed(15) || KeyInput.isPressed(6))
	        {
	            songMenuOpen = true;
	        }
		}
        repaint();
    }

    /**
     * Key index 17 leaves, and key indices 16, 15 and 6 play the selected saved song through the
     * music player. Navigation keeps a 5-slot window.
     */
    private void handleSaved() 
    {
        if (KeyInput.isPressed(17)) 
        {
            slideTo(12);
        }
        else if (KeyInput.isPressed(16) || KeyInput.isPressed(15) || KeyInput.isPressed(6))
        {
        	music.playResource(SongLibrary.songPaths[sel]);
        	music.enabled = true;
        	music.playSound(0, 10, 1, 1);
        }
        else if (KeyInput.isPressed(12) || KeyInput.isPressed(9)) 
        {
            if (sel < 4) 
            {
                selectionOffset = -cellHeight;
            }
            sel++;
            if (sel >= 5) 
            {
                sel = 4;
            }
            if (listEnd <= sel + 1) 
            {
                listEnd = sel + 1;
            }
            listStart = listEnd - 5;
            if (listStart < 0) 
            {
                listStart = 0;
            }
        } 
        else if (KeyInput.isPressed(11) || KeyInput.isPressed(3)) 
        {
            if (sel > 0) 
            {
                selectionOffset = cellHeight;
            }
            sel--;
            if (sel < 0) 
            {
                sel = 0;
            }
            if (listStart > sel) 
            {
                listStart = sel;
            }
            listEnd = listStart + 5;
        }
    }

    /**
     * During play, key index 16 pauses. While paused it runs the pause menu and its dialogs. On
     * results, after 40 ticks, any key submits the score and slides back to the menu.
     */
    private void handleGame() 
    {
        if (!resultShown) 
        {
            if (pauseFlag == 0) 
            {
                if (KeyInput.isPressed(16)) 
                {
                    // Pausing closes the bars from 0 and sets fadeOut, which freezes update until
                    // the game is resumed.
                    stopSounds();
                    fadeWidth = 0;
                    fadeInside = true;
                    selectedItem = 0;
                    pauseFlag = 1;
                    fadeOut = true;
                    KeyInput.lastKey = 0;
                } 
                else if (frame >= 20 && !KeyInput.isPressed(13) && KeyInput.isPressed(14)) 
                {
                }
            } 
            else 
            {
                if (subState > 0) 
                {
                    if (!KeyInput.isPressed(17)) 
                    {
                        if (KeyInput.isPressed(16)) 
                        {
                            // Confirming the return to the menu sets subState 3 and starts the
                            // slide at 150, so goToScreen(12) runs on the next tick. The exit
                            // dialog goes to the credits, which close the application.
                            if (subState == 1) 
                            {
                                subState = 3;
                                stopSounds();
                                slideTo(12);
                                slideSrc = 150;
                            } 
                            else 
                            {
                                goToScreen(20);
                            }
                        }
                    } 
                    else 
                    {
                        subState = 0;
                    }
                } 
                else if (KeyInput.isPressed(17)) 
                {
                    fadeInside = false;
                    pauseFlag = 0;
                    playSound(0);
                } 
                else if (KeyInput.isPressed(13) || KeyInput.isPressed(5) || KeyInput.isPressed(11) || KeyInput.isPressed(3)) 
                {
                    // selectedItem is a byte, so stepping below 0 wraps to the last item and
                    // stepping past the last wraps to 0. The offsets of plus or minus 18 animate
                    // the highlight.
                    if (selectedItem > 0) 
                    {
                        selectionOffset = 18;
                    }
                    selectedItem--;
                    if (selectedItem < 0) 
                    {
                        selectedItem = (byte) (pauseItems.length - 1);
                    }
                } 
                else if (KeyInput.isPressed(14) || KeyInput.isPressed(7) || KeyInput.isPressed(12) || KeyInput.isPressed(9)) 
                {
                    if (selectedItem < pauseItems.length - 1) 
                    {
                        selectionOffset = -18;
                    }
                    selectedItem++;
                    if (selectedItem > pauseItems.length - 1) 
                    {
                        selectedItem = 0;
                    }
                } 
                else if ((KeyInput.isPressed(15) || KeyInput.isPressed(6) || KeyInput.isPressed(16)) && fadeWidth >= 88) 
                {
                    if (selectedItem == 0) 
                    {
                        fadeInside = false;
                        pauseFlag = 0;
                        playSound(0);
                    } 
                    else if (selectedItem == 1) 
                    {
                        subState = 1;
                    } 
                    else if (selectedItem == 2) 
                    {
                        toggleSound();
                    } 
                    else 
                    {
                        subState = 2;
                    }
                }
                KeyInput.lastKey = 0;
            }
        } 
        else if (frame > 40) 
        {
            // frame was reset to 0 when results appeared, so this waits about 3.3 seconds. The
            // score goes to client before the slide back to the menu.
            fadeStep = 1;
            client.score = score;
            client.check(score, data);
            subState = 3;
            slideTo(12);
            slideSrc = 150;
        }
        repaint();
    }
}
