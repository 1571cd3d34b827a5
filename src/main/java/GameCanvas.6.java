import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static boolean running = true;
	public static boolean paused;
	public static boolean alive = true;
	public static int frameCount;
	public static int energy;
	public static int cursorX;
	public static int keyState;
	public static int frameCount2;
	public static int gameState = 0;
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static Font defaultFont = Font.getDefaultFont();
	public static boolean gameOver;
	private static int frame;
	private static int mainMenuSelection = 1;
	private static int scriptStep = 1;
	private static int listSelection = 1;
	private static int cameraMode = 1;
	private static Image[] images;
	public static Image[] images2;
	private static int[] idTable;
	private static String[] skillNames = new String[]{
			(new StringBuffer()).append(new char[]{
					'\u98DE', '\u6BDB', '\u817F'
			}).toString(),
			(new StringBuffer()).append(new char[]{
					'\u8FDC', '\u53E4', '\u795E', '\u529B'
			}).toString(),
			(new StringBuffer()).append(new char[]{
					'\u5929', '\u4F7F', '\u4E4B', '\u773C'
			}).toString(),
			(new StringBuffer()).append(new char[]{
					'\u51B0', '\u51BB', '\u6C34', '\u6676'
			}).toString(),
			(new StringBuffer()).append(new char[]{
					'\u5723', '\u7BAD', '\u795D', '\u798F'
			}).toString()
	};
	public static TileMap map;
	public static int viewX;
	public static int viewY;
	public static int mapWidth;
	public static int mapHeight;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int chapter;
	public static int currentTheme;
	public static int layer;
	public static int backLayerId;
	public static int frontLayerId;
	public static int highScore;
	public static SpriteList inventory;
	public static SpriteList actors;
	private static Sprite player;
	private static int attackRange = 4;
	private static int maxSlots = 3;
	private static boolean bonusEnabled;
	private static int heroOffsetX;
	private static int heroOffsetY;
	public static short[][] mapData;
	private static final int sfxAttack = soundIds[8][0];
	private static final int sfxHit = soundIds[6][0];
	private static Random random;
	private static int focusX;
	private static int focusY;
	public static int[][] collisionMap;
	public static int cameraOffsetX;
	public static int bonusCounter;
	private static int[][] slotBuffer;
	private static int slotCursor;
	private static int slotLast;
	private static int cellIndex;
	private static int checkpoint;
	private static int armorIndex;
	private static int equippedRing;
	private static int equippedHelm;
	private static boolean dialogOpen;
	private static boolean exitPending = false;
	private static byte[][] chapterProgress;
	private static byte[][] chapterFlags;
	private static int chapterKills;
	private static byte[] itemCounts = new byte[69];
	private static int attackX = 25;
	private static int attackY = 16;
	public static String[] musicFiles = new String[]{
			"/1.mid", "/2.mid", "/3.mid"
	};
	private static int activeEffects;
	private static short[][] effects;
	private static boolean eventFlag;
	private static int eventTimer;
	private static int fadeSpeed = 10;
	private static boolean bossAlive;
	private static boolean cheatFlag;
	private static int bonus;
	private static int cycle;
	private static int cycleCounter;
	private static int cycleTarget;
	public static final char[][] codeLetters = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
	public static final char[] codeSuffixes = {'n', 'p'};

	/**
	 * Runs once per frame: inventory sprites first, then actors, then the draw list is rebuilt and
	 * effect rings advance. heroOffsetX/Y written in the actor pass are read by type 12 in the
	 * next frame's inventory pass.
	 */
	private static void updateSprites() {
		updateProjectiles();
		int target = 0;
		int count = inventory.count;
		// Walks inventory from the end so remove(count) never shifts an entry that is still to be
		// visited.
		do {
			if (--count < 0)
				break;
			Sprite sprite;
			if ((sprite = inventory.get(count)) != null) {
				// Flag 16 marks a sprite for removal; it is dropped at the start of the next
				// frame's pass, after its impact has been spawned.
				if (hasFlag(sprite, 16)) {
					inventory.remove(count);
					continue;
				}
				int type = sprite.type;
				byte dir = sprite.direction;
				short idx = (short) sprite.targetIndex;
				int spd = sprite.rate;
				short ttl = sprite.lifetime;
				if (type == 1 || type == 2 || type == 5 || type == 6 || type == 3) {
					byte d2;
					// A type 1 shot with a target index re-aims each frame toward actors.get(idx).
					if (idx >= 0 && type == 1 && (d2 = getCollisionSide(sprite, actors.get(idx))) != dir) {
						setAnimation(sprite, d2);
						dir = d2;
					}
					moveInDirection(sprite, dir);
					if (sprite.age > 0)
						sprite.setPosition(sprite.lastX, sprite.lastY);
					sprite.age += spd;
					if (sprite.age > ttl)
						inventory.remove(count);
					if (sprite != null) {
						if (moveSprite(sprite)) {
							if (type == 1) {
								// Target index 0 is the hero. Any other index means the shot hits
								// the first live actor it touches from index 1 up; index 0 is
								// never tested there.
								if (idx == 0) {
									Sprite player = actors.get(0);
									if (sprite.collidesWith(player)) {
										setFlag(player, 8);
										applyDamage(player, sfxAttack);
										setFlag(sprite, 16);
										addProjectile(sprite.id, 0, 0, 7, dir, 0, 0);
									}
								} else {
									int enemyIdx = actors.count;
									do {
										if (--enemyIdx < 1)
											break;
										Sprite hit;
										if ((hit = actors.get(enemyIdx)) != null && sprite.collidesWith(hit)) {
											setFlag(sprite, 16);
											addProjectile(sprite.id, enemyIdx, 0, 7, dir, 0, 0);
											// A type 16 actor takes no damage while bossAlive is
											// set.
											if (hit.type != 16 || !bossAlive) {
												// Damage runs from (9*1/10+16)/3 = 5 to
												// (9*10/10+16)/3 = 8 with attackX 25 and attackY 16.
												// Integer division happens at each step, so the
												// order matters.
												applyDamage(hit, ((attackX - attackY) * (abs(random.nextInt()) % 10
														+ 1) / 10 + attackY) / 3);
												if (hit.hp <= 0) {
													actors.remove(enemyIdx);
													applyOffset(hit, sprite);
													addProjectile(sprite.id, enemyIdx, 0, 8, dir, focusX, focusY);
													awardExperience(hit.expValue);
													chapterKills++;
													// These kill tallies are what checkChapterUnlock
													// compares, for example 30 for chapter 3.
													if (chapter == 3 && chapterProgress[chapter
															- 1][0] == 1)
														chapterProgress[chapter - 1][1]++;
													else if (chapterFlags[chapter
															- 1][0] == 2)
														chapterFlags[chapter - 1][1]++;
													// At checkpoint 7 every kill feeds a level counter.
													// The overflow carries into the next level. Targets
													// are ((c+5)^2-30)/c: c=1 gives 6, c=2 gives 9.
													// Dividing after cycle++ keeps the divisor at least
													// 1 here.
													if (checkpoint == 7) {
														cycleCounter++;
														if (cycleCounter >= cycleTarget) {
															cycleCounter -= cycleTarget;
															cycle++;
															cycleTarget = ((cycle + 5) * (cycle + 5)
																	- 30) / cycle;
															bonus += 10;
														}
													}
													if (hit.type == 16) {
														showMessage(0, 0, 5, 0);
														cheatFlag = true;
													}
												} else if (bonusEnabled) {
													hit.rate = 1 + hit.baseRate / 3;
													hit.pauseTimer = 24;
												} else if (hit.type != 26 && hit.type != 22) {
													int nx = hit.x;
													int ny = hit.y;
													// Knockback of attackRange pixels along the shot's
													// direction: 1 adds to y, 2 subtracts from y, 3/7/8
													// subtract from x, 4/5/6 add to x. It applies only
													// if canMoveTo allows the new cell.
													switch (sprite.direction) {
														case 1:
															ny += attackRange;
															break;
														case 2:
															ny -= attackRange;
															break;
														case 3:
														case 7:
														case 8:
															nx -= attackRange;
															break;
														case 4:
														case 5:
														case 6:
															nx += attackRange;
														case 0:
													}
													if (canMoveTo(nx, ny, hit.type))
														hit.setPosition(nx, ny);
												}
											}
											// only the first enemy hit is handled
											break;
										}
									} while (true);
								}
							} else {
								Sprite hero = player;
								// Hostile shots test only the hero. Type 2 is consumed. Types
								// 3/5/6 become 11/9/10 and are placed at focusX/focusY after
								// applyOffset runs.
								if (sprite.collidesWith(hero)) {
									setFlag(hero, 8);
									applyDamage(hero, sprite.attack);
									switch (type) {
										case 2:
											addProjectile(sprite.id, 0, 0, 7, dir, 0, 0);
											inventory.remove(count);
											break;
										case 3:
											sprite.type = 11;
											sprite.targetIndex = 0;
											applyOffset(hero, sprite);
											sprite.setPosition(focusX, focusY);
											break;
										case 5:
											sprite.type = 9;
											sprite.targetIndex = 0;
											applyOffset(hero, sprite);
											sprite.setPosition(focusX, focusY);
											break;
										case 6:
											sprite.type = 10;
											sprite.targetIndex = 0;
											applyOffset(hero, sprite);
											sprite.setPosition(focusX, focusY);
											break;
									}
								}
							}
						} else if (type == 1 && (sprite.direction == 2 || sprite.direction == 7
								|| sprite.direction == 5)) {
							inventory.remove(count);
							addProjectile(sprite.id, -1, 0, 7, dir, sprite.lastX,
									sprite.lastY + sprite.heightOffset);
						} else {
							setFlag(sprite, 16);
							addProjectile(sprite.id, -1, 0, 7, dir, sprite.lastX, sprite.lastY);
						}
						// Re-read because the switch above may have changed the type, and the
						// image must match it.
						type = sprite.type;
						sprite.direction = dir;
						sprite.setImage(getSpriteAction(sprite.group, dir, type), true);
					}
				} else if (type == 4) {
					Sprite hero = player;
					Sprite enemy;
					// Type 4 is a one-frame strike: the hero's hit box is widened by 15 on each
					// side. The sprite is removed whether or not it hits.
					if ((enemy = actors.get(sprite.id)) != null && enemy.intersects(hero.x, hero.y,
							hero.hitX - 15, hero.hitY - 15, hero.hitW + 30, hero.hitH + 30)) {
						addProjectile(sprite.id, 0, 0, 7, dir, 0, 0);
						applyDamage(hero, enemy.attack);
					}
					inventory.remove(count);
				} else if (sprite.isDead()) {
					inventory.remove(count);
				} else {
					if (type == 12 && (heroOffsetX > 0 || heroOffsetY > 0)) {
						// Type 12 moves by the hero's displacement since heroOffsetX/Y were
						// recorded. It is skipped while both are still 0.
						int deltaX = sprite.x + player.x - heroOffsetX;
						int deltaY = sprite.y + player.y - heroOffsetY;
						sprite.setPosition(deltaX, deltaY);
					}
					sprite.setImage(getSpriteAction(sprite.group, dir, type), true);
				}
			}
		} while (true);
		// Stays 0 until actor 0 (the hero) is handled. That happens first, so enemies steer toward
		// the hero's position for this frame.
		int anchorY = 0;
		int anchorX = 0;
		do {
			if (target >= actors.count)
				break;
			Sprite sprite = actors.get(target);
			if (target == 0) {
				heroOffsetX = sprite.x;
				heroOffsetY = sprite.y;
			} else if (target == 1) {
				// reset the spawn slots before the enemies are processed
				int i = maxSlots;
				// Before the first enemy, every slot is reset to id -1 with cost and span 240,
				// which marks it empty for takeSlot and queueSpawn.
				while (--i >= 0) {
					slotBuffer[i][0] = -1;
					slotBuffer[i][1] = 240;
					slotBuffer[i][2] = 240;
				}
			}
			if (sprite != null) {
				int type = sprite.type;
				boolean hasBit = true;
				if (matches(type, 15)) {
					if (!isPlayerFree()) {
						// nothing
					} else if ((cursorX & 64) != 0) {
						walkRight(sprite);
					} else if ((cursorX & 16) != 0) {
						walkLeft(sprite);
					} else if ((cursorX & 4) != 0) {
						walkUp(sprite);
					} else if ((cursorX & 256) != 0) {
						walkDown(sprite);
					} else if ((cursorX & 32) != 0)
						setFlag(sprite, 4);
					else
						setIdle(sprite);
					sprite.setFrame(getSpriteAction(sprite.group, sprite.direction, type));
					if (hasFlag(sprite, 256)) {
						// Flag 256 lasts 11 frames: fadeSpeed counts from 10 to -1 and is then
						// re-armed.
						if (--fadeSpeed < 0) {
							clearFlag(sprite, 256);
							fadeSpeed = 10;
						}
					} else if (hasFlag(sprite, 4)) {
						if (sprite.isDead())
							clearFlag(sprite, 4);
						else if (sprite.hold == 0) {
							slotCursor = 0;
							slotLast = -1;
							int i = maxSlots;
							// One shot per slot, each aimed at takeSlot(). slotCursor and slotLast
							// are reset first so the volley starts at slot 0.
							while (--i >= 0)
								addProjectile(target, takeSlot(), 1 * i, 15, sprite.direction, 0, 0);
						}
					}
					if (moveSprite(sprite))
						sprite.setPosition(sprite.lastX, sprite.lastY);
					int spx = 0;
					int spy = 0;
					if (eventFlag) {
						// Post-decrement: eventTimer 6 keeps the shake for 8 frames, and the last
						// frame still shakes. Java % keeps the sign, so the offsets range from -2
						// to 2.
						if (eventTimer-- < 0)
							eventFlag = false;
						spx = random.nextInt() % 3;
						spy = random.nextInt() % 3;
					}
					viewX = getGapDistance(240, mapWidth, sprite.x) + spx;
					viewY = getGapDistance(320, mapHeight, sprite.y) + spy;
					sprite.ready = isReady();
					int frm = getSpriteAction(sprite.group, sprite.direction, type);
					if (!hasFlag(sprite, 4) && hasBits(sprite.group, 2))
						sprite.reset();
					sprite.setImage(frm, true);
					anchorX = sprite.x;
					anchorY = sprite.y;
				} else if (type == 21 || type == 25 || type == 26 || type == 22 || type == 28 || type == 27
						|| type == 23 || type == 24 || type == 16) {
					if (--sprite.pauseTimer <= 0)
						sprite.rate = sprite.baseRate;
					steerToward(target, anchorX, anchorY);
					if (!hasFlag(sprite, 16)) {
						if (hasFlag(sprite, 4)) {
							if (type != 21 && type != 22)
								hasBit = false;
							if (--sprite.cooldown < 0) {
								sprite.direction = getCoarseDirection(sprite.x, sprite.y, anchorX, anchorY);
								if (type == 21) {
									int offset = 1;
									if (sprite.phase == 0)
										sprite.phase = 1;
									else {
										sprite.phase = 0;
										offset = 5;
									}
									// Type 21 alternates volleys between directions 1-4 and 5-8.
									for (int i = offset; i < offset + 4; i++)
										addProjectile(target, -1, 0, 21, i, 0, 0);
									sprite.cooldown = sprite.cooldownReset;
								} else if (type == 22) {
									int bullet = getDirection(sprite.x, sprite.y, anchorX, anchorY);
									addProjectile(target, -1, 0, 3, bullet, 0, 0);
									sprite.cooldown = sprite.cooldownReset;
								}
								hasBit = true;
							}
							if (type == 22)
								sprite.drawFrame = getSpriteAction(sprite.group, sprite.direction, type);
							if (sprite.isDead()) {
								clearFlag(sprite, 4);
								sprite.reset();
								switch (type) {
									case 16:
										int i = maxSlots;
										do {
											if (--i < 0)
												break;
											addProjectile(target, 0, 1 * i, 15, sprite.direction, 0, 0);
										} while (true);
										sprite.cooldown = sprite.cooldownReset;
										break;
									case 23:
									case 24:
									case 28:
										sprite.cooldown = sprite.cooldownReset;
										addProjectile(target, -1, 0, type, sprite.direction, 0, 0);
										break;
									case 25:
										addProjectile(target, -1, 0, 25, sprite.direction, 0, 0);
										sprite.cooldown = sprite.cooldownReset;
										break;
									case 26:
										addProjectile(target, -1, 0, 26, sprite.direction, 0, 0);
										sprite.cooldown = sprite.cooldownReset;
										break;
									case 27:
										sprite.cooldown = sprite.cooldownReset;
										addEffect(sprite.x, sprite.y);
										eventFlag = true;
										eventTimer = 6;
										break;
								}
							}
						} else if (hasFlag(sprite, 128)) {
							if (type == 26) {
								hasBit = false;
								sprite.reset();
							}
						} else if (hasFlag(sprite, 2))
							hasBit = false;
					}
					if (hasFlag(sprite, 1)) {
						moveInDirection(sprite, sprite.direction);
						if (moveSprite(sprite))
							sprite.setPosition(sprite.lastX, sprite.lastY);
						else {
							// When blocked, the sprite picks a random direction from 1 to 4 and
							// waits 24 frames.
							sprite.direction = (byte) ((random.nextInt() & 3) + 1);
							sprite.idleTimer = 24;
						}
					}
					sprite.ready = isReady();
					sprite.setImage(getSpriteAction(sprite.group, sprite.direction, type), hasBit);
				}
			}
			target++;
		} while (true);
		cameraOffsetX = 0;
		bonusCounter = 0;
		for (int i = 0; i < actors.count; i++) {
			Sprite a;
			if ((a = actors.get(i)) != null) {
				// Row 0 holds the index and row 1 says which list: 1 for actors, 0 for inventory.
				// bonusCounter ends as the actor entry count and cameraOffsetX as the total;
				// sortByDistance reads this table. Type 4 strikes are left out.
				collisionMap[0][cameraOffsetX] = i;
				collisionMap[1][cameraOffsetX] = 1;
				cameraOffsetX++;
			}
		}
		bonusCounter = cameraOffsetX;
		for (int i = 0; i < inventory.count; i++) {
			Sprite a;
			if ((a = inventory.get(i)) != null && a.type != 4) {
				collisionMap[0][cameraOffsetX] = i;
				collisionMap[1][cameraOffsetX] = 0;
				cameraOffsetX++;
			}
		}
		sortByDistance();
		updateEffects();
	}

	private static void updateEffects() {
		int rectX = 0;
		int rectY = 0;
		int rectW = 0;
		int defy = player.x;
		int defz = player.y;
		int i = effects.length;
		do {
			if (--i < 0)
				break;
			// Columns: [0] bit 2 active and bit 1 finished, [1]/[2] centre, [3] diameter, [4]
			// whether the hero was already hit.
			if ((effects[i][0] & 2) != 0) {
				int j = effects[i][3] >> 1;
				rectX = effects[i][1];
				rectY = effects[i][2];
				if (effects[i][4] == 0) {
					int k;
					int l;
					int i1;
					// Distance is estimated as max + min/2. For dx 30 and dy 40 that gives 55
					// against a true 50. The hero is hit once per ring, when inside the radius.
					if ((l = abs(rectX - defy)) > (k = abs(rectY - defz)))
						i1 = l + (k >> 1);
					else
						i1 = k + (l >> 1);
					if (i1 <= j) {
						setFlag(player, 266);
						clearFlag(player, 5);
						applyDamage(player, sfxHit);
						effects[i][4] = 1;
					}
				}
				// Grows 10 per frame from 20. After 20 frames it passes 216 and is marked finished
				// for addEffect to reclaim.
				effects[i][3] += 10;
				if (effects[i][3] > 216)
					effects[i][0] = 1;
			}
		} while (true);
	}

	private static void drawEffects() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xff0000);
		int j = 0;
		for (int i = effects.length; --i >= 0; )
			if ((effects[i][0] & 2) != 0) {
				j = effects[i][3] >> 1;
				// The arc's box is the centre minus the radius, with width and height equal to the
				// diameter, in screen coordinates.
				graphics.drawArc(effects[i][1] - j - viewX, effects[i][2] - j - viewY, effects[i][3],
						effects[i][3], 0, 360);
			}

	}

	private static void addEffect(int wp, int eq) {
		if (activeEffects == effects.length) {
			// The table grows by 20 rows when every row is counted as in use.
			short[][] buf = new short[activeEffects + 20][5];
			System.arraycopy(effects, 0, buf, 0, activeEffects);
			effects = buf;
		}

		for (int i = 0; i < effects.length; i++) {
			// Finished rows met during the scan are freed here before the free-row test, so a
			// finished row can be reused at once.
			if ((effects[i][0] & 1) != 0) {
				activeEffects--;
				effects[i][0] = 0;
			}
			if (effects[i][0] == 0) {
				effects[i][0] |= 2;
				effects[i][1] = (short) wp;
				effects[i][2] = (short) eq;
				effects[i][3] = 20;
				effects[i][4] = 0;
				activeEffects++;
				return;
			}
		}
	}

	private static void checkChapterUnlock() {
		// talent[0] holds 0 for not started, 1 for started and 2 for done. The script key is the
		// chapter number plus that outcome, for example "30", "31" or "32" for chapter 3.
		byte[] talent = chapterProgress[chapter - 1];
		if(talent[0]==2){
			finishChapter();
			return;
		}
		String num = (new StringBuffer()).append("").append(chapter).toString();
		if (talent[0] == 0) {
			num = (new StringBuffer()).append(num).append("0").toString();
			talent[0] = 1;
		} else
			switch (chapter) {
				case 1:
					if (player.gold >= 10000) { // 满 10000 金币时解锁，同时扣除
						talent[0] = 2;
						player.gold -= 10000;
						num = (new StringBuffer()).append(num).append("2").toString();
					} else {
						num = (new StringBuffer()).append(num).append("1").toString();
					}
					break;
				case 2:
					// Each of items 6/7/8 needs a count of at least 2, or exactly 1 while the
					// matching armorIndex/equippedHelm/equippedRing isn't 2. One of each is then
					// consumed.
					if ((itemCounts[6] <= 1 && (itemCounts[6] <= 0 || armorIndex == 2))
							|| (itemCounts[7] <= 1 && (itemCounts[7] <= 0 || equippedHelm == 2))
							|| (itemCounts[8] <= 1 && (itemCounts[8] <= 0 || equippedRing == 2)))
						num = (new StringBuffer()).append(num).append("1").toString();
					else {
						talent[0] = 2;
						itemCounts[6]--;
						itemCounts[7]--;
						itemCounts[8]--;
						num = (new StringBuffer()).append(num).append("2").toString();
					}
					break;
				case 3: 
					if (talent[1] >= 30) {
						talent[0] = 2;
						talent[1] = 0;
						num = (new StringBuffer()).append(num).append("2").toString();
					} else {
						num = (new StringBuffer()).append(num).append("1").toString();
					}
					break;
				case 4: 
					if (talent[1] >= 4) {
						talent[0] = 2;
						talent[1] = 0;
						num = (new StringBuffer()).append(num).append("2").toString();
					} else {
						num = (new StringBuffer()).append(num).append("1").toString();
					}
					break;
				case 5: 
					if (talent[1] > 0) {
						talent[0] = 2;
						talent[1] = 0;
						num = (new StringBuffer()).append(num).append("2").toString();
					} else {
						num = (new StringBuffer()).append(num).append("1").toString();
					}
					break;
			}
		exitPending = true;
		showScript(num);
	}

	private static void finishChapter() {
		exitPending = false;
		gameState = 14;
		scriptStep = 1;
	}

	private static void showScript(String n) {
		loadTextFormatted("/script.txt", 5, n, defaultFont, 2, 222, 70);
		cameraMode = 1;
		gameOver = true;
		dialogOpen = true;
	}

	private static void showMessage(int pane, int i, int j, int k) {
		switch (j) {
			case 1:
				setText(messageText[pane]);
				break;

			case 2:
				switch (i) {
					case 0:
						if (pane == 2)
							setText(textTable[pane][0]);
						else if (k >= 50)
							setText((new StringBuffer()).append(textTable[pane][0]).append(pageLabels[k - 50]).append(textTable[pane][1]).toString());
						else
							setText((new StringBuffer()).append(textTable[pane][0]).append(skillNames[k]).append(textTable[pane][1]).toString());
						break;

					case 1:
						setText(textTable[pane][2]);
						break;

					case 2:
						if (pane == 2)
							setText(textTable[pane][3]);
						else if (k >= 50)
							setText((new StringBuffer()).append(textTable[pane][3]).append(pageLabels[k - 50]).append(textTable[pane][4]).toString());
						else
							setText((new StringBuffer()).append(textTable[pane][3]).append(skillNames[k]).append(textTable[pane][4]).toString());
						break;
				}
				break;

			case 3:
				setText("通道尚未开启");
				break;

			case 4:
				setText("[黑暗莉莉丝]：没想到吧！最大的敌人其实就是你自己呀！接招吧！");
				break;

			case 5:
				setText("通往天庭的道路，终于打开了，在那里又会有什么样的敌人，等待着莉莉斯呢？她又是否能报仇成功呢？一切只有等到历史的进程，走到那一幕时，才能揭晓在世人面前……");
				break;
		}
		layoutText(defaultFont, 2, 222, 70);
		cameraMode = 1;
		gameOver = true;
		dialogOpen = true;
	}

	private static boolean canEnterStage(int cha, int cle) {
		short astage[][] = stageZones[chapter - 1];
		int i = astage.length;
		do {
			if (--i < 0)
				break;
			// Row fields: [0] theme, then bounds [1] ≤ cle, [2] ≤ cha, cle-12 ≤ [3], cha ≤ [4].
			// The scan runs from the last row, so the highest matching row wins.
			if (currentTheme == astage[i][0] && cle >= astage[i][1] && cha >= astage[i][2]
					&& cle - 12 <= astage[i][3] && cha <= astage[i][4]) {
				// A gated zone needs this chapter marked done. Otherwise the "passage not open"
				// message shows and entry is refused.
				if (astage[i][10] == 2 || astage[i][7] == 5 && astage[i][8] == 3) {
					if (chapterProgress[chapter - 1][0] != 2) {
						showMessage(0, 0, 3, 0);
						return false;
					}
				}
				gameState = 18;
				cellIndex = i;
				break;
			}
		} while (true);
		// Also true when no row matched; gameState then stays unchanged.
		return true;
	}

	private static int takeSlot() {
		// Only ids above 0 count as queued. Once the queue runs out, the last valid id repeats, or
		// -1 is returned when there was none.
		if (slotBuffer[slotCursor][0] > 0) {
			if (slotLast < slotCursor) {
				slotLast = slotCursor;
			}
			return slotBuffer[slotCursor++][0];
		} else {
			slotCursor++;
			return slotLast >= 0 ? slotBuffer[slotLast][0] : slotLast;
		}
	}

	private static void queueSpawn(int idx, int cost, int span, int limit) {
		// A candidate is dropped when either its cost or its span exceeds limit.
		if (cost > limit || span > limit) {
			return;
		}
		int total = cost + span;
		for (int slot = 0; slot < maxSlots; slot++) {
			// idx goes into the first slot whose stored cost+span is larger than this candidate's,
			// and only when the hero is ahead of that actor per isAhead.
			if (slotBuffer[slot][1] + slotBuffer[slot][2] > total && isAhead(player, actors.get(idx))) {
				for (int shift = slot; shift < maxSlots - 1; shift++) {
					slotBuffer[shift][0] = slotBuffer[shift + 1][0];
					slotBuffer[shift][1] = slotBuffer[shift + 1][1];
					slotBuffer[shift][2] = slotBuffer[shift + 1][2];
				}
				slotBuffer[slot][0] = idx;
				slotBuffer[slot][1] = cost;
				slotBuffer[slot][2] = span;
				return;
			}
		}
	}
}
