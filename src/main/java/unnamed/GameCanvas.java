/*
 * Runs the game's menu front end on its own thread until the player picks something that ends it.
 * Key callbacks set volatile flags. Each screen loop (menus, options, quit confirmation, name
 * entry, high scores, help, info pages) polls those flags at a fixed frame rate, draws through Gfx
 * while holding the shared lock, and pushes the frame out via gameCanvas2. startGame must run
 * before start, because run reads the score table and the border images that startGame loads. When
 * the loop ends, run packs the chosen action into result, shows a banner unless the player quit,
 * and wakes threads waiting on the MIDlet's lock.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

/**
 *
 * Game canvas
 */
public final class GameCanvas extends FullCanvas implements Stage, Runnable {

    /**
     * Set true at the top of run and cleared by stop or by a menu choice that ends the session;
     * every screen loop, delayFrame and createBuffer stop once it is false.
     */
    private boolean running;
    /**
     * Repaint requests go to this object rather than to this canvas, so a frame only reaches the
     * screen through flushFrame.
     */
    private GameCanvas2 gameCanvas2;
    private MIDlet midlet;
    /**
     * The four border images are static and shared by all instances; imageUp still being null is
     * how loadImages tells that loading has not happened yet.
     */
    private static Image imageUp=null;
    private static Image imageDown;
    private static Image imageLeft;
    private static Image imageRight;

        // Game results
        private int result=6;

        // localized strings
        private static final Localization strings = Localization.getInstance();

        /**
         * The ids 0 to 6 are the codes that run switches on. Entry 1 is rebuilt on every display
         * by buildMainMenu so that its enabled state follows hasSaveRecord. Cancel selects the
         * last entry, id 6.
         */
        private final MenuItem[] mainMenu = new MenuItem[] {
            new MenuItem(this, 0,strings.getString(8)),
            new MenuItem(this, 1,strings.getString(9)),
            new MenuItem(this, 2,strings.getString(10)),
            new MenuItem(this, 3,strings.getString(11)),
            new MenuItem(this, 4,strings.getString(4)),
            new MenuItem(this, 5,strings.getString(12)),
            new MenuItem(this, 6,strings.getString(6))
        };

        /**
         * The back entry with id -1 is last, so cancel in runMenu, which picks count-1, returns -1
         * and run leaves this submenu.
         */
        private final MenuItem[] playMenu = new MenuItem[] {
            new MenuItem(this, 0,strings.getString(16)),
            new MenuItem(this, 1,strings.getString(15)),
            new MenuItem(this, -1,strings.getString(19))
        };

        /**
         * Row index doubles as the index into toggles. Only row 0 can be flipped, because the last
         * row is the back entry, so toggles[1] is written back to musicOn exactly as it was read.
         */
        private final MenuItem[] optionsMenu = new MenuItem[] {
            new MenuItem(this, 0,strings.getString(24)),
            new MenuItem(this, -1,strings.getString(19))
        };

        /**
         * Ids 0 and 1 open info pages and id 2 opens the level load list; -1 returns to the main
         * menu.
         */
        private final MenuItem[] extrasMenu = new MenuItem[] {
            new MenuItem(this, 0,strings.getString(13)),
            new MenuItem(this, 1,strings.getString(14)),
            new MenuItem(this, 2,strings.getString(15)),
            new MenuItem(this, -1,strings.getString(19))
        };

        /**
         * Thirty consecutive string entries form the help scroll. A null entry draws nothing and
         * marks a paragraph break, which showHelp uses to style the next line as a heading.
         */
        private final String[] helpLines = new String[]{
            strings.getString(28),
            strings.getString(29),
            strings.getString(30),
            strings.getString(31),
            strings.getString(32),
            strings.getString(33),
            strings.getString(34),
            strings.getString(35),
            strings.getString(36),
            strings.getString(37),
            strings.getString(38),
            strings.getString(39),
            strings.getString(40),
            strings.getString(41),
            strings.getString(42),
            strings.getString(43),
            strings.getString(44),
            strings.getString(45),
            strings.getString(46),
            strings.getString(47),
            strings.getString(48),
            strings.getString(49),
            strings.getString(50),
            strings.getString(51),
            strings.getString(52),
            strings.getString(53),
            strings.getString(54),
            strings.getString(55),
            strings.getString(56),
            strings.getString(57)
        };


        /**
         * These flags are written by the key callbacks on the event thread and read and cleared by
         * the game loop thread; volatile makes each write visible to the other thread.
         */
        private volatile boolean keyUp;
        private volatile boolean keyDown;
        private volatile boolean keyLeft;
        private volatile boolean keyRight;
        private volatile boolean fire;
        private volatile boolean action;
        private volatile boolean cancel;
        private volatile boolean key0;
        private volatile boolean key1;
        private volatile boolean upAlt;
        private volatile boolean key3;
        private volatile boolean leftAlt;
        private volatile boolean key5;
        private volatile boolean rightAlt;
        private volatile boolean key7;
        private volatile boolean downAlt;
        private volatile boolean key9;
        private volatile boolean keyStar;
        private volatile boolean keyHash;
        /**
         * Holds the eight most recent key codes, oldest first. pushKey shifts the buffer, and
         * matchesCheat compares it to cheatCode.
         */
        private int cheatBuffer[] = new int[8];

        /**
         * Read once at the start of run and then reset to -1, so the name entry screen can appear
         * at most once per run.
         */
        public static int pendingScore = -1;    // high score to be entered by the player (-1 for none)
        /**
         * Both arrays have 11 slots: 0 to 9 are the ranked table and slot 10 is scratch space for
         * a new score before sortScores places it.
         */
        private String scoreNames[];
        private int scores[];
        private SaveData saveData = SaveData.getInstance();
        /**
         * When true, paint overlays the message box on every frame; run sets it after the menu
         * loop ends unless the result is quit (6).
         */
        private boolean showBanner;

        /**
         * Incremented once per paint. It indexes BLINK_PATTERN for blinking labels, and its low
         * three bits gate the cheat check to one frame in eight.
         */
        private int frameCounter = 0;

        /**
         * Records that music should be playing. onHide stops the sound but keeps this flag, so
         * onShow can restart it.
         */
        private boolean musicPlaying = false;
        /**
         * Static and shared by paint and by every drawing block on the game thread, so a paint
         * never runs in the middle of a frame being composed.
         */
        private static final Object lock = new Object();

        /**
         * matchesCheat requires all eight codes in this order. onKeyPressed swallows the 5 that
         * follows 7, 6, 2, so that 5 does not act as a menu select partway through the sequence.
         */
        private final int[] cheatCode = {KEY_NUM7, KEY_NUM6, KEY_NUM2, KEY_NUM5, KEY_NUM3, KEY_NUM6, KEY_NUM7, KEY_NUM3};
        /**
         * Working copies of soundOn (index 0) and musicOn (index 1) while the options menu is
         * open; they are saved only when it closes.
         */
        private final boolean[] toggles = new boolean[2];


/**
 * Only stores the repaint target; startGame and start must still be called before anything is
 * drawn.
 */
public GameCanvas(GameCanvas2 gameCanvas2){
    this.gameCanvas2 = gameCanvas2;
}

    /**
     * Entry point for drawing this screen onto a Graphics supplied from outside; it simply runs
     * paint.
     */
    public void render(Graphics g){
        this.paint(g);
    }

    private void repaintCanvas()
    {
        gameCanvas2.repaint();
    }
 
    /**
     * serviceRepaints blocks until the pending repaint has been painted, which is what gives
     * flushFrame its one-frame-at-a-time pacing.
     */
    private void serviceCanvasRepaints()
    {
        gameCanvas2.serviceRepaints();
    }


    /**
     * Stops playback but leaves musicPlaying set, so a later onShow resumes the music.
     */
    public void onHide()
    {
        if( musicPlaying ) SoundManager.getInstance().stopMusic();
    }

    /**
     * playMusic checks soundOn again, so music does not restart if sound was switched off in the
     * meantime.
     */
    public void onShow()
    {
        if( musicPlaying ) playMusic();
    }

    /**
     * Must run before start: run uses scores for isHighScore and drawFrame uses the images loaded
     * here.
     */
    public void startGame(MIDlet midlet) {
        this.midlet = midlet;

        showBanner = false;


        // Slot 10 is left with a null name and a zero score; it only holds data between
        // isHighScore or runNameEntry and sortScores.
        scoreNames = new String[11];
        scores = new int[11];
        int i;
        // Blank defaults, eight spaces and zero, cover any slots that loadHiscores does not fill.
        for( i=0; i<10; i++ )
        {
            scoreNames[i] = padRight(" ", 8);
            scores[i] = 0;
        }
        // load save data
        saveData.load();
        saveData.loadHiscores(scoreNames, scores);

        loadImages();
        playMusic();
    }


    /**
     * Loads the four images only once. If the first image fails, imageUp stays null and the next
     * call tries again; a failure on a later image is only printed.
     */
    private void loadImages(){

         if(imageUp!=null) return;

         try
        {
            imageUp = Image.createImage("/images/up.png");
            imageDown = Image.createImage("/images/down.png");
            imageLeft = Image.createImage("/images/left.png");
            imageRight = Image.createImage("/images/right.png");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }


 /**
  * Each call starts a new thread running run, which sets running to true itself.
  */
 public void start(){
     new Thread(this).start();
     }

    /**
     * Only clears the flag. The thread finishes after its current loop iteration notices, and
     * delayFrame skips its sleep once running is false.
     */
    public void stop() {
        running = false;

    }

    /**
     * Clears every flag at once. The release handler calls this too, so releasing any key drops
     * all held keys, not just the one released.
     */
    private void resetKeys() {
        cancel = action = fire = keyRight = keyLeft = keyDown = keyUp = key9 = downAlt = key7 = rightAlt = key5 = leftAlt = key3 = upAlt = key1 = key0 = keyHash = keyStar = false;
    }



 /**
  * A negative budget means the frame already overran its time, so there is no sleep. An
  * interrupted sleep just ends the delay early.
  */
 private void delayFrame(long millis) {
    if (millis < 0 || !running) {
        return;
    }
    try {
        Thread.sleep(millis);
    } catch (Exception ex) {
    }
}

/**
 * Under the shared lock, binds Gfx to this Graphics, adds the banner if set, and flips. The
 * frameCounter increment here is what drives blinking and the cheat check timing.
 */
public void paint(Graphics g) {
    synchronized (lock) {
        Gfx.setTarget(g);


            if (showBanner) {
                Gfx.drawMessageBox(strings.getString(20), null);
            }

        Gfx.flip();
        frameCounter++;
    }
}


 /**
  * Requests a repaint and then waits for it, so everything drawn under the lock is on screen
  * before the loop sleeps.
  */
 private void flushFrame() {
    repaintCanvas();
    serviceCanvasRepaints();

}

/** Handles a key press. */
public void onKeyPressed(int keyCode) {
    // The key enters the cheat buffer before anything else, so even a swallowed 5 still counts
    // toward the full eight-key code.
    pushKey( keyCode );
    if( KEY_NUM5 == keyCode )
    {
       // a 5 that completes the sequence 7, 6, 2, 5 is swallowed
       int cheatLength = cheatCode.length;
       // After pushKey the new 5 sits at index 7. Indices 6, 5 and 4 are compared with the first
       // three cheat codes, so the sequence 7, 6, 2, 5 returns here without setting key5.
       if( cheatBuffer[cheatLength-2] == cheatCode[2] &&
           cheatBuffer[cheatLength-3] == cheatCode[1] &&
           cheatBuffer[cheatLength-4] == cheatCode[0] )
       {
           return;
       }
    }
    // Callers here only ever pass true; flags are cleared through resetKeys on release or by the
    // screen loops that consume them.
    setKeyState( keyCode, true );
}

/** Handles a repeated key. */
public void onKeyRepeated(int keyCode) 
{
    // A repeat sets the flag again after a loop cleared it, so holding a direction keeps stepping
    // the selection roughly once per repeat.
    setKeyState( keyCode, true );
}

/** Handles a key release. */
public void onKeyReleased(int keyCode) 
{
    resetKeys();
}

// Convert key codes to state flags.
private void setKeyState(int keyCode, boolean state) {
        // The digit keys 2, 4, 6 and 8 act as alternate directions (upAlt, leftAlt, rightAlt,
        // downAlt) alongside the negative key codes, so every screen checks both flags of each
        // pair.
        switch( keyCode )
        {
            case KEY_NUM1:
                key1 = state;
                break;
            case KEY_NUM2:
                upAlt = state;
                break;
            case KEY_NUM4:
                leftAlt = state;
                break;
            case KEY_NUM6:
                rightAlt = state;
                break;
            case KEY_NUM8:
                downAlt = state;
                break;
            case KEY_NUM3:
                key3 = state;
                break;
            case KEY_NUM5:
                key5 = state;
                break;
            case KEY_NUM7:
                key7 = state;
                break;
            case KEY_NUM9:
                key9 = state;
                break;
            case KEY_NUM0:
                key0 = state;
                break;
            case KEY_POUND:     // #
                keyHash = state;
                    break;
            case KEY_STAR:      // *
                keyStar = state;
                break;
            case -11:
            case -7:
                cancel = state;
                break;
            case -6:
                action= state;
                break;
            case -1:
                keyUp = state;
                break;
            case -2:
                keyDown = state;
                break;
            case -3:
                keyLeft = state;
                break;
            case -4:
                keyRight = state;
                break;
            case -10:
            case -5:
                fire = state;
                break;
            // Codes not listed above fall back to the platform's game action mapping. A code that
            // maps to none of these actions sets no flag.
            default:
                switch( getGameAction(keyCode) )
                {
                    // Sets fire to true whatever the state argument is, unlike the other cases.
                    case Canvas.FIRE:
                        fire = true;
                        break;
                    case Canvas.GAME_A:
                        action = state;
                        break;
                    case Canvas.GAME_B:
                        cancel = state;
                        break;
                    case Canvas.GAME_C:
                    case Canvas.GAME_D:
                        fire = state;
                        break;
                }
                break;
        }
}




    /**
     * Shifts every entry one place toward index 0 and stores the newest code at the end. For
     * example, after pressing 7 then 6, the last two entries are KEY_NUM7 and KEY_NUM6.
     */
    private void pushKey( int keyCode )
    {
        int length = cheatBuffer.length;
        int i;
        for( i=0; i<length-1; i++ )
        {
            cheatBuffer[i] = cheatBuffer[i+1];
        }
        cheatBuffer[length-1] = keyCode;
    }
    
    /**
     * Returns 0 only when all eight buffered keys equal cheatCode in order, otherwise -1. runMenu
     * uses the returned value to build its encoded result.
     */
    private int matchesCheat()
    {
        int i;
        for( i=0; i<cheatCode.length; i++ )
        {
            if( cheatBuffer[i] != cheatCode[i] ) return -1;
        }
        return 0;
    }
    

    public int getResult() {
        return result;
    }


    /**
     * Repaints the full 176 by 208 area with the background colour, then draws the border images.
     * The right image is anchored at x 176 and the bottom image at y 207, so both sit flush with
     * the screen edges.
     */
    private void drawFrame() {
        int bgColor = 0xCCFF66;
        Gfx.setColor(bgColor);

        Gfx.setClip(0, 0, 176, 208);
        Gfx.fillRect(0, 0, 176, 208);


        Gfx.drawImage(imageUp,0,0, Graphics.TOP | Graphics.LEFT);
        Gfx.drawImage(imageLeft,0,imageUp.getHeight(), Graphics.TOP | Graphics.LEFT);
        Gfx.drawImage(imageRight,176,imageUp.getHeight(), Graphics.TOP | Graphics.RIGHT);
        Gfx.drawImage(imageDown,0,207, Graphics.BOTTOM | Graphics.LEFT);

    
    }


    /**
     * Returns the chosen item's id. Cancel returns the last item's id. When the cheat fires on the
     * main menu, it instead returns a value whose low byte is 0x80. At least one item must be
     * enabled, or the skip loops never end.
     */
    private int runMenu(MenuItem[] items) {
        final int count = items.length;

        // At most nine rows are visible. first is the top visible index and is moved at most one
        // step per frame to keep the selection inside the window.
        final int extent = count > 9 ? 9 : count;
        int selection,
            first;
        long millis;

        first = 0;
        selection = 0;
        resetKeys();
        while (running) {
            millis = System.currentTimeMillis();

            // The select keys end the loop with the current selection; they are cleared here, and
            // resetKeys clears the rest on exit.
            if (action||fire|| key5 || keyStar) 
            {
                keyStar = key5 = fire = action = false;
                 break;  //valid selection
            }
            
               if (cancel) {
                selection = count - 1;
                break;
            }
            
             if (keyUp || upAlt) {
                upAlt = keyUp = false;
                // Keeps stepping past disabled items. Wrapping from the top jumps to the last item
                // and moves the window to the end, for example first 17 - 9 = 8 in a 17-item level
                // list.
                do
                {
                    selection--;
                    if (selection < 0) {
                        selection = count - 1;
                        first = count - extent;
                        if (first < 0) {
                            first = 0;
                        }
                    }
                } while (!items[ selection].enabled);


               } else if (keyDown || downAlt) {
                downAlt = keyDown = false;
                do {
                    selection++;
                    if (selection >= count) {
                        selection = 0;
                        first = 0;
                    }
                } while (!items[ selection].enabled);
             }

            // entering the cheat sequence on the main menu starts a game directly
            if (0 == (frameCounter & 7) && mainMenu[0].equals(items[0])) {
                // Runs only on every eighth frame and only for the main menu, recognised by its
                // first entry being the shared mainMenu[0] that buildMainMenu copies in.
                int cheat = matchesCheat();
                if (cheat >= 0) {
                    // Parses as ((240 + 2*cheat) << 8) | 0x80; with cheat 0 this gives 0xF000 |
                    // 0x80 = 0xF080. The low byte 0x80 tells the end of runMenu to return this
                    // value rather than an item id.
                    selection = 240 + 2 * cheat << 8 | 0x80;
                    break;
                }
            }


            synchronized (lock) {
                drawFrame();

                // This value is overwritten for every row below before it is used.
                boolean redraw = Constants.BLINK_PATTERN[frameCounter % Constants.BLINK_PATTERN.length];
                
                int textY = 62 + 8;
                // Example with nine visible rows: moving down to selection 9 while first is 0
                // gives 9 - 0 >= 9, so first becomes 1 and rows 1 to 9 are shown.
                if (selection-first >= extent) {
                    first++;
                } 
                                
                if (selection-first < 0) {
                    first--;
                }                
                
                int i = first;

                
                // draw up/down
                if (i > 0) {
                    // The up arrow appears only when rows are hidden above and the down arrow only
                    // when rows are hidden below the window.
                    Gfx.drawArrow(0x02, 46, 62, false);
                }
             
                if (i + extent < count) {
                    Gfx.drawArrow(0x03, 46, 62+98, false);
                }
             
                             
               int j;
               String label;
               boolean enabled;
                
                for (j = 0; j < extent; j++) {
                    label = items[ i].label;
                    enabled = items[ i].enabled;
                    redraw = Constants.BLINK_PATTERN[frameCounter % Constants.BLINK_PATTERN.length] | (i != selection);

                    // Colour 2 marks the selected row, 0 an enabled row and 1 a disabled row. The
                    // selected row blinks because its redraw follows BLINK_PATTERN while all other
                    // rows always draw.
                    int color = i == selection ? 2 : (enabled ? 0 : 1);

                    // Labels are centred on x 50 and rows are 10 pixels apart, starting at y 70.
                    int startX = 50 - Gfx.textWidth(label) / 2;

                    Gfx.drawLabel(label, startX, textY, redraw, color);


                    textY += 10;
                    i++;
                }
            }

            flushFrame();

             // Targets about 15 frames per second: 1000/15 is 66 ms in integer division, minus the
             // time this frame already took.
             millis = 1000/15-(System.currentTimeMillis() - millis);
             delayFrame(millis);
        }

        collectGarbage();
        resetKeys();
        
        // Only the cheat path produces a low byte of 0x80; every other exit maps the index back to
        // that item's id.
        if( 0x80 == (selection&0xFF) ) return selection;
        return items[selection].id;
    }



    /** A submenu dedicated to turning features on and off. */    
    private void runOptionsMenu(MenuItem[] items) {
        // Unlike runMenu, select only leaves on the last (back) row; on any other row it flips
        // that row's toggle. Cancel also leaves, and either way the toggles are saved.
        final int count = items.length;
        final int visible = count > 9 ? 9 : count;
        int selection,
            i,
            first;
        long millis;

        first = 0;
        // Edits happen on copies, and saveData is updated only after the loop ends.
        toggles[0] = saveData.soundOn;
        toggles[1] = saveData.musicOn;

        selection = 0;
        resetKeys();
        
        while (running) 
        {
            millis = System.currentTimeMillis();


               // On a toggle row, these keys do not break and instead fall through to the toggle
               // branch below.
               if( action||fire|| key5 || keyStar )
                {
                    if (count-1 == selection) {
                        break;
                    }
                }

            if (cancel) {
                selection = count - 1;
                break;
            }

            if (keyUp || upAlt) {

                upAlt = keyUp = false;
                do {
                    selection--;
                    if (selection < 0) {
                        selection = count - 1;
                        first = count - visible;
                        if (first < 0) {
                            first = 0;
                        }
                    }
                } while (!items[ selection].enabled);
            } else if (keyDown || downAlt) {
                downAlt = keyDown = false;
                do {
                    selection++;
                    if (selection >= count) {
                        selection = 0;
                        first = 0;
                    }
                } while (!items[ selection].enabled);
            } else {

                // Left, right and the select keys all flip the current row, and their flags are
                // cleared so that one press flips it only once.
                if( count-1 != selection
                    &&
                     (action ||
                            keyLeft || leftAlt || keyRight || rightAlt
                                    || fire || key5
                                    || keyStar
                                       ) )
                 
                {
                    rightAlt = keyRight = leftAlt = keyLeft = keyStar = key5 = fire = action = false;
                    toggles[selection] = !toggles[selection];
                }
            }

            synchronized (lock) {
                drawFrame();


              
                int textY = 62 + 8;
                if (selection-first >= visible) {
                    first++;
                }
                if (selection-first < 0) {
                    first--;
                }
                
                i = first;
               int j; 
               
               String text;
               boolean enabled;
               
                for (j = 0; j < visible; j++) 
                {
                    text = items[ i].label; 
                    enabled = items[ i].enabled;
                    
                    // Every row except the back entry, recognised by its label starting with the
                    // back string, gets the on or off suffix chosen from its toggle.
                    if( !text.startsWith(strings.getString(19)) )
                    {
                        text = text + 
                        (toggles[i] ? strings.getString(26) : strings.getString(27));
                    }
                    boolean redraw = Constants.BLINK_PATTERN[frameCounter % Constants.BLINK_PATTERN.length] | (i != selection);
                    int color = i == selection ? 2 : (enabled ? 0 : 1);


                    int startX = 50 - Gfx.textWidth(text) / 2;

                    Gfx.drawLabel(text, startX, textY, redraw, color);

                    textY += 10;
                    i++;
                }            

            }

 
            flushFrame();


            millis = 1000/15-(System.currentTimeMillis() - millis);
             delayFrame(millis);
        }

        // Written and saved whether the menu was left by select or by cancel.
        saveData.soundOn = toggles[0];
        saveData.musicOn = toggles[1];
        saveData.save();

        // Music follows the sound setting; playMusic returns early when sound is off.
        if( !saveData.soundOn )
        {
            stopMusic();
        }
        else
        {
            playMusic();
        }

        collectGarbage();
        resetKeys();
    }




    private int runConfirm() 
    {
        // Returns 0 for the first choice and 1 for the second. Cancel forces 1, so run quits only
        // when the first choice is confirmed.
        String prefix = strings.spanish ? "*" : ""; 
        String message = prefix + strings.getString(6) + "?";
        int selection,
            i;
        long millis;

        // Only the dialog box is drawn each frame, over whatever the last menu frame left on
        // screen.
        Gfx.setClip(0, 0, 176, 208);

        selection = 0;
        resetKeys();

         while (running) {
            millis = System.currentTimeMillis();


            if (action||fire||key5||keyStar) {
                
                break;  //valid selection
         }

            if (cancel) {
                selection = 1;
                break;
            }            
            
            // With two choices, any vertical key toggles between them: 1 - 0 = 1 and 1 - 1 = 0.
            if (keyUp || upAlt || keyDown || downAlt) {
                keyUp = upAlt = keyDown = downAlt = false;
                selection = 1 - selection;
            }

              synchronized (lock) {
                // The box spans x 43 to 133, centred on the 176-pixel width like the choice labels
                // below, which are centred on x 88.
                Gfx.drawFramedRect( 43, 70, 90, 68, 0xCCFF66, 0 );
                Gfx.drawCenteredText( message, 76, 2 );

                int textY = 78 + 12;

                String text;
                for( i=0; i<2; i++ )
                {
                text = 0==i ? strings.getString(141) : strings.getString(142);         


                    boolean redraw = Constants.BLINK_PATTERN[frameCounter % Constants.BLINK_PATTERN.length] | (i != selection);
                    int color = i == selection ? 2 : 0;


                    // textY is advanced before drawing, so the two choices land at y 98 and y 106.
                    int startX = 88 - Gfx.textWidth(text)/2;

                    textY += 8;
                Gfx.drawLabel(text, startX, textY, redraw, color);

                    
                }
              }

            flushFrame();

             millis = 1000/15-(System.currentTimeMillis() - millis);
             delayFrame(millis);
        }

        resetKeys();
        return selection;
    }



    /**
     * The picker is a grid of cells seven wide. Cells 0 to 25 are the letters A to Z, cell 26 is
     * backspace, cell 27 finishes entry, and cells from 28 onward are the language-specific extra
     * characters.
     */
    private void runNameEntry(int score) 
    {
        int selection = 0, 
            charIndex = 0;
        // Dashes mark unfilled positions of the eight-character name; they become spaces when the
        // name is stored.
        char[] name = "--------".toCharArray();
        // Each language flag adds a different set of extra cells; with none set, there are 28
        // cells.
        String extraCharacters = "";
        if( strings.spanish )
        {
            extraCharacters = "\"%;<>+";
        }
        else if( strings.italian )
        {
            extraCharacters = "%;<>";
        }
        else if( strings.german )
        {
            extraCharacters = "\"<>*";
        }
                else if( strings.french )
        {
            extraCharacters = "<%>*";
        }


		 
        int extraCount = extraCharacters.length();
        long millis;

        resetKeys();

        while (running) {
            millis = System.currentTimeMillis();

            if( keyDown || downAlt )
            {
                downAlt = keyDown = false;
                // Vertical moves step by a whole row of seven, and the wrap below brings the index
                // back into range.
                selection += 7;
            }
            else if( keyUp || upAlt )
            {
                upAlt = keyUp = false;
                selection -= 7;
            }
            else if( keyLeft || leftAlt )
            {
                leftAlt = keyLeft = false;
                selection -= 1;
            }
            else if( keyRight || rightAlt )
            {
                rightAlt = keyRight = false;
                selection += 1;
            }
            else if (action||fire||key5||keyStar) 
            {
                keyStar = key5 = fire = action = false;
                
                // Finishes entry with whatever has been typed; an empty name becomes eight spaces.
                if( 27 == selection )
                {
                    break;  //valid selection
                }
                else if( 26 == selection )
                {
                    // backspace
                    if( charIndex > 0 )
                    {
                        charIndex--;
                        name[charIndex] = '-';
                    }
                }
                else
                {
                    // Characters are only added while fewer than eight are typed. Indices 0 to 25
                    // map to 'A' plus the index; 28 and up index extraCharacters.
                    if( charIndex < 8 )
                    {
                        if( selection < 28 ) name[charIndex++] = (char) ('A' + selection);
                        else name[charIndex++] = extraCharacters.charAt(selection-28);
                    }
                    // Once the eighth character is in, the cursor jumps to the finish cell, so the
                    // next select stores the name.
                    if( charIndex > 7 )
                    {
                        // name is entered completely
                        selection = 27;
                    }
                }
            }

            // Wraps over 28 + extraCount cells. Example with no extras: up from 3 gives -4, plus
            // 28 is 24, which is 'Y' in the same column. With four extras, 3 + 7 + 7 + 7 + 7 = 31
            // stays in range, and 38 would wrap to 6.
            if( selection > 27+extraCount )
            {
                selection -= 28+extraCount;
            }
            else if( selection < 0 )
            {
                selection += 28+extraCount;
            }

              synchronized (lock) {
                Gfx.setClip(0, 0, 176, 208);
                Gfx.drawImage( Gfx.hiscoreImage, 88, 104, Graphics.VCENTER|Graphics.HCENTER);
                Gfx.drawCenteredText( strings.getString(22) + " " + formatNumber(score, 5), 65, 0 );
              
                
               int textX = 48;
               int textY;
               int i;
               
               String text;
                boolean redraw = Constants.BLINK_PATTERN[frameCounter % Constants.BLINK_PATTERN.length];
                for( i=0; i<27; i++ )
                {
                    
                    text = String.valueOf((char) ('A' + i)); 
                    
                    int color = selection==i ? 2 : 0;


                    // Cell n is drawn at x 48 + 12*(n % 7) and y 86 + 11*(n / 7). Cell 26 is drawn
                    // with the character that follows 'Z' and acts as backspace.
                    int startX = textX + 12*(i % 7);
                    textY = 86+11*(i/7);

                    // Only the selected cell blinks; every other cell is always drawn.
                    Gfx.drawLabel(text, startX, textY, selection==i ? redraw : true, color);

                }


                // After the loop, i is 27, so the finish label takes the next grid position, x
                // 120, y 119.
                text = strings.getString(18);
                    int startX = textX + 12*(i % 7);
                    textY = 86+11*(i/7);
                    
                    int color = selection==i ? 2 : 0;
                    
                    Gfx.drawLabel(text, startX, textY, selection==i ? redraw : true, color);

                if( extraCount > 0 )
                {
                    // Extra cells continue the same grid from row 4 (y 86 + 44 = 130), so cell 28
                    // + i lands under column i % 7.
                    for( i=0; i<extraCount; i++ )
                    {
                        text = String.valueOf(extraCharacters.charAt(i));
                         color = selection==28+i ? 2 : 0;


                         startX = textX + 12*(i % 7);
                         textY = 130+11*(i/7);


                         Gfx.drawLabel(text, startX, textY, selection==28+i ? redraw : true, color);
                    }
                }
                Gfx.drawCenteredText( String.valueOf(name), 146, 0 );

              }

            flushFrame();

            millis = 1000/15-(System.currentTimeMillis() - millis);
             delayFrame(millis);
        }
        
        // unused slots become spaces
        int j;
        // Dashes left in the name become spaces before the name is stored.
        for( j=0; j<8; j++ )
        {
            if( '-' == name[j] ) name[j] = ' ';
        }

        // The new entry goes into scratch slot 10. sortScores then moves it into rank order and
        // pushes the lowest entry into slot 10 before saving.
        scores[10] = score;
        scoreNames[10] = new String(name);
        sortScores();
        saveData.saveHiscores( scoreNames, scores );

        collectGarbage();
        resetKeys();
    }


        /**
         * The table is drawn once; after that, each frame only redraws the blinking prompt, until
         * any held key leaves.
         */
        private void showHighScores() {
        int i;

        synchronized (lock) {
            Gfx.setClip(0, 0, 176, 208);
            Gfx.drawImage( Gfx.hiscoreImage, 88, 104, Graphics.VCENTER|Graphics.HCENTER);
            Gfx.drawCenteredText( strings.getString(10), 65, 0 );
           for( i=0; i<10; i++ )
            {
              // Rank 10 starts six pixels further left to make room for its extra digit, so the
              // score columns line up. Scores are zero-padded to four digits.
              Gfx.drawLabel( 1+i + ".  " + formatNumber(scores[i], 4) + "  " + scoreNames[i], i<9 ? 26 : 20, 86+i*8, true, 0 );
            }
        }

        resetKeys();

        while (running) 
        {
            long millis = System.currentTimeMillis();

            // A key still held when this screen opens was cleared by resetKeys, so only a new
            // press or repeat ends it.
            if( anyKeyHeld() )
            {
                break;
            }
            
              synchronized (lock) {
                
                boolean redraw = Constants.BLINK_PATTERN[frameCounter % Constants.BLINK_PATTERN.length];
                String text = strings.getString(23);
                Gfx.drawLabel( text, 88-Gfx.textWidth(text)/2, 176, redraw, 2 );
            }
            

            flushFrame();

            millis = 1000/15-(System.currentTimeMillis() - millis);
             delayFrame(millis);
        }

        collectGarbage();
        resetKeys();
    }
    
    
    /**
     * Needs strictly more than the tenth score; a tie with rank 10 does not qualify. On success it
     * also stores the score in scratch slot 10, and runNameEntry sets that slot again.
     */
    private boolean isHighScore( int score )
    {
        if( score <= scores[9] )
        {
            return false;
        }
        // This high score is better than the lowest in the list,
        // and thus it must be entered by the player.
        scores[10] = score;
        return true;
    }
    
    /**
     * Exchange sort of all 11 slots in descending order, moving names with their scores. Because
     * the comparison is strict, a score equal to an earlier one does not pass it.
     */
    private void sortScores()
    {
        int i, j;
        int swappedScores;
        String swappedNames;
        
        for( i=0; i<10; i++ )
        {
            for( j=i+1; j<11; j++ )
            {
                if( scores[j] > scores[i] )
                {
                    swappedNames = scoreNames[i];
                    scoreNames[i] = scoreNames[j];
                    scoreNames[j] = swappedNames;
                    
                    swappedScores = scores[i];
                    scores[i] = scores[j];
                    scores[j] = swappedScores;
                }
            }
        }
    }

    /** Main application thread. */
    public void run() {
        running = true;

        // Name entry only happens for a positive pending score that beats rank 10; the table is
        // then shown so the player sees where the new score landed.
        if( pendingScore > 0 && isHighScore(pendingScore) )
        {
            runNameEntry( pendingScore );
            showHighScores();
        }
        pendingScore = -1;

        while (running) 
        {
            // The main menu is rebuilt on each pass, so the continue entry reflects whether a save
            // record exists at that moment.
            result = runMenu( buildMainMenu() );

            // Only the low byte selects the case, so the cheat result 0xF080 reaches case 0x80.
            switch( result&0xFF )
            {
                case 0:
                    while( running )
                    {
                        result = runMenu( playMenu );
                        // -1 is the back entry or cancel, and returns to the main menu.
                        if( -1 == result )  break;

                        switch( result )
                        {
                            case 0:    // new
                                if( running )
                                {
                                    // The new game list shows 16 levels and enables only those
                                    // whose levelProgress entry is non-zero. Backing out returns
                                    // to the play menu through continue.
                                    result = runMenu( buildLevelMenu(false, 16) );
                                    if( -1 == result ) continue;

                                    // The level index is stored one-based in the second byte; for
                                    // example, index 3 gives 4 << 8 = 0x400.
                                    result = (1+result)<<8;
                                    running = false;
                                }

                                break;
                            case 1:    // load
                                if( running )
                                {
                                    result = runMenu( buildLevelMenu(true, 10) );
                                    if( -1 == result ) continue;

                                    // Bit 16 marks a load from the ten-slot list, so index 0 gives
                                    // 0x10000 | 0x100 = 0x10100.
                                    result = 0x10000 | ((1+result)<<8);
                                    running = false;
                                }

                                break;
                        }
                    }
                    break;
                case 1:
                    // The continue choice ends the menu with this fixed code.
                    result = 0x1000001;
                    running = false;
                    break;
                case 2:
                    showHighScores();
                    break;
                case 3:
                    while( running )
                    {
                        result = runMenu( extrasMenu );
                        if( -1 == result )  break;
                        switch( result )
                        {
                            case 0:
                                // The two info pages take runs of five and three consecutive
                                // string entries.
                                showInfoPages( 58, 5 );
                                break;
                            case 1:
                                showInfoPages( 63, 3 );
                                break;
                            case 2:    // load
                                if( running )
                                {
                                    result = runMenu( buildLevelMenu(true, 10) );
                                    if( -1 == result ) continue;

                                    result = 0x10000 | ((1+result)<<8);
                                    running = false;
                                }
                                break;
                        }
                    }
                    break;
                case 4:
                    runOptionsMenu( optionsMenu );
                    break;
                case 5:
                    showHelp();
                    break;
                case 6:
                    // Quits only when the first choice is confirmed; otherwise the main menu shows
                    // again.
                    if( runConfirm() == 0 )
                    {
                        result = 6;
                        running = false;
                    }           
                    break;
                // Cheat path: masking keeps only the second byte, so 0xF080 becomes 0xF000 in
                // result.
                case 0x80:
                    result &= 0xFF00;
                    running = false;
                    break;
            }
        }

        stopMusic();
        
       // Every ending except quit leaves the banner up; the flushFrame below paints it before
       // waking the waiting threads.
       if( 6 != result )
        {
            showBanner = true;
        }
        
        flushFrame();
        collectGarbage();

        // allow parent to exit
           // Wakes the MIDlet waiting on its lock so it can read the result and go on.
           synchronized(BoulderDashMIDlet.lock) 
        {
            BoulderDashMIDlet.lock.notifyAll();
        }
    }

    
    /**
     * Renders all help lines once into an off-screen image, then scrolls it upward one pixel per
     * frame from below the screen until it has passed the top or a key is held.
     */
    private void showHelp() {
        // Thirty lines at 8 pixels each plus 8 gives a buffer 248 pixels high.
        int totalHeight = 8 + helpLines.length * 8;
        final Image buffer = createBuffer( 176, totalHeight );

        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        g.setColor(0xCCFF66);
        g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

        int y = 0;
        boolean title = true;
        
        for( int i=0; i<helpLines.length; i++ )
        {
            String line = helpLines[i];
            if( null != line )
            {
                // Style 0 is used for heading lines and style 2 for body lines.
                Gfx.drawWrappedText( g, line, title ? 0 : 2, true, y );
            }
            
            // The line after entry 3 is always a heading. Among the last four entries the next
            // line is always body text. Elsewhere, a line becomes a heading only when the entry
            // before it was null.
            if( 3 == i )
                title = true;
            else if( i >= helpLines.length-4 )
                title = false;
            else // separate paragraphs by empty lines
                title = (null == line);
            
            y += 8;
        }

        // smooth scroll
        long millis;
        int offx = 0;
        // Scrolling starts with the buffer's top just below the screen. At one pixel per frame, a
        // 248-pixel buffer needs 208 + 248 = 456 frames to scroll fully out of view.
        int offy = 208;
        while( running )
        {
            millis = System.currentTimeMillis();
            
            synchronized( lock )
            {
                // Draw to screen
                Gfx.setClip(0, 0, 176, 208);
                Gfx.setColor( 0xCCFF66 );
                Gfx.fillRect(0, 0, 176, 208);
                Gfx.drawImage( buffer, offx, offy, Graphics.TOP | Graphics.LEFT );
            }

            flushFrame();


             // Twice the menu frame rate, about 30 frames per second (1000/30 is 33 ms).
             millis = 1000/30-(System.currentTimeMillis() - millis);
             delayFrame(millis);

            // Stops once the bottom edge of the buffer has passed the top of the screen.
            if( 0 >= offy+buffer.getHeight() )
                break;
            
            if( anyKeyHeld() )
                break;
            
            offy--;
        }

        g = null;

        collectGarbage();
        // Returns at once when the border images are already in memory.
        loadImages();
        resetKeys();
    }



    /**
     * Copies the shared items by reference except entry 1, which is recreated with its enabled
     * state taken from hasSaveRecord.
     */
    private MenuItem[] buildMainMenu() {
        int length = mainMenu.length, index = 0;
        MenuItem[] out = new MenuItem[length];
        for (int i = 0; i < length; i++) {
            if ( i==1) { // continue entry is enabled only when a save exists
                out[index++] = new MenuItem(this, mainMenu[i].id, mainMenu[i].label, hasSaveRecord());
            } else {
                out[index++] = mainMenu[i];
            }
        }
        return out;
    }
     /**
      * Returns numLevels level rows plus a trailing back entry with id -1. Row ids are the
      * zero-based level index, which run turns into a one-based value.
      */
     private MenuItem[] buildLevelMenu(boolean loadMode, int numLevels) {
        int index = 0;
        MenuItem[] out = new MenuItem[1+numLevels];
        String name;
        for( int i=0; i<numLevels; i++ )
        {
            name = strings.getString(66) + " " + String.valueOf(1+i);
            // When loadMode is true, every row is enabled; otherwise a row is enabled only if that
            // level's progress entry is non-zero.
            boolean isEnabled = loadMode ? true : 0 != saveData.levelProgress[i];
            out[index++] = new MenuItem(this, i, name, isEnabled);
        }
        out[index] = new MenuItem(this, -1, strings.getString(19));
        return out;
    }


    /**
     * Zero-pads the last length digits of value, for up to five digits. Example: 56 with length 5
     * gives "00056". Digits above the width are dropped, so 12345 with length 4 gives "2345".
     */
    private String formatNumber( int value, int length )
    {
        String number = "";
        int multiplier = 5;
        int div = 10000;
        while( div > 1 )
        {
            if( length >= multiplier )
                number += (char) ('0' + (value / div) % 10);
            div /= 10;
            multiplier--;
        }
        // The units digit is always appended, so a length below 1 still yields one digit.
        number += value % 10;
        return number;
    }
    
    
    /**
     * Pages come from consecutive string entries starting at firstMessageIndex. Left and right
     * cycle through them, up and down scroll within a page, and fire, 5, star or cancel leave.
     */
    private void showInfoPages( int firstMessageIndex, int numPages )
    {
        int page = 0,
            previousPage = -1,
            offy = 0,
            maxOffy = 0,
            pageModifier = 0;
        // Recomputed on the first frame anyway, because previousPage starts at -1 and forces a
        // render.
        String pageCount = String.valueOf(1+page) + "/" + numPages;
        
        Image buffer = createBuffer( 176, 242 );
        Graphics g = buffer.getGraphics();
        
        String text = strings.getString(firstMessageIndex+2);
        // When the third string is null, pages from 2 onward read one entry further on. For
        // example, with start 58 and five pages, the four pages left show entries 58, 59, 61 and
        // 62.
        if( null == text )
        {
            // the third page is absent: skip it
            pageModifier = 1;
            numPages--;
        }
        // An extra last page is added when ABOUT_TEXT is set.
        if( null != Constants.ABOUT_TEXT ) numPages++;
        
        while( running )
        {
            long millis = System.currentTimeMillis();

            // These flags are not cleared here; resetKeys at the end of the method clears them.
            if( fire || key5 || keyStar || cancel )
            {
                break;
            }

            if( keyLeft || leftAlt)
            {
                leftAlt = keyLeft = false;
                // Stepping back from page 0 wraps to the last page, and stepping forward from the
                // last page wraps to page 0 through the modulo.
                if( --page < 0 )
                {
                    page = numPages - 1;
                }
            }
            else if( action || keyRight || rightAlt)
            {
                rightAlt = keyRight = action = false;
                page++;
                page %= numPages;
            }
            else if( keyUp || upAlt )
            {
                offy -= 2;
                if( offy < 0 )
                {
                    offy = 0;
                }
            }
            else if( keyDown || downAlt )
            {
                offy += 2;
                // The text area is 200 pixels tall (y 8 to 208), so the scroll limit is maxOffy -
                // 200, floored at 0. For example, text 300 pixels tall can scroll by 100.
                if( offy > maxOffy - 208 + 8 )
                {
                    offy = maxOffy - 208 + 8;
                    if( offy < 0 ) offy = 0;
                }
            }
                    
            // page changed: re-render its text
            if( page != previousPage )
            {
                // render text
                g.setClip(0, 0, 176, 242);
                g.setColor(0xCCFF66);
                g.fillRect(0, 0, 176, 242);
                // The extra last page, present when ABOUT_TEXT is set, shows that text plus the
                // version string instead of a string entry.
                if( null != Constants.ABOUT_TEXT && page == numPages-1 )
                    text = Constants.ABOUT_TEXT + "@@       GAME VERSION: " + BoulderDashMIDlet.version;
                else
                    text = strings.getString(firstMessageIndex+(pageModifier>0 && page >= 2 ? page+1 : page));
                // The scroll limit comes from the paragraph height reported by drawParagraph, and
                // every page change scrolls back to the top.
                maxOffy = Gfx.drawParagraph( g, text, 0, false );
                    
                pageCount = String.valueOf(1+page) + "/" + numPages;
                offy = 0;
                previousPage = page;
            }

            synchronized( lock )
            {
                // Draw to screen 
                Gfx.setClip( 0, 0, 176, 8 );
                // The top 8-pixel strip holds the page counter and the left and right arrows; the
                // page body is clipped below it.
                Gfx.setColor(0);
                Gfx.fillRect(0, 0, 176, 8);
                Gfx.drawCenteredText( pageCount, 0, 0 );


                Gfx.setClip( 0, 0, 176, 8 );
                Gfx.drawArrow(0x00, 1, 0, false);
                Gfx.drawArrow(0x01, 170, 0, false);
                
                Gfx.setClip( 0, 8, 176, 200 );
                Gfx.setColor(0xCCFF66);
                Gfx.fillRect(0, 8, 176, 200);
                // The buffer is drawn 2 pixels in and shifted up by offy, so scrolling only moves
                // the image and never re-renders the text.
                Gfx.drawImage(buffer, 2, 8-offy, Graphics.TOP|Graphics.LEFT );

                Gfx.setClip( 0, 0, 176, 208 );
                if( offy > 0 ) Gfx.drawArrow(0x02, 166, 10, false);
                // The scroll arrows appear only in directions where more text remains.
                if( offy < maxOffy - 208 + 8 ) Gfx.drawArrow(0x03, 166, 202, false);
            }



            flushFrame();

            
             millis = 1000/15-(System.currentTimeMillis() - millis);
             delayFrame(millis);
        }
        buffer = null;
        g = null;
        
        collectGarbage();
        loadImages();
        resetKeys();
    }



    /**
     * A save exists exactly when the "saveOK" record store can be opened without creating it; any
     * exception, including the store not existing, means no save.
     */
    private boolean hasSaveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("saveOK", false);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
        }

        return  false;
    }


    /**
     * Called after each screen and before each buffer allocation, to free memory left by the
     * previous screen.
     */
    private void collectGarbage() {
        Runtime.getRuntime().gc();
    }



       /**
        * Retries the allocation after a collection until it succeeds. Catching Throwable also
        * covers out-of-memory errors. Returns null only if running becomes false first.
        */
       private Image createBuffer(int width, int height) {
        Image out = null;
        while (running) {
            collectGarbage();
            try {
                out = Image.createImage(width, height);
                break;

            } catch (Throwable ignore) {
            }
        }
        return out;
    }


    /**
     * Non-short-circuit OR over every key flag; true if any key is currently flagged.
     */
    private boolean anyKeyHeld()
    {
        return key0 | key1 | upAlt | key3 
        | leftAlt | key5  | rightAlt | key7 | downAlt | key9 | action | fire | cancel
             | keyLeft | keyUp | keyRight | keyDown | keyStar | keyHash;
    }
    
    /**
     * Does nothing while sound is off, so musicPlaying stays false and onShow will not start music
     * either.
     */
    private void playMusic()
    {
        if( !saveData.soundOn ) return;
        SoundManager.getInstance().playMusic();
        musicPlaying = true;
    }

    /**
     * Clearing the flag first keeps a later onShow from restarting the music.
     */
    private void stopMusic()
    {
        musicPlaying = false;
        SoundManager.getInstance().stopMusic();
    }
    

            /**
             * A null text is treated as a single space. Text already numChars long or longer comes
             * back unchanged.
             */
            private String padRight(String text, int numChars) 
    {
        if( null == text )
        {
            return padRight(" ", numChars);
        }
        String out = new String(text);
        
        while( out.length() < numChars )
        {
            out += " ";
        }
        
        return out;
    }

  
}
