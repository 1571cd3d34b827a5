/*
 * Tests two queues inside the game while it is frozen: the pending-shot table filled by
 * addProjectile and the auto-aim slots filled by queueTarget and read back with takeTarget. Each
 * test resets the fields it checks before calling the game's methods directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The queue of pending shots and the queue of auto-aim targets. */
public class QueueTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    /** addProjectile counts the rows it takes, so the table grows past 20 pending spawns. */
    @Test
    public void moreThanTwentyPendingSpawnsAreKept() throws Exception {
        Phone.freeze();
        try {
            // Starts from an empty 20-row table so that 25 calls must grow it.
            Phone.set("projectileQueue", new short[20][8]);
            Phone.set("projectileCount", 0);
            for (int i = 0; i < 25; i++) {
                Phone.call("addProjectile", 0, -1, 0, 7, 1, 100, 100);
            }
            assertEquals(25, Phone.get("projectileCount"));
            int pending = 0;
            for (short[] row : (short[][]) Phone.get("projectileQueue")) {
                // Bit 2 of a row's first short marks a pending spawn; counting 25 such rows shows
                // none were dropped.
                pending += (row[0] & 2) != 0 ? 1 : 0;
            }
            assertEquals(25, pending);
        } finally {
            Phone.thaw();
        }
    }

    /** A nearer target goes before the earlier one, which is kept; the volley takes both. */
    @Test
    public void aNearerTargetIsInsertedBeforeTheEarlierOne() throws Exception {
        Phone.freeze();
        try {
            Object hero = Phone.player();
            Phone.place(hero, 120, 300);
            Phone.write(hero, "direction", (byte) 2);
            Phone.place(Phone.sprite("actors", 1), 120, 220);
            Phone.place(Phone.sprite("actors", 2), 130, 260);
            // Every slot is cleared to id -1 with both other values 240 before queueing.
            int[][] slots = (int[][]) Phone.get("slotBuffer");
            for (int[] slot : slots) {
                slot[0] = -1;
                slot[1] = slot[2] = 240;
            }
            Phone.call("queueTarget", 1, 0, 80, 120);
            // Target 2 is queued after target 1 but goes into slot 0; the third call, with 130, is
            // left out as out of reach.
            Phone.call("queueTarget", 2, 10, 40, 120);
            Phone.call("queueTarget", 2, 0, 130, 120);
            assertEquals("nearer first", 2, slots[0][0]);
            assertEquals("earlier kept", 1, slots[1][0]);
            assertEquals("out of reach: not queued", -1, slots[2][0]);
            // Cursor and last taken slot are reset so takeTarget starts from slot 0.
            Phone.set("slotCursor", 0);
            Phone.set("slotLast", -1);
            int[] volley = new int[3];
            for (int i = 0; i < 3; i++) {
                volley[i] = (Integer) Phone.call("takeTarget");
            }
            // The third take returns target 1 again.
            assertArrayEquals(new int[] {2, 1, 1}, volley);
        } finally {
            Phone.thaw();
        }
    }
}
