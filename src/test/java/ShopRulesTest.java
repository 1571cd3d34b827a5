/*
 * Checks shop prices, selling and set bonuses on one game started once for the class. Before each
 * test the hero is reset with resetGame(true, false) and the game is forced to play state 12. The
 * helpers force a screen state (15 buy, 16 sell, 22 equipment), write the list page and row
 * directly and press FIRE. The result is read from the change in the hero's gold or stats.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopRulesTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    @Before
    public void newHero() throws Exception {
        Phone.freeze();
        Phone.call("resetGame", true, false);
        Phone.set("gameState", 12);
        Phone.thaw();
    }

    @Test
    public void shopPricesComeFromTheTablesAndGoldMustCoverThem() throws Exception {
        Phone.set("chapter", 2); // zone 2 offers sets 0-1 and bows 0-4
        // rows: 1 potion, 2-7 set pieces 0-5 (setPieceStats col 4), 8-12 bows 0-4 (weaponStats col 6)
        assertEquals(300, buy(1, 100000));
        // Rows 2 and 5 are set pieces 0 and 3, priced 500 and 1700. The buy adds one to
        // itemCounts[3], so set piece k is counted at index k.
        assertEquals(500, buy(2, 100000));
        assertEquals(1700, buy(5, 100000));
        assertEquals(1, items()[3]);
        // Row 11 is bow 3 under the row layout above, priced 900 and counted at itemCounts[50 +
        // 3].
        assertEquals(900, buy(11, 100000));
        assertEquals(1, items()[53]);
        // With 1699 gold against a 1700 price nothing is bought, so buy returns 0 and the count
        // stays at 1.
        assertEquals(0, buy(5, 1699)); // too dear
        assertEquals(1, items()[3]);
    }

    @Test
    public void sellingPaysHalfOfTheItemsOwnPriceAndKeepsWornPieces() throws Exception {
        Phone.freeze();
        // The array returned by items() is the game's own, as the later checks show, so these
        // writes change what the sell list offers.
        byte[] items = items();
        items[1] = 1; // set-0 gloves, 400
        items[6] = 2; // set-2 armour, 2500 (its own price, not that of row 2 = its set)
        assertEquals(1, items[50]); // the bow in hand is never listed
        items[51] = 1; // bow 1, 300
        Phone.set("potionCount", 1);
        Phone.thaw();
        // Rows list in index order. The gloves at index 1 sell for 200, half of 400, then one of
        // the two armours at index 6 sells for 1250.
        assertEquals(200, sellFirstRow());
        assertEquals(1250, sellFirstRow());
        // With set-2 armour worn, the one remaining is kept out of the list, so the first row is
        // now bow 1 at half of 300.
        Phone.set("armorIndex", 2); // the last set-2 armour is worn: not for sale
        assertEquals(150, sellFirstRow());
        assertEquals(150, sellFirstRow()); // the potion
        // Nothing is left to list, so nothing is paid.
        assertEquals(0, sellFirstRow());
        assertEquals(1, items[6]);
        assertEquals(1, items[50]);
    }

    @Test
    public void aFullSetGivesItsBonusUntilAPieceIsChanged() throws Exception {
        Object hero = Phone.player();
        Phone.freeze();
        Phone.write(hero, "level", (byte) 20);
        byte[] items = items();
        items[0] = items[1] = items[2] = items[3] = 1; // set 0, and armour of set 1
        Phone.thaw();
        int defense = Phone.num(hero, "defense");
        equip(2, 1);
        equip(3, 1);
        assertEquals(8, Phone.num(hero, "speed"));
        equip(4, 1);
        assertEquals(0, Phone.get("activeSetBonus"));
        assertEquals(10, Phone.num(hero, "speed"));
        // Defense rises only by piece values: 16 for the set-0 armour, 3 for the gloves and 2 for
        // the boots. The completed set shows instead in speed, 8 to 10, which falls back to 8 once
        // a piece of set 1 replaces the armour.
        assertEquals(defense + 16 + 3 + 2, Phone.num(hero, "defense"));
        equip(2, 2); // set-1 armour breaks the set
        assertEquals(8, Phone.num(hero, "speed"));
        assertEquals(defense + 25 + 3 + 2, Phone.num(hero, "defense"));
    }

    /** Buys shop row 'row' with 'gold' in hand and returns the gold it cost. */
    private static int buy(int row, int gold) throws Exception {
        Phone.freeze();
        Phone.write(Phone.player(), "gold", gold);
        Phone.set("gameState", 15);
        Phone.set("listPage", 1);
        Phone.set("listSelection", row);
        Phone.thaw();
        Phone.key(Phone.FIRE);
        return gold - Phone.num(Phone.player(), "gold");
    }

    private static int sellFirstRow() throws Exception {
        // Gold is zeroed first so the gold after FIRE equals the sale price.
        Phone.freeze();
        Phone.write(Phone.player(), "gold", 0);
        Phone.set("gameState", 16);
        Phone.set("listPage", 1);
        Phone.set("listSelection", 1);
        Phone.thaw();
        Phone.key(Phone.FIRE);
        return Phone.num(Phone.player(), "gold");
    }

    /** Wears row 'row' of the equipment list of slot 'slot' (2 armour, 3 gloves, 4 boots). */
    private static void equip(int slot, int row) throws Exception {
        Phone.freeze();
        Phone.set("gameState", 22);
        Phone.set("subMenuSelection", slot);
        Phone.set("listPage", 1);
        Phone.set("listSelection", row);
        Phone.thaw();
        Phone.key(Phone.FIRE);
    }

    private static byte[] items() {
        return (byte[]) Phone.get("itemCounts");
    }
}
