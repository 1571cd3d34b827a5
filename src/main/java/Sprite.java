/*
 * Holds one game object's position, stats and animation state, and draws it from graphics tables
 * shared by reference among copies. copy takes a template's tables, size, box and stats; init(x,
 * y, ...) then places the copy and restarts action 0. Each tick showAction or animate calls step,
 * which counts ticks on the current entry and moves to the next one, looping or stopping with the
 * finished flag set. draw then paints every part of the current entry's frame.
 */
import com.nokia.mid.ui.DirectGraphics;

/**
 * An actor, shot or effect of the game. A template is filled from a .sfb file by
 * GameCanvas.loadSprite (init with the five arrays, offsetX, offsetY); every other sprite is a
 * copy() of a template that shares its graphics. The graphics are drawn through
 * GameCanvas.drawSprite from GameCanvas.gameImages:
 * - module m = modules[m] = {x, y, w, h}, a rectangle of an image;
 * - frame f = frameData[f], parts of six bytes {module, image slot, dx, flip, dy, unused};
 * - action a = actionEntries[a], actionInfo[a][0] entries of five shorts {dx, dy, frame, flip, ticks};
 *   actionInfo[a][1] bit 0 makes the action loop.
 */
public class Sprite {

    public boolean active;
    public int type;
    public byte direction;
    public int speed;
    public int baseSpeed;
    public int age;
    public short range;
    public int stateFlags;
    public byte ownerIndex;
    public byte targetIndex;
    public byte kindIndex;
    public int variant;
    public int subType;
    public boolean ready;
    public int attackAction;

    public int posX;
    public int posY;
    /**
     * Pending position: setPosition sets it equal to posX/posY, and showAction copies posX/posY
     * back into it.
     */
    public int nextX;
    public int nextY;
    public int width;
    public int height;
    public int heightOffset;
    /**
     * Offset of the box's top-left corner from posX/posY; setBounds stores the negated left and
     * top, so the box's left edge is posX + boxX.
     */
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;

    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public byte level;
    public int exp;
    public int expToNext;
    public int totalExp;
    public int gold;
    public int statsRow;
    public short sightRange;
    public short attackRange;
    /**
     * Counts from cooldownReset; init and applyStats both refill it.
     */
    public int cooldown;
    public int cooldownReset;
    public int slowTimer;
    public int turnTimer;
    public int phase;

    public int offsetX;
    public int offsetY;
    public byte[][] frameData;
    private short[][] actionEntries;
    private short[][] actionInfo;
    private short[][] frameMeta;
    private short[][] modules;

    /** The action shown, its entry and the ticks spent on that entry. */
    private int action;
    public short frameIndex;
    public short frameTick;
    /** Ticks since the action was selected. */
    public int hold;
    private boolean finished;

    public void init(short[][] actionEntries, short[][] actionInfo, byte[][] frameData, short[][] frameMeta, short[][] modules) {
        this.actionEntries = actionEntries;
        this.actionInfo = actionInfo;
        this.frameData = frameData;
        this.frameMeta = frameMeta;
        this.modules = modules;
    }

    /**
     * The copy shares the same table arrays, but has its own size, box and stats. Position, type,
     * mp, exp and gold stay at their defaults until init and the caller set them.
     */
    public Sprite copy() {
        Sprite s = new Sprite();
        s.init(actionEntries, actionInfo, frameData, frameMeta, modules);
        s.offsetX = offsetX;
        s.offsetY = offsetY;
        s.width = width;
        s.height = height;
        s.heightOffset = heightOffset;
        s.range = range;
        s.attack = attack;
        s.defense = defense;
        s.hp = hp;
        s.maxHp = maxHp;
        s.level = level;
        s.statsRow = statsRow;
        s.sightRange = sightRange;
        s.attackRange = attackRange;
        s.cooldownReset = cooldownReset;
        s.boxX = boxX;
        s.boxY = boxY;
        s.boxWidth = boxWidth;
        s.boxHeight = boxHeight;
        return s;
    }

    /**
     * Resets per-life state. baseSpeed keeps the starting speed, targetIndex -1 means no target,
     * and cooldown starts full. selectAction(0) restarts action 0 even if it was already the
     * current action.
     */
    public void init(int x, int y, boolean active, int type, byte direction, int speed) {
        setPosition(x, y);
        this.active = active;
        this.type = type;
        this.direction = direction;
        this.speed = speed;
        baseSpeed = speed;
        age = 0;
        stateFlags = 0;
        targetIndex = -1;
        slowTimer = 0;
        turnTimer = 0;
        cooldown = cooldownReset;
        selectAction(0);
    }

    /** The hero's base values when it is created. */
    public void setAttributes(int attack, int defense, int hp, int level, int exp, int maxHp, int mp, int maxMp,
            int expToNext, int gold) {
        this.attack = attack;
        this.defense = defense;
        this.hp = hp;
        // The cast keeps the low 8 bits, so levels above 127 wrap to negative.
        this.level = (byte) level;
        this.exp = exp;
        this.maxHp = maxHp;
        this.mp = mp;
        this.maxMp = maxMp;
        this.expToNext = expToNext;
        this.gold = gold;
        totalExp = 0;
    }

    /** A monsterStats row: attack, defence, hp, level, sight, attack range, reload; rowIndex is the row. */
    public void applyStats(int[] row, int rowIndex) {
        attack = row[0];
        defense = row[1];
        hp = row[2];
        // Monsters start at full hp, since hp and maxHp both come from row[2].
        maxHp = row[2];
        level = (byte) row[3];
        sightRange = (short) row[4];
        attackRange = (short) row[5];
        cooldownReset = row[6];
        cooldown = row[6];
        statsRow = rowIndex;
    }

    /** The collision box, (left, top) from the anchor; it is also the sprite's size. */
    public void setBounds(int left, int top, int width, int height) {
        this.width = width;
        this.height = height;
        boxX = -left;
        boxY = -top;
        boxWidth = width;
        boxHeight = height;
    }

    /**
     * Uses strict comparisons, so boxes that only share an edge do not overlap. With left 92 and
     * width 16 the right edge is 108, and a box whose left edge is 108 fails 108 < 108.
     */
    public boolean intersects(int x, int y, int bx, int by, int bw, int bh) {
        int left = posX + boxX;
        int top = posY + boxY;
        return left < x + bx + bw && x + bx < left + boxWidth && top < y + by + bh && y + by < top + boxHeight;
    }

    public boolean collidesWith(Sprite other) {
        // Only the two boxes at their posX/posY are compared, so the result is the same in either
        // direction.
        return intersects(other.posX, other.posY, other.boxX, other.boxY, other.boxWidth, other.boxHeight);
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        nextX = x;
        nextY = y;
    }

    /**
     * Starts an action from its first entry, with no ticks counted and the finished flag cleared.
     */
    private void selectAction(int a) {
        action = a;
        frameIndex = 0;
        frameTick = 0;
        hold = 0;
        finished = false;
    }

    /** Shows action a without advancing it. */
    public void setFrame(int a) {
        // Passing the current action changes nothing, so calling this every tick does not restart
        // the action.
        if (a != action) {
            selectAction(a);
        }
    }

    /** Shows action a and, with advance, steps it one tick. The pending step is dropped. */
    public void showAction(int a, boolean advance) {
        setFrame(a);
        if (advance) {
            step(false);
        }
        nextX = posX;
        nextY = posY;
    }

    /** Restores a saved entry and tick. */
    public void setFrame(short frameIndex, short frameTick) {
        this.frameIndex = frameIndex;
        this.frameTick = frameTick;
    }

    /** Steps action a one tick, always looping. */
    public void animate(int a) {
        // Sets action without selectAction, so frameIndex, frameTick, hold and finished carry
        // over. If finished is already set, step does nothing until reset or a different setFrame.
        action = a;
        step(true);
    }

    /**
     * Restarts the current action from its first entry.
     */
    public void reset() {
        selectAction(action);
    }

    /** The action has shown its last entry for its full time. */
    public boolean isActionFinished() {
        return finished;
    }

    /**
     * Example with three entries of 2, 1 and 3 ticks: the first call raises frameTick to 1; the
     * second reaches 2, resets it and moves to entry 1; then entry 2. After its 3 ticks,
     * frameIndex reaches 3, and the action either wraps to 0 or stays on entry 2 with finished
     * set.
     */
    private void step(boolean loop) {
        // Without tables, or once finished, nothing advances, and hold stops counting too.
        if (actionEntries == null || finished) {
            return;
        }
        hold++;
        int count = actionInfo[action][0];
        // An index carried over from another action by animate or setFrame(short, short) may
        // exceed this action's entry count; it restarts at 0.
        if (frameIndex >= count) {
            frameIndex = 0;
        }
        // The fifth short of an entry is how many ticks it stays on screen.
        if (++frameTick < actionEntries[action][frameIndex * 5 + 4]) {
            return;
        }
        frameTick = 0;
        if (++frameIndex >= count) {
            if (loop || (actionInfo[action][1] & 1) != 0) {
                frameIndex = 0;
            } else {
                frameIndex = (short) (count - 1);
                finished = true;
            }
        }
    }

    /** Draws the current entry at its position less the camera (viewX, viewY). */
    public void draw(int viewX, int viewY) {
        if (actionEntries == null) {
            return;
        }
        short[] entries = actionEntries[action];
        // An out-of-range index falls back to the first entry.
        int e = frameIndex < actionInfo[action][0] ? frameIndex * 5 : 0;
        byte[] parts = frameData[entries[e + 2]];
        // Walks parts six bytes at a time; trailing bytes that do not fill a part are ignored.
        for (int p = 0; p + 5 < parts.length; p += 6) {
            short[] module = modules[parts[p]];
            // XOR combines the two flips, so equal flips cancel: entry 1 with part 1 gives 0,
            // while 1 with 2 gives 3, drawn as a 180-degree rotation.
            int flip = (entries[e + 3] ^ parts[p + 3]) & 3;
            // Screen position is the anchor less the sprite's offset and the camera, plus the
            // entry's and the part's own offsets.
            GameCanvas.drawSprite(GameCanvas.gameImages[parts[p + 1]], module[0], module[1], module[2], module[3],
                    posX - offsetX - viewX + entries[e] + parts[p + 2],
                    posY - offsetY - viewY + entries[e + 1] + parts[p + 4],
                    flip == 0 ? 0 : flip == 1 ? DirectGraphics.FLIP_HORIZONTAL
                            : flip == 2 ? DirectGraphics.FLIP_VERTICAL : DirectGraphics.ROTATE_180);
        }
    }
}
