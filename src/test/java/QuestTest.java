/*
 * Tests the merchants' quests: the condition that each zone's main quest needs before it unlocks,
 * the rewards given for side quests, and which menu row gets the cursor. Before each test
 * resetGame runs while the game is frozen and play state is restored, so quest progress, items and
 * stats start fresh. The byte arrays from get are the game's own arrays, so writing into them
 * changes game state directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QuestTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    @Before
    public void newHero() throws Exception {
        Phone.freeze();
        Phone.call("resetGame", true, false);
        // After the reset, gameState is forced to 12 and the dialog and exit flags are cleared, so
        // each test begins in plain play.
        Phone.set("gameState", 12);
        Phone.set("dialogOpen", false);
        Phone.set("exitPending", false);
        Phone.thaw();
    }

    @Test
    public void mainQuestsUnlockTheirZoneOnlyWhenMet() throws Exception {
        Object hero = Phone.player();
        Phone.freeze();
        try {
            // The first talk is run only for its effect; its return value is checked on the next
            // line.
            unlock(1);
            assertEquals(1, progress(1)[0]); // first talk gives the quest
            // 9999 gold leaves the quest at 1; 10000 completes it, turns progress to 2 and takes
            // all 10000 gold.
            Phone.write(hero, "gold", 9999);
            assertEquals(1, unlock(1));
            Phone.write(hero, "gold", 10000);
            assertEquals(2, unlock(1));
            assertEquals(0, Phone.num(hero, "gold"));

            byte[] items = (byte[]) Phone.get("itemCounts");
            items[6] = items[7] = items[8] = 1; // the set-2 pieces
            progress(2)[0] = 1;
            // While armorIndex is 2 the quest stays at 1; once it is set to -1 the three pieces
            // are taken and the quest is met.
            Phone.set("armorIndex", 2); // the armour is worn, so it is not handed over
            assertEquals(1, unlock(2));
            Phone.set("armorIndex", -1);
            assertEquals(2, unlock(2));
            assertEquals(0, items[6] + items[7] + items[8]);

            progress(3)[0] = 1;
            // 29 kills leave zone 3's quest at 1; 30 complete it.
            progress(3)[1] = 29; // kills
            assertEquals(1, unlock(3));
            progress(3)[1] = 30;
            assertEquals(2, unlock(3));
        } finally {
            Phone.thaw();
        }
    }

    @Test
    public void sideQuestRewardsMatchTheirTexts() throws Exception {
        Object hero = Phone.player();
        int attack = Phone.num(hero, "attack");
        int defense = Phone.num(hero, "defense");
        // Type 2 with 29 kills leaves the side quest type at 2 and defence unchanged; with 30 it
        // is cleared to -1.
        turnIn(2, 29, -1); // kill quest, one kill short
        assertEquals(2, sideQuest()[0]);
        assertEquals(defense, Phone.num(hero, "defense"));
        turnIn(2, 30, -1); // defence +3, not attack
        assertEquals(-1, sideQuest()[0]);
        assertEquals(defense + 3, Phone.num(hero, "defense"));
        assertEquals(attack, Phone.num(hero, "attack"));

        byte[] items = (byte[]) Phone.get("itemCounts");
        int maxHp = Phone.num(hero, "maxHp");
        // Three of item 52 are handed in and the count drops to 0.
        items[52] = 3;
        turnIn(1, 0, 52); // three bows 2: life +20
        assertEquals(maxHp + 20, Phone.num(hero, "maxHp"));
        assertEquals(0, items[52]);

        int level = Phone.num(hero, "level");
        // One each of items 3, 4 and 5 make the suit for the type 0 quest.
        items[3] = items[4] = items[5] = 1;
        turnIn(0, 0, 1); // a set-1 suit: one level
        assertEquals(level + 1, Phone.num(hero, "level"));
        assertEquals(0, items[3] + items[4] + items[5]);
    }

    @Test
    public void merchantMenuCursorSitsOnTheRowOfTheChosenOption() throws Exception {
        Phone.set("furthestChapter", 2); // teleport shown
        // quest hidden, so teleport is the 3rd row drawn
        assertArrayEquals(new boolean[] {false, false, true, false}, cursorRows(1, 4));
        assertArrayEquals(new boolean[] {false, true, false, false}, cursorRows(1, 2));
        assertArrayEquals(new boolean[] {false, false, false, true}, cursorRows(2, 4));
    }

    /** Talks to the merchant of zone 'zone' (the game is frozen) and returns its quest progress. */
    private static int unlock(int zone) throws Exception {
        Phone.set("chapter", zone);
        // checkChapterUnlock acts on whatever chapter is set; callers keep the game frozen.
        Phone.call("checkChapterUnlock");
        return progress(zone)[0];
    }

    /** Sets zone 1's side quest (type, counter, target) and confirms option 3 of its merchant. */
    private static void turnIn(int type, int counter, int target) throws Exception {
        Phone.freeze();
        // Zone 1's main progress is set to 2 and its side quest is written as type, counter,
        // target.
        progress(1)[0] = 2;
        byte[] flags = sideQuest();
        flags[0] = (byte) type;
        flags[1] = (byte) counter;
        flags[2] = (byte) target;
        // Opens the merchant menu (state 14) with option 3 chosen; the FIRE press below confirms
        // it.
        Phone.set("gameState", 14);
        Phone.set("subMenuSelection", 3);
        Phone.set("dialogOpen", false);
        Phone.thaw();
        Phone.key(Phone.FIRE);
    }

    /** Which of the four menu rows of zone 1's merchant has the cursor, with option 'option' chosen. */
    private static boolean[] cursorRows(int quest, int option) throws Exception {
        Phone.freeze();
        progress(1)[0] = (byte) quest;
        Phone.set("chapter", 1);
        Phone.set("gameState", 14);
        Phone.set("subMenuSelection", option);
        Phone.thaw();
        Phone.frames(2);
        Phone.freeze();
        int lineHeight = (Integer) Phone.get("lineHeight");
        boolean[] rows = new boolean[4];
        for (int r = 0; r < 4; r++) {
            // Each row is probed in a 15 x 11 px box at x 78 to 92 and y from 33 + r * lineHeight;
            // one pixel that differs from the background colour marks the cursor.
            for (int x = 78; x < 93; x++) {
                for (int y = 33 + r * lineHeight; y < 44 + r * lineHeight; y++) {
                    rows[r] |= Phone.pixel(x, y) != 0x1F1939; // not the menu's background
                }
            }
        }
        Phone.thaw();
        return rows;
    }

    private static byte[] progress(int zone) {
        // chapterProgress has one row per zone, indexed zone - 1.
        return (byte[]) Phone.element(Phone.get("chapterProgress"), zone - 1);
    }

    private static byte[] sideQuest() {
        // Row 0 of chapterFlags holds zone 1's side quest as type, counter and target.
        return (byte[]) Phone.element(Phone.get("chapterFlags"), 0);
    }
}
