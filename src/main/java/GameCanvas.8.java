import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 
 * 游戏画板的类
 * 
 */

public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * 游戏运行状态
	 */
	public static boolean    	running = true;
	/**
	 * 游戏暂停状态
	 */
	public static boolean    	paused  = false;
	/**
	 * 游戏更新状态
	 */
	public static boolean    	alive   = true;
	public static int        	frameCount      	 = 0;
	public static int        	energy           	 = 0;
	public static int        	cursorX         	 = 0;
	// 按键状态
	public static int        	keyState           = 0;
	public static int        	frameCount2        = 0;
	public static int        	gameState   	 = 0;
	
	// 游戏Graphics类
	public static Graphics   	graphics         = null;
	// 游戏DirectGraphics类
	public static DirectGraphics directGraphics     = null;

	// 游戏默认字体
	public static Font       	defaultFont      = Font.getDefaultFont();
	public static boolean    	gameOver         = false;
	/**
	 * 游戏图片
	 */
	public static Image[]    images2;	

	private static int[]      idTable;

	private static final String[] menuOptions = { "买", "卖", "任务", "传送" };

	private static final String[] mainMenuItems  = { "继续", "保存", "回城", "设置", "帮助", "主界面" };
	
	private static String[] skillNames = {"飞毛腿","远古神力", "天使之眼", "冰冻水晶", "圣箭祝福"};
	
	private static String[] equipLabels = {"武器:","铠甲:" , "手套:" , "靴子:"};

	public static TileMap    		map;
	public static int        	viewX            = 0;
	public static int        	viewY            = 0;
	/**
	 * 地图宽度
	 */
	public static int        	mapWidth           = 0;
	/**
	 * 地图高度
	 */
	public static int        	mapHeight          = 0;
	/**
	 * 游戏屏幕宽度
	 */
	public static int        	screenWidth          = 240;
	/**
	 * 游戏屏幕高度
	 */
	public static int        	screenHeight          = 320;
	public static int        	chapter              = 0;
	public static int        	currentTheme              = 0;
	public static int        	backLayerId              = 0;
	public static int        	frontLayerId              = 0;
	/**
	 * 游戏分数
	 */
	public static int        	highScore         = 0;
	public static SpriteList 	inventory       = null;
	public static SpriteList 	actors    		= null;
	/**
	 * 玩家
	 */
	private static Sprite    	player   	 	= null;

	private static Sprite    	cursor          = null;

	private static boolean   	hasPlayer       = false;

	private static byte      	playerRow         = 0;

	private static byte      	playerCol         = 0;

	private static int       	markerX            = 0;

	private static int       	markerY            = 0;
	/**
	 * 弹道表中已占用的条目数
	 */
	public static int       	frameTime          = 0;
	
	public static short[][]  	mapData;

	private static Random    	random;

	private static int       	focusX            = 0;

	private static int       	focusY            = 0;
	/**
	 * 绘制顺序表
	 */
	public static int[][]    	collisionMap;
	public static int       	   cameraOffsetX          = 0;
	public static int       	bonusCounter          = 0;
	private static int[][]   	statusIcons        = null;
	private static int       	statusBarX            = 0;
	private static int       	statusBarY            = 0;
	public static int        	activeCount          = 0;
	public static boolean    	flashActive   = false;
	public static int       	comboCounter          = 0;

	private static int       	comboLevel            = 0;

	private static boolean   	comboActive    = false;

	private static int       	comboStep              = 0;

	private static int       	comboFrame             = 0;

	private static int       	comboTimer             = 0;

	private static int       	checkpoint             = 0;

	private static int       	potionCount             = 0;

	private static byte[][]  	chapterProgress   = null;

	private static String    	hintText = null;

	private static boolean   	hintVisible  = false;

	private static int      	hintTimer  = 0;

	private static int      	hintDuration          =  messageRestY + 20;

	private static byte[]    	itemCounts      = new byte[69];

	private static int       	attackY    = 16;

	private static int       	barScale    = 27;

	private static int       	levelBase    = 18;

	public static Player   	bgmPlayer    = null;

	public static String[]   	musicFiles   = { "/1.mid", "/2.mid", "/3.mid"};

	public static final char[][] keyChars = { { 'H' }, { 'A' }, { 'S' },
			{ 'P' }, { 'E' }, { 'D' }, { 'I' }, { 'G' }, { 'C' } };

	public static final char[]   keyChars2 = { 'n', 'p' };
	
	/**
	 * Maps an incoming kind to the stored kind. Codes that are not listed pass through unchanged,
	 * so input 1 ends up as kind 7.
	 */
	private static short mapItemKind(int type) {
		switch (type) {
		case 1:
			return 7;

		case 15:
		case 16:
			return 1;

		case 21:
			return 2;

		case 22:
			return 3;

		case 23:
		case 24:
		case 28:
			return 4;

		case 25:
			return 5;

		case 26:
			return 6;
		}
		return (short) type;
	}

	private static void addProjectile(int sourceIndex, int targetIndex,
			int delay, int kind, int pose, int destX, int destY) {
		// frameTime is the count of occupied rows in the projectile table. When it equals the
		// table length, the table grows by 20 rows of 8 shorts, and the old rows are copied over
		// unchanged.
		if (frameTime == mapData.length) {
			short[][] grown = new short[frameTime + 20][8];
			System.arraycopy(mapData, 0, grown, 0, frameTime);
			mapData = grown;
		}
		
		// 回收已生效的条目，并占用第一个空位
		for (int slot = 0; slot < mapData.length; slot++) {
			if ((mapData[slot][0] & 1) != 0) {
				frameTime--;
				mapData[slot][0] = 0;
			}
			
			if (mapData[slot][0] == 0) {
				mapData[slot][0] |= 2;
				mapData[slot][1] = (short) sourceIndex;
				mapData[slot][2] = (short) targetIndex;
				mapData[slot][3] = (short) delay;
				mapData[slot][4] = mapItemKind(kind);
				mapData[slot][5] = (short) pose;
				mapData[slot][6] = (short) destX;
				mapData[slot][7] = (short) destY;
				return;
			}
		}
	}

	private static void updateProjectiles() {
		int index = mapData.length;
		while (--index >= 0) {
			if ((mapData[index][0] & 2) == 0) {
				continue;
			}

			// 延时未到则继续等待
			if (mapData[index][3]-- > 0) {
				continue;
			}

			// Setting the row to exactly 1 drops the pending bit so this row is not spawned again.
			// It also lets addProjectile reclaim the row.
			mapData[index][0] = 1;
			Sprite sprite = createSprite(mapData[index][4],
					mapData[index][5], 0, 0);
			sprite.kindIndex = (byte) (mapData[index][4] - 1);
			sprite.ownerId = (byte) mapData[index][1];
			sprite.targetId = (byte) mapData[index][2];
			Sprite source = actors.get(mapData[index][1]);
			sprite.pose = (byte) mapData[index][5];
			// Placement order: anchored to the source for direct-hit kinds, else to a live target,
			// else scattered near the player for kind 12, else at the stored coordinates.
			if (isDirectHit(mapData[index][4])) {
				applyOffset(source, sprite);
				sprite.setPosition(focusX, focusY);
				if (sprite.type == 1) {
					if (sprite.targetId >= 0) {
						// A type 1 sprite that has a target turns its pose toward the side where
						// it meets that target before the animation is chosen.
						sprite.pose = getCollisionSide(sprite, actors.get(mapData[index][2]));
					}
					setAnimation(sprite, (int) sprite.pose);
				}
			} else if (mapData[index][2] >= 0
					&& actors.get(mapData[index][2]) != null) {
				applyOffset(actors.get(mapData[index][2]), sprite);
				sprite.setPosition(focusX, focusY);
			} else if (sprite.type == 12) {
				sprite.setPosition(player.posX + abs(random.nextInt() % 8), player.posY - 12
						+ abs(random.nextInt() % 12));
			} else {
				sprite.setPosition((int) mapData[index][6], (int) mapData[index][7]);
			}

			inventory.add(sprite);
		}
	}

	/**
	 * Kinds 7, 8 and 12 are placed by target or coordinates; every other kind is anchored to its
	 * source.
	 */
	private static boolean isDirectHit(int type) {
		switch (type) {
		case 7:
		case 8:
		case 12:
			return false;
		}
		return true;
	}

	/**
	 * Swaps directions 1 and 2, and 3 and 4. Any other value is returned as is.
	 */
	private static byte mirrorDirection(byte direction) {
		switch (direction) {
		case 1:
			return 2;

		case 2:
			return 1;

		case 3:
			return 4;

		case 4:
			return 3;
		}
		return direction;
	}

	private static void applyOffset(Sprite anchor, Sprite target) {
		adjustPosition(anchor.posX, anchor.posY, anchor.height, target.type, target.pose,
				anchor.pose);
	}

	/**
	 * The result goes into focusX and focusY instead of being returned, so callers must read them
	 * right after the call. Example: type 1, facing 1, pose 1, height 32 gives y -= 16 - 8, which
	 * is 8 pixels above the anchor. Types that are not listed leave x and y unchanged.
	 */
	private static void adjustPosition(int x, int y, int height, int type,
			int pose, int facing) {
		switch (type) {
		case 1:
			switch (facing) {
			case 1:
				switch (pose) {
				case 1:
					y -= (height >> 1) - 8;
					break;
				case 6:
					x += 4;
					y -= (height >> 1) - 8;
					break;
				case 8:
					x -= 3;
					y -= (height >> 1) - 8;
				}
				break;
			case 2:
				switch (pose) {
				case 2:
					y -= (height >> 1) + 17;
					break;
				case 5:
					x += 3;
					y -= (height >> 1) + 17;
					break;
				case 7:
					x -= 4;
					y -= (height >> 1) + 17;
				}
				break;
			case 3:
				switch (pose) {
				case 3:
					x -= 6;
					y -= (height >> 1) - 5;
					break;
				case 7:
					x -= 6;
					y -= (height >> 1) - 5;
					break;
				case 8:
					x -= 6;
					y -= (height >> 1) - 5;
				}
				break;
			case 4:
				switch (pose) {
				case 4:
					x += 8;
					y -= (height >> 1) - 5;
					break;
				case 5:
					x += 8;
					y -= (height >> 1) - 2;
					break;
				case 6:
					x += 8;
					y -= (height >> 1) - 5;
				}
			}
			break;
		case 2:
			switch (pose) {
			case 1:
				y -= (height >> 1) - 2;
				break;
			case 2:
				y -= (height >> 1) + 8;
				break;
			case 3:
				x -= 6;
				y -= height >> 1;
				break;
			case 4:
				x += 8;
				y -= height >> 1;
				break;
			case 5:
				y -= height >> 1;
				break;
			case 6:
				y -= height >> 1;
				break;
			case 7:
				y -= height >> 1;
				break;
			case 8:
				y -= height >> 1;
			}
			break;
		case 3:
			switch (pose) {
			case 1:
			case 6:
			case 8:
				y -= (height >> 1) - 7;
				break;
			case 2:
			case 5:
			case 7:
				y -= (height >> 1) + 3;
				break;
			case 3:
				x -= 9;
				y -= (height >> 1) + 2;
				break;
			case 4:
				x += 3;
				y -= (height >> 1) + 2;
			}
			break;
		case 5:
			switch (pose) {
			case 1:
				y -= (height >> 1) - 7;
				break;
			case 2:
				y -= (height >> 1) + 3;
				break;
			case 3:
				x -= 9;
				y -= (height >> 1) + 2;
				break;
			case 4:
				x += 3;
				y -= (height >> 1) + 2;
			}
			break;
		case 6:
			switch (pose) {
			case 1:
				y -= (height >> 1) - 7;
				break;
			case 2:
				y -= (height >> 1) + 3;
				break;
			case 3:
				x -= 9;
				y -= (height >> 1) + 2;
				break;
			case 4:
				x += 3;
				y -= (height >> 1) + 2;
			}
			break;
		case 7:
			y -= height >> 1;
			break;
		case 8:
			y -= height >> 1;
			break;
		case 9:
		case 10:
			y -= 12;
		}
		focusX = x;
		focusY = y;
	}

	private static void drawLabels(int dx, int dy) {
		int index = labelRows[chapter - 1].length;
		while (--index >= 0) {
            // Label columns used here: 0 theme, 1 y, 2 x, 9 side (1 to 4), 11 and 12 saved
            // animation state.
            if(labelRows[chapter-1][index][0] == currentTheme){
            	switch (labelRows[chapter-1][index][9]) {
    			case 1:
    				cursor.setPosition( labelRows[chapter-1][index][2]+10 , labelRows[chapter-1][index][1] );
    				cursor.direction = 3;
    				break;
    			case 2:
    				cursor.setPosition( labelRows[chapter-1][index][2]+10 , labelRows[chapter-1][index][1] +48 );
    				cursor.direction = 2;
    				break;
    			case 3:
    				cursor.setPosition( labelRows[chapter-1][index][2]+24-10 , labelRows[chapter-1][index][1]  + 10);
    				cursor.direction = 0;
    				break;
    			case 4:
    				cursor.setPosition( labelRows[chapter-1][index][2]+10  , labelRows[chapter-1][index][1] +10 );
    				cursor.direction = 1;
    				break;
    			}
            	// 恢复并保存该标签自己的动画帧
            	cursor.setFrame( labelRows[chapter-1][index][11] , labelRows[chapter-1][index][12]);
            	cursor.active = true;
            	cursor.animate(cursor.direction);
            	labelRows[chapter-1][index][11] = cursor.frameIndex;
            	labelRows[chapter-1][index][12] = cursor.frameTick;
            	cursor.draw(dx, dy);
            }
		}
	}

	private static void drawMarkers(int dx, int dy) {
		int index = markerTable[chapter - 1].length;
		while (--index >= 0) {
			if (markerTable[chapter - 1][index][6] != currentTheme) {
				continue;
			}

			// Column 5 above 0 means the marker is already opened. Opened markers use the 16x19
			// image region at y 14; unopened ones use the 16x13 region at y 0.
			if (markerTable[chapter - 1][index][5] > 0) {
				drawSprite(images2[21], 0, 14, 16, 19,
						markerTable[chapter - 1][index][2] - dx + 4,
						markerTable[chapter - 1][index][3] - dy - 1, 0);
				continue;
			}

			drawSprite(images2[21], 0, 0, 16, 13,
					markerTable[chapter - 1][index][2] - dx + 4,
					markerTable[chapter - 1][index][3] - dy + 5, 0);
		}
	}

	private static void checkTriggers(int tileX, int tileY) {
		int index = markerTable[chapter - 1].length;
		while (--index >= 0) {
			// A marker fires only once. Column 5 is set to 1 afterwards, and markers for other
			// themes or other tiles are skipped.
			if (markerTable[chapter - 1][index][6] != currentTheme
					|| markerTable[chapter - 1][index][5] != 0
					|| tileX != markerTable[chapter - 1][index][0]
					|| tileY != markerTable[chapter - 1][index][1]) {
				continue;
			}

			switch (chapter) {
			case 1:
				player.score += 3000;
				break;
			case 2:
				if (tileX == 6) {
					itemCounts[6]++;
				} else if (tileX == 2) {
					itemCounts[7]++;
				} else {
					itemCounts[8]++;
				}
				break;
			case 3:
				switch (currentTheme) {
				case 1:
					potionCount += 10;
					break;
				case 2:
					player.score += 500;
					break;
				case 3:
					itemCounts[8]++;
				}
				break;
			case 4:
				switch (tileY) {
				case 2:
					chapterProgress[chapter - 1][1]++;
					break;
				case 3:
					itemCounts[57]++;
					break;
				case 7:
					player.score += 2000;
					break;
				case 10:
					chapterProgress[chapter - 1][1]++;
					break;
				case 11:
					chapterProgress[chapter - 1][1]++;
					break;
				case 14:
					chapterProgress[chapter - 1][1]++;
				}
				break;
			case 5:
				switch (currentTheme) {
				case 1:
					itemCounts[12]++;
					itemCounts[13]++;
					itemCounts[14]++;
					break;
				case 2:
					chapterProgress[chapter - 1][1]++;
				}
				break;
			}

			markerTable[chapter - 1][index][5] = 1;
			// Chapters without a case here still mark the marker as used and show its message.
			showMessage( markerTable[chapter - 1][index][4], 0 ,1,0);
		}
	}

	private static void drawSelector(int dx, int dy) {

		if (hasPlayer)
			drawSprite(images2[16], 0, 0,
					images2[16].getWidth(), images2[16].getHeight(), markerX
							- dx, markerY - dy, 0);

	}

	private static boolean isSelected(int x, int y) {
		// True only while the selector is shown and sits on this row and column.
		if (!hasPlayer || x != playerRow || y != playerCol) {
			return false;
		}

		return true;
	}

	private static void drawBar(Graphics graphics, int x, int y,
			int borderColor, int barColor, int bgColor, int value, int max,
			int width, int height) {
		
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(bgColor);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		graphics.setColor(barColor);
		// Example: width 15, value 50, max 100 gives a fill of 15 * 50 / 100 - 1 = 6 pixels inside
		// the border.
		graphics.fillRect(x + 1, y + 1, width * value / max - 1, height - 1);
	}

	private static int drawSprites(Graphics graphics, int from, int x, int y) {
		SpriteList inventoryList = inventory;
		SpriteList actorList = actors;
		int limit = cameraOffsetX;
		int[][] table = collisionMap;

		graphics.setClip(0, 0, 240,320);

		// 第二行决定精灵来自哪个列表
		for (; from < limit; from++) {
			SpriteList list;

			// Row 1 of the draw order table picks the list (0 means inventory, anything else means
			// actors). Row 0 holds the index within that list.
			if (table[1][from] == 0) {
				list = inventoryList;
			} else {
				list = actorList;
			}

			list.get(table[0][from]);

			list.draw(graphics, x, y, table[0][from]);
		}

		// The returned position is where drawing stopped, so a later call can go on from there.
		return from;
	}

	private static void renderFrame() {

		map.draw(graphics, viewX, viewY);

		drawSelector(viewX, viewY);

		drawMarkers(viewX, viewY);
		
		drawLabels(viewX, viewY);
			//绘制层
			if (backLayerId > 0) {
				map.drawLayer(graphics, backLayerId, 0, 0, viewX,
						viewY, screenWidth, screenHeight);
			}
			
			drawOverlay();
			
		if (frontLayerId > 0) {
			//绘制地图
			map.drawLayer(graphics, frontLayerId, 0, 0, viewX,
					viewY, screenWidth, screenHeight);
		} else {
			// Sprites are drawn only when there is no front layer. Each list's size is taken from
			// nextSize after the pass, so nextSize must be reset to 0 first.
			inventory.nextSize = 0;
			actors.nextSize = 0;
			drawSprites(graphics, 0, viewX, viewY);
			inventory.size = inventory.nextSize;
			actors.size = actors.nextSize;
		}

		int index = actors.size;
		Sprite entity;
		while (--index >= 0) {
			if ((entity = actors.get(index)) == null) {
				continue;
			}

			// Health bars are drawn only for actor types 16 and 21 and above. They are drawn after
			// the sprites so they appear on top.
			if (entity.type >= 21 || entity.type == 16) {
				drawBar(graphics, entity.posX - 8 - viewX, entity.posY - entity.height
						- 6 - viewY, 2172994, 14550106, 16777215, entity.hp,
						entity.maxHp, 15, 3);
			}
		}

		if (comboActive) {
			drawCombo(comboLevel, player.posX - viewX, player.posY - viewY);
		}

		// The status bars are drawn last so the HUD covers everything else.
		drawStatusBars();

	}

	private static void drawCombo(int level, int x, int y) {
		x -= 18;
		y -= 15;
		int startX = x;
		int startY = y;
		int step = 0;
		int extra = 0;
		// Row s uses frameStep = comboFrame - s and is drawn only while that value is between 1
		// and 4. Each step lifts the row by 5 pixels.
		if (comboStep > level) {
			comboActive = false;
		} else {
			int frameStep = comboFrame;
			while (step < comboStep) {
				if (frameStep > 0 && frameStep < 5) {
					int barY = startY - 5 * frameStep;
					graphics.setClip(x, barY, 13, 7);
					graphics.drawImage(images2[18], x - 113, barY, 20);
					x += 18;
					graphics.setClip(x, barY, 7, 7);
					graphics.drawImage(images2[18], x - 158, barY - 10, 20);
					x += 11;
					graphics.setClip(x, barY, 7, 7);
					graphics.drawImage(images2[18], x - 158, barY - 18, 20);
					x = startX;
				}
				frameStep--;
				step++;
			}
			// The timer counts 0, 1, 2 and then advances on the fourth call, so rows appear and
			// rise every fourth frame.
			if (comboTimer > 2) {
				comboFrame++;
				if (comboStep < level) {
					comboStep++;
				}
				comboTimer = 0;
			} else {
				comboTimer++;
			}

			// The effect ends once all rows are revealed and comboFrame is past level + 5, which
			// gives the last row time to rise out.
			if (comboStep >= level && comboFrame > level + 5) {
				comboActive = false;
			}
		}
	}

	private static void awardExperience(int index) {

		rollDrop(index);

		addScore(rewardTable[index][8]);

	}

	private static void addScore(int amount) {

      player.score +=amount;

}

	private static void rollDrop(int index) {
		Sprite hero = player;
		int[] reward = rewardTable[index];
		// Example: reward[1] = 5 and reward[3] = 3 give 5 + 9 = 14, which becomes 42 experience
		// after tripling.
		int expGain = reward[1] +reward[3] * reward[3];
		// Above level 98 a kill grants neither experience nor a drop roll.
		if(hero.level > 98){
			return;
		}
			
		hero.totalExp += expGain*3;
		hero.exp += expGain*3;
		checkLevelUp();
		
		int roll = abs(random.nextInt()) % 15;
		// A roll of 0 or 1 out of 15 gives a drop chance of 2 in 15.
		if(roll <2 ){

			int count2 = 0;

			int[] dropPool = new int[equipTable.length + stageTable.length];

			int i = 0;
			for (i = 0; i < chapter*3; i++) {
				dropPool[count2++] = i;
			}

			// Example for chapter 2: equipment ids 0 to 5, plus stage ids 50 to 54 (duoQty = 5).
			// The count is capped at the stage table length, and id 57 is always left out.
			int duoQty = chapter*2;
				
			if (chapter < 4) {
				duoQty++;
			} else {
				duoQty+=2;
			}
				
			if (duoQty > stageTable.length) {
				duoQty = stageTable.length;
			}

			for (i = 0; i < duoQty; i++) {
				if( i != 7){
					dropPool[count2++] = i + 50;
				}
				
			}

			if (count2 > 0) {
				int choice = abs(random.nextInt());
				// This equals choice % count2, so the index stays within 0 to count2 - 1.
				int dropId = choice - choice / count2 * count2 ;
				dropId = dropPool[dropId];
				itemCounts[dropId]++;
				// Ids below 15 are equipment. The hint is built from the skill name for dropId / 3
				// and the equipment label for dropId % 3 + 1, with the trailing colon removed.
				if(dropId < 15){
					
					int j = dropId % 3 + 1;
					String s1 = equipLabels[j];
					s1 = s1.substring(0, s1.length() - 1);
					hintText = skillNames[dropId/3] + "  " + s1;
				}else{
					hintText = hintLines[dropId - 50];
				} 
				
				hintVisible = true;

				hintTimer = hintDuration;
			}
		}

	}

	private static void checkLevelUp() {
		Sprite hero = player;
		if (hero.exp < hero.expToNext)
			return;
		
		flashActive = true;
		activeCount = 30;
		
		addProjectile(hero.ownerId, -1, 0, 12, 0,
				hero.posX + abs(random.nextInt() % 8), hero.posY - 12
						+ abs(random.nextInt() % 12));
		addProjectile(hero.ownerId, -1, 3, 12, 0 ,  hero.posX + abs(random.nextInt() % 8),
				hero.posY -12+ abs(random.nextInt() % 12));
		int count = 0;
		int levelsGained = 0;
		comboLevel = 0;
		// levelsGained becomes 1 only at level 99, so one large gain can raise several levels in
		// one call. The next threshold is (level + 1) cubed; at level 4 that is 125.
		while (hero.exp >= hero.expToNext && levelsGained != 1) {

			hero.exp -= hero.expToNext;
			hero.level++;
			levelBase +=2;
			hero.attack = hero.attack - (levelBase-1)/5 + levelBase/5;
			hero.defense = hero.defense -(levelBase-1)*6/10 + levelBase*6/10;
			barScale += 3;
			// Attack is recomputed from barScale and levelBase. Example: with levelBase 20 and
			// barScale 30, attack = 10 + 1 * 1 + 20 / 5 = 15.
			hero.attack = (barScale/3) + (barScale/30) * (barScale/30) + levelBase/5;
			attackY = hero.attack + stageTable[checkpoint][1] * barScale/350;
			hero.maxHp += 20;
			hero.hp = hero.maxHp;
			hero.expToNext = (hero.level + 1) * (hero.level + 1) * (hero.level + 1);
			// comboLevel counts the levels gained in this call. drawCombo uses it as the number of
			// rows to show.
			comboLevel++;
			// 满级后经验条保持满格
			if (hero.level == 99) {
				// At the cap, exp is set equal to expToNext so the experience bar stays full and
				// the loop ends.
				hero.exp = hero.expToNext;
				levelsGained = 1;
			}
		}
		comboActive = true;
		comboStep = 1;
		comboFrame = 0;
	}

	private static void drawStatusBars() {
		int savedColor = graphics.getColor();
		Sprite hero = player;

		drawItemGrid(statusIcons, 2, 2, statusBarX, statusBarY);

		drawSprite(images2[0], 0, 0, 16, 15, 6, 6, 0);
		int x = 2 + statusBarX;
		graphics.setClip(x, 6, 60, 6);
		graphics.clipRect(x, 6, 60, 6);
		graphics.setColor(2038073);
		graphics.fillRect(x, 6, 60, 6);
		x += 2;
		drawStatusIcon(8, x, 2);
		x += 12;
		int y = 1 + 6;
		drawGauge(x, y, 14550106, hero.hp, hero.maxHp, 44, 3);
		int x5 = 2 + statusBarX;
		graphics.setClip(x5, 20, 60, 6);
		graphics.clipRect(x5, 20, 60, 6);
		graphics.setColor(2038073);
		graphics.fillRect(x5, 20, 60, 6);

		x5 += 2;
		drawStatusIcon(9, x5, 16);
		x5 += 12;
		y = 1 + 20;
		drawGauge(x5, y, 2458792, hero.exp, hero.expToNext, 44, 3);
		graphics.setColor(savedColor);
	}

	private static void drawGauge(int x, int y, int color, int value, int max,
			int width, int height) {
		// With a max of 0 nothing is drawn, which avoids dividing by zero.
		if (max > 0) {
			graphics.setClip(x, y, width, height);
			graphics.clipRect(x, y, width, height);
			graphics.setColor(color);
			graphics.fillRect(x + 1, y + 1, width * value / max - 1, height - 1);
		}
	}

	private static int[][] buildBorderPoints(int x, int y) {


		int i = 0;
		int j = 0;
		int k = 0;
		int l = 0;
		int ptrLeft = 0;
		int ptrRight = 0;
		int tileCol = 0;
		int tileRow = 0;
		int paddingX = 0;
		int paddingY = 0;
		// Edge tiles per side are ceil((x - 16) / 8). Example: x = 60 gives 44 / 8, rounded up to
		// 6.
		int totalCols = (x - 16) / 8 + ((x - 16) % 8 == 0 ? 0 : 1);
		int totalRows = (y - 16) / 8 + ((y - 16) % 8 == 0 ? 0 : 1);
		// Each entry is {x, y, piece}. Pieces are 0 top, 1 bottom, 2 left, 3 right, and 4 to 7 the
		// corners. The layout is top row, bottom row, left side, right side, then the four
		// corners.
		int borderPoints[][] = new int[totalCols * 2 + totalRows * 2 + 4][3];
		tileCol = 8;
		tileRow += 8;
		paddingY += y - 8;
		ptrLeft = 0;
		ptrRight = ptrLeft + totalCols;

		// 上下两条边
		while (k < totalCols) {
			// The last tile is pinned to x - 16 so it meets the corner even when the size is not a
			// multiple of 8. For x = 60 the tiles sit at 8, 16, 24, 32, 40 and 44.
			if (k == totalCols - 1)
				tileCol = 0 + (x - 8) - 8;
			borderPoints[ptrLeft][0] = tileCol;
			borderPoints[ptrLeft][1] = 0;
			borderPoints[ptrLeft][2] = 0;
			borderPoints[ptrRight][0] = tileCol;
			borderPoints[ptrRight][1] = paddingY;
			borderPoints[ptrRight][2] = 1;
			ptrLeft++;
			ptrRight++;
			k++;
			tileCol += 8;
		}

		k = 0;
		ptrLeft = ptrRight;
		ptrRight = ptrLeft + totalRows;
		tileCol = 0;
		paddingX = 0 + x - 8;
		tileRow = 8;
		paddingY = 0 + y - 8;

		// 左右两条边
		while (k < totalRows) {
			if (k == totalRows - 1)
				tileRow = 0 + (y - 8) - 8;
			borderPoints[ptrLeft][0] = tileCol;
			borderPoints[ptrLeft][1] = tileRow;
			borderPoints[ptrLeft][2] = 2;
			borderPoints[ptrRight][0] = paddingX;
			borderPoints[ptrRight][1] = tileRow;
			borderPoints[ptrRight][2] = 3;
			ptrLeft++;
			ptrRight++;
			k++;
			tileRow += 8;
		}

		// 四个角
		borderPoints[ptrRight][0] = 0;
		borderPoints[ptrRight][1] = 0;
		borderPoints[ptrRight][2] = 4;
		ptrRight++;
		borderPoints[ptrRight][0] = 0 + x - 8;
		borderPoints[ptrRight][1] = 0;
		borderPoints[ptrRight][2] = 5;
		ptrRight++;
		borderPoints[ptrRight][0] = 0;
		borderPoints[ptrRight][1] = 0 + y - 8;
		borderPoints[ptrRight][2] = 6;
		ptrRight++;
		borderPoints[ptrRight][0] = 0 + x - 8;
		borderPoints[ptrRight][1] = 0 + y - 8;
		borderPoints[ptrRight][2] = 7;
		return borderPoints;
	}

	
}
