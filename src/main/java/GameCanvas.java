/*
 * Runs a five-column rhythm game and its menus on a fixed 128×128 canvas. A timer task created in
 * the constructor ticks every 83 ms. Each tick polls KeyInput, passes the key through onKey to the
 * handler for the current screen code, advances any slide transition, runs update for game logic,
 * and then repaints synchronously. Screens change either through slideTo, which animates a panel
 * and then calls loadScreen, or through loadScreen directly; loadScreen shows a loading screen,
 * loads images or network data on a background thread, and ends in setScreen, which sets up the
 * new screen's state. During play (screen 90), startGame, updateNote, checkHits and drawGame share
 * static note arrays and counters with the timer, loader threads and paint, so the order of writes
 * between them matters.
 */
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

public final class GameCanvas extends FullCanvas {

    public MainMidlet midlet;
    public NetClient session;
    public Timer timer;
    public static MusicPlayer sound;
    public byte menuIndex;
    public byte pauseState;
    public byte selectedItem;
    /**
     * Tick counter shared by logic and drawing; many screens reset it to 0 on entry and test it
     * against thresholds such as 20, 40 and 60.
     */
    public static int frameCount;
    public static int score;
    /**
     * Half-width in pixels of the black pause curtain drawn from each side; 64 means the two bars
     * meet and the pause menu is shown.
     */
    public static int fadeWidth;
    public static int perfectCount;
    public static int goodCount;
    public static int okCount;
    /**
     * Divisor for the count-up effect on the results page; it is reset to 5 for each figure and
     * lowered toward 1 once per paint.
     */
    public static int countUpDivisor;
    public static int scrollOffset;
    public static int scrollLimit;
    /**
     * Curtain step: negative values open the curtain after setScreen, positive values close it
     * before loading or before the results are drawn.
     */
    public static int transitionStep;
    /**
     * Ticks since the last target note was resolved; 0 while the round is still in progress.
     */
    public static int endDelay;
    public static int resultFrame;
    /**
     * Volume step from 0 to 4; playSound turns it into a volume, and 0 goes with sound switched
     * off.
     */
    public static int soundLevel = 1;
    public static int centerX;
    public static int leftIconX = 10;
    public static int backIconX = 118;
    public static int iconY = 115;
    /**
     * Preset tier from 1 to 3 shown on the settings screen; syncLevel maps it to difficulty and
     * speed, and updateLevelTier maps back.
     */
    public static int levelSelect;
    /**
     * Controls how many note slots move and how much each combo hit adds to the score; in hard
     * mode it rises as notes spawn.
     */
    public static int difficulty;
    public static int optionsRow;
    public static int currentNote;
    public static int noteCount;
    public static int noteRange;
    public static int noteOffset;
    public static int noteIndex = 0;
    /**
     * Ticks between steps of noteIndex; startGame sets it to 3 - speedLevel / 2, so speeds 1 to 5
     * give 3, 2, 2, 1, 1.
     */
    public static int beatInterval = 2;
    public static Graphics graphics;

    /*assets*/
    public static Image logoImage;
    public static Image bgImage;
    public static Image spareImage3;
    public static Image accurateImage;
    public static Image menuTitleImage;
    public static Image effectImage;
    public static Image danceImage;
    public static Image scoreboardImage;
    public static Image optionImage;
    public static Image optionMode04Image;
    public static Image optionMode03Image;
    public static Image spareImage1;
    public static Image spareImage2;
    public static Image spareImage6;
    public static Image waveImage;
    public static Image backImage;
    public static Image button1Image;
    public static Image button2Image;
    public static Image spareImage4;
    public static Image spareImage5;
    public static Image hitImage;
    public static Image girlImage;
    public static Image selection1Image;
    public static Image selection2Image;
    public static Image lrudImage;
    public static Image lrud2Image;
    public static Image menu01Image;
    public static Image menu02Image;
    public static Image menu03Image;
    public static Image musicImage;
    public static Image[] icons;

    public static boolean resultShown;
    public static boolean cheatMode;
    public static boolean pendingResume;
    /**
     * Note sequence stepped once per beat into currentNote; its last eight entries are kept for
     * the results page.
     */
    public static int[] noteMap;
    public static int[] noteTimes;
    /**
     * Heights of the eight background wave bars during play, in 5-pixel units.
     */
    public static int[] noteHeights;
    public String[] helpLines;
    public String[] menuItems;
    public String[] pauseItems;
    public boolean fading;
    public boolean fadeIn;
    public boolean exitPromptOpen;
    public static boolean vibration = true;
    public static boolean hasMidp2;
    public static boolean inSubMenu;
    public static boolean hardMode;
    /**
     * Current screen code. Codes used here: 10 sound prompt, 11 title, 12 main menu, 20 closing
     * screen, 30 to 32 loading, 41/42/60 text pages, 50/51 scores, 70 sound options, 80/81 network
     * requests, 83 shop, 84 saved songs, 89 settings, 90 play.
     */
    public int screen;
    /**
     * Highlight offset in pixels that setSlideColor eases back to 0, so a moved cursor glides into
     * place.
     */
    public int slideOffset;
    public int pauseItemCount;
    public String[][] rankRows;
    public boolean hasMessage = false;
    public String message = "";
    public String email = "";
    public String[] texts;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Maps each falling-note slot to one of the five key columns; slots 5 and above reuse the
     * columns of slots 0 to 4.
     */
    public static int[] laneIndex;
    /**
     * Top y of each slot's note; 228 marks a note that is hidden and ready to respawn.
     */
    public static int[] noteY;
    public int speedLevel = 1;
    public int laneCount = 5;
    public int roll = 0;
    /**
     * Set to the height of backImage when play images load; it spaces respawn positions and moves
     * the miss line.
     */
    public int hitOffset = 0;
    /**
     * Per-column frame of the hit-effect animation: 0 is idle, and 1 to 4 pick the effect image to
     * draw.
     */
    public int[] effectTimers = new int[5];
    public String grade;
    /**
     * Hits plus misses give totalHits, which ends the round once it reaches targetCount.
     */
    public int hitCount = 0;
    public int missedCount = 0;
    public int spawnedCount = 0;
    public int totalHits = 0;
    public int targetCount = 50;
    /**
     * Rating of the last hit or miss (0 perfect, 1 good, 2 miss, 3 OK); -1 until the first one,
     * which keeps drawGame from loading an image for it.
     */
    public int lastAccuracy = -1;
    public int accuracyFade = 0;
    public int comboCount;
    public int bestCombo = 0;
    /**
     * Paints left for the pressed-button highlight of each column.
     */
    public int[] laneFlash = new int[5];
    /**
     * Key code for each column, cleared in KeyInput after the column takes a press so it cannot
     * count again.
     */
    public int[] laneKeys = {2, 5, 6, 7, 4};
    /*tile slide*/
    public int slideY;
    /**
     * Screen code that loadScreen receives once the slide has covered the screen.
     */
    public int slideTarget;
    /**
     * 0 while the slide panel moves in, 1 while it moves back out.
     */
    public int slideDir;
    public boolean sliding = false;
    public int warnTimer;
    public int menuBarHeight = 0;
    /**
     * Menu cursor animation: set to +1 or -1 by input, then grown by 5 per paint in drawMenu until
     * it passes ±25 and returns to 0.
     */
    public int cursorSlide = 0;
    /**
     * Heights of the eight wave bars behind menu screens; setScreen picks them once per screen so
     * they stay still.
     */
    public int[] barHeights = new int[8];
    /**
     * The visible list rows are listStart up to but not including listEnd.
     */
    public int listStart;
    public int listEnd;
    /**
     * Cursor shared by the shop, the saved-song list, the save-slot picker and the settings song
     * choice; each of those screens reads and moves the same field.
     */
    public int songIndex;
    public int visibleRows;
    public int rowHeight;
    /**
     * Shop mode: 0 browsing, 1 choosing a save slot, 2 download finished, 3 downloading.
     */
    public int listMode;
    public int loadingSong;
    public boolean songMenuOpen;
    public byte[] songData;
    public Thread loaderThread;
    /**
     * Pause-menu prompt state: 1 asks to return to the menu, 2 asks to exit, and 3 is set while
     * leaving play.
     */
    public int pauseAction = 0;

    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        midlet.splashCanvas.advanceProgress();

        // The timer starts at once and fires every 83 ms, about 12 ticks per second, on its own
        // thread, separate from key events and loader threads.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public int key;

                public final void run() {
                    ++frameCount;
                    // The wrap goes to 49 rather than 0, so thresholds like frameCount > 20 or >
                    // 40 stay true after it.
                    if (frameCount == 9999) {
                        frameCount = 49;
                    }

                    if (frameCount % 100 == 0) {
                        System.gc();
                    }

                    key = KeyInput.poll();

                    // Keys are ignored while a slide runs and on loading screens 30 to 32, so a
                    // press cannot act on a screen that is half built.
                    if (key > 0 && !sliding) {
                        if (screen != 30 && screen != 31 && screen != 32) {
                            onKey(key);
                        }
                    }

                    if (sliding) {
                        // Slide in: slideY grows by 10 per tick and must land exactly on 160 to
                        // trigger the load. From 0 that takes 16 ticks; callers that set slideY to
                        // 150 after slideTo get one tick. A start value that is not a multiple of
                        // 10 would never equal 160.
                        if (slideDir == 0) {
                            slideY += 10;
                            if (slideY == 160) {
                                slideY = 160 + 10;
                                // loadScreen runs on the timer thread here, while slideY is past
                                // 160 and the panel covers the screen.
                                loadScreen(slideTarget);
                                slideDir = 1;
                            }
                        } else {
                            // Slide out: slideY drops by 10 per tick from 170, and sliding ends
                            // once it goes below 0, which lets keys through again.
                            slideY -= 10;
                            if (slideY < 0) {
                                slideY = 0;
                                sliding = false;
                            }
                        }
                    }

                    update();
                    if (screen != 90) //not playing
                    {
                        // Outside play, lastKey is cleared after every tick; during play it is
                        // left for the play handler.
                        KeyInput.lastKey = 0;
                    }
                    // serviceRepaints makes paint run before the tick ends, so each tick draws
                    // once, with the state update just produced.
                    repaint();
                    serviceRepaints();
                }
            }, 0L, 83L);
        }

        try {
            // The email property from the application descriptor is shown under failure messages;
            // if it cannot be read, it becomes an empty string.
            email = midlet.getAppProperty("email");
        } catch (Exception ex) {
            email = "";
        }
    }

    public final void paint(Graphics g) {
        graphics = g;
        // paint stores the Graphics statically for the draw helpers, and the clip is reset because
        // the helpers leave narrower clips behind.
        graphics.setClip(0, 0, 128, 128);

        if (screen == 90) {
            drawGame();
            // curtain opening after loading, closing before the result page
            if (transitionStep < 0) {

                // setScreen leaves transitionStep at -1, so the first paint makes it -2 and each
                // bar is 128/3 = 42 px wide. Later steps give 32, 25, 21, 18 and 16 px, and at -8
                // the curtain is gone and the step returns to 0.
                transitionStep = transitionStep - 1;

                if (transitionStep < -7) {
                    transitionStep = 0;
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 128 / (1 - transitionStep), 128);
                    graphics.fillRect(128 - 128 / (1 - transitionStep), 0, 128 / (1 - transitionStep), 128);
                }
            } else if (resultShown) {
                if (transitionStep > 0) {
                    // Closing curtain over the results: at step 2 each bar is 128/6 = 21 px wide,
                    // and at step 7 each bar is 128 px, so the screen is black.
                    transitionStep = transitionStep + 1;
                    if (transitionStep >= 7) {
                        transitionStep = 7;
                    }

                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 128 / (8 - transitionStep), 128);
                    graphics.fillRect(128 - 128 / (8 - transitionStep), 0, 128 / (8 - transitionStep), 128);
                }
            }

        } else if (screen == 10 || screen == 11 || screen == 12) {

            drawMenu();

        } else if (screen == 31 || screen == 32) {

            drawFadeIntro();

        } else if (sliding && pauseAction == 0) {

            // The slide panel is drawn only while pauseAction is 0. Leaving play sets pauseAction
            // to 3, and setScreen(12) sets it back to 0.
            drawSlideMenu();

        } else if (screen == 89) {

            drawSettings();

        } else {
            if (screen == 70 || inSubMenu) {
                drawWarning();
            } else {
                if (screen == 83) {
                    drawMusicShop();
                } else if (screen == 82) {
                    //do nothing
                } else if (screen == 81) {
                    drawMessage();
                } else if (screen == 42 || screen == 41 || screen == 60) {
                    drawHelp();
                } else if (screen == 84) {
                    drawSavedSongs();
                } else if (screen == 50) {
                    drawScores(0);
                } else if (screen == 51) {
                    drawScores(1);
                } else if (screen == 20) {
                    drawAbout();
                }
            }
        }

        if (cheatMode) {

            // The cheat label is drawn over every screen while cheatMode is set.
            BitmapFont.drawText("cheat", 128, 108, 1, 2);
        }
        graphics.setClip(0, 0, 128, 128);
        // A one-pixel frame is drawn around the whole screen last, so every screen gets it.
        graphics.setColor(188, 202, 213);
        graphics.drawRect(0, 0, 127, 127);
    }

    /**
     * Music resumes on return only during active play with the pause menu closed. Outside play
     * the fade flag is cleared so updates run again.
     */
    public final void showNotify() {
        if (screen == 90 && !resultShown) {
            if (pauseState == 0) {
                playSound(0);
            }
        } else {
            fading = false;
        }
        repaint();
    }

    public final void hideNotify() {
        // Hiding the canvas stops update (fading), shows the pause curtain fully closed (fadeWidth
        // 64), and silences all channels. pendingResume lets the pause menu restart the song on
        // resume; pauseState is set only before the results appear.
        fading = true;
        fadeIn = true;
        pendingResume = true;
        if (!resultShown) {
            pauseState = 1;
        }
        fadeWidth = 64;
        clearSound();
        repaint();
    }

    public final void keyPressed(int i) {
        // Presses are only recorded here; they are handled on the next timer tick through
        // KeyInput.poll and onKey.
        KeyInput.press(i);
    }

    public final void onKey(int keycode) {
        // inSubMenu is checked first, so it overrides whatever screen code is set; screen 82 takes
        // keys without acting on them.
        if (screen == 70 || inSubMenu) {
            handleOptionsInput();
        } else if (screen == 90) {
            handlePlayInput();
        } else if (screen == 89) {
            handleSettingsInput();
        } else if (screen == 82) {
        } else {
            if (screen == 10 || screen == 11 || screen == 12) {

                if (!sliding) {

                    handleMenuInput();
                }

            } else if (screen == 84) {
                handleSongInput();
            } else if (screen != 50) {
                if (screen == 83) {

                    handleSongListInput();
                } else if (screen == 51) {

                    // On the ranking page the first key after a message only dismisses it and
                    // restores the rows kept in the session.
                    if (hasMessage) {

                        hasMessage = false;
                        rankRows = session.data;
                    } else if (KeyInput.isPressed(17)) {

                        slideTo(12);

                    } else if (KeyInput.isPressed(16)) {

                        System.out.println("Press upload--" + session.canUpload());
                        // Upload is offered only when the session allows it; screen 80 sends the
                        // score and then shows the ranking (51).
                        if (session.canUpload()) {

                            loadScreen(80);
                        }
                    }
                } else if (screen == 81) {

                    hasMessage = false;
                    slideTo(12);
                } else if (screen == 42 || screen == 41 || screen == 60) {

                    handleScoreInput();
                }
            } else if (KeyInput.isPressed(17)) {

                slideTo(12);
            }
        }

        // The key is released after dispatch, whichever handler ran.
        KeyInput.release(keycode);
    }

    public final void keyRepeated(int i) {
    }

    public final void keyReleased(int i) {
        KeyInput.release(i);
    }

    public final void update() {
        // A pause or fade in progress stops all game and menu logic, and screen 30 has no logic;
        // paint still runs every tick.
        if (fading || screen == 30) {
            return;
        }

        // frameCount % 4 / 2 goes 0, 0, 1, 1, so the soft-key icons bob between y 115 and 114.
        iconY = 115 - frameCount % 4 / 2;

        if (screen == 90) {
            if (!resultShown) {

                // During the first 20 ticks after startGame, nothing moves and no hits are
                // checked; this is a lead-in for the song.
                if (!fadeIn && frameCount > 20) {

                    if (frameCount % beatInterval == 0) {
                        // noteIndex wraps to 0 once it reaches noteCount - 8, so play never uses
                        // the last eight entries; they are kept for the results page.
                        noteIndex = noteIndex >= noteCount - 8 ? 0 : noteIndex + 1;
                        currentNote = noteMap[noteIndex];
                    }

                    for (int i = 0; i < 8; i++) {
                        // Math.abs of nextInt % noteRange is 0 to noteRange - 1, so with range 8
                        // and offset 4 each bar is 4 to 11 units, or 20 to 55 px, tall.
                        noteHeights[i] = Math.abs(random.nextInt() % noteRange) + noteOffset;
                    }
                }
                if (frameCount > 20) {
                    for (int i = 0; i < laneCount; i++) {

                        // Difficulty 1 moves only slots 1 and 3, and difficulty 2 moves slots 1 to
                        // 3. Hard mode opens more slots as difficulty rises: 5 slots at 3, 8 at 4,
                        // all at 5. Otherwise every slot moves.
                        if (difficulty == 1) {
                            if (i == 1 || i == 3) {
                                updateNote(i);
                            }
                        } else if (difficulty == 2) {
                            if (i == 1 || i == 2 || i == 3) {
                                updateNote(i);
                            }
                        } else if (hardMode) {
                            if (difficulty == 3) {
                                if (i < 5) {
                                    updateNote(i);
                                }
                            } else if (difficulty == 4) {
                                if (i < 8) {
                                    updateNote(i);
                                }
                            } else if (difficulty == 5) {
                                updateNote(i);
                            }
                        } else {
                            updateNote(i);
                        }
                    }

                    // Hits are checked after the notes move, so a note is judged at its position
                    // for this tick.
                    checkHits();

                }

                // endDelay 0 means the game is running. It becomes 1 once every target note has
                // been hit or missed, then counts up to 30 ticks (about 2.5 s) before the results
                // appear.
                if (endDelay == 0) {

                    // Once every target note has been hit or missed, the grade is fixed and the
                    // end countdown starts.
                    if (totalHits >= targetCount) {

                        endDelay = 1;
                        countUpDivisor = 5;

                        // Grades depend mostly on the best combo; C and D can also be earned by
                        // score. For example, a best combo of 30 with score 2500 gets C, and a
                        // best combo of 8 with score 600 gets D.
                        if (bestCombo > 100) {
                            grade = "S";
                        } else if (bestCombo > 75) {
                            grade = "A";
                        } else if (bestCombo > 35) {
                            grade = "B";
                        } else if (bestCombo > 20 || score > 2000) {
                            grade = "C";
                        } else if (bestCombo > 10 || score > 500) {
                            grade = "D";
                        } else {
                            grade = "E";
                        }

                        // The results page shows bestCombo - 1, so raising 0 to 1 makes it show 0
                        // rather than -1.
                        if (bestCombo == 0) {
                            bestCombo = 1;
                        }
                    }
                } else {
                    endDelay++;
                    if (endDelay == 30) {
                        // Setting resultShown switches update and drawGame to results mode;
                        // frameCount 0 restarts the 40-tick wait before a key can leave.
                        resultShown = true;
                        clearSound();
                        frameCount = 0;
                        endDelay = 0;
                        resultFrame = 0;
                    }
                }
            } else {
                if (frameCount % beatInterval == 0) {
                    // On the results page noteIndex jumps to the last eight entries and steps
                    // through them once, then stays on the final one.
                    if (noteIndex < noteCount - 8) {
                        noteIndex = noteCount - 8;
                    } else if (noteIndex < noteCount - 1) {
                        noteIndex = noteIndex + 1;
                    }
                    currentNote = noteMap[noteIndex];
                }

                // The results wave bars shrink each tick. From offset 4 and range 8, after three
                // ticks the offset is 0 and the range is 1, so every bar height is 0.
                if (noteOffset > 0) {
                    noteOffset -= 2;
                }

                if (noteRange > 3) {
                    noteRange -= 3;
                } else {
                    noteRange = 1;
                }
                for (int i = 0; i < 8; i++) {
                    noteHeights[i] = Math.abs(random.nextInt() % noteRange) + noteOffset;
                }
            }
        } else if (screen != 31 && screen != 32) {
            if (screen == 60 && scrollOffset > scrollLimit) {
                scrollOffset -= 2;
            } else if (screen == 83) {

                // Mode 2 is set by the loader thread when a download ends; this switches the shop
                // to choosing a save slot, starting at the first of five slots.
                if (listMode == 2) {

                    listStart = 0;
                    listEnd = listStart + 5;
                    songIndex = 0;
                    listMode = 1;
                }
            } else if (screen == 20) {
                // The closing screen (20) stays for 40 ticks, about 3.3 s, and then the
                // application is destroyed.
                if (frameCount > 40) {
                    clearSound();
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                }
            }
        } else if (midlet.splashCanvas != null) {
            // While screens 31 and 32 load, the splash canvas, if it is still held, is asked to
            // repaint.
            midlet.splashCanvas.repaint();
        }
    }

    private void updateNote(int lane) {
        // respawn a finished note above the screen, otherwise keep it falling
        if (noteY[lane] >= 228 && frameCount % 5 == 0 && spawnedCount < targetCount) {
            // Each hidden slot respawns on every fifth tick with a 19% chance (roll 81 to 99)
            // until targetCount notes have spawned. The new y staggers notes above the screen:
            // roll 87 with hitOffset 4 gives -(2) * 4 * 3 = -24.
            roll = Math.abs(random.nextInt() % 100);
            if (roll > 80) {
                noteY[lane] = -(roll % 5) * hitOffset * 3;

                if (lane > 4) {

                    // Slots 5 and above take the column of slot roll % 5, which is a random
                    // column, because slots 0 to 4 map to columns 0 to 4.
                    laneIndex[lane] = laneIndex[roll % 5];
                }

                spawnedCount++;

                if (hardMode) {
                    // Hard mode ramps up: every 40 spawns the speed rises (up to 5) and the beat
                    // quickens; every other 20 spawns the difficulty rises (up to 5). At spawn 40,
                    // speed 2 becomes 3, and at spawn 60 difficulty 1 becomes 2.
                    if (spawnedCount % 40 == 0 && speedLevel < 5) {

                        speedLevel++;
                        beatInterval = 3 - (speedLevel / 2);
                    } else if (spawnedCount % 20 == 0 && difficulty < 5) {

                        difficulty++;
                    }
                }
            }

        } else {
            // The hit effect advances 1 to 4 and then stops at 0. Because the timer is per column,
            // slots that share a column each advance it in the same tick.
            if (effectTimers[laneIndex[lane]] > 0) {

                effectTimers[laneIndex[lane]]++;
                if (effectTimers[laneIndex[lane]] > 4) {
                    effectTimers[laneIndex[lane]] = 0;
                }
            }

            // Notes fall 2 px per speed level each tick; at speed 3 a note from y -24 reaches the
            // hit window at 104 after about 22 ticks.
            noteY[lane] += speedLevel * 2;
        }
    }

    private void checkHits() {
        // Indexed by key lane 0 to 4, in the same order as laneKeys: keys 2, 5, 6, 7 and 4.
        boolean input[] = new boolean[5];
        if (KeyInput.isPressed(2)) {
            input[0] = true;
            laneFlash[0] = 5;
        }

        if (KeyInput.isPressed(4)) {
            input[4] = true;
            laneFlash[4] = 5;
        }

        if (KeyInput.isPressed(5)) {
            input[1] = true;
            laneFlash[1] = 5;
        }

        if (KeyInput.isPressed(6)) {
            input[2] = true;
            laneFlash[2] = 5;
        }

        if (KeyInput.isPressed(7)) {
            input[3] = true;
            laneFlash[3] = 5;
        }

        // Cheat mode presses every column and places every moving note at y 111, inside the
        // perfect window, so each slot scores a perfect hit every tick.
        if (cheatMode) {
            for (int i = 0; i < 5; i++) {
                input[i] = true;
            }
        }

        for (int i = 0; i < laneCount; i++) {

            if (cheatMode) {
                noteY[i] = 111;
            }

            // The hit window is y 104 to 119. Perfect is 110 to 114 and good is 106 to 117; 104,
            // 105, 118 and 119 are OK, which scores but neither raises nor resets the combo.
            if (noteY[i] >= 104 && noteY[i] < 120) {

                // Check lane
                int l = laneIndex[i];

                // input[l] is cleared after a hit, so one press takes at most one note per column
                // each tick.
                if (input[l]) {

                    hitCount++;
                    if (noteY[i] >= 110 && noteY[i] <= 114) {

                        // Perfect
                        lastAccuracy = 0;
                        score += 4;
                        comboCount += 1;
                        perfectCount++;
                    } else if (noteY[i] >= 106 && noteY[i] < 118) {

                        // Good
                        lastAccuracy = 1;
                        score += 2;
                        comboCount += 1;
                        goodCount++;
                    } else {

                        // OK
                        lastAccuracy = 3;
                        score += 1;
                        okCount++;
                    }

                    if (comboCount > bestCombo) {
                        bestCombo = comboCount;
                    }

                    // Each hit adds a combo bonus of comboCount × difficulty. A perfect that makes
                    // the combo 10 at difficulty 3 scores 4 + 30 = 34.
                    score += comboCount * difficulty;

                    accuracyFade = 15;
                    effectTimers[l] = 1;

                    // Hit
                    noteY[i] = 228;
                    KeyInput.clear(laneKeys[l]);
                    input[l] = false;
                }

            } else if (noteY[i] > 112 + hitOffset && noteY[i] < 228) {

                // Miss
                comboCount = 0;
                // This branch runs only for notes outside the hit window, so a note counts as
                // missed once it is past y 119 and past 112 + hitOffset. A miss resets the combo,
                // costs 2 points (never below 0), and hides the note.
                lastAccuracy = 2;
                accuracyFade = 15;
                missedCount++;
                score -= 2;
                if (score < 0) {
                    score = 0;
                }

                noteY[i] = 228;
            }

        }

        // Presses that hit nothing are cleared too, so a press over an empty column cannot linger
        // and score a note that arrives later.
        for (int l = 0; l < 5; l++) {
            if (input[l]) {
                input[l] = false;
                KeyInput.clear(laneKeys[l]);
            }
        }

        totalHits = hitCount + missedCount;
    }

    private void startGame() {
        pauseState = 0;

        pauseItems = new String[]{"Resume", "Main Menu", "Sound Off", "Exit"};
        // The pause menu is rebuilt on each start, and the sound item's label shows the current
        // sound state.
        pauseItemCount = pauseItems.length;
        if (sound.enabled) {
            pauseItems[2] = "Sound On";
        }
        clearSound();

        // Hard mode uses 10 slots and 200 notes. Otherwise difficulty 1 or 2 uses 4 slots, 3 uses
        // 5, 4 uses 8 and 5 uses 10, with 50 + 10 × difficulty notes; difficulty 4 gives 90.
        if (hardMode) {
            targetCount = 200;
            laneCount = 10;
        } else {
            laneCount = difficulty < 3 ? 4 : difficulty == 3 ? 5 : difficulty * 2;
            targetCount = 50 + difficulty * 10;
        }
        // init tile lanes
        laneIndex = new int[laneCount];
        noteY = new int[laneCount];
        // Slots 0 to 4 map to columns 0 to 4, slots 5 to 9 repeat those columns, and every note
        // starts hidden at 228.
        for (int i = 0; i < laneCount; i++) {
            // set lane
            laneIndex[i] = i < 5 ? i : laneIndex[i - 5];
            // hide note
            noteY[i] = 228;
        }

        // countUpDivisor 0 also marks a round in progress; update sets it to 5 when the round
        // ends, before the results divide by it.
        countUpDivisor = 0;
        score = 0;
        comboCount = 0;
        bestCombo = 0;
        spawnedCount = 0;
        totalHits = 0;
        hitCount = 0;
        lastAccuracy = -1;
        pauseAction = 0;
        grade = "E";
        accuracyFade = 0;
        missedCount = 0;
        perfectCount = 0;
        goodCount = 0;
        okCount = 0;

        beatInterval = 3 - (speedLevel / 2);

        noteMap = new int[]{
            14, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 15, 13, 12, 11, 10, 9, 16, 17, 18, 19, 20, 21, 22, 23,
            14, 3, 2, 1, 0, 9, 10, 11, 15, 15, 13, 12, 16, 18, 19, 20, 21, 20, 19, 3, 18, 17, 16, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 14, 23, 22, 21, 20, 19, 3, 18, 9, 10, 11, 12, 13, 15, 15, 13, 12, 11, 10, 9, 16, 7, 8, 7, 6, 7, 8, 9, 10, 11, 12, 11, 10,
            9, 8, 9, 16, 17, 18, 3, 19, 20, 21, 22, 23, 12, 13, 15, 15, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 6, 7, 8, 10, 11, 12, 23
        };
        noteTimes = new int[]{
            0,
            39,
            82,
            125,
            178,
            225,
            271,
            317,
            372,
            422,
            486,
            542,
            594,
            631,
            668,
            727,
            762,
            844,
            932,
            1001,
            1065,
            1162,
            1250,
            1311,
            1350
        };

        // Starting size of the play wave bars: heights 4 to 11 units.
        noteRange = 8;
        noteOffset = 4;
        noteIndex = 0;
        currentNote = noteMap[0];
        noteCount = noteMap.length;
        noteHeights = new int[8];

        resultShown = false;
        System.gc();
        fading = false;
        fadeIn = false;

        inSubMenu = false;

        // Starting from frame 0 gives the 20-tick lead-in before notes move.
        frameCount = 0;

        // The song follows the settings choice: songIndex 0 plays sound 0, 1 plays sound 3, and
        // any other value plays sound 4.
        playSound(songIndex == 0 ? 0 : songIndex == 1 ? 3 : 4);
    }

    private void loadTexts(int state) {
        // Only screens 41, 42 and 60 get new lines; other codes keep whatever helpLines held
        // before.
        if (state == 42) {
            helpLines = new String[]{
                "",
                "Developed by:",
                "Lakeside Games",
                "",
                "www.lakeside.example"
            };
        } else if (state == 60) {
            helpLines = new String[]{
                "Press the right key",
                "at the right moment.",
                "Get as many perfect",
                "as you can to get",
                "hype combo. The more",
                "combos you get, the",
                "higher you'll score!",
                "You can upload the",
                "score into the",
                "groovy hall of fame."
            };
        } else if (state == 41) {

            helpLines = new String[]{
                "Join Mika in the",
                "world of funky and",
                "groovy music. Mika",
                "needs your help to",
                "be the best",
                "performer. What",
                "you have to do is",
                "to hit the right",
                "tune. Don't be",
                "shoddy! Let's",
                "boost up Mika's",
                "performance!",
                "Key Config",
                "Press 1/3/4/5/6",
                "accordingly when",
                "the bar touches",
                "the bottom bar."
            };
        }
    }

    public final void setupList() {
        // Rows are the medium font height plus 6 px, fitted into 85 px and capped at 10; a 10-px
        // font gives 16-px rows and 5 visible rows.
        rowHeight = BitmapFont.mediumCellHeight + 6;
        visibleRows = 85 / rowHeight;
        if (visibleRows > 10) {
            visibleRows = 10;
        }

        listStart = 0;
        listEnd = listStart + visibleRows;
        songIndex = 0;
    }

    private void slideTo(int i) {
        // Starts the slide. The timer loads the target screen once slideY reaches 160, and keys
        // are ignored until the slide ends.
        slideY = 0;
        slideTarget = i;
        sliding = true;
        slideDir = 0;
    }

    public final void loadScreen(final int code) {
        // The screen being left is kept so that returning to the menu from play can free the play
        // images first.
        final int from = screen;
        fading = true;
        screen = 30;

        KeyInput.lastKey = 0;
        fading = false;
        // Play and the title show loading screen 31, and network requests show 32. Other targets
        // wait on screen 30, which draws nothing new and takes no keys.
        if (code == 90 || code == 11) {
            screen = 31;
        } else if (code == 80 || code == 81) {
            screen = 32;
        }

        (new Thread() {
            public int target = code;

            public final void run() {
                try {
                    // transitionStep 1 starts the closing curtain drawn by drawFadeIntro while the
                    // thread works.
                    transitionStep = 1;
                    if (target == 90) {
                        // Play frees every image and then loads only what drawGame needs;
                        // hitOffset comes from the height of the note image.
                        releaseImages();

                        if (backImage == null) {
                            backImage = Image.createImage("/b_a.png");
                            hitOffset = backImage.getHeight();
                        }

                        if (waveImage == null) {
                            waveImage = Image.createImage("/wave.png");
                        }
                        if (button1Image == null) {
                            button1Image = Image.createImage("/button01.png");
                        }
                        if (button2Image == null) {
                            button2Image = Image.createImage("/button02.png");
                        }
                        if (hitImage == null) {
                            hitImage = Image.createImage("/hit3.png");
                        }
                        if (effectImage == null) {
                            effectImage = Image.createImage("/bar_effect11.png");
                        }
                        if (danceImage == null) {
                            danceImage = Image.createImage("/dance.png");
                        }
                        if (accurateImage == null) {
                            accurateImage = Image.createImage("/accurate1.png");
                        }
                        if (scoreboardImage == null) {
                            scoreboardImage = Image.createImage("/scoreboard.png");
                        }
                    } else if (target == 89 || target == 70) {
                        if (musicImage == null) {
                            musicImage = Image.createImage("/music.png");
                        }
                        if (optionImage == null) {
                            optionImage = Image.createImage("/option.png");
                        }
                        if (optionMode04Image == null) {
                            optionMode04Image = Image.createImage("/optionmode04.png");
                        }
                        if (optionMode03Image == null) {
                            optionMode03Image = Image.createImage("/optionmode03.png");
                        }
                    } else if (target == 10) {
                        if (logoImage == null) {
                            logoImage = Image.createImage("/mainlogo.png");
                        }
                        if (waveImage == null) {
                            waveImage = Image.createImage("/wave.png");
                        }
                        if (girlImage == null) {
                            girlImage = Image.createImage("/maingirl.png");
                        }
                        if (selection1Image == null) {
                            selection1Image = Image.createImage("/selection1.png");
                        }
                        if (selection2Image == null) {
                            selection2Image = Image.createImage("/selection2.png");
                        }
                        if (lrudImage == null) {
                            lrudImage = Image.createImage("/lrud.png");
                        }
                        if (lrud2Image == null) {
                            lrud2Image = Image.createImage("/lrud2.png");
                        }
                        if (menu01Image == null) {
                            menu01Image = Image.createImage("/menu01.png");
                        }
                        if (menu03Image == null) {
                            menu03Image = Image.createImage("/menu03.png");
                        }
                        if (menu02Image == null) {
                            menu02Image = Image.createImage("/menu02.png");
                        }
                        if (menuTitleImage == null) {
                            menuTitleImage = Image.createImage("/menutitle.png");
                        }

                        // If the microedition.profiles property contains a "2", hasMidp2 is set;
                        // this is read when the main menu loads.
                        if (System.getProperty("microedition.profiles").indexOf("2", 0) >= 0) {
                            hasMidp2 = true;
                        } else {
                            hasMidp2 = false;
                        }

                    } else if (target == 12) {
                        // Coming back from play, the play images are freed before the menu images
                        // reload, so both sets are not held at once.
                        if (from == 90) {
                            releaseImages();
                        }

                        if (logoImage == null) {
                            logoImage = Image.createImage("/mainlogo.png");
                        }
                        if (waveImage == null) {
                            waveImage = Image.createImage("/wave.png");
                        }
                        if (girlImage == null) {
                            girlImage = Image.createImage("/maingirl.png");
                        }
                        if (selection1Image == null) {
                            selection1Image = Image.createImage("/selection1.png");
                        }
                        if (selection2Image == null) {
                            selection2Image = Image.createImage("/selection2.png");
                        }
                        if (lrudImage == null) {
                            lrudImage = Image.createImage("/lrud.png");
                        }
                        if (lrud2Image == null) {
                            lrud2Image = Image.createImage("/lrud2.png");
                        }
                        if (menu01Image == null) {
                            menu01Image = Image.createImage("/menu01.png");
                        }
                        if (menu02Image == null) {
                            menu02Image = Image.createImage("/menu02.png");
                        }
                        if (menu03Image == null) {
                            menu03Image = Image.createImage("/menu03.png");
                        }
                        if (menuTitleImage == null) {
                            menuTitleImage = Image.createImage("/menutitle.png");
                        }

                    } else if (target == 80) {

                        try {

                            // The score is sent; a first cell of "true" means success and the
                            // result is checked against stats[1], otherwise the server's message
                            // is shown. Any exception shows a connection error instead.
                            rankRows = session.send(session.score, 5);
                            if (rankRows[0][0].equals("true")) {

                                hasMessage = false;
                                session.check(session.stats[1], rankRows);

                            } else {
                                hasMessage = true;
                                message = rankRows[0][1];
                            }
                        } catch (Exception e) {
                            hasMessage = true;
                            message = "Connection error...";

                        }

                        // After an upload the thread shows the ranking (51) rather than screen 80.
                        target = 51;
                    } else if (target == 81) {

                        try {
                            // The invite page shows the reply message; hasMessage stays set only
                            // when the reply is not "true" or the request fails.
                            String result[][] = session.sendInvite(midlet.nameText, midlet.pageText);
                            hasMessage = true;
                            if (result[0][0].equals("true")) {
                                hasMessage = false;
                            }
                            message = result[0][1];
                        } catch (Exception e) {

                            hasMessage = true;
                            message = "Connection error...";
                        }
                    } else if (target == 83) {

                        // The shop list layout is reset before the song list is fetched.
                        setupList();
                        SongLibrary.fetchList("http://localhost/musicRev/list.xml");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // setScreen runs on this loader thread, even after an exception, so a failed load
                // still switches screens.
                setScreen(target);
            }
        }).start();
    }

    private void toggleSound() {
        try {
            // Turning sound off also sets soundLevel to 0; turning it on raises soundLevel to at
            // least 1 and plays effect 2 as a sample. Labels follow the new state, and exceptions
            // are ignored.
            if (sound.enabled) {
                soundLevel = 0;
                clearSound();
                sound.enabled = false;
                pauseItems[2] = "Sound Off";
            } else {
                if (soundLevel == 0) {
                    soundLevel = 1;
                }
                sound.enabled = true;
                playSound(2);
                pauseItems[2] = "Sound On";
            }
        } catch (Exception e) {
        }
    }

    private static void toggleVibrate() {
        vibration = !vibration;
    }

    private static void clearSound() {
        try {
            // Silencing sets the volume of channels 0 to 2 to 0; playSound does this before
            // starting any sound.
            for (int i = 0; i < 3; i++) {
                sound.setVolume(i, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void playSound(int i) {
        clearSound();
        // The volume is 20 + (5 << soundLevel): level 0 gives 25, 1 gives 30, 2 gives 40, 3 gives
        // 60 and 4 gives 100.
        if (i == 0 || i == 3 || i == 4) {
            // songs loop, effects play once
            sound.playSound(i, 20 + (5 << soundLevel), 1, 50);
        } else {
            try {
                sound.playSound(i, 20 + (5 << soundLevel), 1, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static final void initSound() {
        sound = new MusicPlayer();
        sound.initSounds();
    }

    public final void setScreen(int state) {
        // Each target gets its own setup here, and the curtain-open step and the new screen code
        // are set for all targets.
        if (state == 90) {
            startGame();
        } else if (state == 10) {
            // Entering the sound prompt creates the MusicPlayer between splash progress steps and
            // then hands the display from the splash to this canvas.
            midlet.splashCanvas.advanceProgress();
            midlet.splashCanvas.advanceProgress();
            initSound();
            midlet.splashCanvas.advanceProgress();
            midlet.splashCanvas.advanceProgress();
            midlet.splashCanvas.advanceProgress();
            midlet.splashCanvas.advanceProgress();

            // Screen 10 switches to the game canvas and drops the splash from the midlet.
            midlet.display.setCurrent(midlet.gameCanvas);
            midlet.splashCanvas = null;
        } else if (state == 11) {
            // The title screen resets the song library and sets the default level: tier 2,
            // difficulty 3, speed 3. It also creates the network session and starts the menu
            // sound.
            SongLibrary.reset();
            levelSelect = 2;
            speedLevel = 3;
            difficulty = 3;
            frameCount = 0;
            // centerX starts centred for the girl image, and drawMenu slides it left by 8 px per
            // paint to 0.
            centerX = (128 - girlImage.getWidth()) >> 1;
            session = new NetClient(midlet);
            rankRows = session.data;
            playSound(1);
        } else if (state == 12) {

            // The first visit builds the 11 menu items without replaying sound, since the title
            // already started it; later visits restart sound 1.
            if (menuItems == null) {
                menuItems = new String[]{"Play", "Tournament", "Music Shop", "High Score", "Ranking", "Storage", "Help", "Options", "Invite", "About", "Exit"};
            } else {
                playSound(1);
            }
            pauseAction = 0;
            // frameCount 70 passes the 20 and 60 thresholds in drawMenu, so the logo and girl
            // appear at once on return.
            frameCount = 70;
        } else if (state == 20) {

            clearSound();
            frameCount = 0;
        } else if (state == 42 || state == 81 || state == 83 || state == 84 || state == 41 || state == 60 || state == 50 || state == 51 || state == 70 || state == 89) {

            // Score and options screens skip loadTexts, which would leave helpLines unchanged
            // anyway.
            if (state != 50 && state != 51 && state != 70) {
                loadTexts(state);
            }
            inSubMenu = false;
            menuIndex = 0;
            scrollOffset = 0;
            slideOffset = 0;
            // The saved-song list always shows five fixed slots, whatever setupList computed.
            if (state == 84) {
                setupList();
                listStart = 0;
                listEnd = listStart + 5;
                songIndex = 0;
            }
            for (int i = 0; i < 8; i++) {
                // Background bar heights are 4 to 11 units, chosen once per screen entry.
                barHeights[i] = Math.abs(random.nextInt() % 8) + 4;
            }

            if (state == 89) {
                optionsRow = 0;
            } else if (state == 83) {

                songMenuOpen = false;
            }

            // warnTimer 40 makes the options screen show its warning until the first key.
            warnTimer = 40;
            frameCount = 0;
        }
        transitionStep = -1;
        screen = state;
        repaint();
        serviceRepaints();
        System.gc();
    }

    public static void releaseImages() {
        // Every image field except icons is dropped, and then the garbage collector is asked to
        // reclaim them.
        try {
            if (backImage != null) {
                backImage = null;
            }
            if (button1Image != null) {
                button1Image = null;
            }
            if (button2Image != null) {
                button2Image = null;
            }
            if (spareImage4 != null) {
                spareImage4 = null;
            }
            if (spareImage5 != null) {
                spareImage5 = null;
            }
            if (hitImage != null) {
                hitImage = null;
            }
            if (effectImage != null) {
                effectImage = null;
            }

            if (danceImage != null) {
                danceImage = null;
            }

            if (scoreboardImage != null) {
                scoreboardImage = null;
            }

            if (accurateImage != null) {
                accurateImage = null;
            }

            if (spareImage3 != null) {
                spareImage3 = null;
            }

            if (musicImage != null) {
                musicImage = null;
            }
            if (optionImage != null) {
                optionImage = null;
            }
            if (optionMode04Image != null) {
                optionMode04Image = null;
            }

            if (optionMode03Image != null) {
                optionMode03Image = null;
            }

            if (logoImage != null) {
                logoImage = null;
            }

            if (bgImage != null) {
                bgImage = null;
            }

            if (spareImage1 != null) {
                spareImage1 = null;
            }

            if (spareImage2 != null) {
                spareImage2 = null;
            }

            if (spareImage6 != null) {
                spareImage6 = null;
            }

            if (waveImage != null) {
                waveImage = null;
            }

            if (girlImage != null) {
                girlImage = null;
            }
            if (selection1Image != null) {
                selection1Image = null;
            }
            if (selection2Image != null) {
                selection2Image = null;
            }
            if (lrudImage != null) {
                lrudImage = null;
            }
            if (lrud2Image != null) {
                lrud2Image = null;
            }
            if (menu01Image != null) {
                menu01Image = null;
            }
            if (menu03Image != null) {
                menu03Image = null;
            }
            if (menu02Image != null) {
                menu02Image = null;
            }
            if (menuTitleImage != null) {
                menuTitleImage = null;
            }

        } catch (Exception e) {
        }

        System.gc();
    }

    private void setSlideColor(int i) {
        // The highlight offset eases toward 0 by i px per paint: 18 with step 6 takes three
        // paints. It draws pale green while moving and bright green at rest.
        if (slideOffset > 0) {
            slideOffset -= i;
        } else if (slideOffset < 0) {
            slideOffset += i;
        }

        graphics.setClip(0, 0, 128, 128);

        if (slideOffset != 0) {
            graphics.setColor(180, 255, 166);
        } else {
            graphics.setColor(33, 217, 0);
        }

    }

    private void drawSettings() {
        drawBackground();
        drawTitle("SETTINGS");

        setSlideColor(3);
        graphics.setClip(0, 0, 128, 128);
        // Settings rows are 12 px tall from y 38, and optionsRow picks the highlighted row.
        graphics.fillRect(8, 38 + slideOffset + optionsRow * 12, 112, 12);

        graphics.drawImage(optionImage, 54, 38, 24);

        graphics.setClip(0, 38, 128, 12);
        // Each mode image is a strip of 12-px labels seen through a 12-px clip. Level 2 shifts the
        // strip up 12 px to show the second label, and sound off shows the second sound label.
        graphics.drawImage(optionMode03Image, 64, 38 - (levelSelect - 1) * 12, 20);
        graphics.setClip(0, 74, 128, 12);
        graphics.drawImage(optionMode04Image, 64, 74 - (sound.enabled ? 0 : 12), 20);

        graphics.setClip(0, 0, 128, 128);
        // Difficulty, speed and volume are drawn as rows of music icons, each icon bobbing by a
        // different phase.
        for (int i = 0; i < difficulty; i++) {
            graphics.drawImage(musicImage, 64 + i * 11, 50 - ((frameCount + i) % 3), 20);
        }

        for (int i = 0; i < speedLevel; i++) {
            graphics.drawImage(musicImage, 64 + i * 11, 62 - ((frameCount + i) % 3), 20);
        }

        for (int i = 0; i < soundLevel; i++) {
            graphics.drawImage(musicImage, 64 + i * 14, 86 - ((frameCount + i) % 3), 20);
        }

        BitmapFont.drawText("Music", 32, 98, 3, 1);
        BitmapFont.drawText("Song" + (songIndex + 1), 69, 98, 2, 0);

        graphics.drawImage(icons[2], leftIconX, iconY, 20);
        graphics.drawImage(icons[1], backIconX, iconY, 24);
    }

    private void drawGame() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        for (int i = 0; i < 8; i++) {
            // Each of the eight bars is a 16-px column of waveImage, clipped to height × 5 px from
            // the bottom.
            graphics.setClip(i * 16 + 1, 128 - noteHeights[i] * 5, 16, noteHeights[i] * 5);
            graphics.drawImage(waveImage, i * 16 + 1, 128, 36);
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(danceImage, 64, 38, 17);

        graphics.setClip(0, 0, 128, 128);
        if (!resultShown) {

            graphics.drawImage(scoreboardImage, 0, 10, 20);

            //draw notes
            for (int i = 0; i < laneCount; i++) {

                // Notes are drawn only between y 25 and 112 + hitOffset, so new notes appear below
                // the scoreboard. backImage holds three note styles side by side, and shifting the
                // draw x picks which one shows through each 25 × 4 clip: column 2 shows image x 0
                // to 25, columns 1 and 3 show 26 to 51, and columns 0 and 4 show 52 to 77.
                if (noteY[i] < 112 + hitOffset && noteY[i] > 25) {
                    if (laneIndex[i] == 2) {
                        graphics.setClip(laneIndex[i] * 25, noteY[i], 25, 4);
                        graphics.drawImage(backImage, laneIndex[i] * 25, noteY[i], 20);
                    } else if (laneIndex[i] == 1 || laneIndex[i] == 3) {
                        graphics.setClip(laneIndex[i] * 25, noteY[i], 25, 4);
                        graphics.drawImage(backImage, laneIndex[i] * 25 - 26, noteY[i], 20);
                    } else if (laneIndex[i] == 0 || laneIndex[i] == 4) {
                        graphics.setClip(laneIndex[i] * 25, noteY[i], 25, 4);
                        graphics.drawImage(backImage, laneIndex[i] * 25 - 52, noteY[i], 20);
                    }
                }
            }

            //draw button area
            graphics.setClip(0, 0, 128, 128);
            // button1Image is the idle key bar; a pressed column shows button2Image through a clip
            // over that column only.
            graphics.drawImage(button1Image, 0, 112, 20);

            //hit effect
            for (int i = 0; i < 5; i++) {
                // The flash lasts 5 paints after a press, counted down here rather than in update.
                if (laneFlash[i] > 0) {

                    if (i == 0 || i == 4) {
                        graphics.drawImage(hitImage, 3 + (i * 25), 114, 36);
                        graphics.setClip(i * 25, 112, 26, 16);
                        graphics.drawImage(button2Image, 0, 112, 20);
                    } else if (i == 2 || i == 1 || i == 3) {
                        graphics.drawImage(hitImage, 3 + (i * 25), 114, 36);
                        graphics.setClip(i * 25, 112, 25, 16);
                        graphics.drawImage(button2Image, 0, 112, 20);
                    }
                }
                graphics.setClip(0, 0, 128, 128);
                if (laneFlash[i] > 0) {
                    laneFlash[i]--;
                }
            }

            //draw tile effect
            try {
                // Effect frames are loaded by name each paint: bar_effect, then 1, 2 or 3 for the
                // column style, then the timer value 1 to 4.
                for (int i = 0; i < laneCount; i++) {
                    if (effectTimers[laneIndex[i]] > 0) {
                        graphics.setClip(laneIndex[i] * 25 - 2, 100, 30, 25);
                        if (laneIndex[i] == 2) {
                            effectImage = Image.createImage("/bar_effect1" + effectTimers[laneIndex[i]] + ".png");
                        } else if (laneIndex[i] == 1 || laneIndex[i] == 3) {
                            effectImage = Image.createImage("/bar_effect2" + effectTimers[laneIndex[i]] + ".png");
                        } else if (laneIndex[i] == 0 || laneIndex[i] == 4) {
                            effectImage = Image.createImage("/bar_effect3" + effectTimers[laneIndex[i]] + ".png");
                        } else {
                            continue;
                        }
                        graphics.drawImage(effectImage, laneIndex[i] * 25 - 2, 100, 20);
                    }
                }
            } catch (Exception e) {
                System.out.println("effect error ");
            }

            graphics.setClip(0, 0, 128, 128);

            // The hit line is hidden on 2 of every 12 ticks, so it blinks.
            if (frameCount % 12 > 1) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(1, 105, 128 - 2, 5);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(1, 106, 128 - 2, 3);
            }
            //draw accuracy
            if (accuracyFade > 0) {
                // The rating label slides up as accuracyFade counts down from 15, moving from y 62
                // toward 34; it is reloaded from accurate plus lastAccuracy each paint.
                graphics.setClip(0, 32 + (accuracyFade * 2), 128, 15);

                try {
                    if (lastAccuracy >= 0) {
                        accurateImage = Image.createImage("/accurate" + lastAccuracy + ".png");
                    }
                    graphics.drawImage(accurateImage, 64, 32 + (accuracyFade * 2), 17);
                } catch (Exception e) {
                    System.out.println("accurate error ");
                }

                accuracyFade--;
                if (comboCount > 1) {
                    // The combo shown is comboCount - 1, so the first hit of a streak shows
                    // nothing.
                    BitmapFont.drawText(comboCount - 1 + (comboCount > 2 ? "combos" : "combo"), 15, 22 + (accuracyFade * 2), 3, 0);
                }
            }

            //Draw score
            graphics.setClip(0, 0, 128, 128);
            BitmapFont.drawText("" + score, 40, 13, 1, 2);

            graphics.setColor(244, 244, 244);
            graphics.fillRect(1, 1, 128 - 2, 10);

            graphics.setColor(0, 0, 0);
            graphics.fillRect(4, 3, 128 - 8, 6);

            // The progress bar fades from blue to red and shrinks as notes resolve, and it blinks
            // once 15 or fewer remain. With target 80 and 20 resolved, the colour is (63, 0, 191)
            // and the width is 120 - 30 = 90 px.
            graphics.setColor(255 * totalHits / targetCount, 0, 255 * (targetCount - totalHits) / targetCount);

            if (targetCount - totalHits > 15 || (frameCount % 2 == 0)) {
                graphics.fillRect(4, 3, 128 - 8 - ((128 - 8) * totalHits / targetCount), 6);
            }

        } else {
            BitmapFont.drawText("Result", 64, 10, 2, 1);

            BitmapFont.drawText("Hit: ", 69, 38, 2, 2);

            BitmapFont.drawText("Combo: ", 69, 53, 2, 2);
            BitmapFont.drawText("Score: ", 69, 68, 2, 2);
            BitmapFont.drawText("Grade: ", 69, 83, 2, 2);

            // Each result figure counts up: the value is divided by countUpDivisor, which drops by
            // 1 per frame toward 1. It is reset to 5 at resultFrame 4, 9 and 14, so hit
            // rate, streak and score reveal in turn. totalHits is at least the target here, so the
            // percentage never divides by 0.
            if (resultFrame < 5) {

                // Hit rate is an integer percentage, for example 45 hits of 60 give 75%, and it is
                // divided by the count-up divisor while it animates.
                BitmapFont.drawText(hitCount * 100 / totalHits / countUpDivisor + "%", 113, 38, 2, 2);
                if (resultFrame == 4) {
                    countUpDivisor = 5;
                }
            } else if (resultFrame < 10) {

                BitmapFont.drawText(hitCount * 100 / totalHits + "%", 113, 38, 2, 2);
                BitmapFont.drawText("" + (bestCombo - 1) / countUpDivisor, 113, 53, 2, 2);
                if (resultFrame == 9) {
                    countUpDivisor = 5;
                }
            } else if (resultFrame < 15) {

                BitmapFont.drawText(hitCount * 100 / totalHits + "%", 113, 38, 2, 2);
                BitmapFont.drawText("" + (bestCombo - 1), 113, 53, 2, 2);
                BitmapFont.drawText("" + score / countUpDivisor, 113, 68, 2, 2);
                if (resultFrame == 14) {
                    countUpDivisor = 5;
                }
            } else {
                BitmapFont.drawText(hitCount * 100 / totalHits + "%", 113, 38, 2, 2);
                BitmapFont.drawText("" + (bestCombo - 1), 113, 53, 2, 2);
                BitmapFont.drawText("" + score, 113, 68, 2, 2);

                String point;
                if (resultFrame < 25) {
                    // cycle through letters before revealing the grade
                    point = frameCount % 5 == 0 ? "A" : frameCount % 5 == 1 ? "B" : frameCount % 5 == 2 ? "C" : frameCount % 5 == 3 ? "D" : "E";
                } else {
                    point = grade;
                }
                BitmapFont.drawText(point, 110, 83, 2, 2);
            }
            if (countUpDivisor > 1) {
                countUpDivisor--;
            }
            resultFrame++;

            graphics.drawImage(icons[0], leftIconX, iconY, 20);
        }

        if (fading) {

            // The pause curtain moves 8 px per paint, from 0 to 64 in eight paints. When it
            // reopens to 0, fading clears and update runs again.
            if (fadeIn && fadeWidth < 64) {
                fadeWidth += 8;
            } else if (!fadeIn && fadeWidth > 0) {
                fadeWidth -= 8;
                if (fadeWidth <= 0) {
                    fading = false;
                }
            }

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, fadeWidth, 128);
            graphics.fillRect(128 - fadeWidth, 0, fadeWidth, 128);
        }

        if (pauseState == 1) {
            // The pause menu and its prompts are drawn only once the curtain has fully closed; a
            // prompt returns early and replaces the menu.
            if (fadeWidth >= 64) {
                if (pauseAction > 0) {
                    if (pauseAction == 1) {
                        drawPrompt(12);//prompt quit
                    } else if (pauseAction == 2) {
                        drawPrompt(20);//prompt exit
                    } else {
                        drawPrompt(2);
                    }
                    return;
                } else {
                    setSlideColor(6);
                    // Pause rows are 18 px apart from y 30, and the highlight follows menuIndex
                    // plus the easing offset.
                    graphics.fillRect(10, 30 + menuIndex * 18 - 4 + slideOffset, 108, 18);
                    BitmapFont.drawText("PAUSE", 64, 10, 3, 1);
                    for (int i = 0; i < pauseItemCount; i++) {
                        if (i != menuIndex) {
                            BitmapFont.drawText(pauseItems[i], 64, 30 + i * 18, 2, 1);
                        }
                    }

                    BitmapFont.drawText(pauseItems[menuIndex], 64, 30 + menuIndex * 18 - 2, 3, 1);

                    graphics.drawImage(icons[2], leftIconX, iconY, 20);
                    graphics.drawImage(icons[1], backIconX, iconY, 24);
                }
            }
        }
    }

    private void drawMenu() {

        if (screen == 10) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 128);

            // The sound prompt is vertically centred using the medium font height.
            BitmapFont.drawText("Enable Sound?", 64, 64 - (BitmapFont.mediumCellHeight / 2), 2, 1);
            graphics.drawImage(icons[2], leftIconX, iconY, 20);
            graphics.drawImage(icons[3], backIconX, iconY, 24);
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 128);

            if (!exitPromptOpen) {

                for (int i = 0; i < 8; i++) {
                    // Menu wave bars get a new random height every paint, unlike the fixed
                    // barHeights on other screens.
                    menuBarHeight = Math.abs(random.nextInt() % 8) + 4;

                    graphics.setClip(i * 16 + 1, 128 - menuBarHeight * 5, 16, menuBarHeight * 5);
                    graphics.drawImage(waveImage, i * 16 + 1, 128, 36);
                }

                if (frameCount > 20) {

                    // After tick 20 the logo is revealed by a clip that widens 4 px per tick from
                    // the centre; it moves up with the slide.
                    graphics.setClip(64 - (frameCount - 20) * 2, 0, ((frameCount - 20) * 4), 128);
                    graphics.drawImage(logoImage, 64, 0 - slideY, 17);
                }

                if (frameCount > 60) {

                    // After tick 60 the girl image is drawn; it moves left with the slide and with
                    // centerX.
                    graphics.drawImage(girlImage, centerX - slideY, 128, 36);
                }
            }

            graphics.setClip(0, 0, 128, 128);
            if (screen == 11) {
                if (frameCount % 10 < 5) {
                    BitmapFont.drawText(texts[12], 64, 88, 2, 1);
                }
            } else if (screen == 12) {

                if (exitPromptOpen) {
                    drawPrompt(20);

                    return;
                }

                // centerX moves 8 px left per paint until it reaches 0, which slides the girl to
                // the left edge after the title.
                if (centerX != 0) {
                    centerX -= 8;
                    if (centerX < 0) {
                        centerX = 0;
                    }
                }

                // From ±1 the cursor animation runs 1, 6, 11, 16, 21, then 0, so the menu strip
                // scrolls for five paints. The arrow on the side being moved toward shows a 2-px
                // nudge.
                if (cursorSlide > 0) {
                    cursorSlide += 5;
                    if (cursorSlide >= 25) {
                        cursorSlide = 0;
                    }
                } else if (cursorSlide < 0) {
                    cursorSlide -= 5;
                    if (cursorSlide <= -25) {
                        cursorSlide = 0;
                    }
                }

                if (cursorSlide < 0) {
                    graphics.drawImage(lrudImage, 64, 83 - ((frameCount % 2) == 0 ? 2 : 0), 33);
                    graphics.drawImage(lrud2Image, 64, 113, 17);
                } else if (cursorSlide > 0) {
                    graphics.drawImage(lrud2Image, 64, 113 + ((frameCount % 2) == 0 ? 2 : 0), 17);
                    graphics.drawImage(lrudImage, 64, 83, 33);
                } else {
                    graphics.drawImage(lrudImage, 64, 83 - ((frameCount % 8) > 3 ? 2 : 0) + slideY, 33);
                    graphics.drawImage(lrud2Image, 64, 113 + ((frameCount % 8) > 3 ? 2 : 0) + slideY, 17);
                }

                graphics.drawImage(selection2Image, 64, 98 + slideY, 17);
                graphics.drawImage(selection2Image, 64, 98 + slideY, 33);

                // The three selection strips scroll inside a 24-px band; the item label is drawn
                // only when the strip is at rest.
                graphics.setClip(0, 86 + slideY, 128, 24);

                graphics.drawImage(selection1Image, 64, 110 + cursorSlide + slideY, 17);
                graphics.drawImage(selection1Image, 64, 70 + cursorSlide + slideY, 17);
                graphics.drawImage(selection1Image, 64, 90 + cursorSlide + slideY, 17);

                graphics.setClip(0, 92 + slideY, 128, 11);

                if (cursorSlide == 0) {
                    // menuTitleImage is a column of 11-px labels, and under the 11-px clip, offset
                    // selectedItem × 11 shows the selected label.
                    graphics.drawImage(menuTitleImage, 64, 92 - selectedItem * 11 + slideY, 17);
                }
            }
        }
    }

    private void drawPrompt(int type) {
        // The prompt box is 100 × 70 px, with a white outer pixel and a green fill from
        // drawStripes.
        drawStripes(graphics, 14, 24, 100, 70, "255|255|255|124|197|0|&");

        if (type == 20) {
            BitmapFont.drawText(texts[50], 64, 35, 1, 1);
            BitmapFont.drawText(texts[51], 64, 50, 1, 1);
        } else if (type == 1) {
            BitmapFont.drawText("Downloading", 64, 45, 1, 1);
        } else if (type == 2) {
            BitmapFont.drawText("Loading", 64, 45, 1, 1);
        } else if (type == 83) {
            BitmapFont.drawText("Download", 64, 35, 1, 1);
            BitmapFont.drawText("this song?", 64, 50, 1, 1);
        } else if (type == 12) {
            BitmapFont.drawText("Back to main", 64, 35, 1, 1);
            BitmapFont.drawText("menu?", 64, 50, 1, 1);
        }

        // Prompts that ask a question get yes and no icons; the loading and downloading notices
        // get none.
        if (type == 20 || type == 83 || type == 12) {
            graphics.drawImage(icons[2], 30, 78 - (frameCount % 3), 20);
            graphics.drawImage(icons[3], 98, 78 - (frameCount % 3), 24);
        }
    }

    private void drawMessage() {
        graphics.setColor(124, 197, 0);
        graphics.fillRect(0, 0, 128, 128);
        // The server message is wrapped at 15 characters per line; on failure the email address is
        // shown below it.
        drawWrappedText(message, 64, 34, 1, 1, 15, 18);
        if (hasMessage) {
            drawWrappedText(email, 64, 74, 1, 1, 15, 18);
        }
    }

    private void drawBackground() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        for (int i = 0; i < 8; i++) {
            graphics.setClip(i * 16 + 1, 128 - barHeights[i] * 5, 16, barHeights[i] * 5);
            graphics.drawImage(waveImage, i * 16 + 1, 128, 36);
        }

        graphics.setClip(0, 0, 128, 128);
        // menu01Image and menu03Image frame the lower left and right edges, and a pale panel from
        // y 35 holds the page content.
        graphics.drawImage(menu01Image, 6, 128, 36);
        graphics.drawImage(menu03Image, 121, 128, 40);

        graphics.setColor(216, 232, 186);
        graphics.fillRect(9, 35, 110, 128);
        graphics.setColor(115, 193, 0);
        graphics.fillRect(9, 35, 110, 2);
    }

    private void drawScores(int x) {
        //0=highscore, 1=ranking
        drawBackground();
        drawTitle(x == 0 ? "High Scores" : "Ranking");

        if (hasMessage) {

            // On a failure message the header, message and email are drawn instead of the scores.
            BitmapFont.drawText(texts[22], 64, 60, 2, 1);
            drawWrappedText(message, 64, 54, 2, 1, 15, 18);
            drawWrappedText(email, 64, 94, 2, 1, 15, 18);
            return;
        }

        if (x == 0) {
            BitmapFont.drawText(texts[52], 64, 44, 2, 1);
            // The high-score page shows two session stats, each under a caption from texts.
            BitmapFont.drawText("" + session.stats[0], 64, 59, 3, 1);

            BitmapFont.drawText(texts[25], 64, 79, 2, 1);
            BitmapFont.drawText("" + session.stats[1], 64, 94, 3, 1);
        } else {

            BitmapFont.drawText(texts[23], 32, 38, 1, 1);
            BitmapFont.drawText(texts[24], 96, 38, 1, 1);
            // Ranking rows start at index 2 of rankRows, as name and value pairs; row 1 holds the
            // player's own entry, shown at the foot.
            for (int i = 0; i < session.count; i++) {

                BitmapFont.drawText(rankRows[i + 2][0], 32, 48 + i * 10, 1, 1);
                BitmapFont.drawText(rankRows[i + 2][1], 96, 48 + i * 10, 1, 1);
            }
            BitmapFont.drawText(texts[26] + rankRows[1][1], 64, 101, 1, 1);
        }

        // The upload icon appears only while the session allows an upload, which matches the
        // condition on key 16 in onKey.
        if (session.canUpload()) {
            graphics.drawImage(icons[4], leftIconX, iconY, 20);
        }
        graphics.drawImage(icons[1], backIconX, iconY, 24);
    }

    public static String[] loadLines(String s) {
        // Reads a resource one byte per character, drops carriage returns, and counts line feeds
        // to size the array: "a\nb" gives 2 lines.
        InputStream inputstream = s.getClass().getResourceAsStream(s);
        int lineCount = 1;
        StringBuffer sb = new StringBuffer();
        int ch = 0;
        try {
            if (inputstream != null) {
                while ((ch = inputstream.read()) != -1) {
                    if (ch != 13) {
                        sb.append((char) ch);
                    }
                    if ((char) ch == '\n') {
                        lineCount++;
                    }
                }

                inputstream.close();
            }
        } catch (IOException e) {
            System.out.println("Error " + e);
        }
        String lines[] = new String[lineCount];
        int length = sb.length();
        StringBuffer stringbuffer = new StringBuffer();
        int index = 0;
        char c = '\0';
        for (int pos = 0; pos < length; pos++) {
            // A line feed closes the current line, and the last character also closes a line when
            // it is not a line feed.
            if (sb.charAt(pos) == '\n') {
                lines[index++] = stringbuffer.toString();
                stringbuffer = new StringBuffer();
            } else if (pos == length - 1) {
                stringbuffer.append(sb.charAt(pos));
                lines[index++] = stringbuffer.toString();
                stringbuffer = new StringBuffer();
            } else if (sb.charAt(pos) == '\\' && sb.charAt(pos + 1) == 'u') {
                // \\uXXXX escape
                StringBuffer hex = new StringBuffer();
                hex.append(new char[]{sb.charAt(pos + 2), sb.charAt(pos + 3), sb.charAt(pos + 4), sb.charAt(pos + 5)});
                c = (char) Integer.parseInt(hex.toString(), 16);
                pos += 5;
                stringbuffer.append(c);
            } else {
                stringbuffer.append(sb.charAt(pos));
            }
        }
        return lines;
    }

    private static void drawWrappedText(String s, int x, int y, int font, int align, int lineLength, int lineSpacing) {
        try {
            int length = s.length();
            int lineOffset = 0;
            int end = 0;
            int start = 0;
            int baseX = x;
            int alignedX;
            if (align == 0) {
                alignedX = baseX;
            } else if (align == 1) {
                alignedX = baseX - ((x - baseX) / 2);
            } else {
                alignedX = baseX - (x - baseX);
            }
            int drawX = alignedX;
            // Lines are about lineLength characters. Each break falls on the last space at or
            // before start + lineLength, the space is dropped, and the next line starts after it.
            // "Connection error..." at 15 splits into "Connection" and "error...".
            for (; start < length; start = end + 1) {
                if (start + lineLength < length) {
                    end = s.lastIndexOf(' ', start + lineLength);
                    if (end < start) {
                        // no space in range: break after an '@', or else after lineLength
                        end = s.lastIndexOf('@', start + lineLength);
                        if (end < start) {
                            // With no space or '@' to break on, the cut is exactly lineLength
                            // characters.
                            end = start + lineLength - 1;
                        }
                        BitmapFont.drawText(s.substring(start, end + 1), drawX, y + lineOffset, font, align);
                    } else {
                        BitmapFont.drawText(s.substring(start, end), drawX, y + lineOffset, font, align);
                    }
                    lineOffset += lineSpacing;
                } else {
                    end = length;
                    BitmapFont.drawText(s.substring(start), drawX, y + lineOffset, font, align);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawTitle(String s) {
        BitmapFont.drawText(s, 64, 14, 3, 1);
    }

    private void drawHelp() {
        drawBackground();
        drawTitle(screen == 60 ? texts[39] : screen == 42 ? texts[20] : texts[15]);

        int len = -scrollOffset / 12 + 6;
        if (len > helpLines.length) {
            len = helpLines.length;
        }

        for (int i = -scrollOffset / 12; i < len; i++) {
            // a line after an empty line is drawn as a heading
            if (i != 0 && helpLines[i - 1].equals("")) {
                // A line after an empty line is drawn 2 px higher, in the other of the page's two
                // fonts.
                if (screen == 42) {
                    BitmapFont.drawText(helpLines[i], 64, 40 + 12 * i + scrollOffset - 1, 1, 1);
                } else {
                    BitmapFont.drawText(helpLines[i], 64, 40 + 12 * i + scrollOffset - 1, 2, 1);
                }
            } else {
                if (screen == 42) {
                    BitmapFont.drawText(helpLines[i], 64, 42 + 12 * i + scrollOffset, 2, 1);
                } else {
                    BitmapFont.drawText(helpLines[i], 64, 42 + 12 * i + scrollOffset, 1, 1);
                }
            }
        }

        // The down arrow shows while lines remain below, and the up arrow shows once the page has
        // scrolled.
        if (5 - scrollOffset / 12 < helpLines.length - 1) {
            graphics.drawImage(lrud2Image, 58, 123 + ((frameCount % 8) > 3 ? 2 : 0), 33);
        }

        if (scrollOffset < 0) {
            graphics.drawImage(lrudImage, 70, 123 + ((frameCount % 8) > 3 ? 2 : 0), 33);
        }

        if (screen == 60) {
            graphics.drawImage(icons[0], leftIconX, iconY, 20);
        }
        graphics.drawImage(icons[1], backIconX, iconY, 24);
    }

    private void drawWarning() {
        drawBackground();

        drawTitle(this.texts[16]);

        // The warning text shows until the first key clears warnTimer; after that the volume icons
        // and sound state show, with the sound line blinking while menuIndex is 0.
        if (warnTimer > 0) {

            BitmapFont.drawText("Warning: Setting", 64, 49, 1, 1);
            BitmapFont.drawText("might not function", 64, 64, 1, 1);
            BitmapFont.drawText("properly on some", 64, 79, 1, 1);
            BitmapFont.drawText("phones", 64, 94, 1, 1);
        } else {

            for (int i = 0; i < soundLevel; i++) {
                graphics.drawImage(musicImage, 30 + i * 16, 80 + ((frameCount + i) % 3), 20);
            }

            if (menuIndex != 0 || frameCount % 10 < 5) {
                BitmapFont.drawText(this.texts[27] + (sound.enabled ? this.texts[28] : this.texts[29]), 17, 60, 2, 0);
            }
            graphics.drawImage(icons[1], backIconX, iconY, 24);
        }
    }

    private void drawSavedSongs() {
        drawBackground();
        drawTitle("Saved Song");

        setSlideColor(2);
        // The saved-song highlight is at (songIndex - listStart) rows below y 38, plus the easing
        // offset.
        graphics.fillRect(10, 38 + slideOffset + (songIndex - listStart) * rowHeight, 108, rowHeight);

        for (int i = listStart; i < listEnd; i++) {
            BitmapFont.drawText(SongLibrary.savedNames[i], 17, 40 + (i - listStart) * (rowHeight), 1, 0);
        }

        if (listStart != 0) {
            graphics.drawImage(lrudImage, backIconX, 74 - (frameCount % 2), 40);
        }

        // The down arrow shows unless the window ends at the fifth slot; the up arrow shows when
        // the window does not start at 0.
        if (listEnd != 5) {
            graphics.drawImage(lrud2Image, backIconX, 84 + (frameCount % 2), 24);
        }

        graphics.drawImage(icons[2], leftIconX, iconY, 20);
        graphics.drawImage(icons[1], backIconX, iconY, 24);
    }

    private void drawMusicShop() {

        drawBackground();
        drawTitle(listMode == 1 ? "Save Song" : "Music Shop");

        setSlideColor(2);
        graphics.fillRect(10, 42 + slideOffset + (songIndex - listStart) * rowHeight, 108, rowHeight);

        // Save mode (1) lists the saved slots, and other modes list the shop's songs.
        if (listMode != 1) {
            for (int i = listStart; i < listEnd; i++) {
                BitmapFont.drawText(SongLibrary.songNames[i], 17, 44 + (i - listStart) * (rowHeight), 1, 0);
            }
        } else {

            for (int i = listStart; i < listEnd; i++) {
                BitmapFont.drawText(SongLibrary.savedNames[i], 17, 44 + (i - listStart) * (rowHeight), 1, 0);
            }
        }

        if (listStart != 0) {
            graphics.drawImage(lrudImage, backIconX, 74 - (frameCount % 2), 40);
        }

        if (listEnd != 10) {
            graphics.drawImage(lrud2Image, backIconX, 84 + (frameCount % 2), 24);
        }

        // The download question takes priority over the downloading notice.
        if (songMenuOpen) {
            drawPrompt(83);
        } else {
            if (listMode == 3) {
                drawPrompt(1);// downloading
            }
        }

        graphics.drawImage(icons[1], backIconX, iconY, 24);
    }

    private void drawFadeIntro() {

        // The loading curtain closes one step per paint; at step 7 each bar is 128 px, the screen
        // is black, and the text appears.
        transitionStep++;
        if (transitionStep >= 7) {
            transitionStep = 7;
        }

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128 / (8 - transitionStep), 128);
        graphics.fillRect(128 - 128 / (8 - transitionStep), 0, 128 / (8 - transitionStep), 128);

        String title = texts[34];

        if (this.transitionStep > 6) {
            BitmapFont.drawText(screen == 32 ? texts[35] : texts[36], 64, 59, 2, 1);

            // frameCount % 12 / 3 goes 0 to 3, so the last three characters of the loading word
            // appear one at a time.
            BitmapFont.drawText(title.substring(0, title.length() - 3 + (frameCount % 12 / 3)), 64 - BitmapFont.textWidth(title, 1) / 2, 74, 1, 0);
        }
    }

    private void drawAbout() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(logoImage, 64, 0, 17);

        BitmapFont.drawText(texts[30], 64, 74, 2, 1);

        BitmapFont.drawText(texts[41], 64, 94, 2, 1);
        BitmapFont.drawText(texts[42], 64, 108, 2, 1);

    }

    private void drawSlideMenu() {

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        for (int i = 0; i < 8; i++) {

            // Bars appear one per 3 ticks from the left as the slide panel rises with slideY.
            if (i * 3 >= frameCount) {
                break;
            }

            graphics.setClip(i * 16 + 1, 128 - barHeights[i] * 5, 16, barHeights[i] * 5);
            graphics.drawImage(waveImage, i * 16 + 1, 128, 36);
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(menu01Image, 6, 128 + slideY, 36);
        graphics.drawImage(menu03Image, 121, 128 + slideY, 40);

        graphics.setColor(216, 232, 186);
        graphics.fillRect(9, 35 - slideY, 110, 128);
        graphics.setColor(115, 193, 0);
        graphics.fillRect(9, 35 - slideY, 110, 2);
    }

    // colours are "r|g|b|" triples ending with '&'; each one is drawn one pixel further inside
    private static void drawStripes(Graphics target, int x, int y, int w, int h, String s) {
        // Each complete r|g|b| triple fills the rectangle inset by one more pixel, so
        // "255|255|255|124|197|0|&" gives a 1-px white border around green. The '&' must be
        // present, or the scan runs past the end.
        target.setClip(x, y, w, h);
        String token;
        int inset = 0;
        short count = 0;
        int pos = 0;
        token = "";

        short rgb[] = new short[3];
        do {
            if (s.charAt(pos) == '&') {
                break;
            }

            if (s.charAt(pos) == '|') {
                rgb[count++] = Short.parseShort(token);
                if (count == 3) {
                    target.setColor(rgb[0], rgb[1], rgb[2]);
                    graphics.fillRect(x + inset, y + inset, w - inset * 2, h - inset * 2);
                    count = 0;
                    inset++;
                }
                token = "";
            } else {
                token = token + s.charAt(pos);
            }
            pos++;
        } while (true);

    }

    private void handleMenuInput() {
        if (screen == 10) {
            // Key 16 keeps the sound state and goes to the title; key 17 calls toggleSound first.
            if (KeyInput.isPressed(16)) {
                loadScreen(11);
            } else if (KeyInput.isPressed(17)) {
                toggleSound();
                loadScreen(11);
            }
        } else if (screen == 11) {

            // Any key on the title opens the main menu directly, without a slide.
            if (KeyInput.lastKey > 0) {
                setScreen(12);
            }

            return;
        } else {
            if (exitPromptOpen) {

                // While the exit prompt is open, 16 goes to the closing screen and 17 closes the
                // prompt.
                if (KeyInput.isPressed(16)) {
                    loadScreen(20);
                } else if (KeyInput.isPressed(17)) {
                    exitPromptOpen = false;
                }

                return;
            }

            // The three confirm keys open the selected item. Item 10 asks to exit, through the
            // exit prompt.
            if (KeyInput.isPressed(15) || KeyInput.isPressed(6) || KeyInput.isPressed(16)) {

                if (this.selectedItem == 0) {
                    slideTo(89);
                } else if (this.selectedItem == 1) {
                    slideTo(60);
                } else if (this.selectedItem == 2) {
                    slideTo(83);
                } else if (this.selectedItem == 3) {
                    slideTo(50);
                } else if (this.selectedItem == 4) {
                    slideTo(51);
                } else if (this.selectedItem == 5) {
                    slideTo(84);
                } else if (this.selectedItem == 6) {
                    slideTo(41);
                } else if (this.selectedItem == 7) {
                    slideTo(70);
                } else if (this.selectedItem == 8) {
                    // Invite builds a form with a numeric field and a text field and hands the
                    // display to it, with the midlet handling its commands.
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
                } else if (this.selectedItem == 9) {
                    slideTo(42);
                } else {
                    this.exitPromptOpen = true;
                }
                return;
            }

            // items 2, 4, 5 and 8 are skipped while browsing
            if (KeyInput.isPressed(11) || KeyInput.isPressed(3)) {

                // Moving up from 0 wraps to item 10. Moving up from 3 lands on 2 and skips to 1;
                // from 6 it lands on 5 and skips to 3.
                this.selectedItem--;
                if (this.selectedItem < 0) {
                    this.selectedItem = (byte) (menuItems.length - 1);
                }

                if (this.selectedItem == 2 || this.selectedItem == 4 || this.selectedItem == 8) {
                    this.selectedItem--;
                } else if (this.selectedItem == 5) {
                    this.selectedItem -= 2;
                }

                this.cursorSlide = -1;

            } else if (KeyInput.isPressed(12) || KeyInput.isPressed(9)) {

                // Moving down from 10 wraps to 0. From 1, moving down lands on 2 and skips to 3;
                // from 3 it lands on 4 and jumps to 6.
                this.selectedItem++;
                if (this.selectedItem > menuItems.length - 1) {
                    this.selectedItem = 0;
                }

                if (this.selectedItem == 2 || this.selectedItem == 5 || this.selectedItem == 8) {
                    this.selectedItem++;
                } else if (this.selectedItem == 4) {
                    this.selectedItem += 2;
                }

                this.cursorSlide = 1;

            } else {
                return;
            }
            repaint();
        }
    }

    private void handleSongInput() {
        if (KeyInput.isPressed(17)) {

            slideTo(12);
            return;
        } else if (KeyInput.isPressed(16) || KeyInput.isPressed(15) || KeyInput.isPressed(6)) {
            // Plays the chosen saved song after forcing sound on.
            sound.playResource(SongLibrary.songPaths[songIndex]);
            // Volume 10 is used for the sample, not the soundLevel volume.
            sound.enabled = true;
            sound.playSound(0, 10, 1, 1);
            return;
        } else if (KeyInput.isPressed(12) || KeyInput.isPressed(9)) {

            // The cursor covers five slots; listEnd reaches at most 5, so listStart stays 0.
            if (songIndex < 4) {
                slideOffset = -rowHeight;
            }
            songIndex++;
            if (songIndex >= 5) {
                songIndex = 4;
            }
            if (listEnd <= songIndex + 1) {
                listEnd = songIndex + 1;
            }
            listStart = listEnd - 5;
            if (listStart < 0) {
                listStart = 0;
            }
        } else if (KeyInput.isPressed(11) || KeyInput.isPressed(3)) {

            if (songIndex > 0) {
                slideOffset = rowHeight;
            }
            songIndex--;
            if (songIndex < 0) {
                songIndex = 0;
            }
            if (listStart > songIndex) {
                listStart = songIndex;
            }
            listEnd = listStart + 5;

        }

    }

    private void handleOptionsInput() {

        // The first key only dismisses the warning; up or down keys reset the row to 0.
        if (warnTimer > 0) {
            warnTimer = 0;
        } else if (KeyInput.isPressed(17)) {
            if (inSubMenu) {
                inSubMenu = false;
                menuIndex = 2;
                fading = true;
            } else {
                slideTo(12);
            }
        } else if (!KeyInput.isPressed(11) && !KeyInput.isPressed(3) && !KeyInput.isPressed(12) && !KeyInput.isPressed(9)) {
            if (menuIndex == 0) {
                if (KeyInput.isPressed(16) || KeyInput.isPressed(15) || KeyInput.isPressed(6)) {
                    toggleSound();
                }

                // Lowering the volume to 0 turns sound off, raising it from 0 to 1 turns it back
                // on, and it is capped at 4; a sample plays after each change.
                if ((KeyInput.isPressed(5) || KeyInput.isPressed(13)) && soundLevel > 0) {
                    soundLevel--;
                    if (soundLevel == 0) {
                        toggleSound();
                    }

                    playSound(2);
                } else if (KeyInput.isPressed(7) || KeyInput.isPressed(14)) {

                    soundLevel++;
                    if (soundLevel == 1) {
                        toggleSound();
                    }
                    if (soundLevel > 4) {
                        soundLevel = 4;
                    }
                    playSound(2);
                }
            } else if (menuIndex == 1) {

                if (KeyInput.isPressed(7) || KeyInput.isPressed(14) || KeyInput.isPressed(5) || KeyInput.isPressed(13) || KeyInput.isPressed(15) || KeyInput.isPressed(6)) {
                    toggleVibrate();
                }

            }
        } else {
            menuIndex = 0;
        }
        repaint();
    }

    private void handleScoreInput() {
        if (KeyInput.isPressed(17)) {

            slideTo(12);
            return;
        }
        // Key 16 on screen 60 starts a hard-mode round at difficulty 1, speed 2; hard mode then
        // raises both as notes spawn.
        if (KeyInput.isPressed(16) && this.screen == 60) {

            difficulty = 1;
            speedLevel = 2;
            hardMode = true;
            loadScreen(90);
            return;
        }
        if (KeyInput.isPressed(12) || KeyInput.isPressed(9)) {
            if (helpLines.length > 6 - scrollOffset / 12) {
                scrollOffset -= 72;
            }
        } else if ((KeyInput.isPressed(11) || KeyInput.isPressed(3)) && scrollOffset < 0) {
            scrollOffset += 72;
        }
        repaint();
    }

    private void handleSettingsInput() {
        // Key 16 starts a normal round with the current settings. Rows 0 to 5 are chosen with 11
        // and 12, and 13 and 14 lower and raise the row's value.
        if (KeyInput.isPressed(16)) {
            hardMode = false;
            loadScreen(90);
            return;
        } else if (KeyInput.isPressed(17)) {

            slideTo(12);
            return;
        } else if (KeyInput.isPressed(11)) {

            if (optionsRow > 0) {
                slideOffset = 12;
            }
            optionsRow--;
            if (optionsRow < 0) {
                optionsRow = 0;
            }
        } else if (KeyInput.isPressed(12)) {

            if (optionsRow < 5) {
                slideOffset = -12;
            }
            optionsRow++;
            if (optionsRow > 5) {
                optionsRow = 5;
            }
        } else if (KeyInput.isPressed(13)) {
            switch (optionsRow) {
                case 0:
                    // Level, difficulty and speed wrap around at their ends. Changing the level
                    // sets presets, and changing difficulty or speed recomputes the level.
                    levelSelect--;
                    if (levelSelect < 1) {
                        levelSelect = 3;
                    }

                    syncLevel();
                    break;
                case 1:
                    difficulty--;
                    if (difficulty < 1) {
                        difficulty = 5;
                    }

                    updateLevelTier();
                    break;
                case 2:
                    speedLevel--;
                    if (speedLevel < 1) {
                        speedLevel = 5;
                    }

                    updateLevelTier();
                    break;
                case 3:
                    toggleSound();
                    break;
                case 4:
                    if (soundLevel > 0) {
                        soundLevel--;
                        if (soundLevel == 0) {
                            toggleSound();
                        }
                    }

                    playSound(2);
                    break;
                case 5:
                    // The song choice wraps over 0 to 2 and is read by startGame.
                    songIndex--;
                    if (songIndex < 0) {
                        songIndex = 2;
                    }
                    break;
            }
            return;
        } else if (KeyInput.isPressed(14)) {
            switch (optionsRow) {
                case 0:
                    levelSelect++;
                    if (levelSelect > 3) {
                        levelSelect = 1;
                    }
                    syncLevel();
                    break;
                case 1:
                    difficulty++;
                    if (difficulty > 5) {
                        difficulty = 1;
                    }

                    updateLevelTier();
                    break;
                case 2:
                    speedLevel++;
                    if (speedLevel > 5) {
                        speedLevel = 1;
                    }

                    updateLevelTier();
                    break;
                case 3:
                    toggleSound();
                    break;
                case 4:

                    soundLevel++;
                    if (soundLevel == 1) {
                        toggleSound();
                    }
                    if (soundLevel > 4) {
                        soundLevel = 4;
                    }
                    playSound(2);
                    break;
                case 5:
                    songIndex++;
                    if (songIndex > 2) {
                        songIndex = 0;
                    }
                    break;
            }
            return;
        }
    }

    private void updateLevelTier() {
        int tot = speedLevel + difficulty;
        // The tier comes from the sum of speed and difficulty: 3 or 4 or less gives tier 1, 5 to 7
        // gives tier 2, and 8 or more gives tier 3. Difficulty 3 and speed 3 give 6, which is tier
        // 2.
        levelSelect = tot <= 4 ? 1 : tot <= 7 ? 2 : 3;
    }

    private void syncLevel() {
        // Each preset's sum falls back into its own tier (3, 6, 9), so syncLevel and
        // updateLevelTier agree.
        if (levelSelect == 1) {
            difficulty = 1;
            speedLevel = 2;
        } else if (levelSelect == 2) {
            difficulty = 3;
            speedLevel = 3;
        } else {
            difficulty = 5;
            speedLevel = 4;
        }
    }

    private void handleSongListInput() {
        if (listMode == 1) {
            if (KeyInput.isPressed(17)) {

                listMode = 0;
            } else if (KeyInput.isPressed(15) || KeyInput.isPressed(6)) {

                // The downloaded data is saved to the chosen slot under the name of the song that
                // was downloaded, and the list then returns to browsing.
                SongLibrary.save(songData, songIndex, SongLibrary.songNames[loadingSong]);
                setupList();
                listMode = 0;
            } else if (KeyInput.isPressed(12) || KeyInput.isPressed(9)) {

                if (songIndex < 4) {
                    slideOffset = -rowHeight;
                }
                songIndex++;
                if (songIndex >= 5) {
                    songIndex = 4;
                }
                if (listEnd <= songIndex + 1) {
                    listEnd = songIndex + 1;
                }
                listStart = listEnd - 5;
                if (listStart < 0) {
                    listStart = 0;
                }
            } else if (KeyInput.isPressed(11) || KeyInput.isPressed(3)) {

                if (songIndex > 0) {
                    slideOffset = rowHeight;
                }
                songIndex--;
                if (songIndex < 0) {
                    songIndex = 0;
                }
                if (listStart > songIndex) {
                    listStart = songIndex;
                }
                listEnd = listStart + 5;
            }
        } else if (songMenuOpen) {

            if (KeyInput.isPressed(16)) {
                // The loader sets mode 3 for the downloading notice, loads the chosen song, and
                // holds for one second. Mode 2 then lets update switch to save-slot mode.
                loaderThread = new Thread() {

                    public final void run() {
                        listMode = 3;
                        loadingSong = songIndex;
                        songData = SongLibrary.loadSong(songIndex);

                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                        listMode = 2;
                    }
                };

                this.loaderThread.start();
                songMenuOpen = false;
            } else if (KeyInput.isPressed(17)) {
                songMenuOpen = false;
            }
        } else {
            if (KeyInput.isPressed(17)) {

                slideTo(12);
            } else if (KeyInput.isPressed(12) || KeyInput.isPressed(9)) {

                // Browsing covers ten songs with a window of visibleRows: with five rows, moving
                // to index 7 makes listEnd 8 and listStart 3.
                if (songIndex < 9) {
                    slideOffset = -rowHeight;
                }
                songIndex++;
                if (songIndex >= 10) {
                    songIndex = 9;
                }
                if (listEnd <= songIndex + 1) {
                    listEnd = songIndex + 1;
                }
                listStart = listEnd - visibleRows;
            } else if (KeyInput.isPressed(11) || KeyInput.isPressed(3)) {

                if (songIndex > 0) {
                    slideOffset = rowHeight;
                }
                songIndex--;
                if (songIndex < 0) {
                    songIndex = 0;
                }
                if (listStart > songIndex) {
                    listStart = songIndex;
                }
                listEnd = listStart + visibleRows;

            } else if (KeyInput.isPressed(15) || KeyInput.isPressed(6)) {
                songMenuOpen = true;
            }
        }

        repaint();
    }

    private void handlePlayInput() {
        if (!resultShown) {

            if (pauseState == 0) {

                // Key 16 pauses: it silences sound and closes the curtain from 0, and fading stops
                // update until play resumes.
                if (KeyInput.isPressed(16)) {
                    clearSound();
                    fadeWidth = 0;
                    fadeIn = true;
                    menuIndex = 0;
                    pauseState = 1;
                    fading = true;
                    KeyInput.lastKey = 0;
                } else if (this.frameCount >= 20 && !KeyInput.isPressed(13) && KeyInput.isPressed(14)) {
                }
            } else {
                if (pauseAction > 0) {

                    // In a prompt, 17 cancels. For the menu prompt, 16 leaves play with
                    // pauseAction 3, and slideY 150 makes the slide cover the screen on the next
                    // tick. For the exit prompt, 16 goes to the closing screen.
                    if (KeyInput.isPressed(17)) {
                        pauseAction = 0;
                    } else if (KeyInput.isPressed(16)) {
                        if (pauseAction == 1) {
                            pauseAction = 3;
                            clearSound();
                            slideTo(12);
                            slideY = 150;
                        } else {
                            loadScreen(20);
                        }
                    }
                } else if (KeyInput.isPressed(17)) {
                    // Resuming opens the curtain, and drawGame clears fading once it is open. The
                    // song restarts only if hideNotify set pendingResume.
                    fadeIn = false;
                    if (pendingResume) {
                        playSound(0);
                    }
                    pendingResume = false;
                    pauseState = 0;
                } else if (KeyInput.isPressed(13) || KeyInput.isPressed(5) || KeyInput.isPressed(11) || KeyInput.isPressed(3)) {

                    // Pause items wrap at both ends, and slideOffset makes the highlight glide 18
                    // px into place.
                    if (menuIndex > 0) {
                        slideOffset = 18;
                    }
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = (byte) (pauseItems.length - 1);
                    }
                } else if (KeyInput.isPressed(14) || KeyInput.isPressed(7) || KeyInput.isPressed(12) || KeyInput.isPressed(9)) {

                    if (menuIndex < pauseItems.length - 1) {
                        slideOffset = -18;
                    }
                    menuIndex++;
                    if (menuIndex > pauseItems.length - 1) {
                        menuIndex = 0;
                    }
                } else if (KeyInput.isPressed(15) || KeyInput.isPressed(6) || KeyInput.isPressed(16)) {
                    // Selections act only once the curtain is fully closed; item 1 opens the menu
                    // prompt and item 3 the exit prompt.
                    if (fadeWidth >= 64) {
                        if (this.menuIndex == 0) {
                            fadeIn = false;
                            if (pendingResume) {
                                playSound(0);
                            }
                            pendingResume = false;
                            pauseState = 0;
                        } else if (this.menuIndex == 1) {
                            pauseAction = 1;
                        } else if (this.menuIndex == 2) {
                            toggleSound();
                        } else {
                            pauseAction = 2; //prompt
                        }

                    }

                }

                KeyInput.lastKey = 0;
            }
        } else {
            // After 40 ticks on the results page any key passes the score to the session, checks
            // it against the ranking rows, and slides back to the main menu.
            if (frameCount > 40) {
                transitionStep = 1;
                session.score = score;
                session.check(score, rankRows);

                pauseAction = 3;
                slideTo(12);
                slideY = 150;
            }
        }

        repaint();
    }
}
