/*
 * Keeps sprites in a growable array whose slots never move, so stored indices stay valid. add
 * reuses the lowest empty slot below count or appends, doubling capacity when full. draw paints
 * one slot and raises drawnLimit to cover it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The sprites of one kind (actors with the hero at 0, or shots and effects). remove empties a
 * slot without moving the others, since indices into the list are kept elsewhere; add fills the
 * first empty slot.
 */
public class SpriteList {

    /** Slots in use, empty ones included. */
    public int count;
    /** Highest index + 1 drawn in the current pass, and in the last one. */
    public int drawnLimit;
    public int lastDrawnLimit;
    private Sprite[] items = new Sprite[16];

    public void add(Sprite sprite) {
        int i = 0;
        // Example: with count 3 and slot 1 empty, the sprite goes into slot 1 and count stays 3.
        while (i < count && items[i] != null) {
            i++;
        }
        // Reached only when every slot up to capacity is filled, that is, count equals the array
        // length.
        if (i == items.length) {
            Sprite[] grown = new Sprite[items.length * 2];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        items[i] = sprite;
        if (i == count) {
            count++;
        }
    }

    public void clear() {
        items = new Sprite[16];
        count = 0;
    }

    public Sprite get(int index) {
        // Bounded by capacity rather than count, so slots at or past count return null.
        return index >= 0 && index < items.length ? items[index] : null;
    }

    public void remove(int index) {
        // count is not lowered, so loops up to count still visit emptied slots and must skip
        // nulls.
        items[index] = null;
    }

    public void draw(Graphics g, int viewX, int viewY, int index) {
        if (items[index] != null) {
            items[index].draw(viewX, viewY);
        }
        if (index >= drawnLimit) {
            drawnLimit = index + 1;
        }
    }
}
