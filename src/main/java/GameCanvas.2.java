import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static boolean running;
	public static boolean paused;
	public static boolean alive;
	public static int frameCount;
	public static int energy;
	public static int cursorX;
	public static int keyState;
	public static int frameCount2;
	public static int gameState;
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static Font defaultFont;
	public static boolean gameOver;
	private static int mainMenuSelection;
	private static int category;
	private static int listSelection;
	private static int cameraMode;
	public static Image[] images2;
	private static final String mainMenuItems[];
	private static String skillNames[];
	private static String equipLabels[];
	private static String heroNames[];
	private static int sampleTextWidth;
	public static int chapter;
	public static int highScore;
	private static Sprite player;
	private static Sprite config;
	private static int attackRange;
	private static int maxSlots;
	private static boolean bonusEnabled;
	public static short mapData[][];
	public static int collisionMap[][];
	private static int backdrop[][];
	private static int leftPanel[][];
	private static int priceRightPanel[][];
	private static int bottomPanel[][];
	private static int headerPanel[][];
	public static boolean flashActive;
	public static int comboCounter;
	private static int checkpoint;
	private static int armorIndex;
	private static int equippedRing;
	private static int equippedHelm;
	private static int potionCount;
	private static int lastEquipped;
	private static byte itemCounts[];
	private static int listPage;
	private static int attackX;
	private static int attackY;
	private static int barScale;
	private static int itemCount;
	private static int pageCount;
	private static int flashTimer;
	private static boolean confirmPending;
	private static int confirmTimer;
	private static int lastCategory;
	public static Player bgmPlayer;
	private static boolean saveFlash;
	private static int saveFlashTimer;
	private static int bonus;
	private static int lineHeight;

	private static void drawStageSelect()
	{
		resetGraphics();
		drawItemGrid(backdrop, 0 ,0 ,240 ,320);
		int l = 12;
		int i = highScore;
		// highScore sets how many names are listed, and listSelection wraps within 1..highScore.
		for(int y = 0; y < i; y++)
		{	
			// Anchor 17 is TOP | HCENTER, centring each name on x = 120.
			graphics.drawString(heroNames[y], 120, l, 17);
			l += lineHeight;
		}
		drawCursorAt(65, 12 + (3 + (listSelection - 1) * lineHeight));
		drawCursor();
		if((keyState & 4) != 0)
		{
			listSelection--;
			if(listSelection <= 0) listSelection = i;
		}
		else
			if((keyState & 256) != 0)
			{
				listSelection++;
				if(listSelection > i) listSelection = 1;
			}
			else
				if((keyState & 4128) != 0)
				{
					// chapter takes the 1-based row number as it stands.
					chapter = listSelection;
					resetGame(false, false);
					gameState = 12;
				}
				else
					if((keyState & 8192) != 0)
					{
						gameState = 14;
					}
	}

	private static void drawCursor()
	{
		drawSprite(images2[18], 155, 0, 10, 9, 220, 305, 0);
	}

	private static void drawSkillScreen()
	{
		resetGraphics();
		drawItemGrid(backdrop, 0 ,0 ,240 ,320);
		clampItemCursor();
		if(getPageCount() > 0)
		{
			// Text is drawn only when there is at least one page, so an empty text never reaches
			// the scroll bar.
			drawTextPage(graphics, cameraMode, 5, 5);
			drawScrollBar(120, 0x131, cameraMode, getPageCount());
		}
		drawCursor();
		if((keyState & 8192) != 0)
		{
			gameState = 12;
			clearText();
		}
	}

	// Weapons occupy item ids 50..61; ids 0..47 cycle through armor, gloves and boots.
	private static boolean isSlotAllowed(int itemId, int slotType)
	{
		boolean flag = false;
		if(itemId >= 50 && itemId <= 61 && slotType == 1)
			flag = true;
		else
			if(itemId >= 0 && itemId <= 47)
			{
				if(slotType == 2)
				{
					if(itemId % 3 == 0)
						flag = true;
				} else
					if(slotType == 3)
					{
						if(itemId % 3 == 1)
							flag = true;
					} else
						if(slotType == 4 && itemId % 3 == 2)
							flag = true;
			}
		return flag;
	}

	private static void drawEquipmentPanel()
	{
		resetGraphics();
		drawItemGrid(headerPanel, 0, 0, 240, 56);
		drawItemGrid(bottomPanel, 0, 57, 240, 263);
		graphics.setClip(0, 0, 240, 320);
		String label = "\u9632\u5FA1\u529B:";
		// A slot label is drawn only for categories 1..4, so category must stay in that range
		// while this panel is open.
		graphics.drawString(equipLabels[category - 1], 10, 5, 20);
		switch(category)
		{
		case 1:
			graphics.drawString(weaponNames[checkpoint], 65, 5, 20);
			label = "\u653B\u51FB\u529B:";
			break;
		case 2:
			if(armorIndex >= 0)
				graphics.drawString(skillNames[armorIndex], 65, 5, 20);
			break;
		case 3:
			if(equippedHelm >= 0)
				graphics.drawString(skillNames[equippedHelm], 65, 5, 20);
			break;
		case 4:
			if(equippedRing >= 0)
				graphics.drawString(skillNames[equippedRing], 65, 5, 20);
			break;
		}
		graphics.drawString(label, 10, 28, 20);
		// One row per owned item that fits this slot. Column 0 is the count; column 1 is the
		// weapon index (item - 50) or the set index (item / 3); column 2 is the raw item id,
		// filled only for non-weapon slots. For example, item 7 is set 2, slot type 3, and item 52
		// is weapon 2.
		int slotTable[][] = new int[itemCounts.length][3];
		int filteredCount = 0;
		int filteredLength = itemCounts.length;
		int slotType = category;
		for(int item = 0; item < filteredLength; item++)
			if(itemCounts[item] > 0 && isSlotAllowed(item, slotType))
			{
				slotTable[filteredCount][0] = itemCounts[item];
				if(slotType == 1)
					slotTable[filteredCount++][1] = item - 50;
				else
				{
					slotTable[filteredCount][1] = item / 3;
					slotTable[filteredCount++][2] = item;
				}
			}

		int page = 1;
		int currentPage = listPage;
		int row = 1;
		int statDelta = 0;
		int weaponAttack = 0;
		int weaponPower = 0;
		int newDefense = 0;
		int baseColor = graphics.getColor();
		int requiredLevel = 0;
		int selectedRow = 0;
		int weaponExtra = 0;
		int y = 45;
		for(int idx = 0; idx < filteredCount; idx++)
		{
			String nameStr = slotType == 1 ? weaponNames[slotTable[idx][1]] : skillNames[slotTable[idx][1]];
			// Rows are 23 px apart, and the first one lands at y = 68. Rows continue while y <=
			// 287 (68, 91, ... 275), so each page holds 10 rows. The 11th row starts a new page
			// back at y = 68.
			if((y += 23) > 263 + 24)
			{
				page++;
				y = 68;
			}
			// Only rows on the current page are drawn and counted. row is their 1-based position,
			// which is what listSelection is compared against.
			if(page == currentPage)
			{
				int textColor = baseColor;
				if(slotType == 1)
				{
					if(player.level < itemStats[slotTable[idx][1]][5])
						textColor = 0xad6b4e;
				} else
					if(player.level < bonusTable[slotTable[idx][2]][1])
						textColor = 0xad6b4e;
				if(row == listSelection)
				{
					selectedRow = idx;
					if(slotType == 1)
					{
						weaponExtra = slotTable[idx][1] == 7 ? bonus : 0;
						// Current attack minus candidate attack. Weapon index 7 carries the extra
						// bonus on either side, so the sign compares like with like.
						statDelta = itemStats[checkpoint][2] + (checkpoint != 7 ? 0 : bonus) - (itemStats[slotTable[idx][1]][2] + weaponExtra);
						weaponAttack = itemStats[slotTable[idx][1]][2];
						weaponPower = itemStats[slotTable[idx][1]][1];
						requiredLevel = itemStats[slotTable[idx][1]][5];
						if(player.level >= itemStats[slotTable[idx][1]][5])
						{
							if((keyState & 0x1020) != 0)
							{
								checkpoint = slotTable[idx][1];
								attackX = player.attack + weaponAttack + (checkpoint != 7 ? 0 : bonus);
								attackY = player.attack + (weaponPower * barScale) / 350 + (checkpoint != 7 ? 0 : bonus);
							}
						} else
							if((keyState & 0x1020) != 0)
							{
								// Trying to equip below the required level shows the level notice
								// for 10 frames. Any other key clears it.
								flashTimer = 10;
							} else
								if(keyState != 0)
									flashTimer = 0;
					} else
					{
						requiredLevel = bonusTable[slotTable[idx][2]][1];
						if(player.level >= requiredLevel)
						{
							if((keyState & 0x1020) != 0)
							{
								int oldArmor = armorIndex;
								int oldHelm = equippedHelm;
								int oldRing = equippedRing;
								if(slotType == 2)
									armorIndex = slotTable[idx][1];
								else
									if(slotType == 3)
										equippedHelm = slotTable[idx][1];
									else
										if(slotType == 4)
											equippedRing = slotTable[idx][1];
								// Swap the pieces in place: the old pieces' defense is subtracted
								// and the new ones' is added.
								player.defense = sumBonus(armorIndex, equippedHelm, equippedRing, player.defense, oldArmor, oldHelm, oldRing);
								// Three pieces of the same set grant that set's special effect.
								boolean fullSet = armorIndex == equippedHelm && armorIndex == equippedRing;
								// The previous set effect is reverted before any new one is
								// applied. Without this, switching from one full set to another
								// would leave both effects active. Reverting more than once is
								// harmless because each case assigns a fixed baseline value.
								if(lastEquipped >= 0 && (!fullSet || fullSet && armorIndex != lastEquipped))
									switch(lastEquipped)
									{
									case 0:
										player.speed = 8;
										break;

									case 1:
										attackRange = 4;
										break;

									case 2:
										config.sightRange = 120;
										break;

									case 3:
										bonusEnabled = false;
										break;

									case 4:
										maxSlots = 3;
										break;
									}
								// lastEquipped records which set effect is active, so the revert
								// above can undo exactly that one.
								if(fullSet)
								{
									lastEquipped = armorIndex;
									switch(armorIndex)
									{
									case 0:
										player.speed = 10;
										break;

									case 1:
										attackRange = 24;
										break;

									case 2:
										config.sightRange = 240;
										break;

									case 3:
										bonusEnabled = true;
										break;

									case 4:
										maxSlots = 5;
										break;
									}
								}
							}
						} else
							if((keyState & 0x1020) != 0)
							{
								flashTimer = 10;
							} else
								if(keyState != 0)
									flashTimer = 0;
						int previewArmor = armorIndex;
						int previewHelm = equippedHelm;
						int previewRing = equippedRing;
						int itemId = slotTable[idx][1];
						if(slotType == 2)
							previewArmor = itemId;
						else
							if(slotType == 3)
								previewHelm = itemId;
							else
								if(slotType == 4)
									previewRing = itemId;
						// Preview only: the candidate replaces its slot and is compared against
						// the current pieces, starting from the current defense.
						newDefense = sumBonus(previewArmor, previewHelm, previewRing, player.defense, armorIndex, equippedHelm, equippedRing);
						statDelta = player.defense - newDefense;
					}
				}
				graphics.setClip(0, 0, 240, 320);
				int savedColor = graphics.getColor();
				graphics.setColor(textColor);
				graphics.drawString(nameStr, 23, y, 20);
				graphics.setColor(savedColor);
				row++;
			}
		}

		// itemCount and pageCount are per-page values from this frame. The key handling below
		// wraps within them.
		itemCount = row - 1;
		pageCount = page;
		if(category == 1)
		{
			drawNumber(player.attack + (weaponPower * barScale) / 350 + weaponExtra, 113, 34, 2);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawString("-", 140, 25, 20);
			drawNumber(player.attack + weaponAttack + weaponExtra, 167, 34, 1);
		} else
		{
			if(filteredCount > 0)
				drawNumber(newDefense, 93, 34, 1);
		}
		drawScrollBar(120, 0x134, filteredCount <= 0 ? 0 : currentPage, page);
		// Lines up with the drawn row, whose y is 68 + 23 per row, plus 3.
		int cursorY = 71 + (listSelection - 1) * 23;
		if(filteredCount > 0)
			drawCursorAt(6, cursorY);
		if(filteredCount > 0)
			if(statDelta < 0)
				drawSprite(images2[18], 22, 0, 7, 7, 210, 33, 0);
			else
				if(statDelta > 0)
					drawSprite(images2[18], 28, 0, 7, 7, 210, 33, 0);
				else
					drawSprite(images2[18], 7, 0, 7, 7, 210, 33, 0);
		if(flashTimer-- > 0)
			drawStatLine(0, 0, requiredLevel, player.level);
		drawCursor();
		if((keyState & 0x10) != 0)
		{
			listPage--;
			if(listPage <= 0)
				listPage = pageCount;
			listSelection = 1;
		} else
			if((keyState & 0x40) != 0)
			{
				listPage++;
				if(listPage > pageCount)
					listPage = 1;
				listSelection = 1;
			} else
				if((keyState & 4) != 0)
				{
					listSelection--;
					if(listSelection <= 0)
						listSelection = itemCount;
				} else
					if((keyState & 0x100) != 0)
					{
						listSelection++;
						if(listSelection > itemCount)
							listSelection = 1;
					} else
						if((keyState & 0x2000) != 0)
							gameState = 20;
		if(filteredCount > 0)
		{
			int tooltipId = category;
			boolean hasTooltip = true;
			if(category == 1 && slotTable[selectedRow][1] == 7)
				tooltipId = -1;
			else
				if(category >= 2 && category <= 4)
					tooltipId = slotTable[selectedRow][1];
				else
					hasTooltip = false;
			updateTooltip(hasTooltip, listSelection, 217 - sampleTextWidth - 20, tooltipId);
		}
	}

	private static void drawStatLine(int x, int y, int required, int current)
	{
		drawItemGrid(headerPanel, x, y, 240, 56);
		graphics.drawString("\u9700\u8981\u7B49\u7EA7:" + required, x + 10, y + 5, 20);
		graphics.drawString("\u5F53\u524D\u7B49\u7EA7:" + current, x + 10, y + 5 + lineHeight, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * bonusTable rows are indexed set * 3 + slot, with slot 0 for armor, 1 for helm and 2 for
	 * ring. Column 0 is the defense value. A negative set index means the slot is empty and is
	 * skipped. For example, armor from set 2 reads row 6.
	 */
	private static int sumBonus(int newArmor, int newHelm, int newRing, int defense, int oldArmor, int oldHelm, 
			int oldRing)
	{
		if(oldArmor >= 0)
			defense -= bonusTable[oldArmor * 3 + 0][0];
		if(oldHelm >= 0)
			defense -= bonusTable[oldHelm * 3 + 1][0];
		if(oldRing >= 0)
			defense -= bonusTable[oldRing * 3 + 2][0];
		if(newArmor >= 0)
			defense += bonusTable[newArmor * 3 + 0][0];
		if(newHelm >= 0)
			defense += bonusTable[newHelm * 3 + 1][0];
		if(newRing >= 0)
			defense += bonusTable[newRing * 3 + 2][0];
		return defense;
	}

	private static void drawStatPage()
	{
		resetGraphics();
		drawItemGrid(backdrop, 0 ,0 ,240 ,320);
		drawSprite(images2[20], 0, 0, 16, 16, 30, 8, 0);
		graphics.setClip(0, 0, 240, 320);
		// While a tooltip is open for a row, that row's equipped name is hidden so the tooltip
		// text does not overlap it.
		if(!confirmPending || category != 1)
			graphics.drawString(weaponNames[checkpoint], 70, 7, 20);
		drawSprite(images2[20], 64, 0, 16, 16, 30, 33, 0);
		graphics.setClip(0, 0, 240, 320);
		if(armorIndex >= 0 && (!confirmPending || category != 2))
			graphics.drawString(skillNames[armorIndex], 70, 32, 20);
		drawSprite(images2[20], 47, 0, 16, 16, 30, 58, 0);
		graphics.setClip(0, 0, 240, 320);
		if(equippedHelm >= 0 && (!confirmPending || category != 3))
			graphics.drawString(skillNames[equippedHelm], 70, 57, 20);
		drawSprite(images2[20], 16, 0, 16, 16, 30, 83, 0);
		graphics.setClip(0, 0, 240, 320);
		if(equippedRing >= 0 && (!confirmPending || category != 4))
			graphics.drawString(skillNames[equippedRing], 70, 82, 20);
		drawSprite(images2[20], 32, 0, 16, 16, 30, 108, 0);
		drawNumber(potionCount, 70, 111, 1);
		// Rows are 25 px apart starting at y = 9, matching the labels drawn at 7, 32, 57 and so
		// on.
		drawCursorAt(12, 9 + (category - 1) * 25);
		drawCursor();
		if((keyState & 4) != 0)
		{
			category--;
			if(category <= 0)
				category = 5;
		} else
			if((keyState & 0x100) != 0)
			{
				category++;
				if(category > 5)
					category = 1;
			} else
				if((keyState & 0x1020) != 0)
				{
					// Category 5 is the potion row. It never opens the equipment list; each use
					// costs one potion and heals 300.
					if(category == 5)
					{
						if(potionCount > 0)
						{
							potionCount--;
							heal(player, 300);
						}
					} else
					{
						gameState = 22;
						// The equipment list always opens on page 1, row 1.
						listSelection = listPage = 1;
					}
				} else
					if((keyState & 0x2000) != 0)
						gameState = 12;
		if(category <= 5)
		{
			int tooltipId = category;
			boolean hasTooltip = true;
			if(category == 1 && checkpoint == 7)
				tooltipId = -1;
			else
				if(category == 2 && armorIndex >= 0)
					tooltipId = armorIndex;
				else
					if(category == 3 && equippedHelm >= 0)
						tooltipId = equippedHelm;
					else
						if(category == 4 && equippedRing >= 0)
							tooltipId = equippedRing;
						else
							hasTooltip = false;
			updateTooltip(hasTooltip, category, 165, tooltipId);
		}
		drawTooltip(70, 8 + (category - 1) * 25);
	}

	// Shows the item description once the cursor has rested on the same row for a while.
	private static void updateTooltip(boolean hasTooltip, int row, int textY, int messageId)
	{
		// Any key in mask 0x3070, or moving to another row, resets the rest timer and closes an
		// open tooltip.
		if((keyState & 0x3070) != 0 || row != lastCategory)
		{
			lastCategory = row;
			if(confirmPending)
			{
				confirmPending = false;
				confirmTimer = 0;
				clearText();
			}
		} else
			if(hasTooltip && !confirmPending)
				if(confirmTimer++ > 10)
				{
					confirmPending = true;
					confirmTimer = 0;
					showMessage(messageId, textY);
				}
	}

	private static void drawTooltip(int x, int y)
	{
		if(confirmPending)
		{
			graphics.setClip(0, 0, 240, 320);
			drawTextPage(graphics, cameraMode, x, y);
			if((keyState & 0x1020) != 0)
				resetScroll();
			// Once the text has scrolled out, the tooltip closes and the rest timer restarts.
			if(isScrollDone())
			{
				confirmPending = false;
				confirmTimer = 0;
				clearText();
			}
		}
	}

	private static void showMessage(int messageId, int y)
	{
		switch(messageId)
		{
		// -1 selects the last message line. The list pages use it for weapon index 7.
		case -1: 
			setText(messageLines[messageLines.length - 1]);
			break;

		default: 
			setText(messageLines[messageId]);
			break;
		}
		// cameraMode is reset so the new text starts from its first page.
		layoutText(defaultFont, 5, y, lineHeight);
		cameraMode = 1;
	}

	private static void drawSaveMenu()
	{
		resetGraphics();
		drawItemGrid(backdrop, 0 ,0 ,240 ,320);
		int j = 12;
		// The selection wraps within 1..count, so cases 1..6 below map one-to-one onto the six
		// menu entries.
		int count = mainMenuItems.length;
		for(int i = 0; i < count; i++)
		{
			graphics.drawString(mainMenuItems[i], 120, j, 17);
			j += lineHeight;
		}

		drawCursorAt(58, 12 + (3 + (listSelection - 1) * lineHeight));
		drawCursor();
		if((keyState & 4) != 0)
		{
			listSelection--;
			if(listSelection <= 0)
				listSelection = count;
		} else
			if((keyState & 0x100) != 0)
			{
				listSelection++;
				if(listSelection > count)
					listSelection = 1;
			} else
				if((keyState & 0x1020) != 0)
				{
					switch(listSelection)
					{
					case 1:
						gameState = 12;
						break;

					case 2:
						saveGame();
						saveFlash = true;
						break;

					case 3:
						resetGame(false, false);
						gameState = 12;
						break;

					case 4:
						gameState = 4;
						break;

					case 5:
						gameState = 5;
						category = 1;
						break;

					case 6:
						gameState = 3;
						mainMenuSelection = 1;
						break;
					}
				} else
					if((keyState & 0x2000) != 0)
					{
						gameState = 12;
						saveFlash = false;
					}
		// The confirmation is drawn for 11 frames after a save. Backing out with the key in mask
		// 0x2000 cancels it early.
		if(saveFlash)
		{
			if(saveFlashTimer > 10)
			{
				saveFlashTimer = 0;
				saveFlash = false;
				return;
			}
			saveFlashTimer++;
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			// Anchor 36 is BOTTOM | LEFT, so the text sits on the bottom edge at y = 316.
			graphics.drawString("\u4FDD\u5B58\u6210\u529F", 10, 316, 36);
		}
	}

	private static void drawCursorAt(int x, int y)
	{
		drawSprite(images2[19], 16, 0, 15, 11, x, y, 0);
	}

	private static void drawStatusScreen()
	{
		resetGraphics();
		drawItemGrid(bottomPanel, 0, 57, 240, 263);
		drawItemGrid(leftPanel, 0, 0, 46, 56);
		drawItemGrid(priceRightPanel, 47, 0, 193, 56);
		drawSprite(images2[0], 0, 0, 16, 24, 16, 12, 0);
		drawSprite(images2[18], 0, 16, 36, 13, 65, 19, 0);
		drawNumber(player.level, 120, 22, 3);
		drawSprite(images2[18], 38, 16, 13, 13, 138, 19, 0);
		drawSprite(images2[18], 53, 16, 25, 13, 38, 75, 0);
		drawNumber(player.hp, 105, 79, 2);
		drawSprite(images2[18], 14, 0, 6, 6, 108, 79, 0);
		drawNumber(player.maxHp, 118, 79, 1);
		drawSprite(images2[18], 78, 16, 25, 13, 38, 100, 0);
		drawNumber(player.mp, 105, 104, 2);
		drawSprite(images2[18], 14, 0, 6, 6, 108, 104, 0);
		drawNumber(player.maxMp, 118, 104, 1);
		drawSprite(images2[18], 104, 16, 13, 13, 38, 125, 0);
		drawNumber(player.attack, 108, 129, 3);
		drawSprite(images2[18], 118, 16, 13, 13, 38, 150, 0);
		drawNumber(player.defense, 108, 154, 3);
		drawSprite(images2[18], 132, 16, 24, 13, 38, 175, 0);
		drawNumber(player.experience, 108, 179, 3);
		drawCursor();
		if((keyState & 0x2000) != 0)
			gameState = 12;
	}

	// align: 1 = left-aligned at x, 2 = right-aligned at x, 3 = centred on x.
	private static void drawNumber(int value, int x, int y, int align)
	{
		// Negative values are drawn as 0, because the digit strip has no minus sign.
		if(value < 0)
			value = 0;
		String msg;
		int length = (msg = Integer.toString(value)).length();
		if(align > 2)
		{
			// Centring shifts x left by half the string width, less one. For example, 123 has 3
			// digits at 8 px each: 24 >> 1 = 12, so x moves left by 11. It is then drawn
			// left-aligned.
			x -= (8 * length >> 1) - 1;
			align = 1;
		}
		if(align == 1)
		{
			for(int pos = 0; pos < length; pos++)
			{
				int digit = msg.charAt(pos) - 48;
				// Each digit is a 7 px glyph at column 36 + digit * 7 of the strip in images2[18].
				// Glyphs are placed 8 px apart.
				drawSprite(images2[18], 36 + digit * 7, 0, 7, 7, x + pos * 8, y, 0);
			}

			return;
		}
		if(align == 2)
		{
			// Right alignment draws from the last digit backwards, so the rightmost glyph ends at
			// x.
			x -= 7;
			for(int pos = 0; pos < length; pos++)
			{
				int digit = msg.charAt(length - 1 - pos) - 48;
				drawSprite(images2[18], 36 + digit * 7, 0, 7, 7, x - pos * 8, y, 0);
			}

		}
	}

	static
	{
		running = true;
		alive = true;
		gameState = 0;
		defaultFont = Font.getDefaultFont();
		mainMenuSelection = 1;
		category = 1;
		listSelection = 1;
		cameraMode = 1;
		mainMenuItems = (new String[] {
				"\u7ee7\u7eed", "\u4fdd\u5b58", "\u56de\u57ce", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u4e3b\u754c\u9762"
		});
		skillNames = new String[] {
				"\u98DE\u6BDB\u817F", "\u8FDC\u53E4\u795E\u529B", "\u5929\u4F7F\u4E4B\u773C", "\u51B0\u51BB\u6C34\u6676", "\u5723\u7BAD\u795D\u798F"
		};
		equipLabels = new String[] {
				"\u6B66\u5668:", "\u94E0\u7532:", "\u624B\u5957:", "\u9774\u5B50:"
		};
		heroNames = new String[] {
				"\u82AD\u82AD\u62C9", "\u743C\u65AF", "\u6851\u5207\u65AF", "\u82CF\u62C9", "\u59AE\u59EC"
		};
		// The width of this sample string sets the tooltip's vertical offset in the equipment
		// list.
		sampleTextWidth = defaultFont.stringWidth("\u6D4B\u8BD5\u7528\u4F8B");
		attackRange = 4;
		maxSlots = 3;
		// -1 means no set effect is active. attackRange and maxSlots above start at the same
		// baseline values the revert restores.
		lastEquipped = -1;
		// Indexed directly by item id. Ids 0..47 are set pieces and 50..61 are weapons, so the
		// array must have more than 61 entries.
		itemCounts = new byte[69];
		attackX = 25;
		attackY = 16;
		barScale = 27;
	}
}
