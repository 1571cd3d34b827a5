/*
 * Saves the game into the in-memory record store "KTII" and checks the byte layout of its four
 * records, then changes bytes in the store directly and loads them back. All fields are written
 * while the game is frozen, and le reads the little-endian ints.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveLayoutTest {

    @Test
    public void saveWritesTheRecordsOfTheLayoutAndLoadReadsThem() throws Exception {
        Phone.newGame();
        assertEquals(Boolean.FALSE, Phone.get("saveExists")); // fresh store
        Object hero = Phone.player();
        // level is a byte field, hence the cast for index 4; the other nine are ints.
        int[] values = {11, 222, 33, 44, 5, 66, 777, 888, 99999, -1};
        String[] names = {"hp", "maxHp", "attack", "defense", "level", "exp", "expToNext", "totalExp", "gold", "mp"};
        Phone.freeze();
        try {
            for (int i = 0; i < names.length; i++) {
                Phone.write(hero, names[i], i == 4 ? (Object) (byte) values[i] : (Object) values[i]);
            }
            byte[] items = (byte[]) Phone.get("itemCounts");
            items[68] = 7;
            progress(5)[1] = 9;
            Phone.set("chapter", 4);
            Phone.set("totalKills", 321);
            Phone.call("saveGame");
            assertEquals(Boolean.TRUE, Phone.get("saveExists"));

            RecordStore store = RecordStore.openRecordStore("KTII", false);
            assertEquals(4, store.getNumRecords());
            byte[] r1 = store.getRecord(1);
            // Record 1 is the ten hero values as 4-byte little-endian ints, in the order of names:
            // 10 * 4 = 40 bytes.
            assertEquals(40, r1.length);
            for (int i = 0; i < values.length; i++) {
                assertEquals(names[i], values[i], le(r1, 4 * i));
            }
            byte[] r2 = store.getRecord(2);
            // Record 2 is a straight copy of itemCounts, 69 bytes.
            assertArrayEquals(items, r2);
            assertEquals(69, r2.length);
            byte[] r3 = store.getRecord(3);
            assertEquals(102, r3.length);
            assertEquals(9, r3[1]); // chapterProgress rows from 5 down to 1
            assertEquals(4, le(r3, 42)); // after 10 + 15 + 17 bytes: chapter first
            assertEquals(321, le(r3, 98)); // totalKills last

            // Gold is the ninth value, at offset 8 * 4 = 32.
            System.arraycopy(new byte[] {42, 0, 0, 0}, 0, r1, 32, 4); // gold 42
            System.arraycopy(new byte[] {2, 0, 0, 0}, 0, r3, 42, 4); // zone 2
            store.setRecord(1, r1, 0, 40);
            store.setRecord(3, r3, 0, 102);
            store.closeRecordStore();
            // loadGame reads the modified records; totalExp still being 888 shows the bytes left
            // alone load unchanged.
            Phone.call("loadGame");
            assertEquals(42, Phone.num(hero, "gold"));
            assertEquals(2, Phone.get("chapter"));
            assertEquals(9, progress(5)[1]);
            assertEquals(888, Phone.num(hero, "totalExp"));
        } finally {
            Phone.thaw();
        }
    }

    private static int le(byte[] b, int at) {
        // The low three bytes are masked, the top byte keeps its sign: bytes ff ff ff ff give -1,
        // as expected for mp.
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
    }

    private static byte[] progress(int zone) {
        return (byte[]) Phone.element(Phone.get("chapterProgress"), zone - 1);
    }
}
