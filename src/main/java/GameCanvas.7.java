import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. All game state lives in static fields. Directions used throughout are 1
 * down, 2 up, 3 left, 4 right, 5 up-right, 6 down-right, 7 up-left and 8 down-left, with y growing
 * downward.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	public static boolean bnGameCanvasRunning = true;
	public static boolean bnPause;
	public static boolean bnAlive = true;
	public static int nFrame1Time;
	public static int nEnergy;
	public static int nCursorX;
	public static int nKey1;
	public static int nFrame2Time;
  public static int gameState = 0;
  public static Graphics gtGameCanvasG2;
	public static DirectGraphics gtGameCanvasGh;
	public static Font ftGameCanvasF0 = Font.getDefaultFont();
	public static boolean bnGameOver;
	private static int nCounter;
	private static int nStep = 1;
	private static int nEnergyBar_x1_max = 1;
	private static Image[] aimgImages;
	/**
	 * Tiles are 24 pixels square. Collision reads layer nLayer but takes its row and column bounds
	 * from layer 0.
	 */
	public static TileMap tmDungeon;
	public static int nCanvasMapWidth;
	public static int nCanvasMapHeight;
	public static int nChapter;
	public static int nBg;
	public static int nLayer;
	public static SpriteManager actors;
	private static Sprite stPlayer;
	private static boolean bnNeedSpawn;
	public static int nInitSpriteStartTime;
	public static short asnSpritesBonusGrid[][];
	private static Random rdSprite;
	/**
	 * Row 0 holds actor indices and row 1 a paired value. sortByDistance swaps both rows together,
	 * and only the first bonusCounter entries are used.
	 */
	public static int anOldDirection[][];
	public static int nSpriteDataNum;
	public static int bonusCounter;
	public static int nRandom;
	private static boolean bossAlive;
  
	/**
	 * True when target lies in the sector the sprite faces. The slope is dy*1000/dx so integer
	 * division keeps three decimals, and dx 0 is handled first to avoid dividing by zero. Up and
	 * down cover |slope| >= 0.5, left and right cover |slope| <= 2, so the sectors overlap.
	 * Example: sprite (0,0), target (10,30) gives slope 3000, which is ahead when facing 1.
	 * Diagonal directions always give false.
	 */
	private static boolean isAhead(Sprite sprite, Sprite target)
    {
        int x1 = sprite.posX;
        int y1 = sprite.posY;
        int x2 = target.posX;
        int y2 = target.posY;
        int dx = x2 - x1;
        byte dir = sprite.direction;
        if(dx == 0)
        {
            if(y1 > y2)
            {
                if(dir == 2)
                    return true;
                else
                    return false;
            }
            if(dir == 1)
                return true;
            else
                return false;
        }
        int dy = y2 - y1;
        dy *= 1000;
        int slope = dy / dx;
        switch(dir)
        {
        default:
            return false;

        case 1:
            if((slope >= 500 || slope <= -500) && y1 <= y2)
                return true;
            else
                return false;

        case 2:
            if((slope >= 500 || slope <= -500) && y1 >= y2)
                return true;
            else
                return false;

        case 3:
            if(slope <= 2000 && slope >= -2000 && x1 >= x2)
                return true;
            else
                return false;

        case 4:
            if(slope <= 2000 && slope >= -2000 && x1 <= x2)
                return true;
            else
                return false;
        }
    }

    // Orders the sprite entries by y, then by x
    private static void sortByDistance()
    {
        int count = bonusCounter;
        int order[][] = anOldDirection;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int temp = 0;
        // Selection sort over the first count entries; with fewer than two entries nothing
        // changes.
        for(int i = 0; i < count - 1; i++)
        {
            int best = i;
            for(int j = i + 1; j < count; j++)
            {
                boolean valid = true;
                Sprite first = actors.get(order[0][best]);
                Sprite second = actors.get(order[0][j]);
                // A missing actor at either index skips the comparison, so it is never picked as
                // best.
                if(first == null || second == null)
                    valid = false;
                else
                {
                    x1 = first.posX;
                    // The key is posY minus the getSpriteFrame value, not the raw position.
                    y1 = first.posY - getSpriteFrame(first);
                    x2 = second.posX;
                    y2 = second.posY - getSpriteFrame(second);
                }
                if(!valid)
                    continue;
                // Smaller key comes first, and equal keys order by x.
                if(y2 < y1 || y2 == y1 && x2 < x1)
                    best = j;
            }

            // Both rows are swapped so each index keeps its paired value.
            temp = order[0][i];
            order[0][i] = order[0][best];
            order[0][best] = temp;
            temp = order[1][i];
            order[1][i] = order[1][best];
            order[1][best] = temp;
        }

        anOldDirection = order;
    }

    private static void applyDamage(Sprite sprite, int damage)
    {
        // Multiplying before dividing keeps precision. Example: damage 30 gives 30 at defense 50
        // (30*300/300), 15 at defense 200 and 0 at defense 350.
        int loss = damage * (350 - sprite.defense) / 300;
        sprite.hp -= loss;
        if(sprite.hp <= 0)
        {
            sprite.hp = 0;
            // Type 15 is the player, as in moveSprite. Its death starts the last event in aEvents
            // and sets bnNeedSpawn.
            if(sprite.type == 15)
            {
                startEvent(aEvents.length - 1, 0, 1, 0);
                bnNeedSpawn = true;
            }
        }
    }

    private static void heal(Sprite sprite, int amount)
    {
        // Capped at maxHp.
        sprite.hp += amount;
        if(sprite.hp > sprite.maxHp)
            sprite.hp = sprite.maxHp;
    }

    /**
     * Direction from sprite toward other's box: 1-4 when the sprite is level with a side, 5-8 from
     * a corner. Only the sprite's position is compared with the box edges. When the two intersect,
     * or other is null, the sprite's own direction is returned.
     */
    private static byte getCollisionSide(Sprite sprite, Sprite other)
    {
        if(other != null && !sprite.intersects(other))
        {
            int left = other.posX + other.boxX;
            int top = other.posY + other.boxY;
            int right = left + other.boxWidth;
            int bottom = top + other.boxHeight;
            int px = sprite.posX;
            int py = sprite.posY;
            if(py <= bottom && py >= top)
            {
                if(px < left)
                    return 4;
                if(px > right)
                    return 3;
                return py <= bottom ? (byte)1 : (byte)2;
            }
            if(px <= right && px >= left)
            {
                if(py < top)
                    return 1;
                if(py > bottom)
                    return 2;
                return px < right ? (byte)4 : (byte)3;
            }
            // From a corner: above-left gives 6, above-right 8, below-left 5, below-right 7.
            if(py < top)
            {
                if(px < left)
                    return 6;
                else
                    return 8;
            }
            if(px < left)
                return 5;
            else
                return 7;
        } else
        {
            return sprite.direction;
        }
    }

    /**
     * Eight-way direction from (x1,y1) toward (x2,y2) using slope*1000. Within ±500 it is
     * horizontal, at ±2000 or beyond it is vertical, and between those it is diagonal. Example: dx
     * 10, dy 10 gives slope 1000, so 6 when x1 < x2.
     */
    private static byte getDirection(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        if(dx == 0)
            if(y1 > y2)
                return 2;
            else
                return 1;
        int dy = (y2 - y1) * 1000;
        int slope = dy / dx;
        byte dir;
        if(slope <= 500 && slope >= -500)
            dir = x1 >= x2 ? (byte)3 : 4;
        else
        if(slope >= -2000 && slope <= -500)
            dir = x1 >= x2 ? (byte)8 : 5;
        else
        if(slope < 2000 && slope > -2000)
            if(slope >= 500 && slope <= 2000)
                dir = x1 >= x2 ? (byte)7 : 6;
            else
                dir = 1;
        else
            dir = y1 <= y2 ? (byte)1 : 2;
        return dir;
    }

    /**
     * Four-way version. |slope| up to 1000 counts as horizontal, so an exact diagonal goes left or
     * right. Example: dx 10, dy -10 gives slope -1000 and direction 4.
     */
    private static byte getCoarseDirection(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        if(dx == 0)
            if(y1 > y2)
                return 2;
            else
                return 1;
        int dy = (y2 - y1) * 1000;
        int slope = dy / dx;
        byte dir;
        if(slope >= -1000 && slope <= 1000)
            dir = x1 >= x2 ? (byte)3 : 4;
        else
        if(slope >= 1000 || slope <= -1000)
            dir = y1 <= y2 ? (byte)1 : 2;
        else
            dir = 1;
        return dir;
    }

    /**
     * Per-type value. Types 1 and 5 vary it by direction, and 5 and 6 by subType; unlisted types
     * get 24. sortByDistance subtracts it from posY.
     */
    private static int getFrameIndex(int nType, int nDirection, int nSubType)
    {
    	int nRetFrameNum = 0;
        switch (nType)
        {
        	case 21:
			{
				nRetFrameNum = 25;
				break;
			}
			case 22:
			{
				nRetFrameNum = 40;
				break;
			}
			case 1://arrows
			{
				switch (nDirection)
				{
					case 3:
					case 4://left and right
					{
						nRetFrameNum = 5;
						break;
					}
					default:
					{
						nRetFrameNum = 12;
						break;
					}
				}
				break;
			}
			case 5:
			{
				if (nSubType == 1)
				{
					nRetFrameNum = 26;
				}
				else if (nDirection == 1 || nDirection == 2)  
				{
					nRetFrameNum = 14;
				}
				else
				{
					nRetFrameNum = 4; 
				}
				break;
			}
			case 6:
			{
				if (nSubType == 1)
				{
					nRetFrameNum = 23;
				}
				else
				{
					nRetFrameNum = 16;  
				}
				break;
			}
			case 7:
			{
				nRetFrameNum = 23;
				break;				
			}
			case 8:
			{
				nRetFrameNum = 31;
				break;				
			}
			case 17:
			{
				nRetFrameNum = 23;
				break;				
			}
			case 15:
			case 16:
			{
				nRetFrameNum = 24;  	//Lilith
				break;				
			}
			case 2:
			{
				nRetFrameNum = 9;
				break;				
			}
			case 23:
			case 24:
			{
				nRetFrameNum = 23;
				break;				
			}
			case 25:
			{
				nRetFrameNum = 25;  	//Flower
				break;				
			}
			case 26:
			{
				nRetFrameNum = 24;  	//Tree
				break;				
			}
			case 27:
			case 28:
			{
				nRetFrameNum = 24; 
				break;				
			}
      default :
			{
				nRetFrameNum = 24;
				break;
			}
		}
		return nRetFrameNum;
    }

    private static int getSpriteFrame(Sprite sprite)
    {
        return getFrameIndex(sprite.type, sprite.direction, sprite.subType);
    }

    /**
     * Sets the actor's state bits from its distance to the target, and for roaming types also its
     * direction. queueSpawn runs on every call, before any early return.
     */
    private static void steerToward(int index, int targetX, int targetY)
    {
        Sprite sprite = actors.get(index);
        int dx = sprite.posX - targetX;
        int dy = sprite.posY - targetY;
        int distX = abs(dx);
        int distY = abs(dy);
        short attackRange = sprite.attackRange;
        short sightRange = sprite.sightRange;
        queueSpawn(index, distX, distY, 120);
        // Types 21, 22, 27 and 16 use a square of attackRange. Types 25 and 26 use a band reach
        // wide on one axis, and all others use a fixed 10-by-24 band.
        if(sprite.type != 21 && sprite.type != 22 && sprite.type != 27 && sprite.type != 16)
        {
            if(sprite.type == 25 || sprite.type == 26)
            {
                int reach = 24;
                if(sprite.type == 25)
                    reach = 10;
                // In range it sets bits 2 and 4 and clears bit 1. In sight it clears 2 and 4 and
                // sets 1 and 0x80. Otherwise mask 132 clears 4 and 0x80.
                if(distX <= reach && distY <= attackRange || distY <= reach && distX <= attackRange)
                {
                    setFlag(sprite, 6);
                    clearFlag(sprite, 1);
                } else
                if(distX <= sightRange && distY <= sightRange)
                {
                    clearFlag(sprite, 6);
                    setFlag(sprite, 0x81);
                } else
                {
                    clearFlag(sprite, 132);
                }
                // Type 26 always ends with bit 1 cleared and bit 2 set, whatever the range.
                if(sprite.type == 26)
                {
                    clearFlag(sprite, 1);
                    setFlag(sprite, 2);
                }
                return;
            }
            if(distX <= 10 && distY <= 24 || distY <= 10 && distX <= 24)
            {
                setFlag(sprite, 6);
                clearFlag(sprite, 1);
                return;
            }
            if(distX <= sightRange && distY <= sightRange)
            {
                clearFlag(sprite, 6);
                setFlag(sprite, 0x81);
                int savedX = sprite.nextX;
                int savedY = sprite.nextY;
                // At turnTimer 24 a new heading is probed. nextX and nextY are restored
                // afterwards, so only direction changes.
                if(sprite.turnTimer == 24)
                {
                    // Try the current direction, then both turns, then the reverse
                    int attempt = -1;
                    boolean clockwise = (rdSprite.nextInt() & 1) == 0;
                    byte directions[] = {
						turnDirection(clockwise, sprite.direction), turnDirection(!clockwise, sprite.direction), mirrorDirection(sprite.direction)
                    };
                    do
                    {
                        if(attempt != -1)
                        {
                            sprite.direction = directions[attempt];
                            sprite.nextX = savedX;
                            sprite.nextY = savedY;
                        }
                        moveInDirection(sprite, sprite.direction);
                        // After the reverse also fails, attempt reaches 3 and the sprite keeps the
                        // reverse heading even if it is blocked.
                        if(canEnterTile((sprite.nextY - 1) / 24, sprite.nextX / 24, sprite.type, false) || ++attempt >= 3)
                            break;
                    } while(true);
                    sprite.nextX = savedX;
                    sprite.nextY = savedY;
                } else
                if(sprite.turnTimer <= 0)
                    if(distX > 10)
                    {
                        if(dx > 0)
                            sprite.direction = 3;
                        else
                            sprite.direction = 4;
                    } else
                    if(dy > 0)
                        sprite.direction = 2;
                    else
                        sprite.direction = 1;
                // Keeps counting below zero while the target stays in sight.
                sprite.turnTimer--;
                return;
            }
            clearFlag(sprite, 132);
        } else
        {
            if(distX <= attackRange && distY <= attackRange)
            {
                setFlag(sprite, 6);
                clearFlag(sprite, 1);
            } else
            if(distX <= sightRange && distY <= sightRange)
            {
                clearFlag(sprite, 6);
                setFlag(sprite, 0x81);
            } else
            {
                clearFlag(sprite, 132);
            }
            if(sprite.type == 22)
            {
                clearFlag(sprite, 1);
                setFlag(sprite, 2);
            }
            // While bossAlive is set, type 16 clears bits 1, 4 and 0x80 and sets 2.
            // checkGateTrigger clears bossAlive.
            if(sprite.type == 16 && bossAlive)
            {
                clearFlag(sprite, 133);
                setFlag(sprite, 2);
                return;
            }
        }
    }

    /**
     * Quarter turn of a cardinal direction. true maps 1→3→2→4→1 and false the reverse. Diagonals
     * print an error and are returned unchanged.
     */
    private static byte turnDirection(boolean clockwise, byte dir)
    {
        if(clockwise)
            switch(dir)
            {
            case 1:
                return 3;

            case 2:
                return 4;

            case 3:
                return 2;

            case 4:
                return 1;

            default:
                System.out.println("getNextDirection error");
                return dir;
            }
        switch(dir)
        {
        case 1:
            return 4;

        case 2:
            return 3;

        case 3:
            return 1;

        case 4:
            return 2;
        }
        System.out.println("getNextDirection error");
        return dir;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back negative.
     */
    private static int abs(int value)
    {
		if(value<0)
			return -value;
		else return value;
    }

    /**
     * 0 when size >= end. Otherwise end - size when end - size/2 <= max, else max - size/2 floored
     * at 0. Example: size 20 and end 50 give 30 with max 100; with max 30, 40 > 30, so the result
     * is 30 - 10 = 20.
     */
    private static int getGapDistance(int size, int end, int max)
    {
        int gap = 0;
        if(size < end)
        {
            if(end - (size >> 1) <= max)
                gap = end - size;
            else
            if((gap = max - (size >> 1)) < 0)
                gap = 0;
        }
        return gap;
    }

    /**
     * Positions outside the map are never enterable. Tile 16 allows only the lower half, tile 3
     * only the upper half and tile 5 nothing. Tile 2 admits only isSolid types. Tile 1 admits them
     * only in the lower half with an existing, non-1 tile below. Every other tile is open.
     */
    private static boolean canEnterTile(int row, int col, int type, boolean upperHalf)
    {
        boolean canEnter = false;
        if(row >= 0 && col >= 0 && row < tmDungeon.getRowCount(0) && col < tmDungeon.getColumnCount(0))
        {
            boolean passThrough = isSolid(type);
            switch(tmDungeon.getTile(nLayer, row, col))
            {
            default:
                canEnter = true;
                break;

            case 16:
                canEnter = !upperHalf;
                break;

            case 3:
                canEnter = upperHalf;
                break;

            case 5:
                canEnter = false;
                break;

            case 1:
                canEnter = !upperHalf && passThrough && row + 1 < tmDungeon.getRowCount(0) && tmDungeon.getTile(nLayer, row + 1, col) != 1;
                break;

            case 2:
                canEnter = passThrough;
                break;
            }
        }
        return canEnter;
    }

    private static boolean canMoveTo(int x, int y, int type)
    {
        // y acts as the bottom edge, so subtracting 1 keeps y 24 in row 0. Offsets 0 to 12 count
        // as the upper half: y 13 gives offset 12, which is upper.
        return canEnterTile((y - 1) / 24, x / 24, type, (y - 1) % 24 <= 12);
    }

    /**
     * Checks whether the sprite can stand at nextX/nextY and may shift one of them to slide past
     * corners. For the player it also runs tile and gate triggers and blocks on other actors.
     */
    private static boolean moveSprite(Sprite sprite)
    {
        boolean result = true;
        int x = sprite.nextX;
        int y = sprite.nextY;
        int type = sprite.type;
        int dir = sprite.direction;
        int height = sprite.height;
        // Arrows heading 2, 5 or 7 test a point height + 5 below nextY.
        if(type == 1)
            switch(dir)
            {
            case 2:
            case 5:
            case 7:
                y += height + 5;
                break;
            }
        int halfWidth = sprite.width >> 1;
        // A position outside the map bounds fails before any tile is read.
        if(x > nCanvasMapWidth - halfWidth || x < halfWidth || y < height || y > nCanvasMapHeight)
            return false;
        int row = (y - 1) / 24;
        int col = x / 24;
        int rowOffset = (y - 1) % 24;
        boolean upperHalf = rowOffset <= 12;
        // isSolid types test only the single tile under their x.
        if(isSolid(type))
            return canEnterTile(row, col, type, upperHalf);
        int leftCol = (x - halfWidth) / 24;
        int rightCol = (x + halfWidth - 1) / 24;
        boolean isPlayer = type == 15;
        boolean canPass = false;
        boolean leftFree = false;
        boolean rightFree = false;
        switch(dir)
        {
        // Diagonals test only the left edge column.
        default:
            return canEnterTile(row, leftCol, type, upperHalf);

        case 3:
        case 4:
            int edgeCol;
            if(dir == 3)
                edgeCol = leftCol;
            else
                edgeCol = rightCol;
            // Blocked ahead: try sliding down, then up, by 8 pixels
            if(!(canPass = canEnterTile(row, edgeCol, type, upperHalf)))
            {
                y += 8;
                row = (y - 1) / 24;
                rowOffset = (y - 1) % 24;
                if(!(canPass = canEnterTile(row, edgeCol, type, rowOffset <= 12)))
                {
                    y -= 16;
                    row = (y - 1) / 24;
                    rowOffset = (y - 1) % 24;
                    canPass = canEnterTile(row, edgeCol, type, rowOffset <= 12);
                }
            }
            result = canPass;
            // Written even when every offset fails, which leaves nextY 8 above where it started.
            sprite.nextY = y;
            break;

        case 1:
        case 2:
            leftFree = canEnterTile(row, leftCol, type, upperHalf);
            rightFree = canEnterTile(row, rightCol, type, upperHalf);
            // Only one edge blocked: try sliding sideways by 8 pixels
            if(leftFree ^ rightFree)
            {
                if(rightFree)
                {
                    x += 8;
                    leftCol = (x - halfWidth) / 24;
                    if(canEnterTile(row, leftCol, type, upperHalf))
                    {
                        sprite.nextX = x;
                        canPass = true;
                    }
                } else
                {
                    x -= 8;
                    rightCol = (x + halfWidth - 1) / 24;
                    if(canEnterTile(row, rightCol, type, upperHalf))
                    {
                        sprite.nextX = x;
                        canPass = true;
                    }
                }
            } else
            {
                // When both edges are free or both are blocked, the left edge decides. nextX
                // changes only when the shifted position passes.
                canPass = leftFree;
            }
            // A vertical move may have shifted x, so the trigger tile uses the new column.
            col = x / 24;
            result = canPass;
            break;
        }
        int tile = tmDungeon.getTile(nLayer, row, col);
        switch(tile)
        {
        // Tile 15 always blocks. For the player it may also run checkChapterUnlock.
        case 15:
            if(isPlayer)
            {
                if(isSelected(row, col))
                    checkChapterUnlock();
            }
            result = false;
            break;

        case 16:
            if(isPlayer)
                checkTriggers(row, col);
            break;
        }
        if(isPlayer)
        {
            if(!canEnterStage(x, y))
                result = false;
            if(result)
            {
                // Any non-player actor overlapping the player's box at the new position blocks the
                // move.
                for(int i = actors.count - 1; i >= 0; i--)
                {
                    Sprite other = actors.get(i);
                    if(other != null && other.type != 15 && other.intersectsBox(x, y, sprite.boxX, sprite.boxY, sprite.boxWidth, sprite.boxHeight))
                    {
                        result = false;
                        break;
                    }
                }

            }
            // Runs whether or not the move is allowed.
            checkGateTrigger(x, y);
        }
        return result;
    }

    private static void checkGateTrigger(int x, int y)
    {
        // Fires once because bossAlive is cleared before the event starts. The area is tile
        // columns 3 to 9 and rows 2 to 7.
        if(nChapter == 5 && nBg == 3 && bossAlive && x >= 72 && x <= 216 && y >= 48 && y <= 168)
        {
            bossAlive = false;
            startEvent(0, 0, 4, 0);
        }
    }

    /**
     * These types test a single tile in moveSprite and may enter tiles 1 and 2.
     */
    private static boolean isSolid(int type)
    {
        switch(type)
        {
        default:
                return false;
        case 1:
        case 2:
        case 3:
        case 5:
        case 9:
        case 10:
        case 11:
            return true;
        }
    }

    private static boolean isReady()
    {
        return true;
    }

    /**
     * Maps state bits and direction to an action number. Bit 4 is tested before bits 1 and 2, so
     * it wins when both are set. Unmatched combinations print a message and return 0.
     */
    private static int getSpriteAction(int nStates, int nDirection, int nType)
    {
		int nAction;
		switch (nType)
		{
			case 15:
			case 16:  //Lilith
			{
				if (hasBits(nStates, 4))
				{
					switch (nDirection)
					{
						case 1:
						{
							nAction = 4;
							return nAction;
						}
						case 2:
						{
							nAction = 5;
							return nAction;
						}
						case 3:
						{
							nAction = 6;
							return nAction;
						}
						case 4:
						{
							nAction = 7;
							return nAction;
						}
					}
				}
				else if (hasBits(nStates, 1))
				{
					switch (nDirection)
					{
						case 1:
						{
							nAction = 0;
							return nAction;
						}
						case 2:
						{
							nAction = 1;
							return nAction;
						}
						case 3:
						{
							nAction = 2;
							return nAction;
						}
						case 4:
						{
							nAction = 3;
							return nAction;
						}
					}
				}
				else if (hasBits(nStates, 2))
				{
					switch (nDirection)
					{
						case 1:
						{
							nAction = 0;
							return nAction;
						}
						case 2:
						{
							nAction = 1;
							return nAction;
						}
						case 3:
						{
							nAction = 2;
							return nAction;
						}
						case 4:
						{
							nAction = 3;
							return nAction;
						}
					}
				}
				System.out.println(new StringBuffer().append("getaction error - lilith: ").append(nStates).append(", direction: ").append(nDirection).toString());
				break;
			}
			case 25:  //Flower
			{
				if (hasBits(nStates, 4))
				{
					nAction = 1;
					return nAction;
				}
				else if (hasBits(nStates, 3))  
				{
					nAction = 0;
					return nAction;
				}
				
				System.out.println(new StringBuffer().append("getaction error - flower: ").append(nStates).append(", direction: ").append(nDirection).toString());
				break;
			}
			case 26:   //Tree
			{
				switch (nDirection)
				{
					case 1:
					{
						nAction = 0;
						return nAction;
					}
					case 2:
					{
						nAction = 1;
						return nAction;
					}
					case 3:
					{
						nAction = 2;
						return nAction;
					}
					case 4:
					{
						nAction = 3;
						return nAction;
					}
				}
				
				System.out.println(new StringBuffer().append("getaction error - tree: ").append(nStates).append(", direction: ").append(nDirection).toString());
				break;
			}
			case 22:
			{
				if (hasBits(nStates, 4))
				{
					nAction = 1;
					return nAction;
				}
				else
				{
					nAction = 0;
					return nAction;
				}
			}
			case 3:
			{
				nAction = 3;
				return nAction;
			}
			case 11:
			{
				nAction = 2;
				return nAction;
			}
			case 21:
			{
				nAction = 0;
				return nAction;
			}
			case 24:
			{
				if (hasBits(nStates, 4))
				{
					switch(nDirection)
					{
						case 1:
						{
							nAction = 4;
							return nAction;
						}
						case 2:
						{
							nAction = 5;
							return nAction;
						}
						case 3:
						{
							nAction = 6;
							return nAction;
						}
						case 4:
						{
							nAction = 7;
							return nAction;
						}
					}
				}
				else if (hasBits(nStates, 8))
				{
					switch(nDirection)
					{
						case 1:
						{
							nAction = 0;
							return nAction;
						}
						case 2:
						{
							nAction = 1;
							return nAction;
						}
						case 3:
						{
							nAction = 2;
							return nAction;
						}
						case 4:
						{
							nAction = 3;
							return nAction;
						}
					}
				}
				else
				{
					switch(nDirection)
					{
						case 1:
						{
							nAction = 0;
							return nAction;
						}
						case 2:
						{
							nAction = 1;
							return nAction;
						}
						case 3:
						{
							nAction = 2;
							return nAction;
						}
						case 4:
						{
							nAction = 3;
							return nAction;
						}
					}
				}
				
				break;
			}
			case 27:
			case 23:
			case 28:
			{
				if (hasBits(nStates, 4))
				{
					switch(nDirection)
					{
						case 1:
						{
							nAction = 4;
							return nAction;
						}
						case 2:
						{
							nAction = 5;
							return nAction;
						}
						case 3:
						{
							nAction = 6;
							return nAction;
						}
						case 4:
						{
							nAction = 7;
							return nAction;
						}
					}
				}
				else
				{
					switch(nDirection)
					{
						case 1:
						{
							nAction = 0;
							return nAction;
						}
						case 2:
						{
							nAction = 1;
							return nAction;
						}
						case 3:
						{
							nAction = 2;
							return nAction;
						}
						case 4:
						{
							nAction = 3;
							return nAction;
						}
					}
				}
				
				System.out.println(new StringBuffer().append("getaction error - bull or skeleton: ").append(nStates).append(", direction: ").append(nDirection).toString());
				break;
			}
			case 6:
			{
				nAction = 0;
				return nAction;
			}
			case 5:
			{
				// This type orders its actions as down 0, up 2, left 4, right 3.
				switch (nDirection)
				{
					case 1:
					{
						nAction = 0;
						return nAction;
					}
					case 2:
					{
						nAction = 2;
						return nAction;
					}
					case 3:
					{
						nAction = 4;
						return nAction;
					}
					case 4:
					{
						nAction = 3;
						return nAction;
					}
				}
				
				break;
			}
			case 9:
			case 10:
			{
				nAction = 1;
				return nAction;
			}
			case 7:
			case 8:
			case 12:
			{
				nAction = 0;
				return nAction;
			}
			case 1:
			{
				switch (nDirection)
				{
					case 2:  //Up
					{
						nAction = 0;
						return nAction;
					}
					case 1:  //Down
					{
						nAction = 1;
						return nAction;
					}
					case 3:  //Left
					{
						nAction = 2;
						return nAction;
					}
					case 4:  //Right
					{
						nAction = 3;
						return nAction;
					}
					case 7:  //Up Left
					{
						nAction = 5;
						return nAction;
					}
					case 5:  //Up Right
					{
						nAction = 4;
						return nAction;
					}
					case 8:  //Down Left
					{
						nAction = 7;
						return nAction;
					}
					case 6:  //Down Right
					{
						nAction = 6;
						return nAction;
					}
        }
				
				System.out.println(new StringBuffer().append("getaction error - arrow: ").append(nStates).append(", direction: ").append(nDirection).toString());
				break;
			}
			case 2:
			{
				nAction = 1;
				return nAction;
			}
      default:
			{
				break;
			}
		}
		
		String sztmp = new StringBuffer().append("getaction error - sprite type unknown: ").append(" type: " ).append(nType).append(", states: ").append(nStates).append(", direction: ").append(nDirection).toString();
		System.out.println(sztmp);
		
		return 0;
    }

    /**
     * False while the player has bit 4 or bit 256 set, which together form mask 260.
     */
    private static boolean isPlayerFree()
    {
        if(!hasFlag(stPlayer, 260))
            return true;
        else
            return false;
    }

    /**
     * A press while facing another way only turns the sprite. The step happens on a later call,
     * once direction is already 1.
     */
    private static void walkDown(Sprite sprite)
    {
        if(isStateValid(1))
        {
            setFlag(sprite, 1);
            clearFlag(sprite, 2);
            if(sprite.direction == 1)
                stepDown(sprite);
        } else
        {
            setIdle(sprite);
        }
        sprite.direction = 1;
    }

    /**
     * Same as walkDown, for direction 2.
     */
    private static void walkUp(Sprite sprite)
    {
        if(isStateValid(2))
        {
            setFlag(sprite, 1);
            clearFlag(sprite, 2);
            if(sprite.direction == 2)
                stepUp(sprite);
        } else
        {
            setIdle(sprite);
        }
        sprite.direction = 2;
    }

    /**
     * Same as walkDown, for direction 3.
     */
    private static void walkLeft(Sprite sprite)
    {
        if(isStateValid(3))
        {
            setFlag(sprite, 1);
            clearFlag(sprite, 2);
            if(sprite.direction == 3)
                stepLeft(sprite);
        } else
        {
            setIdle(sprite);
        }
        sprite.direction = 3;
    }

    /**
     * Same as walkDown, for direction 4.
     */
    private static void walkRight(Sprite sprite)
    {
        if(isStateValid(4))
        {
            setFlag(sprite, 1);
            clearFlag(sprite, 2);
            if(sprite.direction == 4)
                stepRight(sprite);
        } else
        {
            setIdle(sprite);
        }
        sprite.direction = 4;
    }

    /**
     * Diagonals step both axes, moving speed on each.
     */
    private static void moveInDirection(Sprite sprite, byte dir)
    {
        switch(dir)
        {
        case 1:
            stepDown(sprite);
            break;

        case 2:
            stepUp(sprite);
            break;

        case 3:
            stepLeft(sprite);
            break;

        case 4:
            stepRight(sprite);
            break;

        case 5:
            stepRight(sprite);
            stepUp(sprite);
            break;

        case 6:
            stepRight(sprite);
            stepDown(sprite);
            break;

        case 7:
            stepLeft(sprite);
            stepUp(sprite);
            break;

        case 8:
            stepLeft(sprite);
            stepDown(sprite);
            break;

        default:
            System.out.println("sprite move error");
            break;
        }
    }

    /**
     * Clamps nextY at nCanvasMapHeight - 2. A sprite exactly at that limit gets the full step and
     * goes past it, and moveSprite rejects the position once it leaves the map.
     */
    private static void stepDown(Sprite sprite)
    {
        if(sprite.nextY == nCanvasMapHeight - 2)
        {
            sprite.nextY += sprite.speed;
		}
		else
		{
			if(sprite.nextY + sprite.speed > nCanvasMapHeight - 2)
				sprite.nextY = nCanvasMapHeight - 2;
			else
				sprite.nextY += sprite.speed;
		}
    }

    /**
     * Clamps at the sprite's height. A sprite exactly at it steps above it, and moveSprite's top
     * bound rejects that.
     */
    private static void stepUp(Sprite sprite)
    {
		int minY = sprite.height;
        if(sprite.nextY == minY)
            sprite.nextY -= sprite.speed;
        else
        {
            if(sprite.nextY - sprite.speed < minY)
                sprite.nextY = minY;
            else
                sprite.nextY -= sprite.speed;
        }
    }

    /**
     * Clamps at halfWidth, with the same unclamped step when already at the edge.
     */
    private static void stepLeft(Sprite sprite)
    {
        int halfWidth = sprite.width >> 1;
        if(sprite.nextX == halfWidth)
            sprite.nextX -= sprite.speed;
        else
        {
            if(sprite.nextX - sprite.speed < halfWidth)
                sprite.nextX = halfWidth;
            else
                sprite.nextX -= sprite.speed;
        }
    }

    /**
     * Clamps at nCanvasMapWidth - halfWidth, with the same unclamped step when already at the
     * edge.
     */
    private static void stepRight(Sprite sprite)
    {
		int halfWidth = sprite.width >> 1;
        if(sprite.nextX == nCanvasMapWidth - halfWidth)
            sprite.nextX += sprite.speed;
        else
        {
            if(sprite.nextX + sprite.speed > nCanvasMapWidth - halfWidth)
                sprite.nextX = nCanvasMapWidth - halfWidth;
            else
                sprite.nextX += sprite.speed;
        }
    }

    private static boolean isStateValid(int state)
    {
        boolean valid = true;
        switch(state)
        {
        default:
            valid = true;
            break;

        case 1:
        case 2:
        case 3:
        case 4:
            valid = true;
            break;
        }
        return valid;
    }

    /**
     * True when any bit of mask is set, not all of them.
     */
    private static boolean hasFlag(Sprite sprite, int mask)
    {
        if((sprite.state & mask) != 0)
            return true;
        else
            return false;
    }

    private static boolean hasBits(int value, int mask)
    {
        if((value & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Masks may combine bits, for example 6 is bits 2 and 4.
     */
    private static void setFlag(Sprite sprite, int mask)
    {
        sprite.state |= mask;
    }

    private static void clearFlag(Sprite sprite, int mask)
    {
        sprite.state &= ~mask;
    }

    private static boolean matches(int first, int second)
    {
        if(first == second)
            return true;
        else
            return false;
    }

    private static void setIdle(Sprite sprite)
    {
        clearFlag(sprite, 1);
        setFlag(sprite, 2);
    }
}
