package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

/**
 * The game itself: plays the caves of /levels/caves.txt on its own thread, one step of the cave
 * every third frame, and wakes the MIDlet thread when the game is over.
 */
public final class GameScreen implements Runnable, Stage {

    // Cave elements, in the order of their tiles in tiles16x16.png; the first nine are the
    // characters of CELL_CHARS in caves.txt.
    static final int EMPTY = 0;
    static final int DIRT = 1;
    static final int BRICK = 2;
    static final int STEEL = 3;
    static final int BOULDER = 4;
    static final int DIAMOND = 5;
    static final int ENEMY = 6;
    static final int EXIT = 7;
    static final int PLAYER = 8;
    static final int EXIT_OPEN = 9;
    // three explosion stages follow, 10 to 12, each lasting one step
    static final int EXPLOSION = 10;
    /**
     * A cell's element number is its character's position in this string, so the order must match
     * the constants above; '_' is EMPTY and 'P' is PLAYER.
     */
    private static final String CELL_CHARS = "_.=#o*EXP";

    // Flags above the element's low four bits; an enemy keeps its direction in bits 6 and 7.
    static final int FALLING = 0x10;
    /**
     * Marks a cell already handled this step, so the top-down scan does not move it again when it
     * reaches its new place; step() clears it at the end.
     */
    static final int MOVED = 0x20;

    // directions up, right, down, left: a right turn adds one
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    // how a cave stands
    static final int PLAYING = 0;
    static final int FINISHED = 1;
    static final int DEAD = 2;
    static final int EXITED = 3;

    private static final Localization strings = Localization.getInstance();
    /**
     * Shared by the game thread's drawing and the canvas's render, so a frame is never handed on
     * half drawn.
     */
    private static final Object lock = new Object();

    private GameCanvas2 canvas;
    /**
     * Set from other threads and read by the game loop on every frame, hence volatile.
     */
    private volatile boolean running;
    private volatile boolean paused;
    private final SaveData saveData = SaveData.getInstance();
    private final SoundManager sound = SoundManager.getInstance();

    // the game
    int cave;
    int lives;
    int score;
    private boolean rushMode;

    // the cave being played, row by row
    int[] map;
    int width;
    int height;
    int playerX;
    int playerY;
    int diamondsNeeded;
    int timeLeft;
    private int points;
    int state;
    private int stepCount;
    // player frame: 0 standing, 1 walking left, 2 walking right
    private int facing;
    private int frameCounter;

    // Arrows held, and the last one pressed, so that a short tap still moves one cell.
    private final boolean[] dirKeys = new boolean[4];
    /**
     * -1 when no press is waiting; the game thread clears it after each step, so one tap moves one
     * cell.
     */
    volatile int pressedDir = -1;
    private volatile boolean fire;
    private volatile boolean cancel;
    private volatile boolean anyKey;

    public GameScreen(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    /**
     * Stage is the level chosen in the list, from 1; 0 with isContinue resumes the saved game and
     * 0xF0 is the main menu's key sequence.
     */
    public void init(MIDlet midlet, Display display, int stage, boolean rushMode, boolean isContinue) {
        this.rushMode = rushMode;
        cave = stage;
        score = 0;
        // Rush mode plays a single cave with one life.
        lives = rushMode ? 1 : 3;
        if (isContinue) {
            // Reads cave, score and lives back from the save, over the values just set.
            loadGame();
        } else if (0xF0 == stage) {
            // the key sequence opens every level, then plays a new game from the first cave
            for (int i = 0; i < 16; ++i) {
                // Index i is level i + 1, and 1 marks it as reached.
                saveData.levelProgress[i] = 1;
            }
            saveData.save();
            cave = 1;
        }
        startCave();
    }

    public int getScore() {
        return score;
    }

    public void start() {
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void onHide() {
        paused = true;
    }

    public void onShow() {
        paused = false;
    }

    public void render(Graphics g) {
        synchronized (lock) {
            Gfx.setTarget(g);
            Gfx.flip();
        }
    }

    public void onKeyPressed(int keyCode) {
        anyKey = true;
        setKeyState(keyCode, true);
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    private void setKeyState(int keyCode, boolean state) {
        int dir = -1;
        switch (keyCode) {
            // Raw key codes are checked before getGameAction; the directions use the DX and DY
            // order.
            case -1:
                dir = 0;
                break;
            case -4:
                dir = 1;
                break;
            case -2:
                dir = 2;
                break;
            case -3:
                dir = 3;
                break;
            case -7:
                // fire and cancel are taken once by whoever reads them
                cancel |= state;
                return;
            case -5:
                fire |= state;
                return;
            default:
                switch (canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                        dir = 0;
                        break;
                    case Canvas.RIGHT:
                        dir = 1;
                        break;
                    case Canvas.DOWN:
                        dir = 2;
                        break;
                    case Canvas.LEFT:
                        dir = 3;
                        break;
                    case Canvas.FIRE:
                        fire |= state;
                        break;
                }
                break;
        }
        if (dir >= 0) {
            dirKeys[dir] = state;
            if (state) {
                pressedDir = dir;
            }
        }
    }

    /** Game thread: the caves one after another until the game is over. */
    public void run() {
        running = true;
        boolean playing = true;
        while (running && playing) {
            showMessage(strings.getString(66) + " " + cave, null);
            playCave();
            // Leaving by EXIT? skips nextCave, so the save written when the cave started is kept.
            if (!running || EXITED == state) {
                break;
            }
            boolean finished = FINISHED == state;
            // A cave lost with time left shows no first line.
            String line1 = finished ? strings.getString(67) : (timeLeft <= 0 ? strings.getString(68) : null);
            // This must come before line2, which reads playing and the lives nextCave has just
            // taken.
            playing = nextCave();
            String line2 = finished ? null : (playing ? strings.getString(70) + " " + lives : strings.getString(69));
            showMessage(line1, line2);
        }
        // Wakes the MIDlet waiting on its lock so it goes back to the menu screen.
        synchronized (BoulderDashMIDlet.lock) {
            BoulderDashMIDlet.lock.notifyAll();
        }
    }

    /**
     * Carries the game on after a cave has ended: the next cave, or the same one with a life
     * less. Returns false when the game is over.
     */
    boolean nextCave() {
        if (FINISHED == state) {
            if (rushMode) {
                return false;
            }
            // finishing cave n reaches level n + 1, which is index n
            if (cave < 16) {
                saveData.levelProgress[cave] = 1;
                saveData.save();
            }
            if (++cave > 16) {
                deleteSave();
                return false;
            }
        } else if (--lives <= 0) {
            if (!rushMode) {
                deleteSave();
            }
            return false;
        }
        // startCave saves again, so a later CONTINUE resumes with the life already taken.
        startCave();
        return true;
    }

    private void startCave() {
        // A normal game is saved as each cave starts, so that CONTINUE resumes it there.
        if (!rushMode) {
            saveGame();
        }
        loadCave(cave);
    }

    /**
     * The record holds three ints, cave, score and lives, 12 bytes in all. On failure the game
     * goes on unsaved.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeInt(cave);
            dos.writeInt(score);
            dos.writeInt(lives);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("saveOK", true);
            // Record 1 is the only record, added by the first save and replaced after that.
            if (0 != rs.getNumRecords()) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("saveOK", false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            cave = dis.readInt();
            score = dis.readInt();
            lives = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A store that is already gone is ignored, so deleting twice does no harm.
     */
    private void deleteSave() {
        try {
            RecordStore.deleteRecordStore("saveOK");
        } catch (Exception e) {
        }
    }

    /**
     * Reads cave number (from 1) out of caves.txt: a header line of diamonds needed, seconds
     * and points per diamond, then one line per row.
     */
    private void loadCave(int number) {
        Vector rows = new Vector();
        String header = null;
        try {
            InputStream is = getClass().getResourceAsStream("/levels/caves.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            // Reads the whole file; it is small enough to scan as one string.
            while ((c = is.read()) >= 0) {
                bytes.write(c);
            }
            is.close();
            String text = new String(bytes.toByteArray());
            int found = 0;
            int start = 0;
            // Stops once the header after cave number has been read. Blank lines are skipped, and
            // trim also drops a trailing '\r'.
            while (start < text.length() && found <= number) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (0 == line.length()) {
                    continue;
                }
                // A line starting with a digit is a header, so a row of cells must never start
                // with one.
                if (Character.isDigit(line.charAt(0))) {
                    if (++found == number) {
                        header = line;
                    }
                } else if (found == number) {
                    rows.addElement(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The header holds three numbers split by single spaces. For example, "12 150 10" gives
        // first = 2 and last = 6, so 12 diamonds are needed, the clock starts at 150 seconds and
        // each diamond is worth 10.
        int first = header.indexOf(' ');
        int last = header.lastIndexOf(' ');
        String[] cells = new String[rows.size()];
        rows.copyInto(cells);
        setCave(cells, Integer.parseInt(header.substring(0, first)),
                Integer.parseInt(header.substring(first + 1, last)),
                Integer.parseInt(header.substring(last + 1)));
    }

    void setCave(String[] rows, int need, int seconds, int diamondPoints) {
        height = rows.length;
        // Every row must be as long as the first. Neighbour reads here have no bounds check, so a
        // cave must be walled round.
        width = rows[0].length();
        map = new int[width * height];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int element = CELL_CHARS.indexOf(rows[y].charAt(x));
                map[y * width + x] = element;
                if (PLAYER == element) {
                    playerX = x;
                    playerY = y;
                }
            }
        }
        diamondsNeeded = need;
        timeLeft = seconds;
        points = diamondPoints;
        state = PLAYING;
        // Everything per cave starts over here, including any tap still waiting from the cave
        // before.
        stepCount = 0;
        facing = 0;
        pressedDir = -1;
    }

    /**
     * One step of the cave: scanned from the top row down, left to right, each cell moving at
     * most once.
     */
    void step() {
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int i = y * width + x;
                int cell = map[i];
                if (0 != (cell & MOVED)) {
                    continue;
                }
                // The low four bits hold the element, and the flags sit above them.
                switch (cell & 0x0F) {
                    case PLAYER:
                        movePlayer(x, y);
                        break;
                    case BOULDER:
                    case DIAMOND:
                        fall(x, y, cell);
                        break;
                    case ENEMY:
                        moveEnemy(x, y, cell);
                        break;
                    case EXPLOSION:
                    case EXPLOSION + 1:
                        // The cell carries no flags here, so + 1 moves it to the next stage. A
                        // fresh explosion carries MOVED and waits a step, so a cave shows stages
                        // 10, 11 and 12 on three steps and is empty on the fourth.
                        map[i] = cell + 1;
                        break;
                    case EXPLOSION + 2:
                        map[i] = EMPTY;
                        break;
                }
            }
        }
        for (int i = 0; i < map.length; ++i) {
            map[i] &= ~MOVED;
        }
        // The clock counts down once every eight steps, about a second; at 0 the player dies.
        if (PLAYING == state && 0 == (++stepCount & 7) && --timeLeft <= 0) {
            explode(playerX, playerY);
        }
    }

    private void movePlayer(int x, int y) {
        int dir = pressedDir;
        // A held arrow overrides the last tap; when several are held, the highest direction wins.
        for (int d = 0; d < 4; ++d) {
            if (dirKeys[d]) {
                dir = d;
            }
        }
        pressedDir = -1;
        facing = 0;
        if (dir < 0) {
            return;
        }
        facing = (3 == dir) ? 1 : (1 == dir ? 2 : 0);
        int target = (y + DY[dir]) * width + x + DX[dir];
        switch (map[target] & 0x0F) {
            case EMPTY:
            case DIRT:
                break;
            case DIAMOND:
                score += points;
                sound.queueSfx(3);
                // Diamonds beyond the number needed still score, but they cannot drive the count
                // below zero or open the exit again.
                if (diamondsNeeded > 0 && 0 == --diamondsNeeded) {
                    // enough diamonds: the exit opens
                    for (int i = 0; i < map.length; ++i) {
                        // Exits never carry flags, so a whole-cell comparison is enough.
                        if (EXIT == map[i]) {
                            map[i] = EXIT_OPEN;
                        }
                    }
                }
                break;
            case BOULDER:
                // a boulder is pushed sideways into an empty cell beyond it
                int beyond = target + DX[dir];
                // Only a sideways push moves a boulder. The boulder lands without FALLING and is
                // marked MOVED so it stays put for the rest of the scan.
                if (0 != DY[dir] || EMPTY != map[beyond]) {
                    return;
                }
                map[beyond] = BOULDER | MOVED;
                break;
            case EXIT_OPEN:
                // each second left on the clock is worth a point
                score += timeLeft;
                sound.queueSfx(1);
                state = FINISHED;
                break;
            default:
                // Steel, brick, a closed exit, an enemy or an explosion block the way.
                return;
        }
        map[y * width + x] = EMPTY;
        map[target] = PLAYER | MOVED;
        playerX = x + DX[dir];
        playerY = y + DY[dir];
    }

    private void fall(int x, int y, int cell) {
        int i = y * width + x;
        int kind = cell & 0x0F;
        int below = map[i + width] & 0x0F;
        // Marked MOVED, the object falls only one row per step, even though the scan reaches its
        // new row later in the same step.
        if (EMPTY == below) {
            map[i] = EMPTY;
            map[i + width] = kind | FALLING | MOVED;
        } else if (0 != (cell & FALLING) && (PLAYER == below || ENEMY == below)) {
            explode(x, y + 1);
        } else if (!((BOULDER == below || DIAMOND == below || BRICK == below)
                && (roll(i, kind, -1) || roll(i, kind, 1))) && 0 != (cell & FALLING)) {
            // landed
            map[i] = kind;
            // Landing clears FALLING and plays a sound for boulder or diamond; an object already
            // at rest stays silent.
            sound.queueSfx(BOULDER == kind ? 5 : 4);
        }
    }

    /** Rolls off to the side when the cell beside and the one below that are empty. */
    private boolean roll(int i, int kind, int side) {
        // side is -1 for left and 1 for right. A cell with any flag set counts as not empty.
        if (EMPTY != map[i + side] || EMPTY != map[i + side + width]) {
            return false;
        }
        map[i] = EMPTY;
        map[i + side] = kind | FALLING | MOVED;
        return true;
    }

    /**
     * Follows walls: turns left when that cell is empty, else goes straight on when that one is,
     * else turns right where it stands.
     */
    private void moveEnemy(int x, int y, int cell) {
        int i = y * width + x;
        for (int d = 0; d < 4; ++d) {
            // This is checked before moving. The explosion is centred on the enemy, so it always
            // covers the neighbouring player.
            if (PLAYER == (map[i + DY[d] * width + DX[d]] & 0x0F)) {
                // next to the player: it explodes, with the player
                explode(x, y);
                return;
            }
        }
        // The direction sits in bits 6 and 7. An 'E' from caves.txt has none set, so it starts
        // facing up.
        int dir = cell >> 6;
        int left = (dir + 3) & 3;
        if (EMPTY == map[i + DY[left] * width + DX[left]]) {
            dir = left;
        } else if (EMPTY != map[i + DY[dir] * width + DX[dir]]) {
            // The enemy turns in place without MOVED; the scan has already passed this cell.
            map[i] = ENEMY | (((dir + 1) & 3) << 6);
            return;
        }
        map[i] = EMPTY;
        map[i + DY[dir] * width + DX[dir]] = ENEMY | MOVED | (dir << 6);
    }

    /** Turns the 3x3 cells around a cell, steel wall aside, into an explosion. */
    void explode(int cx, int cy) {
        for (int y = cy - 1; y <= cy + 1; ++y) {
            for (int x = cx - 1; x <= cx + 1; ++x) {
                int i = y * width + x;
                // Steel never carries flags. Nothing is bounds-checked, so the centre must lie
                // inside the cave's wall.
                if (STEEL == map[i]) {
                    continue;
                }
                if (PLAYER == (map[i] & 0x0F)) {
                    state = DEAD;
                    sound.queueSfx(0);
                }
                // MOVED keeps cells later in the scan from acting, or from moving to the next
                // stage, in this same step.
                map[i] = EXPLOSION | MOVED;
            }
        }
        sound.queueSfx(2);
    }

    /** Plays the cave until it is finished, lost or left. */
    private void playCave() {
        int frame = 0;
        // steps still shown once the cave has ended, to let an explosion burn out
        int afterEnd = 12;
        resetKeys();
        while (running) {
            long millis = System.currentTimeMillis();
            if (paused) {
                // While hidden, the game neither steps nor draws; it only waits.
                delayFrame(100);
                continue;
            }
            if (cancel) {
                cancel = false;
                if (0 == runConfirm()) {
                    state = EXITED;
                    return;
                }
            }
            // One step every third frame; at 24 frames a second that is 8 steps a second.
            if (0 == (++frame % 3)) {
                step();
                if (PLAYING != state && --afterEnd < 0) {
                    return;
                }
            }
            sound.interruptSfx();
            sound.playQueuedSfx();
            drawCave();
            flushFrame();
            // 1000 / 24 = 41 ms a frame, less the time this frame took; delayFrame skips a
            // negative wait.
            delayFrame(1000 / 24 - (System.currentTimeMillis() - millis));
        }
    }

    private void drawCave() {
        synchronized (lock) {
            frameCounter++;
            // The view follows the player, kept inside the cave; the status row takes the top 16
            // pixels.
            int viewX = Math.max(0, Math.min(playerX * 16 - 80, width * 16 - 176));
            int viewY = Math.max(0, Math.min(playerY * 16 - 88, height * 16 - 192));
            Gfx.setClip(0, 16, 176, 192);
            Gfx.translate(-viewX, 16 - viewY);
            // The bounds take in cells only partly in view.
            for (int y = viewY / 16; y <= (viewY + 191) / 16; ++y) {
                for (int x = viewX / 16; x <= (viewX + 175) / 16; ++x) {
                    int element = map[y * width + x] & 0x0F;
                    // The player is drawn on its own, 3 px higher, over an empty tile. It is only
                    // drawn while still standing, so not once blown up.
                    Gfx.drawTile(PLAYER == element ? EMPTY : element, x * 16, y * 16);
                }
            }
            if (PLAYER == (map[playerY * width + playerX] & 0x0F)) {
                Gfx.drawPlayerFrame(facing, playerX * 16, playerY * 16 - 3);
            }
            // This undoes the translate above before the status row is drawn.
            Gfx.translate(viewX, viewY - 16);

            // status row: diamonds needed, seconds left, score, lives
            Gfx.setClip(0, 0, 176, 16);
            Gfx.setColor(0);
            Gfx.fillRect(0, 0, 176, 16);
            // The diamond icon cycles through four frames, moving on every fourth frame.
            Gfx.drawItem((frameCounter >> 2) & 3, 1, 0);
            Gfx.drawNumber(diamondsNeeded, 18, 4, 2, 0);
            Gfx.drawIcon(0, 40, 3);
            Gfx.drawNumber(timeLeft, 52, 4, 3, 0);
            Gfx.drawIcon(2, 78, 3);
            Gfx.drawNumber(score, 94, 4, 5, 0);
            Gfx.drawIcon(1, 134, 3);
            Gfx.drawNumber(lives, 146, 4, 1, 0);
        }
    }

    /** EXIT? with YES and NO over the game: 0 for yes, 1 for no. */
    private int runConfirm() {
        String message = strings.getString(6) + "?";
        int selection = 0;
        resetKeys();
        while (running) {
            long millis = System.currentTimeMillis();
            // Fire keeps the current choice; cancel always means NO.
            if (fire) {
                break;
            }
            if (cancel) {
                selection = 1;
                break;
            }
            // With two choices, up and down both switch between them.
            if (0 == pressedDir || 2 == pressedDir) {
                pressedDir = -1;
                selection = 1 - selection;
            }
            synchronized (lock) {
                frameCounter++;
                Gfx.drawFramedRect(43, 70, 90, 68, 0xCCFF66, 0);
                Gfx.drawCenteredText(message, 76, 2);
                for (int i = 0; i < 2; i++) {
                    String text = strings.getString(0 == i ? 141 : 142);
                    // The unselected label is always drawn; the selected one follows the blink
                    // pattern.
                    boolean redraw = Constants.BLINK_PATTERN[frameCounter % Constants.BLINK_PATTERN.length] | (i != selection);
                    Gfx.drawLabel(text, 88 - Gfx.textWidth(text) / 2, 98 + 8 * i, redraw, i == selection ? 2 : 0);
                }
            }
            flushFrame();
            delayFrame(1000 / 15 - (System.currentTimeMillis() - millis));
        }
        // This clears the fire or cancel that closed the box, so the cave loop does not act on it.
        resetKeys();
        return selection;
    }

    /** A message box for about two seconds, or until a key is pressed. */
    private void showMessage(String line1, String line2) {
        synchronized (lock) {
            Gfx.drawMessageBox(line1, line2);
        }
        flushFrame();
        // This is cleared after drawing, so only a key pressed once the box is up ends it early.
        anyKey = false;
        // 20 waits of 100 ms make about two seconds; it also ends when the game is stopped.
        for (int t = 0; t < 20 && running && !anyKey; ++t) {
            delayFrame(100);
        }
    }

    private void resetKeys() {
        fire = cancel = false;
        // Held arrows in dirKeys are left as they are.
        pressedDir = -1;
    }

    private void flushFrame() {
        canvas.repaint();
        // This blocks until the paint is done, so render runs before the game thread draws again.
        canvas.serviceRepaints();
    }

    private void delayFrame(long millis) {
        // When the game is stopped, this returns at once so the thread can end promptly.
        if (millis < 0 || !running) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }
}
